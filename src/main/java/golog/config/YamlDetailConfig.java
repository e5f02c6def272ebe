/*
 * Plain bean that SnakeYAML fills from the detailConf section; YamlConfig.getInstance reads it
 * only when that section exists, and then requires dbPrimaryKey.
 */
package golog.config;

import java.util.List;
import java.util.Map;

public class YamlDetailConfig {
    /**
     * 数据库主键名称
     */
    private String dbPrimaryKey;

    /**
     * 需要读取注解的字段，字符串引用的方法需要返回一个注解或NULL以实现类拦截
     * 例如：com.example.controller.DemoController.getSellerPk
     */
    private List<String> fieldAnnotations;

    /**
     * 需要转换的值，字符串方式必须是且仅能是静态无参方法
     * 例如：com.mypackage.myclass.getAllSellers, 将对应的字段值作为Key
     * 日志结果形如：["scId": "code", ...]
     */
    private Map<String, Object> valueConvertors;

    /**
     * 固有字段(普通字段)
     */
    private Map<String, String> commonFields;

    /**
     * 忽略掉的表格
     */
    private List<String> ingoredTables;


    public String getDbPrimaryKey() {
        return dbPrimaryKey;
    }

    public void setDbPrimaryKey(String dbPrimaryKey) {
        this.dbPrimaryKey = dbPrimaryKey;
    }

    /**
     * Entries resolve like actionConf methodAnnotations, each to exactly one function that takes
     * an annotation.
     */
    public List<String> getFieldAnnotations() {
        return fieldAnnotations;
    }

    public void setFieldAnnotations(List<String> fieldAnnotations) {
        this.fieldAnnotations = fieldAnnotations;
    }

    /**
     * Values are Object because each may be a nested map, used as a lookup table, or a string
     * naming a method.
     */
    public Map<String, Object> getValueConvertors() {
        return valueConvertors;
    }

    public void setValueConvertors(Map<String, Object> valueConvertors) {
        this.valueConvertors = valueConvertors;
    }

    /**
     * Each entry maps a field name to text that YamlConfig turns into a ModelField shared by every
     * model.
     */
    public Map<String, String> getCommonFields() {
        return commonFields;
    }

    public void setCommonFields(Map<String, String> commonFields) {
        this.commonFields = commonFields;
    }

    /**
     * Null keeps RuntimeConfig's default empty list.
     */
    public List<String> getIngoredTables() {
        return ingoredTables;
    }

    public void setIngoredTables(List<String> ingoredTables) {
        this.ingoredTables = ingoredTables;
    }
}
