package eu.bratavex.uoamonitorservice.service;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * IndicatorFilterService — applies filter configurations to indicator {@code chartObject}
 * JSONs by modifying the JSON in-memory.
 *
 * <p><strong>Implemented filter types:</strong>
 * <ul>
 *   <li>{@code start_year} / {@code end_year} — adds or replaces year range filters
 *   <li>{@code fundingL0} — adds funding level 0 filters
 *   <li>{@code foslvl1} / {@code foslvl2} — builds OR-filters for Field of Science levels
 *   <li>{@code co-funded} — adds "> 1" funder count filter ("<= 1" for false)
 *   <li>{@code publicly-funded} — adds publicly_funded boolean filter
 *   <li>{@code oecd_accession_partner} / {@code oecd_member} — sets boolean filter value
 *   <li>{@code refereed} — sets peer-reviewed filter value
 *   <li>{@code region} / {@code income_group} / {@code lending_category} — sets geography filter
 * </ul>
 */
@Service
public class IndicatorFilterService {

  private static final Logger log = LogManager.getLogger(IndicatorFilterService.class);

  // ═══════════════════════════════════════════════════════════════════════════
  // FILTERED_FIELDS: lookup table of filterable fields.
  //
  // Structure: filterType → {table → field_path}
  //
  // Special table name "result" covers all specific result sub-types
  // (publication, software, dataset, other). When the actual table is one of those
  // sub-types, the "result" prefix in the field path is replaced with the sub-type name.
  // ═══════════════════════════════════════════════════════════════════════════
  private static final Map<String, Map<String, String>> FILTERED_FIELDS = new LinkedHashMap<>();

  // Matches "((__year_offset_start_N__))" or "((__year_offset_end_N__))"
  private static final Pattern YEAR_OFFSET_PLACEHOLDER = Pattern.compile(
    "^\\(\\(__year_offset_(start|end)_(\\d+)__\\)\\)$");

  // ═══════════════════════════════════════════════════════════════════════════
  // FILTER_REQUIRED_DEPENDENCIES: filters that must have a dependency anchor
  // already present in the query before they can be added.
  // ═══════════════════════════════════════════════════════════════════════════
  private static final Map<String, Map<String, String>> FILTER_REQUIRED_DEPENDENCIES = new LinkedHashMap<>();

  static {
    // ── year ──────────────────────────────────────────────────────────────────
    Map<String, String> year = new LinkedHashMap<>();
    // Under the "result" key, "result." is swapped for the sub-type name by getFieldForTable.
    year.put("result",                   "result.year");
    year.put("indi_pub_downloads_year",  "indi_pub_downloads_year.year");
    year.put("indi_pub_downloads",       "indi_pub_downloads.result.year");
    year.put("result_apc",               "result_apc.result.year");
    year.put("result_apc_affiliations",  "result_apc_affiliations.result.year");
    year.put("cross_country",            "cross_country.year");
    year.put("indi_impact_measures",     "indi_impact_measures.result.year");
    // The space in the path is part of the field name, as in the funding paths.
    year.put("project",                  "project.start year");
    FILTERED_FIELDS.put("year", year);

    // ── fundingL0 ─────────────────────────────────────────────────────────────
    Map<String, String> fundingL0 = new LinkedHashMap<>();
    fundingL0.put("result",                          "result.project funding level 0");
    fundingL0.put("project",                         "project.funding level 0");
    fundingL0.put("country",                         "country.organization.project.funding level 0");
    fundingL0.put("organization",                    "organization.project.funding level 0");
    FILTERED_FIELDS.put("fundingL0", fundingL0);

    // ── co-funded ─────────────────────────────────────────────────────────────
    Map<String, String> coFunded = new LinkedHashMap<>();
    coFunded.put("result", "result.No of funders");
    FILTERED_FIELDS.put("co-funded", coFunded);

    // ── foslvl1 ───────────────────────────────────────────────────────────────
    Map<String, String> foslvl1 = new LinkedHashMap<>();
    foslvl1.put("publication",               "publication.topics.result.result_fos.lvl1");
    foslvl1.put("result",                    "result.topics.result.result_fos.lvl1");
    foslvl1.put("indi_pub_downloads",        "indi_pub_downloads.result.result_fos.lvl1");
    foslvl1.put("indi_pub_downloads_year",   "indi_pub_downloads_year.result.result_fos.lvl1");
    foslvl1.put("indi_impact_measures",      "indi_impact_measures.result.result_fos.lvl1");
    foslvl1.put("result_apc",                "result_apc.result.result_fos.lvl1");
    foslvl1.put("result_apc_affiliations",   "result_apc_affiliations.result.result_fos.lvl1");
    foslvl1.put("cross_country",             "cross_country.lvl1");
    foslvl1.put("historical_snapshots_irish_fos", "historical_snapshots_irish_fos.lvl1");
    FILTERED_FIELDS.put("foslvl1", foslvl1);

    // ── foslvl2 ───────────────────────────────────────────────────────────────
    Map<String, String> foslvl2 = new LinkedHashMap<>();
    foslvl2.put("publication",               "publication.topics.result.result_fos.lvl2");
    foslvl2.put("result",                    "result.topics.result.result_fos.lvl2");
    foslvl2.put("indi_pub_downloads",        "indi_pub_downloads.result.result_fos.lvl2");
    foslvl2.put("indi_pub_downloads_year",   "indi_pub_downloads_year.result.result_fos.lvl2");
    foslvl2.put("indi_impact_measures",      "indi_impact_measures.result.result_fos.lvl2");
    foslvl2.put("result_apc",                "result_apc.result.result_fos.lvl2");
    foslvl2.put("result_apc_affiliations",   "result_apc_affiliations.result.result_fos.lvl2");
    foslvl2.put("cross_country",             "cross_country.lvl2");
    foslvl2.put("historical_snapshots_irish_fos", "historical_snapshots_irish_fos.lvl2");
    FILTERED_FIELDS.put("foslvl2", foslvl2);

    // ── publicly-funded ───────────────────────────────────────────────────────
    Map<String, String> publiclyFunded = new LinkedHashMap<>();
    publiclyFunded.put("result",                    "result.indi_pub_publicly_funded.publicly_funded");
    publiclyFunded.put("indi_pub_downloads",        "indi_pub_downloads.result.indi_pub_publicly_funded.publicly_funded");
    publiclyFunded.put("indi_pub_downloads_year",   "indi_pub_downloads_year.result.indi_pub_publicly_funded.publicly_funded");
    publiclyFunded.put("indi_impact_measures",      "indi_impact_measures.result.indi_pub_publicly_funded.publicly_funded");
    publiclyFunded.put("result_apc",                "result_apc.result.indi_pub_publicly_funded.publicly_funded");
    publiclyFunded.put("result_apc_affiliations",   "result_apc_affiliations.result.indi_pub_publicly_funded.publicly_funded");
    publiclyFunded.put("cross_country",             "cross_country.publicly_funded");
    FILTERED_FIELDS.put("publicly-funded", publiclyFunded);

    // ── refereed ──────────────────────────────────────────────────────────────
    Map<String, String> refereed = new LinkedHashMap<>();
    refereed.put("result",                                       "result.result_refereed.refereed");
    refereed.put("indi_pub_downloads",                           "indi_pub_downloads.result.result_referred.refereed");
    refereed.put("indi_pub_downloads_year",                      "indi_pub_downloads_year.result.result_referred.refereed");
    refereed.put("result_result",                                "result_result.result.result_refereed.refereed");
    refereed.put("indi_impact_measures",                         "indi_impact_measures.result.result_referred.refereed");
    refereed.put("result_apc",                                   "result_apc.result.result_referred.refereed");
    refereed.put("result_apc_affiliations",                      "result_apc_affiliations.result.result_refereed.refereed");
    refereed.put("cross_country",                                "cross_country.refereed");
    refereed.put("indi_result_org_country_collab",               "indi_result_org_country_collab.result.result_refereed.refereed");
    refereed.put("indi_result_country_collab",                   "indi_result_country_collab.result.result_refereed.refereed");
    FILTERED_FIELDS.put("refereed", refereed);

    // ── oecd_accession_partner / oecd_member / region / income_group / lending_category
    Map<String, String> oecdAP = new LinkedHashMap<>();
    oecdAP.put("result", "result.organization.economies.oecd_accession_partner");
    FILTERED_FIELDS.put("oecd_accession_partner", oecdAP);

    Map<String, String> oecdMember = new LinkedHashMap<>();
    oecdMember.put("result", "result.organization.economies.oecd_member");
    FILTERED_FIELDS.put("oecd_member", oecdMember);

    Map<String, String> region = new LinkedHashMap<>();
    region.put("result", "result.organization.economies.region");
    FILTERED_FIELDS.put("region", region);

    Map<String, String> incomeGroup = new LinkedHashMap<>();
    incomeGroup.put("result", "result.organization.economies.income_group");
    FILTERED_FIELDS.put("income_group", incomeGroup);

    Map<String, String> lendingCategory = new LinkedHashMap<>();
    lendingCategory.put("result", "result.organization.economies.lending_category");
    FILTERED_FIELDS.put("lending_category", lendingCategory);

    // ── FILTER_REQUIRED_DEPENDENCIES ──────────────────────────────────────────
    Map<String, String> refereedDeps = new LinkedHashMap<>();
    // Anchor filters are matched by field and operator only, so any result.type "=" filter
    // satisfies the refereed dependency, whatever its value.
    refereedDeps.put("result",          "{\"groupFilters\":[{\"field\":\"result.type\",\"type\":\"=\",\"values\":[\"publication\"]}],\"op\":\"AND\"}");
    refereedDeps.put("result_result",   "{\"groupFilters\":[{\"field\":\"result_result.source_type\",\"type\":\"=\",\"values\":[\"publication\"]}],\"op\":\"AND\"}");
    FILTER_REQUIRED_DEPENDENCIES.put("refereed", refereedDeps);
  }

