package eu.bratavex.uoamonitorservice.configuration;

import eu.bratavex.uoamonitorservice.controllers.StatsCacheController;
import eu.bratavex.uoamonitorservice.service.StatsCacheService;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Only active when a RedisConnectionFactory bean exists, so without Redis neither the stats cache
 * service nor its controller is created. It is an auto-configuration, imported by the application
 * after Redis's own, so that the condition sees the connection factory.
 */
@AutoConfiguration(after = RedisAutoConfiguration.class)
@Import({StatsCacheService.class, StatsCacheController.class})
@EnableScheduling
@ConditionalOnBean(RedisConnectionFactory.class)
public class StatsCacheConfig {

    @Bean
    @ConditionalOnMissingBean
    public StringRedisTemplate stringRedisTemplate(RedisConnectionFactory connectionFactory) {
        return new StringRedisTemplate(connectionFactory);
    }

}
