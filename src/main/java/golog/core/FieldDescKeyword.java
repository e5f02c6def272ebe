package golog.core;

/**
 * 字段或实体定义关键字。
 */
public enum FieldDescKeyword {

  /**
   * 定义为：实体唯一标识，<B>不区分大小写</B>。
   * <u>该关键字具有排他性，即一个模型下仅有一个字段定义了该关键字</u>。
   */
  refid,

  /**
   * 定义为：外键字段，必须指明关联的实体模型名称。
   */
  relation,

  /**
   * 定义为：全局/全模型唯一性数据索引，<B>不区分大小写</B>。
   */
  unique,

  /**
   * 定义为：全局/全模型上下文绑定，<B>不区分大小写</B>。
   */
  context,

  /**
   * 定义为：创建数据库索引。
   */
  index,

  /**
   * 定义为：忽略导出。
   */
  ingore;

  /**
   * 获取指定名称的关键字定义。
   *
   * @param name 名称。
   * @return 相应的关键字定义，该名称非关键字时将返回空值。
   */
  public static FieldDescKeyword of(String name) {
    // Matching is case-sensitive on the constant name: "refid" resolves, "REFID" gives null; a
    // null name throws NullPointerException, which is not caught.
    try {
      return valueOf(name);
    } catch (IllegalArgumentException noSuchEnum) {
      return null;
    }
  }
}
