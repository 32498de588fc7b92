/*
 * Holds one request's resolution settings: whether to resolve indicator paths, and the query
 * parameters to use as filters. Request scope gives each HTTP request its own copy.
 */
package eu.bratavex.uoamonitorservice.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.annotation.RequestScope;

@Component
@RequestScope
public class IndicatorResolveContext {

	private boolean resolve = false;

	private Map<String, Object> filters = Collections.emptyMap();

	public boolean isResolve() {
		return resolve;
	}

	public void setResolve(boolean resolve) {
		this.resolve = resolve;
	}

	public Map<String, Object> getFilters() {
		return filters;
	}

	/**
	 * Skips the "resolve" switch itself and stores a single value as a String, several as a list:
	 * ?year=2020&type=a&type=b gives {year="2020", type=[a, b]}.
	 */
	public void setFilters(MultiValueMap<String, String> params) {
		this.filters = new HashMap<>();
		params.forEach((key, values) -> {
			if ("resolve".equals(key)) {
				return;
			}
			if (values.size() == 1) {
				filters.put(key, values.get(0));
			} else {
				filters.put(key, values);
			}
		});
	}

	public boolean hasFilters() {
		return !filters.isEmpty();
	}
}
