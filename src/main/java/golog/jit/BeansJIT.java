package golog.jit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 反射辅助
 */
public final class BeansJIT {

    private BeansJIT() {
    }

    /**
     * <p>列出类及其所有父类(含Object)中声明的方法
     *
     * <p>Each method is made accessible where the module system allows it; a method that cannot be
     * opened is still listed.
     */
    public static List<Method> recurMethods(Class<?> clazz) {
        List<Method> ret = new ArrayList<>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                try {
                    m.setAccessible(true);
                } catch (RuntimeException ignore) {
                    // 无法打开的方法保持原样
                }
                ret.add(m);
            }
        }
        return ret;
    }
}
