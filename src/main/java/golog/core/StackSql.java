/*
 * Records one captured SQL statement with its database, parameters, generated keys, elapsed
 * millis, capture time and the stack at capture. splitMultiStatements turns a multi-statement
 * string into one copy per statement. It finds ';' and '?' with a regex tokenizer that skips
 * quoted text, then gives each copy the parameters whose placeholders fall inside it.
 */
package golog.core;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StackSql {

    private final long sequence;
    private String databaseName;
    private String sql;
    private Object[] parameters;
    private Object[] generatedKeys;
    private StackTraceElement[] fullStackTrace;
    private long timestamp = System.currentTimeMillis();
    private Long mills;

    /**
     * Copies the shared metadata, including the parent's sequence, but leaves sql, parameters and
     * generated keys for the caller to set on each piece.
     */
    StackSql(StackSql parent) {
        this.sequence = parent.sequence;
        this.databaseName = parent.databaseName;
        this.fullStackTrace = parent.fullStackTrace;
        this.timestamp = parent.timestamp;
        this.mills = parent.mills;
    }

    public StackSql(String dbName, String sql, Object[] parameters, Object[] genKeys, Long mills) {
        this.sequence = StackTraceSession.SEQUENCE.getAndIncrement();
        this.databaseName = dbName;
        this.sql = sql;
        this.parameters = parameters;
        this.generatedKeys = genKeys;
        this.mills = mills;
        // Captures the calling thread's stack at construction, so it shows where the statement was
        // reported from.
        this.fullStackTrace = new Throwable().getStackTrace();
    }

    public long getSequence() {
        return sequence;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    public Object[] getGeneratedKeys() {
        return generatedKeys;
    }

    public void setGeneratedKeys(Object[] generatedKeys) {
        this.generatedKeys = generatedKeys;
    }

    public StackTraceElement[] getFullStackTrace() {
        return fullStackTrace;
    }

    public void setFullStackTrace(StackTraceElement[] fullStackTrace) {
        this.fullStackTrace = fullStackTrace;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getMills() {
        return mills;
    }

    public void setMills(Long mills) {
        this.mills = mills;
    }

    @Override
    public String toString() {
        return sql;
    }

    /**
     * 将含有多条语句的sql按分号拆分为多条，并按占位符的位置分配对应的参数。
     */
    public List<StackSql> splitMultiStatements() {
        // Blank SQL yields an empty list.
        if (StringUtils.isBlank(sql)) return Collections.emptyList();
        LinkedHashMap<String, List<Integer>> tokenIndex = tokenize(sql);
        List<Integer> separators = tokenIndex.get(";");
        // With no ';' outside quotes, or one ';' followed only by whitespace, the statement is
        // returned unsplit, e.g. "update t set a=1;" gives a list holding this.
        if (separators == null || (separators.size() == 1 && StringUtils.isBlank(sql.substring(separators.get(0) + 1)))) {
            return ImmutableList.of(this);
        }
        List<Integer> qs = tokenIndex.get("?");
        List<StackSql> list = new ArrayList<>();
        // Appends the SQL length as a final separator so the text after the last ';' forms the
        // last piece.
        separators.add(sql.length());
        int lastSeparatorIndex = -1;
        for (Integer separatorIndex : separators) {
            String subSql = sql.substring(lastSeparatorIndex + 1, separatorIndex);
            if (StringUtils.isNotBlank(subSql)) {
                List<Object> subParams = new ArrayList<>();
                // Parameter i goes to this piece when the i-th '?' offset lies between the two
                // separators. Example: "update a set x=?; update b set y=?" with [1,2] has '?' at
                // 15 and 33 and separators [16,34], so the pieces get [1] and [2]. parameters
                // needs one entry per '?' token, or an index error follows.
                for (int i = 0; qs != null && i < qs.size(); i++) {
                    if (qs.get(i) > lastSeparatorIndex && qs.get(i) < separatorIndex) {
                        subParams.add(parameters[i]);
                    }
                }
                StackSql sub = new StackSql(this);
                sub.sql = subSql + " ;";
                sub.parameters = subParams.toArray();
                // An insert piece on a statement that carries generated keys throws
                // UnsupportedOperationException.
                if (subSql.trim().toLowerCase().startsWith("insert") && generatedKeys != null && generatedKeys.length > 0) {
                    throw new UnsupportedOperationException("暂不支持批量insert语句带有主键的情况");
                }
                list.add(sub);
            }
            // Whitespace-only pieces produce no copy but still advance the start offset.
            lastSeparatorIndex = separatorIndex;
        }
        return list;
    }

    /**
     * Matches double-, single- or backtick-quoted runs (allowing a backslash-escaped quote),
     * words, '?' and ';'. Quoted runs are consumed whole, so a '?' or ';' inside a literal is
     * never counted.
     */
    private static final Pattern SIMPLE_TOKENIZER = Pattern.compile("(\"(\\\\\"|.)*?\"|'(\\\\'|.)*?'|`(\\\\`|.)*?`|\\w+|\\?|;)");

    /**
     * Maps each token text to its start offsets in order, with keys in first-seen order. Words and
     * backtick runs are lowercased, while double- and single-quoted literals keep their case.
     * Example: "a;b;" gives {a:[0], ";":[1,3], b:[2]}.
     */
    static LinkedHashMap<String, List<Integer>> tokenize(String sql) {
        LinkedHashMap<String, List<Integer>> ret = new LinkedHashMap<>();
        Matcher m = SIMPLE_TOKENIZER.matcher(sql);
        while (m.find()) {
            String group = m.group();
            if (!group.startsWith("\"") && !group.startsWith("'")) {
                group = group.toLowerCase();
            }
            ret.compute(group, (k, v) -> {
                if (v == null) {
                    v = new ArrayList<>();
                }
                v.add(m.start());
                return v;
            });
        }
        return ret;
    }

}
