/*
 * Tests the runtime entity class builder, which turns an EntityConfig of FieldConfig entries into
 * a generated entity class and a "full" subclass. The generated classes are checked by reflection,
 * through GenericAccessor and by Jackson round trips. The cases cover enum fields with allowed
 * values, typed defaults, unmodifiable and children fields, and a base class with no copy
 * constructor. They also cover the error for an enum given no allowed values.
 */
package eu.bratavex.uoamonitorservice.configuration.builder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.bratavex.uoamonitorservice.configuration.schema.EntityConfig;
import eu.bratavex.uoamonitorservice.configuration.schema.FieldConfig;
import eu.bratavex.uoamonitorservice.generics.EntityGeneric;
import eu.bratavex.uoamonitorservice.primitives.IndicatorSize;
import eu.bratavex.uoamonitorservice.utils.GenericAccessor;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.mapping.Document;

class EntityClassBuilderTest {

    private static FieldConfig field(String name, String type, String defaultValue) {
        FieldConfig field = new FieldConfig();
        field.setName(name);
        field.setType(type);
        field.setDefaultValue(defaultValue);
        return field;
    }

    @Test
    void buildsTheEntityWithEnumsDefaultsUnmodifiableAndChildrenFields() throws Exception {
        FieldConfig kind = field("kind", "Enum", "number");
        kind.setAllowedValues(List.of("chart", "number"));
        FieldConfig locked = field("locked", "String", null);
        locked.setUnmodifiable(true);
        FieldConfig items = field("items", "List", null);
        items.setChildren(true);
        EntityConfig config = new EntityConfig();
        config.setBaseClass(EntityGeneric.class.getName());
        // A type may be a class name; "large" becomes IndicatorSize.LARGE, and the "boolean"
        // default "true" becomes true.
        config.setFields(List.of(kind, field("size", IndicatorSize.class.getName(), "large"), field("shown", "boolean", "true"), locked, items));

        EntityClassBuilder.BuildResult result = new EntityClassBuilder(getClass().getClassLoader()).buildEntityClasses("widget", config, null);
        Class<?> entityClass = result.getEntityClass();
        // The name "widget" becomes a capitalised class in the entities package, while the Mongo
        // collection keeps the name as given.
        assertThat(entityClass.getName()).isEqualTo("eu.bratavex.uoamonitorservice.entities.Widget");
        assertThat(entityClass.getAnnotation(Document.class).collection()).isEqualTo("widget");
        // The full class extends the entity class.
        assertThat(result.getEntityFullClass().getSuperclass()).isEqualTo(entityClass);

        Object widget = entityClass.getConstructor().newInstance();
        assertThat(GenericAccessor.getField(widget, "size")).isEqualTo(IndicatorSize.LARGE);
        assertThat(GenericAccessor.getField(widget, "shown")).isEqualTo(true);
        // A List children field with no default starts as an empty list.
        assertThat(GenericAccessor.getField(widget, "items")).isEqualTo(List.of());
        // Besides the configured locked field, parentId is reported too, in this order.
        assertThat(GenericAccessor.getUnmodifiableFields(entityClass)).containsExactly("locked", "parentId");
        assertThat(((EntityGeneric) widget).getChildrenFields()).containsExactly("items");

        ObjectMapper mapper = new ObjectMapper();
        assertThat(mapper.valueToTree(widget).get("kind").asText()).isEqualTo("number");
        Object chart = mapper.readValue("{\"kind\":\"chart\"}", entityClass);
        assertThat(GenericAccessor.getField(chart, "kind").toString()).isEqualTo("CHART");
        // A label outside the allowed values makes deserialisation throw.
        assertThatThrownBy(() -> mapper.readValue("{\"kind\":\"table\"}", entityClass)).isInstanceOf(Exception.class);
    }

    /**
     * A base class without a copy constructor.
     */
    public static class Plain extends EntityGeneric {
    }

    @Test
    void buildsEnumsOfAnyLabelAndFullClassesOfABaseWithoutCopyConstructor() throws Exception {
        // Neither label is a valid Java identifier; the test checks "a.b" still reads and writes
        // unchanged through JSON.
        FieldConfig kind = field("kind", "Enum", null);
        kind.setAllowedValues(List.of("2nd", "a.b"));
        FieldConfig items = field("items", "List", null);
        items.setChildren(true);
        EntityConfig config = new EntityConfig();
        config.setBaseClass(Plain.class.getName());
        config.setFields(List.of(kind, items));

        EntityClassBuilder.BuildResult result = new EntityClassBuilder(getClass().getClassLoader()).buildEntityClasses("thing", config, null);
        Object thing = new ObjectMapper().readValue("{\"kind\":\"a.b\"}", result.getEntityClass());
        assertThat(new ObjectMapper().valueToTree(thing).get("kind").asText()).isEqualTo("a.b");
        // Even though Plain has no copy constructor, the full class gets a constructor taking a
        // List, and its value lands in the children field.
        Object full = result.getEntityFullClass().getConstructor(List.class).newInstance(List.of("c1"));
        assertThat(GenericAccessor.getField(full, "items")).isEqualTo(List.of("c1"));
    }

    @Test
    void rejectsAnEnumWithoutAllowedValues() {
        EntityConfig config = new EntityConfig();
        config.setBaseClass(EntityGeneric.class.getName());
        config.setFields(List.of(field("kind", "Enum", null)));
        // The build fails early with an IllegalArgumentException whose message names
        // allowed-values.
        assertThatThrownBy(() -> new EntityClassBuilder(getClass().getClassLoader()).buildEntityClasses("gadget", config, null))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("allowed-values");
    }
}
