/*
 * Looks up the model entities named by a method's ModelContext annotations, runs each annotation's
 * field scripts against them, and merges the results into the stack frame's context before the
 * chain continues. Each "model:field" value is parsed once per Method into a function that reads
 * the field from the frame context and forms model ids. process fetches the entities from the
 * configured IBackend, publishes them as model and context on the processor, and evaluates the
 * scripts. The processor is cached per Method, and its script fields are reassigned on every call.
 */
package golog.core.task;

import com.google.common.collect.ImmutableList;

import golog.annotation.ModelContext;
import golog.core.GologTask;
import golog.core.Insensitive;
import golog.core.StackNode;
import golog.exp.IScript;
import golog.exp.ScriptEnv;
import golog.model.ModelPO;
import golog.plugin.IBackend;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * <p>计算模型上下文
 *
 * <p>{@link ModelContext#value()} 格式为 "模型名:上下文字段名"，按上下文中该字段的值拼出modelId，
 * 经 {@link IBackend} 查询模型实体后，执行 {@link ModelContext#fields()} 中的脚本并将结果放入上下文
 */
public class ModelContextHandler extends AbstractTaskHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelContextHandler.class);

    @Override
    public void handle(StackNode node, GologTask task) {

        if (node.getMethod() != null) {
            Map<String, Object> modelContext = apply(node.getMethod(), node, node.getParameters());
            if (modelContext != null && !modelContext.isEmpty()) {
                node.contextPut(modelContext);
            }
        }

        getNextHandler().handle(node, task);
    }

    static Map<String, Object> apply(Method method, StackNode node, Object[] params) {
        ModelContext[] mcs = method.getAnnotationsByType(ModelContext.class);
        // Methods without ModelContext return null, which handle treats like an empty result.
        if (mcs.length <= 0) {
            return null;
        }
        ModelContextProcessor mcp = ModelContextProcessor.of(method, mcs);
        return mcp.process(method, node, params);
    }

    public static class ModelContextProcessor extends ScriptEnv {

        /**
         * The whole value must be word:word, e.g. "order:orderId" gives model name order and
         * context key orderId.
         */
        private static final Pattern PARAM = Pattern.compile("(\\w+):(\\w+)");

        /**
         * left:注解，right:从栈帧上下文计算modelId列表的函数
         */
        private List<Pair<ModelContext, Function<StackNode, List<String>>>> fModelIdList;

        /**
         * Format errors found while building the processor; they are logged on every process call,
         * not only once.
         */
        private final List<String> preProcessErrors = new ArrayList<>();

        /**
         * Keyed by Method alone, so the annotations passed on the first call for a method decide
         * the cached processor.
         */
        private static final Map<Method, ModelContextProcessor> MCP_CACHE = new ConcurrentHashMap<>(1024);

        public static ModelContextProcessor of(Method method, ModelContext[] mcs) {
            return MCP_CACHE.computeIfAbsent(method, m -> {
                ModelContextProcessor processor = new ModelContextProcessor();
                assert mcs.length > 0;

                List<Pair<ModelContext, Function<StackNode, List<String>>>> fModelIdList = new ArrayList<>();

                for (final ModelContext mc : mcs) {
                    //格式校验 预处理
                    Matcher matcher = PARAM.matcher(mc.value());

                    if (!matcher.matches()) {
                        processor.preProcessErrors.add(String.format("定义在  %s.%s 上的ModelContext.value()格式错误：%s"
                                , method.getDeclaringClass().getName(), method.getName(), mc.value()));
                        // An invalid entry is skipped; the valid ones on the same method still
                        // work.
                        continue;
                    }

                    final String modelName = matcher.group(1);
                    final String modelCtxRef = matcher.group(2);

                    // Maps the context value to model ids: a collection [1, 2] under model order
                    // gives order:1 and order:2, a single value 5 gives order:5, and a missing
                    // value gives null.
                    Function<StackNode, List<String>> right = node -> {
                        Object obj = node.contextGet(modelCtxRef);
                        if (obj instanceof Collection<?> values) {
                            return values.stream()
                                    .map(e -> modelName + ":" + e)
                                    .collect(Collectors.toList());
                        } else if (obj != null) {
                            return ImmutableList.of(modelName + ":" + obj.toString());
                        }
                        return null;
                    };
                    fModelIdList.add(Pair.of(mc, right));
                }

                // If every entry was invalid, the list stays null and process returns an empty
                // map.
                if (!fModelIdList.isEmpty()) {
                    processor.fModelIdList = fModelIdList;
                }

                processor.setMethodPosition(String.format("%s.%s", method.getDeclaringClass().getName()
                        , method.getName()));

                return processor;
            });
        }

        public Map<String, Object> process(Method method, StackNode contextNode, Object[] params) {
            //输出预处理阶段的格式错误
            if (!preProcessErrors.isEmpty()) {
                for (String error : preProcessErrors) {
                    LOGGER.error(error);
                }
            }
            if (fModelIdList == null) {
                return Collections.emptyMap();
            }

            // params, model and context are inherited fields that the scripts read through this;
            // they are overwritten on each call and for each annotation.
            this.params = params;

            Map<String, Object> contexts = new HashMap<>();

            for (Pair<ModelContext, Function<StackNode, List<String>>> p : fModelIdList) {

                List<String> modelIds = p.getValue().apply(contextNode);

                // Missing ids, a missing backend or an empty query result each skip only the
                // current annotation.
                if (CollectionUtils.isEmpty(modelIds)) {
                    LOGGER.warn(String.format("方法 %s.%s 上的ModelContext注解无法在上下文中找到 %s 字段", method.getDeclaringClass().getName()
                            , method.getName(), p.getKey().value()));
                    continue;
                }

                IBackend backend = IBackend.Helper.current();
                if (backend == null) {
                    LOGGER.error(String.format("golog.plugin.IBackend 插件未配置，请检查配置"));
                    continue;
                }

                List<ModelPO> models = backend.listModelEntity(modelIds);
                if (CollectionUtils.isEmpty(models)) {
                    LOGGER.warn(String.format("方法 %s.%s 上的ModelContext注解，以下modelId查询无结果: %s"
                            , method.getDeclaringClass().getName(), method.getName(), modelIds.toString()));
                    continue;
                }

                // One entity is exposed as a single object and several as a list, each passed
                // through Insensitive.encodeAndViewEntity first.
                if (models.size() == 1) {
                    this.model = Insensitive.encodeAndViewEntity(models.get(0).getEntity());
                } else {
                    this.model = models.stream()
                            .map(ModelPO::getEntity)
                            .map(Insensitive::encodeAndViewEntity)
                            .collect(Collectors.toList());
                }
                this.context = contextNode.contextView();

                // Each field string is parsed as a script and evaluated with this processor; the
                // results merge into one map, so a later script overwrites a key set earlier.
                for (String f : p.getKey().fields()) {
                    IScript s = IScript.ofEntity(f);
                    if (s != null) {
                        contexts.putAll(s.eval(this));
                    } else {
                        LOGGER.warn(String.format("方法 %s.%s 上的ModelContext注解，脚本 %s 无法解析"
                                , method.getDeclaringClass().getName()
                                , method.getName(), f));
                    }
                }
            }
            return contexts;
        }
    }
}
