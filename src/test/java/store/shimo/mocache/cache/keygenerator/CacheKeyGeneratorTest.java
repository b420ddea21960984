/*
 * Checks the keys built for one reflected method by the class-method-arguments generator and by
 * the JEXL template generator.
 */
package store.shimo.mocache.cache.keygenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class CacheKeyGeneratorTest {

    public static class Base {
        public String find(int id, String name) {
            return name;
        }
    }

    public static class Child extends Base {
    }

    private final Method find;

    CacheKeyGeneratorTest() throws NoSuchMethodException {
        find = Base.class.getMethod("find", int.class, String.class);
    }

    @Test
    void classMethodArgsKeys() {
        CacheKeyGenerator generator = new ClassMethodArgsCacheKeyGenerator();
        Object[] args = {1, "a"};

        // A blank key falls back to the declaring class and method name, Base rather than the
        // target's Child, followed by the arguments in brackets; a null argument array leaves the
        // given key bare.
        assertEquals(Base.class.getName() + ".find[1, a]", generator.generateKey(find, args, new Child(), " "));
        assertEquals("user[1, a]", generator.generateKey(find, args, new Child(), "user"));
        assertEquals("user", generator.generateKey(find, null, new Child(), "user"));
    }

    @Test
    void jexlKeys() {
        CacheKeyGenerator generator = new JexlCacheKeyGenerator();
        Object[] args = {42, null, "${args[0]}"};

        // Each ${...} is evaluated against args; a null value adds nothing, a result that looks
        // like a placeholder is not evaluated again, and an unclosed placeholder or blank key
        // stays as written.
        assertEquals("user-42-x", generator.generateKey(find, args, null, "user-${args[0]}-x"));
        assertEquals("a42b", generator.generateKey(find, args, null, "a${args[0]}${args[1]}b"));
        assertEquals("${args[0]}!", generator.generateKey(find, args, null, "${args[2]}!"));
        assertEquals("k-${args[0]", generator.generateKey(find, args, null, "k-${args[0]"));
        assertEquals(" ", generator.generateKey(find, args, null, " "));
    }

}
