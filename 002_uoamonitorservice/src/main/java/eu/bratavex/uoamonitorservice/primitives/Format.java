/*
 * Lists the two number display formats, which are written to JSON as their lowercase labels. When
 * reading JSON, a null or empty label maps to null and any other label is looked up through
 * EnumUtils.
 */
package eu.bratavex.uoamonitorservice.primitives;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import eu.bratavex.uoamonitorservice.utils.EnumUtils;

public enum Format implements Labelled {
    NUMBER("number"),
    PERCENTAGE("percentage");

    private final String label;

    Format(final String label) {
        this.label = label;
    }

    @Override
    @JsonValue
    public String getLabel() { return label; }

    @JsonCreator
    public static Format fromLabel(String label) {
        return label == null || label.isEmpty() ? null : EnumUtils.fromLabel(Format.class, label);
    }

}
