/*
 * A mutable bean for one logged operation in which every field has a plain getter and setter. The
 * flags are primitives that default to false. The other fields are reference types that stay null
 * until set, and nothing here checks that related fields agree.
 */
package golog.model;

import java.util.List;

import org.springframework.data.annotation.Transient;

/**
 * One @LogOperation of a traced method. A distinct log is copied once per changed model, and
 * notes then hold the rendered note followed by the model's detail notes.
 */
public class OperationLog extends BaseLogPO {

    private String service;

    private String serviceClass;

    private String note;

    /**
     * A String[] here, while notes and operations are List<String>. The setters keep the given
     * array or list itself rather than a copy.
     */
    private String[] args;

    /**
     * A primitive boolean, so a new log reads false until set. mills is a boxed Long and reads
     * null instead.
     */
    private boolean details;

    private Long mills;

    /**
     * Also primitive and false by default. distinctModels is an independent array, so nothing here
     * ties the flag and the array together.
     */
    private boolean distinct;

    private String[] distinctModels;

    private String modelName;

    private String modelId;

    /**
     * relationNames and relationIds are two separate lists, and this class does not check that
     * they have the same length.
     */
    private List<String> relationNames;

    private List<String> relationIds;

    /** The model change this log was copied for; never stored. */
    @Transient
    private ModelLog model;

    /**
     * Null until set. On a distinct copy, a model with three detail notes gives a list of size
     * four: the rendered note first, then those three.
     */
    private List<String> notes;

    private List<String> operations;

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

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public boolean isDetails() {
        return details;
    }

    public void setDetails(boolean details) {
        this.details = details;
    }

    public Long getMills() {
        return mills;
    }

    public void setMills(Long mills) {
        this.mills = mills;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public String[] getDistinctModels() {
        return distinctModels;
    }

    public void setDistinctModels(String[] distinctModels) {
        this.distinctModels = distinctModels;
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

    public ModelLog getModel() {
        return model;
    }

    public void setModel(ModelLog model) {
        this.model = model;
    }

    public List<String> getNotes() {
        return notes;
    }

    public void setNotes(List<String> notes) {
        this.notes = notes;
    }

    public List<String> getOperations() {
        return operations;
    }

    public void setOperations(List<String> operations) {
        this.operations = operations;
    }

}
