/*
 * Reports whether another run follows and the time of that next run.
 */
package v.common.unit.thread;

public interface VTimerTaskNexter
{
	/** 是否有下次执行 */
	boolean next();

	/** 下次执行时间 */
	long nextTime();
}
