/*
 * Records one traced method call as a node in a per-thread call tree: its arguments, enter and
 * exit times, result or error, and the SQL, hints and logs captured while it was current. Parent,
 * children and iteration come from ContextNode. The methods walk the tree upward to build a stack
 * trace or find an error on the branch, and downward to detect SQL, count statements or gather
 * model logs.
 */
package golog.core;

import golog.model.DetailLog;
import golog.model.HelperData;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.OperationLog;
import golog.plugin.SpringMvcInterceptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class StackNode extends ContextNode<StackNode> {

    /**
     * Drawn from the same counter as StackSql, so node and statement sequences interleave in
     * creation order.
     */
    private final long sequence = StackTraceSession.SEQUENCE.getAndIncrement();
    private Method method;
    private Object[] parameters;
    private Long timeEnter;
    private Long timeExit;
    private Object returnValue;
    private Throwable error;
    private final List<StackSql> sqls = new ArrayList<>();
    private final List<HelperData> helperHints = new ArrayList<>();
    private final List<ModelLog> modelLogs = new ArrayList<>();
    private final List<DetailLog> detailLogs = new ArrayList<>();
    private final List<OperationLog> operationLogs = new ArrayList<>();
    private final List<InvokeLog> invokeLogs = new ArrayList<>();

    public StackNode(StackNode parent) {
        super(parent);
    }

    /**
     * Lists "Class.method" for this node and each ancestor up to the root, with "untracked" for
     * nodes without a method. When a full trace is given, its frames are filtered by
     * SpringMvcInterceptor.isPositive. Example: nodes B.save under A.run with both names among the
     * filtered frames gives only the frame strings. Any "untracked" entry can never match a dotted
     * frame name, so such a list is kept and followed by a marker line.
     */
    public List<String> fetchStackTrace(StackTraceElement[] fullStackTrace) {
        List<String> stacks = new ArrayList<>();
        StackNode curr = this;
        while (curr != null) {
            if (curr.getMethod() != null) {
                String classMethod = String.format("%s.%s", curr.getMethod().getDeclaringClass().getName(), curr.getMethod().getName());
                stacks.add(classMethod);
            }
            else {
                stacks.add("untracked");
            }
            curr = curr.getParent();
        }
        if (fullStackTrace != null && fullStackTrace.length > 0) {
            List<StackTraceElement> filtered = Arrays.stream(fullStackTrace).filter(s -> SpringMvcInterceptor.isPositive(s.getClassName())).collect(Collectors.toList());
            if (filtered.stream().map(s -> s.getClassName() + "." + s.getMethodName()).collect(Collectors.toSet()).containsAll(stacks)) {
                stacks.clear();
            }
            else {
                stacks.add("--- some of stack trace is untracked ---");
            }
            stacks.addAll(filtered.stream().map(StackTraceElement::toString).collect(Collectors.toList()));
        }
        return stacks;
    }

    /**
     * True when this node or any descendant recorded SQL; helper hints and logs do not count.
     */
    public boolean hasDML() {
        return !this.sqls.isEmpty() || this.children.stream().anyMatch(n -> n.hasDML());
    }

    public long getSequence() {
        return sequence;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    public Long getTimeEnter() {
        return timeEnter;
    }

    public void setTimeEnter(Long timeEnter) {
        this.timeEnter = timeEnter;
    }

    public Long getTimeExit() {
        return timeExit;
    }

    public void setTimeExit(Long timeExit) {
        this.timeExit = timeExit;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    /**
     * Checks this node and its ancestors only, so an error recorded in a child is not seen here.
     */
    public boolean hasBranchError() {
        StackNode n = this;
        while (n != null) {
            if (n.getError() != null) return true;
            n = n.getParent();
        }
        return false;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    /**
     * Returns the live list; StackTraceSession appends captured statements to it directly.
     */
    public List<StackSql> getSqls() {
        return sqls;
    }

    public List<HelperData> getHelperHints() {
        return helperHints;
    }

    /**
     * Concatenates the model logs of every node yielded by iterating this node, in ContextNode's
     * iteration order.
     */
    public List<ModelLog> getBranchModelLogs() {
        List<ModelLog> models = new ArrayList<>();
        for (StackNode child : this) {
            if (!child.modelLogs.isEmpty()) {
                models.addAll(child.modelLogs);
            }
        }
        return models;
    }

    public List<ModelLog> getModelLogs() {
        return modelLogs;
    }

    public List<DetailLog> getDetailLogs() {
        return detailLogs;
    }

    public List<OperationLog> getOperationLogs() {
        return operationLogs;
    }

    public List<InvokeLog> getInvokeLogs() {
        return invokeLogs;
    }

    @Override
    public String toString() {
        if (method != null) {
            return String.format("StackNode(%s.%s, %d)", method.getDeclaringClass().getSimpleName(), method.getName(), sqlCount(this));
        } else if (sqls != null) {
            return String.format("StackNode(%d)", sqlCount(this));
        }
        return super.toString();
    }

    /**
     * Sums statements over the whole subtree recursively, counting a null list or null children as
     * zero.
     */
    private static final int sqlCount(StackNode n) {
        int sum = n.getSqls() != null ? n.getSqls().size() : 0;
        if (n.getChildren() != null) {
            for (StackNode child : n.getChildren()) {
                sum += sqlCount(child);
            }
        }
        return sum;
    }

}
