/*
 * Runs a fixed number of threads that all take items from one shared work queue and pass each one
 * to the handler. The threads start in the constructor. When the handler throws, the error goes to
 * handler.cause. destory (from the base class) stops new items from being queued, and workers keep
 * taking items until the queue is empty, then exit. destoryNow clears the shared loop flag and
 * wakes blocked workers, so they stop at once and leave any remaining items in the queue.
 */
package v.common.unit.thread.worker;

import java.util.ArrayList;
import java.util.List;

import v.WaitCoordinator;
import v.common.unit.thread.DefWorkQueue;
import v.common.unit.thread.VThread;
import v.common.unit.thread.VWorkQueue;

/**
 * 一个简单的工作线程池
 */
public class VSimpleWorkerPool<W> extends VWorkerAbsPool<W> {
	protected final int coreNum;

	protected final VWorkQueue<W> works;

	protected final List<Worker> workers;

	/**
	 * Shared stop flag for every worker. It is volatile so that destoryNow0 on another thread is
	 * seen by each worker's loop.
	 */
	protected volatile boolean loop;

	public VSimpleWorkerPool(final VWorkHandler<W> handler, final int coreNum) {
		this(null, handler, coreNum, true);
	}

	public VSimpleWorkerPool(final VWorkQueue<W> works, final VWorkHandler<W> handler, final int coreNum) {
		this(works, handler, coreNum, true);
	}

	public VSimpleWorkerPool(final VWorkQueue<W> works, final VWorkHandler<W> handler, final int coreNum,
			final boolean daemon) {
		super(handler);

		// A count of zero or less is raised to one, so for example a coreNum of 0 still runs one
		// worker.
		this.coreNum = coreNum > 0 ? coreNum : 1;
		this.works = works == null ? new DefWorkQueue<W>() : works;
		this.workers = new ArrayList<Worker>(this.coreNum);

		loop = true;

		for (int i = 0; i < this.coreNum; i++) {
			// Names come from getWorkerName, for example "VSimpleWorkerPool-<poolId>-worker-0".
			final Worker w = new Worker(this, getWorkerName(i), daemon);
			workers.add(w);
			w.start();
		}
	}

	@Override
	protected void destoryNow0() {
		// The flag is cleared before notifying, so a woken worker sees loop false and leaves its
		// loop.
		loop = false;
		works.coordinator()._notifyAll();
	}

	@Override
	public void execute(final W work) {
		// Once the pool is destroyed, new items are dropped without any error.
		if (!destory) {
			works.addLast(work);
		}
	}

	@Override
	public void executeFirst(final W work) {
		if (!destory) {
			works.addFirst(work);
		}
	}

	public final int coreNum() {
		return coreNum;
	}

	@Override
	public boolean isEmpty() {
		return works.isEmpty();
	}

	@Override
	public int size() {
		return works.size();
	}

	private final static class Worker extends VThread {
		protected final VSimpleWorkerPool pool;

		public Worker(final VSimpleWorkerPool pool, final String name, final boolean daemon) {
			super(name, daemon);

			this.pool = pool;
		}

		@Override
		protected void run0() {
			final VSimpleWorkerPool pool = this.pool;
			final VWorkQueue works = pool.works;
			final WaitCoordinator waiter = works.coordinator();
			final VWorkHandler handler = pool.handler;

			Object work = null;

			while (pool.loop) {
				if ((work = works.pop()) != null) {
					try {
						// A Throwable from the handler goes to cause, and one from cause is only
						// printed, so one bad item cannot end this worker thread.
						handler.executeWork(work);
					} catch (final Throwable e) {
						try {
							handler.cause(work, e);
						} catch (final Throwable e1) {
							e1.printStackTrace();
						}
					}
				} else {
					// After a plain destory, workers keep popping until the queue is empty, so
					// items queued earlier still run.
					if (pool.destory && works.isEmpty()) {
						//此处应该已经没有工作，且线程即将销毁，跳出循环直接返回
						break;
					} else {
						//开始阻塞
						waiter._wait(1000);
					}
				}
			}
		}

	}

}
