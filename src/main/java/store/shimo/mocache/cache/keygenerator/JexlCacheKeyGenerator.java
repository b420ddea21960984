/*
 * Expands ${...} expressions inside a cache key. Each expression is evaluated with JEXL against a
 * context that exposes the method arguments as args, and the result is spliced back into the key.
 * Expressions are handled left to right by recursion, and each pass resumes after the text just
 * inserted. A null or blank key is returned as given.
 */
package store.shimo.mocache.cache.keygenerator;

import java.lang.reflect.Method;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

public class JexlCacheKeyGenerator implements CacheKeyGenerator {

    private final String ARGS_NAME = "args";

    private final String EXP_START_FLAG = "${";
    private final String EXP_END_FLAG = "}";

    private JexlEngine jexlEngine = new JexlEngine();

    @Override
    public String generateKey(Method method, Object[] args, Object target, String key) {
        String resultKey = key;
        if (key != null && !key.trim().isEmpty()) {
            resultKey = parseExpression(resultKey, 0, args);
        }
        return resultKey;
    }

    /**
     * step 1: 找开始标志. 2: 找结束标志, 一个完整的表达式 3: 对表达式进行处理 4: 对结果进行字符串替换. 5: 对剩下的表达式进行递归处理. 6: 最后结果返回.
     *
     * @param key         作为的表达式的内容(原始的, 可能经过了处理)
     * @param scanIndex   开始扫描表达式的起始位置(防止无线循环)
     * @param args        函数的参数
     * @return            计算完成的表达式
     */
    private String parseExpression(String key, int scanIndex, Object[] args) {
        StringBuilder returnKey = new StringBuilder(key);
        int expStartIndex = returnKey.indexOf(EXP_START_FLAG, scanIndex);

        int expEndIndex = -1;
        if (expStartIndex > -1) {
            // The closing brace is searched only after the ${. An unmatched ${ and everything
            // after it stay literal, because no further scan happens.
            expEndIndex = returnKey.indexOf(EXP_END_FLAG, expStartIndex + EXP_START_FLAG.length());
            if (expEndIndex > expStartIndex) {
                // 找到了一个完整的表达式. 进行处理, 并替换.
                // 表达式计算
                String jexlString = returnKey.substring(expStartIndex, expEndIndex + 1);
                String pureJexl = jexlString.substring(EXP_START_FLAG.length(), jexlString.length() - 1);

                Expression jexlExp = jexlEngine.createExpression(pureJexl);
                MapContext jexlContext = new MapContext();
                jexlContext.set(ARGS_NAME, args);

                Object value = jexlExp.evaluate(jexlContext);
                // A null result becomes empty text, so "u_${args[1]}" with a null second argument
                // yields "u_".
                String valueForString = value == null ? "" : value.toString();

                // 处理结果替换
                returnKey.replace(expStartIndex, expStartIndex + jexlString.length(), valueForString);
                // 替换剩下的
                String nextParsedKey = parseExpression(returnKey.toString(), expStartIndex + valueForString.length(), args);
                returnKey.replace(0, returnKey.length(), nextParsedKey);
            }
        }
        return returnKey.toString();
    }

}
