/*
 * Around advice that routes each call of a public method carrying the Cache annotation through the
 * cache visitors built for it. Each Redis visitor is given the shared RedisTemplate, and a final
 * visitor that runs the real method is appended. CacheHelper.visit then drives the array; with no
 * visitors the method simply proceeds. The key generator and the template are instance fields set
 * at configuration time and read on every call.
 */
package store.shimo.mocache.cache.spring;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

import store.shimo.mocache.cache.CacheHelper;
import store.shimo.mocache.cache.CacheVisitor;
import store.shimo.mocache.cache.CacheVisitorChain;
import store.shimo.mocache.cache.keygenerator.CacheKeyGenerator;
import store.shimo.mocache.cache.keygenerator.ClassMethodArgsCacheKeyGenerator;
import store.shimo.mocache.redis.AbstractRedisCacheVisitor;

@Aspect
public class CacheAspect {

    private static final Logger log = LoggerFactory.getLogger(CacheAspect.class);

    /**
     * Optional: with no RedisTemplate bean this stays null and is still handed to every Redis
     * visitor.
     */
    @Autowired(required = false)
    private RedisTemplate redisTemplate;

    /**
     * Default passed to CacheAopUtils whenever an annotation names no generator of its own.
     */
    private CacheKeyGenerator keyGenerator = new ClassMethodArgsCacheKeyGenerator();

    /**
     * Sets the same template field that autowiring fills.
     */
    public void setCluster(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void setKeyGenerator(CacheKeyGenerator keyGenerator) {
        this.keyGenerator = keyGenerator;
    }

    //注意，凡是配置了 cache 注解的方法必须是 public 型的
    @Around(value = "execution(public* *(..)) && @annotation(store.shimo.mocache.cache.Cache)", argNames = "pjp")
    public Object cacheQuery(final ProceedingJoinPoint pjp) throws Throwable {
        Method method = ((MethodSignature) pjp.getSignature()).getMethod();
        Object[] args = pjp.getArgs();
        Object target = pjp.getTarget();

        CacheVisitor[] cacheVisitors = CacheAopUtils.getCacheVisitors(method, args, target, keyGenerator);

        Object returnValue = null;
        if (cacheVisitors == null) {
            returnValue = pjp.proceed();
        } else {
            for (CacheVisitor cacheVisitor : cacheVisitors) {
                // Visitors are built fresh on every call, so the template has to be set here each
                // time before the chain runs.
                if (cacheVisitor instanceof AbstractRedisCacheVisitor) {
                    ((AbstractRedisCacheVisitor) cacheVisitor).setRedisTemplate(redisTemplate);
                }
            }
            List<CacheVisitor> visitorList = new ArrayList<CacheVisitor>();
            visitorList.addAll(Arrays.asList(cacheVisitors));
            // Placed last in the array, this is the only visitor that invokes the intercepted
            // method. The overriding visit has no throws clause, so any throwable from proceed is
            // rethrown as a RuntimeException. Its message names the target's implementation
            // method, or the declared method when that lookup fails.
            CacheVisitor endCacheVisitor = new CacheVisitor() {
                @Override
                public Object visit(CacheVisitorChain cacheVisitorChain) {
                    try {
                        return pjp.proceed();
                    } catch (Throwable t) {
                        Method implMethod = null;
                        try {
                            implMethod = target.getClass().getMethod(method.getName(), method.getParameterTypes());
                        } catch (NoSuchMethodException e) {
                            log.error("+ method", e);
                        }
                        throw new RuntimeException("" + (implMethod == null ? method : implMethod), t);
                    }
                }
            };
            visitorList.add(endCacheVisitor);
            returnValue = CacheHelper.visit(visitorList.toArray(new CacheVisitor[visitorList.size()]));
        }
        return returnValue;
    }
}
