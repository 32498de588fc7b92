/*
 * Reports the Mongo connection settings bound in MongoConfig as a map keyed by Spring's own
 * property names. The tests read it through /configuration, which only portal admins may call.
 */
package eu.bratavex.countrymonitorservice.services;

import eu.bratavex.uoamonitorservice.configuration.properties.MongoConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * The deployment properties of the service: its Mongo settings, without the password.
 */
@Service
public class DeployService {

    private final MongoConfig mongoConfig;

    public DeployService(MongoConfig mongoConfig) {
        this.mongoConfig = mongoConfig;
    }

    public Map<String, String> getProperties() {
        // LinkedHashMap keeps insertion order, so the keys come out as host, port, database,
        // username; the password is never put in, which the test asserting its absence checks.
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("spring.data.mongodb.host", mongoConfig.getHost());
        // The port is an int and becomes text so that every value is a String; e.g. 27017 gives
        // "27017".
        properties.put("spring.data.mongodb.port", String.valueOf(mongoConfig.getPort()));
        properties.put("spring.data.mongodb.database", mongoConfig.getDatabase());
        properties.put("spring.data.mongodb.username", mongoConfig.getUsername());
        return properties;
    }
}
