/*
 * After the rest of the chain returns, records one OperationLog on the stack frame for each
 * LogOperation annotation on its method. Each log copies the annotation's note, args, details and
 * de-duplication settings, along with the task uuid and the declaring service.
 */
package golog.core.task;

import golog.annotation.LogOperation;
import golog.core.GologTask;
import golog.core.StackNode;
import golog.model.OperationLog;

import java.lang.reflect.Method;

public class OperationLogHandler extends AbstractTaskHandler {

    @Override
    public void handle(StackNode node, GologTask task) {
        getNextHandler().handle(node, task);

        Method m = node.getMethod();

        if (m != null) {
            LogOperation[] logOperations = m.getAnnotationsByType(LogOperation.class);
            for (LogOperation logOperation : logOperations) {
                OperationLog log = new OperationLog();
                log.setUuid(task.getUuid());
                log.setService(m.getDeclaringClass().getSimpleName());
                log.setServiceClass(m.getDeclaringClass().getName());
                log.setNote(logOperation.value());
                log.setArgs(logOperation.args());
                log.setDetails(logOperation.details());
                // The duration is the frame's exit time minus its enter time.
                log.setMills(node.getTimeExit() - node.getTimeEnter());

                log.setDistinct(logOperation.distinct());
                log.setDistinctModels(logOperation.models());

                //添加到该方法的日志调用中
                node.getOperationLogs().add(log);
            }
        }
    }

}
