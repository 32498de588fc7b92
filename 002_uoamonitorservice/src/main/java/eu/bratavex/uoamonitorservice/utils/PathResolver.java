/*
 * Turns a request URI of the generic entity endpoints into a ParsedPath: the entity acted on, the
 * id given after each entity name on the way, the action, and an optional index. Entity names are
 * checked against SchemaConfig, which also names the root entity whose id serves as the profile
 * id. ParsedPath then answers id lookups by entity name and tells whether the action works on the
 * parent's children list.
 */
package eu.bratavex.uoamonitorservice.utils;

import eu.bratavex.uoamonitorservice.configuration.properties.SchemaConfig;
import eu.bratavex.uoamonitorservice.configuration.schema.EntityConfig;
import eu.bratavex.uoamonitorservice.handlers.PathNotValidException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Parses the paths of EntityGenericController:
 * /{root}/{rootIdOrAlias}/{entity}/{id}/.../{entity}[/{targetId}]/{action}[/{index}], where the
 * names are entity keys of the schema and the index only follows "save". For example
 * /stakeholder/ec/topic/t1/category/save/0 saves a new category under topic t1 at index 0.
 */
@Component
public class PathResolver {

    /**
     * After an optional index is taken off, the last segment must be one of these, or resolve
     * throws PathNotValidException.
     */
    private static final Set<String> ACTIONS = Set.of("get", "delete", "save", "save-bulk", "reorder", "move", "change-visibility", "reset", "copy");
    /**
     * Actions that work on the children list of the entity's parent.
     */
    private static final Set<String> ACTIONS_VIA_PARENT = Set.of("save", "save-full", "save-bulk", "reorder", "move");

    private final SchemaConfig schemaConfig;

    public PathResolver(SchemaConfig schemaConfig) {
        this.schemaConfig = schemaConfig;
    }

    public EntityConfig getEntityConfig(String entityName) {
        return schemaConfig.getEntity(entityName);
    }

    /**
     * Strips the context path only when the URI starts with it. Segments are split on '/' before
     * URL-decoding, so an encoded slash stays inside its segment, and empty segments from doubled
     * or trailing slashes are dropped.
     */
    public ParsedPath resolve(String uri, String contextPath) {
        String path = contextPath != null && uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
        List<String> segments = Arrays.stream(path.split("/")).filter(segment -> !segment.isEmpty())
                .map(segment -> URLDecoder.decode(segment, StandardCharsets.UTF_8)).toList();

        int end = segments.size();
        Integer index = null;
        // For /stakeholder/ec/topic/t1/category/save/0, the last two segments are 'save' and '0',
        // so index becomes 0, end drops to 6, and 'save' is left as the action. A digit string too
        // large for an int makes parseInt throw NumberFormatException.
        if (end >= 2 && segments.get(end - 2).equals("save") && segments.get(end - 1).matches("\\d+")) {
            index = Integer.parseInt(segments.get(end - 1));
            end--;
        }
        if (end < 2 || !ACTIONS.contains(segments.get(end - 1))) {
            throw new PathNotValidException("No entity action in path: " + path);
        }

        // Each entity name is followed by its id, unless the next segment is another name.
        Map<String, String> ids = new LinkedHashMap<>();
        String entityName = null;
        for (int i = 0; i < end - 1; i++) {
            entityName = segments.get(i);
            if (!schemaConfig.hasEntity(entityName)) {
                throw new PathNotValidException("Unknown entity '" + entityName + "' in path: " + path);
            }
            String id = null;
            // The bound end - 1 keeps the action from being read as an id. In the trace above,
            // stakeholder gets ec, topic gets t1, category gets null, and category is the entity
            // name returned. An id that equals an entity key is read as a name.
            if (i + 1 < end - 1 && !schemaConfig.hasEntity(segments.get(i + 1))) {
                id = segments.get(++i);
            }
            ids.put(entityName, id);
        }
        return new ParsedPath(entityName, ids, segments.get(end - 1), index, schemaConfig.getRootEntity().getKey());
    }

    public static class ParsedPath {

        private final String entityName;
        private final Map<String, String> ids;
        private String action;
        private final Integer index;
        private final String rootName;

        public ParsedPath(String entityName, Map<String, String> ids, String action, Integer index, String rootName) {
            this.entityName = entityName;
            this.ids = ids;
            this.action = action;
            this.index = index;
            this.rootName = rootName;
        }

        public String getEntityName() {
            return entityName;
        }

        public String getTargetEntityId() {
            return ids.get(entityName);
        }

        public String getProfileId() {
            return ids.get(rootName);
        }

        public String getParentId(String parentName) {
            return ids.get(parentName);
        }

        public Integer getIndex() {
            return index;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public boolean isActionViaParent() {
            return ACTIONS_VIA_PARENT.contains(action);
        }
    }
}
