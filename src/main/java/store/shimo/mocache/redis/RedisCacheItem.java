/*
 * Wrapper stored in Redis for one cached value. It adds to the inherited item data the classes
 * needed to rebuild that value from JSON. parseAndFillValueType sets these fields when writing,
 * and getValueFromRedisAndConvert reads them to choose a Jackson type. At most one of the
 * collection class, the map class or the array flag is set for a value.
 */
package store.shimo.mocache.redis;

import java.util.Collection;
import java.util.Map;

import store.shimo.mocache.cache.CacheItem;

public class RedisCacheItem<V> extends CacheItem<V> {
    //缓存数据的值元素类
    private Class<?> valueElementClass;

    //缓存数据的值列表类，如没有则为空
    private Class<? extends Collection> valueCollectionClass;

    //缓存数据的值字典型，如没有则为空
    private Class<? extends Map> valueMapClass;

    //缓存数据的值字典的键类，如没有则为空
    private Class<?> valueMapKeyClass;

    //缓存数据的值是否是数组型
    private boolean valueIsArray;

    public Class<?> getValueElementClass() {
        return valueElementClass;
    }

    public void setValueElementClass(Class<?> valueElementClass) {
        this.valueElementClass = valueElementClass;
    }

    public Class<? extends Collection> getValueCollectionClass() {
        return valueCollectionClass;
    }

    public void setValueCollectionClass(Class<? extends Collection> valueCollectionClass) {
        this.valueCollectionClass = valueCollectionClass;
    }

    public Class<? extends Map> getValueMapClass() {
        return valueMapClass;
    }

    public void setValueMapClass(Class<? extends Map> valueMapClass) {
        this.valueMapClass = valueMapClass;
    }

    public Class<?> getValueMapKeyClass() {
        return valueMapKeyClass;
    }

    public void setValueMapKeyClass(Class<?> valueMapKeyClass) {
        this.valueMapKeyClass = valueMapKeyClass;
    }

    /**
     * True for object arrays only; primitive arrays are recorded through the element class
     * instead.
     */
    public boolean isValueIsArray() {
        return valueIsArray;
    }

    public void setValueIsArray(boolean valueIsArray) {
        this.valueIsArray = valueIsArray;
    }

    /**
     * Lists only the type fields, not the inherited key or value, so the log lines that print it
     * show no cached data.
     */
    @Override
    public String toString() {
        return "RedisCacheItem(" +
                "valueElementClass=" + getValueElementClass() +
                ", valueCollectionClass=" + getValueCollectionClass() +
                ", valueMapClass=" + getValueMapClass() +
                ", valueMapKeyClass=" + getValueMapKeyClass() +
                ", valueIsArray=" + isValueIsArray() +
                ')';
    }
}
