/*
 * Converts between enum constants and their Labelled labels: fromLabel scans the constants and
 * returns the first match or throws IllegalArgumentException, while toLabel maps null to null.
 */
package eu.bratavex.uoamonitorservice.utils;

import eu.bratavex.uoamonitorservice.primitives.Labelled;

public class EnumUtils {
    public static <E extends Enum<E> & Labelled> E fromLabel(Class<E> enumType, String label) {
        for (E e : enumType.getEnumConstants()) {
            if (e.getLabel().equals(label)) {
                return e;
            }
        }

        throw new IllegalArgumentException(
                "No enum constant with label: " + label
        );
    }

    public static String toLabel(Labelled enumValue) {
        return enumValue != null ? enumValue.getLabel() : null;
    }
}
