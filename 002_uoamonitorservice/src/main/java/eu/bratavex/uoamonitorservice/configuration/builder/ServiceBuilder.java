/*
 * Generates named service classes at runtime with ByteBuddy and creates instances of them.
 * buildProfileService and buildEntityService each define a raw subclass of ProfileService or
 * EntityService in the given class loader. instantiateService then picks a constructor that
 * accepts the supplied dependencies. The generated classes are expected to mirror their superclass
 * constructors.
 */
package eu.bratavex.uoamonitorservice.configuration.builder;

import eu.bratavex.uoamonitorservice.service.EntityService;
import eu.bratavex.uoamonitorservice.service.ProfileService;

import java.lang.reflect.Constructor;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ByteBuddy-based Service Builder.
 * Generates service classes at runtime from compiled entity classes.
 */
public class ServiceBuilder {

    private static final Logger log = LogManager.getLogger(ServiceBuilder.class);
    private static final String PACKAGE_PREFIX = "eu.bratavex.uoamonitorservice.service.generated.";

    private final ClassLoader classLoader;

    public ServiceBuilder(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Build a profile service class extending ProfileService.
     */
    public Class<?> buildProfileService(String entityName, Class<?> profileClass, Class<?> profileFullClass) {
        String serviceName = capitalize(entityName) + "Service";
        log.info("  ⚙ Building profile service: {}", serviceName);

        // The subclass is raw, with no type arguments. Only entityName decides what the generated
        // class looks like.
        Class<?> serviceClass = new ByteBuddy()
                .subclass(ProfileService.class)
                .name(PACKAGE_PREFIX + serviceName)
                .make()
                .load(classLoader, ClassLoadingStrategy.Default.INJECTION)
                .getLoaded();

        log.info("  ✅ Built profile service: {}", serviceName);
        return serviceClass;
    }

    /**
     * Build an entity service class extending EntityService.
     */
    public Class<?> buildEntityService(String entityName,
                                        Class<?> profileClass,
                                        Class<?> entityClass,
                                        Class<?> entityFullClass,
                                        Class<?> parentClass) {
        String serviceName = capitalize(entityName) + "Service";
        log.info("  ⚙ Building entity service: {}", serviceName);

        // Same construction as the profile service. The name becomes the service prefix plus the
        // capitalized name plus "Service", for example "...service.generated.IndicatorService".
        Class<?> serviceClass = new ByteBuddy()
                .subclass(EntityService.class)
                .name(PACKAGE_PREFIX + serviceName)
                .make()
                .load(classLoader, ClassLoadingStrategy.Default.INJECTION)
                .getLoaded();

        log.info("  ✅ Built entity service: {}", serviceName);
        return serviceClass;
    }

    /**
     * Instantiate a service using the first superclass constructor compatible with the
     * given dependencies, falling back to the no-arg constructor.
     */
    @SuppressWarnings("unchecked")
    public <T> T instantiateService(Class<?> serviceClass, Object... dependencies) {
        try {
            // getDeclaredConstructors returns constructors in no guaranteed order, so when two
            // constructors both fit the dependencies, which one is used is not fixed.
            Constructor<?>[] constructors = serviceClass.getSuperclass().getDeclaredConstructors();
            for (Constructor<?> constructor : constructors) {
                Class<?>[] paramTypes = constructor.getParameterTypes();
                if (areCompatible(paramTypes, dependencies)) {
                    // The same parameter types are looked up on the generated subclass. If the
                    // subclass has no such constructor, NoSuchMethodException is wrapped below and
                    // no other candidate is tried.
                    Constructor<?> subConstructor = serviceClass.getDeclaredConstructor(paramTypes);
                    subConstructor.setAccessible(true);
                    return (T) subConstructor.newInstance(dependencies);
                }
            }
            // Reached only when no superclass constructor fits. If there is no no-arg constructor
            // either, the exception is wrapped in a RuntimeException that names the class.
            Constructor<?> defaultConstructor = serviceClass.getDeclaredConstructor();
            defaultConstructor.setAccessible(true);
            return (T) defaultConstructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to instantiate service: " + serviceClass.getName(), e);
        }
    }

    private boolean areCompatible(Class<?>[] paramTypes, Object[] args) {
        if (paramTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < paramTypes.length; i++) {
            // A null argument matches any parameter type, even a primitive one, where newInstance
            // then fails. A boxed argument never matches a primitive parameter, because for
            // example int.class.isAssignableFrom(Integer.class) is false.
            if (args[i] != null && !paramTypes[i].isAssignableFrom(args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is the same first-letter-only rule as in RepositoryBuilder, so a repository and a
     * service built for one entity share the same capitalized stem.
     */
    private static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
