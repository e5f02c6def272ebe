/*
 * Base for the tests. A static block starts an in-memory mongo-java-server and builds a single
 * MongoTemplate and MongorBackend that every subclass shares. Before each test the database is
 * dropped and the global switch and both static plugins are reset. The helpers load YAML through a
 * temporary file, replay the interceptor hooks through Example.traced and StackTraceSession, and
 * wait for the background thread before a test asserts.
 */
package golog;

import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import golog.config.RuntimeConfig;
import golog.config.YamlConfig;
import golog.core.I18n;
import golog.core.StackTraceSession;
import golog.example.Example;
import golog.model.HelperData;
import golog.model.InvokeLog;
import golog.model.QueryDTO;
import golog.plugin.MongorBackend;
import golog.plugin.UuidPlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Plays the host for the tests: mongo-java-server on 127.0.0.1, a MongorBackend on it, and the
 * calls an interceptor makes around traced methods.
 */
abstract class GologTestBase {

    static MongoTemplate template;
    static MongorBackend backend;

    static {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 lets the server choose a free port, which is read back through getLocalAddress.
        server.bind("127.0.0.1", 0);
        InetSocketAddress address = server.getLocalAddress();
        template = new MongoTemplate(MongoClients.create("mongodb://127.0.0.1:" + address.getPort()), "golog");
        backend = new MongorBackend();
        backend.setMongoTemplate(template);
        backend.setDataLogCappedBytes(null);
        backend.init();
    }

    @BeforeEach
    void reset() {
        // Dropping the database gives each test empty collections. The static fields are reset
        // because earlier tests change them.
        template.getDb().drop();
        RuntimeConfig.ENABLE = true;
        I18n.PLUGIN = null;
        UuidPlugin.Helper.PLUGIN = null;
    }

    static RuntimeConfig load(String yaml) throws Exception {
        File file = File.createTempFile("golog", ".yml");
        file.deleteOnExit();
        Files.writeString(file.toPath(), yaml);
        return YamlConfig.getInstance(file);
    }

    /** Calls the hooks around body as an interceptor would, for the method of that name. */
    static Object traced(Class<?> type, String name, Object[] args, Callable<Object> body) throws Exception {
        // Takes the first declared method with that name, so overloads are not told apart; get
        // throws when no method matches.
        Method method = Arrays.stream(type.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
        return Example.traced(method, args, body::call);
    }

    static Object sql(String sql, Object... params) {
        // Reports the statement and its parameters through onSqlUpdate under the data source name
        // db. Returning null lets a traced body end with this call.
        StackTraceSession.onSqlUpdate("db", sql, params, null, 1L);
        return null;
    }

    /** Waits until the background thread has handled every task queued before this call. */
    static void drain() {
        // A unique api name marks this drain, so an invoke log carrying it can only come from this
        // call.
        String api = "drain-" + UUID.randomUUID();
        HelperData hint = new HelperData();
        hint.setApiName(api);
        StackTraceSession.onHelperHint(hint);
        // The hint is queued after all earlier work, and the ternary gives null to keep polling
        // until its log is stored. Once it appears, the tasks queued before it are taken as
        // handled.
        await(() -> backend.queryList(new QueryDTO(), InvokeLog.class).stream()
                .anyMatch(l -> api.equals(l.getApi())) ? true : null);
    }

    /** Polls until the supplier gives a non-null, non-empty value. */
    static <T> T await(Supplier<T> supplier) {
        // 200 polls 50 ms apart give about ten seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            T value = supplier.get();
            // An empty collection counts as not ready, so a query can be polled until it returns
            // rows.
            if (value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                return value;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting for the background thread");
    }
}
