package golog.model;

import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;

/**
 * One change of a model entity: prev is the stored entity before it, curr the fields whose value
 * changed. Keys are in the Insensitive form.
 */
public class ModelLog extends BaseLogPO {

    private String modelName;

    private String modelId;

    private Map<String, Object> prev;

    private Map<String, Object> curr;

    private List<String> relationNames;

    private List<String> relationIds;

    /** The detail log of the same change; never stored. */
    @Transient
    private DetailLog detailLog;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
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

    public List<String> getRelationNames() {
        return relationNames;
    }

    public void setRelationNames(List<String> relationNames) {
        this.relationNames = relationNames;
    }

    public List<String> getRelationIds() {
        return relationIds;
    }

    public void setRelationIds(List<String> relationIds) {
        this.relationIds = relationIds;
    }

    public DetailLog getDetailLog() {
        return detailLog;
    }

    public void setDetailLog(DetailLog detailLog) {
        this.detailLog = detailLog;
    }

}
