/*
 * Tests the stats cache against a JDK HttpServer on a free loopback port, whose address and two
 * named URLs are handed to the application through DynamicPropertySource. The shared counter
 * FETCHES numbers every request the host answers. Because the counter is never reset, assertions
 * compare against values read earlier rather than fixed counts. Only the first test has a set
 * place in the run order; the others compare against counter values read earlier. The tests also
 * check that admin may read, recalculate and clear, while user and curator get 403.
 */
package eu.bratavex.uoamonitorservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.sun.net.httpserver.HttpServer;

import eu.bratavex.uoamonitorservice.service.StatsCacheService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The stats cache against the local Redis (localhost:6379) and a stats host on loopback that
 * answers /numbers with how often it was asked and anything else with 404.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StatsCacheJobsTest extends MonitorTest {

    /**
     * Echoed in each response body, so a cached answer shows which fetch produced it; requests
     * answered with 404 are counted too.
     */
    static final AtomicInteger FETCHES = new AtomicInteger();
    /**
     * Started during class initialisation, so the port exists before the property source reads it.
     */
    static final HttpServer STATS_HOST = statsHost();

    private static HttpServer statsHost() {
        try {
            // Port 0 lets the operating system pick a free port.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = ("{\"fetch\":" + FETCHES.incrementAndGet() + "}").getBytes(StandardCharsets.UTF_8);
                // Only /numbers answers 200; the counter still rises and a body is still written
                // for every other path.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/numbers") ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void stats(DynamicPropertyRegistry registry) {
        registry.add("monitor-service.stats.host", () -> "http://127.0.0.1:" + STATS_HOST.getAddress().getPort());
        // The property keys monitor-test-numbers and monitor-test-missing are the names used in
        // /stats/{name}.
        registry.add("monitor-service.stats.urls.monitor-test-numbers", () -> "/numbers");
        registry.add("monitor-service.stats.urls.monitor-test-missing", () -> "/missing");
    }

    @Autowired
    private StatsCacheService statsCacheService;
    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    @Test
    @Order(1)
    void startFillsTheCacheAndSkipsAFailingFetch() throws Exception {
        assertThat(call(get("/stats/monitor-test-numbers"), "admin", null, 200).get("fetch").asInt()).isLessThanOrEqualTo(2);
        // The 404 fetch leaves no entry, so reading that name gives 404.
        call(get("/stats/monitor-test-missing"), "admin", null, 404);
        call(get("/stats/monitor-test-numbers"), "user", null, 403);
    }

    @Test
    void recalculateFetchesAgainAndClearEmptiesTheCache() throws Exception {
        call(post("/stats/recalculate"), "admin", null, 200);
        int first = call(get("/stats/monitor-test-numbers"), "admin", null, 200).get("fetch").asInt();
        call(post("/stats/recalculate"), "admin", null, 200);
        // Each recalculate fetches both configured URLs and so raises the counter by two; the
        // second read shows first + 2.
        assertThat(call(get("/stats/monitor-test-numbers"), "admin", null, 200).get("fetch").asInt()).isEqualTo(first + 2);
        call(post("/stats/recalculate"), "curator", null, 403);
        call(delete("/stats/cache"), "user", null, 403);
        call(delete("/stats/cache"), "admin", null, 200);
        // After the cache is cleared, nothing is served until the next recalculate.
        call(get("/stats/monitor-test-numbers"), "admin", null, 404);
    }

    @Test
    void theNightlyRefreshRecalculates() throws Exception {
        // Spring cron fields start with seconds, so "0 0 0 * * *" fires daily at midnight. The
        // task's string form must name scheduledRecalculate.
        assertThat(scheduledTasks.getScheduledTasks()).anyMatch(task -> task.getTask() instanceof CronTask cron
                && cron.getExpression().equals("0 0 0 * * *") && cron.toString().contains("scheduledRecalculate"));
        int before = FETCHES.get();
        // The scheduled method is called directly rather than waiting for the cron.
        statsCacheService.scheduledRecalculate();
        assertThat(call(get("/stats/monitor-test-numbers"), "admin", null, 200).get("fetch").asInt()).isGreaterThan(before);
    }
}
