package eu.bratavex.uoamonitorservice.common;

import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.HttpException;
import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.generics.EntityGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
import eu.bratavex.uoamonitorservice.primitives.Visibility;

import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * Authority checks of the services. Access, edit, create and delete rights on a profile belong to
 * portal admins, curators of the profile's type and managers of the profile.
 */
public abstract class BaseService<Entity> {

    protected final AuthorizationService authorizationService;

    protected BaseService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    /**
     * One rule serves all four rights. Any one of the three roles is enough.
     */
    private boolean hasAuthority(ProfileGeneric<?> profile) {
        List<String> roles = authorizationService.getRoles();
        // A profile without a type passes null to curator and manager.
        String type = profile.getType() != null ? profile.getType().getLabel() : null;
        return roles.contains(authorizationService.PORTAL_ADMIN) ||
                roles.contains(authorizationService.curator(type)) ||
                roles.contains(authorizationService.manager(type, profile.getAlias()));
    }

    /**
     * Each right can be overridden on its own. Here all four are the same check.
     */
    protected boolean hasAccessAuthority(ProfileGeneric<?> profile) {
        return hasAuthority(profile);
    }

    protected boolean hasEditAuthority(ProfileGeneric<?> profile) {
        return hasAuthority(profile);
    }

    protected boolean hasCreateAuthority(ProfileGeneric<?> profile) {
        return hasAuthority(profile);
    }

    protected boolean hasDeleteAuthority(ProfileGeneric<?> profile) {
        return hasAuthority(profile);
    }

    /**
     * Public entities are visible to everyone, restricted ones to signed-in users and private ones
     * to those with access authority on the profile.
     */
    protected boolean hasVisibilityAuthority(ProfileGeneric<?> profile, EntityGeneric entity) {
        // Public is checked first, without reading the roles. Private, and any other visibility,
        // falls through to access authority.
        return entity.getVisibility() == Visibility.PUBLIC ||
                (entity.getVisibility() == Visibility.RESTRICTED && authorizationService.getRoles().contains(authorizationService.REGISTERED_USER)) ||
                hasAccessAuthority(profile);
    }

    protected void unauthorized(String message) {
        // This always throws, with 403 rather than 401.
        throw new HttpException(message, HttpStatus.FORBIDDEN);
    }
}
