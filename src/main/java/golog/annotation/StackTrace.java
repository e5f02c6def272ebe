/*
 * Member-less runtime marker for classes; @Inherited makes subclasses of a marked class count as
 * marked too.
 */
package golog.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
/**
 * 开启返回操作的堆栈跟踪
 */
public @interface StackTrace {
}
