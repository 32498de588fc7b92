/*
 * Lets an external servlet container start this Spring Boot application when it is deployed as a
 * WAR.
 */
package eu.bratavex.uoamonitorservice;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

public class ServletInitializer extends SpringBootServletInitializer {

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		// Registers the main application class as the source of the configuration that gets
		// loaded.
		return application.sources(UoaMonitorServiceApplication.class);
	}

}
