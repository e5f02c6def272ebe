/*
 * Base for self-typed trees in which each node holds its parent through a soft reference and its
 * children in a strong list. Creating a node with a parent appends it to that parent's children,
 * so the tree and the order of children follow construction order. Iteration yields the node and
 * then its whole subtree in pre-order.
 */
package golog.core;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * 抽象树节点。
 *
 * @param <E> 子树。
 */
public abstract class AbstractTreeNode<E extends AbstractTreeNode<E>>
        implements Iterable<E> {

  /**
   * Because this is a soft reference, get() yields null for a root and also once the parent has
   * been garbage-collected; getParent and fetchRootNode then treat this node as a root.
   */
  private final SoftReference<E> parent;

  protected final List<E> children = new ArrayList<>();

  /**
   * 构造函数，实现参数节点与当前节点建立关联。
   *
   * @param parentOrNull 空值或父节点对象实例。
   */
  @SuppressWarnings("unchecked")
  protected AbstractTreeNode(E parentOrNull) {
    this.parent = new SoftReference<>(parentOrNull);

    if (parentOrNull != null) {
      parentOrNull.children.add((E) this);
    }
  }

  /**
   * 获取根节点对象实例。
   * 注意该方法无法获取根节点之上的其他上下文信息（key-value）。
   *
   * @return 根节点对象实例。
   */
  public E fetchRootNode() {
    @SuppressWarnings("unchecked")
    E curr = (E) this;

    while (curr.getParent() != null) {
      curr = curr.getParent();
    }

    return curr;
  }

  /**
   * 获取父节点对象实例。
   *
   * @return 父节点对象实例。
   */
  @SuppressWarnings("unchecked")
  public E getParent() {
    return parent != null ? parent.get() : null;
  }

  /**
   * 获取所有子节点对象实例。
   *
   * @return 所有子节点对象实例。
   */
  public List<E> getChildren() {
    return children;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<E> iterator() {
    // Builds an eager pre-order snapshot: this node first, then each child's subtree in insertion
    // order. Changes made to the tree after the call are not seen by the returned iterator.
    List<E> orders = new ArrayList<>();
    orders.add((E) this);

    if (!CollectionUtils.isEmpty(children)) {
      for (E child : children) {
        for (E n : child) {
          orders.add(n);
        }
      }
    }

    return orders.iterator();
  }
}
