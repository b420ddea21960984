/*
 * Memory layer of a visitor chain. It looks the key up in MemoryCache and, on a miss or expiry,
 * loads by continuing the chain. setKey must be called first, since ConcurrentHashMap rejects a
 * null key. The expiry defaults to 30 minutes.
 */
package store.shimo.mocache.cache.memory;

import store.shimo.mocache.cache.CacheVisitor;
import store.shimo.mocache.cache.CacheVisitorChain;

/**
 * local memory cache accessor
 *
 */
public class MemoryCacheVisitor implements CacheVisitor {

    private final long DEFAULT_EXPIRED_TIME = 1000 * 60 * 30;

    private String key;
    private long expiredTime = DEFAULT_EXPIRED_TIME;

    @Override
    public <V> V visit(final CacheVisitorChain cacheVisitorChain) {
        return MemoryCache.getValue(this.key, this.expiredTime, new QueryCallback<V>() {

            @Override
            public V query() {
                return cacheVisitorChain.visit();
            }

        });
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

}
