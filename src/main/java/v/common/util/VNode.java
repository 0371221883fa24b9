/*
 * Singly linked node; next is protected so queue code in this package can relink it.
 */
package v.common.util;

/** 单向链表节点 */
public class VNode<T> {

	protected T next;

	public T next() {
		return next;
	}

}
