/*
 * Tells an external servlet container to start the Spring Boot application from
 * CountryMonitorServiceApplication when deployed as a WAR.
 */
package eu.bratavex.countrymonitorservice;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

public class ServletInitializer extends SpringBootServletInitializer {
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(CountryMonitorServiceApplication.class);
    }
}
