/*
 * Turns the helper hints collected on a stack frame into InvokeLog records attached to that frame,
 * after the rest of the chain has run. Each hint with a non-blank API name becomes one log. The
 * log carries the task uuid, the declaring service, the serialized response and requests, and a
 * deduplicated search index built from them.
 */
package golog.core.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import golog.core.GologTask;
import golog.core.StackNode;
import golog.model.HelperData;
import golog.model.InvokeLog;
import golog.plugin.SpringMvcInterceptor;
import golog.util.ReadableIndexer;
import golog.util.TypeHintUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelperDataFinalHandler extends AbstractTaskHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelperDataFinalHandler.class);

    @Override
    public void handle(StackNode node, GologTask task) {

        // The chain continues first; the conversion happens on the way back.
        getNextHandler().handle(node, task);

        if (node.getHelperHints() == null || node.getHelperHints().isEmpty()) {
            return;
        }

        for (HelperData hd : node.getHelperHints()) {
            // Hints without an API name are skipped and produce no log.
            if (StringUtils.isNotBlank(hd.getApiName())) {
                InvokeLog log = new InvokeLog();
                log.setUuid(task.getUuid());
                log.setType(hd.getApiType());
                log.setApi(hd.getApiName());
                log.setMills(hd.getMills());
                if (node.getMethod() != null) {
                    log.setService(node.getMethod().getDeclaringClass().getSimpleName());
                    log.setServiceClass(node.getMethod().getDeclaringClass().getName());
                }
                log.setResponse(serialize(hd.getResponse()));
                // Null requests become an empty list, so the index step below can always stream
                // them.
                log.setRequests(hd.getRequests() == null ? Collections.emptyList() : Stream.of(hd.getRequests())
                        .map(HelperDataFinalHandler::serialize).collect(Collectors.toList()));
                // The index merges the short forms ReadableIndexer derives from the response and
                // from every request, keeping each distinct entry once in first-seen order.
                log.setIndex(Stream.concat(Stream.of(log.getResponse()), log.getRequests().stream())
                        .flatMap(o -> ReadableIndexer.shortens(o).stream())
                        .distinct()
                        .collect(Collectors.toList())
                );

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("task [%s] handle hint %s to log %s", task.getThreadName()
                            , JSON.toJSONString(hd), JSON.toJSONString(log)));
                }

                //添加到该方法的日志调用中
                node.getInvokeLogs().add(log);
            }
        }
    }

    /**
     * Reduces a hint value to something loggable. Null stays null and throwables become maps.
     * Other types are passed through, converted via fastjson, or replaced by their class name, as
     * TypeHintUtil decides.
     */
    private static final Object serialize(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Throwable error) {
            Map<String, Object> result = new HashMap<>();
            result.put("class", v.getClass().getName());
            if (error.getMessage() != null) {
                result.put("message", error.getMessage());
            }
            if (error.getStackTrace() != null) {
                // Frames rejected by isNegative are dropped, and at most the first 20 remaining
                // frames are kept.
                List<String> stackTrace = Arrays.stream(error.getStackTrace())
                        .filter(s -> !SpringMvcInterceptor.isNegative(s.getClassName()))
                        .limit(20L)
                        .map(StackTraceElement::toString)
                        .collect(Collectors.toList());
                result.put("stackTrace", stackTrace);
            }
            if (error.getCause() != null) {
                // The cause is stored as the Throwable object itself, not serialized recursively.
                result.put("cause", error.getCause());
            }
            return result;
        }
        if (TypeHintUtil.serializeTest(v.getClass()).isSafe()) {
            return v;
        } else if (TypeHintUtil.serializeTest(v.getClass()).safeSerialize) {
            Object t = JSON.toJSON(v);
            // A JSON object result is copied into a plain HashMap; arrays and scalars from
            // JSON.toJSON are returned as they are.
            if (t instanceof JSONObject json) {
                return new HashMap<>(json);
            } else {
                return t;
            }
        } else {
            // Types that pass neither check are recorded only by their class name.
            return v.getClass().getName();
        }
    }

}
