package golog.core.task;

import golog.core.GologTask;
import golog.core.StackNode;

// 父堆栈执行回滚了，子堆栈即使没报错也不应该被处理(回滚对应的数据库事务应该都没有提交)
public class RollbackHandler extends AbstractTaskHandler {
    /**
     * Any error in the branch stops the rest of the node's chain, so no data below it is persisted.
     */
    @Override
    public void handle(StackNode node, GologTask task) {
        if (!node.hasBranchError()) {
            getNextHandler().handle(node, task);
        }
    }
}
