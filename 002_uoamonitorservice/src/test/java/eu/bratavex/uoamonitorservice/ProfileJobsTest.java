/*
 * Runs the profile endpoints end to end: alias listing, building templates, profiles on a
 * template, copies, multi-builds and umbrella members, the per-caller profile lists, saving,
 * option changes, deletion, visibility and umbrella editing. A test configuration adds one
 * ProfileInfoProvider so the enrich flag has a visible effect. Callers are admin, curator,
 * manager, user or anonymous, and each call's expected status states who may act.
 */
package eu.bratavex.uoamonitorservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import eu.bratavex.uoamonitorservice.generics.ProfileInfoProvider;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

class ProfileJobsTest extends MonitorTest {

    /**
     * The provider a program using this service would hand in: each profile's alias into its info.
     */
    @TestConfiguration
    static class AliasInfo {
        @Bean
        ProfileInfoProvider aliasInfoProvider() {
            // Writes each profile's alias into its info map and answers the same list, so an
            // enriched answer shows info.alias.
            return profiles -> {
                profiles.forEach(profile -> profile.setInfo(Map.of("alias", profile.getAlias())));
                return profiles;
            };
        }
    }

    private List<String> texts(JsonNode node, String field) {
        return node.findValuesAsText(field);
    }

    @Test
    void aliasesWithReservedWordsOnlyWithoutType() throws Exception {
        build(profile("funder", "ec"));
        build(profile("ri", "egi"));
        // The unfiltered list holds the built aliases plus all, default and alias. With type=ri
        // only egi comes back, and an anonymous caller gets 401.
        assertThat(objectMapper.convertValue(call(get("/stakeholder/alias"), "user", null, 200), List.class))
                .containsExactlyInAnyOrder("ec", "egi", "all", "default", "alias");
        assertThat(objectMapper.convertValue(call(get("/stakeholder/alias?type=ri"), "user", null, 200), List.class)).containsExactly("egi");
        call(get("/stakeholder/alias"), null, null, 401);
    }

    @Test
    void buildTemplateAndProfileFromTemplateWithFreeAlias() throws Exception {
        JsonNode template = build(profile("funder", "ec"));
        // A profile built without defaultId is a template: defaultId is null and it starts with no
        // topics.
        assertThat(template.get("defaultId").isNull()).isTrue();
        assertThat(template.get("topics")).isEmpty();
        save("/stakeholder/ec/topic", Map.of("name", "Open Science"));

        Map<String, Object> reference = profile("funder", "ec");
        reference.put("defaultId", template.get("id").asText());
        // Built on the template with the same alias, the new profile is given ec1, and a second
        // build gets ec2. Its own topics list is empty, yet fetching ec1 shows the template's Open
        // Science.
        JsonNode built = build(reference);
        assertThat(built.get("alias").asText()).isEqualTo("ec1");
        assertThat(built.get("topics")).isEmpty();
        assertThat(build(reference).get("alias").asText()).isEqualTo("ec2");
        // the reference profile shows the template's tree
        assertThat(texts(call(get("/stakeholder/ec1"), "admin", null, 200).get("topics"), "name")).containsExactly("Open Science");
        // Three builds leave three documents in the portal collection.
        assertThat(mongoTemplate.getCollection("portal").countDocuments()).isEqualTo(3);
    }

    @Test
    void buildCopiesTheWholeTree() throws Exception {
        build(profile("funder", "ec"));
        String topicId = save("/stakeholder/ec/topic", Map.of("name", "Open Science")).get("id").asText();
        save("/stakeholder/ec/topic/" + topicId + "/category", Map.of("name", "Publications"));
        // copyId copies ec's tree into ec-copy: the topic gets a new id, its parentId points at
        // the copy, and the category comes along.
        JsonNode copy = call(post("/build-stakeholder"), "admin", Map.of("profile", profile("funder", "ec-copy"), "copyId", "ec"), 200);
        JsonNode topics = call(get("/stakeholder/ec-copy"), "admin", null, 200).get("topics");
        assertThat(topics.get(0).get("id").asText()).isNotEqualTo(topicId);
        assertThat(topics.get(0).get("parentId").asText()).isEqualTo(copy.get("id").asText());
        assertThat(texts(topics.get(0).get("categories"), "name")).containsExactly("Publications");
    }

