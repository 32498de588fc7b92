package eu.bratavex.uoamonitorservice.dto;

import eu.bratavex.uoamonitorservice.primitives.Action;
import eu.bratavex.uoamonitorservice.primitives.ProfileType;

import java.util.List;

/**
 * One change of an umbrella: add or remove a type or a child, or update the order of the types or
 * of the children of a type.
 */
public class UpdateUmbrella {
	private ProfileType type;
	private Action action;
	private String child;
	/**
	 * The new order of the children of type.
	 */
	private List<String> children;
	/**
	 * The new order of the types.
	 */
	private List<ProfileType> types;

	public UpdateUmbrella() {
	}

	/**
	 * For adding or removing a single child. children and types stay null.
	 */
	public UpdateUmbrella(ProfileType type, Action action, String child) {
		this.type = type;
		this.action = action;
		this.child = child;
	}

	public ProfileType getType() {
		return type;
	}

	public void setType(ProfileType type) {
		this.type = type;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public String getChild() {
		return child;
	}

	public void setChild(String child) {
		this.child = child;
	}

	public List<String> getChildren() {
		return children;
	}

	public void setChildren(List<String> children) {
		this.children = children;
	}

	public List<ProfileType> getTypes() {
		return types;
	}

	public void setTypes(List<ProfileType> types) {
		this.types = types;
	}
}
