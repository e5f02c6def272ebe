/*
 * Builds the human-readable phrases of the log. Each method first asks the optional plugin held in
 * PLUGIN and falls back to built-in text when the plugin is unset or returns a blank or null
 * string. The built-in text is English for any locale whose language is not Chinese, and Chinese
 * otherwise, including for a null locale. The update, insert and delete phrases all get the
 * field's display name from detailField.
 */
package golog.core;

import golog.plugin.I18nLogPlugin;
import golog.util.DateIsString;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 国际化处理类。
 */
public class I18n {

  private static final Logger LOGGER = LoggerFactory.getLogger(I18n.class);

  /** 语言种类 */
  private static final Locale CN = Locale.CHINESE;

  /** 国际化日志插件 */
  public static volatile I18nLogPlugin PLUGIN;

  /**
   * @return 当前会话的语言环境。
   */
  public static Locale locale() {
    try {
      // Exceptions from the plugin are logged and turned into null, so callers get either a locale
      // or null.
      return PLUGIN != null ? PLUGIN.sessionLocale() : null;
    } catch (Exception e) {
      LOGGER.error("获取国际化报错：", e);

      return null;
    }
  }

  /**
   * 将语言环境回写给插件。
   *
   * @param locale 日志编辑时设置的语言环境。
   */
  public static void callback(Locale locale) {
    // Does nothing when no plugin is set. A failing callback is only logged.
    if (PLUGIN != null) {
      try {
        PLUGIN.localCallback(locale);
      } catch (Exception e) {
        LOGGER.error("回写国际化报错", e);
      }
    }
  }

  /**
   * 日期或日期时间输出。
   *
   * @param locale 语言环境。
   * @param date   java日期。
   * @return 根据语言环境格式化的日期字符串。
   */
  public static String date(Locale locale, Date date) {
    // The third argument tells the plugin whether the date carries a time of day. A value at
    // exactly midnight equals its cleared copy and so gives false.
    String ret = PLUGIN != null ? PLUGIN.formatDate(locale, date,
            date.getTime() != DateIsString.clearTimePart(date).getTime()) : null;

    // DateIsString.of is used when the plugin is unset or returns a blank string.
    if (StringUtils.isNotBlank(ret)) {
      return ret;
    }

    return DateIsString.of(date);
  }

  /**
   * 操作或资源输出。
   *
   * @param locale 语言环境。
   * @param opNote 文本内容。
   * @param args   格式化参数。
   * @return 返回操作短语。
   */
  public static String oper(Locale locale, String opNote, Object[] args) {
    String ret = PLUGIN != null ? PLUGIN.operationStr(locale, opNote, args) : null;

    if (StringUtils.isNotBlank(ret)) {
      return ret;
    }

    // Without a plugin result, the note is returned as is and args are not applied.
    return opNote;
  }

  /**
   * 获取动作（方法）的说明文字。
   *
   * @param locale     语言环境。
   * @param actionName 动作方法名称。
   * @return 自然语言描述。
   */
  public static String detailAction(Locale locale, String actionName) {
    String ret = PLUGIN != null ? PLUGIN.detailOfAction(locale, actionName) : null;

    if (StringUtils.isNotBlank(ret)) {
      return ret;
    }

    // With Locale.ENGLISH and "createUser", this gives "in acting of: createUser".
    if (locale != null && !CN.getLanguage().equals(locale.getLanguage())) {
      return String.format("in acting of: %s", actionName);
    }

    return String.format("进行如下操作: %s", actionName);
  }

  /**
   * 对实例模型属性描述的追加。
   *
   * @param locale 语言环境。
   * @param model  模型定义。
   * @param field  字段描述。
   * @return 自然语言描述。
   */
  public static String detailField(Locale locale,
                                   Model model, ModelField field) {
    String ret = PLUGIN != null ? PLUGIN.detailField(locale, model, field) : null;

    if (StringUtils.isNotBlank(ret)) {
      return ret;
    }

    if (locale != null && !CN.getLanguage().equals(locale.getLanguage())) {
      // Falls back to the normalized field name with spaces: "userName" becomes "user_name" and
      // then "user name".
      return Insensitive.ofField(field.getName()).toString().replace('_', ' ');
    }

    // For Chinese or null locales, the field's explanation is used as is.
    return field.getExplain();
  }

