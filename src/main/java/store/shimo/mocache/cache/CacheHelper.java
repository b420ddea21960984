/*
 * Runs an array of cache visitors as a chain. Each visitor receives the chain and may call visit
 * on it to reach the next visitor, and that visitor's result flows back up to the caller.
 */
package store.shimo.mocache.cache;

public class CacheHelper {

    public static <V> V visit(CacheVisitor[] cacheVisitors) {
        return new VirtualCacheVisitorChain(cacheVisitors).visit();

    }

    /**
     * 缓存访问链, 一层一层完成访问.
     */
    private static class VirtualCacheVisitorChain implements CacheVisitorChain {
        private CacheVisitor[] cacheVisitors;
        private int currentPosition = 0;

        private VirtualCacheVisitorChain(CacheVisitor[] cacheVisitors) {
            this.cacheVisitors = cacheVisitors;
        }

        @Override
        public <V> V visit() {
            V value = null;
            // Once every visitor has been used, visit returns null, so a last visitor that
            // delegates gets null.
            if (currentPosition < cacheVisitors.length) {
                // The position advances before the call, so a nested visit from this visitor
                // reaches the next element.
                currentPosition++;
                CacheVisitor cache = cacheVisitors[currentPosition - 1];
                value = cache.visit(this);
            }
            return value;
        }

    }

}
