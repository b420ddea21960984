/*
 * Stores each cache wrapper as one field of the Redis hash named by mapKey, with the cache key as
 * the field name, so related entries share a single hash.
 */
package store.shimo.mocache.redis;

import org.springframework.data.redis.core.RedisTemplate;

public class RedisMapCacheVisitor extends AbstractRedisCacheVisitor {

    //字典分组名字
    private String mapKey;

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }

    @Override
    public byte[] getValueFromRedis(RedisTemplate redisTemplate, byte[] key) throws Throwable {
        // mapKey comes from the annotation's redisMapKey, which CacheAopUtils uses only when it is
        // non-empty.
        Object obj = redisTemplate.opsForHash().get(mapKey, new String(key, "utf-8"));
        if (obj != null) {
            if (obj instanceof String) {
                return ((String) obj).getBytes("utf-8");
            }
            if (obj instanceof byte[]) {
                return (byte[]) obj;
            }
        }
        return null;
    }

    @Override
    public void setValueToRedis(RedisTemplate redisTemplate, byte[] key, byte[] value) throws Throwable {
        redisTemplate.opsForHash().put(mapKey, new String(key, "utf-8"), new String(value, "utf-8"));
    }

    @Override
    public void setValueToRedis(RedisTemplate redisTemplate, byte[] key, byte[] value, long expiredTime) throws Throwable {
        // No TTL is set on the field or the hash here, so staleness is decided only by the
        // start-time check in visit.
        setValueToRedis(redisTemplate, key, value);
    }
}
