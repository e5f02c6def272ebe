package golog.plugin;

import golog.core.StackSql;
import golog.model.DetailLog;
import golog.model.ModelPO;

/**
 * 数据变更日志的监听者；Spring容器中的实现由 {@link LogDistributor} 通知。
 */
public interface IDetailLogListener {

    /**
     * 收到一条数据变更日志。
     *
     * @param log    变更日志。
     * @param entity 变更后的模型实体。
     * @param sql    产生该变更的SQL。
     */
    void receive(DetailLog log, ModelPO entity, StackSql sql);

    /**
     * receive 抛出异常时调用。
     *
     * @param e 异常。
     */
    void onException(Exception e);
}
