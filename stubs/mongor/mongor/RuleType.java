/*
 * Stands in for the outside mongor library, which no package registry serves; this small working
 * replacement is written over Spring Data's MongoTemplate.
 */
package mongor;

/**
 * How a query value is compared with the persisted field carrying the Rule.
 */
public enum RuleType {
    /** query value <= field */
    LESS_OR_EQUALS,
    /** query value >= field */
    GREATER_OR_EQUALS,
    /** field equals the value, or is in it when the value is a collection */
    COLLISION
}
