/*
 * Serves REST endpoints for the top-level profile type. Its class and service come from
 * EntityRegistry, and its URL segment comes from the monitor-service.schema.profile property.
 * Lookups, builds, saves and changes go through registry.getProfileService(). A Portal record from
 * PortalService is kept in step: building adds a portal for each alias that has none, and deleting
 * removes the portal found by the value the service's delete returns. JSON bodies are bound at
 * runtime to registry.getProfileClass(). Several PreAuthorize expressions read fields of the
 * request body itself to pick the curator or manager check.
 */
package eu.bratavex.uoamonitorservice.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.bratavex.uoaadmintoolslibrary.entities.Portal;
import eu.bratavex.uoaadmintoolslibrary.services.PortalService;
import eu.bratavex.uoamonitorservice.annotations.Enrichable;
import eu.bratavex.uoamonitorservice.annotations.Filterable;
import eu.bratavex.uoamonitorservice.annotations.Resolvable;
import eu.bratavex.uoamonitorservice.annotations.Translatable;
import eu.bratavex.uoamonitorservice.dto.BuildProfile;
import eu.bratavex.uoamonitorservice.dto.ManageProfiles;
import eu.bratavex.uoamonitorservice.dto.ProfileOptions;
import eu.bratavex.uoamonitorservice.dto.UpdateUmbrella;
import eu.bratavex.uoamonitorservice.generics.EntityGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
import eu.bratavex.uoamonitorservice.utils.EntityRegistry;
import eu.bratavex.uoamonitorservice.utils.ReflectionUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ProfileGenericController {

    private final Logger log = LogManager.getLogger(getClass());

    private final PortalService portalService;
    private final EntityRegistry registry;
    private final ObjectMapper objectMapper;

    @Autowired
    public ProfileGenericController(PortalService portalService, EntityRegistry registry, ObjectMapper objectMapper) {
        this.portalService = portalService;
        this.registry = registry;
        this.objectMapper = objectMapper;
    }

    /**
     * Without a type filter, "all", "default" and "alias" are added to the returned aliases. "all"
     * and "alias" are also literal segments this controller maps under the profile path. The list
     * from getAllAliases must be mutable for these adds.
     */
    @PreAuthorize("isAuthenticated()")
    @RequestMapping(value = "/${monitor-service.schema.profile}/alias", method = RequestMethod.GET)
    public ResponseEntity<?> getAllReservedProfileAliases(@RequestParam(required = false, name = "type") String type) {
        List<String> allAliases = registry.getProfileService().getAllAliases(type);
        if (type == null) {
            allAliases.add("all");
            allAliases.add("default");
            allAliases.add("alias");
        }
        return ResponseEntity.ok(allAliases);
    }

    /**
     * Curator rights are checked against body.profile.type, so the body is read before the method
     * runs.
     */
    @PreAuthorize("hasAnyAuthority(@AuthorizationService.PORTAL_ADMIN, @AuthorizationService.curator(#body.get('profile').get('type')))")
    @Enrichable
    @RequestMapping(value = "/build-${monitor-service.schema.profile}", method = RequestMethod.POST)
    public ResponseEntity<?> buildProfile(@RequestBody JsonNode body) {
        log.debug("build profiles");
        try {
            // BuildProfile<profileClass> is built as a JavaType at runtime because the profile
            // class comes from the registry.
            BuildProfile<ProfileGeneric<String>> buildProfile = objectMapper.treeToValue(body, objectMapper.getTypeFactory().constructParametricType(BuildProfile.class, registry.getProfileClass()));
            List<ProfileGeneric<String>> profiles = registry.getProfileService().buildProfiles(buildProfile);
            log.debug("Alias: {}", profiles.stream().map(EntityGeneric::getAlias).collect(Collectors.joining(", ")));
            // Each built profile gets a Portal keyed by its alias only when none exists, with pid
            // set to the alias and the name and type label copied over. Existing portals are left
            // unchanged.
            profiles.forEach(profile -> {
                Portal portal = portalService.getPortal(profile.getAlias());
                if (portal == null) {
                    portal = new Portal();
                    portal.setPid(profile.getAlias());
                    portal.setName(profile.getName());
                    portal.setType(profile.getType().getLabel());
                    portalService.insertPortal(portal);
                }
            });
            // One profile is returned as a bare object and any other count as an array (an empty
            // list gives []), so clients must handle both shapes.
            if (profiles.size() == 1) {
                return ResponseEntity.ok(profiles.get(0));
            }
            return ResponseEntity.ok(profiles);
        } catch (JsonProcessingException e) {
            log.error(e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }
    }

    @Resolvable
    @Translatable
    @Filterable
    @Enrichable
    @PreAuthorize("hasAnyAuthority(@AuthorizationService.PORTAL_ADMIN)")
    @RequestMapping(value = "/${monitor-service.schema.profile}/all", method = RequestMethod.GET)
    public ResponseEntity<?> getAllProfiles(@RequestParam(required = false, name = "type") String type) {
        List<ProfileGeneric<String>> profiles = registry.getProfileService().getAll(type);
        return ResponseEntity.ok(profiles);
    }

    @Resolvable
    @Translatable
    @Filterable
    @Enrichable
    @RequestMapping(value = "/${monitor-service.schema.profile}", method = RequestMethod.GET)
    public ResponseEntity<?> getVisibleStakeholders(@RequestParam(required = false, name = "type") String type, @RequestParam(required = false, name = "defaultId") String defaultId) {
        List<ProfileGeneric<String>> profiles = registry.getProfileService().getVisibleProfiles(type, defaultId);
        return ResponseEntity.ok(profiles);
    }

    @PreAuthorize("isAuthenticated()")
    @Resolvable
    @Translatable
    @Filterable
    @Enrichable
    @RequestMapping(value = "/my-${monitor-service.schema.profile}", method = RequestMethod.GET)
    public ResponseEntity<?> getManageProfiles(@RequestParam(required = false, name = "type") String type) {
        ManageProfiles<ProfileGeneric<String>> mp = registry.getProfileService().getManageProfiles(type);
        return ResponseEntity.ok(mp);
    }

    @Resolvable
    @Translatable
    @Filterable
    @Enrichable
    @RequestMapping(value = "/${monitor-service.schema.profile}/{indexedField:.+}", method = RequestMethod.GET)
    public ResponseEntity<?> getProfile(@PathVariable String indexedField, @RequestParam(defaultValue = "true") boolean full) {
        ProfileGeneric<String> profile = registry.getProfileService().find(indexedField);
        if (full) {
            ProfileGeneric<ProfileGeneric<String>> profileFull = registry.getProfileService().getFull(profile);
            return ResponseEntity.ok(profileFull);
        } else {
            return ResponseEntity.ok(profile);
        }
    }

    @Enrichable
    @RequestMapping(value = "/${monitor-service.schema.profile}/{parent:.+}/{type}/{child:.+}", method = RequestMethod.GET)
    public ResponseEntity<?> getProfileWithParent(@PathVariable String parent, @PathVariable String type, @PathVariable String child) {
        // The child is found by its indexed field, then loaded in full together with its parents
        // for the given type and parent segment.
        ProfileGeneric<ProfileGeneric<String>> profile = registry.getProfileService().getFullWithParents(registry.getProfileService().find(child), type, parent);
        return ResponseEntity.ok(profile);
    }

    @PreAuthorize("isAuthenticated()")
    @Enrichable
    @RequestMapping(value = "/${monitor-service.schema.profile}/{indexedField:.+}/change", method = RequestMethod.POST)
    public ResponseEntity<?> changeStakeholderOptions(@PathVariable String indexedField, @RequestBody ProfileOptions options) {
        log.debug("update stakeholder options: {}", indexedField);
        // Find, apply options, then save; the response is the caller's ManageProfiles, not the
        // changed profile.
        registry.getProfileService().save(registry.getProfileService().setProfileOptions(registry.getProfileService().find(indexedField), options));
        ManageProfiles<ProfileGeneric<String>> mp = registry.getProfileService().getManageProfiles();
        return ResponseEntity.ok(mp);
    }

    /**
     * Access is granted to portal admins, curators of body.type, or managers of body.type and
     * body.alias.
     */
    @PreAuthorize("hasAnyAuthority(@AuthorizationService.PORTAL_ADMIN, @AuthorizationService.curator(#body.get('type')), @AuthorizationService.manager(#body.get('type'), #body.get('alias')))")
    @Enrichable
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    public ResponseEntity<?> saveProfile(@RequestBody JsonNode body) {
        log.debug("save profile");
        try {
            // Unchecked cast of the runtime-bound profile; secure is applied before save.
            ProfileGeneric<String> profile = (ProfileGeneric<String>) objectMapper.treeToValue(body, registry.getProfileClass());
            log.debug("Alias: " + profile.getAlias() + " - Id: " + profile.getId());
            ProfileGeneric<String> saved = registry.getProfileService().save(registry.getProfileService().secure(profile));
            return ResponseEntity.ok(saved);
        } catch (JsonProcessingException e) {
            log.error(e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }
    }

    @PreAuthorize("hasAnyAuthority(@AuthorizationService.PORTAL_ADMIN, @AuthorizationService.curator(#body.get('type')), @AuthorizationService.manager(#body.get('type'), #body.get('alias')))")
    @RequestMapping(value = "/save/full", method = RequestMethod.POST)
    public ResponseEntity<?> saveProfileFull(@RequestBody JsonNode body) {
        log.debug("save profile full");
        try {
            ProfileGeneric<String> profile = (ProfileGeneric<String>) objectMapper.treeToValue(body, registry.getProfileClass());
            log.debug("Alias: " + profile.getAlias() + " - Id: " + profile.getId());
            // A new instance of the profile class is built from the parsed profile through
            // ReflectionUtils. It is secured and saved, and the saved result is returned in full
            // form.
            ProfileGeneric<ProfileGeneric<String>> full = registry.getProfileService().getFull(registry.getProfileService().save(registry.getProfileService().secure(ReflectionUtils.createInstanceWithArgs(registry.getProfileClass(), profile))));
            return ResponseEntity.ok(full);
        } catch (JsonProcessingException e) {
            log.error(e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }
    }

    @PreAuthorize("isAuthenticated()")
    @RequestMapping(value = "/{profileId}/delete", method = RequestMethod.DELETE)
    public ResponseEntity<?> deleteProfile(@PathVariable("profileId") String id) {
        log.debug("delete profile");
        log.debug("Id: " + id);
        // The value delete returns is used as the portal pid. A matching portal is removed by its
        // own id, and true is returned either way.
        Portal portal = portalService.getPortal(registry.getProfileService().delete(id));
        if (portal != null) {
            portalService.deletePortal(portal.getId());
        }
        return ResponseEntity.ok(true);
    }

    @PreAuthorize("isAuthenticated()")
    @Enrichable
    @RequestMapping(value = "/{profileId}/change-visibility", method = RequestMethod.POST)
    public ResponseEntity<?> changeProfileVisibility(@PathVariable("profileId") String profileId, @RequestParam("visibility") String visibility, @RequestParam(defaultValue = "false", name = "propagate") Boolean propagate) {
        log.debug("change profile visibility: " + visibility + " - toggle propagate: " + propagate);
        log.debug("Profile: " + profileId);
        // Unlike getProfile, the path value is resolved with findByPath; propagate defaults to
        // false.
        ProfileGeneric<ProfileGeneric<String>> profile = registry.getProfileService().changeVisibility(registry.getProfileService().findByPath(profileId), visibility, propagate);
        return ResponseEntity.ok(profile);
    }

    @PreAuthorize("isAuthenticated()")
    @RequestMapping(value = "/{profileId}/umbrella", method = RequestMethod.POST)
    public ResponseEntity<?> updateUmbrella(@PathVariable("profileId") String profileId, @RequestBody UpdateUmbrella update) {
        log.debug("update profile umbrella");
        log.debug("Profile: " + profileId);
        // The profile is resolved by path before the UpdateUmbrella body is applied to it.
        ProfileGeneric<String> profile = registry.getProfileService().findByPath(profileId);
        return ResponseEntity.ok(registry.getProfileService().updateUmbrella(profile, update));
    }
}
