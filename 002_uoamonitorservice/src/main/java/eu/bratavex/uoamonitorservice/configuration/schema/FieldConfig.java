/*
 * Plain holder of one schema field's settings: its name and type, whether it holds children ids,
 * whether it may be overridden and restored, whether a save keeps its stored value, and its
 * allowed values and default text. Every flag is false and every reference null until bound.
 */
package eu.bratavex.uoamonitorservice.configuration.schema;

import java.util.List;

/**
 * One field of an entity of the schema. The type is a name that EntityClassBuilder resolves
 * ("String", "Date", "Enum" with allowed values, a class name, ...); the default value is text.
 */
public class FieldConfig {

    private String name;
    private String type;
    /**
     * Read by EntityConfig.getChildrenFields to pick out the fields that hold child ids.
     */
    private boolean children;
    private boolean overridable;
    /**
     * Defaults to false, like the restorable attribute of the Overridable annotation.
     */
    private boolean restorable;
    private boolean unmodifiable;
    private List<String> allowedValues;
    private String defaultValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isChildren() {
        return children;
    }

    public void setChildren(boolean children) {
        this.children = children;
    }

    public boolean isOverridable() {
        return overridable;
    }

    public void setOverridable(boolean overridable) {
        this.overridable = overridable;
    }

    public boolean isRestorable() {
        return restorable;
    }

    public void setRestorable(boolean restorable) {
        this.restorable = restorable;
    }

    public boolean isUnmodifiable() {
        return unmodifiable;
    }

    public void setUnmodifiable(boolean unmodifiable) {
        this.unmodifiable = unmodifiable;
    }

    public List<String> getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(List<String> allowedValues) {
        this.allowedValues = allowedValues;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * An empty string counts as a default value; only null means there is none.
     */
    public boolean hasDefaultValue() {
        return defaultValue != null;
    }
}
