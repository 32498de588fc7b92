/*
 * Keeps a Redis copy of stats responses: for each configured key and path it GETs host plus path
 * over HTTP and stores the body as a string under that key. The cache is filled once at startup,
 * refilled daily by the cron schedule, and refilled on demand through recalculate. Recalculate
 * clears before it fetches, so reads made between the two steps return null. Reads go only to
 * Redis and never trigger a fetch.
 */
package eu.bratavex.uoamonitorservice.service;

import eu.bratavex.uoamonitorservice.configuration.properties.StatsConfig;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

@Service
@ConditionalOnBean(RedisConnectionFactory.class)
public class StatsCacheService {

    private static final Logger log = LogManager.getLogger(StatsCacheService.class);

    private final StatsConfig statsConfig;
    private final StringRedisTemplate redisTemplate;
    private final RestTemplate restTemplate;

    @Autowired
    public StatsCacheService(StatsConfig statsConfig, StringRedisTemplate redisTemplate, RestTemplate restTemplate) {
        this.statsConfig = statsConfig;
        this.redisTemplate = redisTemplate;
        this.restTemplate = restTemplate;
    }

    @PostConstruct
    public void init() {
        // Warm-up runs during bean creation, so slow stats endpoints delay startup. A failing
        // endpoint does not abort it, because each key's errors are caught.
        fetchAndCacheAll();
    }

    /**
     * Six-field Spring cron with seconds first: it fires once a day at 00:00:00 in the server's
     * default time zone.
     */
    @Scheduled(cron = "0 0 0 * * *")
    public void scheduledRecalculate() {
        log.info("Scheduled stats cache refresh started");
        recalculate();
    }

    public void recalculate() {
        // Clearing first means a key whose fetch now fails stays absent rather than keeping its
        // old value until a later refresh succeeds.
        clearCache();
        fetchAndCacheAll();
    }

    public void clearCache() {
        Map<String, String> urls = statsConfig.getUrls();
        if (urls == null || urls.isEmpty()) return;
        urls.keySet().forEach(key -> {
            redisTemplate.delete(key);
            log.debug("Evicted stats cache entry: {}", key);
        });
        // The count is the number of configured keys, not how many keys actually existed and were
        // deleted.
        log.info("Stats cache cleared ({} keys)", urls.size());
    }

    public String getStats(String key) {
        // Returns null when the key is absent. Any key string may be asked for, not only
        // configured ones.
        return redisTemplate.opsForValue().get(key);
    }

    private void fetchAndCacheAll() {
        String host = statsConfig.getHost();
        Map<String, String> urls = statsConfig.getUrls();
        // The host is joined to each path by plain concatenation, so any separating slash must
        // come from the configured values.
        if (host == null || host.isBlank() || urls == null || urls.isEmpty()) {
            log.info("Stats config not set, skipping cache warm-up");
            return;
        }
        log.info("Fetching and caching {} stats entries from {}", urls.size(), host);
        // Each entry has its own try block, so one failing URL does not stop the remaining keys
        // from being fetched.
        urls.forEach((key, path) -> {
            try {
                // Decoding before encoding lets paths be configured raw or already encoded without
                // double-encoding. For example, "%20" becomes a space and then "%20" again, while a
                // "+" stays a "+".
                URI uri = UriComponentsBuilder
                        .fromUriString(host + UriUtils.decode(path, StandardCharsets.UTF_8))
                        .build()
                        .encode()
                        .toUri();
                String response = restTemplate.getForObject(uri, String.class);
                // A null body leaves the key unset instead of storing an empty value.
                if (response != null) {
                    redisTemplate.opsForValue().set(key, response);
                    log.debug("Cached stats entry: {}", key);
                } else {
                    log.warn("Empty response for stats key '{}' ({}{})", key, host, path);
                }
            } catch (Exception e) {
                // Only the exception message is logged, without a stack trace.
                log.error("Failed to fetch stats for key '{}' ({}{}): {}", key, host, path, e.getMessage());
            }
        });
        log.info("Stats cache warm-up complete");
    }
}
