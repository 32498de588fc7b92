package eu.bratavex.uoamonitorservice.service;

import eu.bratavex.uoamonitorservice.generics.IndicatorPathGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IndicatorPathResolverService {

	private static final Logger log = LogManager.getLogger(IndicatorPathResolverService.class);

	private static final String PREFIX = "((__";
	private static final String SUFFIX = "__))";

	private static final Pattern YEAR_OFFSET_PATTERN = Pattern.compile("^current\\s*([+-])\\s*(\\d+)$");

	private static final Pattern YEAR_OFFSET_START_KEY = Pattern.compile("^year_offset_start_(\\d+)$");
	private static final Pattern YEAR_OFFSET_END_KEY = Pattern.compile("^year_offset_end_(\\d+)$");

	private final IndicatorResolveContext resolveContext;
	private final IndicatorFilterService filterService;

	@Autowired
	public IndicatorPathResolverService(IndicatorResolveContext resolveContext, IndicatorFilterService filterService) {
		this.resolveContext = resolveContext;
		this.filterService = filterService;
	}

	/**
	 * Returns null when resolving was not requested for this request or the path has no URL;
	 * otherwise one view, or two when the chart declares a stacking mode.
	 */
	public List<IndicatorResolveResult> resolve(ProfileGeneric<?> stakeholder, IndicatorPathGeneric ip) {
		if (!resolveContext.isResolve()) {
			return null;
		}

		if (ip.getUrl() == null) {
			return null;
		}

		// Index values are substituted before filters and parameters, so a placeholder introduced
		// by a parameter value is not expanded by this pass.
		String workingStr = applyIndexValues(stakeholder, ip);

		// Apply filters only for stats-tool indicators that have a stored chart
		// object.
		// For other indicators, substituteParameters will use the defaults stored in
		// the IndicatorPath parameters.
		int filtersApplied = 0;
		List<String> subtitleParts = new ArrayList<>();
		Map<String, Object> filters = resolveContext.getFilters();
		if (!filters.isEmpty() && "stats-tool".equals(ip.getSource()) && ip.getChartObject() != null) {
			IndicatorFilterService.FilterResult fr = filterService.applyFilters(workingStr, filters, ip.getParameters());
			workingStr = fr.chartObjectJson();
			filtersApplied = fr.filtersApplied();
			subtitleParts.addAll(fr.subtitleParts());
		}

		List<IndicatorResolveResult> results = new ArrayList<>();
		// URL-only paths never get stacking views, since there is no chart JSON to inspect or
		// rewrite.
		String stackingMode = ip.getChartObject() != null ? filterService.detectStackingMode(workingStr) : null;
		if (stackingMode == null) {
			// No stacking field present — include once without a name
			results.add(buildView(null, workingStr, ip, filters, subtitleParts, filtersApplied));
		} else {
			// Include a "normal" (non-stacked) view and a "percent" view
			String alternateMode = "normal".equals(stackingMode) ? "percent" : "normal";

			// Current view first (name = current stacking mode)
			results.add(buildView(stackingMode, workingStr, ip, filters, subtitleParts, filtersApplied));

			// Alternate view second (name = opposite stacking mode)
			String altStr = filterService.applyStackingMode(workingStr, alternateMode);
			// Both views share the same filter count and subtitle parts, so the alternate view
			// differs only in its stacking setting.
			results.add(buildView(alternateMode, altStr, ip, filters, subtitleParts, filtersApplied));
		}
		return results;
	}

	/**
	 * Builds a single resolved view: substitutes parameters then encodes.
	 */
	private IndicatorResolveResult buildView(String name, String workingStr, IndicatorPathGeneric ip,
			Map<String, Object> filters, List<String> subtitleParts, int filtersApplied) {
		// Parameters are substituted per view, after any stacking rewrite, so both views get the
		// same placeholder values.
		String resolved = substituteParameters(workingStr, ip.getParameters(), filters, subtitleParts);

		String creditResolvedUrl = null;
		if (ip.getChartObject() != null) {
			String creditJson = filterService.addCredits(resolved);
			if (creditJson != null) {
				// The credit URL is built from the already substituted JSON, so it carries the
				// same years and subtitle as the main URL.
				creditResolvedUrl = ip.getUrl() + URLEncoder.encode(creditJson, StandardCharsets.UTF_8);
			}
		}

		// Without a chart object the URL template already had encoded values placed into it, so it
		// is returned as is rather than encoded again.
		String resolvedUrl = (ip.getChartObject() != null)
				? ip.getUrl() + URLEncoder.encode(resolved, StandardCharsets.UTF_8)
				: resolved;

		return new IndicatorResolveResult(name, resolvedUrl, creditResolvedUrl, filtersApplied);
	}

	private String applyIndexValues(ProfileGeneric<?> stakeholder, IndicatorPathGeneric ip) {
		boolean hasChartObject = ip.getChartObject() != null;
		String working = hasChartObject ? ip.getChartObject() : ip.getUrl();

		// statsProfile precedence: the indicator's configured statsProfile overrides
		// the stakeholder's statsProfile.
		Map<String, Object> params = ip.getParameters();
		// An indicator statsProfile of any non-null value wins, even an empty string; only when
		// both are absent does the profile become empty.
		String statsProfile = (params != null && params.get("statsProfile") != null)
				? params.get("statsProfile").toString()
				: (stakeholder.getStatsProfile() != null ? stakeholder.getStatsProfile() : "");

		if (hasChartObject) {
			// chartObject JSON is not URL-encoded here; encoding happens once for the
			// whole JSON in buildView (avoids mixing pre-encoded and raw substituted values).
			working = replace(working, "profile", statsProfile);
			working = replace(working, "index_id", nvl(stakeholder.getIndex_id()));
			working = replace(working, "index_shortName", nvl(stakeholder.getIndex_shortName()));
			working = replace(working, "index_name", nvl(stakeholder.getIndex_name()));
		} else {
			// Null or empty values become an empty string here, the same result nvl gives in the
			// chart branch.
			working = replace(working, "profile", encode(statsProfile));
			working = replace(working, "index_id", encode(stakeholder.getIndex_id()));
			working = replace(working, "index_shortName", encode(stakeholder.getIndex_shortName()));
			working = replace(working, "index_name", encode(stakeholder.getIndex_name()));
		}
		return working;
	}

	private String substituteParameters(String workingStr, Map<String, Object> params,
			Map<String, Object> filters, List<String> subtitleParts) {
		if (params == null || params.isEmpty()) {
			return workingStr;
		}

		// A user-supplied filter year replaces the configured one only when it
		// narrows the range: the later start year and the earlier end year win.
		String resolvedStartYear = null;
		String resolvedEndYear = null;
		// Years are compared as strings, which orders correctly only while both sides have the
		// same number of digits: "2020" vs "2019" works, "999" vs "2019" does not.
		if (params.containsKey("start_year") && params.get("start_year") != null) {
			resolvedStartYear = resolveYearAlias("start_year", params.get("start_year").toString());
			if (filters.containsKey("start_year")) {
				String filterYear = filters.get("start_year").toString();
				// Example: configured 2015, filter 2018 gives 2018; filter 2012 keeps 2015.
				if (resolvedStartYear.compareTo(filterYear) < 0) {
					resolvedStartYear = filterYear;
				}
			}
		}
		if (params.containsKey("end_year") && params.get("end_year") != null) {
			resolvedEndYear = resolveYearAlias("end_year", params.get("end_year").toString());
			if (filters.containsKey("end_year")) {
				String filterYear = filters.get("end_year").toString();
				if (resolvedEndYear.compareTo(filterYear) > 0) {
					resolvedEndYear = filterYear;
				}
			}
		}

		// Entry order follows the map's iteration order; a value containing another placeholder is
		// only expanded if that key comes later.
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue() != null ? entry.getValue().toString() : "";

			// start_year / end_year use the active (possibly dynamic, user-overridden)
			// value
			if ("start_year".equals(key)) {
				if (resolvedStartYear == null) {
					// start_year has no configured value - leave placeholder unreplaced
					continue;
				}
				value = resolvedStartYear;
			} else if ("end_year".equals(key)) {
				if (resolvedEndYear == null) {
					// end_year has no configured value - leave placeholder unreplaced
					continue;
				}
				value = resolvedEndYear;
			} else {
				Matcher startM = YEAR_OFFSET_START_KEY.matcher(key);
				Matcher endM = YEAR_OFFSET_END_KEY.matcher(key);
				// Offset keys follow the resolved start or end year, e.g. start 2018 with
				// year_offset_start_1 = "-2" gives 2016; a non-numeric offset counts as 0. If the
				// start year is not numeric, parseInt throws out of resolve.
				if (startM.matches() && resolvedStartYear != null) {
					int offset = 0;
					try {
						offset = Integer.parseInt(value);
					} catch (NumberFormatException ignored) {
					}
					value = String.valueOf(Integer.parseInt(resolvedStartYear) + offset);
				} else if (endM.matches() && resolvedEndYear != null) {
					int offset = 0;
					try {
						offset = Integer.parseInt(value);
					} catch (NumberFormatException ignored) {
					}
					value = String.valueOf(Integer.parseInt(resolvedEndYear) + offset);
				} else {
					// Keys without a resolved year, including offset keys, fall through here and
					// are left unchanged.
					value = resolveYearAlias(key, value);
				}
			}

			// Auto-append filter label to subtitle placeholder when filters were applied
			if ("subtitle".equals(key) && !subtitleParts.isEmpty()) {
				// Example: subtitle "Publications" with parts [A, B] becomes "Publications -
				// Active filters: (A, B)".
				String filterText = "Active filters: (" + String.join(", ", subtitleParts) + ")";
				value = value.isEmpty() ? filterText : value + " - " + filterText;
			}

			workingStr = workingStr.replace(PREFIX + key + SUFFIX, value);
		}
		return workingStr;
	}

	/**
	 * Resolves a year value that may be an alias relative to the current year.
	 * Supported values for start_year / end_year only:
	 *   "current"      -> the number of the current year
	 *   "current-N"    -> current year minus N
	 *   "current+N"    -> current year plus N
	 * Plain numbers are returned trimmed; any other value (or a key that is not
	 * start_year/end_year) is returned unchanged.
	 */
	private String resolveYearAlias(String key, String value) {
		if (!"start_year".equals(key) && !"end_year".equals(key)) {
			return value;
		}
		if (value == null || value.isBlank()) {
			return value;
		}
		// The current year is read on every call, so "current" aliases change at the turn of the
		// year without a restart.
		String trimmed = value.trim().toLowerCase();
		int currentYear = LocalDate.now().getYear();
		if (trimmed.matches("\\d+")) {
			return trimmed;
		} else if ("current".equals(trimmed)) {
			return String.valueOf(currentYear);
		}
		Matcher m = YEAR_OFFSET_PATTERN.matcher(trimmed);
		if (m.matches()) {
			int offset = Integer.parseInt(m.group(2));
			// Example in 2024: "current-3" gives 2021, "current + 1" gives 2025; spaces around the
			// sign are accepted.
			return String.valueOf("+".equals(m.group(1)) ? currentYear + offset : currentYear - offset);
		}
		// Unmatched values are returned untrimmed and in their original case.
		return value;
	}

	private String replace(String str, String key, String value) {
		if (str == null) {
			return null;
		}
		// A null value removes the placeholder rather than writing "null" into the result.
		return str.replace(PREFIX + key + SUFFIX, value != null ? value : "");
	}

	private String encode(String value) {
		return (value == null || value.isEmpty()) ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private String nvl(String value) {
		return value != null ? value : "";
	}
}
