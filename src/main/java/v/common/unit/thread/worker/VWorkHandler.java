/*
 * Callback contract: a worker runs each item here and reports its failures to cause.
 */
package v.common.unit.thread.worker;

/**
 * 工作处理器，工作者只管取任务执行，对于任务的生产，工作者并不感知
 */
public interface VWorkHandler<T> {
	void executeWork(T t);

	void cause(T t, Throwable e);
}
