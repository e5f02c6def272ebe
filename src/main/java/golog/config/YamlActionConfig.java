package golog.config;

import java.util.List;

/**
 * Plain bean that SnakeYAML fills from the actionConf section; YamlConfig.getInstance requires
 * basePackage and resolves sessionSupplier and methodAnnotations as method references inside it.
 */
public class YamlActionConfig {
    private String basePackage;

    /**
     * Optional; when it is set it must name exactly one supplier method, or loading throws.
     */
    private String sessionSupplier;

    private String logger;

    /**
     * Each entry must resolve to exactly one function that takes an annotation.
     */
    private List<String> methodAnnotations;

    /**
     * 兼容旧有的声明方式
     */
    @Deprecated
    private List<String> controllers;

    public String getBasePackage() {
        return basePackage;
    }

    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

    public String getSessionSupplier() {
        return sessionSupplier;
    }

    public void setSessionSupplier(String sessionSupplier) {
        this.sessionSupplier = sessionSupplier;
    }

    public String getLogger() {
        return logger;
    }

    public void setLogger(String logger) {
        this.logger = logger;
    }

    public List<String> getMethodAnnotations() {
        return methodAnnotations;
    }

    public void setMethodAnnotations(List<String> methodAnnotations) {
        this.methodAnnotations = methodAnnotations;
    }

    @Deprecated
    public List<String> getControllers() {
        return controllers;
    }
    
    @Deprecated
    public void setControllers(List<String> controllers) {
        this.controllers = controllers;
    }

}
