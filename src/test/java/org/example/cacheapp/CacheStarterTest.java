/*
 * Runs the cache starter inside a Spring Boot context and uses the counter in CachedService to
 * check whether each call reached the method body or was answered by the memory or Redis layer.
 * Before every test the Redis database, the static MemoryCache and the counter are reset, so no
 * test sees another's items. Clearing only MemoryCache stands for a second process that can still
 * reach Redis, which is how the Redis tests show that a stored item is read back.
 */
package org.example.cacheapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.example.cacheapp.CachedService.User;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

import store.shimo.mocache.cache.memory.MemoryCache;
import store.shimo.mocache.cache.spring.CacheAopUtils;

/**
 * The starter as an application joins it, against the Redis server on 127.0.0.1:6379.
 */
@SpringBootTest
class CacheStarterTest {

    @Autowired
    private CachedService service;

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @BeforeEach
    void clean() {
        // flushDb empties the whole selected Redis database, not just the keys these tests write.
        redisTemplate.getConnectionFactory().getConnection().flushDb();
        MemoryCache.clear();
        CachedService.calls.set(0);
    }

    /**
     * Another process: the memory layer is empty, Redis still holds the items.
     */
    private void newProcess() {
        MemoryCache.clear();
    }

    @Test
    void memoryAnswersTheSameCallAndKeysByArguments() {
        assertEquals("a1", service.echo("a"));
        assertEquals("a1", service.echo("a"));
        assertEquals("b2", service.echo("b"));
        // Two distinct arguments give two keys and so two body runs; the repeated "a" adds none.
        assertEquals(2, CachedService.calls.get());
    }

    @Test
    void redisKeepsNonAsciiKeysAndValuesApart() {
        assertEquals("é1", service.echo("é"));
        assertEquals("ü2", service.echo("ü"));
        // With the memory layer gone the values must come from Redis; the suffixes 1 and 2 show
        // each non-ASCII key kept its own value.
        newProcess();
        assertEquals("é1", service.echo("é"));
        assertEquals("ü2", service.echo("ü"));
    }

    @Test
    void redisKeepsTheJsonItemUnderItsKeyWithItsExpiry() {
        assertEquals(new User(7, "user7"), service.user(7));
        // The key is the annotation's key followed by the argument list in brackets, and the
        // stored value is the item's JSON, where "new" is the isNew flag, false once loaded.
        String json = (String) redisTemplate.opsForValue().get("it.user[7]");
        assertTrue(json.contains("\"new\":false"), json);
        // redisExpiredByCommands with 60000 ms should leave the key with a Redis TTL in (0,
        // 60000].
        long ttl = redisTemplate.getExpire("it.user[7]", TimeUnit.MILLISECONDS);
        assertTrue(ttl > 0 && ttl <= 60000, "ttl " + ttl);

        newProcess();
        assertEquals(new User(7, "user7"), service.user(7));
        // One run in total: the second call was answered from Redis.
        assertEquals(1, CachedService.calls.get());
    }

    @Test
    void redisRebuildsEachKindOfValue() {
        List<Object> first = new ArrayList<>();
        // Each type name makes CachedService.value return a different shape, null included; all
        // share the key it.values and differ only by argument.
        List<String> types = List.of("list", "map", "array", "string", "empty", "fixed", "nullMap", "emptySet", "ints", "null");
        for (String type : types) {
            first.add(service.value(type));
        }
        newProcess();
        for (int i = 0; i < types.size(); i++) {
            assertTrue(Objects.deepEquals(first.get(i), service.value(types.get(i))), types.get(i));
        }
        // Ten types give ten body runs, so the whole second pass came from Redis.
        assertEquals(types.size(), CachedService.calls.get());
        // Elements must come back as User rather than a generic map, and the immutable empty list
        // must come back as an ArrayList.
        assertEquals(User.class, ((List<?>) service.value("list")).get(0).getClass());
        assertEquals(User.class, ((Map<?, ?>) service.value("map")).get("one").getClass());
        assertEquals(ArrayList.class, service.value("empty").getClass());
        assertEquals(User.class, ((List<?>) service.value("fixed")).get(1).getClass());
    }

    @Test
    void redisItemOlderThanItsExpiryIsLoadedAgain() throws InterruptedException {
        assertEquals("stale1", service.stale());
        newProcess();
        // Sleeping past the 100 ms redisExpiredTime makes the Redis item stale, so the body runs
        // again and the suffix becomes 2.
        Thread.sleep(150);
        assertEquals("stale2", service.stale());
    }

    @Test
    void redisMapKeyStoresTheItemAsAHashField() {
        assertEquals(new User(3, "fïeld3"), service.fieldUser(3));
        // With redisMapKey the item is the field it.field[3] of the hash it.hash, and no plain key
        // of that name exists.
        assertTrue(redisTemplate.opsForHash().hasKey("it.hash", "it.field[3]"));
        assertFalse(redisTemplate.hasKey("it.field[3]"));

        newProcess();
        assertEquals(new User(3, "fïeld3"), service.fieldUser(3));
        assertEquals(1, CachedService.calls.get());
    }

    @Test
    void namedKeyGeneratorsMakeTheKey() {
        assertEquals("jexl1", service.jexl(4, new User(1, "ann")));
        // The JEXL template turns args[0] into 4 and args[1].name into ann; OwnKeyGenerator
        // prefixes own: and appends the first argument.
        assertTrue(redisTemplate.hasKey("it.jexl.4.ann"));
        assertEquals("x2", service.own("x"));
        assertEquals("x2", service.own("x"));
        assertTrue(redisTemplate.hasKey("own:it.own:x"));
    }

    @Test
    void redisValueDecoderDecodesTheStoredValue() {
        assertEquals("plain1", service.decoded());
        newProcess();
        // Read back from Redis, the value passes through PrefixDecoder, which receives the stored
        // JSON string with its quotes.
        assertEquals("decoded \"plain1\"", service.decoded());
    }

    @Test
    void memoryOnlyCachingRunsAgainAfterTheExpiry() throws InterruptedException {
        assertEquals("short1", service.shortLived());
        assertEquals("short1", service.shortLived());
        // redisEnable = false leaves Redis without any key.
        assertEquals(0, redisTemplate.keys("*").size());
        Thread.sleep(150);
        // After 100 ms the memory item has expired, so the body runs a second time.
        assertEquals("short2", service.shortLived());

        // With Redis switched off globally, user(9) is still cached in memory, so its two calls
        // add one run for three in all, and nothing reaches Redis.
        CacheAopUtils.setRedisEnable(false);
        try {
            service.user(9);
            service.user(9);
        } finally {
            CacheAopUtils.setRedisEnable(true);
        }
        assertEquals(3, CachedService.calls.get());
        assertFalse(redisTemplate.hasKey("it.user[9]"));
    }

    @Test
    void failureOfTheFirstLoadReachesTheCaller() {
        // The exception may arrive wrapped; walking to the innermost cause finds the body's own
        // message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> service.fails());
        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertEquals("source down", cause.getMessage());
        // A failed first load leaves nothing cached, so the second call runs the body again.
        assertThrows(RuntimeException.class, () -> service.fails());
        assertEquals(2, CachedService.calls.get());
    }

}
