/*
 * Repeatable runtime method annotation naming a model and the fields that link it to a parameter
 * or session value; value and fields are both required, and repeated uses are wrapped in
 * ModelContextRepeatHolder.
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
@Repeatable(ModelContextRepeatHolder.class)
/**
 * 提示日志进行多对多匹配
 * ModelName: param/session
 * 多个注解
 */
public @interface ModelContext {
    /**
     * 模型名称
     */
    String value();

    /**
     * 字段名: $session.id / $param.id
     * 便于搜索：第一个为模型的id，后面为关联字段
     */
    String[] fields();
}
