/*
 * Exercises the rule layers the logging jobs depend on, each through its public entry points:
 * configuration loading, method lookup by name, parameter and entity scripts, multi-statement SQL
 * splitting, name normalisation, and turning captured SQL into per-model records. The static
 * greet, colours and suffix methods and the empty handle method exist only as reflection targets.
 * rowsNamedBySql needs a fixed call order: load the configuration, run SQL inside traced, then
 * drain, and only then read the backend.
 */
package golog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import golog.core.GologTask;
import golog.core.Insensitive;
import golog.core.StackNode;
import golog.core.StackSql;
import golog.core.TypedFunction;
import golog.exp.IScript;
import golog.exp.JavaScriptExp;
import golog.exp.ScriptEnv;
import golog.exp.SimpleExp;
import golog.model.DetailLog;
import golog.model.ModelPO;
import golog.model.QueryDTO;
import golog.util.FunctionReference;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The rules the jobs rest on: configuration checks, scripts, method references, statement
 * splitting, names, and how captured SQL names its rows.
 */
class RulesTest extends GologTestBase {

    /**
     * Each row is a YAML text and a fragment its error message must contain; line breaks are
     * written as a literal backslash-n because a CSV value stays on one line.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "detailConf: {dbPrimaryKey: id}|缺少 actionConf 配置",
        "actionConf: {basePackage: ' '}|actionConf.basePackage 不能为空",
        "actionConf: {basePackage: golog}\\nfoo: 1|不能识别的额外配置: foo。",
        "actionConf: {basePackage: golog}\\nUser: {id: refid, dept_id: relation(Dept)}|使用了未定义的关联Model",
        "actionConf: {basePackage: golog}\\nUser: {id: refid, code: refid}|必须有且仅有一个refid字段",
        "actionConf: {basePackage: golog}\\nUser: {id: refid, gender: gender}|转换函数 gender 未定义",
    })
    void badConfigurationIsRefused(String yaml, String message) {
        // The escaped breaks are restored before loading, so multi-key YAML such as the foo row
        // parses as two top-level keys.
        Exception e = assertThrows(RuntimeException.class, () -> load(yaml.replace("\\n", "\n")));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    public static String greet(String name) {
        return "hi " + name;
    }

    public static Map<String, String> colours() {
        return Map.of("r", "red");
    }

    public static String suffix(String value, Integer times) {
        return value + "!".repeat(times);
    }

    @Test
    void functionReferences() throws Exception {
        // The last lambda filters on parameter count, so n -> true accepts any arity.
        List<Method> greet = FunctionReference.listMethods("golog", "RulesTest.greet", n -> true, true);
        // A name relative to the base package and a fully qualified name with an unrelated base
        // package find the same method.
        assertEquals(greet, FunctionReference.listMethods("x", "golog.RulesTest.greet", n -> true, true));
        assertEquals("hi bo", FunctionReference.filterFunctions(greet).get(0).apply("bo"));
        // colours takes no arguments, yet its returned map can serve as a function (key r gives
        // red) and the method itself as a supplier.
        List<Method> colours = FunctionReference.listMethods("golog", "RulesTest.colours", n -> n == 0, true);
        assertEquals("red", FunctionReference.filterFunctions(colours).get(0).apply("r"));
        assertTrue(FunctionReference.filterSuppliers(colours).get(0).get() instanceof Map);
        List<Method> suffix = FunctionReference.listMethods("golog", "RulesTest.suffix", n -> n <= 2, true);
        // partialApplyStr fixes the other argument from the text 2, so applying a gives a plus two
        // exclamation marks.
        assertEquals("a!!", FunctionReference.filterBiFunctions(suffix).get(0).partialApplyStr("2").apply("a"));
        // a bare class lists its public methods, never Object's
        List<Method> all = FunctionReference.listMethods("golog", "RulesTest", n -> n == 0, true);
        assertTrue(all.contains(colours.get(0)) && all.stream().noneMatch(m -> m.getDeclaringClass() == Object.class));
        // An unknown class or an unknown method name gives an empty list, not an exception.
        assertTrue(FunctionReference.listMethods("golog", "NoSuch.method", n -> true, true).isEmpty());
        assertTrue(FunctionReference.listMethods("golog", "RulesTest.nothing", n -> true, true).isEmpty());
        // an annotation's attribute takes the annotation as its input
        List<TypedFunction<Object, ?>> attribute = FunctionReference.filterFunctions(
                FunctionReference.listMethods("golog", "golog.annotation.LogOperation.value", n -> n == 0, true));
        assertTrue(attribute.get(0).getInputType().isAnnotation());
        // The map key 1 is found from the string 1, so the input is converted to the key type
        // before lookup.
        assertEquals("x", TypedFunction.of(Map.of(1, "x")).apply("1"));
    }

    public void handle(Map<String, Object> user, int count) {
    }

    @Test
    void simpleAndJavaScriptExpressions() throws Exception {
        Method method = RulesTest.class.getMethod("handle", Map.class, int.class);
        ScriptEnv env = new ScriptEnv() {
            {
                // Values are positional and match handle(Map user, int count), so scripts can
                // refer to them as user and count.
                params = new Object[]{Map.of("name", "bo", "tags", List.of("a", "b")), 3};
                model = Map.of("level", 2);
                context = Map.of("tenant", "acme");
            }
        };
        env.setMethodPosition("test");
        StackNode node = new StackNode(null);
        ScriptEnv real = ScriptEnv.of("test", method, env.getParams(), node, new GologTask(node));
        assertInstanceOf(SimpleExp.class, IScript.ofParams("$user.tags[1]"));
        // A dollar path keeps only its last segment as the key: tags, holding the element at index
        // 1, which is b.
        assertEquals(Map.of("tags", "b"), IScript.ofParams("$user.tags[1]").eval(real));
        // A bare name is looked up inside the parameter map and returned under that same name.
        assertEquals(Map.of("name", "bo"), IScript.ofParams("name").eval(real));
        assertInstanceOf(JavaScriptExp.class, IScript.ofParams("({label: user.name + count})"));
        // The script result is copied into a HashMap so it compares as a plain map; bo joined with
        // 3 gives bo3.
        assertEquals(Map.of("label", "bo3"), new HashMap<>(IScript.ofParams("({label: user.name + count})").eval(real)));
        assertEquals(Map.of("level", 2), IScript.ofEntity("level").eval(env));
        Object[] returned = new Object[1];
        env.setReturns(v -> returned[0] = v);
        // An operator script reports its value through the returns callback and itself yields an
        // empty map.
        assertEquals(Map.of(), IScript.ofOper("context.tenant").eval(env));
        assertEquals("acme", returned[0]);
        // A script with a syntax error is rejected when it is built, before any eval.
        assertThrows(RuntimeException.class, () -> IScript.ofParams("user.name +"));
        assertNull(JavaScriptExp.isBasicObject(List.of()));
    }

    @Test
    void splittingStatements() {
        // The semicolon and question mark inside the quoted literal are neither a split point nor
        // a placeholder, so the two parameters go to the first and third statements.
        StackSql sql = new StackSql("db", "update a set x = ?; insert into b (s) values (';?'); delete from c where y = ?",
                new Object[]{1, 2}, null, 1L);
        List<StackSql> parts = sql.splitMultiStatements();
        assertEquals(3, parts.size());
        assertEquals(List.of(1), List.of(parts.get(0).getParameters()));
        assertEquals(List.of(2), List.of(parts.get(2).getParameters()));
        StackSql single = new StackSql("db", "delete from c;", null, null, 1L);
        // A trailing semicolon does not create an empty second statement; the original object
        // comes back alone.
        assertEquals(List.of(single), single.splitMultiStatements());
        // Splitting is refused when the fourth constructor argument is set.
        assertThrows(UnsupportedOperationException.class, () -> new StackSql("db", "insert into a values (1); insert into a values (2)",
                null, new Object[]{1L}, 1L).splitMultiStatements());
        // An empty literal '' must not throw off quote tracking, or 2 would not reach the second
        // statement.
        parts = new StackSql("db", "update a set x = '' where y = ?; update b set s = 'z' where t = ?",
                new Object[]{1, 2}, null, 1L).splitMultiStatements();
        assertEquals(List.of(2), List.of(parts.get(1).getParameters()));
    }

    @Test
    void insensitiveNames() {
        // Backticks, the t_ prefix and the DO suffix are dropped and the result lower-cased.
        assertEquals("user", Insensitive.ofModel("`t_userDO`").toString());
        assertEquals(Insensitive.ofField("userName"), Insensitive.ofField("user-name"));
        assertEquals("httpserver", Insensitive.ofField("HTTPServer").toString());
        assertEquals("UserName", Insensitive.ofField("user_name").convert(com.google.common.base.CaseFormat.UPPER_CAMEL));
        // Leading and doubled underscores are ignored; the first letters of user and name give un.
        assertEquals("un", Insensitive.ofField("_user__name").shorten());
        Map<String, Object> entity = new HashMap<>();
        entity.put("model_id", null);
        entity.put("nothing", 1);
        // The null value survives the rename to modelId, while the key nothing is dropped.
        assertEquals(java.util.Collections.singletonMap("modelId", null), Insensitive.convertEntity(entity, DetailLog.class));
    }

    @Test
    void rowsNamedBySql() throws Exception {
        // t_audit is added to the configuration's ingoredTables list, so its insert at the end of
        // the trace should produce no Audit record.
        load(JobsTest.YAML.replace("dbPrimaryKey: id", "dbPrimaryKey: id\n  ingoredTables: [t_audit]"));
        traced(JobsTest.UserDao.class, "save", new Object[]{JobsTest.ALICE}, () -> {
            // Three rows, two bound through placeholders and one written as literals.
            sql("insert into t_user (id, user_name, gender) values (?, ?, ?), (?, ?, ?), (3, 'cy', 1)", 1L, "ann", 1, 2L, "ben", 1);
            sql("update t_user set gender = ? where user_name = 'ben'", 2);
            sql("delete from t_user where id in (?, ?)", 1L, 3L);
            // Text that is not SQL must not stop the rows around it from being recorded.
            sql("this is not sql");
            return sql("insert into t_audit (id, what) values (?, ?)", 9L, "x");
        });
        drain();
        // The update names its row only by user_name, yet the change lands on User:2.
        assertEquals(2, backend.getModelEntity("User", "User:2").getEntity().get("gender"));
        ModelPO ann = backend.getModelEntity("User", "User:1");
        // Deleted rows stay stored with their values removed but their index kept, the hash of
        // user_name=ann.
        assertNull(ann.getEntity().get("user_name"));
        assertEquals(List.of(("user_name=ann").hashCode()), ann.getModelIndex());
        assertNull(backend.getModelEntity("Audit", "Audit:9"));
        List<DetailLog> details = backend.queryLogsPage(new QueryDTO()).getLeft();
        assertEquals(6, details.size());
    }
}
