package eu.bratavex.uoamonitorservice.configuration.builder;

import eu.bratavex.uoamonitorservice.annotations.Children;
import eu.bratavex.uoamonitorservice.annotations.Overridable;
import eu.bratavex.uoamonitorservice.annotations.Unmodifiable;
import eu.bratavex.uoamonitorservice.configuration.schema.EntityConfig;
import eu.bratavex.uoamonitorservice.configuration.schema.FieldConfig;
import eu.bratavex.uoamonitorservice.utils.CopyConstructorImpl;
import eu.bratavex.uoamonitorservice.utils.DefaultConstructorImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.tools.DiagnosticCollector;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;
import net.bytebuddy.implementation.FieldAccessor;
import net.bytebuddy.implementation.MethodCall;
import net.bytebuddy.matcher.ElementMatchers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Builds runtime DTO classes for configuration entities using ByteBuddy.
 * <p>
 * Given an entity configuration (fields, types, annotations), produces two classes:
 * <ul>
 *   <li><b>Entity</b> — extends the configured base class</li>
 *   <li><b>EntityFull</b> — extends the Entity, adds children fields</li>
 * </ul>
 *
 * Enum fields with allowed values generate a real Java enum implementing
 * {@code Labelled} at runtime. The enum is used directly in the DTO so
 * Jackson handles serialization by label.
 */
public class EntityClassBuilder {

	private static final Logger log = LogManager.getLogger(EntityClassBuilder.class);

	private static final String BASE_PACKAGE = "eu.bratavex.uoamonitorservice.entities";
	private static final String FULL_PACKAGE = "eu.bratavex.uoamonitorservice.dto";
	private static final String ENUM_PACKAGE = "eu.bratavex.uoamonitorservice.primitives";

	private final ClassLoader classLoader;

	/**
	 * Output directory for generated enum .java sources and compiled .class files (on disk).
	 * Each compiled enum is then loaded via EnumClassLoader.
	 */
	private final Path enumOutputDir;

	/**
	 * ClassLoader that sees the enum output directory AND the given parent classpath.
	 * This lets generated entity/full classes reference enum fields and also see
	 * annotation classes (from spring-data-mongodb etc.) via parent delegation.
	 */
	private final EnumClassLoader enumClassLoader;

	/** Cache: "EntityName_fieldName" → generated enum class */
	private final Map<String, Class<?>> enumCache = new HashMap<>();

	public EntityClassBuilder(ClassLoader classLoader) {
		this.classLoader = classLoader;
		try {
			// One temp directory per builder; sources and classes build up there across all enums
			// it generates.
			this.enumOutputDir = Files.createTempDirectory("enum-gen-");
			this.enumClassLoader = new EnumClassLoader(
					new URL[]{enumOutputDir.toUri().toURL()},
					classLoader
			);
		} catch (IOException e) {
			throw new RuntimeException("Failed to create enum output directory", e);
		}
	}

	/**
	 * Build entity and full entity classes for a given config entry.
	 *
	 * @param entityName the config key (used as MongoDB collection name)
	 * @param config the entity configuration
	 * @param childFullClass the Full class of the child entity (for children fields),
	 *                       or null if no child entity exists
	 * @return BuildResult containing both generated classes
	 */
	public BuildResult buildEntityClasses(String entityName, EntityConfig config, Class<?> childFullClass) {
		// The entity name is the collection name, and capitalized it becomes the class name:
		// "indicator" gives Indicator and IndicatorFull.
		String className = capitalize(entityName);

		Class<?> baseClass = resolveBaseClass(config.getBaseClass());

		log.info("⚙ Building entity class: {} (extends {})", className, baseClass.getSimpleName());

		Class<?> entityClass = buildEntityClass(entityName, className, baseClass, config, childFullClass);
		Class<?> entityFullClass = buildEntityFullClass(entityName, className, entityClass, config, childFullClass);

		log.info("✅ Built {} and {}Full", className, className);
		return new BuildResult(entityClass, entityFullClass);
	}

