/*
 * Spring component that maps entity names to their entity class, full class, repository and
 * service, and holds one profile class pair, one profile repository and one profile service. The
 * register methods fill it and ActionHandler reads it through getService and getProfileService.
 * The getters cast to whatever type arguments the caller picks, without checks. Registering again
 * under a name replaces the earlier value. The four name-keyed maps are filled independently, so
 * an entity may have a class without a repository or service, which the has methods and the status
 * listing expose.
 */
package eu.bratavex.uoamonitorservice.utils;

import eu.bratavex.uoamonitorservice.common.Void;
import eu.bratavex.uoamonitorservice.dao.EntityRepository;
import eu.bratavex.uoamonitorservice.dao.ProfileRepository;
import eu.bratavex.uoamonitorservice.generics.EntityGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
import eu.bratavex.uoamonitorservice.service.EntityService;
import eu.bratavex.uoamonitorservice.service.ProfileService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EntityRegistry {
    private static final Logger log = LogManager.getLogger(EntityRegistry.class);

    private Class<?> profileClass;
    private Class<?> profileFullClass;
    private ProfileRepository<?> profileRepository;
    private ProfileService<?, ?> profileService;

    /**
     * Insertion-ordered, so printRegisteredEntities lists entities in the order they were
     * registered.
     */
    private final Map<String, Class<?>> entityClasses = new LinkedHashMap<>();
    private final Map<String, Class<?>> entityFullClasses = new LinkedHashMap<>();
    private final Map<String, EntityRepository<?, ?, ?>> repositories = new LinkedHashMap<>();
    private final Map<String, EntityService<?, ?, ?, ?>> services = new LinkedHashMap<>();

    // Profile registration
    public void registerProfile(Class<?> profileClass , Class<?> profileFullClass) {
        this.profileClass = profileClass;
        this.profileFullClass = profileFullClass;
    }

    public Class<?> getProfileClass(){
        return profileClass;
    }

    public Class<?> getProfileFullClass() {
        return profileFullClass;
    }

    // Entity classes
    public void registerEntity(String name, Class<?> entityClass, Class<?> entityFullClass) {
        // Both maps are written under the same name, so a later call for that name replaces both
        // classes.
        entityClasses.put(name, entityClass);
        entityFullClasses.put(name, entityFullClass);
    }

    public Class<?> getEntityClass(String name) {
        return entityClasses.get(name);
    }

    public Class<?> getEntityFullClass(String name) {
        return entityFullClasses.get(name);
    }

    /**
     * Only the class map decides this; a name with a repository or service but no registered class
     * reports false.
     */
    public boolean hasEntity(String name) {
        return entityClasses.containsKey(name);
    }

    // Profile repository
    public void registerProfileRepository(ProfileRepository<?> repository) {
        this.profileRepository = repository;
    }

    // Entity repositories
    public void registerRepository(String name, EntityRepository<?, ?, ?> repository) {
        repositories.put(name, repository);
    }

    public <Profile extends ProfileGeneric<String>>
    ProfileRepository<Profile> getProfileRepository() {
        return (ProfileRepository<Profile>) profileRepository;
    }

    public <Profile extends ProfileGeneric<String>,
            Entity extends EntityGeneric,
            Parent extends Void>
    EntityRepository<Profile, Entity, Parent> getRepository(String name) {
        return (EntityRepository<Profile, Entity, Parent>) repositories.get(name);
    }

    public boolean hasProfileRepository() {
        return this.profileRepository != null;
    }

    public boolean hasProfileService() {
        return this.profileService != null;
    }

    public boolean hasRepository(String name) {
        return repositories.containsKey(name);
    }

    public void registerProfileService(ProfileService<?, ?> service) {
        this.profileService = service;
    }

    // Services
    public void registerService(String name, EntityService<?, ?, ?, ?> service) {
        services.put(name, service);
    }

    public <Profile extends ProfileGeneric<String>,
            ProfileFull extends ProfileGeneric<Profile>>
    ProfileService<Profile, ProfileFull> getProfileService() {
        return (ProfileService<Profile, ProfileFull> ) profileService;
    }

    public <Profile extends ProfileGeneric<String>,
            Entity extends EntityGeneric,
            EntityFull extends EntityGeneric,
            Parent extends Void>
    EntityService<Profile, Entity, EntityFull, Parent> getService(String name) {
        // Returns null for an unknown name, including a null name unless something was registered
        // under null.
        return (EntityService<Profile, Entity, EntityFull, Parent>) services.get(name);
    }

    public boolean hasService(String name) {
        return services.containsKey(name);
    }

    // Stats & utilities
    public int getEntityCount() {
        // Counts registered entity classes only, not repositories or services.
        return entityClasses.size();
    }

    /**
     * Empties the four name-keyed maps; the profile classes, profile repository and profile
     * service keep their values.
     */
    public void clear() {
        entityClasses.clear();
        entityFullClasses.clear();
        repositories.clear();
        services.clear();
    }

    public String getStats() {
        // Example: three entities with two repositories and three services give "EntityRegistry
        // Stats: 3 entities, 2 repositories, 3 services".
        return String.format(
                "EntityRegistry Stats: %d entities, %d repositories, %d services",
                entityClasses.size(),
                repositories.size(),
                services.size()
        );
    }

    public void printRegisteredEntities() {
        // Logs a warning and prints nothing when either profile class is still null, since the
        // header line dereferences both.
        if (profileClass == null || profileFullClass == null) {
            log.warn("printRegisteredEntities called before profile was registered");
            return;
        }
        
        log.info("========== Profile Registration ===========");
        log.info("Profile: {} | Full: {} | Repo: {} | Service: {}",
                profileClass.getName(), profileFullClass.getName(),
                hasProfileRepository() ? "[OK]" : "[--]",
                hasProfileService() ? "[OK]" : "[--]");
        
        log.info("=========================================");
        log.info("========== Registered Entities ==========");
        
        for (Map.Entry<String, Class<?>> entry : entityClasses.entrySet()) {
            String name = entry.getKey();
            Class<?> fullClass = entityFullClasses.get(name);
            
            // Each line shows the simple class names and [OK] or [--] for whether a repository and
            // a service exist under that name; "?" is printed when no full class is stored.
            log.info("  {} -> {} | Full: {} | Repo: {} | Service: {}",
                    name, entry.getValue().getSimpleName(), fullClass != null ? fullClass.getSimpleName() : "?",
                    hasRepository(name) ? "[OK]" : "[--]",
                    hasService(name) ? "[OK]" : "[--]");
        }
        
        log.info("=========================================");
    }
}
