/*
 * Runs the entity endpoints end to end over MockMvc: get, save with and without an index, saving a
 * subtree, save-bulk, delete, reorder, move, change-visibility, copy and reset, and the path
 * errors. Each test builds its profile with MonitorTest.build and adds entities with save, both as
 * admin. The ids in those answers are then spliced into the paths of later calls. The database is
 * dropped before each test, so every tree starts empty.
 */
package eu.bratavex.uoamonitorservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EntityJobsTest extends MonitorTest {

    /**
     * Path prefix for a topic of profile ec; a topic id follows it.
     */
    private static final String TOPIC = "/stakeholder/ec/topic/";

    private String id(JsonNode node) {
        return node.get("id").asText();
    }

    /**
     * findValuesAsText collects every 'name' field in the subtree in the order the fields appear,
     * so a node and its nested children come out in one list.
     */
    private List<String> names(JsonNode node) {
        return node.findValuesAsText("name");
    }

    /**
     * Builds the template "ec" with a topic, a category and a subCategory, and returns the path of
     * the subCategory's sections.
     */
    private String sectionsOfANewTree() throws Exception {
        build(profile("funder", "ec"));
        String topic = id(save("/stakeholder/ec/topic", Map.of("name", "T")));
        String category = id(save(TOPIC + topic + "/category", Map.of("name", "C")));
        String path = TOPIC + topic + "/category/" + category + "/subCategory";
        // Each save answers the new entity, whose id builds the next parent path, so the result
        // reads /stakeholder/ec/topic/{t}/category/{c}/subCategory/{s}/section.
        return path + "/" + id(save(path, Map.of("name", "S"))) + "/section";
    }

    @Test
    void getAnswersTheEntityWithTheChildrenTheCallerMaySee() throws Exception {
        build(profile("funder", "ec"));
        String topic = id(save("/stakeholder/ec/topic", Map.of("name", "Open Science", "visibility", "public")));
        save(TOPIC + topic + "/category", Map.of("name", "Hidden"));
        String category = id(save(TOPIC + topic + "/category", Map.of("name", "Shown", "visibility", "restricted")));
        save(TOPIC + topic + "/category/" + category + "/subCategory", Map.of("name", "Sub"));
        // A manager sees both categories and the subCategory under Shown. A user sees only the
        // restricted category, and an anonymous caller sees none, so Hidden, saved without a
        // visibility, is hidden from both.
        JsonNode full = call(get(TOPIC + topic + "/get"), "manager", null, 200);
        assertThat(names(full.get("categories"))).containsExactly("Hidden", "Shown", "Sub");
        assertThat(names(call(get(TOPIC + topic + "/get"), "user", null, 200).get("categories"))).containsExactly("Shown");
        assertThat(call(get(TOPIC + topic + "/get"), null, null, 200).get("categories")).isEmpty();
        // An unknown topic id answers 404 even for admin.
        call(get("/stakeholder/ec/topic/unknown/get"), "admin", null, 404);
    }

    @Test
    void saveCreatesAtTheIndexAndKeepsUnmodifiableFieldsOnUpdate() throws Exception {
        build(profile("funder", "ec"));
        String first = id(save("/stakeholder/ec/topic", Map.of("name", "First")));
        save("/stakeholder/ec/topic", Map.of("name", "Last"));
        // save/0 puts Zero at index 0, ahead of First and Last.
        call(post("/stakeholder/ec/topic/save/0"), "manager", Map.of("name", "Zero"), 200);
        save(TOPIC + first + "/category", Map.of("name", "Kept"));
        Map<String, Object> changed = objectMapper.convertValue(call(get(TOPIC + first + "/get"), "manager", null, 200), Map.class);
        changed.put("name", "Renamed");
        // The body drops parentId and empties categories, yet the answer still lists Kept, so the
        // stored children are not replaced by the body's list.
        changed.remove("parentId");
        changed.put("categories", List.of());
        JsonNode updated = call(post(TOPIC + first + "/save"), "manager", changed, 200);
        assertThat(names(updated)).containsExactly("Renamed", "Kept");
        // The profile answer nests each topic's categories, so Kept comes between Renamed and
        // Last.
        assertThat(names(call(get("/stakeholder/ec"), "admin", null, 200).get("topics"))).containsExactly("Zero", "Renamed", "Kept", "Last");
        // A plain user is refused with 403, an anonymous caller with 401.
        call(post("/stakeholder/ec/topic/save"), "user", Map.of("name", "Denied"), 403);
        call(post("/stakeholder/ec/topic/save"), null, Map.of("name", "Denied"), 401);
    }

    @Test
    void saveFullSavesTheSubtreeAndDeletesMissingChildren() throws Exception {
        String sections = sectionsOfANewTree();
        // One post saves the section together with its indicators, and an indicator sent without a
        // width gets MEDIUM.
        JsonNode section = save(sections, Map.of("title", "Charts", "type", "number",
                "indicators", List.of(Map.of("name", "One"), Map.of("name", "Two"))));
        assertThat(section.get("type").asText()).isEqualTo("number");
        assertThat(names(section.get("indicators"))).containsExactly("One", "Two");
        assertThat(section.get("indicators").get(0).get("width").asText()).isEqualTo("MEDIUM");
        Map<String, Object> body = objectMapper.convertValue(section, Map.class);
        // The second save asks for type chart, keeps Two with its id and adds Three. Type stays
        // number, One is removed, and two indicator documents remain.
        body.put("type", "chart");
        body.put("indicators", List.of(objectMapper.convertValue(section.get("indicators").get(1), Map.class), Map.of("name", "Three")));
        JsonNode saved = save(sections, body);
        assertThat(saved.get("type").asText()).isEqualTo("number");
        assertThat(names(saved.get("indicators"))).containsExactly("Two", "Three");
        assertThat(mongoTemplate.getCollection("indicator").countDocuments()).isEqualTo(2);
        // A new section with type table answers 400.
        call(post(sections + "/save"), "admin", Map.of("title", "Wrong", "type", "table"), 400);
    }

    @Test
    void saveBulkAnswersTheProfileInFull() throws Exception {
        build(profile("funder", "ec"));
        // save-bulk takes a list of topics with nested categories and answers the whole profile.
        JsonNode profile = call(post("/stakeholder/ec/topic/save-bulk"), "admin",
                List.of(Map.of("name", "A", "categories", List.of(Map.of("name", "A1"))), Map.of("name", "B")), 200);
        assertThat(names(profile.get("topics"))).containsExactly("A", "A1", "B");
    }

    @Test
    void deleteRemovesTheSubtreeAndTheIdInTheParent() throws Exception {
        build(profile("funder", "ec"));
        String topic = id(save("/stakeholder/ec/topic", Map.of("name", "T")));
        save(TOPIC + topic + "/category", Map.of("name", "C"));
        // Only admin may delete here. Afterwards the profile lists no topic ids and no category
        // document is left.
        call(delete(TOPIC + topic + "/delete"), "user", null, 403);
        call(delete(TOPIC + topic + "/delete"), "admin", null, 200);
        assertThat(call(get("/stakeholder/ec?full=false"), "admin", null, 200).get("topics")).isEmpty();
        assertThat(mongoTemplate.getCollection("category").countDocuments()).isZero();
    }

    @Test
    void reorderTakesExactlyTheCurrentChildren() throws Exception {
        build(profile("funder", "ec"));
        String a = id(save("/stakeholder/ec/topic", Map.of("name", "A")));
        String b = id(save("/stakeholder/ec/topic", Map.of("name", "B")));
        // reorder takes the ids of the current topics in their new order. A missing id or a
        // duplicate answers 404, and a user gets 403.
        assertThat(names(call(post("/stakeholder/ec/topic/reorder"), "manager", List.of(b, a), 200))).containsExactly("B", "A");
        call(post("/stakeholder/ec/topic/reorder"), "admin", List.of(b), 404);
        call(post("/stakeholder/ec/topic/reorder"), "admin", List.of(a, a), 404);
        call(post("/stakeholder/ec/topic/reorder"), "user", List.of(a, b), 403);
    }

    @Test
    void moveCarriesAChildBetweenSiblings() throws Exception {
        build(profile("funder", "ec"));
        String topic = id(save("/stakeholder/ec/topic", Map.of("name", "T")));
        String from = id(save(TOPIC + topic + "/category", Map.of("name", "From")));
        String to = id(save(TOPIC + topic + "/category", Map.of("name", "To")));
        String other = id(save("/stakeholder/ec/topic", Map.of("name", "Other")));
        String elsewhere = id(save(TOPIC + other + "/category", Map.of("name", "Elsewhere")));
        String moved = id(save(TOPIC + topic + "/category/" + from + "/subCategory", Map.of("name", "Moved")));
        String stays = id(save(TOPIC + topic + "/category/" + to + "/subCategory", Map.of("name", "Stays")));
        // The body names the target and the new children of both siblings, and the answer shows
        // From empty and To holding Moved before Stays.
        JsonNode answer = call(post(TOPIC + topic + "/category/move"), "admin", Map.of("target", moved,
                "from", Map.of("id", from, "children", List.of()), "to", Map.of("id", to, "children", List.of(moved, stays))), 200);
        assertThat(answer.get("categories").get(0).get("subCategories")).isEmpty();
        assertThat(names(answer.get("categories").get(1).get("subCategories"))).containsExactly("Moved", "Stays");
        // A from parent under another topic makes the move answer 404.
        call(post(TOPIC + topic + "/category/move"), "admin", Map.of("target", stays,
                "from", Map.of("id", elsewhere, "children", List.of()), "to", Map.of("id", to, "children", List.of(moved))), 404);
    }

    @Test
    void changeVisibilityPropagatesToTheSubtree() throws Exception {
        build(profile("funder", "ec"));
        String topic = id(save("/stakeholder/ec/topic", Map.of("name", "T")));
        save(TOPIC + topic + "/category", Map.of("name", "C"));
        // Without propagate only the topic changes and its category stays private; with
        // propagate=true both become restricted.
        JsonNode alone = call(post(TOPIC + topic + "/change-visibility?visibility=public"), "admin", null, 200);
        assertThat(alone.findValuesAsText("visibility")).containsExactly("public", "private");
        JsonNode all = call(post(TOPIC + topic + "/change-visibility?visibility=restricted&propagate=true"), "admin", null, 200);
        assertThat(all.findValuesAsText("visibility")).containsExactly("restricted", "restricted");
    }

    @Test
    void copyGivesTheTargetProfileItsOwnSubtree() throws Exception {
        build(profile("funder", "ec"));
        String nih = id(build(profile("funder", "nih")));
        String topic = id(save("/stakeholder/ec/topic", Map.of("name", "T")));
        save(TOPIC + topic + "/category", Map.of("name", "C"));
        // copy to nih gives a new topic id and sets the parentId of the topic and its category to
        // nih's id.
        JsonNode copy = call(post(TOPIC + topic + "/copy?target=" + nih), "admin", null, 200);
        assertThat(id(copy)).isNotEqualTo(topic);
        assertThat(copy.findValuesAsText("parentId")).containsExactly(nih, nih);
        assertThat(names(copy)).containsExactly("T", "C");
    }

    @Test
    void referenceProfileKeepsItsChangesInOverridesAndResets() throws Exception {
        String template = id(build(profile("funder", "ec-default")));
        String inherited = id(save("/stakeholder/ec-default/topic", Map.of("name", "A", "description", "template text")));
        String second = id(save("/stakeholder/ec-default/topic", Map.of("name", "B")));
        Map<String, Object> reference = profile("funder", "ec");
        reference.put("defaultId", template);
        String ec = id(build(reference));

        Map<String, Object> changed = objectMapper.convertValue(call(get(TOPIC + inherited + "/get"), "manager", null, 200), Map.class);
        changed.put("description", "my text");
        changed.put("name", "Changed by EC");
        changed.put("parentId", ec);
        // Saving an inherited topic as profile ec keeps the change as an override. The answer has
        // the new description and is restorable, while the template's topic stays as it was.
        JsonNode saved = call(post(TOPIC + inherited + "/save"), "manager", changed, 200);
        assertThat(saved.get("description").asText()).isEqualTo("my text");
        assertThat(saved.get("restorable").asBoolean()).isTrue();
        call(post("/stakeholder/ec/topic/save"), "manager", Map.of("name", "Own"), 200);
        // ec now has three topics, Own among them, so a list of two ids answers 404, while the
        // reversed list of all three is taken.
        call(post("/stakeholder/ec/topic/reorder"), "manager", List.of(second, inherited), 404);
        List<String> ids = call(get("/stakeholder/ec"), "manager", null, 200).get("topics").findValuesAsText("id");
        call(post("/stakeholder/ec/topic/reorder"), "manager", List.of(ids.get(2), ids.get(1), ids.get(0)), 200);
        // Deleting B through ec removes it from ec only; the template still lists A and B.
        call(delete(TOPIC + second + "/delete"), "manager", null, 200);
        assertThat(names(call(get("/stakeholder/ec"), "manager", null, 200).get("topics"))).containsExactly("Own", "Changed by EC");

        JsonNode original = call(get("/stakeholder/ec-default"), "admin", null, 200).get("topics");
        assertThat(names(original)).containsExactly("A", "B");
        assertThat(original.get(0).get("parentId").asText()).isEqualTo(template);
        assertThat(original.get(0).get("description").asText()).isEqualTo("template text");

        // reset drops the override and answers the template's description, no longer restorable.
        JsonNode reset = call(post(TOPIC + inherited + "/reset"), "manager", null, 200);
        assertThat(reset.get("description").asText()).isEqualTo("template text");
        assertThat(reset.get("restorable").asBoolean()).isFalse();
    }

    @Test
    void pathErrors() throws Exception {
        String sections = sectionsOfANewTree();
        String section = id(save(sections, Map.of("title", "S")));
        // move on indicators answers 405. A path whose first entity has no id answers 400, as does
        // a topic without an id, and an unknown entity answers 404.
        call(post(sections + "/" + section + "/indicator/move"), "admin", Map.of("target", "x"), 405);
        call(post("/stakeholder/topic/save"), "admin", Map.of("name", "T"), 400);
        call(post("/stakeholder/ec/topic/category/save"), "admin", Map.of("name", "C"), 400);
        call(post("/stakeholder/ec/unknown/save"), "admin", Map.of("name", "C"), 404);
    }
}
