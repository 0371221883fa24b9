/*
 * Adapts ExecutorService onto a subclass's threads and task queue. Subclasses supply threads(),
 * remainTasks(), execute, executeFirst and the optional destory0/destoryNow0 hooks. Shutdown goes
 * through a one-time destroy flag, so at most one hook runs once. submit wraps each task in a
 * VFuture that is both the queued Runnable and the returned future, and invokeAll and invokeAny
 * build on submit, waiting on those futures with a shrinking millisecond budget.
 */
package v.common.unit.thread;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import v.Shutdownable;
import v.VObject;
import v.common.unit.promise.DefPromise;
import v.common.unit.promise.PromiseCallback;

/**
 * 线程服务类
 * 
 * 
 */
abstract class VAbsExecutorService implements VObject, ExecutorService, Shutdownable{

	/** 标识 */
	private static int incNum = 0;
	/**
	 * Synchronized on the class so that executors built at the same time get distinct ids,
	 * counting up from 0.
	 */
	private static final synchronized int getIncNum() {
		return incNum ++;
	}


	protected final int executorId = getIncNum();

	/** 异常处理器 */
	protected Thread.UncaughtExceptionHandler exHandler;

	protected boolean destory = false;

	/**
	 * For example, a subclass named Pool with executorId 2 and sonId 5 gives "Pool-2-worker-5".
	 */
	final String getWorkerName(int sonId) {
		//拼接执行者名称
		String name = this.getClass().getSimpleName();
		StringBuilder sb = new StringBuilder(name.length() + 16);
		sb.append(name).append('-').append(executorId)
		.append("-worker-").append(sonId);
		return sb.toString();
	}

	@Override
	public final boolean isShutdown() {
		return isDestory();
	}

	@Override
	public final void shutdown() {
		destory();
	}

	@Override
	public final List<Runnable> shutdownNow() {
		destoryNow();
		return remainTasks();
	}

	@Override
	public final void destory() {
		if(_destory()) {
			destory0();
		}
	}

	@Override
	public final void destoryNow() {
		if(_destory()) {
			destoryNow0();
		}
	}
	
	/**
	 * The first check skips the lock once the flag is set. The second check under the lock lets
	 * only the caller that flips the flag get true, so across destory and destoryNow only one hook
	 * runs, and only once.
	 */
	private final boolean _destory() {
		if(destory) {
			return false;
		}
		synchronized (this) {
			if(destory) {
				return false;
			}
			destory = true;
			return true;
		}
	}

	protected void destory0() {}

	protected void destoryNow0() {}
	
	/**
	 * 线程服务是否初始化完成，无需初始化
	 */
	@Override
	public final boolean isInit() {
		return true;
	}

	/**
	 * 线程服务是否已销毁
	 */
	@Override
	public final boolean isDestory() {
		return destory;
	}

	/**
	 * 获取异常捕获器
	 * @return 异常捕获器
	 */
	public final Thread.UncaughtExceptionHandler getExceptionHandler() {
		return exHandler;
	}

	/**
	 * 设置异常捕获器, 所有线程都会被设置
	 * @param exHandler 异常捕获器
	 */
	public final void setExceptionHandler(Thread.UncaughtExceptionHandler exHandler) {
		// Only threads that threads() returns now are updated.
		this.exHandler = exHandler;
		for(Thread t: threads()) {
			t.setUncaughtExceptionHandler(exHandler);
		}
	}