  private final ObjectMapper objectMapper;

  private final String creditsText;

  /**
   * Constructs an {@code IndicatorFilterService} with the given JSON object mapper.
   *
   * @param objectMapper mapper used for JSON tree manipulation
   * @param creditsText  text shown in the chart credits block
   */
  @Autowired
  public IndicatorFilterService(ObjectMapper objectMapper,
      @Value("${monitor-service.credits:Powered by OpenAIRE – MONITOR}") String creditsText) {
    this.objectMapper = objectMapper;
    this.creditsText = creditsText;
  }

  /**
   * Result of {@link #applyFilters(String, Map)}.
   *
   * @param chartObjectJson  the (potentially filtered) chartObject JSON
   * @param filtersApplied   number of filters that were applied
   * @param subtitleParts    human-readable filter descriptions for the chart subtitle
   */
  public record FilterResult(String chartObjectJson, int filtersApplied, List<String> subtitleParts) {}

  /**
   * Applies the filters described in {@code filters} to the chartObject JSON in-memory.
   *
   * <p>It replaces filter placeholder values and adds filter groups to the query
   * {@code filters} array (or adjusts the parameters of named {@code monitor.*} queries).
   *
   * @param chartObjectJson the original chartObject JSON string (not modified)
   * @param filters         the filter map; keys follow the {@code reportFilters} format
   * @return a {@link FilterResult} containing the modified JSON and metadata
   */
  public FilterResult applyFilters(String chartObjectJson, Map<String, Object> filters) {
    // Without ipParameters, year offsets are never applied.
    return applyFilters(chartObjectJson, filters, null);
  }

