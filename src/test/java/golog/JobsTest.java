/*
 * Drives the library end to end without a web container. Each test loads the YAML model config,
 * replays the interceptor hooks for the nested controller and DAO classes, and feeds in SQL,
 * cache, helper and async events. It then drains the background thread and checks what
 * MongorBackend stored. The config maps table t_user to model User, with a refid, a unique user
 * name, a gender converted through a value table, and a dept relation put into the context as
 * deptId. Tests that look an action up by uuid fix UuidPlugin.Helper.PLUGIN to a constant text.
 */
package golog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import golog.annotation.HardcodeContext;
import golog.annotation.LogOperation;
import golog.annotation.ModelContext;
import golog.annotation.ParameterContext;
import golog.annotation.SessionContext;
import golog.annotation.StackTrace;
import golog.config.RuntimeConfig;
import golog.core.I18n;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.ModelField;
import golog.core.Siren;
import golog.core.StackSql;
import golog.core.StackTraceSession;
import golog.model.ActionLog;
import golog.model.DetailLog;
import golog.model.HelperData;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.model.OperationLog;
import golog.model.QueryDTO;
import golog.model.StackLog;
import golog.plugin.I18nLogPlugin;
import golog.plugin.IDetailLogListener;
import golog.plugin.LogDistributor;
import golog.plugin.UuidPlugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * One test a job of the library, through StackTraceSession's hooks and a MongorBackend.
 */
class JobsTest extends GologTestBase {

    /**
     * basePackage golog lets sessionSupplier name the method as JobsTest.session, and
     * configureFromYaml checks that the session object equals its map. valueConvertors maps gender
     * 1 to male and 2 to female, the words that the detail notes later show.
     */
    static final String YAML = """
            actionConf:
              basePackage: golog
              sessionSupplier: JobsTest.session
            detailConf:
              dbPrimaryKey: id
              valueConvertors:
                gender: {1: male, 2: female}
            User:
              id: refid
              user_name: unique // 用户名
              gender: gender // 性别
              dept_id: relation(Dept) context(deptId) // 部门
            Dept:
              id: refid
              name: _ // 部门名称
            """;

    public static Map<String, Object> session() {
        return Map.of("userId", 42, "tenant", "acme");
    }

    @RestController
    public static class UserController {
        /**
         * operationLogs expects the note "新建用户 alice", built from the argument's user name.
         * contextOfLogs finds the parameter user name, the session tenant, module user, level 3
         * from the json text, and /users from PostMapping's value attribute in this call's
         * context.
         */
        @LogOperation(value = "新建用户 {0}", args = "user.userName", distinct = false)
        @ParameterContext("user.userName")
        @SessionContext("tenant")
        @HardcodeContext(k = "module", v = "user", json = "{\"level\": 3}", lookup = PostMapping.class)
        @PostMapping("/users")
        public String create(Map<String, Object> user) {
            return null;
        }

        /**
         * Two operation logs on one method. The first is limited to model User and gives one log,
         * with field detail notes, for the changed user. The second has no details and fills
         * {deptId} from the context, as operationLogs checks.
         */
        @LogOperation(value = "修改用户 {0}", args = "curr.userName", models = "User")
        @LogOperation(value = "部门 {deptId}", distinct = false, details = false)
        public String update(Map<String, Object> user) {
            return null;
        }

        /**
         * contextOfLogs expects the stored User named by userId to put its userName into this
         * action's context. That userId comes from the nested load call.
         */
        @ModelContext(value = "User:userId", fields = "userName")
        public String show(Long userId) {
            return null;
        }
    }

    /**
     * DAO whose calls the tests nest under controller calls; dataChangeLogs finds UserDao.save in
     * the stored stack trace and save as the operation.
     */
    @StackTrace
    public static class UserDao {
        public void save(Map<String, Object> user) {
        }

        @ParameterContext("userId")
        public void load(Long userId) {
        }
    }

    /**
     * Immutable argument map; the stored controller request is compared to it with equals.
     */
    static final Map<String, Object> ALICE = Map.of("userName", "alice");

    /** A controller call whose DAO inserts user 5, as the interceptor reports it. */
    static void createAlice() throws Exception {
        // Nested the way an interceptor would see it: create wraps save, which inserts user 5 with
        // gender 1 and dept 7. Later steps rely on User:5 existing and on deptId 7 being in the
        // context.
        traced(UserController.class, "create", new Object[]{ALICE}, () -> traced(UserDao.class, "save", new Object[]{ALICE},
                () -> sql("insert into t_user (id, user_name, gender, dept_id) values (?, ?, ?, ?)", 5L, "alice", 1, 7)));
    }

