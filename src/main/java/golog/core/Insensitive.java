/*
 * Normalizes identifiers written in camel, kebab or snake case to one lower-case,
 * underscore-separated form, so that differently spelt names compare equal, while keeping the
 * original spelling for writing back. Instances come from caches keyed by raw text. The static
 * helpers re-key entity maps by this form, read them by any spelling, restore the original names,
 * or map them onto bean property names.
 */
package golog.core;

import com.google.common.base.CaseFormat;

import golog.util.PropertyUtil;
import golog.util.ViewAsMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 不敏感字符序列类。
 */
public class Insensitive implements CharSequence {

  /** 模型名可带单字母加下划线前缀、大写O结尾的后缀及反引号，取中间部分 */
  private static final Pattern MODEL
          = Pattern.compile("`?([A-Za-z]_)?(.+?)([A-Z]{1,2}O)?`?");

  /** 按照电脑程序员的命名习惯，某属性或者实体命名时，不外乎如下几种风格 */
  private static final Pattern SPLITER = Pattern.compile("(-|_|[a-z][A-Z])");

  /** 已经转为小写、以单下划线为分割的不敏感字符串 */
  private final String insensitive;

  /** 原始敏感字符串 */
  private final String sensitive;

  private Insensitive(String text, String original) {
    Objects.requireNonNull(text);

    // Each lower-upper pair gets an underscore between its letters and each '-' or '_' becomes
    // '_', then the whole string is lower-cased. "userName" and "user-name" both give "user_name",
    // and "UserID" gives "user_id". Matches do not overlap and digits never split a word, so
    // "user2Name" gives "user2name".
    Matcher m = SPLITER.matcher(text);

    StringBuffer buf = new StringBuffer();

    while (m.find()) {
      String spliter = m.group();

      if (spliter.length() == 2) {
        m.appendReplacement(buf, spliter.charAt(0) + "_" + spliter.charAt(1));
      } else {
        m.appendReplacement(buf, "_");
      }
    }

    m.appendTail(buf);

    this.insensitive = buf.toString().toLowerCase();
    this.sensitive = original;
  }

  private static final Map<String, Insensitive> FIELD_CACHE
          = new ConcurrentHashMap<>(8 * 1024);

  /**
   * 返回外部传入的字段名，其转换后的属性字符串。
   *
   * @param text 外部传入的字段名，或模型属性名。
   * @return 格式化后的属性字符串。
   */
  public static Insensitive ofField(String text) {
    // Cached by raw text without bound, so each distinct spelling gets one instance whose original
    // is that text. The text must not be null, because ConcurrentHashMap rejects null keys.
    return FIELD_CACHE.computeIfAbsent(text, (t) -> new Insensitive(t, t));
  }

  private static final Map<String, Insensitive> MODEL_CACHE
          = new ConcurrentHashMap<>(1 * 1024);

  /**
   * 返回外部传入的模型名，其转换后的属性字符串。
   *
   * @param text 外部传入的字段名，或模型属性名。
   * @return 格式化后的属性字符串。
   */
  public static Insensitive ofModel(String text) {
    return MODEL_CACHE.computeIfAbsent(text, (t) -> {
      // When the whole string matches, only the middle group is kept: "t_user_info" gives
      // "user_info", and "UserVO" and "UserDTO" give "user". The original text, including
      // backticks and prefix, stays as the sensitive form. This cache is separate from the field
      // cache, so ofField("UserVO") normalizes to "user_vo" instead.
      Matcher m = MODEL.matcher(t);

      if (m.matches()) {
        t = m.group(2);
      }

      return new Insensitive(t, text);
    });
  }

  /**
   * 实体列的名称敏感转不敏感。
   *
   * @param entity 实体列表。
   * @param <V>    值泛型。
   * @return 格式化后的不敏感列名。
   */
  @SuppressWarnings("unchecked")
  public static <V> Map<Insensitive, V> encodeEntity(Map<String, V> entity) {
    // Null values are dropped. Keys that normalize alike, such as "userName" and "user_name",
    // merge into one entry, and the one met later in the map's iteration order wins.
    return entity == null ? null : entity.entrySet().stream()
            .filter((e) -> e.getValue() != null)
            .collect(Collectors.toMap((e) -> ofField(e.getKey()), Map.Entry::getValue,
                    (a, b) -> b));
  }