  /**
   * 值变更时变更的属性描述。
   *
   * @param locale   语言环境。
   * @param model    模型定义。
   * @param field    字段描述。
   * @param oldValue 旧字段值。
   * @param newValue 新字段值。
   * @return 自然语言描述。
   */
  public static String detailUpdate(Locale locale, Model model, ModelField field,
                                    String oldValue, String newValue) {
    // The name has already gone through the plugin's detailField, so the plugin here receives
    // display text, not the raw field name.
    String fieldName = detailField(locale, model, field);

    String ret = PLUGIN != null ? PLUGIN.detailUpdateTo(locale,
            fieldName, oldValue, newValue) : null;

    if (StringUtils.isNotBlank(ret)) {
      return ret;
    }

    if (locale != null && !CN.getLanguage().equals(locale.getLanguage())) {
      return String.format("property %s updated from %s to %s",
              fieldName, oldValue, newValue);
    }

    return String.format("字段 %s 由 %s 变为 %s", fieldName, oldValue, newValue);
  }

  /**
   * 设置值时的属性描述。
   *
   * @param locale   语言环境。
   * @param model    模型定义。
   * @param field    字段描述。
   * @param newValue 新字段值。
   * @return 自然语言描述。
   */
  public static String detailInsert(Locale locale, Model model, ModelField field,
                                    String newValue) {
    String fieldName = detailField(locale, model, field);

    String ret = PLUGIN != null ? PLUGIN.detailSetTo(locale,
            fieldName, newValue) : null;

    if (StringUtils.isNotBlank(ret)) {
      return ret;
    }

    if (locale != null && !CN.getLanguage().equals(locale.getLanguage())) {
      return String.format("property %s set to %s",
              fieldName, newValue);
    }

    return String.format("字段 %s 设置为 %s", fieldName, newValue);
  }

  /**
   * 删除值时的属性描述。
   *
   * @param locale   语言环境。
   * @param model    模型定义。
   * @param field    字段描述。
   * @param oldValue 旧字段值。
   * @return 自然语言描述。
   */
  public static String detailDelete(Locale locale, Model model, ModelField field,
                                    String oldValue) {
    String fieldName = detailField(locale, model, field);

    String ret = PLUGIN != null ? PLUGIN.detailResetFrom(locale,
            fieldName, oldValue) : null;

    if (StringUtils.isNotBlank(ret)) {
      return ret;
    }

    if (locale != null && !CN.getLanguage().equals(locale.getLanguage())) {
      return String.format("property %s reset from %s",
              fieldName, oldValue);
    }

    return String.format("字段 %s 由 %s 清除值", fieldName, oldValue);
  }

  /**
   * Matches each run of capitals, so an acronym stays one word.
   */
  private static final Pattern CAP = Pattern.compile("[A-Z]+");

  /**
   * 把驼峰命名的id变成以空格分割的小写串。
   *
   * @param id 驼峰式命名的id属性。
   * @return 以空格分割的小写串。
   */
  public static String camel(String id) {
    if (StringUtils.isBlank(id)) {
      return "";
    }

    final StringBuffer sb = new StringBuffer();
    // Removes every "WithTx" and "Impl" first, then replaces each run of capitals with a space and
    // the lower-case run. "UserServiceImpl" gives " user service" with a leading space, and
    // "HTTPServer" gives " httpserver".
    final Matcher m = CAP.matcher(id.replaceAll("WithTx", "")
            .replaceAll("Impl", ""));
    while (m.find()) {
      m.appendReplacement(sb, " " + m.group().toLowerCase());
    }
    m.appendTail(sb);

    return sb.toString();
  }

}
