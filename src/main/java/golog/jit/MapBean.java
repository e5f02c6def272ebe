package golog.jit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.implementation.MethodCall;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * <p>以Map承载的Bean：接口中每个无参且返回 {@link Property} 的方法读取同名的键
 *
 * <p>{@link #compile(Class, boolean)} generates a public class that extends LinkedHashMap and
 * implements the interface, so it can be filled by any Map reader (e.g. SnakeYAML) and then read
 * through the typed methods.
 */
public interface MapBean extends Map<String, Object> {

    /**
     * <p>生成实现该接口的Map类
     *
     * <p>The class is defined in the interface's own class loader and package, and is built once per
     * interface. Putting a key that names a Property method converts the value to the method's type
     * argument (through fastjson), so the entries hold the converted values; other keys are stored
     * as given, or rejected with an exception when strict.
     *
     * @param iface  MapBean接口
     * @param strict 是否拒绝接口中未声明的键
     * @return 生成的类，有公开的无参构造函数
     */
    static Class<?> compile(Class<? extends MapBean> iface, boolean strict) {
        return MapBeanCompiler.CLASSES.computeIfAbsent(iface, i -> MapBeanCompiler.generate(i, strict));
    }
}

/**
 * Generates and caches the classes behind {@link MapBean#compile(Class, boolean)}.
 */
final class MapBeanCompiler {

    static final Map<Class<?>, Class<?>> CLASSES = new ConcurrentHashMap<>();

    /** Property方法读取同名键的值 */
    private static final InvocationHandler PROPERTY = (proxy, method, args) ->
            (Property<Object>) () -> ((Map<?, ?>) proxy).get(method.getName());

    private MapBeanCompiler() {
    }

    static Class<?> generate(Class<?> iface, boolean strict) {
        // 键名 -> Property<T> 中的 T
        Map<String, Type> types = new HashMap<>();
        for (Method m : iface.getMethods()) {
            if (m.getParameterCount() == 0 && m.getReturnType() == Property.class && !Modifier.isStatic(m.getModifiers())) {
                Type t = m.getGenericReturnType();
                types.put(m.getName(), t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[0] : Object.class);
            }
        }
        BiFunction<Object, Object, Object> convert = (key, value) -> {
            Type type = types.get(String.valueOf(key));
            if (type == null) {
                if (strict) {
                    throw new IllegalArgumentException(String.format("%s 中没有定义 %s", iface.getName(), key));
                }
                return value;
            }
            return value == null ? null : TypeUtils.cast(JSON.toJSON(value), type, ParserConfig.getGlobalInstance());
        };
        try {
            return new ByteBuddy()
                    .subclass(TypeDescription.Generic.Builder.parameterizedType(LinkedHashMap.class, String.class, Object.class).build())
                    .implement(iface)
                    .name(iface.getName() + "$MapBean")
                    .method(ElementMatchers.returns(Property.class).and(ElementMatchers.takesArguments(0)))
                    .intercept(InvocationHandlerAdapter.of(PROPERTY))
                    // put(k, v) -> super.put(k, convert.apply(k, v))
                    .method(ElementMatchers.named("put").and(ElementMatchers.takesArguments(2)))
                    .intercept(MethodCall.invoke(ElementMatchers.named("put").and(ElementMatchers.takesArguments(2))).onSuper()
                            .withArgument(0)
                            .withMethodCall(MethodCall.invoke(BiFunction.class.getMethod("apply", Object.class, Object.class))
                                    .on(convert, BiFunction.class).withArgument(0, 1))
                            .withAssigner(Assigner.DEFAULT, Assigner.Typing.DYNAMIC))
                    .make()
                    .load(iface.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(
                            MethodHandles.privateLookupIn(iface, MethodHandles.lookup())))
                    .getLoaded();
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
