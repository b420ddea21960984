package store.shimo.mocache.cache.memory;

/**
 * Loads the value on a miss. A failure keeps any previously loaded value.
 */
public interface QueryCallback<V> {

    /**
     * Call back method when the local cache does not exist.
     *
     * @return the value query from resource.
     */
    public V query();

}
