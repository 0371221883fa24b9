/*
 * Handle on an asynchronous result that can be awaited, with or without a timeout, or observed
 * through callbacks.
 */
package v.common.unit.promise;

/** 异步操作 */
public interface VPromise<T> {

	/** 等待到完成 */
	T sync() throws InterruptedException;

	/** 等待到完成或超时 */
	T sync(long timeoutMills) throws InterruptedException;

	/** 完成后回调，已完成则立即回调 */
	T addCallback(PromiseCallback<T> callback);

	boolean isFinish();

}
