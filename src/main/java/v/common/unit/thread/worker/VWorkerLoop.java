/*
 * Runs one thread that takes items from its own work queue and passes them to a handler. By
 * default the handler is the loop itself, so a subclass can override executeWork and cause. start
 * sets the flags that let execute enqueue and let run0 loop. destory stops new items but lets run0
 * empty the queue before exiting. destoryNow also clears loop, so run0 exits at its next check
 * without emptying the queue. When idle, run0 backs off using an idle counter passed to the
 * coordinator's _waitCount.
 */
package v.common.unit.thread.worker;

import v.WaitCoordinator;
import v.common.unit.thread.DefWorkQueue;
import v.common.unit.thread.VThread;
import v.common.unit.thread.VWorkQueue;

/**
 * 负责工作线程，工作线程只管从工作队列中取出数据，工作队列的维护由线程外部的来维护
 * 线程内的循环将持续被阻塞直到工作队列不为空
 * 
 * @param <T>
 */
public class VWorkerLoop<T> extends VThread implements VWorker<T>, VWorkHandler<T> {

	private final VWorkQueue<T> works;

	private final VWorkHandler<T> handler;

	/**
	 * Set only in start, so isDestory reports false for a loop that was never started.
	 */
	private boolean init;

	private volatile boolean destory;

	private volatile boolean running;

	private volatile boolean loop;

	public VWorkerLoop() {
		this(null, null, getThreadName(VWorkerLoop.class), false);
	}

	public VWorkerLoop(final boolean daemon) {
		this(null, null, getThreadName(VWorkerLoop.class), daemon);
	}

	public VWorkerLoop(final VWorkHandler<T> handler) {
		this(null, handler, getThreadName(VWorkerLoop.class), false);
	}

	public VWorkerLoop(final VWorkHandler<T> handler, final boolean daemon) {
		this(null, handler, getThreadName(VWorkerLoop.class), daemon);
	}

	public VWorkerLoop(final VWorkQueue<T> works, final VWorkHandler<T> handler) {
		this(works, handler, getThreadName(VWorkerLoop.class), false);
	}

	public VWorkerLoop(final VWorkQueue<T> works, final VWorkHandler<T> handler, final boolean daemon) {
		this(works, handler, getThreadName(VWorkerLoop.class), daemon);
	}

	public VWorkerLoop(final VWorkQueue<T> works, final VWorkHandler<T> handler, final String name, final boolean daemon) {
		super(name, daemon);

		this.works = works == null ? new DefWorkQueue<T>() : works;

		// When no handler is given, work goes to this class's executeWork and cause.
		this.handler = handler == null ? this : handler;

		init = false;
		destory = false;

		running = false;
		loop = false;
	}

	@Override
	public final synchronized void start() {
		// The flags are set before super.start, so run0 sees loop as true from its first check.
		loop = true;
		running = true;

		init = true;

		super.start();
	}

	@Override
	public final boolean isInit() {
		return init;
	}

	@Override
	public final boolean isDestory() {
		return init && destory;
	}

	@Override
	public final void destory() {
		destory = true;
		// Clearing running stops execute from queuing. Because loop stays true, the thread still
		// empties the queue.
		running = false;
	}

	@Override
	public final void destoryNow() {
		destory();
		loop = false;
	}

	@Override
	public final void execute(final T t) {
		// Items given before start or after destory are dropped.
		if (running) {
			works.addLast(t);
		}
	}

	@Override
	public final void executeFirst(final T t) {
		if (running) {
			works.addFirst(t);
		}
	}

	@Override
	protected final void run0() {
		Object work = null;

		final VWorkHandler handler = this.handler;
		final VWorkQueue works = this.works;
		final WaitCoordinator waiter = works.coordinator();

		//连续空闲等待的计数
		int i = 0;

		while (loop) {
			if ((work = works.pop()) != null) {
				//清零
				i = 0;

				//同样成功取出一个工作，立马再次循环，一直持续取工作，直到取不到工作
				try {
					handler.executeWork(work);
				} catch (final Throwable e) {
					try {
						handler.cause(work, e);
					} catch (final Throwable e1) {
						e1.printStackTrace();
					}
				}
			} else {
				// Exits only when destroyed and the queue is empty, so queued items are all
				// handled first.
				if (destory && works.isEmpty()) {
					//此处应该已经没有工作，且线程即将销毁，跳出循环直接返回
					break;
				} else {
					//按空闲计数阻塞等待
					i = waiter._waitCount(i, 1000);
				}
			}

		}
	}

	@Override
	public boolean isEmpty() {
		return works.isEmpty();
	}

	@Override
	public int size() {
		return works.size();
	}

	/**
	 * Does nothing by default. It is used when no handler was supplied.
	 */
	@Override
	public void executeWork(final T t) {
	}

	@Override
	public void cause(final T t, final Throwable e) {
		e.printStackTrace();
	}

}
