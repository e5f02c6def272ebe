/*
 * Storage contract for the logging subsystem: paged queries over persisted records, lookup and
 * upsert of model entities, and append plus paged query for each log kind. Paged queries return a
 * Pair of the page rows and a total count. Helper holds the active implementation so that static
 * callers can reach it through current(), which returns null until an implementation has stored
 * itself there.
 */
package golog.plugin;

import golog.core.Insensitive;
import golog.core.Model;
import golog.model.ActionLog;
import golog.model.BasePO;
import golog.model.DetailLog;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.model.OperationLog;
import golog.model.QueryDTO;
import golog.model.StackLog;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.mongodb.core.query.Criteria;

public interface IBackend {

    /** ***** Persist PO 查询 ***** */
    <T extends BasePO> List<T> queryList(QueryDTO query, Class<T> modelType);

    /** ***** ModelPO 处理 ***** */
    ModelPO getModelEntity(String modelName, String modelId);
    /**
     * Looks up the stored entity that matches the model's unique fields, taking their values from
     * the given field map.
     */
    ModelPO getModelEntity(Map<Insensitive, Object> entity, Model model);
    List<ModelPO> listModelEntity(List<String> modelIds);
    void upsertModelEntity(ModelPO modelPO);
    List<ModelPO> queryModelByPage(Criteria criteria, int pageNo, int pageSize);

    /** ***** ActionLog 处理 ***** */
    void appendAction(ActionLog action);
    Pair<List<ActionLog>, Long> queryActionsByPage(QueryDTO query);
    @Deprecated
    ActionLog queryActionByUuid(String uuid);

    /** ***** OperationLog 处理 ***** */
    void appendOperations(List<OperationLog> operations);
    Pair<List<OperationLog>, Long> queryOperationsByPage(QueryDTO query);

    /** ***** DetailLog 处理 ***** */
    void appendDetailLogs(List<DetailLog> details);

    /** ***** DetailStack 处理 ***** */
    void appendStackLog(List<StackLog> stacks);

    /** ***** InvokeLog 处理 ***** */
    void appendInvokeLogs(List<InvokeLog> invokes);

    /** ***** DataLog 处理 ***** */
    Pair<List<DetailLog>, Long> queryLogsPage(QueryDTO query);
    void appendModelLog(ModelLog dataLog);

    class Helper {
        /**
         * The field is package-private, so only classes in this package can assign it; volatile
         * makes the assignment visible to other threads.
         */
        static volatile IBackend backend;
        static public IBackend current() {
            return backend;
        }
    }

}
