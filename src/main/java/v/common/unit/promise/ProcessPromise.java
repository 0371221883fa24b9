package v.common.unit.promise;

/**
 * <pre>代表一个多流程操作的异步
 * 你必须实现这个异步各个流程的处理，每个流程执行完调用{@link #process(Object)}, 操作失败调用{@link #fail()}
 * 处理流程中应调用前一个流程暴露出来的数据.
 * 如果一个流程失败了，则后一个流程也不应再处理，直接返回. 
 * 如果异步操作被取消了，应调用{@link #fail()}
 * 你可以使用{@link #addCallback(PromiseCallback)}和{@link #sync()}来获取异步的最终结果
 * 你也可以在某个流程成功之后就获取结果{@link #addCallback(byte, PromiseCallback)}和{@link #sync(byte)}
 * 
 * 你可以重复调用{@link #process(Object)}或{@link #fail()},后续的调用不会有任何效果
 * 但是某一个流程不应该同时调用{@link #process(Object)}和{@link #fail()},的行为是不定义的,可以调用{@link #fail(Throwable, Object)}代替</pre>
 * 
 * 
 */
public interface ProcessPromise<T extends ProcessPromise<?>> extends VPromise<T> {
	
	/**
	 * 等待到某个流程执行完毕或者超时返回
	 * @param process 等待到某个流程完成
	 * @throws InterruptedException 如果线程被打断
	 */
	public T sync(byte process) throws InterruptedException;
	
	/**
	 * 等待到某个流程执行完毕或者超时返回
	 * @param process 等待到某个流程完成
	 * @param timeoutMills 等待的最大时间
	 * @throws InterruptedException 如果线程被打断
	 */
	public T sync(byte process, long timeoutMills) throws InterruptedException;
	
	/**
	 * 添加一个当流程执行完后的回调
	 * @param process 流程
	 * @param callback 回调
	 */
	public T addCallback(final byte process, PromiseCallback<T> callback);
	
	/**
	 * 获取当前流程
	 * @return 当前流程
	 */
	public byte getProcess();
	
	/**
	 * 获取流程总数量
	 * @return 总流程
	 */
	public byte getProcessNum();
	
}
