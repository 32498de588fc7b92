package eu.bratavex.uoamonitorservice.utils;

import eu.bratavex.uoamonitorservice.annotations.Children;
import eu.bratavex.uoamonitorservice.annotations.Indexed;
import eu.bratavex.uoamonitorservice.annotations.Overridable;
import eu.bratavex.uoamonitorservice.annotations.Unmodifiable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GenericAccessor {

    /**
     * Sets the value of a field dynamically in a given object.
     * @param obj       the object to modify
     * @param fieldName the field to modify
     * @param value     the value to set (for enum fields: the enum constant or its name)
     * @param <T>       the type of the value
     */
    public static <T> void setField(Object obj, String fieldName, T value) {
        try {
            Field field = findField(obj.getClass(), fieldName);
            // Required so that private fields can be written.
            field.setAccessible(true);

            if (field.getType().isEnum()) {
                // A String on an enum field is taken as a constant name. Enum.valueOf throws
                // IllegalArgumentException for an unknown name, which is not caught here and
                // reaches the caller.
                if (value instanceof String stringValue) {
                    Enum<?> enumValue = getEnumValue(field.getType(), stringValue);
                    field.set(obj, enumValue);
                } else if (value != null && !field.getType().isAssignableFrom(value.getClass())) {
                    throw new IllegalArgumentException("Incompatible types: cannot assign " + value.getClass().getName() + " to " + field.getType().getName());
                } else {
                    field.set(obj, value);
                }
            } else {
                field.set(obj, value);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            System.err.println("Error setting field: " + e.getMessage());
        }
    }

    /**
     * Gets the field dynamically from a given object.
     * @param obj       The source object
     * @param fieldName The field to get
     * @return The value of the specified field, null if some error occurs
     */
    public static Object getField(Object obj, String fieldName) {
        try {
            Field field = findField(obj.getClass(), fieldName);
            field.setAccessible(true);
            return field.get(obj);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            System.err.println("Error getting field: " + e.getMessage());
            // A null return cannot be told apart from a field that holds null.
            return null;
        }
    }

    /**
     * Returns the field with the input name.
     * @param clazz     The class to search in
     * @param fieldName The field to find
     * @return The field provided by the input name
     * @throws NoSuchFieldException if the field is not found
     */
    private static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        Class<?> currentClass = clazz;
        while (currentClass != null) {
            try {
                // getDeclaredField sees private fields but not inherited ones, so each superclass
                // is tried in turn. The nearest declaration wins, so a subclass field hides a
                // parent field with the same name.
                return currentClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                currentClass = currentClass.getSuperclass();
            }
        }
        // Reached only after the walk has passed Object, whose superclass is null.
        throw new NoSuchFieldException("Field '" + fieldName + "' not found in class hierarchy of " + clazz.getName());
    }

    /**
     * Returns the value of the enum type of the field.
     * @param enumClass the enum class of the field
     * @param value     its value
     * @param <E>       the enum type of the field
     * @return the enum value
     */
    private static <E extends Enum<E>> E getEnumValue(Class<?> enumClass, String value) {
        // The unchecked cast holds because the only caller passes a field type that passed
        // isEnum().
        return Enum.valueOf((Class<E>) enumClass, value);
    }

    /**
     * Returns a list of the names of the fields that act as children
     * @param clazz     the class to search in
     * @return the list of the names of the children fields
     */
    public static List<String> getChildrenFields(Class<?> clazz) {
        return getAnnotatedFields(clazz, Children.class).stream()
                .map(Field::getName)
                .toList();
    }

    /**
     * Returns a list of the names of the unmodifiable fields
     * @param clazz     the class to search in
     * @return the list of the names of the unmodifiable fields
     */
    public static List<String> getUnmodifiableFields(Class<?> clazz) {
        return getAnnotatedFields(clazz, Unmodifiable.class).stream()
                .map(Field::getName)
                .toList();
    }

    /**
     * Returns a list of the names of the overridable fields that are marked as restorable.
     * @param clazz     the class to search in
     * @return the list of the names of the restorable fields
     */
    public static List<String> getRestorableFields(Class<?> clazz) {
        return getAnnotatedFields(clazz, Overridable.class).stream()
                .filter(field -> field.getAnnotation(Overridable.class).restorable())
                .map(Field::getName)
                .toList();
    }

    /**
     * Returns a list of the fields that are overridable.
     * @param clazz     the class to search in
     * @return  the list of the overridable fields
     */
    public static List<Field> getOverridableFields(Class<?> clazz) {
        return getAnnotatedFields(clazz, Overridable.class);
    }

    /**
     * Returns a list of the fields that are annotated as indexed.
     * @param clazz     the class to search in
     * @return the list of the indexed fields
     */
    public static List<Field> getIndexedFields(Class<?> clazz) {
        return getAnnotatedFields(clazz, Indexed.class);
    }

    /**
     * Returns a list of the fields that are annotated with the input annotation.
     * @param clazz         the class to search in
     * @param annotation    the annotation to search for
     * @return  the list of the fields that are annotated with the input annotation.
     */
    private static List<Field> getAnnotatedFields(Class<?> clazz, Class<? extends Annotation> annotation) {
        // Stream.toList returns an unmodifiable list, so callers cannot add to the result.
        return getDeclaredFields(clazz).stream()
                .filter(field -> field.isAnnotationPresent(annotation))
                .toList();
    }

    /**
     * Returns a list of all the declared fields of the input class and its parents.
     * @param clazz     the class to search in
     * @return  the list of all the declared fields of the input class and its parents.
     */
    private static List<Field> getDeclaredFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        Class<?> currentClass = clazz;
        while (currentClass != null) {
            // The class's own fields come first, then each parent's, and static and private fields
            // are included. Within one class the order is whatever getDeclaredFields returns,
            // which is not guaranteed.
            fields.addAll(Arrays.stream(currentClass.getDeclaredFields()).toList());
            currentClass = currentClass.getSuperclass();
        }
        return fields;
    }
}
