/*
 * Stands in for the outside mongor library, which no package registry serves; this small working
 * replacement is written over Spring Data's MongoTemplate.
 */
package mongor.exception;

/**
 * Thrown by upsert when the persisted class has no field marked @Indexed(unique = true).
 */
public class NoUniqueKeyException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoUniqueKeyException(String message) {
        super(message);
    }
}
