/*
 * A mutable bean that holds per-change notes as parallel lists. The setters keep the list
 * references as given, so the length rule between notes and operations is kept by whoever fills
 * them and is not checked here.
 */
package golog.model;

import java.util.List;

/**
 * Readable notes of one model change. operations has the same length as notes: operations[i] is
 * the method that made notes[i].
 */
public class DetailLog extends BaseLogPO {

    private String modelName;

    private String modelId;

    private List<String> notes;

    private List<String> operations;

    /**
     * Kept apart from notes and operations, so it is not bound by their index rule.
     */
    private List<String> stackTrace;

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

    public List<String> getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(List<String> stackTrace) {
        this.stackTrace = stackTrace;
    }

}
