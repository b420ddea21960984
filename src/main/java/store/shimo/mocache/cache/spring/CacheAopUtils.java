/*
 * Builds, for one call of a cached method, the ordered array of cache visitors described by the
 * Cache annotation that applies to it, with the cache key already generated. The annotation is
 * looked up in four places, and the most specific one found wins. Its flags then add a memory
 * visitor first and a Redis visitor second. Key generator instances and the global Redis switch
 * live in static fields shared by every caller.
 */
package store.shimo.mocache.cache.spring;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import store.shimo.mocache.cache.Cache;
import store.shimo.mocache.cache.CacheVisitor;
import store.shimo.mocache.cache.keygenerator.CacheKeyGenerator;
import store.shimo.mocache.cache.memory.MemoryCacheVisitor;
import store.shimo.mocache.redis.RedisKVCacheVisitor;
import store.shimo.mocache.redis.RedisMapCacheVisitor;

public abstract class CacheAopUtils {
    /**
     * Filled lazily by getCacheVisitors; Class.newInstance needs a no-argument constructor on the
     * generator class.
     */
    private static Map<String, CacheKeyGenerator> keyGenerators = new ConcurrentHashMap<String, CacheKeyGenerator>();
    /**
     * Process-wide switch checked together with each annotation's own redisEnable; when false, no
     * Redis visitor is built whatever the annotations say.
     */
    private static boolean redisEnable = true;

    public static boolean isRedisEnable() {
        return redisEnable;
    }

    public static void setRedisEnable(boolean redisEnable) {
        CacheAopUtils.redisEnable = redisEnable;
    }

    /**
     * Returns null when no annotation applies or the one that applies enables no cache. getMethod
     * throws NoSuchMethodException when the target has no public method with this name and these
     * parameter types.
     */
    public static CacheVisitor[] getCacheVisitors(Method method, Object[] args, Object target, CacheKeyGenerator defaultKeyGenerator) throws Throwable {
        Method implMethod = target.getClass().getMethod(method.getName(), method.getParameterTypes());
        // Lookups run from least to most specific, and each later hit overrides the earlier ones:
        // the declaring class, the called method, the target's runtime class, then the target's
        // own public method.
        Cache cache = method.getDeclaringClass().getAnnotation(Cache.class);
        if (method.getAnnotation(Cache.class) != null) {
            cache = method.getAnnotation(Cache.class);
        }
        if (target.getClass().getAnnotation(Cache.class) != null) {
            cache = target.getClass().getAnnotation(Cache.class);
        }
        if (implMethod.getAnnotation(Cache.class) != null) {
            cache = implMethod.getAnnotation(Cache.class);
        }

        List<CacheVisitor> cacheVisitors = new ArrayList<CacheVisitor>();
        if (cache != null) {
            CacheKeyGenerator cacheKeyGenerator = defaultKeyGenerator;
            // Naming the CacheKeyGenerator interface itself means no custom generator, so the
            // default passed in is used.
            if (!cache.keyGenerator().equals(CacheKeyGenerator.class)) {
                // Generators are cached by class name and shared by every call, so an
                // implementation must hold no per-call state.
                cacheKeyGenerator = keyGenerators.get(cache.keyGenerator().getName());
                if (cacheKeyGenerator == null) {
                    cacheKeyGenerator = cache.keyGenerator().newInstance();
                    keyGenerators.put(cache.keyGenerator().getName(), cacheKeyGenerator);
                }
            }

            String key = cacheKeyGenerator.generateKey(method, args, target, cache.key());
            // The memory visitor goes in before any Redis visitor. For example, memoryEnable true,
            // redisEnable true and an empty redisMapKey give [MemoryCacheVisitor,
            // RedisKVCacheVisitor].
            if (cache.memoryEnable()) {
                MemoryCacheVisitor memoryCacheVisitor = new MemoryCacheVisitor();
                memoryCacheVisitor.setKey(key);
                memoryCacheVisitor.setExpiredTime(cache.memoryExpiredTime());
                cacheVisitors.add(memoryCacheVisitor);
            }

            if (redisEnable && cache.redisEnable()) {
                // A non-empty map key stores entries as fields of one Redis hash;
                // redisExpiredByCommands is passed only to the plain key-value visitor.
                if (cache.redisMapKey() != null && !cache.redisMapKey().isEmpty()) {
                    RedisMapCacheVisitor v = new RedisMapCacheVisitor();
                    v.setRedisValueDecoderClass(cache.redisValueDecoderClass());
                    v.setMapKey(cache.redisMapKey());
                    v.setKey(key);
                    v.setExpiredTime(cache.redisExpiredTime());
                    cacheVisitors.add(v);
                } else {
                    RedisKVCacheVisitor v = new RedisKVCacheVisitor();
                    v.setRedisValueDecoderClass(cache.redisValueDecoderClass());
                    v.setKey(key);
                    v.setExpiredTime(cache.redisExpiredTime());
                    v.setRedisExpiredByCommands(cache.redisExpiredByCommands());
                    cacheVisitors.add(v);
                }
            }
        }

        // Null rather than an empty array means no caching, and the aspect then just proceeds with
        // the call.
        return cacheVisitors.size() == 0 ? null : cacheVisitors.toArray(new CacheVisitor[cacheVisitors.size()]);
    }
}