  /**
   * 实体列的不敏感名称转为字符串。
   *
   * @param entity 实体列表。
   * @param <V>    值泛型。
   * @return 以字符串表示的不敏感列名。
   */
  @SuppressWarnings("unchecked")
  public static <V> Map<String, V> decodeEntity(Map<Insensitive, V> entity) {
    return entity == null ? null : entity.entrySet().stream()
            .filter((e) -> e.getValue() != null)
            .collect(Collectors.toMap((e) -> e.getKey().toString(), Map.Entry::getValue,
                    (a, b) -> b));
  }

  /**
   * 把不敏感的实体转为敏感的实体。
   *
   * @param entity 实体列表。
   * @param <V>    值泛型。
   * @return 格式化后的敏感列名。
   */
  @SuppressWarnings("unchecked")
  public static <V> Map<String, V> recoverEntity(Map<Insensitive, V> entity) {
    // Each key goes back to the raw text its instance was created from.
    return entity == null ? null : entity.entrySet().stream()
            .filter((e) -> e.getValue() != null)
            .collect(Collectors.toMap((e) -> e.getKey().sensitive(), Map.Entry::getValue,
                    (a, b) -> b));
  }

  /**
   * 把不敏感的实体视图化，可按任意风格的字段名取值。
   *
   * @param entity 实体列表。
   * @param <V>    值泛型。
   * @return 只读的map视图。
   */
  public static <V> Map<String, V> viewEntity(Map<Insensitive, V> entity) {
    // Every key asked of the view is normalized through ofField, so "userName" and "user_name"
    // reach the same value.
    return entity == null ? null : ViewAsMap.viewOf(entity,
            (e, k) -> e.get(ofField(k)));
  }

  /**
   * 把实体敏感列转换为不敏感的视图。
   *
   * @param entity 实体列表。
   * @param <V>    值泛型。
   * @return 只读的map视图。
   */
  public static <V> Map<String, V> encodeAndViewEntity(
          Map<String, V> entity) {
    return viewEntity(encodeEntity(entity));
  }

  /**
   * 实体列的名称不敏感转属性名称。
   *
   * @param entity 实体列表。
   * @param <V>    值泛型。
   * @param type   属性类的对象。
   * @return 格式化后的属性名称列。
   */
  @SuppressWarnings("unchecked")
  public static <V> Map<String, V> convertEntity(
          Map<String, V> entity, Class<?> type) {
    if (entity == null) {
      return null;
    }

    Objects.requireNonNull(type);

    // Keys without a matching property of type are dropped. Collecting into a HashMap by hand,
    // unlike Collectors.toMap, keeps null values instead of throwing. A later key for the same
    // property overwrites an earlier one.
    Map<Insensitive, String> properties = PropertyUtil.propertiesOf(type);

    return entity.entrySet().stream()
            .map((e) -> Pair.of(properties.get(ofField(e.getKey())), e.getValue()))
            .filter((e) -> e.getKey() != null)
            .collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
  }

  /**
   * The character sequence is the normalized form, not the original spelling.
   */
  @Override
  public int length() {
    return insensitive.length();
  }

  @Override
  public char charAt(int index) {
    return insensitive.charAt(index);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return insensitive.subSequence(start, end);
  }

  /**
   * 按下划线分割，每个分割取首字母拼接为简写。
   *
   * @return 各分割首字母拼接的简写。
   */
  public String shorten() {
    // "user_name" gives "un"; empty parts, as in "_user__name", are skipped.
    return Stream.of(insensitive.split("_")).filter((w) -> !w.isEmpty())
            .map((w) -> w.substring(0, 1)).collect(Collectors.joining());
  }

  /**
   * 将返回将指定键格式转换为目标格式的字符串。
   *
   * @param format 字符串需要转换成的大小写格式，不能为null。
   * @return 结果值。
   */
  public String convert(CaseFormat format) {
    // Converts the normalized form with Guava: "user_name" gives "userName" for LOWER_CAMEL and
    // "UserName" for UPPER_CAMEL.
    return CaseFormat.LOWER_UNDERSCORE.converterTo(format).convert(insensitive);
  }

  /**
   * @return 获取原始敏感字符串。
   */
  public String sensitive() {
    return sensitive;
  }

  @Override
  public String toString() {
    return insensitive;
  }

  @Override
  public int hashCode() {
    // Equality and hash use only the normalized form, so instances of different spellings are
    // interchangeable as map keys.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((insensitive == null) ? 0 : insensitive.hashCode());

    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    Insensitive other = (Insensitive) obj;

    if (insensitive == null) {
      if (other.insensitive != null) {
        return false;
      }
    } else if (!insensitive.equals(other.insensitive)) {
      return false;
    }

    return true;
  }
}
