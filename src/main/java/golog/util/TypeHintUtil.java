/*
 * Classifies a class for logging. serializeTest builds a TypeHint from two checks: whether the
 * class or any of its supertypes is one of the listed request, response, message or stream types,
 * and whether the class is a plain kind. Each result is cached per class. isSafe needs both checks
 * to pass. For example, a concrete class that is not a stream is safe, while an abstract class
 * outside the listed kinds, or Object itself, is not.
 */
package golog.util;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 判断类型的值能否安全地序列化到日志。
 */
public class TypeHintUtil {

    /** 不可序列化的类型：Servlet请求/响应、Spring HTTP消息、流及读写器 */
    private static final Set<String> UNSAFE = Set.of(
            "javax.servlet.ServletRequest", "javax.servlet.ServletResponse",
            "jakarta.servlet.ServletRequest", "jakarta.servlet.ServletResponse",
            "org.springframework.http.HttpMessage",
            "java.io.InputStream", "java.io.OutputStream", "java.io.Reader", "java.io.Writer");

    private static final Map<Class<?>, TypeHint> CACHE = new ConcurrentHashMap<>();

    /**
     * @param type 类型。
     * @return 该类型的序列化提示，按类缓存。
     */
    public static TypeHint serializeTest(Class<?> type) {
        // plain holds for primitives, numbers, String, dates, enums, collections, maps, arrays and
        // any concrete class other than Object. Only interfaces and abstract classes outside those
        // kinds, and Object, fail it.
        return CACHE.computeIfAbsent(type, t -> new TypeHint(!isUnsafe(t),
                t.isPrimitive() || Number.class.isAssignableFrom(t) || t == String.class
                        || Date.class.isAssignableFrom(t) || t.isEnum() || Collection.class.isAssignableFrom(t)
                        || Map.class.isAssignableFrom(t) || t.isArray()
                        || (!t.isInterface() && !Modifier.isAbstract(t.getModifiers()) && t != Object.class)));
    }

    /** 按类名遍历父类及接口 */
    private static boolean isUnsafe(Class<?> type) {
        // Recursion stops at null, which is the superclass of Object, of interfaces and of
        // primitives.
        if (type == null) {
            return false;
        }
        // Types are matched by name, so the servlet and Spring types need not be loaded. The class
        // is checked, then its superclass chain, then each interface together with its
        // superinterfaces.
        if (UNSAFE.contains(type.getName()) || isUnsafe(type.getSuperclass())) {
            return true;
        }
        for (Class<?> i : type.getInterfaces()) {
            if (isUnsafe(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 序列化提示。
     */
    public static class TypeHint {

        /** 可以序列化（非Servlet请求/响应、HTTP消息、流及读写器） */
        public final boolean safeSerialize;

        /** 值类型、字符串、日期、枚举、集合、Map、数组或Object以外的具体类 */
        private final boolean plain;

        TypeHint(boolean safeSerialize, boolean plain) {
            this.safeSerialize = safeSerialize;
            this.plain = plain;
        }

        /**
         * @return 可以原样记录。
         */
        public boolean isSafe() {
            // True only when the type is outside the unsafe list and is a plain kind.
            return safeSerialize && plain;
        }
    }
}
