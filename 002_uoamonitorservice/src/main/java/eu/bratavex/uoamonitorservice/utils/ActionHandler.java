/*
 * Builds the context an entity endpoint needs for one request. From a parsed path it resolves the
 * entity and parent configuration, the services from the registry, the profile, the parent entity
 * and, when the path names one, the target entity. The constructor works in a fixed order because
 * the parent lookup needs the profile and the parent configuration. handle then checks that the
 * action is allowed, answering 405 with an empty body if not, and otherwise passes this handler to
 * the callback.
 */
package eu.bratavex.uoamonitorservice.utils;

import eu.bratavex.uoamonitorservice.common.Void;
import eu.bratavex.uoamonitorservice.configuration.schema.EntityConfig;
import eu.bratavex.uoamonitorservice.generics.EntityGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
import eu.bratavex.uoamonitorservice.handlers.BadRequestException;
import eu.bratavex.uoamonitorservice.service.EntityService;
import eu.bratavex.uoamonitorservice.service.ProfileService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ActionHandler {
    private final Logger log = LogManager.getLogger(getClass());

    private final EntityConfig entityConfig;
    private final EntityConfig parentConfig;
    private final EntityService<?, ?, ?, ?> service;
    private final EntityService<?, ?, ?, ?> parentService;
    private final ProfileService<?, ?> profileService;
    private final ProfileGeneric<String> profile;
    private final EntityGeneric parent;
    /**
     * Not final and assigned only when the path carries a target entity id; otherwise it stays
     * null.
     */
    private EntityGeneric entity;
    /**
     * Holds the caller's own ParsedPath object, so the save to save-full rewrite made in the
     * constructor also shows in the caller's copy.
     */
    private final PathResolver.ParsedPath parsed;

    /**
     * Side-effect:
     * It saves to parsed the upgraded "save" to "save-full" in case "save" is disabled and "save-full" enabled
     *
     * @param pathResolver the path resolver to match the entities by using the parsed path
     * @param parsed the parsed path to use for CRUD
     * @param registry the registry to fetch the necessary resources
     */
    public ActionHandler(PathResolver pathResolver, PathResolver.ParsedPath parsed, EntityRegistry registry) {
        this.entityConfig = pathResolver.getEntityConfig(parsed.getEntityName());

        // Null when the configuration names no parent; loadParent and handle both take this null
        // to mean the entity has no parent.
        this.parentConfig = entityConfig.getParent() != null
                ? pathResolver.getEntityConfig(entityConfig.getParent()) : null;

        this.service = registry.getService(parsed.getEntityName());
        // Uses the configured parent name as the key, so for a parentless entity this asks the
        // registry for a null name.
        this.parentService = registry.getService(getEntityConfig().getParent());
        this.profileService = registry.getProfileService();

        String profileId = parsed.getProfileId();

        // A path without a profile id is rejected before any lookup, since the profile scopes
        // every later find.
        if (profileId == null)
            throw new BadRequestException("Missing profile ID in request path");

        this.profile = profileService.find(profileId);
        // Must run after profile and parentConfig are assigned, because loadParent reads both
        // fields.
        this.parent = loadParent(parsed, registry);

        if (parsed.getTargetEntityId() != null) {
            this.entity = getService().find(profile, parsed.getTargetEntityId());
        }

        this.parsed = parsed;

        // Example: with endpoints save=false and save-full=true, an incoming "save" becomes
        // "save-full", so the enablement check in handle tests save-full and the request passes.
        if (parsed.getAction().equals("save") && !entityConfig.getEndpoints().get("save")
                && entityConfig.getEndpoints().get("save-full")) {
            this.parsed.setAction("save-full");
        }
    }

    public EntityConfig getEntityConfig() {
        return entityConfig;
    }

    public EntityConfig getParentConfig() {
        return parentConfig;
    }

    public <Profile extends ProfileGeneric<String>,
            Entity extends EntityGeneric,
            EntityFull extends EntityGeneric,
            Parent extends Void>
    EntityService<Profile, Entity, EntityFull, Parent> getService() {
        // Unchecked cast: the caller's type arguments are not verified, so a mismatch shows up
        // only later as a ClassCastException where the values are used.
        return (EntityService<Profile, Entity, EntityFull, Parent>) service;
    }

    public <Profile extends ProfileGeneric<String>,
            Entity extends EntityGeneric,
            EntityFull extends EntityGeneric,
            Parent extends Void>
    EntityService<Profile, Entity, EntityFull, Parent> getParentService() {
        return (EntityService<Profile, Entity, EntityFull, Parent>) parentService;
    }

    public <Profile extends ProfileGeneric<String>,
            ProfileFull extends ProfileGeneric<Profile>>
    ProfileService<Profile, ProfileFull> getProfileService() {
        return (ProfileService<Profile, ProfileFull>) profileService;
    }

    public ProfileGeneric<String> getProfile() {
        return profile;
    }
    
    public EntityGeneric getEntity() {
        return entity;
    }

    public EntityGeneric getParent() {
        return parent;
    }
    
    /**
     * Wrapper segment for all service endpoints.
     *
     * @param action the action passed to each endpoint
     * @return The expected results-response
     */
    public ResponseEntity<?> handle(ActionCallback action) {
        // Checked before enablement, so a via-parent action on a parentless entity is refused even
        // when that action is enabled.
        if (parsed.isActionViaParent() && parentConfig == null) {
            log.warn("Parent cannot be null for entity:" + parsed.getEntityName());

            return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).build();
        }

        if (!entityConfig.isEndpointEnabled(parsed.getAction())) {
            log.warn(parsed.getAction() + " disabled for entity: " + parsed.getEntityName());

            return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).build();
        }

        log.debug(parsed.getAction() + ": ");

        // Passing this lets the callback reach the profile, parent, entity and services loaded in
        // the constructor.
        return action.apply(this);
    }

    private EntityGeneric loadParent(PathResolver.ParsedPath parsed,
                                     EntityRegistry registry) {
        if (parentConfig == null) {
            return null;
        }

        String parentName = entityConfig.getParent();
        // The parent id is read from the path under the parent's configured name.
        String parentId = parsed.getParentId(parentName);

        if (parentId == null) {
            throw new BadRequestException("Missing parent ID '" + parentName + "' in request path");
        }

        EntityService<ProfileGeneric<String>, EntityGeneric, EntityGeneric, Void> parentService = registry.getService(parentName);
        return parentService.find(profile, parentId);
    }
}
