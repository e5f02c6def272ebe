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
 * Field key, held by entityparams
 * 方法参数上下文 ["id", "session.id"]
 */
public @interface ParameterContext {
    /**
     * Has no default, so every use must give the key list explicitly.
     */
    String[] value();
}
