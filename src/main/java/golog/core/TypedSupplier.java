package golog.core;

import java.util.function.Supplier;

/**
 * 由方法引用得到的值提供者。
 *
 * @param <T> 值类型。
 */
@FunctionalInterface
public interface TypedSupplier<T> extends Supplier<T> {
}
