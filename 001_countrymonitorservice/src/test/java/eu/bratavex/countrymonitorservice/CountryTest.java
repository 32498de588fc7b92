/*
 * Shared base of the country service tests. It boots the whole application on an in-memory Mongo
 * server, passes the server's port to Spring as spring.data.mongodb.port, and signs users in
 * through the application's AuthenticationProvider. It adds an italian user with three
 * entitlements for the mapper tests. The country database is dropped before each test, so saved
 * profiles never carry over between tests.
 */
package eu.bratavex.countrymonitorservice;

import de.bwaldvogel.mongo.MongoServer;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import stubs.mongo.MongoStandIn;

/**
 * The started country service on the in-memory MongoDB of the stand-in, called through MockMvc by
 * the users of application.yml (password = user name) through the sign-in stand-in.
 */
@SpringBootTest(properties = {"authentication.users.italian.password=italian",
        "authentication.users.italian.entitlements=ITALIAN_MANAGER_COUNTRY_IT,PORTAL_ADMIN,OTHER"})
@AutoConfigureMockMvc
public abstract class CountryTest {

    // Port 0 lets the server pick a free port; the server starts when the class is loaded, before
    // the Spring context reads the property.
    static final MongoServer MONGO = MongoStandIn.start("localhost", 0);

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.port", () -> MONGO.getLocalAddress().getPort());
    }

    @Autowired
    protected MockMvc mvc;
    @Autowired
    @Qualifier("countryTemplate")
    protected MongoTemplate countryTemplate;
    @Autowired
    protected AuthenticationProvider signIn;

    @BeforeEach
    void dropDatabase() {
        // Drops through countryTemplate, so only the database that this template points at is
        // cleared.
        countryTemplate.getDb().drop();
    }

    /**
     * The roles a user gets on signing in.
     */
    protected Iterable<String> roles(String user) {
        // Signs in with the password equal to the user name, as the users are configured, and
        // returns just the authority names.
        return signIn.authenticate(UsernamePasswordAuthenticationToken.unauthenticated(user, user)).getAuthorities()
                .stream().map(GrantedAuthority::getAuthority).toList();
    }

}
