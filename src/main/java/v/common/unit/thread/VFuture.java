/*
 * A one-shot runnable future whose status moves from WAIT to RUNNING to DONE, or from WAIT to
 * CANCELLED. run claims the task, calls the subclass's call(), and passes the value or thrown
 * error to finish. finish stores them, wakes waiters through _notifyAll and runs the callbacks.
 * get waits through the inherited sync, then returns the value or raises CancellationException or
 * ExecutionException.
 */
package v.common.unit.thread;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v.common.unit.promise.PromiseCallback;
import v.common.unit.promise.VAbsPromise;
import v.common.unit.promise.VPromise;

/**
 * <pre>定义一个异步任务,任务执行结束后将回调所有回调器
 * 如果这个任务被取消了, 将回调所有回调器</pre>
 * 
 * 
 * @param <T> 返回结果类型 
 */
public abstract class VFuture<T> extends VAbsPromise<VFuture<T>> implements Runnable, Future<T>, VPromise<VFuture<T>>{
	
	protected static final PromiseCallback[] EMPTY_CALLBACK = new PromiseCallback[0];
	
	/**
	 * The numeric order matters: finish compares with >, isDone uses >= DONE and isFinish uses >
	 * RUNNING.
	 */
	private static final byte WAIT = 0;
	private static final byte RUNNING = 1;
	private static final byte DONE = 2;
	private static final byte CANCELLED = 3;
	
	
	private volatile byte status;
	
	private T result;
	private Throwable error;
	
	private Thread exeThread;
	
	
	public VFuture() {
		status = WAIT;
	}
	
	@SafeVarargs
	public VFuture(PromiseCallback<VFuture<T>>... callbacks) {
		super(callbacks);
		status = WAIT;
	}
	
	@Override
	public final void run() {
		if(!setRunning(Thread.currentThread())) {
			/* 若不处于 WAIT 不执行 */
			return;
		}
		T result = null;
		Throwable error = null;
		try {
			result = call();
		} catch (Throwable e) {
			error = e;
		} finally {
			finish(result, error, RUNNING, DONE);
		}
	}
	
	/**
	 * 线程执行的方法
	 * @return 执行结果
	 * @throws Throwable 异常
	 */
	protected abstract T call() throws Throwable;
	
	/**
	 * The check is repeated under the lock so that only one thread can move WAIT to RUNNING. The
	 * thread is recorded so that cancel can interrupt it.
	 */
	private final boolean setRunning(Thread thread) {
		if(status != WAIT) {
			return false;
		}
		synchronized (this) {
			if(status != WAIT) {
				return false;
			}
			exeThread = thread;
			status = RUNNING;
		}
		return true;
	}
	
	@Override
	public final boolean cancel(boolean mayInterruptIfRunning) {
		if(status == WAIT && finish(null, null, WAIT, CANCELLED)) {
			return true;
		}
		if(mayInterruptIfRunning) {
			/* 与 finish 同锁，不会中断已结束任务的线程上的后续任务 */
			synchronized (this) {
				if(status == RUNNING) {
					exeThread.interrupt();
				}
			}
		}
		return false;
	}
	
	/**
	 * A status above fromStatus refuses the change. Cancelling from WAIT fails once the task is
	 * RUNNING (1 > 0), and finishing from RUNNING fails after a cancel. Callbacks run outside the
	 * lock.
	 */
	private final boolean finish(T result, Throwable error, byte fromStatus, byte toStatus) {
		if(status > fromStatus) {
			return false;
		}
		synchronized (this) {
			if(status > fromStatus) {
				return false;
			}
			this.result = result;
			this.error = error;
			this.status = toStatus;
			_notifyAll();
		}
		callback();
		return true;
	}
	
	@Override
	public final boolean isCancelled() {
		return status == CANCELLED;
	}
	
	@Override
	public final boolean isDone() {
		return status >= DONE;
	}
	
	@Override
	public final boolean isFinish() {
		return status > RUNNING;
	}
	
	public final Throwable error() {
		return error;
	}

	@Override
	public final T get() throws InterruptedException, ExecutionException {
		sync();
		return get0();
	}

	@Override
	public final T get(long timeout, TimeUnit unit) 
			throws InterruptedException, ExecutionException, TimeoutException {
		// A finished future is answered without calling sync.
		if(isFinish()) {
			return get0();
		}
		if(sync(unit.toMillis(timeout)).isFinish()) {
			return get0();
		}
		throw new TimeoutException();
	}
	
	/**
	 * Cancellation is checked first. With no error, a null result is returned as null.
	 */
	private final T get0() throws ExecutionException {
		if(status == CANCELLED) {
			throw new CancellationException();
		}
		if(error == null) {
			return result;
		}
		throw new ExecutionException(error);
	}
	
}
