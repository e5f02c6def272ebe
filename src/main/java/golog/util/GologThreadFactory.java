/*
 * Names threads golog-1, golog-2 and so on from a per-factory counter, and makes each one a daemon
 * so that it does not keep the JVM alive.
 */
package golog.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 生成名为 golog-N 的守护线程。
 */
public class GologThreadFactory implements ThreadFactory {

    private final AtomicInteger counter = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "golog-" + counter.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
