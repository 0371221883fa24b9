/*
 * Declares a double-ended work queue with size queries and a WaitCoordinator accessor.
 */
package v.common.unit.thread;

import java.util.Collection;

import v.WaitCoordinator;

public interface VWorkQueue<T>
{
	T pop();

	int addFirst(T t);

	int addLast(T t);

	Collection<T> works();

	int size();

	boolean isEmpty();

	WaitCoordinator coordinator();
}
