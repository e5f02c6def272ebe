/*
 * Resolves a method reference written as text, such as a.b.Class.method or a class name relative
 * to a base package, into reflective Methods, then wraps them as typed functions, bi-functions or
 * suppliers. listMethods first tries the whole text as a class name, which lists that class's
 * methods; otherwise it splits the text into a class and a method name. The filter methods then
 * keep only the method shapes they can call. Every wrapper calls through invoke, which reports
 * failures using the same Class::method text that getLambda returns.
 */
package golog.util;

import golog.core.TypedBiFunction;
import golog.core.TypedFunction;
import golog.core.TypedSupplier;

import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ClassUtils;

/**
 * YAML中以字符串书写的方法引用：{@code a.b.Class.method}，或相对基本包的 {@code sub.Class.method}；
 * 仅写类名时列出该类的公共方法。
 */
public class FunctionReference {

    /**
     * 列出引用指向的方法，Object的方法不计在内。
     *
     * @param basePackage 基本包。
     * @param expr        方法引用。
     * @param paramCount  参数个数的条件。
     * @param publicOnly  是否只要公共方法。
     * @return 方法列表，找不到类或方法时为空。
     */
    public static List<Method> listMethods(String basePackage, String expr, Predicate<Integer> paramCount, boolean publicOnly) {
        String text = expr.trim();
        // The whole text is tried as a class first; if that loads, name stays null and every
        // method of the class passes the name filter.
        Class<?> type = loadClass(basePackage, text);
        String name = null;
        if (type == null) {
            // Otherwise the text is split at the last dot, e.g. golog.util.Holder.getValue gives
            // class golog.util.Holder and method getValue. A text with no dot, or whose only dot
            // is at index 0, has no class part and yields an empty list.
            int dot = text.lastIndexOf('.');
            type = dot > 0 ? loadClass(basePackage, text.substring(0, dot)) : null;
            if (type == null) {
                return Collections.emptyList();
            }
            name = text.substring(dot + 1);
        }
        // Copied into an effectively final local so that the filter lambda can capture it.
        String methodName = name;
        Stream<Method> methods = Stream.of(type.getMethods());
        // getMethods returns only public methods, inherited ones included. Non-public declared
        // methods are added only when a method name was given, so a bare class name lists public
        // methods only. distinct removes the public declared methods that both arrays contain.
        if (!publicOnly && name != null) {
            methods = Stream.concat(methods, Stream.of(type.getDeclaredMethods())).distinct();
        }
        // Bridge methods are dropped, and so is any method that Object also has with the same name
        // and parameter types, such as a toString or equals override.
        return methods.filter(m -> methodName == null || m.getName().equals(methodName))
                .filter(m -> paramCount.test(m.getParameterCount()) && !m.isBridge() && !isObjectMethod(m))
                .collect(Collectors.toList());
    }

    /**
     * 可作为单参数函数的方法：静态单参数方法；返回Map的静态无参方法（字段值作为键查表）；
     * 实例无参方法（入参为接收者，如注解的属性）。
     */
    public static List<TypedFunction<Object, ?>> filterFunctions(List<Method> methods) {
        List<TypedFunction<Object, ?>> ret = new ArrayList<>();
        for (Method m : methods) {
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            if (isStatic && m.getParameterCount() == 1) {
                // Static method with one parameter: its parameter type is the input type, and it
                // is called with a null target.
                ret.add(function(m, m.getParameterTypes()[0], v -> invoke(m, null, v)));
            } else if (isStatic && m.getParameterCount() == 0 && Map.class.isAssignableFrom(m.getReturnType())) {
                // Static method with no parameters that returns a Map: the map is fetched again on
                // every apply and wrapped by TypedFunction.of, which is applied to the input. The
                // input type is Object.
                ret.add(function(m, Object.class, v -> TypedFunction.of((Map<?, ?>) invoke(m, null)).apply(v)));
            } else if (!isStatic && m.getParameterCount() == 0) {
                // Instance method with no parameters: the input is the receiver, so the input type
                // is the declaring class. Methods of any other shape are skipped.
                ret.add(function(m, m.getDeclaringClass(), v -> invoke(m, v)));
            }
        }
        return ret;
    }

    /**
     * 可作为双参数函数的方法：静态双参数方法。
     */
    public static List<TypedBiFunction<Object, Object, ?>> filterBiFunctions(List<Method> methods) {
        // Each static method with two parameters becomes a bi-function called with a null target;
        // all other methods are dropped.
        return methods.stream()
                .filter(m -> Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 2)
                .map(m -> new TypedBiFunction<Object, Object, Object>() {
                    @Override
                    public Object apply(Object t, Object u) {
                        return invoke(m, null, t, u);
                    }

                    @Override
                    public String getLambda() {
                        return lambdaOf(m);
                    }

                    @Override
                    public TypedFunction<Object, ?> partialApplyStr(String para) {
                        // The text is converted once, with fastjson's castToJavaBean, to the type
                        // of the second parameter. The result is a one-argument function over the
                        // first parameter type that always passes that converted value.
                        Object u = TypeUtils.castToJavaBean(para, m.getParameterTypes()[1]);
                        return function(m, m.getParameterTypes()[0], t -> apply(t, u));
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * 可作为值提供者的方法：静态无参方法。
     */
    public static List<TypedSupplier<?>> filterSuppliers(List<Method> methods) {
        // Each static method with no parameters becomes a supplier, and every call of the supplier
        // invokes the method again.
        return methods.stream()
                .filter(m -> Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0)
                .map(m -> (TypedSupplier<?>) () -> invoke(m, null))
                .collect(Collectors.toList());
    }

    /** 先按绝对类名，再按相对基本包的类名加载 */
    private static Class<?> loadClass(String basePackage, String name) {
        // With a blank base package only the name as written is tried. Otherwise the absolute name
        // is tried first and then base + "." + name, e.g. base golog with util.Holder gives
        // golog.util.Holder.
        for (String candidate : StringUtils.isBlank(basePackage)
                ? new String[]{name} : new String[]{name, basePackage + "." + name}) {
            // LinkageError is caught as well, so a class that fails to link counts as not found
            // and the next candidate is tried.
            try {
                return ClassUtils.forName(candidate, ClassUtils.getDefaultClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                // 尝试下一个
            }
        }
        return null;
    }

    private static boolean isObjectMethod(Method m) {
        try {
            // getMethod sees only Object's public methods and throws when none matches the name
            // and parameter types.
            Object.class.getMethod(m.getName(), m.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static String lambdaOf(Method m) {
        // Declaring class name plus "::" plus method name; this text is used both as the lambda
        // text and in error messages.
        return m.getDeclaringClass().getName() + "::" + m.getName();
    }

    private static TypedFunction<Object, ?> function(Method m, Class<?> inputType, Function<Object, ?> f) {
        // Computed once for each wrapper rather than on every getLambda call.
        String lambda = lambdaOf(m);
        return new TypedFunction<Object, Object>() {
            @Override
            public Object apply(Object v) {
                return f.apply(v);
            }

            @Override
            public Class<?> getInputType() {
                return inputType;
            }

            @Override
            public String getLambda() {
                return lambda;
            }
        };
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            // The boolean result of trySetAccessible is not checked; a method that stays
            // inaccessible fails in invoke with IllegalAccessException.
            m.trySetAccessible();
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The called method's own exception is passed on as the cause, rather than the
            // InvocationTargetException that wraps it.
            throw new RuntimeException(String.format("调用 %s 出错", lambdaOf(m)), e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(String.format("无法调用 %s", lambdaOf(m)), e);
        }
    }
}