	// ──────────────────────────────────────────────────────────────
	//  Entity class builder
	// ──────────────────────────────────────────────────────────────

	private Class<?> buildEntityClass(String entityName, String className, Class<?> baseClass,
	                                   EntityConfig config, Class<?> childFullClass) {

		// NO_CONSTRUCTORS means the subclass only gets the constructors added in
		// addEntityConstructors, so the default constructor must always be defined there.
		DynamicType.Builder<?> builder = new ByteBuddy()
				.subclass(baseClass, ConstructorStrategy.Default.NO_CONSTRUCTORS)
				.name(BASE_PACKAGE + "." + className);

		// Add @Document(collection = entityName)
		builder = builder.annotateType(
				AnnotationDescription.Builder.ofType(Document.class)
						.define("collection", entityName)
						.build()
		);

		// Add fields
		Map<String, Class<?>> resolvedTypes = new LinkedHashMap<>();
		// Types are resolved in config order and stored in a LinkedHashMap so the default
		// constructor sees them in the same order as the fields; a repeated field name overwrites
		// its map entry but makes defineField fail on the duplicate.
		for (FieldConfig fieldConfig : config.getFields()) {
			Class<?> fieldType = resolveFieldType(entityName, fieldConfig);
			resolvedTypes.put(fieldConfig.getName(), fieldType);
			builder = addField(builder, fieldType, fieldConfig);
		}

		// Add constructors
		builder = addEntityConstructors(builder, baseClass, config.getFields(), resolvedTypes);

		// INJECTION puts the class into enumClassLoader so it can refer to the enums compiled into
		// that loader; the Full class is loaded into the same loader so it can extend this one.
		return builder.make()
				.load(enumClassLoader, ClassLoadingStrategy.Default.INJECTION)
				.getLoaded();
	}

	// ──────────────────────────────────────────────────────────────
	//  Full entity class builder
	// ──────────────────────────────────────────────────────────────

	private Class<?> buildEntityFullClass(String entityName, String className, Class<?> entityClass,
	                                       EntityConfig config, Class<?> childFullClass) {

		DynamicType.Builder<?> builder = new ByteBuddy()
				.subclass(entityClass, ConstructorStrategy.Default.NO_CONSTRUCTORS)
				.name(FULL_PACKAGE + "." + className + "Full");

		// Add children fields
		List<FieldConfig> childrenFields = config.getChildrenFields();
		for (FieldConfig childrenField : childrenFields) {
			builder = addFullField(builder, entityName, childrenField, childFullClass);
		}

		// Full constructors
		builder = addFullConstructors(builder, entityClass, childrenFields);

		return builder.make()
				.load(enumClassLoader, ClassLoadingStrategy.Default.INJECTION)
				.getLoaded();
	}

	// ──────────────────────────────────────────────────────────────
	//  Field builders
	// ──────────────────────────────────────────────────────────────

	private DynamicType.Builder<?> addField(DynamicType.Builder<?> builder,
	                                         Class<?> fieldType, FieldConfig fieldConfig) {
		String fieldName = fieldConfig.getName();

		// Define the private field
		var fieldDef = builder.defineField(fieldName, fieldType, Modifier.PRIVATE);

		// Add annotations from config
		builder = addFieldAnnotations(fieldDef, fieldConfig);

		// Add getter: getFieldName() / isFieldName() for booleans
		String getterName = "get" + capitalize(fieldName);
		// Only primitive boolean gets an "is" getter; Boolean keeps "get", in line with JavaBeans
		// rules.
		if (fieldType == boolean.class) {
			getterName = "is" + capitalize(fieldName);
		}
		builder = builder.defineMethod(getterName, fieldType, Modifier.PUBLIC)
				.intercept(FieldAccessor.ofField(fieldName));

		// Add setter: setFieldName(type)
		String setterName = "set" + capitalize(fieldName);
		builder = builder.defineMethod(setterName, void.class, Modifier.PUBLIC)
				.withParameters(fieldType)
				.intercept(FieldAccessor.ofField(fieldName));

		return builder;
	}

