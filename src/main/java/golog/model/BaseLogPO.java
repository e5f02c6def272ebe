package golog.model;

import golog.core.Insensitive;
import golog.util.LinearIndexer;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Base of every log record: the task uuid, the context gathered along the stack, and the
 * controller of the action the log belongs to.
 */
public abstract class BaseLogPO extends BasePO {

    private String uuid;

    private Map<String, Object> context;

    private List<Integer> contextIndex;

    private String controller;

    private String controllerName;

    private String controllerPath;

    /**
     * Rebuilds contextIndex from context: one LinearIndexer hash per entry, the key taken in its
     * Insensitive form. Entries whose value cannot be hashed are left out.
     */
    public void indexContext() {
        this.contextIndex = context.entrySet().stream()
                .map(e -> LinearIndexer.hash(Insensitive.ofField(e.getKey()).toString(), e.getValue()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    public List<Integer> getContextIndex() {
        return contextIndex;
    }

    public void setContextIndex(List<Integer> contextIndex) {
        this.contextIndex = contextIndex;
    }

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        this.controller = controller;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    public String getControllerPath() {
        return controllerPath;
    }

    public void setControllerPath(String controllerPath) {
        this.controllerPath = controllerPath;
    }

}
