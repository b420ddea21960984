package store.shimo.mocache.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import store.shimo.mocache.cache.keygenerator.CacheKeyGenerator;
import store.shimo.mocache.redis.RedisValueDecoder;

/**
 * 表示一个缓存操作
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Cache {

    /**
     * 节点的key, 如果未设置采用: 声明该注解的类的全名.方法名作为默认key.
     * <p>
     * 注意: 这里可以使用${xxx} 动态表达式进行真正Key的生成.
     * <p>
     * 如果采用动态表达式，默认会包含一个上下文对象:
     * <p>
     * args: Object[]   // 获取方法调用的参数
     */
    String key() default "";

    /**
     * 缓存key的生成策略
     */
    Class<? extends CacheKeyGenerator> keyGenerator() default CacheKeyGenerator.class;

    /**
     * 是否使用内存缓存
     */
    boolean memoryEnable() default true;

    /**
     * 默认失效30分钟, 单位: ms
     */
    long memoryExpiredTime() default (60 * 30 * 1000);

    /**
     * 是否使用redis
     */
    boolean redisEnable() default true;

    /**
     * 默认失效1小时，单位: ms
     */
    long redisExpiredTime() default (60 * 60 * 1000);

    /**
     * 是否通过命令来失效redis
     */
    boolean redisExpiredByCommands() default false;

    /**
     * redis 使用map对象来保存当前的数值(field:value)
     */
    String redisMapKey() default "";

    /**
     * Redis value 反序列化需要的一些实现
     */
    Class<? extends RedisValueDecoder> redisValueDecoderClass() default RedisValueDecoder.class;

}
