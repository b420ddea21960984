/*
 * Stores each cache wrapper as a plain Redis string value under the cache key, through the
 * template's value operations.
 */
package store.shimo.mocache.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

public class RedisKVCacheVisitor extends AbstractRedisCacheVisitor {
    @Override
    public byte[] getValueFromRedis(RedisTemplate redisTemplate, byte[] key) throws Throwable {
        // The template's value serializer decides whether a String or raw bytes come back;
        // anything else is treated as absent, which visit reads as a miss.
        Object obj = redisTemplate.opsForValue().get(new String(key, "utf-8"));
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
        //默认不设置过期时间，由 redis 淘汰机制去做
        redisTemplate.opsForValue().set(new String(key, "utf-8"), new String(value, "utf-8"));
    }

    @Override
    public void setValueToRedis(RedisTemplate redisTemplate, byte[] key, byte[] value, long expiredTime) throws Throwable {
        // The TTL is given in milliseconds, matching expiredTime.
        redisTemplate.opsForValue().set(new String(key, "utf-8"), new String(value, "utf-8"), expiredTime, TimeUnit.MILLISECONDS);
    }
}