    @Test
    void enrichPassesTheAnswerThroughTheProviders() throws Exception {
        build(standalone("funder", "ec"));
        // With enrich=true both the single profile and the list carry info from the provider
        // above; without it no info field appears.
        assertThat(call(get("/stakeholder/ec?enrich=true"), "admin", null, 200).get("info").get("alias").asText()).isEqualTo("ec");
        assertThat(call(get("/stakeholder?enrich=true"), "admin", null, 200).get(0).get("info").get("alias").asText()).isEqualTo("ec");
        assertThat(call(get("/stakeholder/ec"), "admin", null, 200).has("info")).isFalse();
        assertThat(call(get("/stakeholder"), "admin", null, 200).get(0).has("info")).isFalse();
    }

    @Test
    void multiBuildGeneratesAliasesFromTheNamedField() throws Exception {
        // The alias value index_shortName names the field it is made from: 'Alpha Uni!' gives
        // alpha-uni and 'Beta' gives beta, while each name comes from the field that index_name
        // names.
        Map<String, Object> template = Map.of("type", "organization", "alias", "index_shortName", "index_id", "id", "index_name", "name", "index_shortName", "short");
        JsonNode built = call(post("/build-stakeholder"), "admin", Map.of("profile", template, "multiBuild", true,
                "indexFields", List.of(Map.of("id", "1", "name", "Alpha University", "short", "Alpha Uni!"),
                        Map.of("id", "2", "name", "Beta Institute", "short", "Beta"))), 200);
        assertThat(texts(built, "alias")).containsExactly("alpha-uni", "beta");
        assertThat(texts(built, "name")).containsExactly("Alpha University", "Beta Institute");
        // An entry lacking the short field, which the alias is made from, answers 400.
        Map<String, Object> missing = Map.of("profile", template, "multiBuild", true, "indexFields", List.of(Map.of("id", "3", "name", "Gamma")));
        call(post("/build-stakeholder"), "admin", missing, 400);
    }

    @Test
    void buildWithParentJoinsTheParentsUmbrella() throws Exception {
        // eu is built as an umbrella. ec, built with parent eu, is listed in eu's umbrella under
        // its type funder and is not standalone.
        call(post("/build-stakeholder"), "admin", Map.of("profile", profile("country", "eu"), "umbrella", true), 200);
        JsonNode ec = call(post("/build-stakeholder"), "admin", Map.of("profile", profile("funder", "ec"), "parent", "eu", "standalone", false), 200);
        assertThat(ec.get("standalone").asBoolean()).isFalse();
        JsonNode umbrella = call(get("/stakeholder/eu"), "admin", null, 200).get("umbrella");
        assertThat(umbrella.get("types").get(0).asText()).isEqualTo("funder");
        assertThat(umbrella.get("children").get("funder").get(0).get("alias").asText()).isEqualTo("ec");
        // A child is reachable through its parent's path, and its answer names the parent.
        JsonNode child = call(get("/stakeholder/eu/funder/ec"), "admin", null, 200);
        assertThat(child.get("parent").get("alias").asText()).isEqualTo("eu");
        Map<String, Object> outside = profile("funder", "nih");
        // nih is built with the first 12 characters of ec's id as its id and without a parent, so
        // looking it up under eu answers 404.
        outside.put("id", ec.get("id").asText().substring(0, 12));
        build(outside);
        call(get("/stakeholder/eu/funder/nih"), "admin", null, 404);
    }

