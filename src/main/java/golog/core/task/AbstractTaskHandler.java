package golog.core.task;

import golog.core.GologTask;
import golog.core.StackNode;

/**
 * One link of the handler chain that turns a finished call tree into logs. Each handler decides
 * whether and when to call the next one; the last handler's next does nothing.
 */
public abstract class AbstractTaskHandler {

    /**
     * Stands after the last handler, so getNextHandler never returns null.
     */
    private static final AbstractTaskHandler END = new AbstractTaskHandler() {
        @Override
        public void handle(StackNode node, GologTask task) {
        }
    };

    /**
     * Runs the node chain on each child of the node, then goes on with the rest of the node's
     * chain, so handlers after it see what the children computed.
     */
    private static final class ChildrenHandler extends AbstractTaskHandler {
        @Override
        public void handle(StackNode node, GologTask task) {
            for (StackNode child : node.getChildren()) {
                NODE_CHAIN.handle(child, task);
            }
            getNextHandler().handle(node, task);
        }
    }

    /**
     * Run on every node of the tree, the root included.
     */
    private static final AbstractTaskHandler NODE_CHAIN = chain(new SessionContextHandler(),
            new ParameterContextHandler(), new HardcodeContextHandler(), new RestControllerHandler(),
            new HelperDataFinalHandler(), new RollbackHandler(), new DetailLogHandler(), new ChildrenHandler(),
            new ModelContextHandler(), new OperationLogHandler());

    /**
     * Run once on the root: errors are caught, then the tree is handled and persisted. A failed
     * request keeps its action, stack and invoke logs; RollbackHandler drops only a rolled-back
     * branch's data and operation logs.
     */
    private static final AbstractTaskHandler ROOT_CHAIN = chain(new ExceptionHandler(), new PersistHandler(),
            NODE_CHAIN);

    private AbstractTaskHandler nextHandler;

    public abstract void handle(StackNode node, GologTask task);

    public AbstractTaskHandler getNextHandler() {
        return nextHandler != null ? nextHandler : END;
    }

    /**
     * 处理一个日志任务
     */
    public static void process(GologTask task) {
        ROOT_CHAIN.handle(task.getRootStack(), task);
    }

    private static AbstractTaskHandler chain(AbstractTaskHandler... handlers) {
        for (int i = 0; i + 1 < handlers.length; i++) {
            handlers[i].nextHandler = handlers[i + 1];
        }
        return handlers[0];
    }
}
