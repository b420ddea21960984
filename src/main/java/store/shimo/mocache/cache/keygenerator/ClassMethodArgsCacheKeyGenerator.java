/*
 * Builds a cache key from a method call. It uses the explicit key, or, if that is blank, the
 * declaring class name and method name. It then appends the arguments as rendered by
 * Arrays.toString.
 */
package store.shimo.mocache.cache.keygenerator;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取key
 * <p>
 * 1. 如果存在key, 使用当前的key
 * 2. 如果执行的target不是代理对象， 则获取当前的执行类对象并获取方法对象.
 * 3. 如果方法不为空，则获取方法对应的声明类名.方法名
 * 4. key = key +　方法参数
 */
public class ClassMethodArgsCacheKeyGenerator implements CacheKeyGenerator {

    private final static Logger log = LoggerFactory.getLogger(ClassMethodArgsCacheKeyGenerator.class);

    /**
     * 获取key
     * <p>
     * 1. 如果存在key, 使用当前的key
     * 2. 如果执行的target不是代理对象， 则获取当前的执行类对象并获取方法对象.
     * 3. 如果方法不为空，则获取方法对应的声明类名.方法名
     * 4. key = key +　方法参数
     */
    @Override
    public String generateKey(Method interfaceMethod, Object[] args, Object target, String key) {
        Method implMethod = null;

        // For a non-proxy target, the method is looked up again on the runtime class, so an
        // overriding implementation names the key instead of the interface. For example, a blank
        // key with args {1} gives "pkg.ServiceImpl.find[1]".
        if (!Proxy.isProxyClass(target.getClass())) {
            try {
                implMethod = target.getClass().getMethod(interfaceMethod.getName(), interfaceMethod.getParameterTypes());
            } catch (NoSuchMethodException e) {
                log.error("+ interfaceMethod", e);
            }
        }

        Method methodForKey = implMethod != null ? implMethod : interfaceMethod;

        if (key == null || key.trim().isEmpty()) {
            key = methodForKey.getDeclaringClass().getName() + "." + methodForKey.getName();
        }
        // Arguments are appended even to an explicit key, so "user" with args {7} becomes
        // "user[7]". Null args leave the key unchanged.
        if (args != null) {
            key += Arrays.toString(args);
        }
        return key;
    }

}
