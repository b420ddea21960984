/*
 * Drives the static MemoryCache directly through getValue, with a loader that appends a load
 * counter to the key so each value shows which load produced it. It checks the settings read from
 * the test properties file, eviction once the cache is full, removal, and what a failed refresh
 * returns.
 */
package store.shimo.mocache.cache.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs with src/test/resources/memoryCacheConfig.properties.
 */
class MemoryCacheTest {

    private final AtomicInteger loads = new AtomicInteger();

    @BeforeEach
    void clear() {
        MemoryCache.clear();
    }

    private String load(String key, long expiredTime) {
        return MemoryCache.getValue(key, expiredTime, () -> key + loads.incrementAndGet());
    }

    @Test
    void settingsComeFromTheClasspathFile() {
        MemoryCacheRevisionConfig config = MemoryCache.memoryCacheRevisionConfig;
        assertEquals(100, config.getMaxElementsInMemory());
        assertEquals(3000000000L, config.getTimeBetweenEvictionRunsMillis());
        assertEquals(10, config.getElementsNumPerEviction());
    }

    @Test
    void aFullCacheEvictsExpiredItemsFirst() throws InterruptedException {
        // An expiry of 0 makes old expired at once; the short sleep puts it clearly in the past.
        load("old", 0);
        Thread.sleep(5);
        for (int i = 1; i < 100; i++) {
            load("k" + i, 60000);
        }
        assertEquals("memory cache size:100", MemoryCache.info());

        // This 101st item goes over the limit of 100, and 10 items, old among them, are evicted
        // before it is added: 100 - 10 + 1 = 91.
        load("new", 60000);

        assertEquals("memory cache size:91", MemoryCache.info());
        assertNull(MemoryCache.getMemoryElement("old"));
        assertNotNull(MemoryCache.getMemoryElement("new"));
    }

    @Test
    void removeReturnsTheRemovedValue() {
        load("r", 60000);
        String removed = MemoryCache.removeMemoryElement("r");
        assertEquals("r1", removed);
        // A second remove finds nothing and returns null.
        assertNull(MemoryCache.removeMemoryElement("r"));
    }

    @Test
    void aFailedRefreshKeepsTheOldValue() throws InterruptedException {
        assertEquals("f1", load("f", 50));
        Thread.sleep(80);
        // Once the 50 ms expiry has passed the loader throws, yet the earlier value f1 is still
        // returned.
        assertEquals("f1", MemoryCache.getValue("f", 50, () -> { throw new IllegalStateException("down"); }));
    }

}
