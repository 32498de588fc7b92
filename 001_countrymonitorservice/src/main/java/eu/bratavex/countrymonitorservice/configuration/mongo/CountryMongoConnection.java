/*
 * Builds the Mongo infrastructure behind the repositories in the dao package, all named with a
 * country prefix so qualifiers pick them apart from other Mongo beans. Host, port, database and
 * optional credentials come from the injected MongoConfig. The countryClient bean is the root: the
 * database factory and the countryTemplate both take it, and the converter in turn takes the
 * factory and the mapping context. Repositories are wired to countryTemplate, which is built
 * straight from the client and database name rather than from the factory or converter beans.
 */
package eu.bratavex.countrymonitorservice.configuration.mongo;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import eu.bratavex.uoamonitorservice.configuration.properties.MongoConfig;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.data.mongodb.core.convert.DbRefResolver;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@Configuration
@EnableMongoRepositories(basePackages = {"eu.bratavex.countrymonitorservice.dao"}, mongoTemplateRef = "countryTemplate")
public class CountryMongoConnection {

    private final MongoConfig mongoConfig;

    @Autowired
    public CountryMongoConnection(MongoConfig mongoConfig) {
        this.mongoConfig = mongoConfig;
    }

    // Wraps the shared countryClient so callers get the configured database from it.
    @Bean(name = "countryDatabaseFactory")
    public MongoDatabaseFactory databaseFactory(@Qualifier("countryClient") MongoClient mongoClient) {
        return new SimpleMongoClientDatabaseFactory(mongoClient, mongoConfig.getDatabase());
    }

    @Bean(name = "countryMappingContext")
    public MongoMappingContext mongoMappingContext() {
        return new MongoMappingContext();
    }

    // The ref resolver reads referenced documents through the given factory, so this converter
    // resolves references against the same database.
    @Bean(name = "countryMappingConverter")
    public MappingMongoConverter mappingMongoConverter(@Qualifier("countryDatabaseFactory") MongoDatabaseFactory factory, @Qualifier("countryMappingContext") MongoMappingContext context) {
        DbRefResolver dbRefResolver = new DefaultDbRefResolver(factory);
        return new MappingMongoConverter(dbRefResolver, context);
    }

    // Repositories in the dao package run their queries through this template, by name.
    @Bean(name = "countryTemplate")
    public MongoTemplate getMongoTemplate(@Qualifier("countryClient") MongoClient mongoClient) {
        return new MongoTemplate(mongoClient, mongoConfig.getDatabase());
    }

    @Bean(name = "countryClient")
    public MongoClient getMongoClient() {

        MongoClientSettings.Builder builder = MongoClientSettings.builder()
                .applyToClusterSettings(b -> b.hosts(Collections.singletonList(new ServerAddress(mongoConfig.getHost(), mongoConfig.getPort()))));

        // Credentials are attached only when both username and password are non-null; if either is
        // null the client connects without authentication. The configured database also serves as
        // the authentication source.
        if (mongoConfig.getUsername() != null && mongoConfig.getPassword() != null) {
            MongoCredential credential = MongoCredential.createCredential(mongoConfig.getUsername(), mongoConfig.getDatabase(), mongoConfig.getPassword().toCharArray());
            builder.credential(credential);
        }

        return MongoClients.create(builder.build());
    }
}
