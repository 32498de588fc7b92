package eu.bratavex.countrymonitorservice;

import eu.bratavex.uoamonitorservice.configuration.properties.MongoConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * The country service with the libraries it uses: authorization, admin tools and sign-in. Of the
 * monitor service it takes only the Mongo settings.
 */
@SpringBootApplication(scanBasePackages = {"eu.bratavex.countrymonitorservice", "eu.bratavex.uoaauthorizationlibrary", "eu.bratavex.uoaadmintoolslibrary", "eu.bratavex.authentication"})
@EnableConfigurationProperties(MongoConfig.class)
public class CountryMonitorServiceApplication {

    // The scan covers only the listed packages, so MongoConfig, from the monitor service's
    // package, is bound through EnableConfigurationProperties rather than found by scanning.
    public static void main(String[] args) {
        SpringApplication.run(CountryMonitorServiceApplication.class, args);
    }
}
