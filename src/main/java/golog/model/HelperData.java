/*
 * A mutable carrier that does not extend BaseLogPO, unlike the log types, so it has no uuid or
 * context of its own.
 */
package golog.model;

/**
 * An external call reported by the caller through StackTraceSession.onHelperHint.
 */
public class HelperData {

    private String apiType;

    private String apiName;

    private Long mills;

    /**
     * An array with one element per request argument. The setter keeps the given array itself, so
     * later writes to that array show through.
     */
    private Object[] requests;

    private Object response;

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public Long getMills() {
        return mills;
    }

    public void setMills(Long mills) {
        this.mills = mills;
    }

    public Object[] getRequests() {
        return requests;
    }

    public void setRequests(Object[] requests) {
        this.requests = requests;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

}
