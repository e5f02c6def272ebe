package golog.exp;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * <p>JavaScript脚本(Nashorn)
 *
 * <p>A script sees each parameter by name and the roots {@code args}, {@code session},
 * {@code context}, {@code model}, {@code prev} and {@code curr} (a root wins over a parameter of the
 * same name). Its value goes to the env's returns consumer when one is set; when the value is a JS
 * object, its entries are the result of {@link #eval(ScriptEnv)}.
 */
public class JavaScriptExp implements IScript {

    private static final Compilable ENGINE = (Compilable) new NashornScriptEngineFactory().getScriptEngine();

    private final CompiledScript script;

    private JavaScriptExp(CompiledScript script) {
        this.script = script;
    }

    /**
     * 编译脚本
     *
     * @throws ScriptException 语法错误
     */
    public static JavaScriptExp of(String script) throws ScriptException {
        return new JavaScriptExp(ENGINE.compile(script));
    }

    @Override
    public Map<String, Object> eval(ScriptEnv env) {
        Bindings bindings = new SimpleBindings();
        Method method = env.getMethod();
        Object[] params = env.getParams();
        if (method != null && params != null) {
            Parameter[] ps = method.getParameters();
            for (int i = 0; i < ps.length && i < params.length; i++) {
                bindings.put(ps[i].getName(), params[i]);
            }
        }
        bindings.put("args", params);
        bindings.put("session", env.getSession());
        bindings.put("context", env.getContext());
        bindings.put("model", env.getModel());
        bindings.put("prev", env.getPrev());
        bindings.put("curr", env.getCurr());

        Object value;
        try {
            value = script.eval(bindings);
        } catch (ScriptException e) {
            throw new RuntimeException(e);
        }
        if (env.getReturns() != null) {
            env.getReturns().accept(value);
        }
        if (value instanceof ScriptObjectMirror && !((ScriptObjectMirror) value).isArray()) {
            return new LinkedHashMap<>((ScriptObjectMirror) value);
        }
        return Collections.emptyMap();
    }

    /**
     * 只接受基本类型的值
     *
     * @return 值为字符串、数字、布尔、字符、日期或枚举时返回该值，否则返回null
     */
    public static Object isBasicObject(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Date || value instanceof Enum ? value : null;
    }
}
