/*
 * Stands in for the outside mongor library, which no package registry serves; this small working
 * replacement is written over Spring Data's MongoTemplate.
 */
package mongor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mongor.exception.NoUniqueKeyException;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.CollectionOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.ReflectionUtils;

/**
 * One collection per persisted class, named by MongoTemplate. A query object becomes Criteria
 * through the Rule annotations on the fields of T: for each non-null field of Q, every Rule naming
 * it applies; without one, the field of T with the same name must equal the value. Fields of Q
 * matching nothing are ignored.
 */
public class DatabaseImpl<T, Q> implements Database<T, Q> {

    private final MongoTemplate mongoTemplate;
    private final Class<T> persistClass;
    private final String collection;

    public DatabaseImpl(MongoTemplate mongoTemplate, Class<T> persistClass, Class<Q> queryClass) {
        this(mongoTemplate, persistClass, queryClass, null);
    }

    /**
     * A non-null cappedBytes creates the collection capped at that size when it does not exist
     * yet; an existing collection is left as it is.
     */
    public DatabaseImpl(MongoTemplate mongoTemplate, Class<T> persistClass, Class<Q> queryClass, Long cappedBytes) {
        this.mongoTemplate = mongoTemplate;
        this.persistClass = persistClass;
        this.collection = mongoTemplate.getCollectionName(persistClass);
        if (cappedBytes != null && !mongoTemplate.collectionExists(collection)) {
            mongoTemplate.createCollection(collection, CollectionOptions.empty().capped().size(cappedBytes));
        }
    }

    @Override
    public Class<T> getPersistClass() {
        return persistClass;
    }

    @Override
    public void insert(T obj) {
        mongoTemplate.insert(obj, collection);
    }

    @Override
    public void insert(List<T> list) {
        if (!list.isEmpty()) {
            mongoTemplate.insert(list, collection);
        }
    }

    /**
     * Matches on the fields marked @Indexed(unique = true). Every other non-null field is set,
     * except the @Id field and FieldDesc NEVER fields, which are only set on insert.
     */
    @Override
    public void upsert(T obj) throws NoUniqueKeyException {
        List<Criteria> keys = new ArrayList<>();
        Update update = new Update();
        for (Field f : fieldsOf(persistClass)) {
            if (f.isAnnotationPresent(Transient.class)) {
                continue;
            }
            Object value = ReflectionUtils.getField(f, obj);
            Indexed indexed = f.getAnnotation(Indexed.class);
            if (indexed != null && indexed.unique()) {
                keys.add(Criteria.where(f.getName()).is(value));
            }
            if (value == null || f.isAnnotationPresent(Id.class)) {
                continue;
            }
            FieldDesc desc = f.getAnnotation(FieldDesc.class);
            if (desc != null && desc.update() == FieldDesc.When.NEVER) {
                update.setOnInsert(f.getName(), value);
            } else {
                update.set(f.getName(), value);
            }
        }
        if (keys.isEmpty()) {
            throw new NoUniqueKeyException(String.format("%s has no field marked @Indexed(unique = true)", persistClass.getName()));
        }
        mongoTemplate.upsert(new Query(and(keys)), update, persistClass, collection);
    }

    @Override
    public List<T> query(Q query) {
        return find(queryOf(query));
    }

    @Override
    public List<T> query(Criteria criteria) {
        return find(new Query(criteria));
    }

    @Override
    public List<T> queryPage(Q query, int pageNo, int pageSize, String... fields) {
        Query q = queryOf(query);
        if (fields != null && fields.length > 0) {
            q.fields().include(fields);
        }
        return find(page(q, pageNo, pageSize));
    }

    @Override
    public List<T> queryPage(Criteria criteria, int pageNo, int pageSize) {
        return find(page(new Query(criteria), pageNo, pageSize));
    }

    @Override
    public long queryCount(Q query) {
        return mongoTemplate.count(queryOf(query), persistClass, collection);
    }

    private List<T> find(Query q) {
        return mongoTemplate.find(q.with(Sort.by(Sort.Direction.DESC, "createTimestamp")), persistClass, collection);
    }

    /** Page 1 starts at the first record. */
    private static Query page(Query q, int pageNo, int pageSize) {
        return q.skip((long) (pageNo - 1) * pageSize).limit(pageSize);
    }

    /**
     * Each non-null field of the query object gives the conditions of the Rules naming it, or else
     * the equality of the same-named field of T. Several conditions are combined with AND, so two
     * bounds on one field both hold.
     */
    private Query queryOf(Q query) {
        List<Field> targets = fieldsOf(persistClass);
        List<Criteria> list = new ArrayList<>();
        for (Field qf : fieldsOf(query.getClass())) {
            Object value = ReflectionUtils.getField(qf, query);
            if (value == null) {
                continue;
            }
            List<Criteria> ruled = new ArrayList<>();
            Field same = null;
            for (Field tf : targets) {
                for (Rule rule : tf.getAnnotationsByType(Rule.class)) {
                    if (rule.field().equals(qf.getName())) {
                        ruled.add(condition(tf.getName(), rule.type(), value));
                    }
                }
                if (tf.getName().equals(qf.getName())) {
                    same = tf;
                }
            }
            if (ruled.isEmpty() && same != null) {
                ruled.add(Criteria.where(same.getName()).is(value));
            }
            list.addAll(ruled);
        }
        Query q = new Query();
        if (!list.isEmpty()) {
            q.addCriteria(and(list));
        }
        return q;
    }

    private static Criteria condition(String field, RuleType type, Object value) {
        switch (type) {
            case LESS_OR_EQUALS:
                return Criteria.where(field).gte(value);
            case GREATER_OR_EQUALS:
                return Criteria.where(field).lte(value);
            default:
                return value instanceof Collection ? Criteria.where(field).in((Collection<?>) value) : Criteria.where(field).is(value);
        }
    }

    private static Criteria and(List<Criteria> list) {
        return list.size() == 1 ? list.get(0) : new Criteria().andOperator(list);
    }

    /** Instance fields of the class and its superclasses, made accessible. */
    private static List<Field> fieldsOf(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        ReflectionUtils.doWithFields(cls, f -> {
            ReflectionUtils.makeAccessible(f);
            fields.add(f);
        }, f -> !Modifier.isStatic(f.getModifiers()));
        return fields;
    }
}