    @Test
    void buildNeedsPortalAdminOrCuratorOfTheType() throws Exception {
        // The curator builds a funder but is refused an ri profile; a user gets 403 and an
        // anonymous caller 401.
        call(post("/build-stakeholder"), "curator", Map.of("profile", profile("funder", "ec")), 200);
        call(post("/build-stakeholder"), "curator", Map.of("profile", profile("ri", "egi")), 403);
        call(post("/build-stakeholder"), "user", Map.of("profile", profile("funder", "nih")), 403);
        call(post("/build-stakeholder"), null, Map.of("profile", profile("funder", "nih")), 401);
    }

    @Test
    void allProfilesForPortalAdminOnly() throws Exception {
        build(profile("funder", "ec"));
        build(profile("ri", "egi"));
        // /stakeholder/all filters by type and answers 403 to the curator.
        assertThat(texts(call(get("/stakeholder/all?type=ri"), "admin", null, 200), "alias")).containsExactly("egi");
        call(get("/stakeholder/all"), "curator", null, 403);
    }

    @Test
    void browsableProfilesHidePrivateOnesFromCallersWithoutAccess() throws Exception {
        String ec = build(profile("funder", "ec")).get("id").asText();
        build(standalone("funder", "nih"));
        String egi = build(standalone("ri", "egi")).get("id").asText();
        // After egi is made restricted, an anonymous caller sees only egi and the curator sees egi
        // and nih, with the template ec in neither list. The defaultId filter returns the profiles
        // built on that template.
        call(post("/" + egi + "/change-visibility?visibility=restricted"), "admin", null, 200);
        assertThat(texts(call(get("/stakeholder"), null, null, 200), "alias")).containsExactly("egi");
        assertThat(texts(call(get("/stakeholder"), "curator", null, 200), "alias")).containsExactly("egi", "nih");
        assertThat(texts(call(get("/stakeholder?type=funder"), "curator", null, 200), "alias")).containsExactly("nih");
        Map<String, Object> reference = profile("funder", "ec");
        reference.put("defaultId", ec);
        build(reference);
        assertThat(texts(call(get("/stakeholder?defaultId=" + ec), "admin", null, 200), "alias")).containsExactly("ec1");
    }

    @Test
    void myProfilesAreGroupedAndLimitedToAccess() throws Exception {
        String ec = build(profile("funder", "ec")).get("id").asText();
        Map<String, Object> reference = profile("funder", "ec");
        reference.put("defaultId", ec);
        build(reference);
        call(post("/build-stakeholder"), "admin", Map.of("profile", standalone("ri", "egi"), "umbrella", true), 200);
        build(standalone("ri", "egi-alone"));
        // my-stakeholder groups the profiles: ec as a template, egi as an umbrella, and ec1 with
        // egi-alone as standalone. The curator's templates hold ec.
        JsonNode mine = call(get("/my-stakeholder"), "admin", null, 200);
        assertThat(texts(mine.get("templates"), "alias")).containsExactly("ec");
        assertThat(texts(mine.get("umbrella"), "alias")).containsExactly("egi");
        assertThat(texts(mine.get("standalone"), "alias")).containsExactly("ec1", "egi-alone");
        assertThat(texts(call(get("/my-stakeholder"), "curator", null, 200).get("templates"), "alias")).containsExactly("ec");
        // With type=ri the curator gets no alias in any group.
        assertThat(texts(call(get("/my-stakeholder?type=ri"), "curator", null, 200), "alias")).isEmpty();
    }

    @Test
    void profileInFullDropsWhatTheCallerMayNotSee() throws Exception {
        build(profile("funder", "ec"));
        String topic = save("/stakeholder/ec/topic", Map.of("name", "Hidden")).get("id").asText();
        save("/stakeholder/ec/topic", Map.of("name", "Shown", "visibility", "public"));
        // A user sees only the public topic and a manager sees both. With full=false even an
        // anonymous caller gets the topics as ids, Hidden's first.
        assertThat(texts(call(get("/stakeholder/ec"), "user", null, 200).get("topics"), "name")).containsExactly("Shown");
        assertThat(texts(call(get("/stakeholder/ec"), "manager", null, 200).get("topics"), "name")).containsExactly("Hidden", "Shown");
        assertThat(call(get("/stakeholder/ec?full=false"), null, null, 200).get("topics").get(0).asText()).isEqualTo(topic);
    }

