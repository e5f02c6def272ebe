/*
 * A plain mutable bean. Each field has one getter and one setter that store and return the value
 * unchanged, with no checks or defaults. BaseLogPO adds the uuid, context and controller fields
 * that the other logs share.
 */
package golog.model;

/**
 * One request handled by a controller method: its request, response, exception and duration.
 */
public class ActionLog extends BaseLogPO {

    private String controllerClass;

    private String operation;

    /**
     * Typed as Object, so any request value is held as given. Nothing here copies or converts it,
     * and the same holds for controllerResponse.
     */
    private Object controllerRequest;

    private Object controllerResponse;

    /**
     * The type and message are two separate strings rather than a Throwable. Both start null and
     * stay null unless set.
     */
    private String exceptionType;

    private String exceptionMessage;

    /**
     * A boxed Long, so a log that was never given a value reads null, where a primitive would read
     * 0.
     */
    private Long mills;

    public String getControllerClass() {
        return controllerClass;
    }

    public void setControllerClass(String controllerClass) {
        this.controllerClass = controllerClass;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Object getControllerRequest() {
        return controllerRequest;
    }

    public void setControllerRequest(Object controllerRequest) {
        this.controllerRequest = controllerRequest;
    }

    public Object getControllerResponse() {
        return controllerResponse;
    }

    public void setControllerResponse(Object controllerResponse) {
        this.controllerResponse = controllerResponse;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public Long getMills() {
        return mills;
    }

    public void setMills(Long mills) {
        this.mills = mills;
    }

}
