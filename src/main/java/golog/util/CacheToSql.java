/*
 * Turns a cache write into parameterised SQL on the cache_ops table, so that cache writes can be
 * recorded like data changes. CACHE_OPS_MODEL describes that table, with cache_key as its refid.
 */
package golog.util;

import com.google.common.collect.ImmutableMap;

import golog.core.Model;

import java.util.Collections;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 把缓存写操作表示为对 cache_ops 表的SQL，以便按数据变更记录。
 */
public class CacheToSql {

    /** 缓存操作模型 */
    public static final Model CACHE_OPS_MODEL = Model.of("CacheOps", ImmutableMap.of(
            "cache_key", "refid // 缓存键",
            "cache_value", "// 缓存值",
            "expires", "// 过期时间"), Collections.emptyList(), Collections.emptyMap());

    /**
     * @param key     缓存键。
     * @param value   缓存值，为空时表示删除。
     * @param expires 过期时刻（毫秒），可为空。
     * @return SQL及其参数。
     */
    public static Pair<String, Object[]> of(String key, Object value, Long expires) {
        // A null value means the key is removed, so the write becomes a delete keyed by cache_key
        // alone, and expires is not used.
        if (value == null) {
            return Pair.of("delete from cache_ops where cache_key = ?", new Object[]{key});
        }
        return Pair.of("insert into cache_ops (cache_key, cache_value, expires) values (?, ?, ?)",
                new Object[]{key, value, expires});
    }
}
