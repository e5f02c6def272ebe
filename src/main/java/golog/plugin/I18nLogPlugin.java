package golog.plugin;

import golog.core.Model;
import golog.core.ModelField;

import java.util.Date;
import java.util.Locale;

/**
 * 国际化日志插件，可设置到 {@code I18n.PLUGIN}。
 * 任一方法返回空值或空白串时，使用内置的中文/英文文本。
 */
public interface I18nLogPlugin {

    /**
     * @return 当前会话的语言环境。
     */
    Locale sessionLocale();

    /**
     * 日志编辑时回写语言环境。
     *
     * @param locale 语言环境。
     */
    void localCallback(Locale locale);

    /**
     * 格式化日期。
     *
     * @param locale   语言环境。
     * @param date     java日期。
     * @param withTime 是否带有时间部分。
     * @return 格式化后的日期字符串。
     */
    String formatDate(Locale locale, Date date, boolean withTime);

    /**
     * 操作或资源输出。
     *
     * @param locale 语言环境。
     * @param opNote 文本内容。
     * @param args   格式化参数。
     * @return 操作短语。
     */
    String operationStr(Locale locale, String opNote, Object[] args);

    /**
     * 动作（方法）的说明文字。
     *
     * @param locale     语言环境。
     * @param actionName 动作方法名称。
     * @return 自然语言描述。
     */
    String detailOfAction(Locale locale, String actionName);

    /**
     * 模型属性的名称描述。
     *
     * @param locale 语言环境。
     * @param model  模型定义。
     * @param field  字段描述。
     * @return 自然语言描述。
     */
    String detailField(Locale locale, Model model, ModelField field);

    /**
     * 值变更时的描述。
     *
     * @param locale   语言环境。
     * @param field    字段名称描述。
     * @param oldValue 旧字段值。
     * @param newValue 新字段值。
     * @return 自然语言描述。
     */
    String detailUpdateTo(Locale locale, String field, String oldValue, String newValue);

    /**
     * 设置值时的描述。
     *
     * @param locale   语言环境。
     * @param field    字段名称描述。
     * @param newValue 新字段值。
     * @return 自然语言描述。
     */
    String detailSetTo(Locale locale, String field, String newValue);

    /**
     * 清除值时的描述。
     *
     * @param locale   语言环境。
     * @param field    字段名称描述。
     * @param oldValue 旧字段值。
     * @return 自然语言描述。
     */
    String detailResetFrom(Locale locale, String field, String oldValue);
}
