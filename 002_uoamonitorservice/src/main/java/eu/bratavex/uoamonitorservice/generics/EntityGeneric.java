package eu.bratavex.uoamonitorservice.generics;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eu.bratavex.uoamonitorservice.annotations.Indexed;
import eu.bratavex.uoamonitorservice.annotations.Overridable;
import eu.bratavex.uoamonitorservice.annotations.Unmodifiable;
import eu.bratavex.uoamonitorservice.common.Void;
import eu.bratavex.uoamonitorservice.primitives.Visibility;
import eu.bratavex.uoamonitorservice.utils.GenericAccessor;
import eu.bratavex.uoamonitorservice.utils.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.data.annotation.Transient;

/**
 * Base of every entity of the schema. parentId is the id of the profile that owns the entity; a
 * reference profile changes the entities of its template through its overrides, keyed by entity id.
 */
public class EntityGeneric extends Void {
	@Indexed protected String id;
	@Unmodifiable protected String parentId;
	@Indexed protected String alias;
	@Overridable protected String name;
	/**
	 * New entities are private unless set. The field is overridable, so a reference profile can
	 * change it.
	 */
	@Overridable protected Visibility visibility = Visibility.PRIVATE;
	/**
	 * Locale, then field name, then the translated text.
	 */
	protected Map<String, Map<String, String>> translations;

	/**
	 * True when the reference profile it was read through overrides a restorable field of it.
	 */
	@Transient
	protected boolean restorable = false;

	public EntityGeneric() {
	}

	/**
	 * The translations map is shared with the source, not copied.
	 */
	public EntityGeneric(EntityGeneric entity) {
		this.id = entity.getId();
		this.parentId = entity.getParentId();
		this.alias = entity.getAlias();
		this.name = entity.getName();
		this.visibility = entity.getVisibility();
		this.translations = entity.getTranslations();
		this.restorable = entity.isRestorable();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}

	public Map<String, Map<String, String>> getTranslations() {
		return translations;
	}

	public void setTranslations(Map<String, Map<String, String>> translations) {
		this.translations = translations;
	}

	public boolean isRestorable() {
		return restorable;
	}

	/**
	 * A full class declares its children fields again, so the names are made distinct.
	 */
	@JsonIgnore
	public List<String> getChildrenFields() {
		// Example: a full class with "sections" declared twice gives ["sections"].
		return GenericAccessor.getChildrenFields(getClass()).stream().distinct().toList();
	}

	public boolean isChildrenField(String field) {
		return getChildrenFields().contains(field);
	}

	public List<?> getChildren(String field) {
		// The cast fails if the field does not hold a list. The result is null if the field is
		// unset.
		return (List<?>) ReflectionUtils.getField(this, field);
	}

	public void setChildren(String field, List<?> children) {
		ReflectionUtils.setField(this, field, children);
	}

	public void addChild(String field, String id) {
		// The list is copied first so an unmodifiable list can still grow. The field must not be
		// null, or the copy throws.
		List<Object> children = new ArrayList<>(getChildren(field));
		children.add(id);
		setChildren(field, children);
	}

	public void removeChild(String field, String id) {
		List<Object> children = new ArrayList<>(getChildren(field));
		// id is a String, so remove(Object) is chosen, not remove by index. Only the first match
		// goes.
		children.remove(id);
		setChildren(field, children);
	}

	public boolean isOwnedBy(ProfileGeneric<?> profile) {
		// If both ids are null, the entity counts as owned.
		return Objects.equals(profile.getId(), parentId);
	}

	/**
	 * True here. Subclasses may return otherwise.
	 */
	public boolean canModifyChildren() {
		return true;
	}

	/**
	 * Applies the profile's override of this entity onto it.
	 */
	public void override(ProfileGeneric<?> profile) {
		Map<String, Object> override = profile.getOverride(id);
		override.forEach((field, value) -> {
			// className is never written onto the entity.
			if (!field.equals("className")) {
				ReflectionUtils.setField(this, field, value);
			}
		});
		List<String> restorableFields = GenericAccessor.getRestorableFields(getClass());
		// This is recomputed on every call, so it goes back to false when no overridden key is a
		// restorable field.
		restorable = override.keySet().stream().anyMatch(restorableFields::contains);
	}

	/**
	 * The values of this entity that a profile must keep as its override of the existing entity:
	 * the overridable fields that differ from it and the fields already overridden.
	 */
	public Map<String, Object> override(EntityGeneric existing, Collection<String> keys) {
		// The result is a new map, and this entity is not changed.
		Map<String, Object> override = new HashMap<>();
		for (Field field : GenericAccessor.getOverridableFields(getClass())) {
			Object value = ReflectionUtils.getField(this, field.getName());
			// Two nulls count as equal, so they add nothing.
			if (!Objects.equals(value, ReflectionUtils.getField(existing, field.getName()))) {
				override.put(field.getName(), value);
			}
		}
		// Keys already overridden keep their current value even when it now equals the existing
		// one. Example: name "A" on both sides, with name in keys, still gives {name: "A"}.
		keys.stream().filter(key -> !key.equals("className")).forEach(key -> override.put(key, ReflectionUtils.getField(this, key)));
		return override;
	}
}
