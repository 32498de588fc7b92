/*
 * Binds the "monitor-service.schema" properties: a profile name and a name-to-EntityConfig map. It
 * answers lookups over that map. Entities are classed by depth: depth 0 is the root and any
 * greater depth is a child. The default LinkedHashMap keeps insertion order, which breaks depth
 * ties and decides which root is found first.
 */
package eu.bratavex.uoamonitorservice.configuration.properties;

import eu.bratavex.uoamonitorservice.configuration.schema.EntityConfig;
import eu.bratavex.uoamonitorservice.configuration.schema.FieldConfig;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("monitor-service.schema")
public class SchemaConfig {

    /**
     * Used as the profile name when the property is not set.
     */
    private String profile = "profile";
    private Map<String, EntityConfig> entities = new LinkedHashMap<>();

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public Map<String, EntityConfig> getEntities() {
        return entities;
    }

    public void setEntities(Map<String, EntityConfig> entities) {
        this.entities = entities;
    }

    public EntityConfig getEntity(String name) {
        return entities.get(name);
    }

    public boolean hasEntity(String name) {
        return entities.containsKey(name);
    }

    /**
     * Stream.sorted on an ordered stream is stable, so equal depths keep map order; e.g. {a:1,
     * root:0, b:1} gives [root, a, b].
     */
    public List<String> getOrderedEntityNames() {
        return entities.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().getDepth())).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * Collected into a LinkedHashMap so map order survives; keys come from a map and are unique,
     * so the merge function never runs.
     */
    public Map<String, EntityConfig> getChildEntities() {
        return entities.entrySet().stream().filter(e -> e.getValue().getDepth() > 0)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * Picks the first depth-0 entry in map order and throws IllegalStateException when there is
     * none.
     */
    public Map.Entry<String, EntityConfig> getRootEntity() {
        return entities.entrySet().stream().filter(e -> e.getValue().getDepth() == 0).findFirst().orElseThrow(() -> new IllegalStateException("No root entity (depth=0) found in schema config"));
    }

    /**
     * Returns the name of the first field flagged as children, or null when the entity is unknown,
     * has no field list or flags none.
     */
    public String getChildrenFieldName(String entityName) {
        EntityConfig config = entities.get(entityName);
        if (config != null && config.getFields() != null) {
            return config.getFields().stream().filter(FieldConfig::isChildren).map(FieldConfig::getName).findFirst().orElse(null);
        }
        return null;
    }
}
