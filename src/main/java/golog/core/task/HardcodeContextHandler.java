/*
 * Puts the fixed key-value pairs declared by a method's HardcodeContext annotation into the stack
 * frame's context, then passes the node down the chain. The pairs are built once per Method by
 * getMethodContexts and cached. getAnnotationValues turns another annotation's attributes into
 * entries, and getEnumValues expands enum values into their getter results.
 */
package golog.core.task;

import com.alibaba.fastjson.JSON;

import golog.annotation.HardcodeContext;
import golog.core.GologTask;
import golog.core.StackNode;
import golog.jit.BeansJIT;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>硬编码方式注入上下文到栈帧
 *
 * <p>{@link HardcodeContext#k()} 与 {@link HardcodeContext#v()} 按下标一一对应组成键值，
 * {@link HardcodeContext#json()} 为JSON对象时合并其内容，{@link HardcodeContext#lookup()} 指定的注解属性值也会放入上下文
 */
public class HardcodeContextHandler extends AbstractTaskHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HardcodeContextHandler.class);

    /**
     * Upper bound on the string form of any value copied from an annotation or enum; longer
     * values, and empty ones, are left out of the context.
     */
    public static final int MAX_STR_LENGTH = 50;

    @Override
    public void handle(StackNode node, GologTask task) {
        if (node.getMethod() != null) {
            Map<String, Object> ret = getMethodContexts(node.getMethod());
            if (!ret.isEmpty()) {
                node.contextPut(ret);
            }
        }

        getNextHandler().handle(node, task);
    }

    /**
     * Holds one result per Method, empty results included, so the reflection and JSON parsing run
     * only on the first call for that method.
     */
    private static final Map<Method, Map<String, Object>> HC_CACHE = new ConcurrentHashMap<>();

    static Map<String, Object> getMethodContexts(Method method) {
        return HC_CACHE.computeIfAbsent(method, m -> {
            HardcodeContext hc = m.getAnnotation(HardcodeContext.class);
            Map<String, Object> ret = new HashMap<>();
            if (hc != null) {
                // Keys and values pair by index up to the shorter array, and blank keys are
                // skipped; for example k {a, b} with v {1, 2, 3} gives a=1 and b=2.
                if (hc.k().length > 0 && hc.v().length > 0) {
                    for (int i = 0; i < Math.min(hc.k().length, hc.v().length); i++) {
                        if (StringUtils.isNoneBlank(hc.k()[i])) {
                            ret.put(hc.k()[i], hc.v()[i]);
                        }
                    }
                }
                // Only text that trims to a brace-delimited object is parsed, and a parse failure
                // is logged while the pairs already collected stay. Each later step overwrites
                // earlier keys, so JSON entries replace k/v pairs and lookup values replace both.
                if (hc.json().trim().startsWith("{") && hc.json().trim().endsWith("}")) {
                    try {
                        ret.putAll(JSON.parseObject(hc.json()));
                    } catch (Exception e) {
                        LOGGER.error(String.format("处理%s.%s方法上的HardcodeContext时报错", method.getDeclaringClass().getName(), method.getName()), e);
                    }
                }
                // A lookup naming HardcodeContext itself is ignored; otherwise the named
                // annotation, if present on the method, contributes its attributes.
                if (HardcodeContext.class != hc.lookup()) {
                    Annotation a = m.getAnnotation(hc.lookup());
                    if (a != null) {
                        ret.putAll(getAnnotationValues(a));
                    }
                }
            }
            return ret;
        });
    }

    private static final Set<String> ANNOTATION_METHODS = Stream.of("equals", "hashCode", "toString", "annotationType", "registerNatives"
            , "getClass", "clone", "notify", "notifyAll", "wait", "finalize").collect(Collectors.toSet());

    /**
     * <p>直接用注解作为上下文中的值，取注解的方法名作为key
     *
     * @param a，注解内容
     * @return 注解name与目标值的映射键值对
     */
    public static Map<String, Object> getAnnotationValues(Annotation a) {
        List<Method> methods = BeansJIT.recurMethods(a.getClass());
        Map<String, Object> ret = new HashMap<>();
        for (Method m : methods) {
            if (m.getParameterTypes().length != 0 || ANNOTATION_METHODS.contains(m.getName())) {
                //跳过有参方法及Object/Annotation自带的方法
                continue;
            }
            try {
                Object v = m.invoke(a);
                // Array attributes contribute only their first element; an empty array contributes
                // nothing.
                if (v != null && v.getClass().isArray()) {
                    //不考虑数组，取第一个值
                    if (Array.getLength(v) > 0) {
                        v = Array.get(v, 0);
                    } else {
                        v = null;
                    }
                }
                // A value is kept only if its string form has 1 to MAX_STR_LENGTH characters, so a
                // 51-character string is dropped.
                if (v != null
                        && !v.getClass().getName().contains("Proxy")//代理类忽略
                        && !v.getClass().getName().contains("$")//内部类忽略
                        && v.toString().length() <= MAX_STR_LENGTH
                        && v.toString().length() > 0) {
                    // Class values are stored by simple name, so String.class becomes "String".
                    if (v.getClass().isAnnotation()) {
                        //注解取简单类名
                        v = v.getClass().getSimpleName();
                    } else if (v instanceof Class<?> type) {
                        v = type.getSimpleName();
                    }
                    // Enum values are stored by their string form, then their getter results are
                    // merged in and may replace keys already read from the annotation.
                    if (v.getClass().isEnum()) {
                        ret.put(m.getName(), v.toString());
                        //并且将所有枚举提供的字段都放进去
                        ret.putAll(getEnumValues(v));
                    } else {
                        ret.put(m.getName(), v);
                    }
                }
            } catch (Exception ignore) {
                //skip fail m
            }

        }
        return ret;
    }

    public static Map<String, Object> getEnumValues(Object e) {
        List<Method> methods = BeansJIT.recurMethods(e.getClass());
        Map<String, Object> ret = new HashMap<>();
        for (Method m : methods) {
            // Only zero-argument methods with a get prefix are read; each result is keyed by the
            // name without the prefix and with its first letter lowercased, so getDisplayName
            // becomes displayName.
            if (!m.getName().startsWith("get") || m.getParameterTypes().length != 0) {
                continue;
            }
            try {
                Object v = m.invoke(e);
                if (v != null
                        && v.toString().length() > 0
                        && v.toString().length() <= MAX_STR_LENGTH) {
                    //去掉get前缀，首字母小写
                    ret.put(m.getName().substring(3, 4).toLowerCase() + m.getName().substring(4), v);
                }
            } catch (Exception exception) {
                // A failing getter is logged and skipped; the other getters still contribute.
                LOGGER.error(String.format("获取枚举%s.%s值时报错", e.getClass().getName(), m.getName()), exception);
            }

        }
        return ret;
    }

}
