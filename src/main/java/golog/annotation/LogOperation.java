/*
 * Runtime method annotation describing one log entry: value is the required description, args the
 * parameter expressions and models the tables involved. It may be placed several times on one
 * method, and the compiler then stores the copies inside LogOperationRepeatHolder; details and
 * distinct both default to true.
 */
package golog.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
@Repeatable(LogOperationRepeatHolder.class)
/**
 * 标注执行日志记录的连接点(方法)
 */
public @interface LogOperation {
    /**
     * 日志描述(不包含参数)
     */
    String value();

    /**
     * 像 SpEL 一样构建参数的显示描述, 可以使用@session, @headers, @request, @args[0,1...]制定而外的动态上下文
     * 不定义表示不记录请求参数
     */
    String[] args() default {};

    /**
     * 查询显示描述中主要使用的model(表名)，多个model可能用于汇总日志展示
     */
    String[] models() default {};

    /**
     * 是否更新日志详情
     */
    boolean details() default true;

    /**
     * 根据 @LogOperation 的值除重
     */
    boolean distinct() default true;
}
