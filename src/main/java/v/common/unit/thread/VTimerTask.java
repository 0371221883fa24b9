/*
 * Describes a cancellable scheduled task that exposes its runnable, delay and run count, with a
 * thread-local holder for the task currently running.
 */
package v.common.unit.thread;

public interface VTimerTask
{
	boolean cancel();

	boolean isCancel();

	Runnable runnable();

	/** 执行时间延迟 */
	long delay();

	/** 已执行次数 */
	int runCount();

	/* 线程局部变量工具 */
	public static class util
	{
		private static final ThreadLocal<VTimerTask> tl = new ThreadLocal<>();

		/**
		 * <i>线程局部变量</i> 获取当前任务
		 */
		public static final VTimerTask curTask()
		{
			// Returns null on a thread where no task has been set.
			return tl.get();
		}

		protected static final void setTask(VTimerTask task)
		{
			tl.set(task);
		}

		protected static final void removeTask()
		{
			tl.remove();
		}
	}
}
