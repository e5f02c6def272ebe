package golog.util;

/**
 * 字段与简单值的线性索引。
 */
public class LinearIndexer {

    /**
     * @param key   字段名。
     * @param value 字段值。
     * @return 字符串、数字、布尔或字符值时为 {@code (key + "=" + value).hashCode()}，否则为空值。
     */
    public static Integer hash(String key, Object value) {
        if (value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Character) {
            return (key + "=" + value).hashCode();
        }
        return null;
    }
}
