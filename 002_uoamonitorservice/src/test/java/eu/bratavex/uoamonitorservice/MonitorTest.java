package eu.bratavex.uoamonitorservice;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bwaldvogel.mongo.MongoServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import stubs.mongo.MongoStandIn;

/**
 * The started monitor service on the in-memory MongoDB of the stand-in, called through MockMvc by
 * the users of application.yml (password = user name) through the sign-in stand-in.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class MonitorTest {

    /**
     * Port 0 lets the system pick a free port. As a static field of this class, the one server is
     * started once and shared by all tests.
     */
    static final MongoServer MONGO = MongoStandIn.start("localhost", 0);

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        // Registered before the context starts, so the application connects to the port the
        // in-memory server actually got.
        registry.add("spring.data.mongodb.port", () -> MONGO.getLocalAddress().getPort());
    }

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected MongoTemplate mongoTemplate;
    @Autowired
    protected ObjectMapper objectMapper;

    @BeforeEach
    void dropDatabase() {
        // Every test starts on an empty database, so data from one test never reaches another.
        mongoTemplate.getDb().drop();
    }

    /**
     * Performs the request as the user (null: anonymous) with the body as JSON, expects the status
     * and returns the answer as JSON (null when empty).
     */
    protected JsonNode call(MockHttpServletRequestBuilder request, String user, Object body, int status) throws Exception {
        if (user != null) {
            // The password is the user name.
            request.with(httpBasic(user, user));
        }
        if (body != null) {
            // A String body is sent as it is, so JSON text is not quoted a second time; any other
            // body is written as JSON.
            request.contentType(MediaType.APPLICATION_JSON).content(body instanceof String text ? text : objectMapper.writeValueAsString(body));
        }
        // The handler's exception is printed only when the status differs from the expected one,
        // so tests of error answers stay quiet.
        String content = mvc.perform(request).andDo(result -> { if (result.getResolvedException() != null && result.getResponse().getStatus() != status) result.getResolvedException().printStackTrace(); }).andExpect(status().is(status)).andReturn().getResponse().getContentAsString();
        return content.isEmpty() ? null : objectMapper.readTree(content);
    }

    protected static Map<String, Object> profile(String type, String alias) {
        // A mutable LinkedHashMap, so tests can add fields such as defaultId. For example, "ec"
        // gives name "EC", index_id "ec-id" and index_name "ec name".
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("type", type);
        profile.put("alias", alias);
        profile.put("name", alias.toUpperCase());
        profile.put("index_id", alias + "-id");
        profile.put("index_name", alias + " name");
        return profile;
    }

    /**
     * A profile that is neither a template nor built on one.
     */
    protected static Map<String, Object> standalone(String type, String alias) {
        Map<String, Object> profile = profile(type, alias);
        profile.put("defaultId", "-1");
        return profile;
    }

    /**
     * Builds a template of the profile as the portal admin.
     */
    protected JsonNode build(Map<String, Object> profile) throws Exception {
        // The build endpoint takes the profile inside a "profile" field.
        return call(post("/build-stakeholder"), "admin", Map.of("profile", profile), 200);
    }

    /**
     * Saves a new entity under the parent path (e.g. "/stakeholder/ec/topic") as the portal admin.
     */
    protected JsonNode save(String path, Map<String, Object> entity) throws Exception {
        // No index follows "save", so the new entity goes after its existing siblings, as the name
        // orders in the tests show.
        return call(post(path + "/save"), "admin", entity, 200);
    }
}
