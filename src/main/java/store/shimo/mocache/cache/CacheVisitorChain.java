/*
 * Advances to the next cache layer and returns its value.
 */
package store.shimo.mocache.cache;

public interface CacheVisitorChain {

    public <V> V visit();

}
