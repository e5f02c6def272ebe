/*
 * Evaluates the node method's ParameterContext expressions against one shared ScriptEnv, in
 * declared order, before passing the node on.
 */
package golog.core.task;

import golog.annotation.ParameterContext;
import golog.core.GologTask;
import golog.core.StackNode;
import golog.exp.IScript;
import golog.exp.ScriptEnv;

/**
 * <p>方法带有@ParameterContext注解时，依次执行value()中的表达式，计算结果作用于当前栈帧
 */
public class ParameterContextHandler extends AbstractTaskHandler {

    @Override
    public void handle(StackNode node, GologTask task) {
        if (node.getMethod() != null) {
            // Only an annotation directly present on this method is read.
            ParameterContext parameterContext = node.getMethod().getDeclaredAnnotation(ParameterContext.class);
            if (parameterContext != null && parameterContext.value() != null && parameterContext.value().length > 0) {
                // A single env built from the method, parameters, node and task serves every
                // expression.
                ScriptEnv env = ScriptEnv.of("ParameterContext", node.getMethod(), node.getParameters(), node, task);
                for (String exp : parameterContext.value()) {
                    IScript.evalParams(exp, env, node);
                }
            }
        }
        getNextHandler().handle(node, task);
    }

}
