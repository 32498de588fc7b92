/*
 * Defines three visibility levels that Jackson writes as lowercase labels. fromLabel returns null
 * for null or empty text and otherwise hands off to the shared label lookup; changeVisibility in
 * EntityService reads its input this way.
 */
package eu.bratavex.uoamonitorservice.primitives;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import eu.bratavex.uoamonitorservice.utils.EnumUtils;

public enum Visibility implements Labelled {

    PUBLIC("public"), RESTRICTED("restricted"), PRIVATE("private");

    private final String label;

    Visibility(String label) {
        this.label = label;
    }

    @Override
    @JsonValue
    public String getLabel() {
        return label;
    }

    @JsonCreator
    public static Visibility fromLabel(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        return EnumUtils.fromLabel(Visibility.class, name);
    }

}
