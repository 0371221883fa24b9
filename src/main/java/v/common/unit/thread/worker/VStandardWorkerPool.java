/*
 * Runs a pool whose thread count follows the queue backlog. When a submit returns a size above
 * workThreshold (workers squared times the factor), one worker is added, up to maxTotal. A worker
 * that stays idle for idleTime calls handleIdleWorker, which, while more than minIdle workers
 * remain, lowers workerSize under the pool's monitor and stops that worker. The stopped worker
 * then removes itself from the workers queue. Changes to workerSize and workThreshold happen under
 * this monitor, except in the constructor and destoryNow0.
 */
package v.common.unit.thread.worker;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import v.Destoryable;
import v.WaitCoordinator;
import v.common.unit.thread.DefWorkQueue;
import v.common.unit.thread.VThread;
import v.common.unit.thread.VWorkQueue;

/**
 * 可按任务堆积量增减工作线程的线程池
 */
public class VStandardWorkerPool<W> extends VWorkerAbsPool<W> {
	/**
	 * The idle time is kept between 100 ms and one day.
	 */
	public static final long MIN_IDLE_TIME = 100L;
	public static final long MAX_IDLE_TIME = 24 * 60 * 60 * 1000L;

	private static final int caculateThreshold(final int coreSize, final int factor) {
		// For example, 3 workers with factor 8 give a threshold of 72 queued items.
		return coreSize * coreSize * factor;
	}

	/**
	 * For example, 50 becomes 100, 30000 stays 30000, and anything above a day becomes a day.
	 */
	private static final long buildIdleTime(final long time) {
		return time > MIN_IDLE_TIME
				? (time < MAX_IDLE_TIME
						? time
						: MAX_IDLE_TIME)

				: MIN_IDLE_TIME;
	}

	/**
	 * This counter only ever grows, so a retired worker's name is not reused.
	 */
	protected int incWorkerId = 0;

	protected final ConcurrentLinkedQueue<Worker> workers;

	/**
	 * Counts workers that have not been retired. handleIdleWorker lowers it when it retires a
	 * worker; removeWorker does not change it.
	 */
	protected int workerSize = 0;

	protected final VWorkQueue<W> works;

	/**
	 * 最小等待的线程数，到达此线程数的线程不再销毁其他线程
	 */
	protected final int minIdle;

	/**
	 * 最大线程数
	 */
	protected final int maxTotal;

	/**
	 * 空闲时间回收，毫秒
	 */
	protected final long idleTime;

	/**
	 * 工作因子，默认为8, 实际阈值为：<br>
	 * workThreshold = 线程数的二次幂 * workerTaskFactor
	 */
	protected final int workerTaskFactor;

	protected final boolean daemon;

	/**
	 * 工作阈值，超过此数量需要增加工作线程数，并重新计算
	 */
	protected int workThreshold;

	public VStandardWorkerPool(final VWorkHandler<W> handler, final int coreSize, final int minIdle) {
		this(handler, coreSize, minIdle, 30 * 1000L);
	}

	public VStandardWorkerPool(final VWorkHandler<W> handler, final int coreSize, final int minIdle, //
			final long idleTime) {
		// maxTotal defaults to coreSize.
		this(handler, coreSize, minIdle, coreSize, idleTime);
	}

	public VStandardWorkerPool(final VWorkHandler<W> handler, final int coreSize, final int minIdle, //
			final int maxTotal, final long idleTime) {
		this(null, handler, coreSize, minIdle, maxTotal, idleTime, 8, true);
	}

	public VStandardWorkerPool(final VWorkHandler<W> handler, final int coreSize, final int minIdle, //
			final int maxTotal, final long idleTime, final int wtFactor) {
		this(null, handler, coreSize, minIdle, maxTotal, idleTime, wtFactor, true);
	}

	public VStandardWorkerPool(final VWorkQueue<W> queue, final VWorkHandler<W> handler, final int coreSize, final int minIdle, //
			final int maxTotal, final long idleTime, final int wtFactor, final boolean daemon) {
		super(handler);

		workers = new ConcurrentLinkedQueue<VStandardWorkerPool.Worker>();
		works = queue == null ? new DefWorkQueue<W>() : queue;
		this.minIdle = minIdle > 0 ? minIdle : 0;
		// maxTotal is never below minIdle. For example, minIdle 4 with maxTotal 2 gives a maxTotal
		// of 4.
		this.maxTotal = maxTotal > this.minIdle ? maxTotal : this.minIdle;
		this.idleTime = buildIdleTime(idleTime);
		this.workerTaskFactor = wtFactor > 0 ? wtFactor : 1;
		this.daemon = daemon;

		//初始时的线程池大小，此时无论多大都是不合适的，仅仅是初始化
		//初始不会多干什么，最多也就提前初始化了对象
		for (int i = 0; i < coreSize; i++) {
			addWorker();
		}
	}

	@Override
	protected void destoryNow0() {
		// Loops over a copy, because workers remove themselves from the queue as they exit.
		for (final Worker w : new ArrayList<Worker>(workers)) {
			w.destory();
		}
		workerSize = 0;
		// Wakes blocked workers so they see their cleared loop flag.
		works.coordinator()._notifyAll();
	}

