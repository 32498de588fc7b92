/*
 * Defines two modes, each tied to a lowercase label that Jackson writes as its JSON value and
 * reads back through fromLabel.
 */
package eu.bratavex.uoamonitorservice.primitives;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import eu.bratavex.uoamonitorservice.utils.EnumUtils;

public enum Mode implements Labelled {

    DYNAMIC("dynamic"),
    STATIC("static");


    private final String label;

    Mode(String label) {
        this.label = label;
    }

    @Override
    @JsonValue
    public String getLabel() {
        return label;
    }

    @JsonCreator
    public static Mode fromLabel(String label) {
        // A null or empty label yields null instead of being passed to EnumUtils.
        if(label == null || label.isEmpty()){
            return null;
        }
        return EnumUtils.fromLabel(Mode.class, label);
    }
}
