/*
 * Prepares per-request context for annotated controller methods before they run. For handlers
 * marked Resolvable or Filterable, it stores the boolean resolve query parameter in the shared
 * IndicatorResolveContext. For Filterable handlers with resolve on, it also stores every request
 * parameter as filters. For Translatable handlers, it stores the locale parameter in
 * LocaleContext. preHandle returns true in every case, so it never stops a request.
 */
package eu.bratavex.uoamonitorservice.handlers;

import eu.bratavex.uoamonitorservice.annotations.Filterable;
import eu.bratavex.uoamonitorservice.annotations.Resolvable;
import eu.bratavex.uoamonitorservice.annotations.Translatable;
import eu.bratavex.uoamonitorservice.service.IndicatorResolveContext;
import eu.bratavex.uoamonitorservice.service.LocaleContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class ResolveContextInterceptor implements HandlerInterceptor {

	private final IndicatorResolveContext resolveContext;
	private final LocaleContext localeContext;

	public ResolveContextInterceptor(IndicatorResolveContext resolveContext,
									 LocaleContext localeContext) {
		this.resolveContext = resolveContext;
		this.localeContext = localeContext;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {

		// Only HandlerMethod handlers carry method annotations; any other handler passes through
		// with no context set.
		if (handler instanceof HandlerMethod method) {
			if (method.hasMethodAnnotation(Resolvable.class) ||
					method.hasMethodAnnotation(Filterable.class)) {

				// parseBoolean gives false for a missing parameter or any value other than "true"
				// in any case, so resolve=yes gives false.
				boolean resolve = Boolean.parseBoolean(request.getParameter("resolve"));
				resolveContext.setResolve(resolve);

				if (method.hasMethodAnnotation(Filterable.class) && resolve) {
					// The filters hold every parameter of the request, including resolve and
					// locale themselves.
					resolveContext.setFilters(toMultiValueMap(request.getParameterMap()));
				}
			}
			if (method.hasMethodAnnotation(Translatable.class)) {
				localeContext.setLocale(request.getParameter("locale"));
			}
		}

		return true;
	}

	private MultiValueMap<String, String> toMultiValueMap(Map<String, String[]> paramMap) {
		MultiValueMap<String, String> result = new LinkedMultiValueMap<>();
		// Each key keeps its values in their original order, so ?x=a&x=b becomes one entry x ->
		// [a, b].
		paramMap.forEach((key, values) -> result.addAll(key, Arrays.asList(values)));
		return result;
	}
}