	@Override
	public void execute(final W work) {
		if (destory) {
			return;
		}
		//检查是否有任务添加
		final int size;
		// A returned count below 2 means the item went into an empty queue, so the only check
		// needed is that some worker exists. Otherwise the backlog is compared with the threshold.
		if ((size = works.addLast(work)) < 2) {
			checkWorkers();
		} else {
			checkWorkSize(size);
		}
	}

	@Override
	public void executeFirst(final W work) {
		if (destory) {
			return;
		}
		//检查是否有任务添加
		final int size;
		if ((size = works.addFirst(work)) < 2) {
			checkWorkers();
		} else {
			checkWorkSize(size);
		}
	}

	public int workerSize() {
		return workerSize;
	}

	private final void checkWorkers() {
		//检查线程数是否为0
		if (workerSize < 1) {
			//数量较少需要同步，否则创建的工作线程会很多
			synchronized (this) {
				// Checked again under the lock so that several first submissions at the same time
				// create only one worker.
				if (workerSize < 1) {
					addWorker();
				}
			}
		}
	}

	private final void checkWorkSize(final int size) {
		// For example, with 2 workers and factor 8 the threshold is 32. A queue size of 33 adds a
		// third worker and raises the threshold to 72. Each call adds at most one worker.
		if (size > workThreshold && workerSize < maxTotal) {
			synchronized (this) {
				if (workerSize < maxTotal) {
					addWorker();
				}
			}
		}
	}

	/**
	 * Callers hold the pool's monitor; the constructor is the only exception.
	 */
	private final void addWorker() {
		final Worker w = new Worker(this, getWorkerName(incWorkerId++), daemon);
		workers.add(w);
		workerSize++;
		//刷新阈值重新计算
		workThreshold = caculateThreshold(workerSize, workerTaskFactor);

		w.start();
	}

	private final void handleIdleWorker(final Worker w) {
		if (workerSize > minIdle) {
			synchronized (this) {
				// Checking w.loop makes sure a worker that has already been stopped is not counted
				// down a second time.
				if (workerSize > minIdle && w.loop) {
					workerSize--;
					//刷新阈值重新计算
					//刷新阈值并不一定准确，但是没有必要计算的那么准确
					workThreshold = caculateThreshold(workerSize, workerTaskFactor);

					// This only clears the worker's flag. The thread exits at its next loop check
					// and then calls removeWorker.
					w.destory();
				}
			}
		}
	}

	//此方法不需要同步，此方法仅仅用于在销毁线程是移除线程，不进行其他操作
	//此方法不可以进行刷新阈值操作！
	private final void removeWorker(final Worker w) {
		workers.remove(w);
	}

	@Override
	public boolean isEmpty() {
		return works.isEmpty();
	}

	@Override
	public int size() {
		return works.size();
	}

	private final static class Worker extends VThread implements Destoryable {
		protected final VStandardWorkerPool pool;

		protected volatile boolean loop;

		public Worker(final VStandardWorkerPool pool, final String name, final boolean daemon) {
			super(name, daemon);

			this.pool = pool;

			loop = true;
		}

		@Override
		protected void run0() {
			final VStandardWorkerPool pool = this.pool;
			final VWorkQueue works = pool.works;
			final VWorkHandler handler = pool.handler;
			final WaitCoordinator waiter = works.coordinator();
			final long idleTime = pool.idleTime;

			Object work = null;

			// Holds the idle time left in milliseconds. A value below 1 means a new idle period
			// starts at the next empty pop.
			long blockInc = 0;

			while (loop) {
				if ((work = works.pop()) != null) {
					// Any item taken resets the idle countdown.
					blockInc = 0;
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
					// After destroy, the worker leaves as soon as a pop returns nothing.
					if (pool.destory) {
						//此处应该已经没有工作，且线程即将销毁，跳出循环直接返回
						break;
					} else {
						if (blockInc < 1) {
							// For example, with an idleTime of 2500 the worker waits about 1000,
							// 1000 and 500 ms before blockInc reaches 0 or below.
							blockInc = idleTime;
						}

						final long now = System.currentTimeMillis();
						waiter._wait(blockInc > 1000 ? 1000 : blockInc);//最多阻塞1秒

						//扣除实际阻塞的时间，结果可能为0或负数
						blockInc -= System.currentTimeMillis() - now;
					}

					if (blockInc < 1) {
						//必须这样判断，否则可能造成等待的线程未得到销毁（值小于0），但值又不是1（而是最大的1000），跌入下次等待
						pool.handleIdleWorker(this);
						// If the worker was kept because the count is at minIdle, the 1000 ms
						// budget runs out after the next wait, so the check repeats about once a
						// second.
						blockInc = 1000;
					}
				}
			}

			// Runs after the loop ends, whatever the reason it stopped.
			pool.removeWorker(this);
		}

		@Override
		public void destory() {
			loop = false;
		}

	}
}