    static ActionLog action() {
        // First action on the first page; it is used only where a single action has been stored.
        return backend.queryActionsByPage(new QueryDTO()).getLeft().get(0);
    }

    /**
     * Looks an action up by uuid, which the tests fix through UuidPlugin.Helper.PLUGIN.
     */
    static ActionLog actionOf(String uuid) {
        QueryDTO query = new QueryDTO();
        query.setUuid(uuid);
        return backend.queryList(query, ActionLog.class).get(0);
    }

    @Test
    void configureFromYaml() throws Exception {
        // The appended line enable: false turns the global ENABLE flag off when the file loads;
        // the base resets the flag before the next test.
        RuntimeConfig config = load(YAML + "enable: false\n");
        assertSame(config, RuntimeConfig.current());
        assertTrue(!RuntimeConfig.ENABLE);
        assertEquals("golog", config.getBasePackage());
        assertEquals(Map.of("userId", 42, "tenant", "acme"), config.getSessionObject());
        // The table name t_user finds model User, and ofField("userName") matches the YAML column
        // user_name.
        Model user = config.lookupModel(Insensitive.ofModel("t_user"));
        assertEquals("User", user.getName());
        assertEquals(Insensitive.ofField("id"), user.getRefidField());
        assertTrue(user.getUniqueFields().contains(Insensitive.ofField("userName")));
        assertEquals("deptId", user.getContextFields().get(Insensitive.ofField("dept_id")));
        // relation(Dept) records Dept as the related model of dept_id, held as an Insensitive key.
        assertEquals(Insensitive.ofField("Dept"), user.getRelationModelFields().get(Insensitive.ofField("dept_id")));
        ModelField gender = user.getFields().get(Insensitive.ofField("gender"));
        assertEquals("性别", gender.getExplain());
        // The convertor applies the gender table from valueConvertors, so 2 becomes female.
        assertEquals("female", gender.getConvertor().apply(2));
    }

    @Test
    void actionAndStackLogsOfARequest() throws Exception {
        load(YAML);
        createAlice();
        drain();
        // createAlice leaves one action for the outer controller call, with the argument map as
        // its request and no exception.
        ActionLog action = action();
        assertEquals("UserController", action.getController());
        assertEquals("create", action.getOperation());
        assertEquals(ALICE, action.getControllerRequest());
        assertNull(action.getExceptionType());
        assertNotNull(action.getMills());
        List<StackLog> stacks = backend.queryList(new QueryDTO(), StackLog.class);
        // Both the controller method and the DAO method leave a stack log; they are sorted because
        // the stored order is not asserted.
        assertEquals(List.of("create", "save"), stacks.stream().map(StackLog::getMethodName).sorted().toList());
        // A request that throws keeps its action and invoke logs, but none of its data
        UuidPlugin.Helper.PLUGIN = () -> "failed";
        HelperData hint = new HelperData();
        hint.setApiName("refund");
        // The body inserts user 8 and reports a helper call, then throws; traced passes the
        // exception on to assertThrows.
        assertThrows(IllegalStateException.class, () -> traced(UserController.class, "create", new Object[]{ALICE}, () -> {
            sql("insert into t_user (id, user_name) values (?, ?)", 8L, "dave");
            StackTraceSession.onHelperHint(hint);
            throw new IllegalStateException("refund service down");
        }));
        UuidPlugin.Helper.PLUGIN = null;
        drain();
        ActionLog failed = actionOf("failed");
        assertEquals(IllegalStateException.class.getName(), failed.getExceptionType());
        assertEquals("refund service down", failed.getExceptionMessage());
        assertTrue(backend.queryList(new QueryDTO(), InvokeLog.class).stream().anyMatch(l -> "refund".equals(l.getApi())));
        // One detail log in all, from the create insert; the failed request's insert of user 8
        // left neither a detail log nor a stored entity.
        assertEquals(1, backend.queryLogsPage(new QueryDTO()).getRight());
        assertNull(backend.getModelEntity("User", "User:8"));
    }

