/*
 * Base profile entity built on EntityGeneric, holding index identity, display data, a standalone
 * flag, an optional umbrella and per-entity override maps, plus transient parent, otherParents and
 * info fields serialized only when non-null. A null defaultId marks a default; a set defaultId
 * other than "-1" marks a reference, and references may not modify children. Overrides are keyed
 * by entity id, and setOverride tags each map with the entity class name under "className", which
 * getEntitiesFromOverrides filters on. validate checks the index fields and returns the instance
 * cast to the caller's type.
 */
package eu.bratavex.uoamonitorservice.generics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import eu.bratavex.uoamonitorservice.annotations.Indexed;
import eu.bratavex.uoamonitorservice.annotations.Unmodifiable;
import eu.bratavex.uoamonitorservice.handlers.BadRequestException;
import eu.bratavex.uoamonitorservice.primitives.ProfileType;
import eu.bratavex.uoamonitorservice.primitives.Umbrella;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.annotation.Transient;

public class ProfileGeneric<S> extends EntityGeneric {
	@Unmodifiable protected String defaultId;
	@Unmodifiable protected ProfileType type;
	@Indexed
	protected String index_id;
	protected String index_name;
	protected String index_shortName;
	/**
	 * Defaults to "monitor" for new instances; the copy constructor replaces it with the source's
	 * value.
	 */
	protected String statsProfile = "monitor";
	protected String logoUrl;
	protected boolean isUpload = false;
	@Unmodifiable protected Boolean standalone = true;
	/**
	 * Maps an entity id to its overridden field values; both setOverride methods write here only
	 * when defaultId is non-null.
	 */
	@Unmodifiable protected Map<String, Map<String, Object>> overrides;
	@Unmodifiable protected Umbrella<S> umbrella;

	@Transient
	@JsonInclude(JsonInclude.Include.NON_NULL)
	protected List<? extends ProfileGeneric<String>> otherParents;
	@Transient
	@JsonInclude(JsonInclude.Include.NON_NULL)
	protected ProfileGeneric<String> parent;

	@Transient
	@JsonInclude(JsonInclude.Include.NON_NULL)
	protected Map<String, Object> info;

	public ProfileGeneric() {
	}

	/**
	 * Shares the source's overrides map, parent and otherParents by reference rather than copying
	 * them, substitutes a new empty map when the source has no overrides, and always leaves
	 * umbrella null on the copy.
	 */
	public ProfileGeneric(ProfileGeneric<S> profileGeneric) {
		super(profileGeneric);
		this.defaultId = profileGeneric.getDefaultId();
		this.setType(profileGeneric.getType());
		this.index_id = profileGeneric.getIndex_id();
		this.index_name = profileGeneric.getIndex_name();
		this.index_shortName = profileGeneric.getIndex_shortName();
		this.logoUrl = profileGeneric.getLogoUrl();
		this.isUpload = profileGeneric.isIsUpload();
		if (profileGeneric.overrides != null) {
			this.overrides = profileGeneric.getOverrides();
		} else {
			this.overrides = new HashMap<>();
		}
		this.statsProfile = profileGeneric.getStatsProfile();
		this.standalone = profileGeneric.isStandalone();
		this.umbrella = null;
		this.parent = profileGeneric.getParent();
		this.otherParents = profileGeneric.getOtherParents();
	}

	public String getDefaultId() {
		return defaultId;
	}

	public void setDefaultId(String defaultId) {
		this.defaultId = defaultId;
	}

	public ProfileType getType() {
		return type;
	}

	public void setType(ProfileType type) {
		this.type = type;
	}

	public String getIndex_id() {
		return index_id;
	}

	public void setIndex_id(String index_id) {
		this.index_id = index_id;
	}

	public String getIndex_name() {
		return index_name;
	}

	public void setIndex_name(String index_name) {
		this.index_name = index_name;
	}

	public String getIndex_shortName() {
		return index_shortName;
	}

	public void setIndex_shortName(String index_shortName) {
		this.index_shortName = index_shortName;
	}

	public String getStatsProfile() {
		return statsProfile;
	}

