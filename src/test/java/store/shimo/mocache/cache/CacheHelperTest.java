/*
 * Checks that CacheHelper.visit runs visitors as a chain: each receives the chain and either
 * returns its own value or calls chain.visit() to pass control to the next one.
 */
package store.shimo.mocache.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CacheHelperTest {

    @Test
    void visitorsRunInOrderUntilOneAnswers() {
        List<String> seen = new ArrayList<>();
        CacheVisitor passOn = new CacheVisitor() {
            @Override
            public <V> V visit(CacheVisitorChain chain) {
                seen.add("pass");
                return chain.visit();
            }
        };
        CacheVisitor answer = new CacheVisitor() {
            @Override
            @SuppressWarnings("unchecked")
            public <V> V visit(CacheVisitorChain chain) {
                seen.add("answer");
                return (V) "value";
            }
        };

        // The trailing passOn never runs, because answer returns without calling the chain.
        assertEquals("value", CacheHelper.visit(new CacheVisitor[]{passOn, answer, passOn}));
        assertEquals(List.of("pass", "answer"), seen);
        // A chain that runs out without an answer, or an empty array, gives null.
        assertNull(CacheHelper.visit(new CacheVisitor[]{passOn}));
        assertNull(CacheHelper.visit(new CacheVisitor[0]));
    }

}
