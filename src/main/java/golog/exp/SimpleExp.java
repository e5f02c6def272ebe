package golog.exp;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * <p>简单路径表达式，如 {@code user.name}、{@code $args[0].id}、{@code @session.userId}
 *
 * <p>The first name may be a root ({@code args}, {@code session}, {@code context}, {@code model},
 * {@code prev}, {@code curr}) or a parameter's name. Otherwise a parameters script looks the whole
 * path up on each argument in turn (the first non-null value wins), and an entity or operation
 * script looks it up on the model. Maps are read with {@code get}, beans by property, and
 * {@code [n]} indexes lists and arrays; a missing step gives null.
 */
public class SimpleExp implements IScript {

    private static final Pattern PATH = Pattern.compile("[$@]?([A-Za-z_]\\w*)((?:\\.[A-Za-z_]\\w*|\\[\\d+\\])*)");

    private static final Pattern STEP = Pattern.compile("\\.(\\w+)|\\[(\\d+)\\]");

    private enum Kind { PARAMS, ENTITY, OPER }

    private final Kind kind;

    /** 路径：String为属性名，Integer为下标 */
    private final List<Object> path;

    /** 结果的键名：路径中最后一个属性名 */
    private final String name;

    private SimpleExp(Kind kind, List<Object> path, String name) {
        this.kind = kind;
        this.path = path;
        this.name = name;
    }

    /** 参数脚本，不是路径时返回null */
    public static SimpleExp ofParams(String script) {
        return of(script, Kind.PARAMS);
    }

    /** 实体脚本，不是路径时返回null */
    public static SimpleExp ofEntity(String script) {
        return of(script, Kind.ENTITY);
    }

    /** 操作脚本，不是路径时返回null */
    public static SimpleExp ofOper(String script) {
        return of(script, Kind.OPER);
    }

    private static SimpleExp of(String script, Kind kind) {
        Matcher m = PATH.matcher(script);
        if (!m.matches()) {
            return null;
        }
        List<Object> path = new ArrayList<>();
        String name = m.group(1);
        path.add(name);
        Matcher step = STEP.matcher(m.group(2));
        while (step.find()) {
            if (step.group(1) != null) {
                name = step.group(1);
                path.add(name);
            } else {
                path.add(Integer.valueOf(step.group(2)));
            }
        }
        return new SimpleExp(kind, path, name);
    }

    /**
     * Parameters and entity scripts give {name: value}, or an empty map for null; an operation
     * script hands the value to the env's returns consumer and gives an empty map.
     */
    @Override
    public Map<String, Object> eval(ScriptEnv env) {
        Object value = lookup(env);
        if (kind == Kind.OPER) {
            if (env.getReturns() != null) {
                env.getReturns().accept(value);
            }
            return Collections.emptyMap();
        }
        return value == null ? Collections.emptyMap() : Collections.singletonMap(name, value);
    }

    private Object lookup(ScriptEnv env) {
        List<Object> rest = path.subList(1, path.size());
        switch ((String) path.get(0)) {
            case "args":
                return walk(env.getParams(), rest);
            case "session":
                return walk(env.getSession(), rest);
            case "context":
                return walk(env.getContext(), rest);
            case "model":
                return walk(env.getModel(), rest);
            case "prev":
                return walk(env.getPrev(), rest);
            case "curr":
                return walk(env.getCurr(), rest);
            default:
        }
        Object[] params = env.getParams();
        Method method = env.getMethod();
        if (method != null && params != null) {
            Parameter[] ps = method.getParameters();
            for (int i = 0; i < ps.length && i < params.length; i++) {
                if (ps[i].getName().equals(path.get(0))) {
                    return walk(params[i], rest);
                }
            }
        }
        if (kind != Kind.PARAMS) {
            return walk(env.getModel(), path);
        }
        if (params != null) {
            for (Object param : params) {
                Object value = walk(param, path);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    private static Object walk(Object value, List<Object> steps) {
        for (Object step : steps) {
            if (value == null) {
                return null;
            }
            if (step instanceof Integer) {
                int i = (Integer) step;
                if (value instanceof List) {
                    value = i < ((List<?>) value).size() ? ((List<?>) value).get(i) : null;
                } else if (value.getClass().isArray()) {
                    value = i < Array.getLength(value) ? Array.get(value, i) : null;
                } else {
                    return null;
                }
            } else if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(step);
            } else {
                PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(value.getClass(), (String) step);
                if (pd == null || pd.getReadMethod() == null) {
                    return null;
                }
                ReflectionUtils.makeAccessible(pd.getReadMethod());
                value = ReflectionUtils.invokeMethod(pd.getReadMethod(), value);
            }
        }
        return value;
    }
}
