/*
 * Captures the state of one logging run when the object is built: a generated id, the current
 * runtime config, the creating thread's name and locale, and the session object re-keyed by
 * case-insensitive names. Only the action log can be changed afterwards, through setAction.
 */
package golog.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import golog.config.RuntimeConfig;
import golog.model.ActionLog;
import golog.plugin.UuidPlugin;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * 日志上下文数据。
 */
public class GologTask {

  /** 唯一标识 */
  private final String uuid = UuidPlugin.Helper.getUuid();

  /** 配置内容 */
  private final RuntimeConfig config = RuntimeConfig.current();

  /** 当前请求的国际化类别 */
  private final Locale locale;

  /** 当前请求的会话对象 */
  private final Map<Insensitive, Object> sessionObject;

  /** 跟踪树根节点 */
  private final StackNode rootStack;

  /** 创建时的线程名称 */
  private final String threadName;

  private ActionLog action;

  /**
   * 构造一个日志任务数据对象实例。
   *
   * @param rootStack 跟踪树根节点对象实例。
   */
  public GologTask(StackNode rootStack) {
    this.rootStack = rootStack;
    this.threadName = Thread.currentThread().getName();

    // May be null when no I18n plugin is installed or when the plugin call fails.
    this.locale = I18n.locale();

    Map<Insensitive, Object> sessionObject;
    try {
      // Field initializers run before this body, so config is already set here. A session object
      // that does not convert to a JSON object fails the cast and, like any other failure, leaves
      // an empty map. encodeEntity also drops properties whose value is null.
      Object so = config.getSessionObject();
      sessionObject = so != null ? Insensitive.encodeEntity(
          (JSONObject) JSON.toJSON(so)) : Collections.emptyMap();
    } catch (Exception e) {
      sessionObject = Collections.emptyMap();
    }

    this.sessionObject = sessionObject;
  }

  /**
   * @return the uuid
   */
  public String getUuid() {
    return uuid;
  }

  /**
   * @return the config
   */
  public RuntimeConfig getConfig() {
    return config;
  }

  /**
   * @return the locale
   */
  public Locale getLocale() {
    return locale;
  }

  /**
   * @return the sessionObject
   */
  public Map<Insensitive, Object> getSessionObject() {
    return sessionObject;
  }

  /**
   * @return the rootStack
   */
  public StackNode getRootStack() {
    return rootStack;
  }

  /**
   * @return the threadName
   */
  public String getThreadName() {
    return threadName;
  }

  /**
   * @return the action
   */
  public ActionLog getAction() {
    return action;
  }

  /**
   * @param action the action to set
   */
  public void setAction(ActionLog action) {
    this.action = action;
  }
}
