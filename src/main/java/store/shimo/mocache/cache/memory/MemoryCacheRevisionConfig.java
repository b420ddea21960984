/*
 * Eviction limits with defaults. Lombok generates the accessors that MemoryCache uses when
 * applying overrides from its properties file.
 */
package store.shimo.mocache.cache.memory;

import org.springframework.boot.context.properties.ConfigurationProperties;

import lombok.Data;

@ConfigurationProperties(prefix = "rcache")
@Data
public class MemoryCacheRevisionConfig {

    private int maxElementsInMemory = 1000;

    private boolean autoEviction = true;

    private long timeBetweenEvictionRunsMillis = 1000;

    private int elementsNumPerEviction = 20;

}
