package golog.jit;

/**
 * A lazily read value of a {@link MapBean}: each call reads the current entry.
 *
 * @param <T> 值类型
 */
@FunctionalInterface
public interface Property<T> {
    T get();
}