	private DynamicType.Builder<?> addFullField(DynamicType.Builder<?> builder,
	                                             String entityName,
	                                             FieldConfig fieldConfig,
	                                             Class<?> childFullClass) {
		String fieldName = fieldConfig.getName();
		TypeDescription.Generic fieldGenericType;

		// With no child class the field and accessors use raw List, so the accessor signatures
		// differ from the typed case.
		if (childFullClass != null) {
			fieldGenericType = TypeDescription.Generic.Builder
					.parameterizedType(List.class, childFullClass)
					.build();
		} else {
			// Raw List when no child full class exists
			fieldGenericType = TypeDescription.Generic.Builder
					.rawType(List.class)
					.build();
		}

		var fieldDef = builder.defineField(fieldName, fieldGenericType, Modifier.PRIVATE);
		builder = addFieldAnnotations(fieldDef, fieldConfig);

		String getterName = "get" + capitalize(fieldName);
		builder = builder.defineMethod(getterName, fieldGenericType, Modifier.PUBLIC)
				.intercept(FieldAccessor.ofField(fieldName));

		String setterName = "set" + capitalize(fieldName);
		builder = builder.defineMethod(setterName, void.class, Modifier.PUBLIC)
				.withParameters(fieldGenericType)
				.intercept(FieldAccessor.ofField(fieldName));

		return builder;
	}

	private DynamicType.Builder<?> addFieldAnnotations(
			DynamicType.Builder.FieldDefinition.Optional<?> fieldDef, FieldConfig fieldConfig) {

		List<AnnotationDescription> annotations = new ArrayList<>();

		if (fieldConfig.isChildren()) {
			annotations.add(AnnotationDescription.Builder.ofType(Children.class).build());
		}

		if (fieldConfig.isOverridable()) {
			// restorable is only written when the field is overridable; otherwise the flag is
			// ignored.
			annotations.add(AnnotationDescription.Builder.ofType(Overridable.class)
					.define("restorable", fieldConfig.isRestorable())
					.build());
		}

		if (fieldConfig.isUnmodifiable()) {
			annotations.add(AnnotationDescription.Builder.ofType(Unmodifiable.class).build());
		}

		// Returning the plain definition when nothing is annotated avoids an empty annotateField
		// call; either way the builder goes on from this field.
		if (!annotations.isEmpty()) {
			return fieldDef.annotateField(annotations);
		}
		return fieldDef;
	}

	// ──────────────────────────────────────────────────────────────
	//  Constructor builders
	// ──────────────────────────────────────────────────────────────

	/**
	 * Finds a copy constructor (param type assignable from class) in the given base class.
	 */
	private Constructor<?> findCopyConstructor(Class<?> baseClass) {
		for (var ctor : baseClass.getDeclaredConstructors()) {
			var params = ctor.getParameterTypes();
			// Takes the first one-argument constructor whose parameter is the class or a
			// supertype, so a constructor taking Object also counts.
			if (params.length == 1 && params[0].isAssignableFrom(baseClass)) {
				return ctor;
			}
		}
		return null;
	}

	private DynamicType.Builder<?> addEntityConstructors(DynamicType.Builder<?> builder,
	                                                      Class<?> baseClass,
	                                                      List<FieldConfig> fields,
	                                                      Map<String, Class<?>> resolvedTypes) {
		// A. Default constructor with generated field initializers
		builder = builder.defineConstructor(Modifier.PUBLIC)
				.intercept(new DefaultConstructorImpl(baseClass, fields, resolvedTypes));

		// B. Copy constructor — delegates to the base class copy constructor
		Constructor<?> baseCopyCtor = findCopyConstructor(baseClass);
		if (baseCopyCtor != null) {
			builder = builder.defineConstructor(Modifier.PUBLIC)
					.withParameters(builder.toTypeDescription())
					.intercept(new CopyConstructorImpl(baseCopyCtor));
		}

		return builder;
	}

