package golog.exp;

import golog.core.GologTask;
import golog.core.Insensitive;
import golog.core.StackNode;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Consumer;

/**
 * <p>脚本执行环境
 *
 * <p>Holds what a script can read: the method's parameters (as {@code args} and by name), the
 * session, the stack context, the model, and the previous/current entity of a changed model.
 * {@code returns} receives the value of an operation script.
 */
public class ScriptEnv {

    /** 脚本所在位置，用于日志 */
    protected String methodPosition;

    /** 方法参数 */
    protected Object[] params;

    /** 当前模型(实体或上下文) */
    protected Object model;

    /** 栈帧上下文 */
    protected Map<String, Object> context;

    /** 方法，用于按名称读取参数 */
    private Method method;

    /** 会话对象 */
    private Map<String, Object> session;

    /** 模型变化前的实体 */
    private Map<String, Object> prev;

    /** 模型变化后的实体 */
    private Map<String, Object> curr;

    /** 接收操作脚本的值 */
    private Consumer<Object> returns;

    /**
     * 构造方法执行时的脚本环境
     *
     * @param stage  所在阶段，如 "LogOperation"
     * @param method 方法
     * @param params 方法参数
     * @param node   栈帧，提供上下文
     * @param task   日志任务，提供会话对象
     * @return 脚本环境
     */
    public static ScriptEnv of(String stage, Method method, Object[] params, StackNode node, GologTask task) {
        ScriptEnv env = new ScriptEnv();
        // e.g. "LogOperation@com.example.UserController.save"
        env.methodPosition = method == null ? stage
                : String.format("%s@%s.%s", stage, method.getDeclaringClass().getName(), method.getName());
        env.method = method;
        env.params = params;
        env.context = node.contextView();
        env.session = Insensitive.recoverEntity(task.getSessionObject());
        return env;
    }

    public String getMethodPosition() {
        return methodPosition;
    }

    public void setMethodPosition(String methodPosition) {
        this.methodPosition = methodPosition;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getParams() {
        return params;
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public Map<String, Object> getSession() {
        return session;
    }

    public Map<String, Object> getPrev() {
        return prev;
    }

    public void setPrev(Map<String, Object> prev) {
        this.prev = prev;
    }

    public Map<String, Object> getCurr() {
        return curr;
    }

    public void setCurr(Map<String, Object> curr) {
        this.curr = curr;
    }

    public Consumer<Object> getReturns() {
        return returns;
    }

    public void setReturns(Consumer<Object> returns) {
        this.returns = returns;
    }
}
