/*
 * Loads a YAML file into a generated map bean, builds a RuntimeConfig from it and installs that
 * config as the current one. actionConf and detailConf are read first through typed properties;
 * every other top-level map entry is taken as a model definition, and a top-level enable key sets
 * RuntimeConfig.ENABLE. Convertors are parsed before common fields, and both before models,
 * because each later step is handed the earlier results.
 */
package golog.config;

import golog.core.ConvertorFunction;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.ModelField;
import golog.core.TypedFunction;
import golog.core.TypedSupplier;
import golog.jit.MapBean;
import golog.jit.Property;
import golog.util.CacheToSql;
import golog.util.FunctionReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;

public interface YamlConfig extends MapBean {
    Property<YamlActionConfig> actionConf();

    Property<YamlDetailConfig> detailConf();

    /**
     * 从配置文件中解析用于用户切面的配置
     * @param file
     *      文件句柄
     * @return
     *      可用运行时对象
     */
    static RuntimeConfig getInstance(File file) throws IOException {
        YamlConfig yconf;
        try(InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
            // MapBean.compile generates a class for this interface and SnakeYAML loads the whole
            // document into an instance of it; try-with-resources closes the stream even if
            // parsing fails.
            yconf = (YamlConfig) new Yaml().loadAs(stream, MapBean.compile(YamlConfig.class, false));
        }

        RuntimeConfig config = new RuntimeConfig();
        // 配置 action
        YamlActionConfig action = yconf.actionConf().get();
        if(action == null)  throw new RuntimeException("缺少 actionConf 配置");

        // 配置基本包
        if(StringUtils.isBlank(action.getBasePackage()))
            throw new RuntimeException("actionConf.basePackage 不能为空");
        config.setBasePackage(action.getBasePackage());

        // 配置默认session 值
        if(StringUtils.isNotBlank(action.getSessionSupplier())) {
            List<Method> methods = FunctionReference.listMethods(
                action.getBasePackage(), action.getSessionSupplier(), n -> n == 0, true);
            List<TypedSupplier<?>> suppliers = FunctionReference.filterSuppliers(methods);

            if(suppliers.isEmpty() || suppliers.size() > 1)
                throw new RuntimeException(
                    String.format("sessionSupplier指向的方法未找到或存在多个签名：%s", action.getSessionSupplier()));

            config.setSessionSupplier(suppliers.get(0));
        }

        // 硬编码参数描述
        if(!CollectionUtils.isEmpty(action.getMethodAnnotations()))
            config.setMethodAnnoDescriptors(RuntimeConfig.getAnnotationDescriptors(action.getBasePackage(), action.getMethodAnnotations()));

        // 用于 YamlDetailConfig.commonFields
        List<ModelField> finalCommonFields = Collections.emptyList();

        // details from detailConf
        YamlDetailConfig detail = yconf.detailConf().get();
        // detailConf is optional; without it dbPrimaryKey stays "id", no convertors are set and
        // models get no common fields.
        if(detail != null) {
            // primary key 配置
            if(StringUtils.isBlank(detail.getDbPrimaryKey()))
                throw new RuntimeException("detailConf.dbPrimaryKey 不能为空");
            config.setDbPrimaryKey(detail.getDbPrimaryKey());
            if(detail.getIngoredTables() != null) config.setIngoredTables(detail.getIngoredTables());

            // 读取字段注解
            if(!CollectionUtils.isEmpty(detail.getFieldAnnotations()))
                config.setMethodAnnoDescriptors(RuntimeConfig.getAnnotationDescriptors(action.getBasePackage(), detail.getFieldAnnotations()));

            // 1. 解析数据转换器
            if(detail.getValueConvertors() != null) {
                Map<String, ConvertorFunction> convertors = new HashMap<>();
                for(Map.Entry<String, Object> entry : detail.getValueConvertors().entrySet()) {
                    // A map value becomes a lookup-table convertor labelled "<Map>"; any other
                    // value is turned into a string and resolved as a method reference under
                    // basePackage.
                    if(entry.getValue() instanceof Map<?, ?> table) {
                        convertors.put(entry.getKey(), new ConvertorFunction(
                            "<Map>", TypedFunction.of(table), null));
                    } else {
                        convertors.put(entry.getKey(),
                            ConvertorFunction.of(action.getBasePackage(), entry.getValue().toString()));
                    }
                }
                config.setConvertors(convertors);
            }

            // 2. 解析普通字段的默认描述/转换器配置
            if(detail.getCommonFields() != null) {
                // Reads back the convertors set just above, or the default empty map when
                // valueConvertors is absent, so each common field is built with them.
                Map<String, ConvertorFunction> convertors = config.getConvertors();
                // Each name-to-text entry becomes one ModelField, and the same list is later given
                // to every model defined in the YAML.
                finalCommonFields = detail.getCommonFields().entrySet().stream()
                        .map(commonField -> ModelField.of(commonField.getKey(), commonField.getValue(), convertors))
                        .collect(Collectors.toList());
            }
        }

        // 3. 根据${value}配置解析模型
        Map<Insensitive, Model> models = new HashMap<>();
        // The cache-operations model is put first, so a YAML model with the same Insensitive key
        // replaces it.
        models.put(Insensitive.ofModel(CacheToSql.CACHE_OPS_MODEL.getName()), CacheToSql.CACHE_OPS_MODEL);

        // 3.1 记录所有的模型名
        Set<String> sensitiveModelNames = new HashSet<>();
        // Map values define models, "enable" sets the global switch and the two section keys are
        // skipped; anything else, such as a stray "foo: 1", throws.
        for(Map.Entry<String, Object> entry : yconf.entrySet()) {
            if(entry.getValue() instanceof Map<?, ?> modelFields) {
                sensitiveModelNames.add(entry.getKey());
                models.put(Insensitive.ofModel(entry.getKey()),
                    Model.of(entry.getKey(), modelFields, finalCommonFields, config.getConvertors()));
            } else if(entry.getKey().equals("enable")) {
                // Only a real Boolean false turns recording off: enable: false does, but a quoted
                // "false" is a String, is not equal to Boolean.FALSE and leaves recording on.
                RuntimeConfig.ENABLE = !Boolean.FALSE.equals(entry.getValue());
            } else if(entry.getKey().equals("actionConf") || entry.getKey().equals("detailConf")) {
                ;
            } else {
                throw new RuntimeException(String.format("不能识别的额外配置: %s。", entry.getKey()));
            }
        }

        // 3.2 检查模型定义中是否有非法定义
        for(Map.Entry<?, Model> entry : models.entrySet()) {
            Model model = entry.getValue();
            // Every relation target must be among the model names declared in this YAML, and the
            // pre-registered cache model is not in that set. For example, a model whose relation
            // field points to User throws unless a top-level User map exists.
            if(!model.getRelationModelFields().isEmpty() &&
                !model.getRelationModelFields().entrySet().stream().map(Map.Entry::getValue)
                    .map(Insensitive::sensitive).allMatch(sensitiveModelNames::contains))
                throw new RuntimeException(String.format("Model：%s 使用了未定义的关联Model: %s",
                    model.getName(), model.getRelationModelFields().values().toString()));
        }

        // All checks run before these assignments, so a failed load leaves the previous current
        // config in place, though RuntimeConfig.ENABLE may already have been changed during the
        // scan.
        config.setModels(models);

        // 设为当前配置
        RuntimeConfig.config = config;
        return config;
    }
}
