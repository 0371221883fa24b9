/*
 * Adapts a Callable to VFuture, whose call returns the Callable's result; hashCode comes from the
 * Callable so hash-based placement, as in VExecutor, matches the wrapped task.
 */
package v.common.unit.thread;

import java.util.concurrent.Callable;

import v.common.unit.promise.PromiseCallback;

public final class VFutureCallable<T> extends VFuture<T>{
	
	private final Callable<T> callable;
	
	public VFutureCallable(Callable<T> run) {
		this(run, EMPTY_CALLBACK);
	}
	
	public VFutureCallable(Callable<T> run, PromiseCallback<VFuture<T>>... callbacks) {
		super(callbacks);
		this.callable = run;
	}
	
	@Override
	protected T call() throws Throwable {
		return callable.call();
	}
	
	@Override
	public int hashCode() {
		return callable.hashCode();
	}
	
}