    @Test
    void operationLogs() throws Exception {
        load(YAML);
        createAlice();
        Map<String, Object> bob = Map.of("userName", "bob");
        // One call both renames user 5 and inserts dept 7. The first LogOperation is limited to
        // User, so the dept insert gives it no log.
        traced(UserController.class, "update", new Object[]{bob}, () -> {
            sql("update t_user set user_name = ? where id = ?", "bob", 5L);
            return sql("insert into t_dept (id, name) values (?, ?)", 7, "R&D");
        });
        drain();
        List<OperationLog> ops = backend.queryOperationsByPage(new QueryDTO()).getLeft();
        Map<String, OperationLog> byNote = new HashMap<>();
        ops.forEach(op -> byNote.put(op.getNotes().get(0), op));
        // Three logs: the create note plus one for each LogOperation on update. The message lists
        // the notes found if the count is off.
        assertEquals(3, ops.size(), byNote.keySet().toString());
        assertTrue(byNote.containsKey("新建用户 alice"));
        // distinct: one log for the changed User only (models filter), with its detail notes
        OperationLog update = byNote.get("修改用户 bob");
        assertEquals("User:5", update.getModelId());
        // The notes are the message, the action line, and one line for each changed field, naming
        // the field by its YAML explanation 用户名.
        assertEquals(List.of("修改用户 bob", "进行如下操作: update", "字段 用户名 由 alice 变为 bob"), update.getNotes());
        assertEquals(List.of("update", "update", "update"), update.getOperations());
        // {name} placeholders are scripts over the context: deptId comes from the model's context field
        assertTrue(byNote.containsKey("部门 7"), byNote.keySet().toString());
    }

