/*
 * IBackend implementation that keeps model entities and each log kind in its own mongor Database
 * over one MongoTemplate. Construction registers the instance as the current backend.
 * setMongoTemplate, and optionally setDataLogCappedBytes, must be called before init, which builds
 * the databases from those values. Action, detail, model-log, stack and invoke logs are created
 * with the cap size, while models and operations are not. Paged log queries skip the count query
 * when the page comes back short.
 */
package golog.plugin;

import com.google.common.collect.ImmutableList;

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
import golog.util.LinearIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import mongor.Database;
import mongor.DatabaseImpl;
import mongor.exception.NoUniqueKeyException;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.CollectionUtils;

public class MongorBackend implements IBackend {

    private MongoTemplate mongoTemplate;
    /**
     * The default is 10 GiB, which is 10 × 1024³ = 10,737,418,240 bytes. init reads this value, so
     * a change made after init does not affect databases already built.
     */
    private Long dataLogCappedBytes = 10L * 1024 * 1024 * 1024;  // 最大10G

    private Database<ModelPO, QueryDTO> modelDatabase;
    private Database<ActionLog, QueryDTO> actionDatabase;
    private Database<OperationLog, QueryDTO> operationDatabase;
    private Database<DetailLog, QueryDTO> detailDatabase;
    private Database<ModelLog, QueryDTO> dataDatabase;
    private Database<StackLog, QueryDTO> stackDatabase;
    private Database<InvokeLog, QueryDTO> invokeDatabase;
    
    /**
     * Empty until init runs, so queryList returns an empty list for any type before then.
     */
    private List<Database<? extends BasePO, QueryDTO>> allDbs = Collections.emptyList();

    public MongorBackend() {
        // Each new instance replaces the previous one as IBackend.Helper.current(), even before
        // init has run.
        IBackend.Helper.backend = this;
    }

    /* **********************************************************************
     * 初始化
     * ********************************************************************** */
    public void init() {
        // mongoTemplate must already be set here, because every database is built from the value
        // read at this point.
        modelDatabase       = new DatabaseImpl<>(mongoTemplate, ModelPO.class, QueryDTO.class);
        actionDatabase      = new DatabaseImpl<>(mongoTemplate, ActionLog.class, QueryDTO.class, dataLogCappedBytes);
        operationDatabase   = new DatabaseImpl<>(mongoTemplate, OperationLog.class, QueryDTO.class);
        detailDatabase      = new DatabaseImpl<>(mongoTemplate, DetailLog.class, QueryDTO.class, dataLogCappedBytes);
        dataDatabase        = new DatabaseImpl<>(mongoTemplate, ModelLog.class, QueryDTO.class, dataLogCappedBytes);
        stackDatabase       = new DatabaseImpl<>(mongoTemplate, StackLog.class, QueryDTO.class, dataLogCappedBytes);
        invokeDatabase      = new DatabaseImpl<>(mongoTemplate, InvokeLog.class, QueryDTO.class, dataLogCappedBytes);
        // allDbs lists each database so that queryList can find one by its persisted class.
        allDbs = ImmutableList.of(modelDatabase, actionDatabase, operationDatabase, detailDatabase, dataDatabase, stackDatabase, invokeDatabase);
    }

    /* **********************************************************************
     * 属性设置
     * ********************************************************************** */
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setDataLogCappedBytes(Long dataLogCappedBytes) {
        this.dataLogCappedBytes = dataLogCappedBytes;
    }

    /* **********************************************************************
     * Persist PO 查询
     * ********************************************************************** */
    @Override
    public <T extends BasePO> List<T> queryList(QueryDTO query, Class<T> modelType) {
        // Matching uses exact class equality, so a subclass of a persisted type finds no database
        // and yields an empty list.
        Objects.requireNonNull(modelType);
        for (Database<? extends BasePO, QueryDTO> db : allDbs) {
            if (modelType.equals(db.getPersistClass())) {
                @SuppressWarnings("unchecked")
                Database<T, QueryDTO> pdb = (Database<T, QueryDTO>) db;
                return pdb.queryPage(query, query.getPageNo(), query.getPageSize());
            }
        }
        return Collections.emptyList();
    }
    
