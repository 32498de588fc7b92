/*
 * Calls the running country service through MockMvc as users with different roles. The tests check
 * the greeting, the admin-only deployment configuration, the per-user profile endpoints and, with
 * the mapper property unset, the raw roles. Each test starts on an empty database because
 * CountryTest drops it before every test.
 */
package eu.bratavex.countrymonitorservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class CountryJobsTest extends CountryTest {

    @Test
    void greetingForAnyone() throws Exception {
        // Both the root path and the empty path answer with the greeting, and neither needs a
        // sign-in.
        mvc.perform(get("/")).andExpect(status().isOk()).andExpect(content().string("Hello from country-monitor-service!"));
        mvc.perform(get("")).andExpect(status().isOk()).andExpect(content().string("Hello from country-monitor-service!"));
    }

    @Test
    void configurationForPortalAdminsOnly() throws Exception {
        // The reported port must be the in-memory server's randomly chosen one, which shows that
        // the dynamic property reached MongoConfig.
        mvc.perform(get("/configuration").with(httpBasic("admin", "admin"))).andExpect(status().isOk())
                .andExpect(jsonPath("$['spring.data.mongodb.port']").value(String.valueOf(MONGO.getLocalAddress().getPort())))
                .andExpect(jsonPath("$['spring.data.mongodb.database']").value("country"))
                .andExpect(jsonPath("$['spring.data.mongodb.password']").doesNotExist());
        // No credentials gives 401, while manager signs in successfully but is refused with 403.
        mvc.perform(get("/configuration")).andExpect(status().isUnauthorized());
        mvc.perform(get("/configuration").with(httpBasic("manager", "manager"))).andExpect(status().isForbidden());
    }

    @Test
    void userProfileIsSavedUnderTheCallersOwnAaiIdAndRead() throws Exception {
        // Before any save the curator has no profile, so the answer is 404.
        mvc.perform(get("/user").with(httpBasic("curator", "curator"))).andExpect(status().isNotFound());
        mvc.perform(get("/user")).andExpect(status().isUnauthorized());
        // The body asks for another aaiId, yet the saved profile carries the caller's own name;
        // the returned id is kept to check the next save.
        String id = JsonPath.read(mvc.perform(post("/user/save").with(httpBasic("curator", "curator"))
                        .contentType(MediaType.APPLICATION_JSON).content("{\"aaiId\":\"someone-else\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.aaiId").value("curator"))
                .andReturn().getResponse().getContentAsString(), "$.id");
        // A second save by the same caller, with an empty body, updates the same profile instead
        // of creating a new one.
        mvc.perform(post("/user/save").with(httpBasic("curator", "curator")).contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.id").value(id));
        mvc.perform(get("/user").with(httpBasic("curator", "curator"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(id)).andExpect(jsonPath("$.aaiId").value("curator"));
        // The countryTemplate bean points at the database named country, and after two saves
        // exactly one document for curator exists.
        assertThat(countryTemplate.getDb().getName()).isEqualTo("country");
        assertThat(countryTemplate.getCollection("userProfile").countDocuments(new Document("aaiId", "curator"))).isEqualTo(1);
    }

    @Test
    void withoutTheSettingTheBaseMapperKeepsEveryEntitlement() {
        // Without the mapper property, the italian user keeps every entitlement as given, OTHER
        // and the prefixed role included, plus REGISTERED_USER.
        assertThat(roles("italian")).containsExactlyInAnyOrder("REGISTERED_USER", "ITALIAN_MANAGER_COUNTRY_IT", "PORTAL_ADMIN", "OTHER");
    }
}
