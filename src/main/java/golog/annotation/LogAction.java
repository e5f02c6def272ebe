/*
 * Member-less runtime marker for methods and types; @Inherited only passes the type-level mark
 * down to subclasses, never through interfaces or overridden methods.
 */
package golog.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Inherited
/**
 * 标记操作方法和操作目标(常用为单个实体类，比如一个User)
 * 关于MethodSignature, TargetObject和TargetInstance请参考PostActionAop.getMethodData
 */
public @interface LogAction {

}
