/*
 * Hands captured call trees to AbstractTaskHandler on one shared single-thread executor, so trees
 * are processed one at a time in submission order.
 */
package golog.core;

import golog.core.task.AbstractTaskHandler;
import golog.util.GologThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Processor {

    private static final Logger LOGGER = LoggerFactory.getLogger(Processor.class);

    private static final Executor PROCESS_POOL = Executors.newSingleThreadExecutor(new GologThreadFactory());
    private static final ExecutorService PENDING_POOL = Executors.newWorkStealingPool();

    public static void addFeatureTask(StackNode node, Phaser phaser) {
        GologTask task = new GologTask(node);
        // The wait on the Phaser runs in the work-stealing pool so the single processing thread is
        // not held up. The tree is submitted only if it, or any worker node attached to it,
        // recorded SQL.
        PENDING_POOL.execute(() -> {
            phaser.arriveAndAwaitAdvance();
            if (node.hasDML()) {
                PROCESS_POOL.execute(() -> process(task));
            }
        });
    }

    public static void addTask(StackNode node) {
        GologTask task = new GologTask(node);
        PROCESS_POOL.execute(() -> process(task));
    }

    static void process(GologTask task) {
        AbstractTaskHandler.process(task);
    }

}
