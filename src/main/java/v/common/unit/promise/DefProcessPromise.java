package v.common.unit.promise;

import v.common.util.VNode;

/**
 * <pre>代表一个多流程操作的异步
 * 你必须实现这个异步各个流程的处理，每个流程执行完调用{@link #process(Object)}, 操作失败调用{@link #fail(Throwable)}
 * 处理流程中应调用前一个流程暴露出来的数据.
 * 如果一个流程失败了，则后一个流程也不应再处理，直接返回. 
 * 如果异步操作被取消了，应调用{@link #fail(Throwable)}
 * 你可以使用{@link #addCallback(PromiseCallback)}和{@link #sync()}来获取异步的最终结果
 * 你也可以在某个流程成功之后就获取结果{@link #addCallback(byte, PromiseCallback)}和{@link #sync(byte)}
 * 
 * 你可以重复调用{@link #process(Object)}或{@link #fail(Throwable)},后续的调用不会有任何效果
 * 但是某一个流程不应该同时调用{@link #process(Object)}和{@link #fail(Throwable)},的行为是不定义的,可以调用{@link #fail(Throwable, Object)}代替</pre>
 * 
 * 
 */
public class DefProcessPromise<T> implements ProcessPromise<DefProcessPromise<T>>{
	
	/**
	 * Stage count fixed at construction; process() and fail() both end at resultProcess ==
	 * processNum, and a promise counts as finished exactly then.
	 */
	protected final byte processNum;
	/**
	 * Stages recorded, including a failure: fail() jumps this to processNum while curProcess stays
	 * put, so curProcess < resultProcess marks failure.
	 */
	private volatile byte resultProcess;
	/**
	 * Stages that succeeded; equals processNum only when every stage called process().
	 */
	private volatile byte curProcess;
	
	private volatile CallbackNode head;
	private volatile CallbackNode tail;
	private volatile byte waiterCount;
	
	protected final T[] values;
	private Throwable error;
	
	public DefProcessPromise(byte processNum) {
		this.processNum = processNum;
		this.values = (T[]) new Object[processNum];
	}
	
	/**
	 * 重置，此时不可被其它线程使用，否则行为未定义
	 */
	public void reset() {
		final byte num = processNum;
		for(int i = 0; i < num; ++i) {
			values[i] = null;
		}
		resultProcess = 0;
		curProcess = 0;
		head = null;
		tail = null;
		waiterCount = 0;
		error = null;
	}
	
	@Override
	public final DefProcessPromise sync() throws InterruptedException {
		return sync(processNum, 0L);
	}
	
	@Override
	public final DefProcessPromise sync(long timeoutMills) throws InterruptedException {
		return sync(processNum, timeoutMills);
	}
	
	@Override
	public final DefProcessPromise sync(byte process) throws InterruptedException {
		return sync(process, 0L);
	}
	
	@Override
	public final DefProcessPromise sync(byte process, long timeoutMills) throws InterruptedException {
		// A timeout of zero or less waits with no limit.
		long t = timeoutMills > 0? timeoutMills: Long.MAX_VALUE;
		while(t > 0 && resultProcess < process) {
			synchronized (this) {
				if(resultProcess < process) {
					long s = System.currentTimeMillis();
					// Waits at most 1 s per round, so progress is re-checked at least once a
					// second.
					_wait(t < 1_000? t: 1_000);
					t -= System.currentTimeMillis() - s;
				}
			}
		}
		return this;
	}
	
	@Override
	public final DefProcessPromise<T> addCallback(PromiseCallback<DefProcessPromise<T>> callback) {
		return addCallback(processNum, callback);
	}
	
	@Override
	public final DefProcessPromise<T> addCallback(final byte process, PromiseCallback<DefProcessPromise<T>> callback) {
		if(resultProcess < process) {
			synchronized (this) {
				if(resultProcess < process) {
					addNode(process, callback);
					return this;
				}
			}
		}
		// Past the lock the stage has already been settled. The callback fires now only if that
		// stage succeeded or it is the final stage. On failure, callbacks for skipped middle
		// stages never fire.
		if(process <= curProcess || process == processNum) {
			callback.onResult(this);
		}
		return this;
	}
	
	public final void fail(Throwable e) {
		fail(e, null);
	}
	
	public final void fail(Throwable e, T ex) {
		//已经返回最终结果，则行为不再改变
		if(resultProcess == processNum) {
			return;
		}
		synchronized (this) {
			//已经返回最终结果，则行为不再改变
			if(resultProcess == processNum){
				return;
			}
			error = e;
			// The failure value goes in the last slot, where getHr() reads it.
			values[processNum - 1] = ex;
			resultProcess = processNum;
			
			_notifyAll();
		}
		callback(processNum);
	}
	
	/**
	 * 流程处理
	 * @param value 流程结果
	 * @return 是否已经处理完毕
	 */
	public final boolean process(T value) {
		//已经返回最终结果，则行为不再改变
		if(resultProcess == processNum) {
			return true;
		}
		byte process;
		synchronized (this) {
			//已经返回最终结果，则行为不再改变
			if(resultProcess == processNum){
				return true;
			}
			// Stage i stores its value at index i: the first process() writes values[0] and moves
			// both counters to 1.
			values[process = resultProcess] = value;
			curProcess = ++process;
			resultProcess = process;
			// 等待中间流程的线程也要唤醒
			_notifyAll();
		}
		// Runs outside the lock and only fires nodes registered for exactly this stage.
		callback(process);
		return resultProcess == processNum;
	}
	
	private final void _notifyAll() {
		// Skips the notify when no thread is inside _wait.
		if(waiterCount != 0) {
			super.notifyAll();
		}
	}
	
	private final void _wait(long t) throws InterruptedException {
		// Only called while holding this monitor, so the count changes under the lock.
		++waiterCount;
		super.wait(t);
		--waiterCount;
	}
	
	@Override
	public final boolean isFinish() {
		return resultProcess == processNum;
	}
	
	public final boolean isSucc() {
		return curProcess == processNum;
	}
	
	public final boolean isFail() {
		return curProcess < resultProcess;
	}

	@Override
	public final byte getProcess() {
		return curProcess;
	}

	@Override
	public final byte getProcessNum() {
		return processNum;
	}

	public final T get(int process) {
		return values[process];
	}
	
	public final T getHr() {
		return get(processNum - 1);
	}
	
	public final T set(int process, T value) {
		T r = values[process];
		values[process] = value;
		return r;
	}
	
	public final Throwable error() {
		return error;
	}
	
	/** 添加一个回调 */
	private final void addNode(final byte p, final PromiseCallback<DefProcessPromise<T>> callback) {
		CallbackNode n = new CallbackNode(p, callback);
		if(head == null) {
			tail = head = n;
		}
		else {
			tail = tail.setNext(n);
		}
	}
	
	/** 触发  流程 的回调 */
	private final void callback(final byte process){
		// Walks the list without the lock. A throwing callback is swallowed so later callbacks
		// still run.
		for(CallbackNode n = head; n != null; n = n.next()) {
			try {
				if(n.process == process) {
					n.callback.onResult(this);
				}
			}
			catch(Throwable ex){}
		}
	}
	
	
	private static class CallbackNode extends VNode<CallbackNode>{
		
		public final byte process;
		public final PromiseCallback callback;
		
		public CallbackNode(byte process, PromiseCallback callback) {
			this.process = process;
			this.callback = callback;
		}
		
		public CallbackNode setNext(CallbackNode next) {
			return this.next = next;
		}
		
	}
	
	
}
