/*
 * One cache layer, which may delegate onward through the chain.
 */
package store.shimo.mocache.cache;

public interface CacheVisitor {

    public <V> V visit(CacheVisitorChain cacheVisitorChain);

}