  /**
   * Applies the filters described in {@code filters} to the chartObject JSON in-memory,
   * with access to the original non-overwritten {@code ipParameters} for offset resolution.
   *
   * <p>The {@code ipParameters} map provides the raw (pre-overwrite) parameter values used
   * by the year_offset adjustment. When null, year_offset adjustment is skipped.
   *
   * @param chartObjectJson the original chartObject JSON string (not modified)
   * @param filters         the filter map; keys follow the {@code reportFilters} format
   * @param ipParameters    original (non-overwritten) parameters including year range
   * @return a {@link FilterResult} containing the modified JSON and metadata
   */
  public FilterResult applyFilters(String chartObjectJson, Map<String, Object> filters,
      Map<String, Object> ipParameters) {
    int total = 0;
    List<String> subtitle = new ArrayList<>();
    String json = chartObjectJson;

    // ── fundingL0 ────────────────────────────────────────────────────────────
    Object fundingL0 = filters.get("fundingL0");
    if (fundingL0 != null) {
      FilterResult r = addFilter(json, "fundingL0", fundingL0);
      json = r.chartObjectJson();
      total += r.filtersApplied();
      subtitle.add("Funding level 0: " + fundingL0);
    }

    // ── year (both start_year and end_year filters) ───────────────────────────
    Object startYear = filters.get("start_year");
    if (startYear != null) {
      FilterResult r = addFilter(json, "start_year", startYear, ipParameters, filters);
      json = r.chartObjectJson();
      total += r.filtersApplied();
    }
    Object endYear = filters.get("end_year");
    if (endYear != null) {
      FilterResult r = addFilter(json, "end_year", endYear, ipParameters, filters);
      json = r.chartObjectJson();
      total += r.filtersApplied();
    }
    // A start year alone adds no subtitle line; only a full range or an end year does.
    if (startYear != null || endYear != null) {
      if (startYear != null && endYear != null) {
        subtitle.add(startYear + " - " + endYear);
      } else if (endYear != null) {
        subtitle.add("until " + endYear);
      }
    }

    // ── co-funded ────────────────────────────────────────────────────────────
    Object coFunded = filters.get("co-funded");
    if (coFunded != null) {
      FilterResult r = addFilter(json, "co-funded", coFunded);
      json = r.chartObjectJson();
      total += r.filtersApplied();
      subtitle.add("Co-funded: " + (toBoolean(coFunded) ? "yes" : "no"));
    }

    // ── publicly-funded (skip "all") ─────────────────────────────────────────
    Object publiclyFunded = filters.get("publicly-funded");
    // "all" means no restriction, so no filter and no subtitle are added.
    if (publiclyFunded != null && !"all".equals(publiclyFunded.toString())) {
      FilterResult r = addFilter(json, "publicly-funded", publiclyFunded);
      json = r.chartObjectJson();
      total += r.filtersApplied();
      subtitle.add("Publicly funded: " + (toBoolean(publiclyFunded) ? "yes" : "no"));
    }

    // ── foslvl1 / foslvl2 ────────────────────────────────────────────────────
    Object foslvl1 = filters.get("foslvl1");
    if (foslvl1 != null) {
      FilterResult r = addFilter(json, "foslvl1", foslvl1);
      json = r.chartObjectJson();
      if (r.filtersApplied() > 0) {
        // FOS counts one per selected value, not one per call, and only when at least one query
        // took the filter. Example: "a,b,c" applied adds 3.
        total += toList(foslvl1).size();
      }
    }
    Object foslvl2 = filters.get("foslvl2");
    if (foslvl2 != null) {
      FilterResult r = addFilter(json, "foslvl2", foslvl2);
      json = r.chartObjectJson();
      if (r.filtersApplied() > 0) {
        total += toList(foslvl2).size();
      }
    }
    // Build a combined "Field of Science: …" subtitle line from the lvl1 and lvl2 values.
    {
      List<?> fos1 = toList(foslvl1);
      List<?> fos2 = toList(foslvl2);
      if ((fos1 != null && !fos1.isEmpty()) || (fos2 != null && !fos2.isEmpty())) {
        StringBuilder fosText = new StringBuilder("Field of Science: ");
        if (fos1 != null && !fos1.isEmpty()) {
          fosText.append(String.join(", ",
            fos1.stream().map(Object::toString).toList()));
        }
        if (fos1 != null && !fos1.isEmpty() && fos2 != null && !fos2.isEmpty()) {
          fosText.append(", ");
        }
        if (fos2 != null && !fos2.isEmpty()) {
          fosText.append(String.join(", ",
            fos2.stream().map(Object::toString).toList()));
        }
        subtitle.add(fosText.toString());
      }
    }

    // ── oecd_accession_partner (skip "all") ──────────────────────────────────
    Object oecdAP = filters.get("oecd_accession_partner");
    if (oecdAP != null && !"all".equals(oecdAP.toString())) {
      FilterResult r = addFilter(json, "oecd_accession_partner", oecdAP);
      json = r.chartObjectJson();
      total += r.filtersApplied();
      subtitle.add("OECD Accession Partner: " + (toBoolean(oecdAP) ? "yes" : "no"));
    }

    // ── oecd_member (skip "all") ─────────────────────────────────────────────
    Object oecdMember = filters.get("oecd_member");
    if (oecdMember != null && !"all".equals(oecdMember.toString())) {
      FilterResult r = addFilter(json, "oecd_member", oecdMember);
      json = r.chartObjectJson();
      total += r.filtersApplied();
      subtitle.add("OECD Member: " + (toBoolean(oecdMember) ? "yes" : "no"));
    }

    // ── refereed (skip "all"; subtitle only if the filter was applied) ───────
    Object refereed = filters.get("refereed");
    // Subtitle is added only if some query accepted the filter, since the dependency anchor may
    // block every query.
    if (refereed != null && !"all".equals(refereed.toString())) {
      FilterResult r = addFilter(json, "refereed", refereed);
      json = r.chartObjectJson();
      total += r.filtersApplied();
      if (r.filtersApplied() > 0) {
        subtitle.add("Peer reviewed: " + (toBoolean(refereed) ? "yes" : "no"));
      }
    }

    // ── region / income_group / lending_category ─────────────────────────────
    Object region = filters.get("region");
    if (region != null) {
      FilterResult r = addFilter(json, "region", region);
      json = r.chartObjectJson();
      total += r.filtersApplied();
      subtitle.add(region.toString());
    }

    Object incomeGroup = filters.get("income_group");
    if (incomeGroup != null) {
      FilterResult r = addFilter(json, "income_group", incomeGroup);
      json = r.chartObjectJson();
      total += r.filtersApplied();
      subtitle.add(incomeGroup.toString());
    }

    Object lendingCategory = filters.get("lending_category");
    if (lendingCategory != null) {
      FilterResult r = addFilter(json, "lending_category", lendingCategory);
      json = r.chartObjectJson();
      total += r.filtersApplied();
      subtitle.add(lendingCategory.toString());
    }

    // ── replaceTable: cross_country → cross_country_fos when FOS filter present ──
    if (filters.get("foslvl1") != null || filters.get("foslvl2") != null) {
      try {
        JsonNode jsonNode = objectMapper.readTree(json);
        json = objectMapper.writeValueAsString(replaceTable(jsonNode, "cross_country", "cross_country_fos"));
      } catch (Exception e) {
        log.warn("replaceTable failed: {}", e.getMessage());
      }
    }

    return new FilterResult(json, total, subtitle);
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // addFilter
  // ═══════════════════════════════════════════════════════════════════════════

  /**
   * Adds a single filter to all compatible queries in the chartObject.
   *
   * <p>For each query in the chart:
   * <ul>
   *   <li>If the query has a {@code monitor.*} name and no {@code select} — adjusts the
   *       query parameters (appends {@code .fl0} and the funding value for fundingL0,
   *       sets the year parameters for start_year/end_year).
   *   <li>Otherwise, for every {@code select} field, looks up the {@link #FILTERED_FIELDS}
   *       entry for the reporting table of that field, substitutes the filter value into
   *       the filter template JSON, and adds it to {@code query.filters}.
   * </ul>
   *
   * @param chartObjectJson original chartObject JSON
   * @param filterType      e.g. "start_year", "fundingL0", "foslvl1"
   * @param filterValue     the user-selected value (may be a list for OR filters)
   * @return modified JSON + 1 if the filter was applied, 0 otherwise
   */
  private FilterResult addFilter(String chartObjectJson, String filterType, Object filterValue) {
    return addFilter(chartObjectJson, filterType, filterValue, null, null);
  }

  /**
   * Overload of {@link #addFilter(String, String, Object)} that accepts the original
   * (pre-overwrite) parameter map for year_offset adjustment during filter replacement.
   *
   * @param chartObjectJson original chartObject JSON
   * @param filterType      e.g. "start_year", "end_year"
   * @param filterValue     the user-selected filter value
   * @param ipParameters    original parameters map (may be null)
   * @return modified JSON + 1 if the filter was applied, 0 otherwise
   */
  private FilterResult addFilter(String chartObjectJson, String filterType, Object filterValue,
      Map<String, Object> ipParameters) {
    return addFilter(chartObjectJson, filterType, filterValue, ipParameters, null);
  }

  /**
   * Full overload of {@link #addFilter} with year_offset adjustment support.
   *
   * <p>When {@code filterType} is {@code "start_year"} or {@code "end_year"} and a
   * year offset applies (from a placeholder of the form {@code ((__year_offset_start_N__))}
   * or {@code ((__year_offset_end_N__))}, or from the offset parameters of the query index),
   * the filter value is shifted by the offset. If both start_year and end_year filters are
   * set, the offset is scaled by {@code range / D}, where {@code range} is the length of
   * the filtered window ({@code end_year - start_year + 1}) and {@code D} is the length of
   * the window from the original non-overwritten parameters.
   *
   * @param chartObjectJson original chartObject JSON
   * @param filterType      e.g. "start_year", "end_year"
   * @param filterValue     the user-selected filter value (already resolved, not a placeholder)
   * @param ipParameters    original raw parameters before overwrite by provided parameters
   * @param allFilters      map of all current filter values (for start_year/end_year context)
   * @return modified JSON + 1 if the filter was applied, 0 otherwise
   */
  private FilterResult addFilter(String chartObjectJson, String filterType, Object filterValue,
      Map<String, Object> ipParameters, Map<String, Object> allFilters) {
    try {
      ObjectNode root = (ObjectNode) objectMapper.readTree(chartObjectJson);
      boolean filterApplied = false;
      int queryIndex = 0;

      JsonNode descNode = getDescriptionNode(root);
      if (descNode == null) {
        return new FilterResult(chartObjectJson, 0, Collections.emptyList());
      }

      // Try to get queriesInfo from container node, else treat as list directly
      ArrayNode queriesArray = null;
      if (descNode.isObject()) {
        queriesArray = getQueriesArray((ObjectNode) descNode);
      }
      // Without a queriesInfo or queries key, the description node itself is iterated. A non-array
      // object then yields its field values as queries.
      Iterable<JsonNode> queryList = queriesArray != null ? queriesArray : descNode;

      for (JsonNode queryItem : queryList) {
        // A query that is not a JSON object throws ClassCastException here. The whole call then
        // falls back to the unchanged input.
        ObjectNode query = (ObjectNode) queryItem.get("query");
        if (query == null) {
          queryIndex++;
          continue;
        }

        JsonNode queryNameNode = query.get("name");
        JsonNode querySelectNode = query.get("select");
        boolean hasName = queryNameNode != null && !queryNameNode.isNull() && !queryNameNode.asText().isEmpty();
        boolean hasSelect = querySelectNode != null && !querySelectNode.isNull() && querySelectNode.isArray();

        if (hasName && !hasSelect) {
          // Named query: only monitor.* queries with parameters are adjusted.
          String name = queryNameNode.asText();

          if (name.contains("monitor.") && query.has("parameters")) {
            ArrayNode parameters = (ArrayNode) query.get("parameters");
            String[] nameParts = name.split("\\.");
            // Name parts after the first three describe the parameter fields
            String[] paramFields = Arrays.copyOfRange(nameParts, Math.min(3, nameParts.length), nameParts.length);

            if ("fundingL0".equals(filterType)) {
              // Find the "fl0" section index in the name
              int fl0Index = -1;
              for (int i = 0; i < nameParts.length; i++) {
                if ("fl0".equals(nameParts[i])) { fl0Index = i; break; }
              }

              if (fl0Index != -1) {
                // This assumes the name has three leading parts before the parameter fields, so
                // pos indexes the fl0 value in the parameter array. If fl0 were among the first
                // three parts, pos would be negative and get() would return null.
                int pos = fl0Index - 3;
                // Already filtered — check if existing value matches
                if (paramFields.length == parameters.size()
                    && parameters.get(pos).asText().equals(filterValue.toString())) {
                  filterApplied = true;
                } else if ((paramFields.length + 2 == parameters.size()
                    || paramFields.length * 2 + 4 == parameters.size())
                    && (pos + 2 < parameters.size())
                    && parameters.get(pos + 2).asText().equals(filterValue.toString())) {
                  filterApplied = true;
                }
              } else {
                // Add fl0 filter at the end of each year-range group
                if (paramFields.length * 2 + 4 == parameters.size()) {
                  parameters.insert(paramFields.length + 2, filterValue.toString());
                }
                query.put("name", name + ".fl0");
                parameters.add(filterValue.toString());
                filterApplied = true;
              }
            } else {
              // Handle start_year / end_year for monitor.* queries.
              if (paramFields.length + 2 == parameters.size()
                  || paramFields.length * 2 + 4 == parameters.size()) {
                filterApplied = true;
                // Apply start_year at position 0 and end_year at position 1 of the first range pair
                int intVal = Integer.parseInt(filterValue.toString());
                if ("start_year".equals(filterType)) {
                  parameters.set(0, objectMapper.valueToTree(intVal));
                } else {
                  parameters.set(1, objectMapper.valueToTree(intVal));
                }
              }
              // Also apply at positions paramFields.length+2..+3 for the second range pair
              if (paramFields.length * 2 + 4 == parameters.size()) {
                filterApplied = true;
                int intVal = Integer.parseInt(filterValue.toString());
                if ("start_year".equals(filterType)) {
                  parameters.set(paramFields.length + 2, objectMapper.valueToTree(intVal));
                } else {
                  parameters.set(paramFields.length + 3, objectMapper.valueToTree(intVal));
                }
              }
            }
            queryIndex++;
            continue;
          }
          queryIndex++;
          continue;
        }

        // query.select array (normal or combining query)
        if (!query.has("filters") || query.get("filters").isNull()) {
          query.set("filters", objectMapper.createArrayNode());
        }
        ArrayNode queryFilters = (ArrayNode) query.get("filters");

        if (!hasSelect) {
          queryIndex++;
          continue;
        }

        for (JsonNode selectItem : querySelectNode) {
          JsonNode fieldNode = selectItem.get("field");
          if (fieldNode == null) {
            continue;
          }
          String fieldPath = fieldNode.asText();

          String filterJson = buildFilterJson(fieldPath, filterType, filterValue);
          if (filterJson == null || filterJson.isEmpty()) {
            continue;
          }

          JsonNode filterNode = objectMapper.readTree(filterJson);

          // Check if a filter with the same field + type already exists → replace its value
          FilterPosition filterPos = filterIndexOf(filterNode, queryFilters);
          if (filterPos != null) {
            JsonNode existingGf = queryFilters.get(filterPos.filter).get("groupFilters").get(filterPos.groupFilter);
            String existingVal = existingGf.get("values").get(0).asText();
            // The template's placeholder is substituted so it compares against the concrete
            // existing value. filterIndexOf only matched on field and operator, so this comparison
            // decides replace or keep.
            String newVal = filterNode.get("groupFilters").get(0).get("values").get(0).asText()
              .replace("((__" + filterType + "__))", filterValue.toString());

            // The same field and operator already exist with a different value. Only year filters
            // may overwrite it; other types keep the existing value and the query is not counted
            // as filtered.
            if (!existingVal.equals(newVal)) {
              // Only year filters may change an existing filter with a different value
              if (!"start_year".equals(filterType) && !"end_year".equals(filterType)) {
                continue;
              }
              // If the existing value is a year_offset placeholder and we have the original
              // parameters, parse the offset, apply scaling, and replace the placeholder.
              if (("start_year".equals(filterType) || "end_year".equals(filterType))
                  && ipParameters != null) {
                Matcher offsetM = YEAR_OFFSET_PLACEHOLDER.matcher(existingVal);
                // The existing value is an offset placeholder. Its start/end and index name the
                // ipParameters key directly, instead of using the current query position.
                if (offsetM.matches()) {
                  String offsetKey = "year_offset_" + offsetM.group(1) + "_" + offsetM.group(2);
                  Object rawOffset = ipParameters.get(offsetKey);
                  int offset = 0;
                  if (rawOffset != null) {
                    // A missing or non-numeric offset counts as 0, so the year is used unchanged.
                    try { offset = Integer.parseInt(rawOffset.toString()); } catch (NumberFormatException ignored) {}
                  }
                  int filteredValue;
                  if (offset != 0 && allFilters != null
                      && allFilters.get("start_year") != null
                      && allFilters.get("end_year") != null) {
                    int filterSpan = Integer.parseInt(allFilters.get("end_year").toString())
                        - Integer.parseInt(allFilters.get("start_year").toString()) + 1;
                    int baseStartYear = parseYearParam(ipParameters.get("start_year"));
                    int baseEndYear = parseYearParam(ipParameters.get("end_year"));
                    // If either base year is missing or unparseable, or the window is not
                    // increasing, the span falls back to 1, so the offset is multiplied by the
                    // full filtered span.
                    int baseSpan = (baseStartYear != Integer.MIN_VALUE && baseEndYear != Integer.MIN_VALUE && baseEndYear > baseStartYear)
                      ? baseEndYear - baseStartYear + 1 : 1;
                    // The year is shifted by the offset scaled to the filtered window. Example:
                    // offset -1, filters 2015-2024 (span 10), base 2020-2024 (span 5) gives 2015 +
                    // (-1*10)/5 = 2013. Without both filters, the plain offset is added instead.
                    filteredValue = (int) Math.round(
                        Integer.parseInt(filterValue.toString()) + ((double) offset * filterSpan) / baseSpan);
                  } else {
                    filteredValue = Integer.parseInt(filterValue.toString()) + offset;
                  }
                  ArrayNode vals = objectMapper.createArrayNode();
                  vals.add(String.valueOf(filteredValue));
                  ((ObjectNode) existingGf).set("values", vals);
                  filterApplied = true;
                  continue;
                }
              }
              // Replace value if it's still the un-substituted placeholder
              if (existingVal.equals("((__" + filterType + "__))")) {
                ArrayNode vals = objectMapper.createArrayNode();
                vals.add(filterValue.toString());
                ((ObjectNode) existingGf).set("values", vals);
              }
              filterApplied = true;
            } else {
              filterApplied = true;
            }
            continue;
          }

          // Check FILTER_REQUIRED_DEPENDENCIES
          if (allowFromFilterRequiredDependencies(filterType, queryFilters, fieldPath)) {
            String newFilterValue = filterValue.toString();

            // year_offset adjustment for start_year / end_year
            if ("start_year".equals(filterType) || "end_year".equals(filterType)) {
              if (ipParameters != null) {
                String startKey = "year_offset_start_" + queryIndex;
                String endKey   = "year_offset_end_"   + queryIndex;
                boolean hasStart = ipParameters.containsKey(startKey);
                boolean hasEnd   = ipParameters.containsKey(endKey);
                // start_year prefers start_ offset; end_year prefers end_ offset
                String offsetKey = "start_year".equals(filterType)
                  ? (hasStart ? startKey : (hasEnd ? endKey : null))
                  : (hasEnd ? endKey : (hasStart ? startKey : null));

                if (offsetKey != null) {
                  Object rawOffset = ipParameters.get(offsetKey);
                  int offset = 0;
                  if (rawOffset != null) {
                    try { offset = Integer.parseInt(rawOffset.toString()); } catch (NumberFormatException ignored) {}
                  }
                  int filteredValue;
                  if (offset != 0 && allFilters != null
                      && allFilters.get("start_year") != null
                      && allFilters.get("end_year") != null) {
                    int filterSpan = Integer.parseInt(allFilters.get("end_year").toString())
                      - Integer.parseInt(allFilters.get("start_year").toString()) + 1;
                    int baseStartYear = parseYearParam(ipParameters.get("start_year"));
                    int baseEndYear = parseYearParam(ipParameters.get("end_year"));
                    int baseSpan = (baseStartYear != Integer.MIN_VALUE && baseEndYear != Integer.MIN_VALUE && baseEndYear > baseStartYear)
                      ? baseEndYear - baseStartYear + 1 : 1;
                    // Same scaling as the placeholder branch. Example: offset 2, filters 2010-2019
                    // (span 10), base 2018-2022 (span 5) gives end 2019 + 4 = 2023. Math.round
                    // rounds halves up, so an exact .5 goes toward the larger year.
                    filteredValue = (int) Math.round(
                      Integer.parseInt(filterValue.toString()) + ((double) offset * filterSpan) / baseSpan);
                  } else {
                    filteredValue = Integer.parseInt(filterValue.toString()) + offset;
                  }
                  newFilterValue = String.valueOf(filteredValue);
                }
              }
            }

            // The value is JSON-escaped before it is spliced into the template text, so quotes or
            // backslashes in a value cannot break the parsed filter.
            String resolved = filterJson.replace("((__" + filterType + "__))", jsonText(newFilterValue));
            queryFilters.add(objectMapper.readTree(resolved));
            filterApplied = true;
          }
        }
        queryIndex++;
      }
      // At most 1 is reported, however many queries or select fields were changed.
      return new FilterResult(objectMapper.writeValueAsString(root), filterApplied ? 1 : 0, Collections.emptyList());
    } catch (Exception e) {
      log.warn("addFilter failed for filterType={}: {}", filterType, e.getMessage());
      return new FilterResult(chartObjectJson, 0, Collections.emptyList());
    }
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // Helpers
  // ═══════════════════════════════════════════════════════════════════════════

  /**
   * Returns the node that contains {@code queriesInfo} (or {@code queries}) by trying
   * each known container key ("mapDescription", "chartDescription", etc.) in order.
   */
  private JsonNode getDescriptionNode(ObjectNode root) {
    // Keys are tried in this order, and the first one present wins even if it holds no queries.
    for (String key : List.of("mapDescription", "chartDescription", "tableDescription", "series")) {
      if (root.has(key) && root.get(key) != null) {
        return root.get(key);
      }
    }
    return null;
  }

  /**
   * Extracts the {@code queriesInfo} or {@code queries} array from the description node.
   * Returns null if neither key exists or it is not an array.
   */
  private ArrayNode getQueriesArray(ObjectNode desc) {
    if (desc.has("queriesInfo") && desc.get("queriesInfo").isArray()) {
      return (ArrayNode) desc.get("queriesInfo");
    }
    if (desc.has("queries") && desc.get("queries").isArray()) {
      return (ArrayNode) desc.get("queries");
    }
    return null;
  }

  /**
   * Builds the filter JSON string for the given field/type combination.
   * Uses the reporting table (first segment of field path) and FILTERED_FIELDS lookup.
   *
   * @return filter JSON string, or null if no matching entry found
   */
  private String buildFilterJson(String fieldPath, String filterType, Object filterValue) {
    // Reporting table = first dot-segment of field path
    String tableName = fieldPath.split("\\.")[0];

    if ("start_year".equals(filterType) || "end_year".equals(filterType)) {
      String yearField = getFieldForTable("year", tableName);
      if (yearField == null) {
        return null;
      }
      String op = "start_year".equals(filterType) ? ">=" : "<=";
      return "{\"groupFilters\":[{\"field\":\"" + yearField + "\",\"type\":\"" + op + "\",\"values\":[\"((__" + filterType + "__))\"]}],\"op\":\"AND\"}";
    }

    if ("fundingL0".equals(filterType)) {
      String field = getFieldForTable("fundingL0", tableName);
      if (field == null) {
        return null;
      }
      return "{\"groupFilters\":[{\"field\":\"" + field + "\",\"type\":\"=\",\"values\":[\"((__fundingL0__))\"]}],\"op\":\"AND\"}";
    }

    if ("co-funded".equals(filterType)) {
      String field = getFieldForTable("co-funded", tableName);
      if (field == null) {
        return null;
      }
      // Co-funded means more than one funder, and not co-funded at most one.
      String op = toBoolean(filterValue) ? ">" : "<=";
      return "{\"groupFilters\":[{\"field\":\"" + field + "\",\"type\":\"" + op + "\",\"values\":[\"1\"]}],\"op\":\"AND\"}";
    }

    if ("publicly-funded".equals(filterType)) {
      String field = getFieldForTable("publicly-funded", tableName);
      if (field == null) {
        return null;
      }
      String val = toBoolean(filterValue) ? "1" : "0";
      return "{\"groupFilters\":[{\"field\":\"" + field + "\",\"type\":\"=\",\"values\":[\"" + val + "\"]}],\"op\":\"AND\"}";
    }

    if ("foslvl1".equals(filterType)) {
      String field = getFieldForTable("foslvl1", tableName);
      List<?> values = toList(filterValue);
      if (field == null || values == null || values.isEmpty()) {
        return null;
      }
      return buildOrFilterJson(field, values);
    }

    if ("foslvl2".equals(filterType)) {
      String field = getFieldForTable("foslvl2", tableName);
      List<?> values = toList(filterValue);
      if (field == null || values == null || values.isEmpty()) {
        return null;
      }
      return buildOrFilterJson(field, values);
    }

    if ("oecd_accession_partner".equals(filterType) || "oecd_member".equals(filterType)) {
      String field = getFieldForTable(filterType, tableName);
      if (field == null) {
        return null;
      }
      String val = toBoolean(filterValue) ? "1" : "0";
      return "{\"groupFilters\":[{\"field\":\"" + field + "\",\"type\":\"=\",\"values\":[\"" + val + "\"]}],\"op\":\"AND\"}";
    }

    if ("refereed".equals(filterType)) {
      String field = getFieldForTable("refereed", tableName);
      if (field == null) {
        return null;
      }
      // Any value other than true or 1 selects nonPeerReviewed.
      String val = toBoolean(filterValue) ? "peerReviewed" : "nonPeerReviewed";
      return "{\"groupFilters\":[{\"field\":\"" + field + "\",\"type\":\"=\",\"values\":[\"" + val + "\"]}],\"op\":\"AND\"}";
    }

    if (List.of("region", "income_group", "lending_category").contains(filterType)) {
      String field = getFieldForTable(filterType, tableName);
      if (field == null) {
        return null;
      }
      // The value is escaped and placed inside the template as a string literal.
      return "{\"groupFilters\":[{\"field\":\"" + field + "\",\"type\":\"=\",\"values\":[\"" + jsonText(filterValue) + "\"]}],\"op\":\"AND\"}";
    }

    return null;
  }

  /**
   * Builds an OR filter JSON with one groupFilter per value.
   */
  private String buildOrFilterJson(String field, List<?> values) {
    StringBuilder sb = new StringBuilder("{\"groupFilters\":[");
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        sb.append(",");
      }
      // Each value becomes its own group member and the group is joined with OR, so one match is
      // enough.
      sb.append("{\"field\":\"").append(field).append("\",\"type\":\"=\",\"values\":[\"").append(jsonText(values.get(i))).append("\"]}");
    }
    sb.append("],\"op\":\"OR\"}");
    return sb.toString();
  }

