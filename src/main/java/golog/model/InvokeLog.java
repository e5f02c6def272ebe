/*
 * A mutable BaseLogPO bean for one external call, where each getter and setter stores and returns
 * its field unchanged. It adds service, serviceClass and index fields that HelperData lacks.
 */
package golog.model;

import java.util.List;

/**
 * One external call reported through HelperData. index holds the short readable values of the
 * response and requests.
 */
public class InvokeLog extends BaseLogPO {

    private String type;

    private String api;

    /**
     * A boxed Long, so it may be null.
     */
    private Long mills;

    private String service;

    private String serviceClass;

    private Object response;

    /**
     * A List, whereas HelperData keeps its requests as an Object[], so moving values from one to
     * the other needs a copy or a list view of the array.
     */
    private List<Object> requests;

    /**
     * Strings only, kept separate from response and requests, which stay as raw Objects.
     */
    private List<String> index;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public Long getMills() {
        return mills;
    }

    public void setMills(Long mills) {
        this.mills = mills;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public List<Object> getRequests() {
        return requests;
    }

    public void setRequests(List<Object> requests) {
        this.requests = requests;
    }

    public List<String> getIndex() {
        return index;
    }

    public void setIndex(List<String> index) {
        this.index = index;
    }

}