	private DynamicType.Builder<?> addFullConstructors(DynamicType.Builder<?> builder,
	                                                    Class<?> entityClass,
	                                                    List<FieldConfig> childrenFields) {
		// Build children types map: each children field → raw List
		Map<String, Class<?>> childrenTypes = new LinkedHashMap<>();
		for (FieldConfig f : childrenFields) {
			// We don't have the actual child Full class here, so use raw List
			childrenTypes.put(f.getName(), List.class);
		}

		// A. Default constructor
		builder = builder.defineConstructor(Modifier.PUBLIC)
				.intercept(new DefaultConstructorImpl(entityClass, childrenFields, childrenTypes));

		// B. Copy constructor from Entity — call Entity's copy ctor, skip children
		Constructor<?> entityCopyCtor = findCopyConstructor(entityClass);
		if (entityCopyCtor != null) {
			Class<?> paramType = entityCopyCtor.getParameterTypes()[0];

			// 1-arg copy: parent only
			builder = builder.defineConstructor(Modifier.PUBLIC)
					.withParameters(paramType)
					.intercept(MethodCall.invoke(entityCopyCtor).withArgument(0));

			// 2-arg copy: parent + List for FIRST children field
			if (!childrenFields.isEmpty()) {
				// Only the first children field can be set through a constructor; any others keep
				// their default-constructor values.
				String firstChildFieldName = childrenFields.get(0).getName();
				builder = builder.defineConstructor(Modifier.PUBLIC)
						.withParameters(paramType, List.class)
						.intercept(MethodCall.invoke(entityCopyCtor).withArgument(0)
								.andThen(FieldAccessor.ofField(firstChildFieldName).setsArgumentAt(1)));
			}
		} else if (!childrenFields.isEmpty()) {
			// Base class has no copy constructor — fall back to 1-arg (first children field), after
			// the entity's default constructor
			String firstChildFieldName = childrenFields.get(0).getName();
			builder = builder.defineConstructor(Modifier.PUBLIC)
					.withParameters(List.class)
					.intercept(MethodCall.invoke(ElementMatchers.isDefaultConstructor().and(ElementMatchers.isDeclaredBy(entityClass)))
							.andThen(FieldAccessor.ofField(firstChildFieldName).setsArgumentAt(0)));
		}

		return builder;
	}

	// ──────────────────────────────────────────────────────────────
	//  Enum generation
	// ──────────────────────────────────────────────────────────────

	/**
	 * Generates a real Java enum that implements {@code Labelled} and is annotated with
	 * {@code @JsonCreator} so it can be deserialized from the entity schema label.
	 * Generated enums are cached per entity and field.
	 *
	 * <p>The enum is written as a .java source file to {@code enumOutputDir},
	 * compiled in-process by {@link JavaCompiler}, and loaded by a
	 * {@link EnumClassLoader} that delegates to the builder's parent ClassLoader.
	 */
	private Class<?> buildEnumClass(String entityName, String fieldName, List<String> values) {
		// The key joins entity and field with an underscore, so "a_b"+"c" and "a"+"b_c" share one
		// key and the second field reuses the first field's enum.
		String cacheKey = entityName + "_" + fieldName;
		if (enumCache.containsKey(cacheKey)) {
			return enumCache.get(cacheKey);
		}

		// Two different keys can still produce the same class name, for example entity "orgType"
		// with field "x" and entity "org" with field "typeX"; compiling the second then tries to
		// define an already defined class.
		String simpleClassName = capitalize(entityName) + capitalize(fieldName);
		String fullClassName = ENUM_PACKAGE + "." + simpleClassName;

		try {
			Class<?> enumClass = compileEnumFromSource(fullClassName, simpleClassName, values);
			enumCache.put(cacheKey, enumClass);
			log.info("  ↳ Generated enum: {} implements Labelled, values: {}", fullClassName, values);
			return enumClass;
		} catch (Exception e) {
			throw new RuntimeException("Failed to generate enum " + fullClassName, e);
		}
	}

