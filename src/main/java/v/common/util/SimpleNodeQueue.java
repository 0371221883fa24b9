/*
 * Singly linked queue over VNode links. It pops from the head and inserts nodes in order of their
 * compareTo.
 */
package v.common.util;

/** 单向链表队列，非线程安全 */
public class SimpleNodeQueue<T extends VNode<T>> {

	protected T head;

	public T firstNode() {
		return head;
	}

	public T popFirstNode() {
		final T node = head;
		if (node != null) {
			head = node.next;
			// Clearing next lets the popped node be inserted again without dragging its old
			// followers along.
			node.next = null;
		}
		return node;
	}

	/** 按compareTo升序插入，相等的排在后面 */
	@SuppressWarnings("unchecked")
	public void addNodeSort(T node) {
		T prev = null;
		T cur = head;
		// Using <= places a new node after equal ones, so equal nodes keep insertion order; nodes
		// must implement Comparable.
		while (cur != null && ((Comparable<T>) cur).compareTo(node) <= 0) {
			prev = cur;
			cur = cur.next;
		}
		node.next = cur;
		if (prev == null) {
			head = node;
		} else {
			prev.next = node;
		}
	}

}
