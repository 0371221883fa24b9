/*
 * Builds a worker from an index, a handler, a name and a daemon flag.
 */
package v.common.unit.thread.worker;

public interface VWorkerFactory<T> {
	VWorker<T> build(int wid, VWorkHandler<T> handler, String name, boolean daemon);
}
