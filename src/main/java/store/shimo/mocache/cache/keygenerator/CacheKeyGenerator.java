package store.shimo.mocache.cache.keygenerator;

import java.lang.reflect.Method;

/**
 * Builds the final cache key from the annotation key and the call details.
 */
public interface CacheKeyGenerator {

    /**
     *
     * @param method  代理的方法
     * @param args    方法的参数
     * @param target  执行类实例
     * @param key     缓存的key
     * @return        真正的key
     */
    String generateKey(Method method, Object[] args, Object target, String key);

}