	/**
	 * Compiles a Java source file to .class, loads it via EnumClassLoader,
	 * and returns the enum Class.
	 *
	 * <p>The enum is written as a .java source file to {@code enumOutputDir},
	 * where the package directory structure is auto-created. It's then compiled
	 * in-process using the Java compiler API, producing a .class file on disk.
	 * The EnumClassLoader reads these bytes and calls {@code defineClass()},
	 * with the builder's ClassLoader as parent — so the enum can see
	 * annotations, Labelled, EnumUtils, etc. via parent delegation.
	 */
	private Class<?> compileEnumFromSource(String fullClassName, String simpleClassName,
	                                        List<String> values) throws IOException, ClassNotFoundException {
		// 1. Generate the .java source
		String source = generateEnumSource(simpleClassName, values);
		log.debug("  ↳ Generated enum source:\n{}", source);

		// 2. Write to output dir: eu/bratavex/uoamonitorservice/primitives/SimpleClassName.java
		String packagePath = ENUM_PACKAGE.replace('.', File.separatorChar);
		Path packageDir = enumOutputDir.resolve(packagePath);
		Files.createDirectories(packageDir);
		Path sourceFile = packageDir.resolve(simpleClassName + ".java");
		Files.writeString(sourceFile, source);

		// 3. Compile in-process using the Java compiler
		var compiler = ToolProvider.getSystemJavaCompiler();
		// getSystemJavaCompiler returns null on a runtime without the compiler module, so every
		// Enum field fails at startup there.
		if (compiler == null) {
			throw new IllegalStateException("JavaCompiler not available. "
					+ "Ensure you're running on a JDK (not JRE).");
		}

		var diagnostics = new DiagnosticCollector<JavaFileObject>();

		try (StandardJavaFileManager stdFm = compiler.getStandardFileManager(diagnostics, null, null)) {
			// Configure class output directory for the compiled .class
			stdFm.setLocationFromPaths(StandardLocation.CLASS_OUTPUT, List.of(enumOutputDir));

			// Custom file manager that uses our ClassLoader for resolving Labelled, annotations, etc.
			var fileManager = new ClassLoaderJavaFileManager(stdFm, enumClassLoader);

			var compilationUnits = stdFm.getJavaFileObjects(sourceFile.toFile());

			var task = compiler.getTask(
					null,       // writer for output
					fileManager,
					diagnostics,
					Collections.emptyList(), // compiler options (use defaults)
					null,       // annotation processors
					compilationUnits
			);

			boolean success = task.call();
			// All collected diagnostics are put into the exception message, so the failing value
			// shows up without debug logging.
			if (!success) {
				var errors = new StringBuilder("Enum compilation failed:\n");
				for (var d : diagnostics.getDiagnostics()) {
					errors.append("  ").append(d).append("\n");
				}
				throw new RuntimeException(errors.toString());
			}
		}

		// 4. Read the compiled .class bytes and define via EnumClassLoader
		Path classFile = enumOutputDir.resolve(
				fullClassName.replace('.', '/') + ".class"
		);
		byte[] bytes = Files.readAllBytes(classFile);

		return enumClassLoader.defineEnumClass(fullClassName, bytes);
	}

	/**
	 * Custom JavaFileManager that uses our ClassLoader for resolving dependencies.
	 * This allows the enum source to reference {@code Labelled} and annotations
	 * visible to the ClassLoader, and compile against the right classes.
	 *
	 * <p>Class files are discovered through {@link ClassLoader#getResources(String)}
	 * (directories and JARs) and read via {@link ClassLoader#getResourceAsStream(String)}.
	 */
	private static class ClassLoaderJavaFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {
		private final ClassLoader classLoader;

