/*
 * Caches a method result in Redis as a JSON wrapper. The wrapper carries the value, itself
 * JSON-encoded, plus its start time and the classes needed to rebuild it. visit reads and checks
 * the wrapper; on a miss or expiry it takes a per-key lock, checks again, runs the rest of the
 * chain and writes a new wrapper, and a failed refresh falls back to the stale value. Subclasses
 * supply only the raw byte get and set against Redis. The lock objects and decoder instances are
 * static and shared by all instances and subclasses.
 */
package store.shimo.mocache.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.codehaus.jackson.map.type.ArrayType;
import org.codehaus.jackson.map.type.CollectionType;
import org.codehaus.jackson.map.type.MapType;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.redis.core.RedisTemplate;

import store.shimo.mocache.JsonUtils;
import store.shimo.mocache.cache.CacheVisitor;
import store.shimo.mocache.cache.CacheVisitorChain;

public abstract class AbstractRedisCacheVisitor implements CacheVisitor {

    private static final Logger log = LoggerFactory.getLogger(AbstractRedisCacheVisitor.class);

    //缓存数据的过期时间，默认 60 分钟
    private final long DEFAULT_EXPIRED_TIME = 60 * 60 * 1000;

    //缓存数据的 key
    private String key;

    //如需要二次解码，可以设置这个属性
    private Class<? extends RedisValueDecoder> redisValueDecoderClass;

    //缓存数据的过期时间
    private long expiredTime = DEFAULT_EXPIRED_TIME;

    //是否由 redis 自己进行键过期处理
    private boolean redisExpiredByCommands = false;

    //要使用的 redis 客户端
    private RedisTemplate redisTemplate;

    /**
     * One lock object per cache key string, shared by every subclass and map group that uses the
     * same key.
     */
    private static ConcurrentMap<String, Object> blocker = new ConcurrentHashMap<String, Object>();

