/*
 * Registers a single CacheAspect bean, whose optional RedisTemplate field Spring then autowires.
 */
package store.shimo.mocache.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import store.shimo.mocache.cache.spring.CacheAspect;

@Configuration
public class ReachCacheAutoConfiguration {
    @Bean
    public CacheAspect getCacheAspect() {
        return new CacheAspect();
    }
}