    /* **********************************************************************
     * ModelPO 处理
     * ********************************************************************** */
    @Override
    public ModelPO getModelEntity(String modelName, String modelId) {
        QueryDTO query = new QueryDTO();
        query.setModelName(modelName);
        query.setModelId(modelId);
        // Page 1 of size 1 fetches at most one match, or null when there is none.
        return modelDatabase.queryPage(query, 1, 1).stream().findFirst().orElse(null);
    }
    @Override
    public ModelPO getModelEntity(Map<Insensitive, Object> entity, Model model) {
        // The unique fields decide identity for the upsert lookup; with none there is no way to
        // pick a single entity, so the call fails.
        Set<Insensitive> uniqueKeys = model.getUniqueFields();
        if (CollectionUtils.isEmpty(uniqueKeys)) {
            throw new RuntimeException(String.format("uniqueKeys must not be empty for 'insert on duplicate update' of Model %s", model.getName()));
        }
        List<Criteria> list = new ArrayList<>();
        // When the refid field is one of the unique keys, the lookup uses only modelId, built as
        // name:value. For example, model order with refid 42 gives order:42, and the other unique
        // keys are ignored.
        if (uniqueKeys.contains(model.getRefidField())) {
            Object value = entity.get(model.getRefidField());
            if (value == null) {
                throw new RuntimeException(String.format("refId from uniqueKeys not existing in query of Model %s", model.getName()));
            }
            list.add(Criteria.where("modelId").is(String.format("%s:%s", model.getName(), value)));
        } else {
            // Otherwise each unique key adds an equality on entity.<key>, plus a modelIndex
            // equality when LinearIndexer.hash gives a value. A key missing from the map must also
            // be absent from the stored entity.
            for (Insensitive uk : uniqueKeys) {
                Object value = entity.get(uk);
                if (value != null) {
                    list.add(Criteria.where("entity." + uk.toString()).is(value));
                    Integer hash = LinearIndexer.hash(uk.toString(), value);
                    if (hash != null) {
                        list.add(Criteria.where("modelIndex").is(hash));
                    }
                } else {
                    list.add(Criteria.where("entity." + uk.toString()).exists(false));
                }
            }
        }
        // A single criterion is used as it is; several are combined with andOperator, so every one
        // of them must match.
        Criteria criteria = (list.size() == 1) ? list.get(0) : new Criteria().andOperator(list.toArray(new Criteria[0]));
        // Only the first match is returned when several documents satisfy the criteria.
        return modelDatabase.query(criteria).stream().findFirst().orElse(null);
    }
    @Override
    public List<ModelPO> listModelEntity(List<String> modelIds) {
        // A null or empty id list returns at once, without a query.
        if (modelIds == null || modelIds.isEmpty()) {
            return Collections.emptyList();
        }
        QueryDTO query = new QueryDTO();
        query.setModelIds(modelIds);
        return modelDatabase.query(query);
    }
    @Override
    public void upsertModelEntity(ModelPO modelPO) {
        try {
            modelDatabase.upsert(modelPO);
        } catch (NoUniqueKeyException e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public List<ModelPO> queryModelByPage(Criteria criteria, int pageNo, int pageSize) {
        return modelDatabase.queryPage(criteria, pageNo, pageSize);
    }

    /* **********************************************************************
     * ActionLog 处理
     * ********************************************************************** */
    @Override
    public void appendAction(ActionLog action) {
        actionDatabase.insert(action);
    }
    @Override
    public Pair<List<ActionLog>, Long> queryActionsByPage(QueryDTO query) {
        List<ActionLog> list = actionDatabase.queryPage(query, query.getPageNo(), query.getPageSize());
        // A short page must be the last one, so the total is derived without a count query. For
        // example, page 3 of size 20 with 7 rows gives (3 - 1) * 20 + 7 = 47, and the 1L keeps the
        // product in long arithmetic. A full page may not be the last, so the total then comes
        // from queryCount.
        if (list.size() < query.getPageSize()) {
            return Pair.of(list, (query.getPageNo() - 1L) * query.getPageSize() + list.size());
        } else {
            return Pair.of(list, actionDatabase.queryCount(query));
        }
    }
    @Override
    public ActionLog queryActionByUuid(String uuid) {
        Objects.requireNonNull(uuid);
        QueryDTO query = new QueryDTO();
        query.setUuid(uuid);
        // Only the listed fields are fetched, for the first action with this uuid.
        return actionDatabase.queryPage(query, 1, 1,
                "uuid", "controller", "controllerClass", "controllerName", "controllerPath", "operation", "context")
                    .stream().findFirst().orElse(null);
    }

    /* **********************************************************************
     * StackLog 处理
     * ********************************************************************** */
    @Override
    public void appendStackLog(List<StackLog> stacks) {
        stackDatabase.insert(stacks);
    }

    /* **********************************************************************
     * ModelLog 处理
     * ********************************************************************** */
    @Override
    public void appendModelLog(ModelLog dataLog) {
        dataDatabase.insert(dataLog);
    }
    
    /* **********************************************************************
     * DetailLog 处理
     * ********************************************************************** */
    @Override
    public void appendDetailLogs(List<DetailLog> details) {
        detailDatabase.insert(details);
    }
    
    /* **********************************************************************
     * InvokeLog 处理
     * ********************************************************************** */
    @Override
    public void appendInvokeLogs(List<InvokeLog> invokes) {
        invokeDatabase.insert(invokes);
    }

    /* **********************************************************************
     * DetailLog 查询
     * ********************************************************************** */
    @Override
    public Pair<List<DetailLog>, Long> queryLogsPage(QueryDTO query) {
        // Uses the same total rule as queryActionsByPage: a short page gives the total directly,
        // and a full page triggers queryCount.
        List<DetailLog> list = detailDatabase.queryPage(query, query.getPageNo(), query.getPageSize());
        if (list.size() < query.getPageSize()) {
            return Pair.of(list, (query.getPageNo() - 1L) * query.getPageSize() + list.size());
        } else {
            return Pair.of(list, detailDatabase.queryCount(query));
        }
    }

    /* **********************************************************************
     * OperationLog 处理
     * ********************************************************************** */
    @Override
    public void appendOperations(List<OperationLog> operations) {
        operationDatabase.insert(operations);
    }

    @Override
    public Pair<List<OperationLog>, Long> queryOperationsByPage(QueryDTO query) {
        List<OperationLog> list = operationDatabase.queryPage(query, query.getPageNo(), query.getPageSize());
        // A short page yields the total by arithmetic; a full one costs an extra count query.
        if (list.size() < query.getPageSize()) {
            return Pair.of(list, (query.getPageNo() - 1L) * query.getPageSize() + list.size());
        } else {
            return Pair.of(list, operationDatabase.queryCount(query));
        }
    }

}
