/*
 * Unit tests for IndicatorPathResolverService, built by hand without a Spring context, that turn
 * an indicator's URL and chart JSON into one or more resolved views. Every test writes to the
 * shared IndicatorResolveContext, through the resolve flag and the filters helper, and then calls
 * resolve with the same profile. The checks cover year placeholders, how many filters were
 * applied, and view names. Chart JSON comes back URL-encoded, so it is decoded before the text is
 * checked.
 */
package eu.bratavex.uoamonitorservice.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.bratavex.uoamonitorservice.generics.IndicatorPathGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.util.LinkedMultiValueMap;

class IndicatorPathResolverServiceTest {

    /**
     * Expected years are built from the current year, so the tests do not depend on the date they
     * run.
     */
    private static final int YEAR = LocalDate.now().getYear();

    /**
     * The resolver keeps this same object and reads it on each call, so setting filters or the
     * flag between two calls in one test changes the second result.
     */
    private final IndicatorResolveContext context = new IndicatorResolveContext();
    private final IndicatorPathResolverService resolver = new IndicatorPathResolverService(context, new IndicatorFilterService(new ObjectMapper(), "credits"));
    private final ProfileGeneric<String> profile = new ProfileGeneric<>();

    @BeforeEach
    void resolve() {
        // Without this flag resolve returns null instead of a list, as the last check in
        // yearAliasesAndOffsets shows.
        context.setResolve(true);
        profile.setIndex_id("ec");
    }

    private static IndicatorPathGeneric indicator(String url, String chartObject, Map<String, Object> parameters) {
        IndicatorPathGeneric indicator = new IndicatorPathGeneric();
        indicator.setUrl(url);
        indicator.setSource("stats-tool");
        indicator.setChartObject(chartObject);
        indicator.setParameters(parameters);
        return indicator;
    }

    /**
     * Arguments come in key, value order, so filters("a", "1", "b", "2") gives {a:[1], b:[2]}. An
     * odd count throws on pairs[i + 1]. Each call replaces the context's filters.
     */
    private void filters(String... pairs) {
        LinkedMultiValueMap<String, String> filters = new LinkedMultiValueMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            filters.add(pairs[i], pairs[i + 1]);
        }
        context.setFilters(filters);
    }

    @Test
    void yearAliasesAndOffsets() {
        // Case and spaces around the sign are ignored, so " Current - 3 " gives YEAR-3. The offset
        // -2 counts from the start year: YEAR-3-2 = YEAR-5. "current" under a name that is not a
        // year parameter stays literal.
        IndicatorPathGeneric indicator = indicator("s=((__start_year__))&e=((__end_year__))&o=((__year_offset_start_0__))&x=((__other__))", null,
                Map.of("start_year", " Current - 3 ", "end_year", "current+1", "year_offset_start_0", "-2", "other", "current"));
        assertThat(resolver.resolve(profile, indicator).get(0).resolvedUrl())
                .isEqualTo("s=" + (YEAR - 3) + "&e=" + (YEAR + 1) + "&o=" + (YEAR - 5) + "&x=current");

        IndicatorPathGeneric fixed = indicator("s=((__start_year__))&e=((__end_year__))", null, Map.of("start_year", "2015", "end_year", "2020"));
        // A filter only narrows the indicator's range: start = max(2015, 2018) = 2018 and end =
        // min(2020, 2022) = 2020.
        filters("start_year", "2018", "end_year", "2022");
        assertThat(resolver.resolve(profile, fixed).get(0).resolvedUrl()).isEqualTo("s=2018&e=2020");
        // Filter bounds outside the range are dropped: max(2015, 2010) = 2015 and min(2020, 2019)
        // = 2019.
        filters("start_year", "2010", "end_year", "2019");
        assertThat(resolver.resolve(profile, fixed).get(0).resolvedUrl()).isEqualTo("s=2015&e=2019");

        context.setResolve(false);
        assertThat(resolver.resolve(profile, fixed)).isNull();
    }

    @Test
    void aFilterWithoutAFieldForTheChartsTableIsNotApplied() {
        // The query selects only from the downloads table, which has no field for the fundingL0
        // filter. So no filter is counted and the filters array stays empty.
        String chart = "{\"chartDescription\":{\"queries\":[{\"query\":{\"select\":[{\"field\":\"indi_pub_downloads.downloads\"}],\"filters\":[]}}]}}";
        filters("fundingL0", "H2020");
        List<IndicatorResolveResult> results = resolver.resolve(profile, indicator("u=", chart, Map.of()));
        assertThat(results.get(0).filtersApplied()).isZero();
        assertThat(URLDecoder.decode(results.get(0).resolvedUrl(), StandardCharsets.UTF_8)).contains("\"filters\":[]");
    }

    @Test
    void filtersTakeTheFieldOfTheResultSubTypeTheSlotOfEachNamedGroupAndTheirValue() {
        // The field path of each filter starts from the select's "publication" field. foslvl1 maps
        // to a topic path, and co-funded false becomes a "<=" filter on the funder count.
        String publications = "{\"chartDescription\":{\"queries\":[{\"query\":{\"select\":[{\"field\":\"publication\"}],\"filters\":[]}}]}}";
        filters("foslvl1", "Natural sciences", "co-funded", "false");
        assertThat(URLDecoder.decode(resolver.resolve(profile, indicator("u=", publications, Map.of())).get(0).resolvedUrl(), StandardCharsets.UTF_8))
                .contains("\"field\":\"publication.topics.result.result_fos.lvl1\"", "{\"field\":\"publication.No of funders\",\"type\":\"<=\"");

        // A named query takes filter values as extra parameters. Here "H2020" is added after each
        // group of four, so eight parameters become ten.
        String named = "{\"chartDescription\":{\"queries\":[{\"query\":{\"name\":\"monitor.ec.pubs.a.b\",\"parameters\":[2010,2020,\"A\",\"B\",2010,2020,\"A\",\"B\"]}}]}}";
        filters("fundingL0", "H2020");
        assertThat(URLDecoder.decode(resolver.resolve(profile, indicator("u=", named, Map.of())).get(0).resolvedUrl(), StandardCharsets.UTF_8))
                .contains("[2010,2020,\"A\",\"B\",\"H2020\",2010,2020,\"A\",\"B\",\"H2020\"]");
    }

    @Test
    void stackingModeGivesTheOtherViewOnlyWhenAllSeriesAgree() {
        // Because both series use percent stacking, a second view named "normal" is added after
        // the chart's own view, and its URL no longer mentions percent.
        String percent = "{\"chartDescription\":{\"series\":[{\"stacking\":\"percent\"},{\"stacking\":\"percent\"}]}}";
        List<IndicatorResolveResult> views = resolver.resolve(profile, indicator("u=", percent, Map.of()));
        assertThat(views).extracting(IndicatorResolveResult::name).containsExactly("percent", "normal");
        assertThat(URLDecoder.decode(views.get(1).resolvedUrl(), StandardCharsets.UTF_8)).doesNotContain("percent");

        // When the series disagree, only one view comes back, with a null name.
        String mixed = "{\"chartDescription\":{\"series\":[{\"stacking\":\"percent\"},{\"stacking\":\"normal\"}]}}";
        assertThat(resolver.resolve(profile, indicator("u=", mixed, Map.of()))).extracting(IndicatorResolveResult::name).containsExactly((String) null);
    }
}