    @Test
    void changeOptionsMakesAnUmbrella() throws Exception {
        build(standalone("funder", "ec"));
        // change with umbrella=true moves ec into the umbrella group of the answer, and
        // umbrella=false with standalone=false moves it among the dependent ones. A user gets 403.
        JsonNode mine = call(post("/stakeholder/ec/change"), "admin", Map.of("umbrella", true), 200);
        assertThat(texts(mine.get("umbrella"), "alias")).containsExactly("ec");
        mine = call(post("/stakeholder/ec/change"), "admin", Map.of("umbrella", false, "standalone", false), 200);
        assertThat(texts(mine.get("dependent"), "alias")).containsExactly("ec");
        call(post("/stakeholder/ec/change"), "user", Map.of("umbrella", true), 403);
    }

    @Test
    void saveKeepsUnmodifiableFieldsAndChecksIndexFields() throws Exception {
        JsonNode ec = build(profile("funder", "ec"));
        save("/stakeholder/ec/topic", Map.of("name", "Open Science"));
        Map<String, Object> changed = objectMapper.convertValue(call(get("/stakeholder/ec?full=false"), "admin", null, 200), Map.class);
        changed.put("name", "European Commission");
        changed.put("defaultId", "other");
        changed.put("topics", List.of());
        // The manager's save changes the name but keeps defaultId null and the one stored topic,
        // whatever the body holds.
        JsonNode saved = call(post("/save"), "manager", changed, 200);
        assertThat(saved.get("name").asText()).isEqualTo("European Commission");
        assertThat(saved.get("defaultId").isNull()).isTrue();
        assertThat(saved.get("topics")).hasSize(1);
        // save/full as curator answers the topics in full.
        JsonNode full = call(post("/save/full"), "curator", changed, 200);
        assertThat(full.get("topics").get(0).get("name").asText()).isEqualTo("Open Science");
        // An empty index_name, and then a missing index_id, each answer 400.
        changed.put("index_name", "");
        call(post("/save"), "admin", changed, 400);
        changed.remove("index_id");
        call(post("/save"), "admin", changed, 400);
        // After the alias is changed, both user and manager get 403.
        changed.put("alias", "other");
        call(post("/save"), "user", changed, 403);
        call(post("/save"), "manager", changed, 403);
        // The save answered the same profile id the build gave.
        assertThat(ec.get("id").asText()).isEqualTo(saved.get("id").asText());
    }

    @Test
    void deleteRemovesTreeReferencesUmbrellaMembershipAndPortal() throws Exception {
        call(post("/build-stakeholder"), "admin", Map.of("profile", standalone("country", "eu"), "umbrella", true), 200);
        JsonNode ec = call(post("/build-stakeholder"), "admin", Map.of("profile", profile("funder", "ec"), "parent", "eu", "umbrella", false), 200);
        save("/stakeholder/ec/topic", Map.of("name", "Open Science"));
        Map<String, Object> reference = profile("funder", "ec");
        reference.put("defaultId", ec.get("id").asText());
        build(reference);
        call(delete("/" + ec.get("id").asText() + "/delete"), "user", null, 403);
        // Deleting ec as admin leaves only eu in the full list, empties funder in eu's umbrella
        // and removes the topics. The portal collection keeps the documents of eu and ec1.
        call(delete("/" + ec.get("id").asText() + "/delete"), "admin", null, 200);
        assertThat(texts(call(get("/stakeholder/all"), "admin", null, 200), "alias")).containsExactly("eu");
        assertThat(call(get("/stakeholder/eu"), "admin", null, 200).get("umbrella").get("children").get("funder")).isEmpty();
        assertThat(mongoTemplate.getCollection("topic").countDocuments()).isZero();
        assertThat(texts(objectMapper.valueToTree(mongoTemplate.findAll(Map.class, "portal")), "pid")).containsExactlyInAnyOrder("eu", "ec1");
    }

