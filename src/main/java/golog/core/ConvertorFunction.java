/*
 * Resolves a textual expression, looked up under a base package, into at most one single-argument
 * callback and at most one two-argument callback, and stores them together with the expression.
 * Both callbacks may be set at once. The factory rejects ambiguous or empty resolutions with an
 * exception whose message carries the STAGE label.
 */
package golog.core;

import golog.util.FunctionReference;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 转换或处理函数，这类函数可能指明一个类或者一个方法，
 * 而该类或者该方法若要作为回调函数使用，可以有以下两种形式：
 * <li>TypedFunction</li>
 * <li>TypedBiFunction</li>
 * 该类即用于解析此两种形式并缓存解析结果。
 */
public class ConvertorFunction {

  /** 阶段描述 */
  public static final String STAGE = "解析用户自定义转换函数";

  /** 转换函数表达式 */
  private final String expr;

  /** 外部对象方法函数 */
  private final TypedFunction<Object, ?> function;

  /** 外部对象方法双向函数 */
  private final TypedBiFunction<Object, Object, ?> biFunction;

  /**
   * 获取转换函数。
   *
   * @param basePackage 顶层包路径。
   * @param expr        表达式。
   * @return 转换函数对象。
   */
  public static ConvertorFunction of(String basePackage, String expr) {
    // Candidate methods are listed once and then split by form. The n <= 2 predicate and the true
    // flag are passed to listMethods as they stand.
    List<Method> methods = FunctionReference.listMethods(basePackage,
            expr, n -> n.intValue() <= 2, true);

    List<TypedFunction<Object, ?>> functions = FunctionReference.filterFunctions(methods);
    List<TypedBiFunction<Object, Object, ?>> biFunctions = FunctionReference.filterBiFunctions(methods);

    // More than one match of either form is an error, and the message shows only the first
    // candidate's lambda. One function together with one bi-function is accepted.
    if (functions.size() > 1) {
      throw new RuntimeException(String.format("["
              + STAGE + "]可以识别出多个Function定义：%s", functions.get(0).getLambda()));
    }

    if (biFunctions.size() > 1) {
      throw new RuntimeException(String.format("["
              + STAGE + "]可以识别出多个BiFunction定义：%s", biFunctions.get(0).getLambda()));
    }

    if (functions.isEmpty() && biFunctions.isEmpty()) {
      throw new RuntimeException(String.format("["
              + STAGE + "]找不到类或方法定义：%s", expr));
    }

    // A slot is left null when no candidate of that form was found, so callers must check both
    // getters.
    try {
      return new ConvertorFunction(expr,
              functions.isEmpty() ? null : functions.get(0),
              biFunctions.isEmpty() ? null : biFunctions.get(0));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * 转换函数定义。
   *
   * @param expr       表达式。
   * @param function   外部对象方法函数。
   * @param biFunction 外部对象方法双向函数。
   */
  public ConvertorFunction(String expr,
                           TypedFunction<Object, ?> function,
                           TypedBiFunction<Object, Object, ?> biFunction) {
    super();

    this.expr = expr;
    this.function = function;
    this.biFunction = biFunction;
  }

  /**
   * @return the expr
   */
  public String getExpr() {
    return expr;
  }

  /**
   * @return the function
   */
  public TypedFunction<Object, ?> getFunction() {
    return function;
  }

  /**
   * @return the biFunction
   */
  public TypedBiFunction<Object, Object, ?> getBiFunction() {
    return biFunction;
  }

}
