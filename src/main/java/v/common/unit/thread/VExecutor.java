/*
 * Spreads tasks over a fixed power-of-two array of thread loops, picking one by masking a hash so
 * equal hashes always reach the same loop; shutdown and leftover-task collection simply visit
 * every loop.
 */
package v.common.unit.thread;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import v.VContext;

/**
 * <pre>默认实现的线程服务.
 * 线程服务将通过{@link #execute(Runnable)}来传递任务到其它线程, 
 * 大部分的传递核心思想是通过{@link #executeFirst(Runnable)}或{@link #execute(int, Runnable)}来实现的;
 * 
 * <b>{@link #execute(int, Runnable)}</b>最终都是像某一个处理线程添加队列. 
 * 因此同一个到了同一个处理线程里, 也就能保证了处理的有序性.
 * 
 * <b>{@link #executeFirst(Runnable)}</b>是为了有些任务在处理前, 他依赖的前置任务都必须触发,
 * 在一些post型的任务中, 也能保证优先处理, 不用等待什么前置任务.</pre>
 * 
 * 
 */
public final class VExecutor extends VAbsExecutorService {
	
	private final VThreadLoop[] workers;
	private final List<VThreadLoop> threads;
	private final int mask;
	
	public VExecutor() {
		this(VContext.CORE_NUM_DOUBLE);
	}
	
	public VExecutor(int threadNum) {
		this(threadNum, true);
	}
	
	public VExecutor(int threadNum, boolean loopOption) {
		int size = threadNum > 0? threadNum: VContext.CORE_NUM_DOUBLE;
		
		// 线程数向上取 2 的幂, 以便用掩码取模
		size = 1 << (32 - Integer.numberOfLeadingZeros(size - 1));
		
		this.mask = size -1;
		
		this.workers = new VThreadLoop[size];
		
		for(int i = 0; i < size; ++i) {
			workers[i] = new VThreadLoop(getWorkerName(i), loopOption);
		}
		this.threads = Arrays.asList(workers);
		// Loops start only after every one exists and the threads list is built.
		for(VThreadLoop loop: workers) {
			loop.start();
		}
	}
	
	@Override
	protected final void destory0() {
		for(VThreadLoop loop: workers) {
			loop.destory();
		}
	}
	
	@Override
	protected final void destoryNow0() {
		for(VThreadLoop loop: workers) {
			loop.destoryNow();
		}
	}
	
	/**
	 * 获取当前工作线程, 所有在本线程服务调度下的线程如果需要次数最好返回自己处理者
	 * @return 工作者
	 */
	public final VThreadLoop worker() {
		VThreadLoop current = VThreadLoop.curLoop();
		// Outside a loop thread, the masked thread id picks a loop, so the same caller thread
		// keeps getting the same one.
		return current != null?
				current: workers[(int) (Thread.currentThread().getId() & mask)];
	}
	
	/**
	 * 根据下标取出工作者
	 * @param idx 下标
	 * @return 工作者
	 */
	public final VThreadLoop workerByIdx(int idx) {
		// Not masked, so idx must be between 0 and coreNum() - 1.
		return workers[idx];
	}
	
	/**
	 * 根据hash求模取出相关联的工作者
	 * @param hash hash
	 * @return 工作者
	 */
	public final VThreadLoop workerByHash(int hash) {
		return workers[hash & mask];
	}
	
	/**
	 * 投递任务
	 */
	@Override
	public final void execute(final Runnable command) {
		// A wrapper whose hashCode delegates to its task, as VFutureRunner and VFutureCallable do,
		// lands on the same loop as that task.
		execute(command.hashCode(), command);
	}
	
	public final void execute(final int hash, final Runnable command) {
		workers[hash & mask].execute(command);
	}
	
	@Override
	public void executeFirst(final Runnable command) {
		executeFirst(command.hashCode(), command);
	}
	
	public final void executeFirst(final int hash, final Runnable command) {
		workers[hash & mask].executeFirst(command);
	}
	
	/**
	 * 线程数
	 * @return 线程数
	 */
	public final int coreNum() {
		return workers.length;
	}
	
	@Override
	protected Collection<VThreadLoop> threads() {
		return this.threads;
	}
	
	@Override
	protected List<Runnable> remainTasks() {
		List<Runnable> rets = new LinkedList<>();
		for(VThreadLoop t: workers) {
			rets.addAll(t.works);
		}
		return rets;
	}

}
