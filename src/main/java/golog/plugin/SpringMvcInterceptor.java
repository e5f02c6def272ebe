/*
 * Two static tests sort stack-frame class names by prefix: one against the configured base
 * package, one against platform and framework packages.
 */
package golog.plugin;

import golog.config.RuntimeConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 调用栈帧的归类。
 */
public class SpringMvcInterceptor {

    /**
     * @param className 栈帧的类名。
     * @return 是否为应用自身（基本包下、非 $$ 生成代理）的类。
     */
    public static boolean isPositive(String className) {
        String base = RuntimeConfig.current().getBasePackage();
        // Matching base or base + "." lets base a.b match a.b.X but not a.bc.X. The $$ check then
        // drops generated classes.
        return (className.equals(base) || className.startsWith(base + ".")) && !className.contains("$$");
    }

    /**
     * @param className 栈帧的类名。
     * @return 是否为JDK、反射、Spring、CGLIB或Servlet容器的栈帧。
     */
    public static boolean isNegative(String className) {
        return className.contains("$$") || StringUtils.startsWithAny(className, "java.", "javax.", "jdk.",
                "sun.", "com.sun.", "jakarta.", "org.springframework.", "net.sf.cglib.",
                "org.apache.catalina.", "org.apache.coyote.", "org.apache.tomcat.");
    }
}