	@Override
	public final boolean isTerminated() {
		//所有线程是否已经死亡
		for(Thread t: threads()) {
			if(t.isAlive()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		//等待所有的线程都退出，或者超时
		long t = unit.toMillis(timeout);
		Collection<? extends Thread> threads = threads();
		final int size = threads.size();
		int st = 0;
		for(Thread thd : threads) {
			if(t <= 0) {
				break;
			}
			if(thd.isAlive()) {
				long l = System.currentTimeMillis();
				thd.join(t);
				t -= System.currentTimeMillis() - l;
				// 还没执行完
				if(thd.isAlive()) {
					return false;
				}
			}
			st ++;
		}
		// 是否全部都执行完了
		return st == size;
	}

	protected abstract <T extends Thread> Collection<T> threads();

	protected abstract List<Runnable> remainTasks();

	/**
	 * 优先执行的任务
	 * @param task 待执行任务
	 */
	public abstract void executeFirst(Runnable task);

	/**
	 * The VFutureCallable wrapper is handed to execute as the Runnable and returned as the future.
	 */
	@Override
	public final <T> VFuture<T> submit(Callable<T> task) {
		VFutureCallable<T> promise = new VFutureCallable<>(task);
		execute(promise);
		return promise;
	}

	@Override
	public final <T> VFuture<T> submit(Runnable task, T result) {
		VFutureRunner<T> promise = new VFutureRunner<>(task, result);
		execute(promise);
		return promise;
	}

	@Override
	public final Future<?> submit(Runnable task) {
		return submit(task, null);
	}

	@Override
	public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
		// A budget of 0 means the private overload waits with no limit.
		return invokeAll(tasks, 0);
	}

	@Override
	public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException {
		return invokeAll(tasks, unit.toMillis(timeout));
	}

	private final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long t)
			throws InterruptedException {
		boolean globalWait = false;

		// Any budget below 1 ms, such as a timeout that converts to 0 ms, turns on unbounded
		// waiting. t is set to 1 so the t <= 0 check in the loop below never stops it.
		if(t < 1) {
			globalWait = true;
			t = 1;
		}
		List<Future<T>> results = new LinkedList<Future<T>>();
		for(Callable<T> task: tasks) {
			results.add(submit(task));
		}
		for(Future<T> future: results) {
			if(t <= 0) {
				break;
			}
			if(globalWait) {
				((VFuture<T>) future).sync();
			}
			else {
				long l = System.currentTimeMillis();
				((VFuture<T>) future).sync(t);
				t -= System.currentTimeMillis() - l;
			}
		}
		if(!globalWait) {
			// 超时未完成的任务取消
			for(Future<T> future: results) {
				future.cancel(true);
			}
		}
		return results;
	}

	@Override
	public final <T> T invokeAny(Collection<? extends Callable<T>> tasks)
			throws InterruptedException, ExecutionException {
		try {
			// With a budget of 0 the private overload never throws TimeoutException itself,
			// because its throw needs t > 0.
			return invokeAny(tasks, 0);
		} catch (TimeoutException e) {
			return null;
		}
	}

	@Override
	public final <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return invokeAny(tasks, unit.toMillis(timeout));
	}

	private final <T> T invokeAny(Collection<? extends Callable<T>> tasks, long t)
			throws InterruptedException, ExecutionException, TimeoutException {
		// Finishes on the first successful task, or on the last task if every one of them fails.
		InvokeAnyCallback<T> callback = new InvokeAnyCallback<T>(tasks.size());

		for(Callable<T> task: tasks) {
			// Stops submitting more tasks once a result is in.
			if(callback.isFinish()) {
				break;
			}
			VFuture<T> future = submit(task);
			future.addCallback(callback);
		}
		callback.sync(t);
		if(!callback.isFinish() && t > 0) {
			throw new TimeoutException();
		}
		return callback.hr().get();
	}

	private static final class InvokeAnyCallback<T> implements PromiseCallback<VFuture<T>>{

		protected final DefPromise<Future<T>> p = new DefPromise<>();
		/* 还未失败的任务数，全部失败时取最后一个 */
		protected final AtomicInteger left;

		public InvokeAnyCallback(int count) {
			left = new AtomicInteger(count);
		}

		@Override
		public void onResult(VFuture<T> ret) {
			// A success completes at once without counting. For 3 tasks that all fail, left goes
			// 3, 2, 1, 0, and only the third failure completes the promise.
			if(ret.error() == null || left.decrementAndGet() == 0) {
				p.succ(ret);
			}
		}

		public final boolean isFinish() {
			return p.isFinish();
		}

		public final boolean sync(long t) throws InterruptedException {
			return p.sync(t).isFinish();
		}

		public final Future<T> hr(){
			return p.hr();
		}

	}

}
