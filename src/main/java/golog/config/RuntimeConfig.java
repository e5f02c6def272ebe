/*
 * Holds the settings the logging code reads at runtime and keeps the active set in one static
 * volatile instance returned by current(). YamlConfig.getInstance builds a fresh instance through
 * the package-private setters and then swaps it in. lookupModel serves registered models and
 * creates a default one on first request for an unknown name, while getAnnotationDescriptors turns
 * method-reference strings into annotation readers keyed by annotation type.
 */
package golog.config;

import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableMap;

import golog.core.ConvertorFunction;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.TypedFunction;
import golog.util.FunctionReference;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * 一些必要运行时配置的封装
 */
public class RuntimeConfig {
    /**
     * 若为false, 则不启用数据变更记录
     */
    public static volatile boolean ENABLE = true;


    /**
     * 不能自动注入的时候，考虑使用此入口
     */
    static volatile RuntimeConfig config = new RuntimeConfig();

    /**
     * 获取当前配置
     */
    public static RuntimeConfig current() {
        // Call this each time rather than keeping the result, since YamlConfig.getInstance
        // replaces the instance; before any YAML load it is the default-built one.
        return config;
    }

    /**
     * 获取会话内参数
     */
    public Object getSessionObject() {
        // Null when no supplier is set, and the default supplier also yields null, so callers must
        // handle null either way.
        return sessionSupplier != null ? sessionSupplier.get() : null;
    }

    /**
     * 获取应该所在的基本包
     */
    public String getBasePackage() {
        return this.basePackage;
    }

    /**
     * 获取方法注解读取器
     */
    public <T> TypedFunction<T, ?> getMethodAnnotationReader(Class<T> annotationClass) {
        // Unchecked cast of the stored reader; null when nothing was registered for
        // annotationClass, which is every class under the default empty map.
        return (TypedFunction<T, ?>)(methodAnnoDescriptors != null ? methodAnnoDescriptors.get(annotationClass) : null);
    }

    /**
     * 获取数据库主键字段名
     */
    public String getDbPrimaryKey() {
        return this.dbPrimaryKey;
    }

    /**
     * 获取忽略的表格
     */
    public List<String> getIngoredTables() {
        return this.ingoredTables;
    }

    /**
     * 查找数据转换器
     */
    public ConvertorFunction lookupConvertor(String convertorName) {
        return convertors != null ? convertors.get(convertorName) : null;
    }

    /**
     * 取得数据转换器们
     */
    Map<String, ConvertorFunction> getConvertors() {
        return this.convertors;
    }

    /**
     * 查找或自动生成默认配置
     */
    public Model lookupModel(Insensitive insensitiveModelName) {
        // computeIfAbsent on the ConcurrentHashMap creates at most one default model per name,
        // even under concurrent lookups, and keeps it for later calls. The default maps the
        // configured primary key to "refid" with no common fields or convertors; with dbPrimaryKey
        // left at "id" that is {id: refid}.
        return models.computeIfAbsent(insensitiveModelName, m -> {
            return Model.of(m.convert(CaseFormat.UPPER_CAMEL), ImmutableMap.of(this.getDbPrimaryKey(), "refid"),
                    Collections.emptyList(), Collections.emptyMap());
        });
    }

    /// 设值

    /**
     * 设置基本包
     */
    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

    /**
     * 设置会话参数值
     */
    void setSessionSupplier(Supplier<?> sessionSupplier) {
        this.sessionSupplier = sessionSupplier;
    }

    /**
     * 设置方法注解读取器
     */
    void setMethodAnnoDescriptors(Map<Class<?>, TypedFunction<Object, ?>> methodAnnoDescriptors) {
        this.methodAnnoDescriptors = methodAnnoDescriptors;
    }

    /**
     * 设置数据库主键名称
     */
    void setDbPrimaryKey(String dbPrimaryKey) {
        this.dbPrimaryKey = dbPrimaryKey;
    }

    /**
     * 设置忽略的表格
     */
    void setIngoredTables(List<String> ingoredTables) {
        this.ingoredTables = ingoredTables;
    }

    /**
     * 设置转换器
     */
    void setConvertors(Map<String, ConvertorFunction> convertors) {
        this.convertors = convertors;
    }

    /**
     * 设置模型
     */
    void setModels(Map<Insensitive, Model> models) {
        // Copied into a ConcurrentHashMap so that lookupModel's concurrent computeIfAbsent works
        // on it and the caller's map is not changed.
        this.models = new ConcurrentHashMap<>(models);
    }

    /// 仅供内部使用
    /**
     * 解析设置的注解读取器字符串描述
     */
    static Map<Class<?>, TypedFunction<Object, ?>> getAnnotationDescriptors(String basePackage, List<String> lambdas) {
        Map<Class<?>, TypedFunction<Object, ?>> annoDescriptors = new HashMap<>();
        // Each string must resolve to exactly one function that takes an annotation, so zero or
        // two matches both throw with the count found. Results are keyed by that annotation type,
        // so two strings for the same annotation keep only the later one.
        for(String lambda : lambdas) {
            // 找到所有的方法
            List<Method> methods = FunctionReference.listMethods(basePackage, lambda, n -> n == 0, true);
            // 找到所有以注解为入参的函数
            List<TypedFunction<Object, ?>> annotationGetters = FunctionReference.filterFunctions(methods).stream()
                .filter(f -> f.getInputType().isAnnotation()).collect(Collectors.toList());

            if(annotationGetters.isEmpty() || annotationGetters.size() > 1) {
                throw new RuntimeException(String.format("指向Annotation的方法 %s 未找到或存在多个签名(发现%d个)。",
                    lambda, annotationGetters.size()));
            }

            annoDescriptors.put(annotationGetters.get(0).getInputType(), annotationGetters.get(0));
        }
        return annoDescriptors;
    }

    // private
    private String basePackage = "golog";
    /**
     * The default supplier returns null, so getSessionObject can be called before any
     * configuration.
     */
    private Supplier<?> sessionSupplier = () -> null;
    private Map<Class<?>, TypedFunction<Object, ?>> methodAnnoDescriptors = new HashMap<>();
    /**
     * Primary key name that lookupModel uses for default models until detailConf overrides it.
     */
    private String dbPrimaryKey = "id";
    private List<String> ingoredTables = Collections.emptyList();
    private Map<String, ConvertorFunction> convertors = new HashMap<>();
    private Map<Insensitive, Model> models = new ConcurrentHashMap<>();
}