  /**
   * Encodes a value as the content of a JSON string literal (without surrounding quotes).
   */
  private static String jsonText(Object value) {
    // Non-string values are converted with String.valueOf first; null becomes the text "null".
    return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
  }

  /**
   * Looks up the filter field for the combination (filterType, reportingTable) in FILTERED_FIELDS.
   *
   * <p>Handles the special "result" table mapping:
   * if the lookup finds an entry keyed "result", and the actual reporting table is one of
   * publication/software/dataset/other/result, the generic "result." prefix in the field path is
   * replaced with the specific "{table}." prefix.
   *
   * @return the field path string, or null if no entry exists
   */
  private String getFieldForTable(String filterType, String tableName) {
    Map<String, String> tableMap = FILTERED_FIELDS.get(filterType);
    if (tableMap == null) {
      return null;
    }
    // If the actual table is a result sub-type, use the generic "result" entry and re-prefix
    List<String> resultTypes = List.of("publication", "software", "dataset", "other", "result");
    // Result sub-types always use the generic result entry when one exists, even if the map also
    // has an entry under the sub-type name, such as foslvl1 for publication.
    if (resultTypes.contains(tableName) && tableMap.containsKey("result")) {
      // Only the leading "result." is the table; inner segments stay. Example: for publication,
      // "result.topics.result.result_fos.lvl1" becomes "publication.topics.result.result_fos.lvl1".
      return tableMap.get("result").replaceFirst("^result\\.", tableName + ".");
    }
    return tableMap.get(tableName);
  }

