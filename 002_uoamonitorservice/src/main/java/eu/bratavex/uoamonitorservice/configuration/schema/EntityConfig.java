/*
 * Holds one entity's settings bound from the schema and answers the questions other code asks of
 * them. These are whether the entity is the tree's root, which of its fields hold children and
 * whether an action is enabled. The constructor fills in the endpoint defaults before any binding
 * takes place.
 */
package eu.bratavex.uoamonitorservice.configuration.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One entity of monitor-service.schema.entities: the class it extends, its parent entity, its depth
 * in the tree (0 for the profile), its fields and which actions of EntityGenericController it
 * serves. Every action is served but "save-full", unless the schema says otherwise.
 */
public class EntityConfig {

    private String baseClass;
    private String parent;
    private int depth;
    private List<FieldConfig> fields = new ArrayList<>();
    private Map<String, Boolean> endpoints = new LinkedHashMap<>();

    public EntityConfig() {
        // Each listed action starts enabled, and save-full is then put in as disabled.
        for (String action : List.of("get", "delete", "save", "save-bulk", "reorder", "move", "change-visibility", "reset", "copy")) {
            endpoints.put(action, true);
        }
        endpoints.put("save-full", false);
    }

    public String getBaseClass() {
        return baseClass;
    }

    public void setBaseClass(String baseClass) {
        this.baseClass = baseClass;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public List<FieldConfig> getFields() {
        return fields;
    }

    public void setFields(List<FieldConfig> fields) {
        this.fields = fields;
    }

    public Map<String, Boolean> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(Map<String, Boolean> endpoints) {
        this.endpoints = endpoints;
    }

    /**
     * Depth 0 marks the profile; an entity whose depth is never set is also 0 and so counts as
     * root.
     */
    public boolean isRoot() {
        return depth == 0;
    }

    public List<FieldConfig> getChildrenFields() {
        return fields.stream().filter(FieldConfig::isChildren).toList();
    }

    /**
     * Only the first children field in list order is named; with no children field, e.g. a leaf,
     * the result is null.
     */
    public String getChildrenFieldName() {
        return getChildrenFields().stream().map(FieldConfig::getName).findFirst().orElse(null);
    }

    /**
     * An action missing from the map, or mapped to null, counts as disabled because only
     * Boolean.TRUE passes; e.g. an unlisted "export" gives false.
     */
    public boolean isEndpointEnabled(String action) {
        return Boolean.TRUE.equals(endpoints.get(action));
    }
}
