/*
 * Builds an immutable description of one entity model from a raw map of field names to
 * definitions, merging the shared common fields with the model's own fields and indexing the keyed
 * ones. Every field is parsed by ModelField.of. One pass then collects the single refid field, the
 * unique fields, the context bindings and the relation targets, all keyed by normalized field
 * name. The setters are protected, so models built through of are not changed from outside.
 */
package golog.core;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 模型定义类。
 */
public class Model {

  /** 公共Model */
  public static final String COMMON_MODEL_NAME = "common";

  /** 实体名称 */
  private String name;

  /** 实体主键 */
  private Insensitive refidField;

  /** 唯一标识 */
  private Set<Insensitive> uniqueFields;

  /** 上下文数据列表 */
  private Map<Insensitive, String> contextFields;

  /** 外键关系数据列表 */
  private Map<Insensitive, Insensitive> relationModelFields;

  /** Model属性列表 */
  private Map<Insensitive, ModelField> fields;

  /**
   * 构造一个新的Model实例。
   *
   * @param name        当前Model的名称。
   * @param modelFields Model自定义数据内容。
   * @param commonFields     每个Model附加的公共字段定义。
   * @param convertors  自定义转换函数集合。
   * @return 新的Model实例。
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Model of(String name,
                         Map<?, ?> modelFields,
                         List<ModelField> commonFields,
                         Map<String, ConvertorFunction> convertors) {
    Model model = new Model();

    model.setName(name);

    Set<Insensitive> uniqueFields = new HashSet<>();
    Map<Insensitive, String> contextFields = new HashMap<>();
    Map<Insensitive, Insensitive> relationModelFields = new HashMap<>();

    // 没有自定义内容时不生成属性列表
    if (modelFields != null) {
      // Without a definition map, fields stays null and no refid is required, while the three
      // indexes below still become empty immutable collections.
      Map<Insensitive, ModelField> fields = new HashMap<>();

      // 公共属性始终加入
      for (ModelField commonField : commonFields) {
        // Common fields go in first, so a model field with the same normalized name replaces them.
        // A replaced common refid field then no longer counts.
        fields.put(Insensitive.ofField(commonField.getName()), commonField);
      }

      // 合并Model实体属性
      for (Map.Entry<?, ?> entry : modelFields.entrySet()) {
        // Both key and value are turned into strings for parsing, and the convertor table is
        // passed on unchanged.
        ModelField field = ModelField.of(entry.getKey().toString(),
                entry.getValue().toString(), convertors);
        fields.put(Insensitive.ofField(field.getName()), field);
      }

      for (Map.Entry<Insensitive, ModelField> entry : fields.entrySet()) {
        ModelField field = entry.getValue();
        Insensitive insensitiveField = Insensitive.ofField(field.getName());

        // A second refid field throws at once, and the check after the loop catches the case of
        // none, so exactly one refid field is enforced.
        if (field.getKeywords().contains(FieldDescKeyword.refid)) {
          if (model.getRefidField() != null) {
            throw new RuntimeException(String.format("Model %s 的定义中，"
                    + "必须有且仅有一个refid字段。", name));
          }

          model.setRefidField(insensitiveField);
        }

        if (field.getKeywords().contains(FieldDescKeyword.unique)) {
          uniqueFields.add(insensitiveField);
        }

        if (field.getKeywords().contains(FieldDescKeyword.context)) {
          // The context key is the field's alias when one is set, otherwise its name as written in
          // the definition. For example, a field "userId" with no alias binds under "userId".
          contextFields.put(insensitiveField, StringUtils.isNotBlank(
                  field.getContextAlias()) ? field.getContextAlias()
                  : insensitiveField.sensitive());
        }

        // 值必须存在且非空
        if (field.getRelations() != null && !field.getRelations().isEmpty()) {
          // Each relation is put under the same field key, so only the last one in the relations'
          // iteration order stays in the map.
          for (Insensitive relModel : field.getRelations()) {
            relationModelFields.put(insensitiveField,
                    relModel);
          }
        }
      }

      if (model.getRefidField() == null) {
        throw new RuntimeException(String.format("Model %s 的定义中，"
                + "必须有且仅有一个refid字段。", name));
      }

      // Immutable copies, so the getters hand out maps and sets that callers cannot modify.
      model.setFields(ImmutableMap.copyOf(fields));
    }

    // These are set outside the null check, so their getters never return null for a model built
    // here.
    model.setUniqueFields(ImmutableSet.copyOf(uniqueFields));
    model.setContextFields(ImmutableMap.copyOf(contextFields));
    model.setRelationModelFields(ImmutableMap.copyOf(relationModelFields));

    return model;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the refidField
   */
  public Insensitive getRefidField() {
    return refidField;
  }

  /**
   * @return the uniqueFields
   */
  public Set<Insensitive> getUniqueFields() {
    return uniqueFields;
  }

  /**
   * @return the contextFields
   */
  public Map<Insensitive, String> getContextFields() {
    return contextFields;
  }

  /**
   * @return the relationModelFields
   */
  public Map<Insensitive, Insensitive> getRelationModelFields() {
    return relationModelFields;
  }

  /**
   * @return the fields
   */
  public Map<Insensitive, ModelField> getFields() {
    return fields;
  }

  /**
   * @param name the name to set
   */
  protected void setName(String name) {
    this.name = name;
  }

  /**
   * @param refidField the refidField to set
   */
  protected void setRefidField(Insensitive refidField) {
    this.refidField = refidField;
  }

  /**
   * @param uniqueFields the uniqueFields to set
   */
  protected void setUniqueFields(Set<Insensitive> uniqueFields) {
    this.uniqueFields = uniqueFields;
  }

  /**
   * @param contextFields the contextFields to set
   */
  protected void setContextFields(Map<Insensitive, String> contextFields) {
    this.contextFields = contextFields;
  }

  /**
   * @param relationModelFields the relationModelFields to set
   */
  protected void setRelationModelFields(Map<Insensitive, Insensitive> relationModelFields) {
    this.relationModelFields = relationModelFields;
  }

  /**
   * @param fields the fields to set
   */
  protected void setFields(Map<Insensitive, ModelField> fields) {
    this.fields = fields;
  }

}
