/*
 * Work queue contract: items are added to the back or front, and it reports emptiness and size.
 */
package v.common.unit.thread.worker;

import v.Shutdownable;
import v.VObject;

public interface VWorker<T> extends VObject, Shutdownable {
	void execute(T t);

	void executeFirst(T t);

	boolean isEmpty();

	int size();
}
