/*
 * Stands in for the outside mongor library, which no package registry serves; this small working
 * replacement is written over Spring Data's MongoTemplate.
 */
package mongor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds the query object's field named field() to the annotated persisted field through type().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Repeatable(RuleRepeatHolder.class)
public @interface Rule {

    /** Name of the field in the query object. */
    String field();

    RuleType type();
}
