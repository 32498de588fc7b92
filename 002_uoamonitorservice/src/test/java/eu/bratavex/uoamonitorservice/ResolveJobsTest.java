/*
 * Tests how indicators are resolved and translated over HTTP. The setup builds a public
 * stakeholder "ec" with a French translation, then one topic, category, subcategory and section.
 * The section holds two indicators: a chart whose URL ends in a chart JSON full of placeholders,
 * and a plain number URL with placeholders in its path and query. Each test reads indicator or
 * profile endpoints with resolve, filter or locale parameters. It then checks the URLs written
 * into resolvedResults, the filter count or the translated names. The fields section, chart and
 * plain keep the request paths the setup derives, and the tests reuse them.
 */
package eu.bratavex.uoamonitorservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResolveJobsTest extends MonitorTest {

    /**
     * Prefix of the chart indicator URL; decode cuts exactly this many characters off a resolved
     * URL, so resolved chart URLs must still begin with it unchanged.
     */
    private static final String URL = "https://stats.example.org/chart?json=";
    /**
     * The tests expect the index_name, start_year, end_year, subtitle and profile placeholders to
     * be filled in, and the stacking value to change from one resolved result to the next.
     */
    private static final String CHART = """
            {"chartDescription":{"title":{"text":"((__index_name__)) ((__start_year__))-((__end_year__))"},
            "subtitle":{"text":"((__subtitle__))"},"series":[{"stacking":"normal"}],
            "queries":[{"query":{"profile":"((__profile__))","select":[{"field":"publication","aggregate":"count"}],
            "filters":[{"groupFilters":[{"field":"publication.year","type":">=","values":["((__start_year__))"]}],"op":"AND"}]}}]}}""";

    private String section;
    private String chart;
    private String plain;

    @BeforeEach
    void indicators() throws Exception {
        Map<String, Object> profile = profile("funder", "ec");
        profile.put("index_shortName", "EC");
        profile.put("visibility", "public");
        // The fr name is what the locale test expects for the profile name when it asks with
        // locale=fr.
        profile.put("translations", Map.of("fr", Map.of("name", "Commission")));
        build(profile);
        String topic = save("/stakeholder/ec/topic", Map.of("name", "Open Science", "visibility", "public",
                "translations", Map.of("fr", Map.of("name", "Science ouverte", "description", "Texte")))).get("id").asText();
        // Each level's path is the previous path plus the id returned when that level was saved,
        // so after two more steps it ends in a section collection.
        String path = "/stakeholder/ec/topic/" + topic + "/category";
        path += "/" + save(path, Map.of("name", "C", "visibility", "public")).get("id").asText() + "/subCategory";
        path += "/" + save(path, Map.of("name", "S", "visibility", "public")).get("id").asText() + "/section";
        JsonNode saved = save(path, Map.of("title", "Charts", "visibility", "public", "indicators", List.of(
                Map.of("name", "Chart", "visibility", "public", "url", URL, "source", "stats-tool", "chartObject", CHART,
                        "parameters", Map.of("start_year", "current-5", "end_year", "current", "subtitle", "Publications")),
                Map.of("name", "Number", "visibility", "public", "url", "https://stats.example.org/((__index_id__))?from=((__start_year__))&name=((__index_name__))",
                        "parameters", Map.of("start_year", "2015")))));
        section = path + "/" + saved.get("id").asText();
        chart = section + "/indicator/" + saved.get("indicators").get(0).get("id").asText();
        plain = section + "/indicator/" + saved.get("indicators").get(1).get("id").asText();
    }

    /**
     * Reads the URL field as text, drops the fixed prefix and URL-decodes the rest as UTF-8,
     * giving the chart JSON for plain substring checks.
     */
    private static String decode(JsonNode result, String url) {
        return URLDecoder.decode(result.get(url).asText().substring(URL.length()), StandardCharsets.UTF_8);
    }

    @Test
    void resolveFillsPlaceholdersAndGivesBothStackingViews() throws Exception {
        // Without resolve=true the response carries no resolvedResults field at all.
        assertThat(call(get(chart + "/get"), null, null, 200).has("resolvedResults")).isFalse();
        JsonNode results = call(get(chart + "/get?resolve=true"), null, null, 200).get("resolvedResults");
        // The year comes from the test clock; in year Y the title must read "ec name" followed by
        // Y-5, a hyphen and Y.
        int year = LocalDate.now().getYear();
        // A chart yields two results, named after the stacking each one uses.
        assertThat(results.findValuesAsText("name")).containsExactly("normal", "percent");
        String normal = decode(results.get(0), "resolvedUrl");
        assertThat(normal).contains("\"ec name " + (year - 5) + "-" + year + "\"", "\"profile\":\"monitor\"",
                "\"values\":[\"" + (year - 5) + "\"]", "\"text\":\"Publications\"", "\"stacking\":\"normal\"");
        assertThat(decode(results.get(1), "resolvedUrl")).contains("\"stacking\":\"percent\"");
        assertThat(decode(results.get(0), "creditResolvedUrl")).contains("\"credits\":{\"enabled\":true");

        // For a non-chart URL the placeholders are replaced in place and the space in "ec name" is
        // encoded as "+". Such a result has null name and null credit URL.
        JsonNode number = call(get(plain + "/get?resolve=true"), null, null, 200).get("resolvedResults").get(0);
        assertThat(number.get("resolvedUrl").asText()).isEqualTo("https://stats.example.org/ec-id?from=2015&name=ec+name");
        assertThat(number.get("name").isNull()).isTrue();
        assertThat(number.get("creditResolvedUrl").isNull()).isTrue();

        JsonNode profile = call(get("/stakeholder/ec?resolve=true"), null, null, 200);
        // A resolved read of the whole profile carries results for both indicators found anywhere
        // in its tree.
        assertThat(profile.findValues("resolvedResults")).hasSize(2);
    }

    @Test
    void filtersAreWrittenIntoTheChartQueriesAndTheSubtitle() throws Exception {
        // All four query parameters count as filters: fundingL0, publicly-funded, start_year and
        // end_year, giving 4.
        JsonNode result = call(get(chart + "/get?resolve=true&fundingL0=H2020&publicly-funded=true&start_year=2019&end_year=2020"), null, null, 200)
                .get("resolvedResults").get(0);
        assertThat(result.get("filtersApplied").asInt()).isEqualTo(4);
        String json = decode(result, "resolvedUrl");
        // publicly-funded=true becomes the value "1", and end_year becomes a "<=" year filter. The
        // subtitle gains an active-filters summary that merges start and end into "2019 - 2020".
        assertThat(json).contains("{\"field\":\"publication.project funding level 0\",\"type\":\"=\",\"values\":[\"H2020\"]}",
                "{\"field\":\"publication.indi_pub_publicly_funded.publicly_funded\",\"type\":\"=\",\"values\":[\"1\"]}",
                "{\"field\":\"publication.year\",\"type\":\"<=\",\"values\":[\"2020\"]}",
                "\"text\":\"Publications - Active filters: (Funding level 0: H2020, 2019 - 2020, Publicly funded: yes)\"");
        // The same funding filter on the number indicator counts zero, since that URL has no chart
        // query to write it into.
        JsonNode unfiltered = call(get(plain + "/get?resolve=true&fundingL0=H2020"), null, null, 200).get("resolvedResults").get(0);
        assertThat(unfiltered.get("filtersApplied").asInt()).isZero();
    }

    @Test
    void localeTranslatesTheProfileAndItsTree() throws Exception {
        JsonNode french = call(get("/stakeholder/ec?locale=fr"), null, null, 200);
        assertThat(french.get("name").asText()).isEqualTo("Commission");
        assertThat(french.get("topics").get(0).get("name").asText()).isEqualTo("Science ouverte");
        assertThat(french.get("topics").get(0).get("description").isNull()).isTrue();
        // A locale with no translation keeps the stored name, and with no locale the profile name
        // is "EC".
        assertThat(call(get("/stakeholder/ec?locale=de"), null, null, 200).get("topics").get(0).get("name").asText()).isEqualTo("Open Science");
        assertThat(call(get("/stakeholder/ec"), null, null, 200).get("name").asText()).isEqualTo("EC");
        String topic = french.get("topics").get(0).get("id").asText();
        // A single-topic read honours the locale as well.
        assertThat(call(get("/stakeholder/ec/topic/" + topic + "/get?locale=fr"), null, null, 200).get("name").asText()).isEqualTo("Science ouverte");
    }
}
