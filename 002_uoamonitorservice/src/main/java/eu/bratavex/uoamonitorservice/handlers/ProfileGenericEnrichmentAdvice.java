/*
 * Rewrites response bodies of @Enrichable methods on ProfileGenericController when the request
 * query contains the exact pair enrich=true. A single profile, a list holding only profiles, or a
 * ManageProfiles whose four lists hold only profiles goes to ProfileEnricher. Any other body, or a
 * request without the flag, is returned unchanged.
 */
package eu.bratavex.uoamonitorservice.handlers;

import eu.bratavex.uoamonitorservice.annotations.Enrichable;
import eu.bratavex.uoamonitorservice.controllers.ProfileGenericController;
import eu.bratavex.uoamonitorservice.dto.ManageProfiles;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
import eu.bratavex.uoamonitorservice.utils.ProfileEnricher;

import java.util.Arrays;
import java.util.List;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice(assignableTypes = ProfileGenericController.class)
public class ProfileGenericEnrichmentAdvice implements ResponseBodyAdvice<Object> {
	private final ProfileEnricher enricher;

	public ProfileGenericEnrichmentAdvice(ProfileEnricher enricher) {
		this.enricher = enricher;
	}

	@Override
	public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
		// Decides per handler method; only methods carrying @Enrichable reach beforeBodyWrite.
		return returnType.hasMethodAnnotation(Enrichable.class);
	}

	@Override
	public Object beforeBodyWrite(@Nullable Object body,
								  MethodParameter returnType,
								  MediaType selectedContentType,
								  Class<? extends HttpMessageConverter<?>> selectedConverterType,
								  ServerHttpRequest request,
								  ServerHttpResponse response) {
		if (body == null) {
			return null;
		}

		String query = request.getURI().getQuery();
		// Matches whole query parameters only. Example: "a=1&enrich=true" enriches, but
		// "enrich=True" or "enrich=true2" does not.
		boolean enrich = query != null && Arrays.asList(query.split("&")).contains("enrich=true");
		if (!enrich) {
			return body;
		}

		if (body instanceof ProfileGeneric<?> profile) {
			return enricher.enrich(profile);
		}

		if (body instanceof List<?> list && isProfileGenericList(list)) {
			@SuppressWarnings("unchecked")
			List<? extends ProfileGeneric<?>> profiles = (List<? extends ProfileGeneric<?>>) list;
			return enricher.enrich(profiles);
		}

		if (body instanceof ManageProfiles<?> manageProfiles && isManageProfilesOfProfileGeneric(manageProfiles)) {
			return enricher.enrich(manageProfiles);
		}

		return body;
	}

	private boolean isProfileGenericList(List<?> list) {
		// An empty list counts as a profile list, so it is still passed to the enricher.
		return list.isEmpty() || list.stream().allMatch(item -> item instanceof ProfileGeneric);
	}

	private boolean isManageProfilesOfProfileGeneric(ManageProfiles<?> manageProfiles) {
		return areProfiles(manageProfiles.getTemplates()) &&
				areProfiles(manageProfiles.getStandalone()) &&
				areProfiles(manageProfiles.getDependent()) &&
				areProfiles(manageProfiles.getUmbrella());
	}

	private boolean areProfiles(List<?> list) {
		// A null or empty group passes the check, so a ManageProfiles with missing groups is still
		// enriched.
		return list == null || list.isEmpty() || list.stream().allMatch(item -> item instanceof ProfileGeneric);
	}
}
