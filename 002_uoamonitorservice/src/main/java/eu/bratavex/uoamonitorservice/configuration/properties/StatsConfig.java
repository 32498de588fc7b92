package eu.bratavex.uoamonitorservice.configuration.properties;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The stats host and the paths on it whose answers are cached, keyed by cache key.
 */
@ConfigurationProperties("monitor-service.stats")
public class StatsConfig {

    private String host;
    /**
     * It starts empty rather than null when no urls are configured. A LinkedHashMap keeps the keys
     * in order.
     */
    private Map<String, String> urls = new LinkedHashMap<>();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Map<String, String> getUrls() {
        return urls;
    }

    public void setUrls(Map<String, String> urls) {
        this.urls = urls;
    }
}
