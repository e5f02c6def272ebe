/*
 * A mutable query bean with a plain getter and setter per field. pageNo and pageSize are primitive
 * ints with defaults, while every condition field is a reference type that stays null until set.
 */
package golog.model;

import java.util.Date;
import java.util.List;

/**
 * Query of the stored records. pageNo and pageSize only page the results; every other non-null
 * field is a condition.
 */
public class QueryDTO {

    /**
     * Defaults to 1, and pageSize to 20. As primitive ints neither can be null, so paging always
     * has values even when the caller sets nothing, and no range check here stops 0 or negative
     * values.
     */
    private int pageNo = 1;

    private int pageSize = 20;

    private String uuid;

    private String modelName;

    /**
     * modelId takes a single id and modelIds a list of them, as two separate fields.
     */
    private String modelId;

    private List<String> modelIds;

    /**
     * createTimeFrom and createTimeTo are independent Dates. Either may be null, and nothing here
     * checks that From is not after To.
     */
    private Date createTimeFrom;

    private Date createTimeTo;

    private String operation;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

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

    public List<String> getModelIds() {
        return modelIds;
    }

    public void setModelIds(List<String> modelIds) {
        this.modelIds = modelIds;
    }

    public Date getCreateTimeFrom() {
        return createTimeFrom;
    }

    public void setCreateTimeFrom(Date createTimeFrom) {
        this.createTimeFrom = createTimeFrom;
    }

    public Date getCreateTimeTo() {
        return createTimeTo;
    }

    public void setCreateTimeTo(Date createTimeTo) {
        this.createTimeTo = createTimeTo;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

}
