/*
 * Base thread whose run() is final and only calls run0(), so subclasses supply just the body.
 * Threads built without a name are named after their class plus a counter shared by all
 * subclasses.
 */
package v.common.unit.thread;

import java.util.concurrent.atomic.AtomicInteger;

/** 线程基类，子类实现{@link #run0()} */
public abstract class VThread extends Thread {

	private static final AtomicInteger THREAD_NUM = new AtomicInteger();

	/** 以类名和序号命名线程 */
	public static final String getThreadName(Class<?> clazz) {
		// getAndIncrement keeps numbers unique across threads: the first two threads get suffixes
		// -0 and -1, whatever their classes.
		return clazz.getSimpleName() + '-' + THREAD_NUM.getAndIncrement();
	}

	/** 交给线程的异常处理器 */
	public static final void handleException(Thread thread, Throwable e, Runnable r) {
		// getUncaughtExceptionHandler gives the thread's own handler or, when none is set, its
		// ThreadGroup.
		thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
	}

	/** 交给当前线程的异常处理器 */
	public static final void handleException(Throwable e, Runnable r) {
		handleException(Thread.currentThread(), e, r);
	}

	public VThread(boolean daemon) {
		setName(getThreadName(getClass()));
		setDaemon(daemon);
	}

	public VThread(String name, boolean daemon) {
		super(name);
		setDaemon(daemon);
	}

	@Override
	public final void run() {
		run0();
	}

	protected abstract void run0();

}
