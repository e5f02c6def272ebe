/*
 * Runs one request through the tracing library from start to finish, then prints what the store
 * holds. main starts an embedded MongoDB on a free port, points a MongorBackend at it and loads
 * golog.yml. It then calls traced around UserController.create, which makes a second traced call
 * around UserDao.save, so beforeMethod/afterMethod pairs nest. While the DAO frame is open, it
 * reports two SQL writes, a cache write and a helper hint. The logs are written by a background
 * thread, so main polls the store before it reads the actions, operations, detail logs and the
 * stored User entity.
 */
package golog.example;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import golog.annotation.HardcodeContext;
import golog.annotation.LogOperation;
import golog.annotation.ParameterContext;
import golog.config.YamlConfig;
import golog.core.StackSql;
import golog.core.StackTraceSession;
import golog.model.ActionLog;
import golog.model.DetailLog;
import golog.model.HelperData;
import golog.model.ModelPO;
import golog.model.QueryDTO;
import golog.plugin.IBackend;
import golog.plugin.IDetailLogListener;
import golog.plugin.LogDistributor;
import golog.plugin.MongorBackend;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.web.bind.annotation.RestController;

/**
 * Plays the host application: an in-memory MongoDB on 127.0.0.1, a backend, a Spring context with
 * one detail listener, and the calls an interceptor would make around one controller request.
 */
public class Example {

    @RestController
    public static class UserController {
        @LogOperation(value = "新建用户 {0}", args = "user.userName", models = "User")
        @ParameterContext("user.userName")
        @HardcodeContext(k = "module", v = "user")
        public String create(Map<String, Object> user) throws Exception {
            // The nested traced call puts the SQL, cache and hint events of save between the DAO's
            // own beforeMethod and afterMethod, inside the controller's call.
            traced(UserDao.class.getMethod("save", Map.class), new Object[]{user}, () -> new UserDao().save(user));
            return "ok";
        }
    }

    public static class UserDao {
        public Object save(Map<String, Object> user) {
            // The listed columns carry no refid value. When that happens, DetailLogHandler names
            // the inserted row by the generated key 101 and adds the key as its refid field. main
            // later reads the row back as User:101.
            StackTraceSession.onSqlUpdate("demo", "insert into t_user (user_name, gender, dept_id) values (?, ?, ?)",
                    new Object[]{user.get("userName"), 1, 7}, new Object[]{101L}, 2L);
            // WHERE id = ? takes the second parameter, 101L. If id is the model's refid, this
            // names the same row, and only gender (1 before, 2 now) counts as changed.
            StackTraceSession.onSqlUpdate("demo", "update t_user set gender = ? where id = ?", new Object[]{2, 101L}, null, 1L);
            StackTraceSession.onCacheOps("user:101", user.get("userName"), 10L, TimeUnit.MINUTES);
            // The hint describes an outbound call: its type, name, request and response. It is
            // handed to the session while the DAO frame is still open.
            HelperData hint = new HelperData();
            hint.setApiType("http");
            hint.setApiName("mail/welcome");
            hint.setMills(5L);
            hint.setRequests(new Object[]{user.get("userName")});
            hint.setResponse("sent");
            StackTraceSession.onHelperHint(hint);
            // A null result is what afterMethod records for the DAO frame.
            return null;
        }
    }

    /**
     * main builds the Spring context with this bean next to LogDistributor. receive gets each
     * detail log together with the entity and the single statement it came from.
     */
    public static class PrintingListener implements IDetailLogListener {
        @Override
        public void receive(DetailLog log, ModelPO entity, StackSql sql) {
            System.out.println("listener heard: " + sql.getSql().trim() + " -> " + log.getNotes());
        }

        @Override
        public void onException(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exists because Supplier cannot throw checked exceptions. call declares Exception, so the
     * lambdas can call create and save directly.
     */
    public interface Body {
        Object call() throws Exception;
    }

    /** What the host's interceptor does around each traced method. */
    public static Object traced(Method method, Object[] args, Body body) throws Exception {
        // Must run before the body so the body's events land in this method's frame.
        StackTraceSession.beforeMethod(method, args);
        try {
            Object ret = body.call();
            StackTraceSession.afterMethod(ret, null);
            return ret;
        } catch (Exception e) {
            // On failure the frame is still closed, with the exception instead of a result, and
            // the same exception is rethrown.
            StackTraceSession.afterMethod(null, e);
            throw e;
        }
    }

    public static void main(String[] args) throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 lets the operating system pick a free port. getLocalAddress reads back the chosen
        // port, which the client URI uses.
        server.bind("127.0.0.1", 0);
        InetSocketAddress address = server.getLocalAddress();
        // Resources close in reverse order, the Spring context first and then the client. The
        // finally block then stops the server, even if a step threw.
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + address.getPort());
             AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(
                     LogDistributor.class, PrintingListener.class)) {
            MongorBackend backend = new MongorBackend();
            backend.setMongoTemplate(new MongoTemplate(client, "golog"));
            backend.setDataLogCappedBytes(null);
            backend.init();
            // golog.yml is looked up next to this class on the classpath, and going through a URI
            // turns it into a File. The returned instance is not kept.
            YamlConfig.getInstance(new File(Example.class.getResource("golog.yml").toURI()));

            Map<String, Object> user = new LinkedHashMap<>();
            user.put("userName", "alice");
            traced(UserController.class.getMethod("create", Map.class), new Object[]{user},
                    () -> new UserController().create(user));

            QueryDTO query = new QueryDTO();
            // Reads use the same IBackend.Helper.current() lookup that DetailLogHandler uses for
            // its writes.
            IBackend store = IBackend.Helper.current();
            // Operation logs are the last ones the background thread writes.
            for (int i = 0; i < 100 && store.queryOperationsByPage(query).getLeft().isEmpty(); i++) {
                Thread.sleep(100);
            }
            for (ActionLog action : store.queryActionsByPage(query).getLeft()) {
                System.out.printf("action: %s.%s request=%s response=%s context=%s%n", action.getController(),
                        action.getOperation(), action.getControllerRequest(), action.getControllerResponse(), action.getContext());
            }
            store.queryOperationsByPage(query).getLeft().forEach(op -> System.out.println("operation: " + op.getNotes()));
            store.queryLogsPage(query).getLeft().forEach(d -> System.out.println("detail " + d.getModelId() + ": " + d.getNotes()));
            // The stored entity for User:101, which DetailLogHandler merges from each recorded
            // write to that id.
            System.out.println("model User:101: " + store.getModelEntity("User", "User:101").getEntity());
        } finally {
            // In finally, so the embedded server stops even when the request or a query throws.
            server.shutdown();
        }
    }
}