    @Test
    void changeVisibilityPropagatesToTheTree() throws Exception {
        String id = build(profile("funder", "ec")).get("id").asText();
        String topic = save("/stakeholder/ec/topic", Map.of("name", "Open Science")).get("id").asText();
        save("/stakeholder/ec/topic/" + topic + "/category", Map.of("name", "Publications"));
        // Without propagate only the profile turns public and its topic stays private. With
        // propagate=true every visibility in the tree becomes restricted, and a user gets 403.
        JsonNode alone = call(post("/" + id + "/change-visibility?visibility=public"), "admin", null, 200);
        assertThat(alone.get("visibility").asText()).isEqualTo("public");
        assertThat(alone.get("topics").get(0).get("visibility").asText()).isEqualTo("private");
        JsonNode all = call(post("/" + id + "/change-visibility?visibility=restricted&propagate=true"), "admin", null, 200);
        assertThat(texts(all, "visibility")).containsOnly("restricted");
        call(post("/" + id + "/change-visibility?visibility=public"), "user", null, 403);
    }

    @Test
    void umbrellaChangesAndChangesThatDoNotApply() throws Exception {
        String eu = call(post("/build-stakeholder"), "admin", Map.of("profile", profile("country", "eu"), "umbrella", true), 200).get("id").asText();
        String ec = build(profile("funder", "ec")).get("id").asText();
        String nih = build(profile("funder", "nih")).get("id").asText();
        String egi = build(profile("ri", "egi")).get("id").asText();
        String path = "/" + eu + "/umbrella";
        // Types are added before children. Adding the same child again answers 400, and so does
        // adding egi, an ri profile, under funder.
        call(post(path), "admin", Map.of("type", "funder", "action", "add"), 200);
        call(post(path), "admin", Map.of("type", "ri", "action", "add"), 200);
        call(post(path), "admin", Map.of("type", "funder", "action", "add", "child", ec), 200);
        call(post(path), "admin", Map.of("type", "funder", "action", "add", "child", nih), 200);
        call(post(path), "admin", Map.of("type", "funder", "action", "add", "child", nih), 400);
        call(post(path), "admin", Map.of("type", "funder", "action", "add", "child", egi), 400);
        // update reorders funder's children to nih, ec. A list missing one child answers 400, as
        // does a types list naming a type that is not in the umbrella.
        JsonNode umbrella = call(post(path), "admin", Map.of("type", "funder", "action", "update", "children", List.of(nih, ec)), 200);
        assertThat(texts(umbrella.get("children").get("funder"), "alias")).containsExactly("nih", "ec");
        call(post(path), "admin", Map.of("type", "funder", "action", "update", "children", List.of(nih)), 400);
        umbrella = call(post(path), "admin", Map.of("action", "update", "types", List.of("ri", "funder")), 200);
        assertThat(objectMapper.convertValue(umbrella.get("types"), List.class)).containsExactly("ri", "funder");
        call(post(path), "admin", Map.of("action", "update", "types", List.of("ri", "project")), 400);
        // A second remove of the same child or of the same type answers 400.
        call(post(path), "admin", Map.of("type", "funder", "action", "remove", "child", ec), 200);
        call(post(path), "admin", Map.of("type", "funder", "action", "remove", "child", ec), 400);
        umbrella = call(post(path), "admin", Map.of("type", "ri", "action", "remove"), 200);
        assertThat(objectMapper.convertValue(umbrella.get("types"), List.class)).containsExactly("funder");
        call(post(path), "admin", Map.of("type", "ri", "action", "remove"), 400);
        // ec is not an umbrella, so its umbrella path answers 404; a manager gets 403.
        call(post("/" + ec + "/umbrella"), "admin", Map.of("type", "ri", "action", "add"), 404);
        call(post(path), "manager", Map.of("type", "ri", "action", "add"), 403);
    }
}