  /** Indexing result carrying both filter and groupFilter positions for {@link #filterIndexOf}. */
  private record FilterPosition(int filter, int groupFilter) {}

  /**
   * Returns the {@link FilterPosition} inside {@code currentFilters} of the first groupFilter
   * that has the same {@code field} and {@code type} as {@code filterToAdd.groupFilters[0]}.
   *
   * @return position info, or null if not found
   */
  private FilterPosition filterIndexOf(JsonNode filterToAdd, ArrayNode currentFilters) {
    if (currentFilters == null || currentFilters.isEmpty()) {
      return null;
    }
    JsonNode gfs0 = filterToAdd.get("groupFilters");
    if (gfs0 == null || !gfs0.isArray() || gfs0.isEmpty()) {
      return null;
    }
    // A groupFilter without field or type throws NullPointerException here; callers catch it.
    String field0 = gfs0.get(0).get("field").asText();
    String type0  = gfs0.get(0).get("type").asText();

    for (int fi = 0; fi < currentFilters.size(); fi++) {
      JsonNode gfs = currentFilters.get(fi).get("groupFilters");
      if (gfs == null || !gfs.isArray()) {
        continue;
      }
      for (int gfi = 0; gfi < gfs.size(); gfi++) {
        JsonNode gf = gfs.get(gfi);
        // Only field and operator are compared, so two filters on the same field with different
        // values count as the same filter.
        if (field0.equals(gf.get("field").asText()) && type0.equals(gf.get("type").asText())) {
          return new FilterPosition(fi, gfi);
        }
      }
    }
    return null;
  }

