/*
 * Maps Insensitive keys, built with Insensitive.ofField, to a bean class's real property names,
 * computing the map once per class and caching it.
 */
package golog.util;

import golog.core.Insensitive;

import java.beans.PropertyDescriptor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.BeanUtils;

/**
 * Bean属性名的不敏感索引。
 */
public class PropertyUtil {

    private static final Map<Class<?>, Map<Insensitive, String>> CACHE = new ConcurrentHashMap<>();

    /**
     * @param type Bean类型。
     * @return 不敏感属性名到属性名的映射，按类缓存。
     */
    public static Map<Insensitive, String> propertiesOf(Class<?> type) {
        // The class property that comes from getClass is left out. When two names give equal keys,
        // the first is kept rather than throwing.
        return CACHE.computeIfAbsent(type, t -> Stream.of(BeanUtils.getPropertyDescriptors(t))
                .map(PropertyDescriptor::getName)
                .filter(name -> !"class".equals(name))
                .collect(Collectors.toUnmodifiableMap(Insensitive::ofField, name -> name, (a, b) -> a)));
    }
}
