package golog.core;

import java.util.function.BiFunction;

/**
 * 带有来源描述的双参数函数。
 *
 * @param <T> 第一个入参类型。
 * @param <U> 第二个入参类型。
 * @param <R> 返回值类型。
 */
public interface TypedBiFunction<T, U, R> extends BiFunction<T, U, R> {

    /**
     * @return 函数的来源描述，如 {@code a.b.Class::method}。
     */
    String getLambda();

    /**
     * 以字符串绑定第二个参数（按其声明类型转换），得到单参数函数。
     *
     * @param para 第二个参数的字符串值。
     * @return 只需第一个参数的函数。
     */
    TypedFunction<Object, ?> partialApplyStr(String para);
}
