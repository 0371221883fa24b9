/*
 * Callback that receives the result of an asynchronous operation.
 */
package v.common.unit.promise;

/** 异步结果回调 */
public interface PromiseCallback<T> {

	void onResult(T t);

}
