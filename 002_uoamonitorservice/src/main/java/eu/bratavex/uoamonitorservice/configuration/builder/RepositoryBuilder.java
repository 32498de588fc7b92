/*
 * Generates repository types at runtime with ByteBuddy, one per entity name, and loads them into
 * the class loader given to the constructor. A profile entity gets a concrete subclass of
 * ProfileRepository parameterized with its profile class. Any other entity gets an interface type
 * parameterized with its profile, entity and parent classes.
 */
package eu.bratavex.uoamonitorservice.configuration.builder;

import eu.bratavex.uoamonitorservice.common.Void;
import eu.bratavex.uoamonitorservice.dao.EntityRepository;
import eu.bratavex.uoamonitorservice.dao.ProfileRepository;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ByteBuddy-based Repository Builder.
 * Generates repository classes at runtime from compiled entity classes.
 */
public class RepositoryBuilder {

    private static final Logger log = LogManager.getLogger(RepositoryBuilder.class);
    /**
     * The generated name is this prefix plus the capitalized entity name plus "Repository". For
     * example, "indicator" becomes
     * eu.bratavex.uoamonitorservice.dao.generated.IndicatorRepository.
     */
    private static final String PACKAGE_PREFIX = "eu.bratavex.uoamonitorservice.dao.generated.";

    private final ClassLoader classLoader;

    public RepositoryBuilder(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Build a profile repository class extending ProfileRepository<P>.
     */
    public Class<?> buildProfileRepository(String entityName, Class<?> profileClass) {
        String repoName = capitalize(entityName) + "Repository";
        log.info("  ⚙ Building profile repository: {}", repoName);

        // Builds the generic supertype ProfileRepository<profileClass>, so the generated class
        // keeps its type argument in the class metadata.
        TypeDescription.Generic genericType = TypeDescription.Generic.Builder.parameterizedType(
                ProfileRepository.class, profileClass).build();

        // INJECTION defines the class directly in the given loader. Building the same entity name
        // twice targets the same class name in that loader.
        Class<?> repoClass = new ByteBuddy()
                .subclass(genericType)
                .name(PACKAGE_PREFIX + repoName)
                .make()
                .load(classLoader, ClassLoadingStrategy.Default.INJECTION)
                .getLoaded();

        log.info("  ✅ Built profile repository: {}", repoName);
        return repoClass;
    }

    /**
     * Build an entity repository interface extending EntityRepository<P, E, IP>.
     */
    public Class<?> buildEntityRepository(String entityName,
                                           Class<?> profileClass,
                                           Class<?> entityClass,
                                           Class<?> parentClass) {
        String repoName = capitalize(entityName) + "Repository";
        log.info("  ⚙ Building entity repository: {}", repoName);

        // Parent type — Void if no parent
        Class<?> parentType = (parentClass != null) ? parentClass : Void.class;

        // A null parent becomes Void.class, which keeps the three-argument form of the
        // parameterized type.
        TypeDescription.Generic genericType = TypeDescription.Generic.Builder.parameterizedType(
                EntityRepository.class, profileClass, entityClass, parentType).build();

        // Uses makeInterface instead of subclass, so the result is an interface type and not a
        // concrete class.
        Class<?> repoClass = new ByteBuddy()
                .makeInterface(genericType)
                .name(PACKAGE_PREFIX + repoName)
                .make()
                .load(classLoader, ClassLoadingStrategy.Default.INJECTION)
                .getLoaded();

        log.info("  ✅ Built entity repository: {}", repoName);
        return repoClass;
    }

    /**
     * Only the first character is upper-cased, using the default locale. For example, "kpiItem"
     * becomes "KpiItem". Null and empty strings are returned unchanged.
     */
    private static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
