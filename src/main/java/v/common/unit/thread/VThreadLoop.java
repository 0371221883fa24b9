/*
 * Runs one thread that alternates between taking a single queued Runnable and running every timer
 * task that has come due, and it sleeps on the work deque's monitor only when no Runnable was
 * taken. Other threads hand work in through execute, executeFirst, submit and schedule. A timer
 * task created off the loop is itself queued as a Runnable, so only the loop thread inserts into
 * the sorted timer queue. Every add checks running, so submissions made before start or after
 * destory are dropped. destory stops intake and lets the loop drain the queued Runnables before
 * exiting, while destoryNow also clears loop so the thread leaves after its current pass.
 */
package v.common.unit.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import v.Shutdownable;
import v.VObject;
import v.common.util.SimpleNodeQueue;
import v.common.util.VNode;

/**
 * 单线程循环
 */
public final class VThreadLoop extends VThread implements VObject, Shutdownable, Executor
{

	/* 已初始化 */
	private boolean										init		= false;
	/* 正在运行 */
	private volatile boolean							running		= false;
	/* 正在销毁 */
	private volatile boolean							destory		= false;

	/* 主循环 */
	private volatile boolean							loop		= false;

	/* 正在等待 */
	private volatile boolean							waiting		= false;
	/* 可以进入等待(优化线程切换) */
	private volatile boolean							waitable	= false;

	/* 工作单元 */
	protected ConcurrentLinkedDeque<Runnable>			works;
	/* 定时任务 */
	protected TaskQueue									timerTasks;

	/* 获取当前循环线程 */
	public static final VThreadLoop curLoop()
	{
		// Compares the exact runtime class, so a VThreadLoop comes back only when called on a loop
		// thread, and null comes back on any other thread.
		Thread t = Thread.currentThread();
		return t.getClass() == VThreadLoop.class ? (VThreadLoop) t : null;
	}

	public VThreadLoop()
	{
		this(false);
	}

	public VThreadLoop(boolean daemon)
	{
		this(getThreadName(VThreadLoop.class), daemon);
	}

	public VThreadLoop(String name, boolean daemon)
	{
		super(name, daemon);
	}

	@Override
	public final synchronized void start()
	{
		// A second call has no effect. The queues are assigned before super.start, so the new
		// thread sees them already created.
		if (init) return;

		this.waitable = true;
		this.loop = true;
		this.running = true;
		this.init = true;

		works = new ConcurrentLinkedDeque<>();
		timerTasks = new TaskQueue();
		super.start();
	}

	@Override
	public boolean isInit()
	{
		return init;
	}

	@Override
	public boolean isDestory()
	{
		// True only after start has run and destory has been called.
		return destory && init;
	}

	@Override
	public final void destory()
	{
		/* 将要销毁循环 */
		this.destory = true;
		/* 停止新任务，当前任务队列执行完成后退出并停止循环 */
		this.running = false;
		/* 唤醒等待定时任务的线程 */
		_notify();
	}

	@Override
	public void destoryNow()
	{
		// Clearing loop after destory ends run0 at the top of its next pass, leaving any still
		// queued Runnables and timer tasks unrun.
		destory();
		loop = false;
	}

	/* 是否为当前线程循环 */
	public final boolean isCurLoop()
	{
		return Thread.currentThread() == this;
	}

	/** 立即执行 */
	@Override
	public final void execute(Runnable task)
	{
		// When the loop is not running, the task is silently dropped and no wake-up is sent.
		if (addLast(task))
		{
			/* 唤醒线程 */
			_notify();
		}
	}

	/** 立即执行 */
	public final void executeFirst(Runnable task)
	{
		if (addFirst(task))
		{
			_notify();
		}
	}

	/** 立即执行 */
	public final <T> VFuture<T> execute(Callable<T> task)
	{
		VFutureCallable<T> future = new VFutureCallable<>(task);
		execute(future);
		return future;
	}

	/** 立即执行 */
	public final <T> VFuture<T> executeFirst(Callable<T> task)
	{
		VFutureCallable<T> future = new VFutureCallable<>(task);
		executeFirst(future);
		return future;
	}

	/** 立即执行 */
	public final <T> VFuture<T> execute(Runnable task, T result)
	{
		VFutureRunner<T> future = new VFutureRunner<>(task, result);
		execute(future);
		return future;
	}

	/** 立即执行 */
	public final <T> VFuture<T> executeFirst(Runnable task, T result)
	{
		VFutureRunner<T> future = new VFutureRunner<>(task, result);
		executeFirst(future);
		return future;
	}

	/** 提交任务 */
	public final <T> VFuture<T> submit(Callable<T> task)
	{
		VFutureCallable<T> future = new VFutureCallable<>(task);
		execute(future);
		return future;
	}

	/** 提交任务 */
	public final Future<?> submit(Runnable task)
	{
		return submit(task, null);
	}

	/** 提交任务 */
	public final <T> VFuture<T> submit(Runnable task, T result)
	{
		VFutureRunner<T> future = new VFutureRunner<>(task, result);
		execute(future);
		return future;
	}

