/*
 * Runs profiles through each ProfileInfoProvider bean in the order that
 * ObjectProvider.orderedStream gives, each provider taking the list the previous one returned.
 * With no providers the input list comes back unchanged. The single-profile and ManageProfiles
 * forms both go through the list form.
 */
package eu.bratavex.uoamonitorservice.utils;

import eu.bratavex.uoamonitorservice.dto.ManageProfiles;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileInfoProvider;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Passes profiles through the ProfileInfoProvider beans of the context, in their order. Without
 * providers the profiles stay as they are.
 */
@Component
public class ProfileEnricher {

	private final ObjectProvider<ProfileInfoProvider> providers;

	public ProfileEnricher(ObjectProvider<ProfileInfoProvider> providers) {
		this.providers = providers;
	}

	public ProfileGeneric<?> enrich(ProfileGeneric<?> profile) {
		// List.of rejects null, so a null profile throws NullPointerException here.
		return enrich(List.of(profile)).get(0);
	}

	public List<? extends ProfileGeneric<?>> enrich(List<? extends ProfileGeneric<?>> profiles) {
		List<? extends ProfileGeneric<?>> enriched = profiles;
		for (ProfileInfoProvider provider : providers.orderedStream().toList()) {
			enriched = provider.provide(enriched);
		}
		return enriched;
	}

	public ManageProfiles<?> enrich(ManageProfiles<?> manageProfiles) {
		// Each of the four groups is replaced by the list the providers return.
		manageProfiles.setTemplates(enrich(manageProfiles.getTemplates()));
		manageProfiles.setStandalone(enrich(manageProfiles.getStandalone()));
		manageProfiles.setDependent(enrich(manageProfiles.getDependent()));
		manageProfiles.setUmbrella(enrich(manageProfiles.getUmbrella()));
		return manageProfiles;
	}
}
