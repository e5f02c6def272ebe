/*
 * Adds a per-node key-value map to the tree. Lookups check the node itself first, then its
 * subtree, then its ancestors. contextView exposes those lookups as a read-only map, and
 * contextMap flattens every entry reachable from this node into one new map.
 */
package golog.core;

import golog.util.ViewAsMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 会话上下文节点抽象。
 *
 * @param <E> 可上下文树节点。
 */
public abstract class ContextNode<E extends ContextNode<E>>
    extends AbstractTreeNode<E> {

  /**
   * 节点上下文。
   */
  private final Map<String, Object> context = new HashMap<>();

  /**
   * 抽象树节点。
   *
   * @param parent 父节点，可为空。
   */
  public ContextNode(E parent) {
    super(parent);
  }

  /**
   * 在当前节点的上下文中添加一条记录。
   *
   * @param key   键名。
   * @param value 键值。
   */
  public void contextPut(String key, Object value) {
    // Blank keys and null values are dropped silently. The map overload below copies entries
    // without this filtering.
    if (StringUtils.isNoneBlank(key) && value != null) {
      context.put(key, value);
    }
  }

  /**
   * 在当前节点的上下文中添加多条记录。
   *
   * @param context key-value键值对列表。
   */
  public void contextPut(Map<String, Object> context) {
    if (context != null && !context.isEmpty()) {
      this.context.putAll(context);
    }
  }

  /**
   * 根据父子上下文的传递性，在父子上下游树中查找某一键值的值内容。
   *
   * @param key 键名。
   */
  public Object contextGet(String key) {
    Object ret = context.get(key);

    // Each child's contextGet searches its own subtree and then climbs its ancestors, which start
    // with this node. A hit from above can therefore come back through the first child's call, and
    // later children are then not searched.
    int i = 0;

    // 优先从树枝上的数据向下递归搜索
    while (ret == null && i < children.size()) {
      ret = children.get(i).contextGet(key);

      i++;
    }

    @SuppressWarnings("unchecked")
    ContextNode<E> parent = (ContextNode<E>) getParent();

    // 其次从树干上的数据向上递归搜索
    while (ret == null && parent != null) {
      ret = parent.context.get(key);

      parent = parent.getParent();
    }

    return ret;
  }

  /**
   * 视图化上下文，便于获取，但是不可以修改。
   *
   * @return map类型视图。
   */
  public Map<String, Object> contextView() {
    return ViewAsMap.viewOf(this, ContextNode::contextGet);
  }

  /**
   * 以Map结构这个树形上下文的所有节点值内容。
   *
   * @return Map结构的树形上下文所有值内容。
   */
  public Map<String, Object> contextMap() {
    Map<String, Object> ret = new HashMap<>(64);

    // 首先扫描树干；
    @SuppressWarnings("unchecked")
    ContextNode<E> parent = (ContextNode<E>) getParent();
    // Ancestors are merged from the nearest up to the root, so the root's entry wins among them.
    // Entries of this subtree are merged next in pre-order and override every ancestor.
    while (parent != null) {
      if (!parent.context.isEmpty()) {
        ret.putAll(parent.context);
      }

      parent = parent.getParent();
    }

    // 其次扫描树枝；

    for (ContextNode<E> branch : this) {
      if (!branch.context.isEmpty()) {
        ret.putAll(branch.context);
      }
    }

    return ret;
  }
}
