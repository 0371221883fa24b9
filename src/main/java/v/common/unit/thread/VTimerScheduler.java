/*
 * Implements a timing wheel: a ring of ticks slots, each a concurrent queue, with one thread
 * advancing curTick every tickDuration ms and running those tasks in the current slot whose
 * dueTick has arrived. addTask turns a delay into a due tick and a slot, and a task due several
 * rotations ahead sits in its slot until curTick reaches dueTick. Due tasks run on the timer
 * thread when executor is null and are otherwise handed to the executor. Periodic tasks re-add
 * themselves after each run. destory stops intake, and the thread exits once every slot is empty.
 */
package v.common.unit.thread;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import v.Shutdownable;
import v.VObject;
import v.common.helper.NumberHelper;

public class VTimerScheduler extends VThread implements Shutdownable, VObject
{
	/**
	 * 默认一个轮回时间
	 * 32 * 50 ms == 1.6s
	 */
	public static final int DEF_TICKS         = 32;
	/**
	 * 默认时间单位
	 */
	public static final int DEF_TICK_DURATION = 50;
	
	/**
	 * 轮回周期
	 */
	protected final int ticks;
	/**
	 * 轮回片掩码
	 */
	protected final int tickMask;
	/**
	 * 时间单位
	 */
	protected final int tickDuration;
	/**
	 * 当前执行单位
	 */
	protected volatile long curTick;
	/**
	 * 交给执行器执行
	 */
	protected final Executor executor;
	
	/**
	 * 任务列表
	 */
	protected Queue<Task> tasks[];
	
	/**
	 * 初始化
	 */
	protected boolean init    = false;
	/**
	 * 结束
	 */
	protected volatile boolean destory = false;
	/**
	 * 执行循环
	 */
	protected volatile boolean running = false;
	/**
	 * 主循环
	 */
	protected volatile boolean loop    = false;
	
	/**
	 * 创建默认配置的计时器
	 */
	public VTimerScheduler()
	{
		this(null, DEF_TICKS, DEF_TICK_DURATION, true);
	}
	
	/**
	 * 创建default{ticks=32, tickDuration=50ms}的计时器
	 */
	public VTimerScheduler(Executor executor)
	{
		this(executor, DEF_TICKS, DEF_TICK_DURATION, true);
	}
	
	/**
	 * @param executor 执行器，默认为自己线程执行
	 * @param tickDuration tick时间间隔，以ms为单位(最小10ms)
	 */
	public VTimerScheduler(Executor executor, int tickDuration)
	{
		this(executor, DEF_TICKS, tickDuration, true);
	}
	
	/**
	 * @param executor 执行器，默认为自己线程执行
	 * @param ticks 轮回格数，向上取2的幂
	 * @param tickDuration tick时间间隔，以ms为单位(最小10ms)
	 */
	public VTimerScheduler(Executor executor, int ticks, int tickDuration)
	{
		this(executor, ticks, tickDuration, true);
	}
	
	/**
	 * @param executor 执行器，不会阻塞定时任务，默认为自己线程执行(会延迟)，null将一直阻塞到任务执行完(不延迟)
	 * @param ticks 轮回格数，向上取2的幂
	 * @param tickDuration tick时间间隔，以ms为单位(最小10ms)
	 * @param daemon 守护线程
	 */
	public VTimerScheduler(Executor executor, int ticks, int tickDuration, boolean daemon)
	{
		super(daemon);
		
		// Durations below 10 ms are raised to 10.
		if (tickDuration < 10)
		{
			tickDuration = 10;
		}
		this.ticks = NumberHelper.ceil2Square(ticks);
		// The mask maps a tick number onto a slot as a modulo when ticks is a power of two; with
		// the default 32 it is 31, so tick 40 lands in slot 8.
		this.tickMask = this.ticks - 1;
		this.tickDuration = tickDuration;
		this.curTick = 0;
		this.executor = executor;
	}
	
	@Override
	public boolean isInit()
	{
		return init;
	}
	
	@Override
	public boolean isDestory()
	{
		return init && destory;
	}
	
