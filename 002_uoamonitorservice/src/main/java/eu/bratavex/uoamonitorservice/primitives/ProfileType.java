/*
 * Lists the kinds of profile that can be monitored, from funder to data source. Jackson writes
 * each kind as its label and turns text back into a constant through fromLabel.
 */
package eu.bratavex.uoamonitorservice.primitives;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import eu.bratavex.uoamonitorservice.utils.EnumUtils;

public enum ProfileType implements Labelled {
    FUNDER("funder"), RI("ri"), PROJECT("project"), ORGANIZATION("organization"), PUBLISHER("publisher"), JOURNAL("journal"), COUNTRY("country"), RESEARCHER("researcher"), DATASOURCE("datasource");

    private final String label;

    ProfileType(String label) {
        this.label = label;
    }

    @Override
    @JsonValue
    public String getLabel() {
        return label;
    }

    @JsonCreator
    public static ProfileType fromLabel(String name) {
        // Null or empty text maps to null without reaching the shared label lookup, so a missing
        // type stays unset.
        if (name == null || name.isEmpty()) {
            return null;
        }
        return EnumUtils.fromLabel(ProfileType.class, name);
    }

}
