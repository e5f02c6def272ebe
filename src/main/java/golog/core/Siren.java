/*
 * The creating thread's id is captured so exploitAsyncObj can ignore a handle used on that same
 * thread; the node and Phaser are shared by reference with the main session.
 */
package golog.core;

import java.util.concurrent.Phaser;

/**
 * 传递给异步线程的句柄，携带主请求的节点和同步用的Phaser。
 */
public class Siren {
    private final StackNode parentSession;
    private final Phaser phaser;
    private final Long threadId;
    public Siren(StackNode parentSession, Phaser phaser) {
        this.parentSession = parentSession;
        this.phaser = phaser;
        threadId = Thread.currentThread().getId();
    }
    public StackNode getParentSession() {
        return parentSession;
    }
    public Phaser getPhaser() {
        return phaser;
    }

    public Long getThreadId() {
        return threadId;
    }
}
