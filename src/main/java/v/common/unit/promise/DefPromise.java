/*
 * Holds one asynchronous outcome as a status with a result or error, set at most once by succ or
 * fail; completion wakes threads blocked in sync, then runs the registered callbacks.
 */
package v.common.unit.promise;

/**
 * <pre>代表一个简单的异步操作, 默认实现
 * 你必须在某个除调用线程以外的线程做成功/失败处理,成功调用{@link #succ()},失败调用{@link #fail()}。
 * 结果应该用{@link #hr()}暴露出来, 例如成功的结果；
 * 当失败时，你可以使用{@link #fail(Throwable)}来添加失败的原因
 * 你可以使用{@link #addCallback(PromiseCallback)}和{@link #sync()}来获取异步的最终结果
 * 
 * 你可以重复调用{@link #succ()}或{@link #fail()},后续的调用不会有任何效果
 * 但是不应该同时调用{@link #succ()}和{@link #fail()},的行为是不定义的,可以调用{@link #fail(Throwable)}代替</pre>
 * 
 * 
 */
public final class DefPromise<T> extends VAbsPromise<DefPromise<T>>{
	
	public static final byte WAIT = 0;
	public static final byte SUCC = 1;
	public static final byte FAIL = 2;
	
	/**
	 * Written last in finish, so seeing SUCC or FAIL here also makes hr and error visible to the
	 * reader.
	 */
	private volatile byte status;
	
	private T hr;
	private Throwable error;
	
	public DefPromise() {}
	
	public DefPromise(PromiseCallback<DefPromise<T>>... callbacks) {
		super(callbacks);
	}
	
	public final void succ() {
		succ(null);
	}
	
	public final void succ(T hr) {
		finish(hr, null, SUCC);
	}
	
	public final void fail() {
		fail(null);
	}
	
	public final void fail(Throwable error) {
		finish(null, error, FAIL);
	}
	
	private final void finish(T hr, Throwable error, byte status) {
		if(isFinish()) {
			return;
		}
		// Checked again under the lock so only the first of racing completers stores its values;
		// callbacks then run outside the lock, in the completing thread.
		synchronized (this) {
			if(isFinish()) {
				return;
			}
			this.error = error;
			this.hr = hr;
			this.status = status;
			
			_notifyAll();
		}
		callback();
	}
	
	public final T hr() {
		return hr;
	}
	
	public final Throwable error() {
		return error;
	}
	
	@Override
	public final boolean isFinish() {
		return status > WAIT;
	}
	
	public final boolean isSucc() {
		return status == SUCC;
	}
	
}
