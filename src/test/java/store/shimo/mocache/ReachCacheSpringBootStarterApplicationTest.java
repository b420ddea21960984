/*
 * Starts the bundled Spring Boot application and checks that its context holds a CacheAspect bean,
 * so the aspect gets registered.
 */
package store.shimo.mocache;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import store.shimo.mocache.cache.spring.CacheAspect;

@SpringBootTest
class ReachCacheSpringBootStarterApplicationTest {

    @Autowired
    private CacheAspect cacheAspect;

    @Test
    void bundledApplicationStartsWithTheAspect() {
        assertNotNull(cacheAspect);
    }

}
