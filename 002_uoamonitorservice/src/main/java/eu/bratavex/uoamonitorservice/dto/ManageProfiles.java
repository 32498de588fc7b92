/*
 * Holds four profile lists, grouped as templates, standalone, dependent and umbrella, and is
 * returned as one response body. ProfileGenericEnrichmentAdvice checks that every list holds only
 * profiles before it enriches the whole object.
 */
package eu.bratavex.uoamonitorservice.dto;

import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;

import java.util.List;

public class ManageProfiles<Profile extends ProfileGeneric<String>> {
	List<Profile> templates;
	List<Profile> standalone;
	List<Profile> dependent;
	List<Profile> umbrella;

	public List<Profile> getTemplates() {
		return templates;
	}

	/**
	 * Accepts a list of any profile type and stores it with an unchecked cast to the class's type
	 * parameter, so element types are not verified here. The other three setters work the same
	 * way.
	 */
	public void setTemplates(List<? extends ProfileGeneric<?>> templates) {
		this.templates = (List<Profile>) templates;
	}

	public List<Profile> getStandalone() {
		return standalone;
	}

	public void setStandalone(List<? extends ProfileGeneric<?>> standalone) {
		this.standalone = (List<Profile>) standalone;
	}

	public List<Profile> getDependent() {
		return dependent;
	}

	public void setDependent(List<? extends ProfileGeneric<?>> dependent) {
		this.dependent = (List<Profile>) dependent;
	}

	public List<Profile> getUmbrella() {
		return umbrella;
	}

	public void setUmbrella(List<? extends ProfileGeneric<?>> umbrella) {
		this.umbrella = (List<Profile>) umbrella;
	}
}