		ClassLoaderJavaFileManager(StandardJavaFileManager fm, ClassLoader cl) {
			super(fm);
			this.classLoader = cl;
		}

		@Override
		public ClassLoader getClassLoader(Location location) {
			return classLoader;
		}

		/**
		 * Lists .class files, resolving from our ClassLoader.
		 *
		 * <p>The javac compiler needs to discover classes (e.g. annotation
		 * types like {@code @JsonCreator}). We use {@link ClassLoader#getResources(String)}
		 * to find the physical location (directory or JAR) of each package, then
		 * enumerate its contents.
		 */
		@Override
		public Iterable<JavaFileObject> list(Location location, String packageName,
		                                     Set<JavaFileObject.Kind> kinds, boolean recurse) throws IOException {
			List<JavaFileObject> files = new ArrayList<>();

			// Delegate to super for standard packages (java.lang, java.util, etc.)
			super.list(location, packageName, kinds, recurse).forEach(files::add);

			// For the CLASS_PATH location with CLASS kind, enumerate via classloader resources
			if (location == StandardLocation.CLASS_PATH && kinds.contains(JavaFileObject.Kind.CLASS)) {
				String pkgPath = packageName.replace('.', '/');
				Enumeration<URL> resources = classLoader.getResources(pkgPath);

				while (resources.hasMoreElements()) {
					addClassesFromUrl(resources.nextElement(), pkgPath, packageName, recurse, files);
				}
			}

			return files;
		}

		/**
		 * Enumerates .class files from a classpath root (JAR or directory)
		 * that match the given package path.
		 */
		private void addClassesFromUrl(URL dirUrl, String pkgPath, String packageName,
		                                boolean recurse, List<JavaFileObject> files) {
			try {
				var conn = dirUrl.openConnection();
				if (conn instanceof JarURLConnection jarConn) {
					// JAR: enumerate entries directly
					var jar = jarConn.getJarFile();
					String prefix = pkgPath + "/";
					var entries = jar.entries();
					while (entries.hasMoreElements()) {
						var entry = entries.nextElement();
						String name = entry.getName();
						if (name.startsWith(prefix) && name.endsWith(".class")) {
							// Check recursion: skip nested entries if !recurse
							String rest = name.substring(prefix.length());
							// With recurse off, entries in subpackages are skipped: for prefix
							// "a/b/", "a/b/c/D.class" is dropped and "a/b/D.class" kept.
							if (!recurse && rest.contains("/")) continue;
							// replace removes every ".class" occurrence, not just the suffix, so a
							// name containing ".class" elsewhere gets a wrong binary name.
							String binaryName = name.replace('/', '.').replace(".class", "");
							files.add(new ClassLoaderFileObject(binaryName, name, classLoader));
						}
					}
				} else {
					// Directory on the classpath
					var dir = new File(dirUrl.toURI());
					if (dir.isDirectory()) {
						// The directory branch lists one level only and ignores recurse.
						var classFiles = dir.listFiles(f -> f.getName().endsWith(".class"));
						if (classFiles != null) {
							for (var f : classFiles) {
								String binaryName = packageName + "." + f.getName().replace(".class", "");
								String resourcePath = pkgPath + "/" + f.getName();
								files.add(new ClassLoaderFileObject(binaryName, resourcePath, classLoader));
							}
						}
					}
				}
			} catch (Exception e) {
				// Best-effort — skip paths we can't enumerate
			}
		}

		@Override
		public String inferBinaryName(Location location, JavaFileObject file) {
			// Objects created here carry their own binary name because the standard manager cannot
			// infer one from a classloader URI.
			if (file instanceof ClassLoaderFileObject clf) {
				return clf.binaryName;
			}
			return super.inferBinaryName(location, file);
		}
	}

	/**
	 * A {@link JavaFileObject} that reads class bytes via {@link ClassLoader#getResourceAsStream(String)}.
	 */
	private static class ClassLoaderFileObject extends SimpleJavaFileObject {
		final String binaryName;
		private final String resourcePath;
		private final ClassLoader classLoader;

