/*
 * Turns a finished call tree into persisted logs, after the rest of the handler chain has run. It
 * walks the stack nodes and gathers stack, invoke, detail and operation logs. Each operation log
 * goes through distinct, which may split it into one entry per changed model, and then explain,
 * which fills its note. Each detail and operation log gets the node's context map, with the log's
 * own context taking priority. When the task has an action, that action is saved and its
 * controller fields are copied onto every detail and operation log before they are written.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.I18n;
import golog.core.Insensitive;
import golog.core.StackNode;
import golog.exp.IScript;
import golog.exp.ScriptEnv;
import golog.model.ActionLog;
import golog.model.DetailLog;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.OperationLog;
import golog.model.StackLog;
import golog.plugin.IBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class PersistHandler extends AbstractTaskHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PersistHandler.class);

    @Override
    public void handle(StackNode node, GologTask task) {
        // The rest of the chain runs first, so anything it sets on the task, such as the action,
        // is visible here. Returning early when there is no backend skips all collecting.
        getNextHandler().handle(node, task);
        // 在此进行持久化操作
        IBackend backend = IBackend.Helper.current();
        if (backend == null) {
            return;
        }
        List<DetailLog> detailLogs = new ArrayList<>();
        List<OperationLog> operationLogs = new ArrayList<>();
        List<StackLog> stackLogs = new ArrayList<>();
        List<InvokeLog> invokeLogs = new ArrayList<>();
        // Stack and invoke logs are kept for every node, even one that failed; only the detail and
        // operation logs of a failed node are dropped by the continue below.
        for (StackNode n : node) {
            StackLog stack = StackLog.of(n);
            if (stack != null) {
                stack.setUuid(task.getUuid());
                stackLogs.add(stack);
            }
            invokeLogs.addAll(n.getInvokeLogs());
            if (n.getError() != null) {
                continue;
            }
            // 当前栈以下内部产生的exception非当前堆栈产生的exception
            Map<String, Object> nodeContextMap = n.contextMap();
            for (DetailLog detailLog : n.getDetailLogs()) {
                // A fresh copy per log, so a log's own context entries never leak into the shared
                // node map or into the next log; for example, node {a:1} plus log {a:2} gives
                // {a:2}.
                Map<String, Object> ctx = new HashMap<>(nodeContextMap);
                if (detailLog.getContext() != null) { // log中指定的context覆盖默认
                    ctx.putAll(detailLog.getContext());
                }
                detailLog.setContext(ctx);
                detailLog.indexContext();
                detailLogs.add(detailLog);
            }
            for (OperationLog operationLog : n.getOperationLogs()) {
                for (OperationLog distinctedLog : distinct(operationLog, n, task)) {
                    Map<String, Object> ctx = new HashMap<>(nodeContextMap);
                    if (distinctedLog.getContext() != null) {
                        ctx.putAll(distinctedLog.getContext());
                    }
                    distinctedLog.setContext(ctx);
                    distinctedLog.indexContext();
                    operationLogs.add(distinctedLog);
                }
            }
        }
        // These two writes are not wrapped, so an exception here stops the action, detail and
        // operation writes that follow.
        backend.appendStackLog(stackLogs);
        backend.appendInvokeLogs(invokeLogs);
        ActionLog action = task.getAction();
        if (action != null) {
            action.setContext(node.contextMap());
            action.indexContext();
            // A failing action write is only logged, so the detail and operation logs are still
            // written below.
            try {
                // 操作层
                backend.appendAction(action);
            } catch (Exception e) {
                LOGGER.error(String.format("持久化 %s.%s 的ActionLog时报错", action.getController(), action.getOperation()), e);
            }
            // Runs after appendAction and before the final two writes, so the persisted detail and
            // operation logs carry the controller fields; with no action they stay as they were.
            Stream.concat(detailLogs.stream(), operationLogs.stream()).forEach(log -> {
                log.setController(action.getController());
                log.setControllerName(action.getControllerName());
                log.setControllerPath(action.getControllerPath());
            });
        }
        backend.appendDetailLogs(detailLogs);
        backend.appendOperations(operationLogs);
    }

    /**
     * Returns the logs to store for one operation log. A non-distinct log, or a distinct one with
     * no model changes in the branch, comes back alone. Otherwise one shallow property copy is
     * made per changed model, so a branch that changed models with ids 7 and 9 yields two entries.
     * If none of those models pass the distinctModels filter, the list is empty and the operation
     * stores nothing.
     */
    static List<OperationLog> distinct(OperationLog opLog, StackNode node, GologTask task) {
        List<OperationLog> distinctedList;
        if (opLog.isDistinct()) {
            // 若在本堆栈栈顶部有model发生变化，则替换operarion（field中的{}要进行解析）
            // 目前暂无连续两次operation来进行面向表的分区写入日志, 分区指的是面向表产生的子日志
            List<ModelLog> modelLogs = node.getBranchModelLogs().stream()
                    .collect(Collectors.toMap(ModelLog::getModelId, Function.identity(), (a, b) -> b)).entrySet()
                    .stream().map(Map.Entry::getValue).collect(Collectors.toList());
            distinctedList = new ArrayList<>();
            // Blank names are ignored; an empty filter means every changed model is used.
            Set<Insensitive> distinctModels = opLog.getDistinctModels() != null ?
                    Stream.of(opLog.getDistinctModels()).filter(StringUtils::isNotBlank).map(Insensitive::ofModel)
                            .collect(Collectors.toSet()) : Collections.emptySet();
            if (!modelLogs.isEmpty()) {
                for (ModelLog modelLog : modelLogs) {
                    if (!distinctModels.isEmpty() && !distinctModels.contains(Insensitive.ofModel(modelLog.getModelName()))) {
                        continue;
                    }
                    OperationLog distincted = new OperationLog();
                    BeanUtils.copyProperties(opLog, distincted);
                    distincted.setModelName(modelLog.getModelName());
                    distincted.setModelId(modelLog.getModelId());
                    distincted.setRelationNames(modelLog.getRelationNames());
                    distincted.setRelationIds(modelLog.getRelationIds());
                    distincted.setModel(modelLog);
                    distinctedList.add(distincted);
                }
            } else {
                distinctedList.add(opLog);
            }
        } else {
            distinctedList = new ArrayList<>();
            distinctedList.add(opLog);
        }
        // A failing explain is only logged, and the log is still returned. Its note then keeps its
        // placeholders, and its notes and operations are left unset.
        for (OperationLog log : distinctedList) {
            try {
                explain(log, node, task);
            } catch (RuntimeException e) {
                LOGGER.error(String.format("处理OperationLog(note=%s)时错误", log.getNote()), e);
            }
        }
        return distinctedList;
    }

    /**
     * Matches {name} or {digits}; digits refer to an entry in the log's args, and a name is used
     * directly as a script expression.
     */
    static Pattern NOTE_ARG = Pattern.compile("\\{([a-zA-Z_]\\w*|\\d+)\\}");

    /**
     * Fills the log's notes and operations. Each placeholder is replaced with the result of a
     * script. For note "removed {0} by {user}" with args ["item.name"], arg 0 is evaluated, and
     * then "user" is evaluated as-is. A null result prints " ? ", and a Date is formatted for the
     * task locale. Returns false only for a distinct log that wants details but has no model
     * detail log.
     */
    static boolean explain(OperationLog log, StackNode node, GologTask task) {
        ScriptEnv env = ScriptEnv.of("LogOperation", node.getMethod(), node.getParameters(), node, task);
        if (log.isDistinct() && log.getModel() != null) {
            // The curr view is prev overlaid with curr, so fields that did not change still appear
            // in it.
            Map<String, Object> curr = new HashMap<>(log.getModel().getPrev());
            curr.putAll(log.getModel().getCurr());
            env.setPrev(Insensitive.encodeAndViewEntity(log.getModel().getPrev()));
            env.setCurr(Insensitive.encodeAndViewEntity(curr));
        }
        String note = log.getNote();
        boolean explained = false;
        Matcher m = NOTE_ARG.matcher(note);
        StringBuffer buf = new StringBuffer();
        while (m.find()) {
            String exp;
            try {
                // A digit run too long for an int throws NumberFormatException, so it falls
                // through and is evaluated as an expression.
                int argIndex = Integer.parseInt(m.group(1));
                if (log.getArgs() != null && argIndex < log.getArgs().length) {
                    exp = log.getArgs()[argIndex];
                } else {
                    // A missing arg aborts the whole explain; distinct catches and logs it.
                    throw new RuntimeException(String.format("%s 中使用的第 %d 个参数没有给出", env.getMethodPosition(), argIndex));
                }
            } catch (NumberFormatException nfe) {
                exp = m.group(1);
            }
            Object result = IScript.evalOper(exp, env, node);
            if (result == null) {
                LOGGER.warn(String.format("%s 中的脚本 %s 返回null或者复杂对象", env.getMethodPosition(), exp));
            }
            // quoteReplacement stops a '$' or '\' in the result from being read as a group
            // reference.
            m.appendReplacement(buf, Matcher.quoteReplacement(result != null ?
                    (result instanceof Date date ? I18n.date(task.getLocale(), date) : result.toString()) : " ? "));
            explained = true;
        }
        m.appendTail(buf);
        if (explained) {
            note = buf.toString();
        } else { // 不存在日志函数上的参数，所有参数均为表达式 " {test.forObject('ss')} {test.forObject(2)} "
            if (I18n.PLUGIN != null) {
                // With no placeholders, every arg is evaluated and passed to I18n.oper, which
                // produces the note from it; without the plugin, the note is left as written.
                Object[] args = log.getArgs() == null ? new Object[0] : Arrays.stream(log.getArgs())
                        .map((exp) -> {
                            Object result = IScript.evalOper(exp, env, node);
                            if (result == null) {
                                LOGGER.warn(String.format("%s 中的脚本 %s 返回null或者复杂对象", env.getMethodPosition(), exp));
                            }
                            return result;
                        })
                        .toArray();
                note = I18n.oper(task.getLocale(), note, args);
            }
        }
        List<String> notes = new ArrayList<>();
        List<String> operations = new ArrayList<>();
        notes.add(note);
        // The first entry pairs the filled note with the method name, or "untracked" when the node
        // has no method. Model detail notes follow in matching order.
        operations.add(node.getMethod() != null ? node.getMethod().getName() : "untracked");
        if (log.isDistinct() && log.isDetails() && log.getModel() != null && log.getModel().getDetailLog() != null) {
            notes.addAll(log.getModel().getDetailLog().getNotes());
            operations.addAll(log.getModel().getDetailLog().getOperations());
        }
        log.setOperations(operations);
        log.setNotes(notes);
        return !log.isDistinct() || !log.isDetails() ||
                (log.getModel() != null && log.getModel().getDetailLog() != null);
    }

}
