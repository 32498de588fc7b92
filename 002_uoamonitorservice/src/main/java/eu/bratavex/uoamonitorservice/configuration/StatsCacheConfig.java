package eu.bratavex.uoamonitorservice.configuration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Only active when a RedisConnectionFactory bean exists, so without Redis neither the stats cache
 * service nor its controller is created.
 */
@Configuration
@EnableScheduling
@ConditionalOnBean(RedisConnectionFactory.class)
public class StatsCacheConfig {

    @Bean
    public StringRedisTemplate stringRedisTemplate(RedisConnectionFactory connectionFactory) {
        return new StringRedisTemplate(connectionFactory);
    }

}