		ClassLoaderFileObject(String binaryName, String resourcePath, ClassLoader classLoader) {
			// The URI only identifies the object; bytes always come from the class loader through
			// openInputStream.
			super(URI.create("classloader:///" + resourcePath), Kind.CLASS);
			this.binaryName = binaryName;
			this.resourcePath = resourcePath;
			this.classLoader = classLoader;
		}

		@Override
		public InputStream openInputStream() throws IOException {
			var is = classLoader.getResourceAsStream(resourcePath);
			if (is == null) throw new IOException("Resource not found: " + resourcePath);
			return is;
		}
	}

	/**
	 * A URLClassLoader over the enum output directory that defines generated enum
	 * classes (via {@link #defineEnumClass}) and delegates everything else to its parent.
	 */
	private static class EnumClassLoader extends URLClassLoader {
		EnumClassLoader(URL[] urls, ClassLoader parent) {
			super(urls, parent);
		}

		/** Defines a generated enum class from compiled bytes. */
		Class<?> defineEnumClass(String name, byte[] bytes) {
			// Defines the class in this loader directly rather than finding it by URL, so a second
			// definition of the same name in this loader throws LinkageError; the enum cache in
			// buildEnumClass is what prevents that within one builder.
			return defineClass(name, bytes, 0, bytes.length);
		}
	}

	/**
	 * Generates the Java source code for a real enum implementing {@code Labelled}.
	 * The enum is annotated with {@code @JsonCreator} so Jackson can instantiate it
	 * from the entity schema label during deserialization.
	 */
	private String generateEnumSource(String simpleClassName, List<String> values) {
		var sb = new StringBuilder();
		sb.append("package ").append(ENUM_PACKAGE).append(";\n\n");
		sb.append("import eu.bratavex.uoamonitorservice.utils.EnumUtils;\n");
		sb.append("import com.fasterxml.jackson.annotation.JsonCreator;\n");
		sb.append("import com.fasterxml.jackson.annotation.JsonValue;\n\n");
		// Labelled is not imported, so it must resolve from ENUM_PACKAGE itself; moving the
		// generated package breaks compilation.
		sb.append("public enum ").append(simpleClassName).append(" implements Labelled {\n");

		// Enum constants
		var constantsJoiner = new StringJoiner(", \n    ", "    ", ";\n");
		for (String value : values) {
			String constantName = toEnumConstantName(value);
			constantsJoiner.add(constantName + "(\"" + escapeJavaString(value) + "\")");
		}
		sb.append(constantsJoiner).append("\n");

		// Instance fields
		sb.append("    private final String label;\n\n");

		// Constructor
		sb.append("    ").append(simpleClassName).append("(String label) {\n");
		sb.append("        this.label = label;\n");
		sb.append("    }\n\n");

		// getLabel() — annotated with @JsonValue so Jackson serializes by label
		sb.append("    @Override\n");
		sb.append("    @JsonValue\n");
		sb.append("    public String getLabel() {\n");
		sb.append("        return this.label;\n");
		sb.append("    }\n\n");

		// fromLabel() — annotated with @JsonCreator so Jackson can deserialize from the entity schema label
		sb.append("    @JsonCreator\n");
		sb.append("    public static ").append(simpleClassName).append(" fromLabel(String label) {\n");
		// Null and empty labels deserialize to null instead of reaching EnumUtils.fromLabel.
		sb.append("        if (label == null || label.isEmpty()) {\n");
		sb.append("            return null;\n");
		sb.append("        }\n");
		sb.append("        return EnumUtils.fromLabel(").append(simpleClassName).append(".class, label);\n");
		sb.append("    }\n");

		sb.append("}\n");

		return sb.toString();
	}

