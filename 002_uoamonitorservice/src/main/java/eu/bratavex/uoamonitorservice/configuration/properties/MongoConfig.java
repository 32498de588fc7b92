/*
 * Holds the Mongo host, port, database and credentials; DeployService reads it to report every
 * setting except the password.
 */
package eu.bratavex.uoamonitorservice.configuration.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound to the keys of Spring Boot's own Mongo settings, with the same defaults, so one set of
 * settings serves both.
 */
@ConfigurationProperties("spring.data.mongodb")
public class MongoConfig {

    /**
     * If not configured, host and port fall back to localhost and 27017, while database, username
     * and password stay null.
     */
    private String host = "localhost";
    private int port = 27017;
    private String database;
    private String username;
    /**
     * Readable through getPassword, but DeployService leaves it out of the map it reports.
     */
    private String password;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
