/*
 * Handles one call-tree node at a time. Each captured SQL is split into single statements, each is
 * parsed with JSqlParser, and the rows it changes are named by model id. An INSERT names them by
 * its refid column or generated key; an UPDATE or DELETE by the refid or unique-field conditions
 * of its WHERE. For each row, record reads the stored entity, keeps only the changed fields and
 * builds localized notes. It then upserts the merged entity and appends the model log through the
 * current backend, hands the detail log to LogDistributor, and adds both logs to the node. It also
 * copies the model's context fields into the node's context.
 */
package golog.core.task;

import golog.annotation.StackTrace;
import golog.core.FieldDescKeyword;
import golog.core.GologTask;
import golog.core.I18n;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.ModelField;
import golog.core.StackNode;
import golog.core.StackSql;
import golog.model.DetailLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.plugin.IBackend;
import golog.plugin.LogDistributor;
import golog.util.LinearIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the SQL writes captured on a node into model logs, detail logs and stored model entities.
 * Each statement is handled on its own: one that cannot be parsed or whose rows cannot be named is
 * logged and skipped, and the rest of the chain always runs.
 */
public class DetailLogHandler extends AbstractTaskHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DetailLogHandler.class);

    @Override
    public void handle(StackNode node, GologTask task) {
        for (StackSql sql : node.getSqls()) {
            List<StackSql> parts;
            try {
                // If one captured SQL cannot be split, only that SQL is skipped; the other SQLs of
                // the node still run.
                parts = sql.splitMultiStatements();
            } catch (UnsupportedOperationException e) {
                LOGGER.warn(String.format("%s，已跳过: %s", e.getMessage(), sql.getSql()));
                continue;
            }
            for (StackSql part : parts) {
                // Each statement has its own try, so a failure in one does not stop the later
                // statements of the same SQL.
                try {
                    handleStatement(node, task, part);
                } catch (RuntimeException e) {
                    LOGGER.error(String.format("处理SQL %s 的数据变更时报错", part.getSql()), e);
                }
            }
        }
        // Called after every statement has been tried, even if all of them failed.
        getNextHandler().handle(node, task);
    }

    /**
     * Parses one statement and records each row it changes. A row is a modelId with the written
     * fields, or with null fields for a DELETE.
     */
    private void handleStatement(StackNode node, GologTask task, StackSql part) {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(part.getSql());
        } catch (JSQLParserException e) {
            // The parser's message lists every expected token; its first line is enough here.
            LOGGER.warn(String.format("无法解析SQL，已跳过: %s (%s)", part.getSql(), StringUtils.substringBefore(e.getMessage(), "\n")));
            return;
        }
        // null for any other statement type, such as a SELECT, which is then skipped.
        Table table = statement instanceof Insert ? ((Insert) statement).getTable()
                : statement instanceof Update ? ((Update) statement).getTable()
                : statement instanceof Delete ? ((Delete) statement).getTable() : null;
        if (table == null) {
            LOGGER.warn(String.format("不是INSERT/UPDATE/DELETE语句，已跳过: %s", part.getSql()));
            return;
        }
        Insensitive tableName = Insensitive.ofModel(table.getName());
        // Both sides go through Insensitive.ofModel, so the comparison follows the same rules that
        // lookupModel receives.
        if (task.getConfig().getIngoredTables().stream().map(Insensitive::ofModel).anyMatch(tableName::equals)) {
            return;
        }
        Model model = task.getConfig().lookupModel(tableName);
        Object[] params = part.getParameters();
        List<Pair<String, Map<Insensitive, Object>>> rows = new ArrayList<>();
        if (statement instanceof Insert) {
            Insert insert = (Insert) statement;
            // For example, INSERT INTO t VALUES (...) has no column list, and there is then no way
            // to pair values with fields.
            if (insert.getColumns() == null || insert.getValues() == null) {
                LOGGER.warn(String.format("INSERT语句未列出字段或值，已跳过: %s", part.getSql()));
                return;
            }
            List<List<Expression>> values = rowsOf(insert.getValues().getExpressions());
            Object[] keys = part.getGeneratedKeys();
            // Example: columns user_name, gender, dept_id with values (?, ?, ?) and params {alice,
            // 1, 7} give user_name=alice, gender=1, dept_id=7. If that row has no refid value,
            // keys {101L} supply 101 and the row becomes Model:101. Row r takes keys[r].
            for (int r = 0; r < values.size(); r++) {
                Map<Insensitive, Object> entity = new LinkedHashMap<>();
                for (int c = 0; c < insert.getColumns().size(); c++) {
                    entity.put(fieldOf(insert.getColumns().get(c)), valueOf(values.get(r).get(c), params));
                }
                // Without a refid column the generated key names the row, and becomes its refid field.
                if (entity.get(model.getRefidField()) == null && keys != null && r < keys.length && keys[r] != null) {
                    entity.put(model.getRefidField(), keys[r]);
                }
                // Only this row is dropped; the other rows of a multi-row INSERT are still
                // recorded.
                if (entity.get(model.getRefidField()) == null) {
                    LOGGER.warn(String.format("无法确定第 %d 行的refid，已跳过: %s", r + 1, part.getSql()));
                    continue;
                }
                rows.add(Pair.of(model.getName() + ":" + entity.get(model.getRefidField()), entity));
            }
        } else {
            // Stays null for a DELETE, which record reads as resetting every stored field.
            Map<Insensitive, Object> entity = null;
            if (statement instanceof Update) {
                entity = new LinkedHashMap<>();
                for (UpdateSet set : ((Update) statement).getUpdateSets()) {
                    // Columns and values pair by position, up to the shorter of the two lists.
                    for (int i = 0; i < set.getColumns().size() && i < set.getValues().size(); i++) {
                        entity.put(fieldOf(set.getColumns().get(i)), valueOf(set.getValues().get(i), params));
                    }
                }
            }
            Expression where = statement instanceof Update ? ((Update) statement).getWhere() : ((Delete) statement).getWhere();
            // Every id the WHERE names shares one field map. For example, WHERE id IN (1, 2) gives
            // two rows with the same SET fields.
            for (String modelId : modelIdsOf(where, model, params)) {
                rows.add(Pair.of(modelId, entity));
            }
            // Empty when there is no WHERE, no usable refid condition, and no stored entity found
            // by unique fields.
            if (rows.isEmpty()) {
                LOGGER.warn(String.format("无法通过refid或唯一字段确定变更的 %s，已跳过: %s", model.getName(), part.getSql()));
            }
        }
        for (Pair<String, Map<Insensitive, Object>> row : rows) {
            try {
                // Each row has its own try, so one failing row does not stop the others.
                record(node, task, part, model, row.getKey(), row.getValue());
            } catch (RuntimeException e) {
                LOGGER.error(String.format("记录 %s 的数据变更时报错, SQL: %s", row.getKey(), part.getSql()), e);
            }
        }
    }

    /**
     * The rows of VALUES: one parenthesed list is a single row, otherwise each element is a row.
     */
    private static List<List<Expression>> rowsOf(ExpressionList<?> values) {
        List<List<Expression>> rows = new ArrayList<>();
        if (values instanceof ParenthesedExpressionList) {
            rows.add(new ArrayList<>(values));
            return rows;
        }
        // Each element of a non-parenthesed list is its own row: its inner list, or a one-value
        // row with any surrounding Parenthesis removed.
        for (Expression row : values) {
            rows.add(row instanceof ExpressionList ? new ArrayList<>((ExpressionList<?>) row)
                    : Collections.singletonList(row instanceof Parenthesis ? ((Parenthesis) row).getExpression() : row));
        }
        return rows;
    }

    /**
     * The rows a WHERE names by refid ({@code refid = v} or {@code refid IN (...)}, possibly AND-ed
     * with other conditions), else the one stored entity its {@code col = v} conditions find by the
     * model's unique fields.
     */
    private static List<String> modelIdsOf(Expression where, Model model, Object[] params) {
        List<Object> refids = new ArrayList<>();
        Map<Insensitive, Object> conditions = new LinkedHashMap<>();
        collectConditions(where, model.getRefidField(), params, refids, conditions);
        List<String> modelIds = new ArrayList<>();
        // Refid conditions take priority; the other conditions are only used when no refid was
        // found.
        if (!refids.isEmpty()) {
            refids.forEach(refid -> modelIds.add(model.getName() + ":" + refid));
            return modelIds;
        }
        // Without a backend, or when no unique field is among the conditions, the result is empty.
        // The lookup passes all collected conditions, not just the unique ones, and gives at most
        // one id.
        IBackend backend = IBackend.Helper.current();
        if (backend != null && model.getUniqueFields().stream().anyMatch(conditions::containsKey)) {
            ModelPO found = backend.getModelEntity(conditions, model);
            if (found != null) {
                modelIds.add(found.getModelId());
            }
        }
        return modelIds;
    }

    /**
     * Only AND and parentheses are walked. OR, NOT and other comparisons are ignored, so id = 1 OR
     * id = 2 gives no refids. id = 1 AND id = 2 gives refids [1, 2], while conditions keeps only
     * the later value.
     */
    private static void collectConditions(Expression where, Insensitive refidField, Object[] params,
                                          List<Object> refids, Map<Insensitive, Object> conditions) {
        if (where instanceof AndExpression) {
            collectConditions(((AndExpression) where).getLeftExpression(), refidField, params, refids, conditions);
            collectConditions(((AndExpression) where).getRightExpression(), refidField, params, refids, conditions);
        } else if (where instanceof Parenthesis) {
            collectConditions(((Parenthesis) where).getExpression(), refidField, params, refids, conditions);
        } else if (where instanceof EqualsTo && ((EqualsTo) where).getLeftExpression() instanceof Column) {
            Insensitive field = fieldOf((Column) ((EqualsTo) where).getLeftExpression());
            Object value = valueOf(((EqualsTo) where).getRightExpression(), params);
            conditions.put(field, value);
            // A null refid value, such as id = NULL, is kept as a condition but names no row.
            if (field.equals(refidField) && value != null) {
                refids.add(value);
            }
        } else if (where instanceof InExpression && !((InExpression) where).isNot()
                && ((InExpression) where).getLeftExpression() instanceof Column
                && ((InExpression) where).getRightExpression() instanceof ExpressionList
                && fieldOf((Column) ((InExpression) where).getLeftExpression()).equals(refidField)) {
            // Each listed value becomes a refid, with ? bound through valueOf.
            for (Expression e : (ExpressionList<?>) ((InExpression) where).getRightExpression()) {
                refids.add(valueOf(e, params));
            }
        }
    }

    /**
     * Compares prev with the row, writes the logs and the merged entity, and fills the node's
     * context from the model's context fields. A null entity is a DELETE.
     */
    private static void record(StackNode node, GologTask task, StackSql part, Model model, String modelId,
                               Map<Insensitive, Object> entity) {
        IBackend backend = IBackend.Helper.current();
        ModelPO stored = backend != null ? backend.getModelEntity(model.getName(), modelId) : null;
        // A copy, so later edits do not change the object the backend returned. With nothing
        // stored, prev is empty and every written field counts as new.
        Map<String, Object> prev = stored != null && stored.getEntity() != null
                ? new LinkedHashMap<>(stored.getEntity()) : new LinkedHashMap<>();
        // Only the fields whose value changed; a DELETE resets every field that had a value.
        Map<String, Object> curr = new LinkedHashMap<>();
        if (entity == null) {
            // Example: prev {gender=2, user_name=alice} gives curr {gender=null, user_name=null},
            // and merged ends up empty.
            prev.forEach((k, v) -> {
                if (v != null) {
                    curr.put(k, null);
                }
            });
        } else {
            entity.forEach((k, v) -> {
                // Keys are compared as field text. With prev gender=1, an UPDATE setting gender=2
                // gives curr {gender=2}. A stored Long 1 against a written Integer 1 is not a
                // change.
                if (!sameValue(prev.get(k.toString()), v)) {
                    curr.put(k.toString(), v);
                }
            });
        }
        // Fields reset to null are dropped from the stored entity.
        Map<String, Object> merged = new LinkedHashMap<>(prev);
        // Example: prev {gender=1, dept_id=7} with curr {gender=null} merges to {dept_id=7}.
        merged.putAll(curr);
        merged.values().removeIf(Objects::isNull);

        Locale locale = task.getLocale();
        // The same name is used for the action note and for every entry of operations.
        String method = node.getMethod() != null ? node.getMethod().getName() : "untracked";
        List<String> notes = new ArrayList<>();
        // The action note comes first, so notes has one entry more than the logged fields, and
        // operations holds one copy of the method for each note.
        notes.add(I18n.detailAction(locale, I18n.camel(method)));
        curr.forEach((k, v) -> {
            ModelField field = model.getFields() != null ? model.getFields().get(Insensitive.ofField(k)) : null;
            // A field the model does not list, or one marked ingore, gets no note but stays in
            // curr and merged.
            if (field == null || field.getKeywords().contains(FieldDescKeyword.ingore)) {
                return;
            }
            Object old = prev.get(k);
            // A null new value gives a delete note, a null old value gives an insert note, and
            // otherwise an update note shows both. For example, gender 1 to 2 shows both values
            // after display.
            notes.add(v == null ? I18n.detailDelete(locale, model, field, display(locale, field, old))
                    : old == null ? I18n.detailInsert(locale, model, field, display(locale, field, v))
                    : I18n.detailUpdate(locale, model, field, display(locale, field, old), display(locale, field, v)));
        });
        DetailLog detailLog = new DetailLog();
        detailLog.setUuid(task.getUuid());
        detailLog.setModelName(model.getName());
        detailLog.setModelId(modelId);
        detailLog.setNotes(notes);
        detailLog.setOperations(new ArrayList<>(Collections.nCopies(notes.size(), method)));
        // The stack trace is added only when the method's declaring class carries @StackTrace.
        if (node.getMethod() != null && node.getMethod().getDeclaringClass().isAnnotationPresent(StackTrace.class)) {
            detailLog.setStackTrace(node.fetchStackTrace(part.getFullStackTrace()));
        }

        // Read from merged, so an unchanged field still fills its alias. A field that is absent
        // puts null.
        model.getContextFields().forEach((field, alias) -> node.contextPut(alias, merged.get(field.toString())));

        ModelLog modelLog = new ModelLog();
        modelLog.setUuid(task.getUuid());
        modelLog.setModelName(model.getName());
        modelLog.setModelId(modelId);
        modelLog.setPrev(prev);
        modelLog.setCurr(curr);
        List<String> relationNames = new ArrayList<>();
        List<String> relationIds = new ArrayList<>();
        // Only fields with a value count. A field holding 7 that relates to model M adds the name
        // M and the id M:7.
        model.getRelationModelFields().forEach((field, relModel) -> {
            Object value = merged.get(field.toString());
            if (value != null) {
                relationNames.add(relModel.sensitive());
                relationIds.add(relModel.sensitive() + ":" + value);
            }
        });
        modelLog.setRelationNames(relationNames);
        modelLog.setRelationIds(relationIds);
        modelLog.setDetailLog(detailLog);
        modelLog.setContext(node.contextMap());
        modelLog.indexContext();

        ModelPO modelPO = new ModelPO();
        modelPO.setModelName(model.getName());
        modelPO.setModelId(modelId);
        modelPO.setEntity(merged);
        // A DELETE leaves merged empty, so the stored index is reused instead of being computed
        // from nothing.
        if (entity == null && stored != null) {
            modelPO.setModelIndex(stored.getModelIndex());
        } else {
            List<Integer> modelIndex = new ArrayList<>();
            // One hash per unique field; a field whose hash comes back null is left out.
            for (Insensitive uk : model.getUniqueFields()) {
                Integer hash = LinearIndexer.hash(uk.toString(), merged.get(uk.toString()));
                if (hash != null) {
                    modelIndex.add(hash);
                }
            }
            modelPO.setModelIndex(modelIndex);
        }

        // Without a backend nothing is stored, but the detail log is still sent and both logs are
        // still added to the node.
        if (backend != null) {
            backend.upsertModelEntity(modelPO);
            backend.appendModelLog(modelLog);
        }
        // Listeners get this single statement, not the whole multi-statement SQL.
        LogDistributor.sendDetail(detailLog, modelPO, part);
        node.getModelLogs().add(modelLog);
        node.getDetailLogs().add(detailLog);
    }

    private static Insensitive fieldOf(Column column) {
        // Backticks are removed, so `user_name` and user_name name the same field.
        return Insensitive.ofField(StringUtils.remove(column.getColumnName(), '`'));
    }

    /**
     * A {@code ?} takes the parameter of its position: the parser numbers them 1, 2, ... in the
     * order they appear in the text.
     */
    private static Object valueOf(Expression e, Object[] params) {
        if (e instanceof JdbcParameter) {
            // Example: update t set gender = ? where id = ? with params {2, 101L} binds the first
            // ? to 2 and the second to 101L.
            return params[((JdbcParameter) e).getIndex() - 1];
        } else if (e instanceof LongValue) {
            return ((LongValue) e).getValue();
        } else if (e instanceof DoubleValue) {
            return ((DoubleValue) e).getValue();
        } else if (e instanceof StringValue) {
            return ((StringValue) e).getNotExcapedValue();
        } else if (e instanceof NullValue) {
            return null;
        }
        // Any other expression, such as a function call or a column, is kept as its SQL text.
        return e.toString();
    }

    /**
     * Values read back from storage may change type (an Integer may come back as a Long), so
     * non-null values that differ are also compared as text.
     */
    private static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            // Two nulls count as the same value; a null never matches a non-null value.
            return a == b;
        }
        // Example: Integer 7 and Long 7 fail equals, but both print as "7", so they count as the
        // same value.
        return a.equals(b) || String.valueOf(a).equals(String.valueOf(b));
    }

    /**
     * The text of a value in a note: through the field's convertor, dates formatted for the locale.
     */
    private static String display(Locale locale, ModelField field, Object value) {
        if (value == null) {
            return null;
        }
        // The convertor runs first; a Date it returns is then formatted for the locale.
        Object shown = field.getConvertor() != null ? field.getConvertor().apply(value) : value;
        return shown instanceof Date ? I18n.date(locale, (Date) shown) : String.valueOf(shown);
    }
}
