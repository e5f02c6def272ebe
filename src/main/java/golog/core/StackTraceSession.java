/*
 * Keeps a per-thread call tree in a ThreadLocal session. beforeMethod pushes a child node,
 * afterMethod pops it, and SQL, cache and hint events attach to whichever node is current. When
 * the root exits, the tree goes to Processor, directly if any SQL or hint was seen, or through the
 * Phaser path once async handles were issued. The async protocol runs in order: acquireAsyncObj on
 * the main thread, exploitAsyncObj on the worker, then releaseAsyncObj. beforeMethod and
 * afterMethod must be called in pairs.
 */
package golog.core;

import com.alibaba.fastjson.JSON;

import golog.config.RuntimeConfig;
import golog.model.HelperData;
import golog.util.CacheToSql;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StackTraceSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(StackTraceSession.class);

    /**
     * Each thread lazily gets its own session; remove() discards it so the next access starts
     * fresh.
     */
    private static final ThreadLocal<TraceSession> STACK = ThreadLocal.withInitial(TraceSession::new);
    /**
     * Shared by StackNode and StackSql so every node and statement gets a distinct, increasing
     * sequence.
     */
    static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * The new node's parent is the current node, so the first call on a thread becomes the root.
     * Failures are logged rather than thrown into the traced method.
     */
    public static void beforeMethod(Method method, Object[] parameters) {
        if (!RuntimeConfig.ENABLE) return;
        try {
            if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("beforeMethod: %s.%s", method.getDeclaringClass().getSimpleName(), method.getName()));
            TraceSession sess = STACK.get();
            StackNode n = new StackNode(sess.currentNode);
            n.setMethod(method);
            n.setParameters(parameters);
            n.setTimeEnter(System.currentTimeMillis());
            sess.currentNode = n;
        } catch (Exception e) {
            LOGGER.error("beforeMethod:" + method.getName(), e);
        }
    }

    public static void afterMethod(Object retValue, Throwable error) {
        if (!RuntimeConfig.ENABLE) return;
        try {
            TraceSession sess = STACK.get();
            StackNode n = sess.currentNode;
            if (LOGGER.isDebugEnabled()) {
                Method m = n != null ? n.getMethod() : null;
                LOGGER.debug(String.format("afterMethod: %s.%s", m != null ? m.getDeclaringClass().getSimpleName() : null, m != null ? m.getName() : null));
            }
            // An afterMethod with no matching beforeMethod just clears the session.
            if (n == null) {
                STACK.remove();
                return;
            }
            n.setTimeExit(System.currentTimeMillis());
            n.setReturnValue(retValue);
            n.setError(error);
            StackNode parent = n.getParent();
            if (parent != null) {
                sess.currentNode = parent;
            } else {
                // The session is kept only on a worker thread linked to a main node, where
                // releaseAsyncObj clears it; the main thread and plain threads clear it here.
                if (sess.phaser == null || sess.mainNode == null) STACK.remove();
                if (sess.phaser != null) {
                    // 处理异步情况
                    if (sess.mainNode == null) {
                        // The main thread that issued handles queues its tree to wait for every
                        // worker before processing.
                        Processor.addFeatureTask(n, sess.phaser);
                    } else {
                        // 异步线程：把节点挂到主请求节点下，由主请求统一处理
                        synchronized (sess.phaser) {
                            // Several workers may attach to the same main node at once, so the
                            // append locks on their shared Phaser.
                            sess.mainNode.getChildren().add(n);
                        }
                    }
                } else if (sess.hasDML) {
                    // A tree with no SQL or hint recorded is dropped.
                    Processor.addTask(n);
                }
            }
        } catch (Exception e) {
            LOGGER.error("afterMethod:", e);
        }
    }

    /**
     * Phaser(1) holds one party for the main tree, which the pending task in Processor arrives
     * for; each handle registers one more. Example: two handles make three parties, so the phase
     * advances after both releases and that arrival. With no current node, the session is cleared
     * and null is returned.
     */
    public static Siren acquireAsyncObj() {
        TraceSession mainSession = STACK.get();
        if (mainSession.currentNode != null) {
            mainSession.phaser = mainSession.phaser != null ? mainSession.phaser : new Phaser(1);
            mainSession.phaser.register();
            return new Siren(mainSession.currentNode, mainSession.phaser);
        }
        STACK.remove();
        return null;
    }

    public static void exploitAsyncObj(Siren asyncObj) {
        // Ignored on the creating thread so that a handle run synchronously does not link a
        // session to its own node.
        if (asyncObj == null || asyncObj.getThreadId().equals(Thread.currentThread().getId())) return;
        TraceSession asyncSession = STACK.get();
        asyncSession.phaser = asyncObj.getPhaser();
        asyncSession.mainNode = asyncObj.getParentSession();
    }

    public static void releaseAsyncObj(Siren asyncObj) {
        if (asyncObj == null) return;
        // On the linked thread the session ends with its handle, so a pooled thread's next call
        // starts afresh.
        if (STACK.get().mainNode == asyncObj.getParentSession()) STACK.remove();
        // Each acquired handle must be released exactly once; otherwise the main tree's pending
        // task waits forever.
        asyncObj.getPhaser().arriveAndDeregister();
    }

    /**
     * Marks the session as having SQL. With no traced method current, the statement gets its own
     * method-less root node, which is submitted at once.
     */
    public static void onSqlUpdate(String dbName, String sql, Object[] parameters, Object[] genKeys, Long mills) {
        if (!RuntimeConfig.ENABLE) return;
        TraceSession sess = STACK.get();
        sess.hasDML = true;
        StackNode n = sess.currentNode;
        if (n != null) {
            n.getSqls().add(new StackSql(dbName, sql, parameters, genKeys, mills));
        } else {
            n = new StackNode(null);
            n.setTimeEnter(System.currentTimeMillis());
            n.setTimeExit(n.getTimeEnter());
            n.getSqls().add(new StackSql(dbName, sql, parameters, genKeys, mills));
            Processor.addTask(n);
        }
        if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("received sql %s, sql %s", n != null && n.getMethod() != null ? n.getMethod().getName() : null, sql.replace('\n', ' ')));
    }

    public static void onCacheOps(String key, Object value, Long expireDuration, TimeUnit expireTimeUnit) {
        if (!RuntimeConfig.ENABLE) return;
        long timeStart = System.currentTimeMillis();
        Long expires = null;
        if (expireDuration != null && expireTimeUnit != null) {
            // Expiry is absolute epoch millis, e.g. a start of 1000 with 5 SECONDS gives 6000; the
            // recorded duration is the time spent on conversion.
            expires = timeStart + expireTimeUnit.toMillis(expireDuration);
        }
        Pair<String, Object[]> sql = CacheToSql.of(key, value, expires);
        onSqlUpdate("golog", sql.getKey(), sql.getValue(), null, System.currentTimeMillis() - timeStart);
    }

    public static void onHelperHint(HelperData hint) {
        if (!RuntimeConfig.ENABLE) return;
        // A null hint throws here, outside any catch.
        Objects.requireNonNull(hint);
        TraceSession sess = STACK.get();
        sess.hasDML = true;
        StackNode n = sess.currentNode;
        if (n != null) {
            n.getHelperHints().add(hint);
        } else {
            n = new StackNode(null);
            n.setTimeEnter(System.currentTimeMillis());
            n.setTimeExit(n.getTimeEnter());
            n.getHelperHints().add(hint);
            Processor.addTask(n);
        }
        if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("received hint %s, hint: %s", n != null && n.getMethod() != null ? n.getMethod().getName() : null, JSON.toJSONString(hint)));
    }

    /**
     * Per-thread state: currentNode is null outside traced calls, and hasDML stays set for the
     * session's life. phaser and mainNode are volatile because they are set through the async
     * handle methods.
     */
    static class TraceSession {
        StackNode currentNode;
        boolean hasDML = false;
        volatile Phaser phaser;
        volatile StackNode mainNode;
    }

}
