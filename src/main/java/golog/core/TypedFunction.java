/*
 * A Function that also reports its input type and a description of its source. The static of turns
 * a Map into such a function.
 */
package golog.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * 带有入参类型及来源描述的函数。
 *
 * @param <T> 入参类型。
 * @param <R> 返回值类型。
 */
public interface TypedFunction<T, R> extends Function<T, R> {

    /**
     * @return 函数入参的类型。
     */
    Class<?> getInputType();

    /**
     * @return 函数的来源描述，如 {@code a.b.Class::method}。
     */
    String getLambda();

    /**
     * 以Map作为查找表的函数：按字符串形式比较键，入参即键。
     *
     * @param map 查找表。
     * @return 查表函数，找不到时返回空值。
     */
    static TypedFunction<Object, ?> of(Map<?, ?> map) {
        Map<String, Object> table = new HashMap<>();
        // Keys are copied as text into a new table, so later changes to map are not seen. Lookups
        // with 1, 1L or "1" hit the same entry, and when keys share a text, the one forEach visits
        // last wins.
        map.forEach((k, v) -> table.put(String.valueOf(k), v));
        return new TypedFunction<Object, Object>() {
            @Override
            public Object apply(Object value) {
                return table.get(String.valueOf(value));
            }

            @Override
            public Class<?> getInputType() {
                // Object, because every input is turned into text before the lookup.
                return Object.class;
            }

            @Override
            public String getLambda() {
                return "<Map>";
            }
        };
    }
}
