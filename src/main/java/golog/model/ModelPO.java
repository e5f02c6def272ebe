package golog.model;

import java.util.List;
import java.util.Map;

import mongor.Rule;
import mongor.RuleType;

import org.springframework.data.mongodb.core.index.Indexed;

/**
 * Latest stored state of one model entity, upserted by modelId.
 */
public class ModelPO extends BasePO {

    private String modelName;

    /**
     * Model name and refid, e.g. "order:42". The query field modelIds matches any of several ids.
     */
    @Indexed(unique = true)
    @Rule(field = "modelIds", type = RuleType.COLLISION)
    private String modelId;

    /** Field values keyed in the Insensitive form, e.g. user_name. */
    private Map<String, Object> entity;

    /** LinearIndexer hashes of the model's unique fields. */
    private List<Integer> modelIndex;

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

    public Map<String, Object> getEntity() {
        return entity;
    }

    public void setEntity(Map<String, Object> entity) {
        this.entity = entity;
    }

    public List<Integer> getModelIndex() {
        return modelIndex;
    }

    public void setModelIndex(List<Integer> modelIndex) {
        this.modelIndex = modelIndex;
    }

}
