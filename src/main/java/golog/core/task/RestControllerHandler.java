/*
 * Builds the task's ActionLog from the first node reached whose method is declared on a class
 * annotated with Controller or RestController, while no action exists yet. The node's name,
 * request, response, error and duration are recorded on it. Control always passes to the next
 * handler, whether or not an action was built.
 */
package golog.core.task;

import com.google.common.collect.ImmutableMap;

import golog.core.GologTask;
import golog.core.StackNode;
import golog.model.ActionLog;
import golog.util.TypeHintUtil;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RestController;

public class RestControllerHandler extends AbstractTaskHandler {

    /**
     * Both are listed because getAnnotation finds only annotations present on the class, not
     * meta-annotations; a class with RestController alone does not report Controller.
     */
    private static final Class<?>[] CONTROLLER_ANNOTATIONS = {Controller.class, RestController.class};

    @Override
    public void handle(StackNode node, GologTask task) {
        // Once an action is set, later nodes never replace it.
        if (task.getAction() == null && node.getMethod() != null) {
            Object ca = null;
            for (Class<?> annoClass : CONTROLLER_ANNOTATIONS) {
                @SuppressWarnings("unchecked")
                Class<? extends Annotation> type = (Class<? extends Annotation>) annoClass;
                ca = node.getMethod().getDeclaringClass().getAnnotation(type);
                if (ca != null) {
                    break;
                }
            }
            // A method whose name contains "import", in any case, never gets an action, so a later
            // node may still supply one.
            if (ca != null && !node.getMethod().getName().toLowerCase().contains("import")) {
                ActionLog action = new ActionLog();
                action.setUuid(task.getUuid());
                action.setController(node.getMethod().getDeclaringClass().getSimpleName());
                action.setControllerClass(node.getMethod().getDeclaringClass().getName());
                action.setOperation(node.getMethod().getName());
                if (node.getParameters() != null) {
                    List<Object> params = new ArrayList<>(node.getParameters().length + 1);
                    for (Object param : node.getParameters()) {
                        // Null arguments, and those whose class fails the serialization test, are
                        // left out.
                        if (param != null && TypeHintUtil.serializeTest(param.getClass()).isSafe()) {
                            params.add(param);
                        }
                    }
                    // Exactly one kept argument becomes the request. Zero or several kept
                    // arguments store a hint map instead. A null parameter array leaves the
                    // request unset.
                    if (params.size() == 1) {
                        action.setControllerRequest(params.get(0));
                    } else {
                        action.setControllerRequest(ImmutableMap.of("gologHint", "暂时只能处理1个参数的情况（除ServletRequest和ServletResponse和HttpMessage外）"));
                    }
                }
                if (node.getError() != null) {
                    action.setExceptionType(node.getError().getClass().getName());
                    action.setExceptionMessage(node.getError().getMessage());
                }
                action.setControllerResponse(node.getReturnValue());
                // Duration is exit time minus enter time, e.g. 1500 - 1200 gives 300.
                action.setMills(node.getTimeExit() - node.getTimeEnter());
                task.setAction(action);
            }
            getNextHandler().handle(node, task);
        } else {
            getNextHandler().handle(node, task);
        }
    }

}
