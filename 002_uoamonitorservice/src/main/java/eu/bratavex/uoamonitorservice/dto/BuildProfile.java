package eu.bratavex.uoamonitorservice.dto;

import java.util.List;
import java.util.Map;

/**
 * A request to build profiles: one profile, or with multiBuild one per row of indexFields, each
 * optionally copying the tree of the profile copyId and joining the umbrella of parent.
 */
public class BuildProfile<Profile> extends ProfileOptions {
	private Profile profile;
	/**
	 * A null copyId means no tree is copied.
	 */
	private String copyId;
	private String parent;
	/**
	 * When false, only profile is built.
	 */
	private boolean multiBuild = false;
	/**
	 * One row per profile to build, mapping a field name to its value.
	 */
	private List<Map<String, String>> indexFields;

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public String getCopyId() {
		return copyId;
	}

	public void setCopyId(String copyId) {
		this.copyId = copyId;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public boolean isMultiBuild() {
		return multiBuild;
	}

	public void setMultiBuild(boolean multiBuild) {
		this.multiBuild = multiBuild;
	}

	public List<Map<String, String>> getIndexFields() {
		return indexFields;
	}

	public void setIndexFields(List<Map<String, String>> indexFields) {
		this.indexFields = indexFields;
	}
}
