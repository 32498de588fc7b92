package eu.bratavex.uoamonitorservice.service;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * The locale that the request asks its answer to be translated to; null for none.
 */
@Component
@RequestScope
public class LocaleContext {

	/**
	 * Request scoped: each HTTP request gets a new instance, and its locale starts as null.
	 */
	private String locale;

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
