/*
 * Adapts a Runnable to VFuture: call runs it and then yields the fixed result given at
 * construction, null by default.
 */
package v.common.unit.thread;

import v.common.unit.promise.PromiseCallback;

public final class VFutureRunner<T> extends VFuture<T>{
	
	private final Runnable run;
	private final T callResult;
	
	public VFutureRunner(Runnable run) {
		this(run, null, EMPTY_CALLBACK);
	}
	
	public VFutureRunner(Runnable run, T result) {
		this(run, result, EMPTY_CALLBACK);
	}
	
	public VFutureRunner(Runnable run, T result, PromiseCallback<VFuture<T>>... callbacks) {
		super(callbacks);
		this.run = run;
		this.callResult = result;
	}
	
	@Override
	protected T call() throws Throwable {
		run.run();
		return callResult;
	}
	
	@Override
	public int hashCode() {
		// Uses the runnable's hash so executor routing matches the bare task.
		return run.hashCode();
	}
	
}
