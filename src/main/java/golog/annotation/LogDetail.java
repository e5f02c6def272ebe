/*
 * Deprecated runtime method annotation; entityIndex has no default and so must be given at every
 * use, while model defaults to an empty string.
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
 * 标记操作方法以生成日志详情
 */
@Deprecated()
public @interface LogDetail {
    int entityIndex();
    String model() default "";
}
