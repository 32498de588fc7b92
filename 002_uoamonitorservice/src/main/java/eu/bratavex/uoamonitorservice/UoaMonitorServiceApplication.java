/*
 * Boots the monitor service and scans its own package along with the authorization, admin tools
 * and sign-in libraries. It binds the @ConfigurationProperties classes found by scanning and
 * imports StatsCacheConfig as an auto-configuration. The stats cache service and controller are
 * filtered out of the scan and left to that configuration. The class also provides one
 * RestTemplate bean and registers ResolveContextInterceptor with Spring MVC.
 */
package eu.bratavex.uoamonitorservice;

import eu.bratavex.uoamonitorservice.configuration.StatsCacheConfig;
import eu.bratavex.uoamonitorservice.controllers.StatsCacheController;
import eu.bratavex.uoamonitorservice.handlers.ResolveContextInterceptor;
import eu.bratavex.uoamonitorservice.service.StatsCacheService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The monitor service with the libraries it uses: authorization, admin tools and sign-in. The stats
 * cache service and controller are left to StatsCacheConfig, whose Redis condition holds only after
 * the auto-configurations; scanned, they would be judged before Redis is there.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(basePackages = {"eu.bratavex.uoamonitorservice", "eu.bratavex.uoaauthorizationlibrary", "eu.bratavex.uoaadmintoolslibrary", "eu.bratavex.authentication"},
		excludeFilters = {@ComponentScan.Filter(type = FilterType.CUSTOM, classes = TypeExcludeFilter.class),
				@ComponentScan.Filter(type = FilterType.CUSTOM, classes = AutoConfigurationExcludeFilter.class),
				@ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = {StatsCacheService.class, StatsCacheController.class})})
@ConfigurationPropertiesScan
@ImportAutoConfiguration(StatsCacheConfig.class)
public class UoaMonitorServiceApplication implements WebMvcConfigurer {

	// Injected through the constructor, so the interceptor bean exists before addInterceptors
	// registers it.
	private final ResolveContextInterceptor resolveContextInterceptor;

	public UoaMonitorServiceApplication(ResolveContextInterceptor resolveContextInterceptor) {
		this.resolveContextInterceptor = resolveContextInterceptor;
	}

	public static void main(String[] args) {
		SpringApplication.run(UoaMonitorServiceApplication.class, args);
	}

	// A RestTemplate with default settings, available to any bean that injects one.
	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Added without path patterns, so it runs for every request that Spring MVC maps to a
		// handler.
		registry.addInterceptor(resolveContextInterceptor);
	}
}
