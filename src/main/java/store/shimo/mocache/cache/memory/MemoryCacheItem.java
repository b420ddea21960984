package store.shimo.mocache.cache.memory;

import lombok.Getter;
import lombok.Setter;
import store.shimo.mocache.cache.CacheItem;

/**
 * MemoryCache's entry.
 */
@Getter
@Setter
public class MemoryCacheItem<V> extends CacheItem<V> {

    // 失效时间, 单位: ms
    private long expiredTime;

}
