/*
 * Presents any source as a read-only Map with string keys: get asks the getter for the value.
 * entrySet is empty, so size, iteration and equals see no entries, and remove and clear throw.
 */
package golog.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * 只读的Map视图：按键取值经由取值函数，不列举任何条目，写操作抛出异常。
 *
 * @param <T> 数据源类型。
 * @param <V> 值类型。
 */
public class ViewAsMap<T, V> extends AbstractMap<String, V> {

    private final T source;
    private final BiFunction<T, String, V> getter;

    private ViewAsMap(T source, BiFunction<T, String, V> getter) {
        this.source = source;
        this.getter = getter;
    }

    /**
     * @param source 数据源。
     * @param getter 按键从数据源取值的函数。
     * @return 只读的map视图。
     */
    public static <T, V> Map<String, V> viewOf(T source, BiFunction<T, String, V> getter) {
        return new ViewAsMap<>(source, getter);
    }

    @Override
    public V get(Object key) {
        // A non-string key returns null without calling the getter.
        return key instanceof String ? getter.apply(source, (String) key) : null;
    }

    @Override
    public boolean containsKey(Object key) {
        // A key whose getter returns null counts as absent, so containsKey cannot tell a null
        // value from a missing key.
        return get(key) != null;
    }

    @Override
    public Set<Entry<String, V>> entrySet() {
        return Collections.emptySet();
    }

    @Override
    public V remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }
}
