/*
 * Stands in for the outside mongor library, which no package registry serves; this small working
 * replacement is written over Spring Data's MongoTemplate.
 */
package mongor;

import java.util.List;

import mongor.exception.NoUniqueKeyException;

import org.springframework.data.mongodb.core.query.Criteria;

/**
 * Storage of one persisted class T, queried through query objects of type Q or through Criteria.
 * Results come newest createTimestamp first; pages are 1-based.
 */
public interface Database<T, Q> {

    Class<T> getPersistClass();

    void insert(T obj);

    void insert(List<T> list);

    /** Inserts, or updates the record with the same unique-key values. */
    void upsert(T obj) throws NoUniqueKeyException;

    List<T> query(Q query);

    List<T> query(Criteria criteria);

    /** Only the named fields are loaded when fields are given. */
    List<T> queryPage(Q query, int pageNo, int pageSize, String... fields);

    List<T> queryPage(Criteria criteria, int pageNo, int pageSize);

    long queryCount(Q query);
}
