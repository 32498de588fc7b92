/*
 * Rewrites the response bodies of Translatable methods in the two generic controllers so that
 * string fields show their values for the requested locale. The locale is read from LocaleContext,
 * which the interceptor fills from the locale parameter earlier in the same request. A null or
 * blank locale leaves the body as it is. Translation walks the body recursively through entities
 * and their children, lists, and the four ManageProfiles groups, and replaces field values in
 * place from each entity's translations map.
 */
package eu.bratavex.uoamonitorservice.handlers;

import eu.bratavex.uoamonitorservice.annotations.Translatable;
import eu.bratavex.uoamonitorservice.controllers.EntityGenericController;
import eu.bratavex.uoamonitorservice.controllers.ProfileGenericController;
import eu.bratavex.uoamonitorservice.dto.ManageProfiles;
import eu.bratavex.uoamonitorservice.generics.EntityGeneric;
import eu.bratavex.uoamonitorservice.service.LocaleContext;
import eu.bratavex.uoamonitorservice.utils.ReflectionUtils;

import java.util.List;
import java.util.Map;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice(
		assignableTypes = {
				EntityGenericController.class,
				ProfileGenericController.class
		}
)
public class TranslationAdvice implements
		ResponseBodyAdvice<Object>
{
	private final LocaleContext localeContext;

	public TranslationAdvice(LocaleContext localeContext) {
		this.localeContext = localeContext;
	}

	@Override
	public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
		return returnType.hasMethodAnnotation(Translatable.class);
	}

	@Override
	public Object beforeBodyWrite(
			@Nullable Object body,
			MethodParameter returnType,
			MediaType selectedContentType,
			Class<? extends HttpMessageConverter<?>> selectedConverterType,
			ServerHttpRequest request,
			ServerHttpResponse response) {

		// A null body is returned unchanged, so the translation walk never sees null at the top
		// level.
		if (body == null) return null;

		String locale = localeContext.getLocale();
		if (locale == null || locale.isBlank())
			return body;
		applyTranslations(body, locale);
		return body;
	}

	private void applyTranslations(Object body, String locale) {
		// An entity is translated first, then every child returned for each of its children
		// fields, to any depth. A body that matches none of the three branches is left
		// untranslated.
		if (body instanceof EntityGeneric entity) {
			applyTranslationsToEntity(entity, locale);
			entity.getChildrenFields().forEach(field ->
					entity.getChildren(field).forEach(child ->
							applyTranslations(child, locale)
					));
		} else if (body instanceof List<?> list) {
			list.forEach(item -> applyTranslations(item, locale));
		} else if (body instanceof ManageProfiles<?> mp) {
			// Each of the four groups is handled again by this method, so a list group goes
			// through the List branch item by item.
			applyTranslations(mp.getTemplates(), locale);
			applyTranslations(mp.getStandalone(), locale);
			applyTranslations(mp.getDependent(), locale);
			applyTranslations(mp.getUmbrella(), locale);
		}
	}


	private void applyTranslationsToEntity(EntityGeneric entity, String locale) {
		Map<String, Map<String, String>> allTranslations = entity.getTranslations();
		if (allTranslations == null || allTranslations.isEmpty())
			return;

		// Translations are keyed by locale and then by field name. For example, with locale "en"
		// and a map en -> {name -> "Title"}, the entity's name field becomes "Title".
		Map<String, String> localeTranslations = allTranslations.get(locale);
		if (localeTranslations == null || localeTranslations.isEmpty())
			return;

		localeTranslations.forEach((fieldName, translatedValue) -> {
			try {
				Object current = ReflectionUtils.getField(entity, fieldName);
				// Only fields that currently hold a String are overwritten, so a null or
				// non-string field keeps its value. Any exception from reading or writing the
				// field is swallowed, so one unknown field name does not stop the rest.
				if (current instanceof String)
					ReflectionUtils.setField(entity, fieldName, translatedValue);
			} catch (Exception e) {/*ignore*/}
		});
	}
}
