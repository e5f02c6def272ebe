/*
 * Compiles script strings into evaluators for three uses (call parameters, entities and
 * operations), keeping a separate concurrent cache per use keyed by the script text. Each ofX
 * method tries the SimpleExp parser first and falls back to JavaScriptExp when it returns null.
 * Parse failures become a RuntimeException naming the script. The evalX methods run the compiled
 * script against a ScriptEnv, then either put the resulting map into the StackNode context or, for
 * operations, capture a value through a returns callback. Errors during evaluation are logged with
 * the env's method position rather than thrown.
 */
package golog.exp;

import golog.core.StackNode;
import golog.util.Holder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FunctionalInterface
public interface IScript {

    Logger LOGGER = LoggerFactory.getLogger(IScript.class);

    /** ***** 参数处理 *****/
    Map<String, IScript> PARAMS_CACHE = new ConcurrentHashMap<>(1024);
    static IScript ofParams(String script) {
        // computeIfAbsent stores a result only on success; when parsing throws, the wrapped
        // exception escapes and nothing is cached, so the same script is parsed again on the next
        // call.
        return PARAMS_CACHE.computeIfAbsent(script, (s) -> {
            try {
                IScript se = SimpleExp.ofParams(s);
                // A null from SimpleExp means the script is not in its simpler form, so the whole
                // text goes to JavaScriptExp instead.
                return se != null ? se : JavaScriptExp.of(s);
            } catch (Exception e) {
                throw new RuntimeException(String.format("脚本 %s 无法解析", s), e);
            }
        });
    }
    static void evalParams(String script, ScriptEnv env, StackNode contextNode) {
        try {
            // Parse errors and evaluation errors both arrive here as RuntimeException, so either
            // is logged and the context is left unchanged.
            contextNode.contextPut(ofParams(script).eval(env));
        } catch (RuntimeException e) {
            LOGGER.error(String.format("%s 的脚本处理时报错", env.methodPosition), e);
        }
    }

    /** ***** 实体参数处理 *****/
    Map<String, IScript> ENTITY_CACHE = new ConcurrentHashMap<>(1024);
    static IScript ofEntity(String script) {
        return ENTITY_CACHE.computeIfAbsent(script, (s) -> {
            try {
                IScript se = SimpleExp.ofEntity(s);
                return se != null ? se : JavaScriptExp.of(s);
            } catch (Exception e) {
                throw new RuntimeException(String.format("脚本 %s 无法解析", s), e);
            }
        });
    }
    static void evalEntity(String script, Object entity, ScriptEnv env, StackNode contextNode) {
        try {
            // The model is set before the script runs so that the entity is visible to it during
            // eval.
            env.setModel(entity);
            contextNode.contextPut(ofEntity(script).eval(env));
        } catch (RuntimeException e) {
            LOGGER.error(String.format("%s 的脚本处理时报错", env.methodPosition), e);
        }
    }

    /** ***** 操作处理 *****/
    Map<String, IScript> OPER_CACHE = new ConcurrentHashMap<>(1024);
    static IScript ofOper(String script) {
        return OPER_CACHE.computeIfAbsent(script, (s) -> {
            try {
                IScript se = SimpleExp.ofOper(s);
                return se != null ? se : JavaScriptExp.of(s);
            } catch (Exception e) {
                throw new RuntimeException(String.format("脚本 %s 无法解析", s), e);
            }
        });
    }
    static Object evalOper(String script, ScriptEnv env, StackNode contextNode) {
        try {
            // Operations run with the current context as their model, and their result arrives
            // through the returns callback; the map returned by eval is discarded.
            env.setModel(env.getContext());
            Holder<Object> ret = new Holder<>();
            env.setReturns(ret::setValue);
            ofOper(script).eval(env);
            Object value = ret.getValue();
            // 只返回基本类型的结果
            if (JavaScriptExp.isBasicObject(value) != null) {
                return value;
            }
            return null;
        } catch (RuntimeException e) {
            LOGGER.error(String.format("%s 的脚本处理时报错", env.methodPosition), e);
            return null;
        }
    }

    /** ***** 解析结果 *****/
    Map<String, Object> eval(ScriptEnv env);

}