    /**
     * One decoder instance per class name, built with the no-argument constructor on the first
     * read that needs it.
     */
    private static Map<String, RedisValueDecoder> redisValueDecoders = new ConcurrentHashMap<String, RedisValueDecoder>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setRedisValueDecoderClass(Class<? extends RedisValueDecoder> redisValueDecoderClass) {
        this.redisValueDecoderClass = redisValueDecoderClass;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setRedisExpiredByCommands(boolean redisExpiredByCommands) {
        this.redisExpiredByCommands = redisExpiredByCommands;
    }

    public void setRedisTemplate(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * Returns the cached value when the stored wrapper is not new and its age is within
     * expiredTime, otherwise the freshly computed one. For example, with the default of 3,600,000
     * ms, a wrapper started at 1,000,000 is still fresh at time 4,500,000 (age 3,500,000). At
     * 4,700,000 (age 3,700,000) it is refreshed.
     */
    @Override
    public final <V> V visit(CacheVisitorChain cacheVisitorChain) {
        boolean hitRedisCache = false;
        RedisCacheItem<V> returnRedisCacheItem = null;

        //如果缓存中有，并且缓存未过期（存在重叠），直接返回
        RedisCacheItem<V> oldRedisCacheItem = getValueFromRedisAndConvert(key);
        // A read error and a missing key both give null here, so both count as a miss.
        if (oldRedisCacheItem != null && !oldRedisCacheItem.isNew() && System.currentTimeMillis() - oldRedisCacheItem.getStartTime() <= expiredTime) {
            //缓存命中
            hitRedisCache = true;
            returnRedisCacheItem = oldRedisCacheItem;
        } else {
            // 在此处加入二次检测
            // 以确保实际上不会有特别多的请求穿过缓存，穿透到实体数据源
            Object keyBlocker = blocker.get(key);
            // The get first avoids allocating a lock when one already exists; putIfAbsent settles
            // the race when two threads both see none.
            if (keyBlocker == null) {
                keyBlocker = new Object();
                Object oldKeyBlocker = blocker.putIfAbsent(key, keyBlocker);
                if (oldKeyBlocker != null) {
                    //有重叠的话，使用之前的锁对象
                    keyBlocker = oldKeyBlocker;
                }
            }

            // synchronized works within one JVM only. Threads of this process wait here for the
            // same key, while other processes can still refresh the key at the same time.
            synchronized (keyBlocker) {
                //再次取缓存值并判断，以确保穿过同一 key 的调用第一个调用者实际上只会调用一次 visitor
                oldRedisCacheItem = getValueFromRedisAndConvert(key);
                if (oldRedisCacheItem != null && !oldRedisCacheItem.isNew() && System.currentTimeMillis() - oldRedisCacheItem.getStartTime() <= expiredTime) {
                    //缓存命中
                    hitRedisCache = true;
                    returnRedisCacheItem = oldRedisCacheItem;
                } else {
                    //利用新的 cacheitem 作为载体，以确保当替换 old 值时，不会出现中间状态（并发问题）

                    RedisCacheItem<V> newRedisCacheItem = new RedisCacheItem<V>();
                    V value;
                    try {
                        // With the aspect's setup the chain ends in the real method call, whose
                        // result is what gets stored.
                        value = cacheVisitorChain.visit();
                        // Type classes are taken from the live value before it becomes JSON, since
                        // the JSON alone cannot say which classes to rebuild.
                        parseAndFillValueType(newRedisCacheItem, value);
                        newRedisCacheItem.setValue(value);
                    } catch (Throwable t) {
                        // A non-null old wrapper here was present but stale. Its value is served
                        // and rewritten below with a new start time, so it counts as fresh for
                        // another full expiredTime.
                        if (oldRedisCacheItem == null) {
                            //如果没有旧值，只能直接抛出异常
                            throw new RuntimeException("key:" + key, t);
                        } else {
                            //更新缓存时出现异常，依旧使用旧值
                            log.error(key, t);
                            value = oldRedisCacheItem.getValue();
                            parseAndFillValueType(newRedisCacheItem, value);
                            newRedisCacheItem.setValue(oldRedisCacheItem.getValue());
                            hitRedisCache = true;
                        }
                    }

                    newRedisCacheItem.setKey(key);
                    newRedisCacheItem.setNew(false);
                    // The start time is taken after the value is computed, so a slow call does not
                    // shorten the next freshness window.
                    newRedisCacheItem.setStartTime(System.currentTimeMillis());

                    try {
                        RedisCacheItem<String> redisCacheItemForStore = new RedisCacheItem<String>();
                        // BeanUtils copies the matching bean properties, then only the value is
                        // swapped for its own JSON. This gives the JSON-inside-JSON layout that
                        // getValueFromRedisAndConvert unpacks.
                        BeanUtils.copyProperties(newRedisCacheItem, redisCacheItemForStore);
                        redisCacheItemForStore.setValue(JsonUtils.beanToJson(redisCacheItemForStore.getValue()));

                        byte[] redisByteValue = JsonUtils.beanToJson(redisCacheItemForStore).getBytes("UTF-8");
                        // With redisExpiredByCommands, Redis is given expiredTime as a TTL and
                        // drops the key itself. Without it, this code sets no TTL, and only the
                        // start-time check ages the entry.
                        if (redisExpiredByCommands) {
                            setValueToRedis(redisTemplate, key.getBytes("UTF-8"), redisByteValue, expiredTime);
                        } else {
                            setValueToRedis(redisTemplate, key.getBytes("UTF-8"), redisByteValue);
                        }
                    } catch (Throwable t) {
                        //出现异常不影响业务代码使用，只记录一下日志就好
                        log.error(key + ",redisCacheItem=" + newRedisCacheItem, t);
                    }

                    returnRedisCacheItem = newRedisCacheItem;
                }
            }
        }

        // Only hits are counted, including a stale value served after a failed refresh. The count
        // changes on the item in hand and is not written back to Redis here.
        if (hitRedisCache) {
            //缓存命中更新统计数据
            returnRedisCacheItem.incrementAndGetHitTime();
        }

        return returnRedisCacheItem.getValue();
    }

    /**
     * Reads the raw bytes through the subclass and rebuilds a wrapper whose value is decoded to
     * its stored type. Empty bytes or blank text give null. Any exception is logged and also gives
     * null, which visit treats as a miss.
     */
    private <V> RedisCacheItem<V> getValueFromRedisAndConvert(String key) {
        RedisCacheItem<V> redisCacheItem = null;

        try {
            byte[] bytes = getValueFromRedis(redisTemplate, key.getBytes("UTF-8"));
            if (bytes != null && bytes.length > 0) {
                String cacheItemJson = new String(bytes, "UTF-8");
                if (!cacheItemJson.trim().isEmpty()) {
                    // The outer parse leaves the value as the inner JSON string, which is why it
                    // is cast to String below.
                    redisCacheItem = JsonUtils.jsonToBean(cacheItemJson, RedisCacheItem.class);
                    Object tempValue = redisCacheItem.getValue();

                    if (tempValue != null) {
                        String valueJson = (String) tempValue;
                        V value = null;

                        // A decoder class other than the bare interface replaces the type-driven
                        // decoding entirely.
                        if (redisValueDecoderClass != null && !redisValueDecoderClass.equals(RedisValueDecoder.class)) {
                            RedisValueDecoder redisValueDecoder = redisValueDecoders.get(redisValueDecoderClass.getName());
                            if (redisValueDecoder == null) {
                                redisValueDecoder = redisValueDecoderClass.newInstance();
                                redisValueDecoders.put(redisValueDecoderClass.getName(), redisValueDecoder);
                            }
                            value = redisValueDecoder.decode(valueJson);
                        } else {
                            TypeFactory typeFactory = TypeFactory.defaultInstance();

                            JavaType type = null;
                            // Rebuilding follows the fields parseAndFillValueType set: collection,
                            // then map, then array, then a plain class. For example, a stored
                            // ArrayList of Long has collection class ArrayList and element class
                            // Long, and reads back as a list of Long.
                            if (redisCacheItem.getValueCollectionClass() != null) {
                                if (redisCacheItem.getValueElementClass() != null) {
                                    if (!redisCacheItem.getValueCollectionClass().getName().contains("java.util.Collections$EmptyList")) {
                                        type = typeFactory.constructCollectionType(instantiableClass(redisCacheItem.getValueCollectionClass()), redisCacheItem.getValueElementClass());
                                    } else {
                                        type = typeFactory.constructCollectionType(ArrayList.class, redisCacheItem.getValueElementClass());
                                    }
                                } else {
                                    // No element class means the collection was empty when stored,
                                    // so an empty instance is made directly and type stays null,
                                    // which skips parsing below.
                                    if (!redisCacheItem.getValueCollectionClass().getName().contains("java.util.Collections$EmptyList")) {
                                        value = (V) instantiableClass(redisCacheItem.getValueCollectionClass()).newInstance();
                                    } else {
                                        value = (V) new ArrayList();
                                    }
                                }
                            } else if (redisCacheItem.getValueMapClass() != null) {
                                // Key and element classes are both recorded only for a non-empty
                                // map, so their absence yields an empty map instance.
                                if (redisCacheItem.getValueMapKeyClass() != null && redisCacheItem.getValueElementClass() != null) {
                                    type = typeFactory.constructMapType(instantiableClass(redisCacheItem.getValueMapClass()), redisCacheItem.getValueMapKeyClass(), redisCacheItem.getValueElementClass());
                                } else {
                                    value = (V) instantiableClass(redisCacheItem.getValueMapClass()).newInstance();
                                }
                            } else if (redisCacheItem.isValueIsArray()) {
                                // Arrays always carry an element class, at worst the component
                                // type.
                                type = typeFactory.constructArrayType(redisCacheItem.getValueElementClass());
                            } else {
                                if (redisCacheItem.getValueElementClass() != null) {
                                    // A null element class here means the stored value was null,
                                    // so the value stays null.
                                    type = typeFactory.constructType(redisCacheItem.getValueElementClass());
                                }
                            }

                            // An empty JSON string or no type leaves the value as set above: a
                            // fresh empty container, or null.
                            if (valueJson.length() > 0 && type != null) {
                                value = JsonUtils.jsonToBean(valueJson, type);
                            }
                        }

                        redisCacheItem.setValue(value);
                    }
                }
            }
        } catch (Throwable t) {
            //出现异常不影响业务代码使用，只记录一下日志就好
            log.error("" + redisCacheItem, t);
            // Null also discards a wrapper that parsed but whose value failed to decode.
            redisCacheItem = null;
        }

        return redisCacheItem;
    }

    /**
     * All five type fields are cleared first because the fallback path in visit can call this a
     * second time on the same wrapper.
     */
    private void parseAndFillValueType(RedisCacheItem redisCacheItem, Object value) {
        redisCacheItem.setValueElementClass(null);
        redisCacheItem.setValueCollectionClass(null);
        redisCacheItem.setValueMapClass(null);
        redisCacheItem.setValueMapKeyClass(null);
        redisCacheItem.setValueIsArray(false);

        if (value != null) {
            if (value instanceof Collection) {
                Collection collectionValue = (Collection) value;
                redisCacheItem.setValueCollectionClass(collectionValue.getClass());
                if (collectionValue.size() > 0) {
                    // Only the first non-null element's class is kept, so mixed element types are
                    // all read back as that one class.
                    redisCacheItem.setValueElementClass(firstElementClass(collectionValue));
                }
            } else if (value instanceof Map) {
                Map mapValue = (Map) value;
                redisCacheItem.setValueMapClass(mapValue.getClass());
                if (mapValue.size() > 0) {
                    // The first entry's key class stands for all keys; a null first key throws
                    // NullPointerException here.
                    Map.Entry entry = (Map.Entry) mapValue.entrySet().iterator().next();
                    redisCacheItem.setValueMapKeyClass(entry.getKey().getClass());
                    redisCacheItem.setValueElementClass(firstElementClass(mapValue.values()));
                }
            } else if (value instanceof Object[]) {
                redisCacheItem.setValueIsArray(true);
                Object[] arrayValue = (Object[]) value;
                if (arrayValue.length > 0 && arrayValue[0] != null) {
                    redisCacheItem.setValueElementClass(arrayValue[0].getClass());
                } else {
                    // For an empty array, or one whose first element is null, the component type
                    // stands in for the element class.
                    redisCacheItem.setValueElementClass(arrayValue.getClass().getComponentType());
                }
            } else {
                // Primitive arrays such as int[] are kept here too, as values of their array class.
                redisCacheItem.setValueElementClass(value.getClass());
            }
        }
    }

    /**
     * The class of the first non-null element; Object when all elements are null.
     */
    private static Class<?> firstElementClass(Collection values) {
        for (Object element : values) {
            if (element != null) {
                return element.getClass();
            }
        }
        return Object.class;
    }

    /**
     * A stored class with no public no-argument constructor, such as an empty, fixed-size or
     * unmodifiable collection of java.util, is rebuilt as the plain collection of its kind.
     */
    private static <T> Class<? extends T> instantiableClass(Class<? extends T> storedClass) {
        try {
            storedClass.getConstructor();
            return storedClass;
        } catch (NoSuchMethodException e) {
            // SortedSet and SortedMap are tested before Set and Map, which they extend. For
            // example, an unmodifiable sorted set fails the constructor lookup, is a SortedSet,
            // and becomes TreeSet. The list class behind Arrays.asList matches no set or map and
            // becomes ArrayList.
            Class<?> plainClass = SortedSet.class.isAssignableFrom(storedClass) ? TreeSet.class
                    : Set.class.isAssignableFrom(storedClass) ? LinkedHashSet.class
                    : SortedMap.class.isAssignableFrom(storedClass) ? TreeMap.class
                    : Map.class.isAssignableFrom(storedClass) ? LinkedHashMap.class : ArrayList.class;
            return (Class<? extends T>) plainClass;
        }
    }

    /**
     * Returns the stored bytes, or null or empty when absent; the key arrives as UTF-8 bytes.
     */
    public abstract byte[] getValueFromRedis(RedisTemplate redisTemplate, byte[] key) throws Throwable;

    public abstract void setValueToRedis(RedisTemplate redisTemplate, byte[] key, byte[] value) throws Throwable;

    /**
     * expiredTime is in milliseconds, the same value visit uses for freshness.
     */
    public abstract void setValueToRedis(RedisTemplate redisTemplate, byte[] key, byte[] value, long expiredTime) throws Throwable;

    /**
     * Counts the lock objects, one for each distinct key that has taken the refresh path since the
     * class loaded; this class never removes them.
     */
    public static String info() {
        StringBuilder builder = new StringBuilder();
        builder.append("redis blocker size:").append(blocker.size());
        return builder.toString();
    }

}
