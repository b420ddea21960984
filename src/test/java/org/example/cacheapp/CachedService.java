/*
 * Service whose methods each carry a differently configured @Cache annotation and increment one
 * shared static counter whenever their body runs, so CacheStarterTest can tell a cache answer from
 * a real call. Most bodies return text ending in the counter value, which makes each run's result
 * distinct.
 */
package org.example.cacheapp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import store.shimo.mocache.cache.Cache;
import store.shimo.mocache.cache.keygenerator.CacheKeyGenerator;
import store.shimo.mocache.cache.keygenerator.JexlCacheKeyGenerator;
import store.shimo.mocache.redis.RedisValueDecoder;

/**
 * Counts the calls that reach each method body, so a test sees whether a cache answered.
 */
@Service
public class CachedService {

    /**
     * Shared by every method below; the tests set it back to 0 before each test.
     */
    public static final AtomicInteger calls = new AtomicInteger();

    @Cache
    public String echo(String text) {
        return text + calls.incrementAndGet();
    }

    /**
     * Stored in Redis with a 60000 ms expiry that the test reads back as the key's TTL.
     */
    @Cache(key = "it.user", redisExpiredByCommands = true, redisExpiredTime = 60000)
    public User user(long id) {
        calls.incrementAndGet();
        return new User(id, "user" + id);
    }

    @Cache(key = "it.values")
    public Object value(String type) {
        calls.incrementAndGet();
        User user = new User(1, "one");
        // Each case gives a shape the Redis round trip must rebuild: lists and maps of User,
        // object and primitive arrays, immutable collections, null elements and null itself.
        switch (type) {
            case "list":
                return new ArrayList<>(List.of(user, new User(2, "two")));
            case "map":
                return new LinkedHashMap<>(Map.of("one", user));
            case "array":
                return new User[]{user};
            case "string":
                return "text";
            case "empty":
                return Collections.emptyList();
            case "fixed":
                return Arrays.asList(null, user);
            case "nullMap":
                return Collections.singletonMap("none", null);
            case "emptySet":
                return Collections.emptySet();
            case "ints":
                return new int[]{1, 2};
            default:
                return null;
        }
    }

    /**
     * A 100 ms Redis expiry lets a test sleep past the stored item.
     */
    @Cache(key = "it.stale", redisExpiredTime = 100)
    public String stale() {
        return "stale" + calls.incrementAndGet();
    }

    /**
     * Kept as a field of the Redis hash it.hash instead of a plain key; the ï checks non-ASCII
     * text.
     */
    @Cache(key = "it.field", redisMapKey = "it.hash")
    public User fieldUser(long id) {
        calls.incrementAndGet();
        return new User(id, "fïeld" + id);
    }

    /**
     * Placeholders refer to the argument array by index and to a property of an argument.
     */
    @Cache(key = "it.jexl.${args[0]}.${args[1].name}", keyGenerator = JexlCacheKeyGenerator.class)
    public String jexl(int id, User user) {
        return "jexl" + calls.incrementAndGet();
    }

    @Cache(key = "it.own", keyGenerator = OwnKeyGenerator.class)
    public String own(String text) {
        return text + calls.incrementAndGet();
    }

    @Cache(key = "it.decoded", redisValueDecoderClass = PrefixDecoder.class)
    public String decoded() {
        return "plain" + calls.incrementAndGet();
    }

    /**
     * Cached in memory only, for 100 ms.
     */
    @Cache(redisEnable = false, memoryExpiredTime = 100)
    public String shortLived() {
        return "short" + calls.incrementAndGet();
    }

    /**
     * Counts and then throws every time, so the test sees the failure reach the caller and the
     * next call run again.
     */
    @Cache
    public String fails() {
        calls.incrementAndGet();
        throw new IllegalStateException("source down");
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class User {
        private long id;
        private String name;
    }

    /**
     * Joins the annotation key and the first argument; it reads args[0], so the method needs at
     * least one argument.
     */
    public static class OwnKeyGenerator implements CacheKeyGenerator {
        @Override
        public String generateKey(Method method, Object[] args, Object target, String key) {
            return "own:" + key + ":" + args[0];
        }
    }

    /**
     * Returns the stored JSON text with a prefix, cast to whatever type the caller expects.
     */
    public static class PrefixDecoder implements RedisValueDecoder {
        @Override
        @SuppressWarnings("unchecked")
        public <V> V decode(String valueJson) {
            return (V) ("decoded " + valueJson);
        }
    }

}
