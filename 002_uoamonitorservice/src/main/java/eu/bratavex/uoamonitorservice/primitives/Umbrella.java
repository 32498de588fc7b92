package eu.bratavex.uoamonitorservice.primitives;

import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
import eu.bratavex.uoamonitorservice.service.ProfileService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The profiles grouped under an umbrella profile: the types in their order and, for each type, the
 * children in their order. A stored umbrella holds the children's ids. Each change answers false
 * when it does not apply.
 */
public class Umbrella<T> {
	/**
	 * addType and removeType keep types and the keys of children in step; each setter replaces
	 * only one of the two.
	 */
	private List<ProfileType> types = new ArrayList<>();
	private Map<ProfileType, List<T>> children = new HashMap<>();

	public List<ProfileType> getTypes() {
		return types;
	}

	public void setTypes(List<ProfileType> types) {
		this.types = types;
	}

	public Map<ProfileType, List<T>> getChildren() {
		return children;
	}

	public void setChildren(Map<ProfileType, List<T>> children) {
		this.children = children;
	}

	/**
	 * A type that is already there stays as it is.
	 */
	public boolean addType(ProfileType type) {
		// Only null is refused; a type that is already there still answers true.
		if (type == null) {
			return false;
		}
		if (!types.contains(type)) {
			types.add(type);
			children.put(type, new ArrayList<>());
		}
		return true;
	}

	public boolean removeType(ProfileType type) {
		if (!types.remove(type)) {
			return false;
		}
		children.remove(type);
		return true;
	}

	public boolean addChild(ProfileType type, T child) {
		List<T> list = children.get(type);
		// A child goes only under a listed type that has a list, and only once per type; whether
		// the same child sits under another type is not checked.
		if (!types.contains(type) || list == null || list.contains(child)) {
			return false;
		}
		list.add(child);
		return true;
	}

	public boolean removeChild(ProfileType type, T child) {
		List<T> list = children.get(type);
		return list != null && list.remove(child);
	}

	/**
	 * The same types in a new order.
	 */
	public boolean update(List<ProfileType> types) {
		if (types == null || !sameElements(this.types, types)) {
			return false;
		}
		// Stores a copy, so later changes to the caller's list do not reach the umbrella.
		this.types = new ArrayList<>(types);
		return true;
	}

	/**
	 * The same children of a type in a new order.
	 */
	public boolean update(ProfileType type, List<T> children) {
		List<T> list = this.children.get(type);
		if (list == null || children == null || !sameElements(list, children)) {
			return false;
		}
		this.children.put(type, new ArrayList<>(children));
		return true;
	}

	/**
	 * Same size and same set of elements: [a, b] matches [b, a], but [a, a] does not match [a, b].
	 */
	private static <E> boolean sameElements(List<E> current, List<E> updated) {
		return current.size() == updated.size() && new HashSet<>(current).equals(new HashSet<>(updated));
	}

	/**
	 * The umbrella with its children's ids resolved to the profiles.
	 */
	public static <Profile extends ProfileGeneric<String>> Umbrella<Profile> convert(Umbrella<String> umbrella, ProfileService<Profile, ?> service) {
		if (umbrella == null) {
			return null;
		}
		Umbrella<Profile> converted = new Umbrella<>();
		// The converted umbrella shares its types list with the source. Each child id is replaced
		// by what service.find returns for it, in the same order.
		converted.setTypes(umbrella.getTypes());
		umbrella.getChildren().forEach((type, ids) ->
				converted.getChildren().put(type, ids.stream().map(service::find).collect(Collectors.toList())));
		return converted;
	}
}
