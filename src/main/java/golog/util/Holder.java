package golog.util;

/**
 * 可变值的容器，供 lambda 回写结果。
 *
 * @param <T> 值类型。
 */
public class Holder<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
