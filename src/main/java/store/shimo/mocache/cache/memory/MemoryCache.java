/*
 * Holds a process-wide map of cache items keyed by string, and loads each missing or expired value
 * through a caller-supplied callback. Class initialization reads optional limits from a classpath
 * properties file and, if auto eviction is on, starts a daemon thread that evicts entries
 * periodically. getValue inserts placeholder items under a global lock, then loads values under a
 * per-item monitor, so concurrent callers for one key trigger a single load. Eviction removes
 * expired entries first and then arbitrary others, up to a per-run batch size.
 */
package store.shimo.mocache.cache.memory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MemoryCache {

    private static final Logger log = LoggerFactory.getLogger(MemoryCache.class);

    /**
     * 内存缓存配置
     */
    protected static MemoryCacheRevisionConfig memoryCacheRevisionConfig = new MemoryCacheRevisionConfig();

    /**
     * Cache used to cache the data used memory caching.
     */
    protected final static ConcurrentMap<String, MemoryCacheItem<?>> cache = new ConcurrentHashMap<String, MemoryCacheItem<?>>();

    /**
     * 向cache中添加数据时的锁
     */
    protected static ReentrantLock lock = new ReentrantLock();

    static {
        // The config must load first, because the eviction task is skipped when autoEviction is
        // false and sleeps for the configured interval.
        doLoadConfig();
        doStartupRecycleMemoryCacheDamonTask();
    }

    public static void doLoadConfig() {
        doLoadConfig("memoryCacheConfig.properties");
    }

    /**
     * 读取properties的配置
     */
    public static void doLoadConfig(String configFileName) {
        // 先查找classpath下是否有其他配置文件
        InputStream inputStream = MemoryCache.class.getResourceAsStream("/" + configFileName);
        if (inputStream != null) {
            Properties properties = new Properties();
            // Try-with-resources closes the stream. Each property falls back to its current value,
            // so absent keys keep their defaults. A malformed number throws NumberFormatException,
            // which the IOException catch does not handle.
            try (inputStream) {
                properties.load(inputStream);

                // 开始设置属性
                String value = properties.getProperty("memory.cache.maxElementsInMemory", String.valueOf(memoryCacheRevisionConfig.getMaxElementsInMemory()));
                memoryCacheRevisionConfig.setMaxElementsInMemory(Integer.parseInt(value));

                value = properties.getProperty("memory.cache.autoEviction", String.valueOf(memoryCacheRevisionConfig.isAutoEviction()));
                memoryCacheRevisionConfig.setAutoEviction(Boolean.parseBoolean(value));

                value = properties.getProperty("memory.cache.timeBetweenEvictionRunsMillis", String.valueOf(memoryCacheRevisionConfig.getTimeBetweenEvictionRunsMillis()));
                memoryCacheRevisionConfig.setTimeBetweenEvictionRunsMillis(Long.parseLong(value));

                value = properties.getProperty("memory.cache.elementsNumPerEviction", String.valueOf(memoryCacheRevisionConfig.getElementsNumPerEviction()));
                memoryCacheRevisionConfig.setElementsNumPerEviction(Integer.parseInt(value));
            } catch (IOException e) {
                log.error("load memeory cache config properties error", e);
            }
        }
    }

    /**
     * 启动一个后台守护线程执行缓存回收 (JVM关闭不需要完成对缓存的回收)
     */
    public static void doStartupRecycleMemoryCacheDamonTask() {
        // 自动回收关闭时，不启动
        if (!memoryCacheRevisionConfig.isAutoEviction()) {
            return;
        }

        Thread recycleMemoryCacheDamonTask = new Thread(new Runnable() {

            @Override
            public void run() {
                // The loop never ends, and as a daemon thread it does not keep the JVM alive. An
                // interrupt is only logged, and the loop continues.
                while (true) {
                    MemoryCache.doRecycleMemoryCache();
                    try {
                        Thread.sleep(memoryCacheRevisionConfig.getTimeBetweenEvictionRunsMillis());
                    } catch (InterruptedException e) {
                        log.error("thread sleep error.", e);
                    }
                }
            }

        });
        recycleMemoryCacheDamonTask.setDaemon(true);
        recycleMemoryCacheDamonTask.start();
    }

    /**
     * 由isNew控制内存缓存中数据的生命周期
     */
    @SuppressWarnings("unchecked")
    public static final <V> V getValue(String key, long expiredTime, QueryCallback<V> queryCallback) {
        boolean hitMemoryCache = false;
        // This lookup takes no lock. A found item may still be unloaded (another thread is loading
        // it) or expired, which the checks below handle.
        MemoryCacheItem<V> cacheItem = (MemoryCacheItem<V>) cache.get(key);
        if (cacheItem == null) {
            cacheItem = new MemoryCacheItem<V>();
            cacheItem.setExpiredTime(expiredTime);

            // 将缓存添加到Map中之前执行清理
            lock.lock();
            try {
                // 判断当前缓存是否已满, 在待加入缓存之前检查，实例中不会有任何缓存实例是当前缓存实例
                if (memoryCacheRevisionConfig.getMaxElementsInMemory() > 0 &&
                        cache.size() >= memoryCacheRevisionConfig.getMaxElementsInMemory()) {
                    doRecycleMemoryCache();
                }

                // 根据Key 返回其上一次映射的value,　如果无映射，则返回null, 保证了多线程环境中，只有一个线程会成功的添加新的缓存实例.
                MemoryCacheItem<?> oldCacheItem = cache.putIfAbsent(key, cacheItem);
                // When another thread inserted first, its item is used and this one is dropped, so
                // this call's expiredTime is ignored.
                if (oldCacheItem != null) {
                    cacheItem = (MemoryCacheItem<V>) oldCacheItem;
                }
            } finally {
                lock.unlock();
            }
        }

        // 表明当前无实现加载
        if (cacheItem.isNew() || isCacheItemExpired(cacheItem)) {
            // Locking the item rather than the map lets different keys load in parallel, while
            // callers for the same key wait for the first loader.
            synchronized (cacheItem) {
                // 对该缓存实例或被阻塞的情况下，获得锁时，再次判断是否存在live数据
                if (cacheItem.isNew() || isCacheItemExpired(cacheItem)) {
                    try {
                        V value = queryCallback.query();
                        cacheItem.setValue(value);
                    } catch (Throwable t) {
                        // 对于加载内存失败，但是存在之前加载成功数据的情况下返回
                        if (cacheItem.isNew()) {
                            log.error("key : " + key, t);
                            hitMemoryCache = true;
                            throw new RuntimeException("key : " + key, t);
                        }
                    }

                    cacheItem.setNew(false);
                    // The start time is reset even after a swallowed failure, so an old value is
                    // served for another full expiry period. Expiry counts from when the load
                    // finished.
                    cacheItem.setStartTime(System.currentTimeMillis());
                    cacheItem.setKey(key);
                } else {
                    hitMemoryCache = true;
                }
            }
        } else {
            hitMemoryCache = true;
        }

        log.debug("hitMemoryCache :" + hitMemoryCache + key);

        // 缓存命中统计
        if (hitMemoryCache) {
            cacheItem.incrementAndGetHitTime();
        }

        // 返回数据
        return cacheItem.getValue();
    }

    /**
     * 监测缓存信息
     */
    public static String info() {
        StringBuilder builder = new StringBuilder();
        builder.append("memory cache size:").append(cache.size());
        return builder.toString();
    }

    /**
     * 内存中是否过载, 即超过最大缓存数目
     */
    public static boolean isMemoryCacheOverload() {
        return cache.size() > memoryCacheRevisionConfig.getMaxElementsInMemory();
    }

    /**
     * 确切回收缓存数据
     */
    public static void doRecycleMemoryCache() {
        // 剩余空间足够，直接返回
        if (memoryCacheRevisionConfig.getElementsNumPerEviction() <= memoryCacheRevisionConfig.getMaxElementsInMemory() - cache.size()) {
            return;
        }

        // 清理指定数目的元素
        List<String> markedKeys = new ArrayList<String>(memoryCacheRevisionConfig.getElementsNumPerEviction());
        Set<String> keys = cache.keySet();

        // 优先清理内存中已过期的数据
        for (String key : keys) {
            // 达到了最大的回收数目
            if (memoryCacheRevisionConfig.getElementsNumPerEviction() == markedKeys.size()) {
                break;
            }

            // A key removed concurrently yields null, which isCacheItemExpired treats as not
            // expired.
            MemoryCacheItem<?> cacheItem = cache.get(key);
            if (isCacheItemExpired(cacheItem)) {
                markedKeys.add(key);
            }
        }

        // 未达到需要清理的元素数目时，继续标记未过期的数据
        for (String key : keys) {
            // 达到了最大的回收数目
            if (memoryCacheRevisionConfig.getElementsNumPerEviction() == markedKeys.size()) {
                break;
            }

            if (!markedKeys.contains(key)) {
                markedKeys.add(key);
            }
        }

        // 确切删除指定内容
        for (String key : markedKeys) {
            removeMemoryElement(key);
        }
    }

    /**
     * 缓存是否过期
     */
    public static boolean isCacheItemExpired(MemoryCacheItem<?> cacheItem) {
        // An item is expired only when the elapsed time strictly exceeds its expiredTime. With a
        // start of 1000 and an expiry of 500, it is live at 1500 and expired at 1501. Null is
        // never expired.
        return cacheItem != null && ((System.currentTimeMillis() - cacheItem.getStartTime()) > cacheItem.getExpiredTime());
    }

    /**
     * @return 获取记录的当前缓存的value
     */
    @SuppressWarnings("unchecked")
    public static <V> V getMemoryElement(String key) {
        MemoryCacheItem<?> cacheItem = cache.get(key);
        // Returns the stored value without checking expiry or load state.
        return cacheItem == null ? null : (V) cacheItem.getValue();
    }

    /**
     * @return 确切删除指定key, 返回删除数据
     */
    @SuppressWarnings("unchecked")
    public static <V> V removeMemoryElement(String key) {
        MemoryCacheItem<?> cacheItem = cache.remove(key);
        return cacheItem == null ? null : (V) cacheItem.getValue();
    }

    /**
     * 内存缓存清空
     */
    public static void clear() {
        cache.clear();
    }

}
