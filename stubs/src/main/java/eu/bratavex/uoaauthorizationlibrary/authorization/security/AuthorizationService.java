/*
 * Stand-in for the authorization library, which no registry serves (see README): the role names
 * that the @PreAuthorize expressions ask for, and the roles of the signed-in caller.
 */
package eu.bratavex.uoaauthorizationlibrary.authorization.security;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("AuthorizationService")
public class AuthorizationService {

    public final String PORTAL_ADMIN = "PORTAL_ADMIN";
    public final String REGISTERED_USER = "REGISTERED_USER";

    /**
     * The expressions hand in JSON nodes of the request body; their text is the type.
     */
    public String curator(Object type) {
        return "CURATOR_" + text(type).toUpperCase();
    }

    public String manager(Object type, Object alias) {
        return "MANAGER_" + text(type).toUpperCase() + "_" + text(alias).toUpperCase();
    }

    public List<String> getRoles() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return Collections.emptyList();
        }
        return authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList();
    }

    private static String text(Object value) {
        return value instanceof JsonNode node ? node.asText() : String.valueOf(value);
    }
}
