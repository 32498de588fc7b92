/*
 * Tests PathResolver against a three-level schema built in code, where each entity is the parent
 * of the next. Request paths are checked for their entity, ids, action and optional trailing
 * index. Paths with an unknown entity or no action must throw PathNotValidException.
 */
package eu.bratavex.uoamonitorservice.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import eu.bratavex.uoamonitorservice.configuration.properties.SchemaConfig;
import eu.bratavex.uoamonitorservice.configuration.schema.EntityConfig;
import eu.bratavex.uoamonitorservice.handlers.PathNotValidException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PathResolverTest {

    private final PathResolver resolver = new PathResolver(schema());

    /**
     * The chain is stakeholder (depth 0, no parent), then topic (depth 1, parent stakeholder),
     * then category (depth 2, parent topic). The LinkedHashMap keeps this order.
     */
    private static SchemaConfig schema() {
        Map<String, EntityConfig> entities = new LinkedHashMap<>();
        String parent = null;
        int depth = 0;
        for (String name : new String[] {"stakeholder", "topic", "category"}) {
            EntityConfig config = new EntityConfig();
            config.setParent(parent);
            config.setDepth(depth++);
            entities.put(name, config);
            parent = name;
        }
        SchemaConfig schema = new SchemaConfig();
        schema.setEntities(entities);
        return schema;
    }

    @Test
    void readsIdsEntityActionAndIndex() {
        // The second argument is a prefix taken off before parsing. "c%201" is percent-decoded to
        // "c 1". The stakeholder's id becomes the profile id. Because an id stands before the
        // action, the action is not via the parent.
        PathResolver.ParsedPath get = resolver.resolve("/monitor/stakeholder/ec/topic/t1/category/c%201/get", "/monitor");
        assertThat(get.getEntityName()).isEqualTo("category");
        assertThat(get.getTargetEntityId()).isEqualTo("c 1");
        assertThat(get.getProfileId()).isEqualTo("ec");
        assertThat(get.getParentId("topic")).isEqualTo("t1");
        assertThat(get.getIndex()).isNull();
        assertThat(get.isActionViaParent()).isFalse();

        // With no id after topic, the action follows the entity name directly. That makes the
        // target id null and actionViaParent true. The trailing "2" is read as the index.
        PathResolver.ParsedPath save = resolver.resolve("/stakeholder/ec/topic/save/2", "");
        assertThat(save.getEntityName()).isEqualTo("topic");
        assertThat(save.getTargetEntityId()).isNull();
        assertThat(save.getAction()).isEqualTo("save");
        assertThat(save.getIndex()).isEqualTo(2);
        assertThat(save.isActionViaParent()).isTrue();

        // When the stakeholder segment has no id, the profile id is null.
        PathResolver.ParsedPath noProfile = resolver.resolve("/stakeholder/topic/reorder", "");
        assertThat(noProfile.getProfileId()).isNull();
        assertThat(noProfile.isActionViaParent()).isTrue();
    }

    @Test
    void rejectsUnknownEntitiesAndPathsWithoutAction() {
        // Each path must fail for a different reason: an unknown entity name, a path that ends on
        // an id with no action, and an action with no entity before it.
        assertThatThrownBy(() -> resolver.resolve("/stakeholder/ec/unknown/save", "")).isInstanceOf(PathNotValidException.class);
        assertThatThrownBy(() -> resolver.resolve("/stakeholder/ec/topic/t1", "")).isInstanceOf(PathNotValidException.class);
        assertThatThrownBy(() -> resolver.resolve("/get", "")).isInstanceOf(PathNotValidException.class);
    }
}