	/**
	 * Converts a value like "oa-stream" to a valid Java enum constant name "OA_STREAM".
	 */
	private static String toEnumConstantName(String value) {
		// Every character that cannot stand in a Java name becomes an underscore, and a name that
		// cannot start one gets a leading underscore: "oa-stream" becomes OA_STREAM, "a.b" A_B and
		// "2nd" _2ND. Two values mapping to the same name, such as "oa-stream" and "OA STREAM",
		// give a duplicate constant error.
		String name = value.toUpperCase(Locale.ROOT).replaceAll("[^\\p{javaJavaIdentifierPart}]", "_");
		return !name.isEmpty() && !Character.isJavaIdentifierStart(name.charAt(0)) ? "_" + name : name;
	}

	/**
	 * Escapes a string value for use in a Java string literal.
	 */
	private static String escapeJavaString(String str) {
		// Only backslash and double quote are escaped, so a value containing a newline breaks the
		// generated literal.
		return str.replace("\\", "\\\\")
				.replace("\"", "\\\"");
	}

	// ──────────────────────────────────────────────────────────────
	//  Field type resolution
	// ──────────────────────────────────────────────────────────────

	private Class<?> resolveFieldType(String entityName, FieldConfig fieldConfig) {
		String type = fieldConfig.getType();
		return switch (type) {
			case "String" -> String.class;
			case "boolean" -> boolean.class;
			case "Boolean" -> Boolean.class;
			case "int" -> int.class;
			case "Integer" -> Integer.class;
			case "Long" -> Long.class;
			case "long" -> long.class;
			case "Date" -> Date.class;
			case "List" -> List.class;
			case "Map" -> Map.class;
			case "Enum" -> {
				// An Enum type with null or empty allowed-values is rejected, since an enum with
				// no constants would have no label to deserialize.
				if (fieldConfig.getAllowedValues() != null && !fieldConfig.getAllowedValues().isEmpty()) {
					yield buildEnumClass(entityName, fieldConfig.getName(), fieldConfig.getAllowedValues());
				}
				throw new IllegalArgumentException(
						"Enum field '" + fieldConfig.getName() + "' in entity '" + entityName
								+ "' has no allowed-values defined");
			}
			default -> {
				// Could be a custom class name — try to resolve it
				try {
					// Custom types are loaded with this class's own loader, not the loader passed
					// in, and base classes in resolveBaseClass likewise.
					yield Class.forName(type);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException("Unknown field type: " + type
							+ " for field " + fieldConfig.getName());
				}
			}
		};
	}

	private Class<?> resolveBaseClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Base class not found: " + className, e);
		}
	}

	// ──────────────────────────────────────────────────────────────
	//  Helpers
	// ──────────────────────────────────────────────────────────────

	private static String capitalize(String str) {
		if (str == null || str.isEmpty()) return str;
		// Uses the default locale, unlike the enum constant names which use Locale.ROOT, so
		// results can vary with locale (for example "i" in Turkish).
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * Returns an unmodifiable view of the accumulated enum cache.
	 */
	public Map<String, Class<?>> getEnumCache() {
		return Collections.unmodifiableMap(enumCache);
	}

	/**
	 * Returns the ClassLoader for generated enum classes. Use this as the effective
	 * classloader when building entity/full classes so they can reference generated enums.
	 */
	public ClassLoader getEffectiveClassLoader() {
		// The loader also holds the injected entity classes, so it is the one to use for finding
		// all generated types.
		return enumClassLoader;
	}

	// ──────────────────────────────────────────────────────────────
	//  Result container
	// ──────────────────────────────────────────────────────────────

	/**
	 * Holds the two generated classes for an entity.
	 */
	public static class BuildResult {

		private final Class<?> entityClass;
		private final Class<?> entityFullClass;

		public BuildResult(Class<?> entityClass, Class<?> entityFullClass) {
			this.entityClass = entityClass;
			this.entityFullClass = entityFullClass;
		}

		public Class<?> getEntityClass() {
			return entityClass;
		}

		public Class<?> getEntityFullClass() {
			return entityFullClass;
		}
	}
}
