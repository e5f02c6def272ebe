/*
 * Wraps an iterator and records, per thread, the element last returned by next, so code inside the
 * loop body can fetch it through getErrorContext. The record is cleared once hasNext reports the
 * end.
 */
package golog.core;

import java.util.Iterator;
import java.util.Objects;

/**
 * 错误上下文迭代器装饰。
 *
 * @param <E> 对象类型。
 */
@Deprecated
public class ErrorContextIterator<E> implements Iterator<E> {

  /**
   * Shared by every instance on the same thread, so a nested loop overwrites the outer loop's
   * element.
   */
  private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

  /** 被装饰的迭代器实例 */
  private final Iterator<E> delegate;

  /**
   * 构造函数。
   *
   * @param delegate 被装饰的迭代器实例。
   */
  public ErrorContextIterator(Iterator<E> delegate) {
    Objects.requireNonNull(delegate);

    this.delegate = delegate;
  }

  @Override
  public boolean hasNext() {
    boolean flag = delegate.hasNext();

    if (!flag) {
      CURRENT.remove();
    }

    return flag;
  }

  @Override
  public E next() {
    E next = delegate.next();

    CURRENT.set(next);

    return next;
  }

  /**
   * 获取当前对话数据实体对象。
   *
   * @param <T> 具体类型。
   * @return 当前对话数据实体对象。
   */
  @SuppressWarnings("unchecked")
  public static <T> T getErrorContext() {
    return (T) CURRENT.get();
  }
}