	@Override
	public synchronized void start()
	{
		if (init)
		{
			return;
		}
		
		this.loop = true;
		this.running = true;
		this.init = true;
		
		// The slots are concurrent queues because addTask may run on caller or executor threads
		// while the timer thread iterates and removes from them.
		this.tasks = new Queue[ticks];
		for (int i = 0; i < ticks; i++)
		{
			tasks[i] = new ConcurrentLinkedQueue<>();
		}
		
		super.start();
	}
	
	@Override
	public void destory()
	{
		// Already placed tasks still run at their time, but periodic ones are not re-added because
		// addTask checks running.
		this.destory = true;
		this.running = false;
	}
	
	@Override
	public void destoryNow()
	{
		// Also clears loop and wakes the thread from its tick wait, so run0 ends without waiting
		// for the slots to empty.
		destory();
		this.loop = false;
		_notify();
	}
	
	protected final void _wait(long timeout)
	{
		if (timeout > 0)
		{
			// Waits on this thread object's own monitor, the same one _notify signals.
			synchronized (this)
			{
				try
				{
					wait(timeout);
				} catch (InterruptedException e)
				{
				}
			}
		}
	}
	
	protected final void _notify()
	{
		/* 防止 IllegalMonitorStateException */
		synchronized (this)
		{
			notify();
		}
	}
	
	/**
	 * 此计时器关联的执行器
	 */
	public final Executor getExecutor()
	{
		return executor;
	}
	
	/**
	 * 毫秒为单位的轮回间隔
	 */
	public final int getTickDuration()
	{
		return tickDuration;
	}
	
