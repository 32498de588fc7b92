/*
 * Stand-in for the admin tools library, which no registry serves (see README): the signed-in
 * caller's AAI id.
 */
package eu.bratavex.uoaadmintoolslibrary.utils;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.stereotype.Component;

@Component
public class RolesUtils {

    /**
     * The subject of the signed-in user, or null when nobody is signed in.
     */
    public String getAaiId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof OidcUser user) {
            return user.getSubject();
        }
        return null;
    }
}
