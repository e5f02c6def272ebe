/*
 * Fans each detail log out to every IDetailLogListener bean in the Spring context. The listener
 * map is static and is filled once this bean's properties are set; the bean is non-lazy, so this
 * happens at context startup. Before that, sendDetail reaches no listener.
 */
package golog.plugin;

import com.google.common.collect.ImmutableMap;

import golog.core.StackSql;
import golog.model.DetailLog;
import golog.model.ModelPO;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(false)
public class LogDistributor implements ApplicationContextAware, InitializingBean {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The context is already present here because setApplicationContext runs before
        // afterPropertiesSet. The copy is immutable, so iterating it in sendDetail needs no lock.
        detailLogListeners = ImmutableMap.copyOf(applicationContext.getBeansOfType(IDetailLogListener.class));
    }

    private static volatile Map<String, IDetailLogListener> detailLogListeners = Collections.emptyMap();

    public static void sendDetail(DetailLog log, ModelPO entity, StackSql sql) {
        detailLogListeners.forEach((n, l) -> {
            try {
                l.receive(log, entity, sql);
            } catch (Exception e) {
                // A failing listener is handed its own exception, and the loop goes on to the
                // remaining listeners.
                l.onException(e);
            }
        });
    }
}
