/*
 * Stands in for the outside mongor library, which no package registry serves; this small working
 * replacement is written over Spring Data's MongoTemplate.
 */
package mongor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container of repeated Rule annotations on one field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RuleRepeatHolder {

    Rule[] value();
}
