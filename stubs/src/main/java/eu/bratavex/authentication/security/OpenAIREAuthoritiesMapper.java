/*
 * Stand-in for the sign-in library, a service that is not rebuilt (see README): every signed-in
 * user is a registered user and holds each value of the entitlement claim as a role.
 */
package eu.bratavex.authentication.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

public class OpenAIREAuthoritiesMapper {

    public static final String ENTITLEMENT_CLAIM = "eduperson_entitlement";

    public Collection<? extends GrantedAuthority> mapAuthorities(OidcUser oidcUser) {
        List<GrantedAuthority> authorities = new ArrayList<>();
        authorities.add(new SimpleGrantedAuthority("REGISTERED_USER"));
        List<String> entitlements = oidcUser.getClaimAsStringList(ENTITLEMENT_CLAIM);
        if (entitlements != null) {
            entitlements.forEach(entitlement -> authorities.add(new SimpleGrantedAuthority(entitlement)));
        }
        return authorities;
    }
}
