/*
 * Defines the three change actions. Jackson writes each one as its lowercase label and reads it
 * back through fromLabel, where null or empty text gives null without reaching the label lookup.
 */
package eu.bratavex.uoamonitorservice.primitives;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import eu.bratavex.uoamonitorservice.utils.EnumUtils;

public enum Action implements Labelled {

    ADD("add"), REMOVE("remove"), UPDATE("update");

    private final String label;

    Action(String label) {
        this.label = label;
    }

    @Override
    @JsonValue
    public String getLabel() {
        return label;
    }

    @JsonCreator
    public static Action fromLabel(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        return EnumUtils.fromLabel(Action.class, name);
    }
}