	private final boolean addLast(Runnable task)
	{
		// Accepts only while running; after destory the deque can only shrink as run0 drains it.
		if (running)
		{
			works.addLast(task);
			return true;
		}
		return false;
	}

	private final boolean addFirst(Runnable task)
	{
		if (running)
		{
			works.addFirst(task);
			return true;
		}
		return false;
	}

	/** 启动后延迟执行 */
	public final VTimerTask schedule(Runnable runnable, long delay)
	{
		// Period 0 makes this a one-shot task.
		return schedule(0, runnable, delay, 0);
	}

	/**
	 * 启动后延迟执行，以固定的频率执行<br>
	 * period < 0则以固定的延迟从上一次执行结束后延后执行
	 */
	public final VTimerTask schedule(Runnable runnable, long delay, long period)
	{
		return schedule(0, runnable, delay, period);
	}

	/**
	 * 启动后延迟执行，以固定的频率执行<br>
	 * period < 0则以固定的延迟从上一次执行结束后延后执行
	 */
	public final VTimerTask schedule(int priority, Runnable runnable, long delay, long period)
	{
		if (running)
		{
			// The first execution time is absolute wall-clock milliseconds: at time T a delay of
			// 300 gives T + 300, and a delay of -5 is clamped to T.
			return addTask(//
					new PeriodTask(priority, runnable, period, System.currentTimeMillis() + (delay > 0 ? delay : 0)));
		}
		return null;
	}

	/** 在计算的时间点依次执行 */
	public final VTimerTask schedule(Runnable runnable, VTimerTaskNexter nexter)
	{
		return schedule(0, runnable, nexter);
	}

	/** 在计算的时间点依次执行 */
	public final VTimerTask schedule(int priority, Runnable runnable, VTimerTaskNexter nexter)
	{
		// nexter.next() is called once here to obtain the first time; if it yields nothing, or the
		// loop is stopped, no task is created and null is returned.
		if (running && nexter.next())
		{
			return addTask(new NextTask(priority, runnable, nexter, nexter.nextTime()));
		}
		return null;
	}

	/**
	 * On the loop thread the task goes straight into the timer queue. From any other thread it is
	 * wrapped in an AddTaskRunner at the head of the deque, so the insertion happens on the loop
	 * thread ahead of ordinary work.
	 */
	private final VTimerTask addTask(Task task)
	{
		/* 只能在循环内添加任务 */
		if (this == Thread.currentThread())
		{
			timerTasks.add(task);
		} else
		{
			addFirst(new AddTaskRunner(timerTasks, task));
			_notify();
		}
		return task;
	}

	private final void _notify()
	{
		// Clearing waitable first means a _wait that has not yet reached its monitor skips its
		// next sleep, so a wake-up sent while the loop is busy is not lost. The monitor is taken
		// only when the loop is actually waiting.
		waitable = false;
		if (waiting)
		{
			synchronized (works)
			{
				works.notify();
			}
		}
	}

	private final void _wait(long timeout)
	{
		// A timeout of zero or below returns at once; run0 relies on this when the last due timer
		// task leaves nextExec below 1.
		if (timeout > 0)
		{
			synchronized (works)
			{
				waiting = true;
				// If a _notify has cleared waitable since the last wait, the sleep is skipped once
				// and waitable is re-armed, so the loop rechecks the queues instead of sleeping
				// past new work. An interrupt only ends the wait early.
				if (waitable)
				{
					try
					{
						works.wait(timeout);
					} catch (InterruptedException e)
					{
					}
				} else
				{
					waitable = true;
				}
				waiting = false;
			}
		}
	}

	@Override
	public final void run0()
	{
		// 25 ms is the idle wait when no timer task is pending; otherwise the wait is the time
		// until the earliest timer task.
		long nextExec = 25;
		final ConcurrentLinkedDeque<Runnable> works = this.works;
		final TaskQueue timerTasks = this.timerTasks;
		Runnable r;
		Task t;
		while (loop)
		{
			// Only one Runnable is taken per pass, so due timer tasks are checked between queued
			// Runnables.
			r = works.pollFirst();
			if (r == null)
			{
				nextExec = 25;
			} else
			{
				exeRun(r);
			}
			// Timer tasks run only while running is true; after destory they stay queued and only
			// Runnables are drained.
			while (running && //
					(t = timerTasks.first()) != null)
			{
				if (t.isCancel())
				{
					timerTasks.popFirst();
					continue;
				}
				// Example: a task due at 10050 checked at 10020 gives 30, so the loop breaks and,
				// if no Runnable was taken, waits 30 ms.
				nextExec = t.executeTime - System.currentTimeMillis();
				if (nextExec < 1)
				{
					timerTasks.popFirst();
					exeRun(t);
					// Periodic and nexter tasks move executeTime forward in nextExecuteTime and
					// are re-inserted in sorted position; one-shot and cancelled tasks are
					// dropped.
					if (t.nextExecuteTime())
					{
						timerTasks.add(t);
					}
				} else
				{
					break;
				}
			}
			// After running a Runnable the loop starts another pass without waiting; only an empty
			// deque leads to a wait or, once stopped, to the thread's exit.
			if (r == null)
			{
				if (running)
				{
					_wait(nextExec);
				} else
				{
					return;
				}
			}
		}
	}

