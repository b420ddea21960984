package store.shimo.mocache.redis;

/**
 * 如需要二次解码，可实现此接口进行解码
 */
public interface RedisValueDecoder {
    /**
     * @param valueJson 需要解码的值json
     */
    <V> V decode(String valueJson);
}