    @Test
    void dataChangeLogs() throws Exception {
        load(YAML);
        List<String> heard = new ArrayList<>();
        // A Spring context holding LogDistributor and a listener bean. The assert after the
        // context closes expects one listener call, carrying the model id, per data change.
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
            spring.registerBean(LogDistributor.class);
            spring.registerBean(IDetailLogListener.class, () -> new IDetailLogListener() {
                public void receive(DetailLog log, ModelPO entity, StackSql sql) {
                    heard.add(entity.getModelId());
                }

                public void onException(Exception e) {
                }
            });
            spring.refresh();
            traced(UserDao.class, "save", new Object[]{ALICE}, () -> {
                // An insert without an id, whose fourth argument 9L holds the generated key; each
                // heard id is User:9.
                StackTraceSession.onSqlUpdate("db", "insert into t_user (user_name, gender) values (?, ?)",
                        new Object[]{"alice", 1}, new Object[]{9L}, 1L);
                // One string holds two statements separated by ';'. The update takes gender 2 and
                // id 9 and the delete takes id 9, so there are three changes with the insert.
                return sql("update t_user set gender = ? where id = ?; delete from t_user where id = ?", 2, 9L, 9L);
            });
            drain();
        }
        assertEquals(List.of("User:9", "User:9", "User:9"), heard);
        List<DetailLog> details = backend.queryLogsPage(new QueryDTO()).getLeft();
        assertEquals(3, details.size());
        // The update's log is the one with two notes: the action line and the gender change, with
        // both values converted through the gender table.
        DetailLog update = details.stream().filter(d -> d.getNotes().size() == 2).findFirst().get();
        assertEquals(List.of("进行如下操作: save", "字段 性别 由 male 变为 female"), update.getNotes());
        assertEquals(List.of("save", "save"), update.getOperations());
        assertTrue(update.getStackTrace().contains("golog.JobsTest$UserDao.save"), update.getStackTrace().toString());
        // The model log for the update holds only the changed field in curr and its old value in
        // prev.
        ModelLog updated = backend.queryList(new QueryDTO(), ModelLog.class).stream()
                .filter(m -> Map.of("gender", 2).equals(m.getCurr())).findFirst().get();
        assertEquals(1, updated.getPrev().get("gender"));
        // User:9 is still found after the delete, with no user_name value.
        ModelPO stored = backend.getModelEntity("User", "User:9");
        assertNull(stored.getEntity().get("user_name"));
    }

    @Test
    void contextOfLogs() throws Exception {
        load(YAML);
        // Each request gets its own fixed uuid so that both actions can be fetched.
        UuidPlugin.Helper.PLUGIN = () -> "create";
        createAlice();
        UuidPlugin.Helper.PLUGIN = () -> "show";
        traced(UserController.class, "show", new Object[]{5L}, () -> traced(UserDao.class, "load", new Object[]{5L},
                () -> sql("update t_user set gender = ? where id = ?", 2, 5L)));
        drain();
        ActionLog action = actionOf("create");
        // The create context gathers the parameter, session, hardcoded and PostMapping values,
        // plus deptId from the inserted row's context field.
        Map<String, Object> create = action.getContext();
        assertEquals("alice", create.get("userName"));
        assertEquals("acme", create.get("tenant"));
        assertEquals("user", create.get("module"));
        assertEquals(3, create.get("level"));
        assertEquals("/users", create.get("value"));
        assertEquals(7, create.get("deptId"));
        // The context index holds the hash of the text user_name=alice.
        assertTrue(action.getContextIndex().contains(("user_name=alice").hashCode()));
        // ModelContext reads the stored entity named by the userId its child put into the context
        assertEquals("alice", actionOf("show").getContext().get("userName"));
    }

    @Test
    void cacheWrites() throws Exception {
        load(YAML);
        traced(UserDao.class, "save", new Object[]{ALICE}, () -> {
            // A one-minute expiry on key user:5. It is stored as CacheOps:user:5, with expires in
            // epoch milliseconds and later than now.
            StackTraceSession.onCacheOps("user:5", "alice", 1L, TimeUnit.MINUTES);
            return null;
        });
        drain();
        ModelPO cached = backend.getModelEntity("CacheOps", "CacheOps:user:5");
        assertEquals("alice", cached.getEntity().get("cache_value"));
        assertTrue(((Number) cached.getEntity().get("expires")).longValue() > System.currentTimeMillis());
    }

    @Test
    void externalCalls() throws Exception {
        load(YAML);
        HelperData hint = new HelperData();
        hint.setApiType("http");
        hint.setApiName("sms/send");
        hint.setMills(3L);
        hint.setRequests(new Object[]{Map.of("phone", 13800138000L, "text", "hello")});
        hint.setResponse("ok");
        traced(UserDao.class, "save", new Object[]{ALICE}, () -> {
            StackTraceSession.onHelperHint(hint);
            return null;
        });
        drain();
        // The invoke log's service is the enclosing traced class, UserDao.
        InvokeLog log = backend.queryList(new QueryDTO(), InvokeLog.class).stream()
                .filter(l -> "sms/send".equals(l.getApi())).findFirst().get();
        assertEquals("UserDao", log.getService());
        assertEquals("ok", log.getResponse());
        // The index holds the request map's number and text plus the response, all as strings;
        // they are sorted because map order is not fixed.
        assertEquals(List.of("13800138000", "hello", "ok"), log.getIndex().stream().sorted().toList());
    }

    @Test
    void asyncWorkJoinsTheRequest() throws Exception {
        load(YAML);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        traced(UserController.class, "create", new Object[]{ALICE}, () -> {
            // acquireAsyncObj inside the request hands a Siren to the worker. exploitAsyncObj
            // links the worker thread to the request, and releaseAsyncObj in finally unlinks it
            // even if the call throws.
            Siren siren = StackTraceSession.acquireAsyncObj();
            worker.submit(() -> {
                StackTraceSession.exploitAsyncObj(siren);
                try {
                    return traced(UserDao.class, "save", new Object[]{ALICE}, () -> sql("insert into t_user (id, user_name) values (?, ?)", 6L, "carol"));
                } finally {
                    StackTraceSession.releaseAsyncObj(siren);
                }
            }).get();
            return "ok";
        });
        // No drain here; await polls until the action appears, and then until the worker's insert
        // has stored User:6.
        ActionLog action = await(() -> backend.queryActionsByPage(new QueryDTO()).getLeft()).get(0);
        assertEquals("create", action.getOperation());
        assertNotNull(await(() -> backend.getModelEntity("User", "User:6")));
        // The pooled thread's next, unlinked call is a request of its own.
        worker.submit(() -> traced(UserDao.class, "save", new Object[]{ALICE}, () -> sql("insert into t_user (id, user_name) values (?, ?)", 7L, "dave"))).get();
        assertNotNull(await(() -> backend.getModelEntity("User", "User:7")));
        // Executor threads are not daemons, so the executor is shut down.
        worker.shutdown();
    }

    @Test
    void rollbackAndSwitchOff() throws Exception {
        load(YAML);
        // The outer insert of user 5 succeeds. The inner save inserts user 6 and throws, and the
        // exception is caught so that the outer request completes.
        traced(UserController.class, "update", new Object[]{ALICE}, () -> {
            sql("insert into t_user (id, user_name) values (?, ?)", 5L, "alice");
            try {
                traced(UserDao.class, "save", new Object[]{ALICE}, () -> {
                    sql("insert into t_user (id, user_name) values (?, ?)", 6L, "bob");
                    throw new IllegalStateException("rolled back");
                });
            } catch (IllegalStateException expected) {
            }
            return "ok";
        });
        drain();
        assertNotNull(backend.getModelEntity("User", "User:5"));
        assertNull(backend.getModelEntity("User", "User:6"));
        // Only user 5's insert left a detail log; the failed inner call's change was dropped.
        assertEquals(1, backend.queryLogsPage(new QueryDTO()).getRight());

        // With enable false this request is not recorded. ENABLE is turned back on before
        // draining, and the action count stays at one.
        load(YAML + "enable: false\n");
        createAlice();
        RuntimeConfig.ENABLE = true;
        drain();
        assertEquals(1, backend.queryActionsByPage(new QueryDTO()).getRight());
    }

    @Test
    void queries() throws Exception {
        load(YAML);
        UuidPlugin.Helper.PLUGIN = () -> "task-1";
        createAlice();
        UuidPlugin.Helper.PLUGIN = null;
        // Three more requests, each with a random uuid, make four actions.
        for (int i = 0; i < 3; i++) {
            traced(UserController.class, "create", new Object[]{ALICE}, () -> sql("update t_user set gender = ? where id = ?", 1, 5L));
        }
        drain();
        QueryDTO page = new QueryDTO();
        page.setPageSize(3);
        Pair<List<ActionLog>, Long> actions = backend.queryActionsByPage(page);
        // With a page size of 3, the first page holds 3 of the 4 actions; the total is still 4 on
        // page 2.
        assertEquals(3, actions.getLeft().size());
        assertEquals(4, actions.getRight());
        page.setPageNo(2);
        assertEquals(4, backend.queryActionsByPage(page).getRight());
        assertEquals("create", backend.queryActionByUuid("task-1").getOperation());
        QueryDTO byOperation = new QueryDTO();
        byOperation.setOperation("save");
        // Only createAlice's DAO call is named save, so one stack log matches.
        assertEquals(1, backend.queryList(byOperation, StackLog.class).size());
        // Four operation logs, one per create call.
        assertEquals(4, backend.queryOperationsByPage(new QueryDTO()).getRight());
        QueryDTO to = new QueryDTO();
        // An upper time bound of a minute ago excludes every log just written.
        to.setCreateTimeTo(new Date(System.currentTimeMillis() - 60_000));
        assertTrue(backend.queryList(to, ActionLog.class).isEmpty());
        Model user = RuntimeConfig.current().lookupModel(Insensitive.ofModel("User"));
        // Finds the entity by the value of its unique column.
        assertEquals("User:5", backend.getModelEntity(Map.of(Insensitive.ofField("user_name"), "alice"), user).getModelId());
        // User:8 was never stored, so only User:5 comes back.
        assertEquals(1, backend.listModelEntity(List.of("User:5", "User:8")).size());
        // Criteria reach into the stored row under the entity field.
        assertEquals(1, backend.queryModelByPage(Criteria.where("entity.gender").is(1), 1, 10).size());
    }

    @Test
    void plugins() throws Exception {
        load(YAML);
        UuidPlugin.Helper.PLUGIN = () -> "my-uuid";
        // Only detailField returns a value, so the notes checked below use English wording and
        // show the field name as GENDER.
        I18n.PLUGIN = new I18nLogPlugin() {
            public Locale sessionLocale() {
                return Locale.ENGLISH;
            }

            public void localCallback(Locale locale) {
            }

            public String formatDate(Locale locale, Date date, boolean withTime) {
                return null;
            }

            public String operationStr(Locale locale, String opNote, Object[] args) {
                return null;
            }

            public String detailOfAction(Locale locale, String action) {
                return null;
            }

            public String detailField(Locale locale, Model model, ModelField field) {
                return field.getName().toUpperCase();
            }

            public String detailUpdateTo(Locale locale, String field, String oldValue, String newValue) {
                return null;
            }

            public String detailSetTo(Locale locale, String field, String newValue) {
                return null;
            }

            public String detailResetFrom(Locale locale, String field, String oldValue) {
                return null;
            }
        };
        createAlice();
        drain();
        DetailLog detail = backend.queryLogsPage(new QueryDTO()).getLeft().get(0);
        // The detail log carries the plugin's uuid.
        assertEquals("my-uuid", detail.getUuid());
        assertTrue(detail.getNotes().contains("in acting of: save"), detail.getNotes().toString());
        assertTrue(detail.getNotes().contains("property GENDER set to male"), detail.getNotes().toString());
    }
}
