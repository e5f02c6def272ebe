/*
 * Runtime method annotation carrying a list of session attribute names; value may be left out and
 * then defaults to an empty array.
 */
package golog.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
/**
 * 会话上下文变量注解
 *  行为为：session.getAttribute(name)
 *  如果name为空，名称为参数名称( -parameter )
 */
public @interface SessionContext {
    String[] value() default {};
}
