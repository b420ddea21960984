/*
 * Converts objects to JSON strings and back through one shared Jackson 1 ObjectMapper; reading
 * takes either a Class or a JavaType, the latter for generic targets such as a list of a bean
 * type.
 */
package store.shimo.mocache;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

/**
 * JSON conversion with Jackson 1.
 */
public class JsonUtils {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static String beanToJson(Object bean) throws IOException {
        return objectMapper.writeValueAsString(bean);
    }

    public static <T> T jsonToBean(String json, Class<T> clazz) throws IOException {
        return objectMapper.readValue(json, clazz);
    }

    public static <T> T jsonToBean(String json, JavaType type) throws IOException {
        return objectMapper.readValue(json, type);
    }

}
