/*
 * Narrows and renames the authorities the parent mapper derives for an OIDC user. The bean exists
 * only when the authentication.authorities-mapper property equals italian.eduperson_entitlement.
 * It keeps the portal-admin and registered-user authorities plus any authority containing
 * "ITALIAN_", then strips that marker and collects the results into a set.
 */
package eu.bratavex.countrymonitorservice.security;

import eu.bratavex.authentication.security.OpenAIREAuthoritiesMapper;
import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "authentication.authorities-mapper", havingValue = "italian.eduperson_entitlement")
public class CountryAuthoritiesMapper extends OpenAIREAuthoritiesMapper {

    private final String domain = "ITALIAN_";
    private final AuthorizationService authorizationService;

    @Autowired
    public CountryAuthoritiesMapper(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Override
    public Collection<? extends GrantedAuthority> mapAuthorities(OidcUser oidcUser) {
        // Collecting into a set merges authorities that become equal once the marker is stripped,
        // so "ITALIAN_X" and an existing "X" end up as one "X".
        return super.mapAuthorities(oidcUser).stream().filter(this::filter).map(this::map).collect(Collectors.toSet());
    }

    /**
     * Uses contains rather than a prefix test, so a marker anywhere in the name qualifies, for
     * example in "A_ITALIAN_B".
     */
    public boolean filter(GrantedAuthority authority) {
        return authority.getAuthority().equals(authorizationService.PORTAL_ADMIN) || authority.getAuthority().equals(authorizationService.REGISTERED_USER) || authority.getAuthority().contains(domain);
    }

    public GrantedAuthority map(GrantedAuthority authority) {
        // replaceFirst takes a regex, but the marker holds no special characters, so it matches
        // literally. Only the first occurrence is removed, so "A_ITALIAN_B" becomes "A_B", and the
        // two kept global authorities pass through unchanged.
        return new SimpleGrantedAuthority(authority.getAuthority().replaceFirst(domain, ""));
    }
}