	private final void exeRun(Runnable r)
	{
		try
		{
			r.run();
		} catch (Throwable e)
		{
			// Any Throwable goes to VThread.handleException with this loop and the task, so one
			// failing task does not end the thread.
			VThread.handleException(this, e, r);
		}
	}

	/* 定时任务 */
	private static abstract class Task extends VNode<Task>//
			implements//
			VTimerTask, Runnable, Comparable<Task>
	{
		final int priority;
		final Runnable runnable;
		boolean isCancel;
		long executeTime;
		int runCount;

		public Task(int priority, Runnable runnable, long executeTime)
		{
			this.priority = priority;
			this.runnable = runnable;
			this.isCancel = false;
			this.executeTime = executeTime;
		}

		/**
		 * 计算下次执行时间 nextExecuteTime<br>
		 * 将executeTime指向下次执行时间，若无下次执行返回false
		 */
		public abstract boolean nextExecuteTime();

		/**
		 * Orders by executeTime, and on equal times puts the larger priority value first: for two
		 * tasks at 1000 with priorities 5 and 3, the 5 compares as -1. It never returns 0, so two
		 * tasks with the same time and priority each compare as smaller than the other.
		 */
		@Override
		public int compareTo(Task o)
		{
			if (executeTime < o.executeTime)
			{
				return -1;
			}
			if (executeTime > o.executeTime)
			{
				return 1;
			}
			/* = */
			/* 优先级高先加入 */
			if (priority < o.priority)
			{
				return 1;
			}
			/* 等于或高 */
			return -1;
		}

		@Override
		public final Runnable runnable()
		{
			return runnable;
		}

		@Override
		public final boolean isCancel()
		{
			return isCancel;
		}

		/**
		 * Returns true only on the first call; the loop drops the task when it reaches the head of
		 * the queue.
		 */
		@Override
		public final boolean cancel()
		{
			if (isCancel)
			{
				return false;
			} else
			{
				return isCancel = true;
			}
		}

		@Override
		public final int runCount()
		{
			return runCount;
		}

		/**
		 * Milliseconds until the next run; negative when overdue.
		 */
		@Override
		public long delay()
		{
			return executeTime - System.currentTimeMillis();
		}

		/**
		 * Registers this task through VTimerTask.util for the length of the call and removes it in
		 * finally even when the runnable throws. Catching here lets the loop still call
		 * nextExecuteTime.
		 */
		@Override
		public void run()
		{
			try
			{
				runCount++;
				VTimerTask.util.setTask(this);
				runnable.run();
			} // 防止出错后不再执行
			catch (Throwable t)
			{
				VThread.handleException(t, runnable);
			} finally
			{
				VTimerTask.util.removeTask();
			}
		}
	}

	/* 下次执行时间 */
	private static final class NextTask extends Task
	{
		private final VTimerTaskNexter nexter;

		public NextTask(int priority, Runnable runnable, VTimerTaskNexter nexter, long nexterTime)
		{
			super(priority, runnable, nexterTime);
			this.nexter = nexter;
		}

		/**
		 * Each call advances the nexter, and the task ends as soon as next() reports no further
		 * time.
		 */
		@Override
		public boolean nextExecuteTime()
		{
			if (nexter.next())
			{
				executeTime = nexter.nextTime();
				return true;
			}
			return false;
		}
	};

	/* 添加Task的Runnable */
	private static final class AddTaskRunner implements Runnable
	{
		private final TaskQueue	timerTasks;
		private final Task		node;

		public AddTaskRunner(TaskQueue timerTasks, Task node)
		{
			this.timerTasks = timerTasks;
			this.node = node;
		}

		@Override
		public final void run()
		{
			// Runs on the loop thread and inserts the task into the sorted timer queue.
			timerTasks.add(node);
		}
	}

	/* 循环固定间隔 */
	private static final class PeriodTask extends Task
	{
		final long period;

		public PeriodTask(int priority, Runnable runnable, long period, long nexterTime)
		{
			super(priority, runnable, nexterTime);
			this.period = period;
		}

		/**
		 * Period 0 means one run. A positive period is fixed rate from the planned time:
		 * executeTime 1000 with period 200 gives 1200 even if the run ended at 1150. A negative
		 * period is a fixed delay from now: ending at 1150 with period -200 gives 1350.
		 */
		@Override
		public final boolean nextExecuteTime()
		{
			if (period == 0)
			{
				return false;
			}

			if (isCancel())
			{
				return false;
			}

			if (period > 0)
			{
				executeTime += period;
			} else
			{
				executeTime = System.currentTimeMillis() - period;
			}
			return true;
		}
	};

	/* 定时任务列表 */
	private static final class TaskQueue extends SimpleNodeQueue<Task>
	{
		public final Task popFirst()
		{
			return popFirstNode();
		}

		public final Task first()
		{
			return firstNode();
		}

		/**
		 * Inserts through addNodeSort with compareTo; run0 treats first as the earliest pending
		 * task.
		 */
		public final void add(Task node)
		{
			addNodeSort(node);
		}
	}
}
