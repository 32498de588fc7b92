/*
 * Runs the country service with the authorities mapper set to italian.eduperson_entitlement, then
 * checks the roles the italian user gets and that both this user and admin can open
 * /configuration.
 */
package eu.bratavex.countrymonitorservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "authentication.authorities-mapper=italian.eduperson_entitlement")
class CountryAuthoritiesMapperTest extends CountryTest {

    @Test
    void keepsPortalAdminRegisteredUserAndTheItalianRolesWithoutThePrefix() throws Exception {
        // Of the entitlements ITALIAN_MANAGER_COUNTRY_IT, PORTAL_ADMIN and OTHER set in
        // CountryTest, the prefixed one loses its prefix, PORTAL_ADMIN stays, OTHER is dropped and
        // REGISTERED_USER is added.
        assertThat(roles("italian")).containsExactlyInAnyOrder("MANAGER_COUNTRY_IT", "PORTAL_ADMIN", "REGISTERED_USER");
        mvc.perform(get("/configuration").with(httpBasic("italian", "italian"))).andExpect(status().isOk());
        // With the mapper on, admin must still be able to reach the admin-only endpoint.
        mvc.perform(get("/configuration").with(httpBasic("admin", "admin"))).andExpect(status().isOk());
    }
}
