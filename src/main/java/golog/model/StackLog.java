/*
 * Flattens one traced call, a StackNode, into a stored record made of strings: class and method
 * names, declared and runtime parameter types, JSON-encoded parameters and return value, and the
 * error type and message. Every field declared here is marked never to update, so a record is
 * written once. A value is serialized only when TypeHintUtil judges its declared type safe. A
 * serialization failure yields null instead of aborting the record.
 */
package golog.model;

import com.alibaba.fastjson.JSON;

import golog.core.StackNode;
import golog.util.TypeHintUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mongor.FieldDesc;
import mongor.Rule;
import mongor.RuleType;

public class StackLog extends BaseLogPO {

    @FieldDesc(update = FieldDesc.When.NEVER)
    private Long sequence;

    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> stackTrace;

    @FieldDesc(update = FieldDesc.When.NEVER)
    private String className;

    @FieldDesc(update = FieldDesc.When.NEVER)
    @Rule(field = "operation", type = RuleType.COLLISION)
    private String methodName;

    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> declareParamTypes;

    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> actualParamTypes;

    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> parameters;

    @FieldDesc(update = FieldDesc.When.NEVER)
    private String returns;

    @FieldDesc(update = FieldDesc.When.NEVER)
    private String errorType;

    @FieldDesc(update = FieldDesc.When.NEVER)
    private String errorMessage;

    public static StackLog of(StackNode node) {
        // A node without a method yields no record, so callers must handle a null result.
        if (node.getMethod() == null) {
            return null;
        }
        StackLog ret = new StackLog();
        ret.setSequence(node.getSequence());
        ret.setStackTrace(node.fetchStackTrace(null));
        ret.setClassName(node.getMethod().getDeclaringClass().getName());
        ret.setMethodName(node.getMethod().getName());
        // Parameter details are recorded only when there is at least one argument and the argument
        // count matches the declared count, so index i is valid for both arrays. Otherwise all
        // three lists stay null.
        if (node.getParameters() != null && node.getParameters().length > 0
                && node.getParameters().length == node.getMethod().getParameterTypes().length) {
            ret.setDeclareParamTypes(Arrays.stream(node.getMethod().getParameterTypes()).map(Class::getName).collect(Collectors.toList()));
            // Runtime types can differ from declared ones, for example an Object parameter holding
            // a String; a null argument gives a null entry.
            ret.setActualParamTypes(Arrays.stream(node.getParameters()).map(p -> p == null ? null : p.getClass().getName()).collect(Collectors.toList()));
            ret.setParameters(new ArrayList<>(node.getParameters().length));
            for (int i = 0; i < node.getParameters().length; i++) {
                // Safety is judged by the declared type, not the runtime one. An unsafe slot gets
                // null so that positions still line up with declareParamTypes.
                if (TypeHintUtil.serializeTest(node.getMethod().getParameterTypes()[i]).isSafe()) {
                    ret.getParameters().add(toJSON(node.getParameters()[i]));
                } else {
                    ret.getParameters().add(null);
                }
            }
        }
        // A null return value and an unsafe declared return type both leave returns null.
        if (node.getReturnValue() != null && TypeHintUtil.serializeTest(node.getMethod().getReturnType()).isSafe()) {
            ret.setReturns(toJSON(node.getReturnValue()));
        }
        ret.setErrorType(node.getError() != null ? node.getError().getClass().getName() : null);
        ret.setErrorMessage(node.getError() != null ? node.getError().getMessage() : null);
        return ret;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    public List<String> getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(List<String> stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List<String> getDeclareParamTypes() {
        return declareParamTypes;
    }

    public void setDeclareParamTypes(List<String> declareParamTypes) {
        this.declareParamTypes = declareParamTypes;
    }

    public List<String> getActualParamTypes() {
        return actualParamTypes;
    }

    public void setActualParamTypes(List<String> actualParamTypes) {
        this.actualParamTypes = actualParamTypes;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }

    public String getReturns() {
        return returns;
    }

    public void setReturns(String returns) {
        this.returns = returns;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Null input and any exception from fastjson both produce null, so one value that cannot be
     * serialized never aborts building the record.
     */
    final static String toJSON(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return JSON.toJSONString(obj);
        } catch (Exception e) {
            return null;
        }
    }

}
