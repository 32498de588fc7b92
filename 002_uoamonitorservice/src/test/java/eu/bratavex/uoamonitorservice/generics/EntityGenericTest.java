/*
 * Unit tests for EntityGeneric's override, restore, children and ownership logic, driven by a
 * nested Topic entity. A ProfileGeneric stores per-entity override maps keyed by entity id, and
 * override(profile) applies them to a topic.
 */
package eu.bratavex.uoamonitorservice.generics;

import static org.assertj.core.api.Assertions.assertThat;

import eu.bratavex.uoamonitorservice.annotations.Children;
import eu.bratavex.uoamonitorservice.annotations.Overridable;
import eu.bratavex.uoamonitorservice.primitives.Visibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EntityGenericTest {

    /**
     * description can be overridden and restored, icon has no annotation, and categories is a
     * children field.
     */
    static class Topic extends EntityGeneric {
        @Overridable(restorable = true)
        String description;
        String icon;
        @Children
        List<String> categories = new ArrayList<>();
    }

    private static Topic topic(String name, String description, String icon) {
        Topic topic = new Topic();
        topic.setId("t1");
        topic.setName(name);
        topic.description = description;
        topic.icon = icon;
        return topic;
    }

    @Test
    void overrideKeepsChangedOverridableFieldsAndKeysAlreadyOverridden() {
        Topic stored = topic("Open Science", "text", "star");
        Topic edited = topic("Open Science", "my text", "moon");
        edited.setVisibility(Visibility.PUBLIC);
        // Only changed overridable fields come back: description and visibility. icon changed too
        // but is not overridable, and name did not change.
        assertThat(edited.override(stored, Set.of())).containsOnly(Map.entry("description", "my text"), Map.entry("visibility", Visibility.PUBLIC));
        Topic same = topic("Open Science", "text", "moon");
        // A key already overridden is returned with its current value even when equal to the
        // stored one; className, though listed, does not come back.
        assertThat(same.override(stored, Set.of("description", "className"))).containsOnly(Map.entry("description", "text"));
    }

    @Test
    void applyingAnOverrideSetsRestorableOnlyForRestorableFields() {
        ProfileGeneric<String> profile = new ProfileGeneric<>();
        profile.setDefaultId("template");
        Map<String, Object> named = new HashMap<>(Map.of("name", "Mine"));
        // The override is keyed by "t1", the id the topic helper assigns.
        profile.setOverride("t1", named, Topic.class);
        Topic topic = topic("Open Science", "text", "star");
        topic.override(profile);
        assertThat(topic.getName()).isEqualTo("Mine");
        // Overriding only name does not make the topic restorable.
        assertThat(topic.isRestorable()).isFalse();

        // The string "PUBLIC" is converted to the Visibility enum when applied.
        profile.setOverride("t1", new HashMap<>(Map.of("description", "mine", "visibility", "PUBLIC")), Topic.class);
        topic.override(profile);
        assertThat(topic.description).isEqualTo("mine");
        assertThat(topic.getVisibility()).isEqualTo(Visibility.PUBLIC);
        // Restorable now holds because description is marked restorable.
        assertThat(topic.isRestorable()).isTrue();

        // A HashMap is needed because Map.of rejects null values; a null override clears
        // visibility.
        Map<String, Object> cleared = new HashMap<>();
        cleared.put("visibility", null);
        profile.setOverride("t1", cleared, Topic.class);
        topic.override(profile);
        assertThat(topic.getVisibility()).isNull();
    }

    @Test
    @SuppressWarnings("unchecked")
    void childrenFieldsAndOwnership() {
        Topic topic = topic("T", null, null);
        topic.addChild("categories", "c1");
        topic.addChild("categories", "c2");
        topic.removeChild("categories", "c1");
        assertThat(topic.getChildrenFields()).containsExactly("categories");
        assertThat((List<Object>) topic.getChildren("categories")).containsExactly("c2");
        assertThat(topic.isChildrenField("icon")).isFalse();
        ProfileGeneric<String> profile = new ProfileGeneric<>();
        profile.setId("p1");
        // Ownership compares the topic's parentId with the profile id, so it is false until
        // parentId is "p1".
        assertThat(topic.isOwnedBy(profile)).isFalse();
        topic.setParentId("p1");
        assertThat(topic.isOwnedBy(profile)).isTrue();
    }
}