	public void setStatsProfile(String statsProfile) {
		this.statsProfile = statsProfile;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public boolean isIsUpload() {
		return isUpload;
	}

	public void setIsUpload(boolean isUpload) {
		this.isUpload = isUpload;
	}

	public boolean isStandalone() {
		// Lazily replaces a null flag with true, so this getter can change state; a profile loaded
		// with no value reads as standalone.
		if (this.standalone == null) {
			this.standalone = true;
		}
		return this.standalone;
	}

	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}

	public boolean isReference() {
		// Example: defaultId null gives a default, "-1" gives neither a default nor a reference,
		// and any other value gives a reference.
		return defaultId != null && !defaultId.equals("-1");
	}

	public boolean isDefault() {
		return defaultId == null;
	}

	@JsonIgnore
	public Map<String, Map<String, Object>> getOverrides() {
		// Returns an immutable empty map without storing it, so callers must not add to the result
		// when overrides is null.
		if (overrides == null) {
			return Collections.emptyMap();
		}
		return overrides;
	}

	public void setOverrides(Map<String, Map<String, Object>> overrides) {
		this.overrides = overrides;
	}

	public Umbrella<S> getUmbrella() {
		return umbrella;
	}

	@JsonIgnore
	public Optional<Umbrella<S>> getUmbrellaOptional() {
		return Optional.ofNullable(umbrella);
	}

	public void setUmbrella(Umbrella<S> umbrella) {
		this.umbrella = umbrella;
	}

	public Map<String, Object> getOverride(String id) {
		if (overrides == null) {
			overrides = new HashMap<>();
		}
		// A missing id yields a fresh map that is not added to overrides, so changes to it are
		// lost unless the caller stores it, as the three-argument setOverride does.
		return overrides.getOrDefault(id, new HashMap<>());
	}

	public <Entity extends EntityGeneric> void setOverride(String id, Map<String, Object> override, Class<Entity> clazz) {
		// Defaults ignore the call. A null or empty map removes the entry; otherwise the caller's
		// own map gets the "className" entry and is stored.
		if (defaultId != null) {
			if (overrides == null) {
				overrides = new HashMap<>();
			}
			if (override == null || override.isEmpty()) {
				overrides.remove(id);
			} else {
				override.put("className", clazz.getName());
				overrides.put(id, override);
			}
		}
	}

	public <V> void setOverride(String id, String field, V value) {
		// getOverride has already created overrides if it was null, so the put below cannot fail
		// on null. This path adds no "className", so an entry first created here is not returned
		// by getEntitiesFromOverrides.
		if (defaultId != null) {
			Map<String, Object> override = getOverride(id);
			override.put(field, value);
			overrides.put(id, override);
		}
	}

	public List<? extends ProfileGeneric<String>> getOtherParents() {
		return otherParents;
	}

	public void setOtherParents(List<? extends ProfileGeneric<String>> otherParents) {
		this.otherParents = otherParents;
	}

	public Map<String, Object> getInfo() {
		return info;
	}

	public void setInfo(Map<String, Object> info) {
		this.info = info;
	}

	public ProfileGeneric<String> getParent() {
		return parent;
	}

	public <Profile extends ProfileGeneric<String>> void setParent(Profile parent) {
		this.parent = parent;
	}

	public <Entity> List<String> getEntitiesFromOverrides(Class<Entity> clazz) {
		// Returns the ids whose override "className" equals the given class's name, in the map's
		// iteration order, or an empty list when there are no overrides.
		if (overrides != null) {
			return overrides
					.entrySet()
					.stream()
					.filter(e -> clazz.getName().equals(e.getValue().get("className")))
					.map(Map.Entry::getKey)
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	public <T extends ProfileGeneric<S>> T validate() {
		// Checks index_id first, then index_name, and throws BadRequestException (HTTP 400) on the
		// first null or empty value; otherwise returns this, cast unchecked to the caller's chosen
		// type.
		if (getIndex_id() == null || getIndex_id().isEmpty()) {
			throw new BadRequestException("index_id cannot be null or empty");
		} else {
			if (getIndex_name() == null || getIndex_name().isEmpty()) {
				throw new BadRequestException("index_name cannot be null or empty");
			}
		}
		return (T) this;
	}

	@Override
	public boolean isOwnedBy(ProfileGeneric<?> profileGeneric) {
		// Ownership means identical ids; the argument's id is the receiver of equals.
		return profileGeneric.getId().equals(getId());
	}

	@Override
	public boolean canModifyChildren() {
		return !isReference();
	}
}
