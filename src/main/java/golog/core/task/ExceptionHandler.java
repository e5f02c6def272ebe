/*
 * Guards the rest of the handler chain: a null node stops processing, and any exception thrown
 * further down is logged instead of reaching the caller.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.StackNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler extends AbstractTaskHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionHandler.class);

    @Override
    public void handle(StackNode node, GologTask task) {
        if (node == null) return;
        try {
            getNextHandler().handle(node, task);
        } catch (Exception e) {
            LOGGER.error("解析时异常", e);
        }
    }

}