  /**
   * Returns true if the filter type has no dependency restrictions, OR if the query
   * contains the per-table dependency anchor filter.
   *
   * <p>Only {@code refereed} has anchor requirements (for the "result" and
   * "result_result" tables). All other filter types are always allowed.
   *
   * <p>The anchor is determined from the reporting table (first segment of {@code fieldPath}).
   */
  private boolean allowFromFilterRequiredDependencies(String filterType, ArrayNode currentFilters,
      String fieldPath) {
    Map<String, String> depJson = FILTER_REQUIRED_DEPENDENCIES.get(filterType);
    if (depJson == null) {
      return true; // No restrictions for this filter type
    }
    try {
      // Select anchor by reporting table (first segment of fieldPath), falling back to "filter"
      String tableName = fieldPath != null ? fieldPath.split("\\.")[0] : null;
      // With no entry for the table, the "filter" key is tried; no map here defines it, so other
      // tables with refereed fields are refused.
      String filterEntry = (tableName != null && depJson.containsKey(tableName))
          ? depJson.get(tableName) : depJson.get("filter");
      if (filterEntry == null) return false;
      JsonNode node = objectMapper.readTree(filterEntry);
      if (node.isArray()) {
        for (JsonNode n : node) {
          if (filterIndexOf(n, currentFilters) != null) return true;
        }
        return false;
      }
      if (node.isObject()) {
        return filterIndexOf(node, currentFilters) != null;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Recursively replaces every text value equal to {@code table}, or starting with
   * {@code table + "."}, with {@code replace} throughout the JSON node tree.
   *
   * <p>Used to switch {@code cross_country} to {@code cross_country_fos} when an FOS
   * filter is active.
   */
  private JsonNode replaceTable(JsonNode node, String table, String replace) {
    if (node.isTextual()) {
      String s = node.textValue();
      if (s.equals(table)) {
        return TextNode.valueOf(replace);
      }
      // The second check keeps an already renamed value from being renamed again, because
      // cross_country_fos. does not start with cross_country. anyway; values equal to the table
      // name are replaced exactly.
      if (s.startsWith(table + ".") && !s.startsWith(replace + ".")) {
        return TextNode.valueOf(replace + s.substring(table.length()));
      }
      return node;
    } else if (node.isArray()) {
      // The tree is rebuilt rather than changed in place, so the caller must use the returned
      // node.
      ArrayNode arr = objectMapper.createArrayNode();
      for (JsonNode item : node) {
        arr.add(replaceTable(item, table, replace));
      }
      return arr;
    } else if (node.isObject()) {
      ObjectNode obj = objectMapper.createObjectNode();
      node.fields().forEachRemaining(e -> obj.set(e.getKey(), replaceTable(e.getValue(), table, replace)));
      return obj;
    }
    return node;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // Stacking mode support
  // ═══════════════════════════════════════════════════════════════════════════

  /**
   * Detects the current stacking mode from the chartObject series.
   *
   * <p>Returns "normal" if all series have {@code stacking:"normal"}, "percent" if all
   * have {@code stacking:"percent"}, or null if the chart has no stacking or mixed stacking.
   *
   * @param chartObjectJson original chartObject JSON string
   * @return "normal", "percent", or null
   */
  public String detectStackingMode(String chartObjectJson) {
    if (chartObjectJson == null) {
      return null;
    }
    try {
      ObjectNode root = (ObjectNode) objectMapper.readTree(chartObjectJson);
      JsonNode desc = getDescriptionNode(root);
      if (desc == null) {
        return null;
      }
      JsonNode series = desc.get("series");
      if (series == null || !series.isArray() || series.isEmpty()) {
        return null;
      }
      // A missing stacking key gives null and returns null; the first series sets the mode every
      // other series must match.
      String first = series.get(0).path("stacking").asText(null);
      if (!"normal".equals(first) && !"percent".equals(first)) {
        return null;
      }
      for (JsonNode s : series) {
        if (!first.equals(s.path("stacking").asText(null))) {
          return null;
        }
      }
      return first;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Applies a stacking mode to all series in the chartObject.
   *
   * @param chartObjectJson original chartObject JSON string
   * @param mode            "normal" or "percent"
   * @return modified JSON, or the original on failure
   */
  public String applyStackingMode(String chartObjectJson, String mode) {
    if (chartObjectJson == null) {
      return null;
    }
    try {
      ObjectNode root = (ObjectNode) objectMapper.readTree(chartObjectJson);
      JsonNode desc = getDescriptionNode(root);
      if (desc == null) {
        return chartObjectJson;
      }
      JsonNode series = desc.get("series");
      if (series == null || !series.isArray()) {
        return chartObjectJson;
      }
      for (JsonNode s : series) {
        ((ObjectNode) s).put("stacking", mode);
      }
      return objectMapper.writeValueAsString(root);
    } catch (Exception e) {
      return chartObjectJson;
    }
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // Credits support
  // ═══════════════════════════════════════════════════════════════════════════

  /**
   * Adds a {@code credits} block with the configured credits text to the
   * chartDescription of the given chartObject JSON.
   *
   * @param chartObjectJson original chartObject JSON string
   * @return modified JSON with credits added, or null on failure or missing chartDescription
   */
  String addCredits(String chartObjectJson) {
    if (chartObjectJson == null) {
      return null;
    }
    try {
      ObjectNode root = (ObjectNode) objectMapper.readTree(chartObjectJson);
      // Only chartDescription gets credits; map, table or series charts give null rather than the
      // input.
      if (!root.has("chartDescription")) {
        return null;
      }
      ObjectNode chartDesc = (ObjectNode) root.get("chartDescription");
      ObjectNode credits = objectMapper.createObjectNode();
      credits.put("enabled", true);
      credits.put("text", creditsText);
      credits.putNull("href");
      chartDesc.set("credits", credits);
      return objectMapper.writeValueAsString(root);
    } catch (Exception e) {
      log.warn("addCredits failed: {}", e.getMessage());
      return null;
    }
  }

  /**
   * Parses a raw year parameter value to an integer.
   *
   * <p>Handles both integer and string representations. Returns Integer.MIN_VALUE
   * if the value cannot be parsed.
   */
  private int parseYearParam(Object paramValue) {
    if (paramValue == null) {
      return Integer.MIN_VALUE;
    }
    try {
      // Surrounding whitespace is trimmed before parsing; MIN_VALUE marks a missing or invalid
      // year.
      return Integer.parseInt(paramValue.toString().trim());
    } catch (NumberFormatException e) {
      return Integer.MIN_VALUE;
    }
  }

  private boolean toBoolean(Object value) {
    if (value == null) {
      return false;
    }
    // Only "true" or "1", in any case and with surrounding spaces trimmed, count as true;
    // everything else, including "yes", is false.
    String s = value.toString().toLowerCase().trim();
    return "true".equals(s) || "1".equals(s);
  }

  /**
   * Converts a filter value to a list.
   * If the value is a String, splits by comma (blank gives an empty list).
   * If the value is already a List, returns it.
   * Otherwise returns null.
   */
  private List<?> toList(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof List<?> list) {
      return list;
    }
    if (value instanceof String s) {
      if (s.isBlank()) {
        return Collections.emptyList();
      }
      // Parts are not trimmed, so "a, b" yields " b" with a leading space in the filter value and
      // the subtitle.
      return Arrays.asList(s.split(","));
    }
    // Other types give null, so a non-string, non-list FOS value builds no filter and no subtitle.
    return null;
  }
}