	/**
	 * 是否所有格子都没有任务
	 */
	public final boolean isEmpty()
	{
		for (Queue<Task> tl : tasks)
		{
			if (!tl.isEmpty())
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 首次执行点应该在几层轮回后的哪个时间片的格子
	 */
	public final VTimerTask shedule(Runnable runnable, long delay)
	{
		return shedule(runnable, delay, 0);
	}
	
	/**
	 * 首次执行点应该在几层轮回后的哪个时间片的格子，如果period大于0，为循环任务；它重复执行的间隔理论上总是等于period，
	 * 但是时间并不见得很准确，只能说差值总会比期望时间大，绝对不会提前执行，误差有可能会依据tickDuration变大而增大；
	 * 如果period小于0，则表示绝对值时间才后下次执行，即delay的意义；如果period等于0，则不循环，只会有一次执行。
	 */
	public final VTimerTask shedule(Runnable runnable, long delay, long period)
	{
		// Returns null once the scheduler is stopped or before start.
		if (!running)
		{
			return null;
		} else
		{
			long start = System.currentTimeMillis();
			Task task = new Task(this, runnable, period);
			addTask(task, start, delay);
			return task;
		}
	}
	
	protected final void addTask(Task task, long startTime, long delay)
	{
		if (!running)
		{
			return;
		}
		long tickes = 1;// 至少下次 tick 执行
		long tick = tickDuration;
		long offset = 0;
		if (delay < 1)
		{
			// With an executor, a delay of zero or below runs immediately on it and bypasses the
			// wheel.
			if (executor != null)
			{
				task.setDelay(0, startTime);
				executor.execute(task);
				return;
			}
			// 自己线程在下一片执行
			tickes = 1;
			offset = tick;
		} else
		{
			// Rounds delay up to whole ticks unless the remainder is 2 ms or less: with
			// tickDuration 50, a delay of 120 gives 2 ticks and then 3, at offset 150; 101 stays
			// at 2; 30 rises from 0 to 1.
			tickes = delay / tick;
			offset = tickes * tick;
			if (offset + 2 < delay)
			{
				tickes++;
				offset += tick;
			}
		}
		// 记下到期的 tick，本格执行中加回本格的任务要等满一个轮回
		tickes += curTick;
		// executeTime records the planned time, which nextRun uses for fixed-rate periods.
		task.setDelay(tickes, startTime + offset);
		// With 32 slots, dueTick 40 goes to slot 8 and is skipped by the visit at tick 8.
		tasks[(int) tickes & tickMask].add(task);
	}
	
	@Override
	protected final void run0()
	{
		Queue[] tasks = this.tasks;
		int tickMask = this.tickMask;
		
		long delay = 0;
		// trueTime advances by exactly tickDuration per pass, so a late tick shortens the next
		// wait instead of shifting every later tick; when the thread is behind, the delay is not
		// positive and _wait returns at once.
		long trueTime = System.currentTimeMillis();
		while (loop)
		{
			/* 时间片取模层数等于轮回次数，整除层数等于所有轮回次数 */
			Queue<Task> curTasks = tasks[(int) (curTick & tickMask)];
			executeTasks(curTasks);
			
			// After destory the thread exits only once all slots are empty.
			if (destory && isEmpty())
			{
				break;
			}
			
			/* 理论上的下次 tick 时间 */
			trueTime += tickDuration;
			
			/* 等到下次 tick */
			delay = trueTime - System.currentTimeMillis();
			_wait(delay);
			/* 时间线移动 */
			curTick++;
		}
	}
	
	protected final void executeTasks(Queue<Task> curTasks)
	{
		Iterator<Task> curi = curTasks.iterator();
		Task task;
		while (curi.hasNext())
		{
			task = curi.next();
			// Cancelled tasks are removed when their slot comes round.
			if (task.cancel)
			{
				curi.remove();
			} else
			{
				/* 轮回数已到，从当前格子移除并执行 */
				if (task.reduceRound(curTick))
				{
					curi.remove();
					// With no executor the task runs on this thread, so a slow task delays the
					// next tick.
					if (executor == null)
					{
						task.run();
					} else
					{
						executor.execute(task);
					}
				}
			}
		}
	}
	
	private static final class Task implements VTimerTask, Runnable
	{
		protected final VTimerScheduler scheduler;
		protected final Runnable        runnable;
		protected final long            period;
		
		protected int     runCount;
		protected boolean cancel;
		protected long    dueTick;
		protected long    executeTime;
		
		private Task(VTimerScheduler scheduler, Runnable runnable, long period)
		{
			this.scheduler = scheduler;
			this.runnable = runnable;
			this.period = period;
			this.cancel = false;
			this.runCount = 0;
		}
		
		@Override
		public boolean cancel()
		{
			if (cancel)
			{
				return false;
			}
			cancel = true;
			return true;
		}
		
		@Override
		public boolean isCancel()
		{
			return cancel;
		}
		
		@Override
		public Runnable runnable()
		{
			return runnable;
		}
		
		@Override
		public int hashCode()
		{
			return runnable.hashCode();
		}
		
		private final void setDelay(long tickes, long executeTime)
		{
			this.dueTick = tickes;
			this.executeTime = executeTime;
		}
		
		/**
		 * Using <= rather than == lets a task whose tick has already passed run on its slot's next
		 * visit.
		 */
		private boolean reduceRound(long curTick)
		{
			// 到期的 tick 已到
			return dueTick <= curTick;
		}
		
		@Override
		public void run()
		{
			try
			{
				runCount++;
				util.setTask(this);
				runnable.run();
			} // 防止出错后不再执行
			catch (Throwable t)
			{
				VThread.handleException(t, runnable);
			} finally
			{
				util.removeTask();
				// nextRun sits in finally, so periodic tasks are re-added even after the runnable
				// throws.
				nextRun();
			}
		}
		
		private void nextRun()
		{
			if (period == 0)
			{
				return;
			}
			if (cancel)
			{
				return;
			}
			long start = System.currentTimeMillis();
			// A positive period is fixed rate against the planned time: executeTime 1000, period
			// 500 and now 1030 give a delay of 470. A negative period gives a fixed gap of -period
			// after this run ends.
			long delay = period > 0 ? executeTime + period - start : -period;
			scheduler.addTask(this, start, delay);
		}
		
		@Override
		public int runCount()
		{
			return runCount;
		}
		
		@Override
		public long delay()
		{
			return executeTime - System.currentTimeMillis();
		}
	}
}
