/*
 * For a method annotated with SessionContext, each expression in its value is evaluated against an
 * encoded view of the session. This happens only when the task's session object is not empty. The
 * node is always passed on to the next handler.
 */
package golog.core.task;

import golog.annotation.SessionContext;
import golog.core.GologTask;
import golog.core.Insensitive;
import golog.core.StackNode;
import golog.exp.IScript;
import golog.exp.ScriptEnv;

public class SessionContextHandler extends AbstractTaskHandler {
    @Override
    public void handle(StackNode node, GologTask task) {
        if (node.getMethod() != null) {
            SessionContext sessionContext = node.getMethod().getAnnotation(SessionContext.class);
            if (sessionContext != null && !task.getSessionObject().isEmpty()) {
                ScriptEnv env = ScriptEnv.of("SessionContext", node.getMethod(), node.getParameters(), node, task);
                for (String exp : sessionContext.value()) {
                    IScript.evalEntity(exp, Insensitive.encodeAndViewEntity(env.getSession()), env, node);
                }
            }
        }
        getNextHandler().handle(node, task);
    }
}
