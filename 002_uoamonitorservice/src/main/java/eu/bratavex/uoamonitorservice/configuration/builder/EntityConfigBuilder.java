/*
 * Turns the schema configuration into runtime entity classes, repositories and services when the
 * Spring context starts, and records them in the EntityRegistry. initialize runs three steps in a
 * fixed order, each reading what the step before it stored. Step 1 fills builtEntities, deepest
 * entities first. Step 2 reads those classes to create a repository and service for every entity
 * and fills builtServices. Step 3 links each parent service to its child services by the parent
 * names in the configuration. The two maps are shared state, and only getBuiltEntities exposes one
 * of them to callers.
 */
package eu.bratavex.uoamonitorservice.configuration.builder;

import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.common.Void;
import eu.bratavex.uoamonitorservice.configuration.properties.SchemaConfig;
import eu.bratavex.uoamonitorservice.configuration.schema.EntityConfig;
import eu.bratavex.uoamonitorservice.dao.EntityRepository;
import eu.bratavex.uoamonitorservice.dao.ProfileRepository;
import eu.bratavex.uoamonitorservice.generics.EntityGeneric;
import eu.bratavex.uoamonitorservice.generics.IndicatorPathGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
import eu.bratavex.uoamonitorservice.service.EntityService;
import eu.bratavex.uoamonitorservice.service.IndicatorPathResolverService;
import eu.bratavex.uoamonitorservice.service.IndicatorPathService;
import eu.bratavex.uoamonitorservice.service.ProfileService;
import eu.bratavex.uoamonitorservice.utils.EntityRegistry;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class EntityConfigBuilder {

    private static final Logger log = LogManager.getLogger(EntityConfigBuilder.class);

    private final SchemaConfig schemaConfig;
    private final EntityRegistry entityRegistry;
    private final MongoTemplate mongoTemplate;
    private final AuthorizationService authorizationService;

    /**
     * Generates the two classes each entity needs, its plain class and its "full" class. It is
     * created once per builder and used for every entity in step 1.
     */
    private final EntityClassBuilder entityClassBuilder;

    // Built entities: entityName → BuildResult
    private final Map<String, EntityClassBuilder.BuildResult> builtEntities = new LinkedHashMap<>();
    // Built services: entityName → EntityService
    private final Map<String, EntityService<?, ?, ?, ?>> builtServices = new LinkedHashMap<>();

    /**
     * Optional bean. When it is absent, hasPath in step 2 is always false, so indicator path
     * entities get a plain EntityService.
     */
    @Autowired(required = false)
    private IndicatorPathResolverService indicatorPathResolverService;

    public EntityConfigBuilder(
            SchemaConfig schemaConfig,
            EntityRegistry entityRegistry,
            MongoTemplate mongoTemplate,
            AuthorizationService authorizationService) {

        this.schemaConfig = schemaConfig;
        this.entityRegistry = entityRegistry;
        this.mongoTemplate = mongoTemplate;
        this.authorizationService = authorizationService;

        // The context class loader is captured when the bean is constructed, and every generated
        // class is defined through this one builder.
        this.entityClassBuilder = new EntityClassBuilder(
                Thread.currentThread().getContextClassLoader());
    }

    /**
     * Runs once after construction, as a Spring post-construct hook. Step 2 looks up classes that
     * only step 1 stores, and step 3 looks up services that only step 2 stores, so the three calls
     * cannot be reordered.
     */
    @PostConstruct
    public void initialize() {
        log.info("╔══════════════════════════════════════════════════════════╗");
        log.info("║        EntityConfigBuilder — Initializing...            ║");
        log.info("╚══════════════════════════════════════════════════════════╝");

        long startTime = System.currentTimeMillis();

        try {
            // Step 1: Build all entity classes
            buildAllEntityClasses();

            // Step 2: Build all repositories and services
            buildAllRepositoriesAndServices();

            // Step 3: Wire child services
            wireChildServices();

            // Print registered entities
            entityRegistry.printRegisteredEntities();

            long elapsed = System.currentTimeMillis() - startTime;
            log.info("╔══════════════════════════════════════════════════════════╗");
            log.info("║  EntityConfigBuilder — Done! ({} ms, {} entities)       ║",
                    elapsed, builtEntities.size());
            log.info("╚══════════════════════════════════════════════════════════╝");

        } catch (Exception e) {
            // Any failure in any step is logged and then rethrown as a RuntimeException. Because
            // this happens in a post-construct hook, the error stops the application context from
            // starting instead of leaving a partly filled registry.
            log.error("❌ EntityConfigBuilder failed!", e);
            throw new RuntimeException("Failed to build entity configuration", e);
        }
    }

    /**
     * Step 1: Build all entity classes, deepest entities first
     */
    private void buildAllEntityClasses() {
        log.info("━━━ Step 1: Building Entity Classes ━━━");

        // Sorts by depth with the largest first, so an entity is built only after the entities one
        // level below it. The sort is stable, so entities of equal depth keep the order of the
        // schema map.
        List<Map.Entry<String, EntityConfig>> sorted = schemaConfig.getEntities().entrySet()
                .stream()
                .sorted(Comparator.comparingInt((Map.Entry<String, EntityConfig> e) -> e.getValue().getDepth()).reversed())
                .toList();

        for (Map.Entry<String, EntityConfig> entry : sorted) {
            String entityName = entry.getKey();
            EntityConfig config = entry.getValue();

            // Children are deeper and have already been built, so a parent can be given a child's
            // full class here. A leaf gets null.
            Class<?> childFullClass = resolveChildFullClass(config);

            EntityClassBuilder.BuildResult result = entityClassBuilder.buildEntityClasses(
                    entityName, config, childFullClass);

            // The root is registered twice, once as the profile type and once as an ordinary named
            // entity below.
            if (config.isRoot()) {
                entityRegistry.registerProfile(result.getEntityClass(), result.getEntityFullClass());
            }
            entityRegistry.registerEntity(entityName, result.getEntityClass(), result.getEntityFullClass());
            // The map is a LinkedHashMap, so it keeps this deepest-first build order.
            builtEntities.put(entityName, result);
        }
    }

    /**
     * Step 2: Build all repositories and services
     */
    @SuppressWarnings("unchecked")
    private void buildAllRepositoriesAndServices() {
        log.info("━━━ Step 2: Building Repositories & Services ━━━");

        // The root entity is assumed to be present in builtEntities. If step 1 did not build it,
        // rootResult is null and the casts below fail, which aborts initialize.
        Map.Entry<String, EntityConfig> rootEntry = schemaConfig.getRootEntity();
        String rootName = rootEntry.getKey();

        EntityClassBuilder.BuildResult rootResult = builtEntities.get(rootName);
        // The casts are unchecked, so a root class that does not implement ProfileGeneric is not
        // caught at this point.
        Class<? extends ProfileGeneric<String>> profileClass =
                (Class<? extends ProfileGeneric<String>>) rootResult.getEntityClass();
        Class<? extends ProfileGeneric<?>> profileFullClass =
                (Class<? extends ProfileGeneric<?>>) rootResult.getEntityFullClass();

        // Build non-root entities (children first)
        List<Map.Entry<String, EntityConfig>> sortedChildren = schemaConfig.getEntities()
                .entrySet().stream()
                .filter(e -> !e.getKey().equals(rootName))
                .sorted(Comparator.comparingInt((Map.Entry<String, EntityConfig> e) -> e.getValue().getDepth()).reversed())
                .toList();

        // Only non-root entities get EntityRepository and EntityService here. The root gets a
        // profile repository and service after this loop.
        for (Map.Entry<String, EntityConfig> entry : sortedChildren) {
            String entityName = entry.getKey();
            EntityConfig config = entry.getValue();

            EntityClassBuilder.BuildResult result = builtEntities.get(entityName);
            Class<? extends EntityGeneric> entityClass =
                    (Class<? extends EntityGeneric>) result.getEntityClass();
            Class<? extends EntityGeneric> entityFullClass =
                    (Class<? extends EntityGeneric>) result.getEntityFullClass();

            // Uses the parent's plain entity class, not its full class. A missing parent name, or
            // one that was never built, falls back to Void.class.
            Class<?> parentClass = resolveParentClass(config);
            Class<? extends Void> parentType = parentClass != null ?
                    (Class<? extends Void>) parentClass : Void.class;

            // Build repository
            EntityRepository<?, ?, ?> repo =
                    new EntityRepository<>(mongoTemplate, profileClass, entityClass, parentType);

            // Build service — use IndicatorPathService for indicator path entities
            EntityService<?, ?, ?, ?> service;
            // Only when the entity is an indicator path and a resolver is available
            boolean hasPath = IndicatorPathGeneric.class.isAssignableFrom(entityClass) &&
                    indicatorPathResolverService != null;

            // Both conditions must hold: the generated class implements IndicatorPathGeneric and a
            // resolver bean is present. Otherwise the entity falls back to a plain EntityService.
            if (hasPath) {
                service = new IndicatorPathService<>(
                        authorizationService, repo, profileClass, entityClass, entityFullClass,
                        parentType, indicatorPathResolverService);
                log.info("  ✅ {} → EntityRepository + IndicatorPathService (parent: {})",
                        entityName, parentType.getSimpleName());
            } else {
                service = new EntityService<>(
                        authorizationService, repo, profileClass, entityClass, entityFullClass,
                        parentType);
                log.info("  ✅ {} → EntityRepository + EntityService (parent: {})",
                        entityName, parentType.getSimpleName());
            }

            // Register
            entityRegistry.registerRepository(entityName, repo);
            entityRegistry.registerService(entityName, service);
            // Step 3 looks up parents and children by entity name in this map.
            builtServices.put(entityName, service);
        }

        // Build root profile repository and service
        ProfileRepository<? extends ProfileGeneric<String>> profileRepo =
                new ProfileRepository<>(mongoTemplate, profileClass);

        // The root gets a ProfileService instead of an EntityService. It takes no parent type and
        // no child service at construction.
        ProfileService<? extends ProfileGeneric<String>, ?> profileService =
                new ProfileService<>(authorizationService, profileRepo, profileClass, profileFullClass);

        entityRegistry.registerProfileRepository(profileRepo);
        entityRegistry.registerProfileService(profileService);
        // The root is also registered under its entity name, so lookups by name treat it like any
        // other entity, and builtServices gives step 3 a parent service for the root's children.
        entityRegistry.registerRepository(rootName, profileRepo);
        entityRegistry.registerService(rootName, profileService);
        builtServices.put(rootName, profileService);

        log.info("  ✅ {} → ProfileRepository + ProfileService (root)", rootName);
    }

    /**
     * Step 3: Wire child services into their parent services
     */
    @SuppressWarnings("unchecked")
    private void wireChildServices() {
        log.info("━━━ Step 3: Wiring Child Services ━━━");

        // Nested pass over all entities, so the cost grows with the square of the entity count.
        // When several entities share a parent, setChildService is called once for each of them,
        // in schema map order.
        for (Map.Entry<String, EntityConfig> entry : schemaConfig.getEntities().entrySet()) {
            String entityName = entry.getKey();
            EntityService<?, ?, ?, ?> parentService = builtServices.get(entityName);

            // Find all children of this entity
            for (Map.Entry<String, EntityConfig> childEntry : schemaConfig.getEntities().entrySet()) {
                // The child's parent name must equal the parent's key exactly, since equals is
                // case-sensitive.
                if (entityName.equals(childEntry.getValue().getParent())) {
                    EntityService<?, ?, ?, ?> childService = builtServices.get(childEntry.getKey());
                    // Skips children that have no service in builtServices.
                    if (childService != null) {
                        // A raw cast, because the wildcard generic types of parent and child
                        // cannot be matched at compile time.
                        parentService.setChildService((EntityService) childService);
                        log.info("  🔗 {}.childService → {}", entityName, childEntry.getKey());
                    }
                }
            }
        }
    }

    // === Helper methods ===

    private Class<?> resolveChildFullClass(EntityConfig config) {
        // Check if any child of this entity has a built result
        for (Map.Entry<String, EntityConfig> entry : schemaConfig.getEntities().entrySet()) {
            // Returns the full class of the first child, in map order, that is already built.
            // getEntityNameForConfig is evaluated again for every entry.
            if (entry.getValue().getParent() != null &&
                    entry.getValue().getParent().equals(getEntityNameForConfig(config))) {

                EntityClassBuilder.BuildResult childResult = builtEntities.get(entry.getKey());
                if (childResult != null) {
                    return childResult.getEntityFullClass();
                }
            }
        }
        return null;
    }

    /**
     * Finds a key by reference identity (==), not equals. The config must be the exact instance
     * held in the schema map, otherwise the result is null and no child is matched.
     */
    private String getEntityNameForConfig(EntityConfig config) {
        return schemaConfig.getEntities().entrySet().stream()
                .filter(e -> e.getValue() == config)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns null either when the entity has no parent or when the parent has not been built yet.
     * Step 2 treats both cases as Void.
     */
    private Class<?> resolveParentClass(EntityConfig config) {
        if (config.getParent() == null) {
            return null;
        }
        EntityClassBuilder.BuildResult parentResult = builtEntities.get(config.getParent());
        return parentResult != null ? parentResult.getEntityClass() : null;
    }

    // === Public API ===

    public Map<String, EntityClassBuilder.BuildResult> getBuiltEntities() {
        // Read-only view over the live map. Callers cannot change it, but they see every entry
        // initialize added.
        return Collections.unmodifiableMap(builtEntities);
    }
}
