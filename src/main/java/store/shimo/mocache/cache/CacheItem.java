package store.shimo.mocache.cache;

import lombok.Data;

/**
 * One cached value with its key, load time and hit count. An item is new until its value is
 * first loaded.
 */
@Data
public class CacheItem<V> {

    private String key;

    private V value;

    private boolean isNew = true;

    // 加载时间, 单位: ms
    private long startTime;

    // 命中次数
    private long hitTime;

    /**
     * Synchronized so concurrent hits are not lost; a bare ++ on a long is a separate read and
     * write.
     */
    public synchronized long incrementAndGetHitTime() {
        return ++hitTime;
    }

}
