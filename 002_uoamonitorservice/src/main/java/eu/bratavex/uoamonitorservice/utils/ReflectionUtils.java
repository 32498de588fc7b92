package eu.bratavex.uoamonitorservice.utils;

import eu.bratavex.uoamonitorservice.generics.EntityGeneric;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Reflection helpers for the entity classes that EntityClassBuilder generates at start-up.
 */
public class ReflectionUtils {

    public static Object getField(Object obj, String fieldName) {
        return GenericAccessor.getField(obj, fieldName);
    }

    public static <T> void setField(Object obj, String fieldName, T value) {
        GenericAccessor.setField(obj, fieldName, value);
    }

    /**
     * Calls the public constructor whose parameters accept the arguments, e.g. a copy constructor,
     * or the constructor of a full class that takes the entity and the lists of its children.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createInstanceWithArgs(Class<?> clazz, Object... args) {
        // Only public constructors are tried, and the array has no set order, so when several
        // accept the arguments any one of them may be chosen.
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (accepts(constructor.getParameterTypes(), args)) {
                try {
                    return (T) constructor.newInstance(args);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Cannot create " + clazz.getName(), e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + clazz.getName(), e);
                }
            }
        }
        throw new IllegalArgumentException("No constructor of " + clazz.getName() + " takes the given arguments");
    }

    /**
     * The entity of the given class built from a full one, its children fields holding the ids of
     * the full object's children.
     */
    public static <T> T createInstanceFromFull(Class<?> entityClass, Object full) {
        // The entity class needs a public constructor that takes the full object. full must be an
        // EntityGeneric, or the cast throws ClassCastException.
        T entity = createInstanceWithArgs(entityClass, full);
        EntityGeneric fullEntity = (EntityGeneric) full;
        fullEntity.getChildrenFields().forEach(field -> setField(entity, field,
                fullEntity.getChildren(field).stream().map(child -> getField(child, "id")).toList()));
        return entity;
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // A null argument fits any non-primitive parameter. A boxed argument never fits a
            // primitive parameter, since isInstance is false for primitive classes.
            if (args[i] == null ? parameterTypes[i].isPrimitive() : !parameterTypes[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
