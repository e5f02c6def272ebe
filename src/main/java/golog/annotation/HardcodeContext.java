/*
 * Runtime-retained method annotation that supplies fixed context values for log arguments, either
 * as parallel key and value arrays (k and v) or as one JSON string; lookup names another
 * annotation type and defaults to this annotation itself.
 */
package golog.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
/**
 * 硬编码上下文变量，以用于日志参数
 */
public @interface HardcodeContext {
    /**
     * 硬编码上下文key
     */
    String[] k() default {};

    /**
     * 硬编码上下文value
     */
    String[] v() default {};

    /**
     * JSON方式提供keys和values，将丧失精确注释的功能
     */
    String json() default "";

    /**
     * 可以使用模拟的注解@lookup指定一个业务中存在的注解提供变量
     */
    Class<? extends Annotation> lookup() default HardcodeContext.class;
}
