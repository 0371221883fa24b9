/*
 * Passes a fixed ring of reusable items from producers through a chain of consumer steps, and
 * every thread of a step is handed each item. Positions are growing longs mapped to slots by mask.
 * The state of each slot is -1 when writable and 0 once produced, then it climbs by one per
 * finishing consumer thread. After the last step it goes back to -1. Callers claim a position with
 * product or consume, use item(pos), then call finishProduct or finishConsume with that position.
 * Every claim goes through idx, which widens a limit with moveLimit or backs off through
 * ThreadCtrl.
 */
package v.common.unit;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import v.ObjBuilder;
import v.Shutdownable;
import v.VContext;
import v.VObject;

/**
 * <pre>
 *  生产线（生产者/消费者/多步骤消费）
 *  生产一次，按步骤链式（Step0->Step1->..）消费，每个步骤可多线程并行消费
 *  环形缓冲区中每个Item的state表示当前所处的步骤，-1=可写
 * </pre>
 *
 * @param <T>
 */
public final class ProductLine<T> implements VObject, Shutdownable {


	/*-------------------------------------------------[Cache Define]---------------------------------------------------*/

	// 消费索引号 -1=destory -2=空索引(超时)
	public static final int IDX_EMTRY = -2;
	/**
	 * This int literal is -1. Widened to long it is the -1 that claim methods return on shutdown,
	 * and as a slot state it means writable.
	 */
	public static final int IDX_DESTORY = 0XFFFFFFFF;
	// Cache
	public static final int MIN_CACHE_SIZE = (1 << 6); // 64

	private final T[] caches;
	private final AtomicIntegerArray states;
	private final int cacheSize;
	private final int mask;
	/**
	 * Bounds how far producers may claim. It starts at size, so the first full ring is claimable
	 * without scanning.
	 */
	private final AtomicLong pl;		// 生产-软约束
	/**
	 * The shared producer cursor. Step 0 reads up to it, and after destory it marks where no more
	 * data will come.
	 */
	private final AtomicLong pw;		// 生产-硬约束-消费
	private final ThreadCtrl pctrl;
	/**
	 * The sum of all step widths, which is the state a slot holds once every thread of every step
	 * has finished it.
	 */
	private final int produceState;		// 生产状态 -用来区分生产状态值
	// 链式
	private final ProcessLink[] links;
	private final ProcessLink lastLink;
	private final ThreadCtrl[] lctrls;
	private final ThreadCtrl firstCtrl; // 用于线程通知
	private volatile boolean isRun;
	private volatile boolean isLoop;

	/**
	 * @param poBuilder		T的Builder
	 * @param minCache		环形缓冲区最小容量
	 * @param steps			每个消费步骤的并行度
	 */
	public ProductLine(final ObjBuilder<T> poBuilder, final int minCache, final int... steps) {
		// 缓冲区大小 ==> 2^^n=pageCache
		final int minItem = minCache > MIN_CACHE_SIZE ? minCache : MIN_CACHE_SIZE;
		// Rounds up to a power of two, at least 64, so mask can replace modulo. For example,
		// minCache 100 means 99 needs 7 bits, giving size 128.
		final int c_bit = 32 - Integer.numberOfLeadingZeros(minItem - 1);
		final int size = 1 << c_bit;
		// 缓冲区
		this.cacheSize = size;
		this.mask = this.cacheSize - 1;
		this.caches = (T[])new Object[this.cacheSize];
		this.states = new AtomicIntegerArray(this.cacheSize);
		for(int i = 0; i < size; ++i){
			this.caches[i] = poBuilder.build();
			this.states.set(i, IDX_DESTORY);	// 环形数组初始值 -可写
		}
		// 生产端的软约束与硬约束
		this.pl = new AtomicLong(size);
		this.pw = new AtomicLong(0);
		this.pctrl = new ThreadCtrl();
		// 链式
		final int len = steps.length;
		final int stepEmtry = 0;
		int idx = stepEmtry; // 初始值为0
		// links[0] is the producer link and links[i+1] is step i, and each step requires the sum
		// of earlier widths. For steps {2,3}, step 0 requires 0 and ends at 2, step 1 requires 2
		// and ends at 5, and produceState is 5.
		final ProcessLink[] ps = this.links = new ProcessLink[len + 1];
		final ThreadCtrl[] cs = this.lctrls = new ThreadCtrl[len + 1];
		for(int i = 0; i < len; ++i){
			ps[i + 1] = new ProcessLink(idx, steps[i]);
			cs[i] = new ThreadCtrl();
			idx += steps[i];
		}
		this.produceState = idx; 										// 生产态
		ps[0] = new ProcessLink(this.pl, this.pw, this.produceState);	// 生产线
		this.lastLink = ps[len];
		// Counts slots that are fully consumed and free for producers. It starts at size because
		// every slot is writable at first.
		this.lastLink.writer.set(size);
		// lctrls[level] wakes the threads waiting on that level's input. The entry after the last
		// step is the producer's control, so finishing the last step wakes producers.
		cs[len] = this.pctrl;
		this.firstCtrl = cs[stepEmtry];
		// 默认必须初始化完成
		this.isRun = true;
		this.isLoop = true;
	}

	/*-------------------------------------------------[VObject Method]---------------------------------------------------*/
	
	@Override
	public void destory() {	// 停止生产，剩余数据可继续消费
		this.isRun = false;
	}
	@Override
	public void destoryNow() { // 立即停止
		this.isRun = false;
		this.isLoop = false;
	}
	@Override
	public boolean isDestory() {
		return !isRun;
	}
	@Override
	public boolean isInit() {
		return isRun;
	}

	/*-------------------------------------------------[Base Method]---------------------------------------------------*/
	
	public int cacheSize() {
		return cacheSize;
	}

	// 缓存数据（单个）
	public T item(final long pos) {
		return this.caches[(int)(pos & mask)];
	}

	// 生产数据 -1=destory -2=time-out
	public long product() {
		if (isRun) {
			// Producers may scan up to lastLink.writer and accept only slots in state -1. A wait
			// of 0 means no round limit.
			return idx(0, lastLink.writer, pl, pw, IDX_DESTORY, pctrl);
		}
		return IDX_DESTORY;
	}
	public long tryProduct(final int maxWaitTime) {
		if (isRun) {
			return idx(maxWaitTime, lastLink.writer, pl, pw, IDX_DESTORY, pctrl);
		}
		return IDX_DESTORY;
	}
	// 生产结束-可读
	public void finishProduct(final long pos) {
		// State 0 makes the slot available to step 0, and only step 0's waiters are notified.
		this.states.lazySet((int)(mask & pos), 0);
		this.firstCtrl._notify();
	}

	// 消费数据 -1=destory -2=time-out
	public long consume(final int level, final int index) {
		final ThreadCtrl ctrl = this.lctrls[level];
		final ProcessLink lis = this.links[level];
		final ProcessLink cur = this.links[level + 1];
		// Each thread index has its own cursor, so every thread of the step gets every position.
		// The step's limit is shared and bounded by the previous link's writer, and index must be
		// below the step's width.
		return idx(0, lis.writer, cur.limit, cur.readers[index], cur.reqState, ctrl);
	}
	public long tryConsume(final int level, final int index, final int maxWaitTime) {
		final ThreadCtrl ctrl = this.lctrls[level];
		final ProcessLink lis = this.links[level];
		final ProcessLink cur = this.links[level + 1];
		return idx(maxWaitTime, lis.writer, cur.limit, cur.readers[index], cur.reqState, ctrl);
	}

	// 消费结束-可写
	public void finishConsume(final int level, final long pos) {
		final ProcessLink pl = this.links[level + 1];
		final int idx = (int)(pos & mask);
		// Each finishing thread adds one to the slot. Only the thread that reaches the step's
		// finishState advances the writer and wakes the next level. For example, with width 2 from
		// 0, the first finish gives 1 and the second gives 2.
		final int state = this.states.incrementAndGet(idx);
		if (state == pl.finishState) { // 最后一个线程
			// 重置状态
			if (state == this.produceState) {
				this.states.lazySet(idx, IDX_DESTORY);
			}
			pl.writer.incrementAndGet();
			this.lctrls[level + 1]._notify();
		}
	}

	// next(); -1=destory -2=time-out
	private long idx(final int maxWaitTime, final AtomicLong readable, final AtomicLong limit, final AtomicLong reader, final int reqState, final ThreadCtrl ctrl) {
		final AtomicLong pw = this.pw;
		final AtomicIntegerArray states = this.states;
		final int mask = this.mask;
		long max = limit.get();   		// 最大可读
		int waitCount = 0;
		// destoryNow clears isLoop, so every caller inside the loop falls out with -1.
		while (isLoop) {
			final long currentIdx = reader.get();
			final long nextIdx = currentIdx + 1;
			// 在可读范围内则直接读取
			if(currentIdx < max || currentIdx < (max = limit.get())) {
				if(reader.compareAndSet(currentIdx, nextIdx)) {
					return currentIdx; 
				}
			}else{
				// When moveLimit pushes the limit past currentIdx, the claim is retried. A lost
				// CAS resets the backoff so the thread spins instead of sleeping.
				if(moveLimit(currentIdx, states, mask, readable, limit, reqState)) {
					if (currentIdx < (max = limit.get())) {
						if(reader.compareAndSet(currentIdx, nextIdx)) {
							return currentIdx;
						}
						waitCount = 0;	// 失败降等待
					}
					continue;
				}
				// After destory, a caller whose cursor has reached pw gets -1. Positions below pw
				// still held by producers keep it waiting.
				if(!isRun) { // 生产者无数据-注销
					if(currentIdx >= pw.get()) {
						return IDX_DESTORY;
					}
				} 
				// 等待
				if((waitCount=ctrl._wait(waitCount)) > maxWaitTime && maxWaitTime > 0) {
					return IDX_EMTRY;
				}
			}
		}
		return IDX_DESTORY;
	}

	/**
	 * 移动限制位
	 * @param currentIdx		当前读索引
	 * @param max				上一步骤的写位置
	 * @param curlim			当前可读限制
	 * @param invalidState		可处理节点的状态
	 * @return  		currentIdx是否小于新的限制位
	 */
	private final boolean moveLimit(final long currentIdx, final AtomicIntegerArray states, final int mask, final AtomicLong max, final AtomicLong curlim, final int invalidState){    
		// Scans from the current limit toward the previous stage's writer and stops at the first
		// slot not in invalidState. For example, with limit 10 and writer 14, if slots 10 and 11
		// match and 12 does not, the limit becomes 12.
		final long limit = curlim.get();
		final long pMax = max.get();
		long lim;
		for( lim = limit; lim < pMax;
				++lim) {
			final int state = states.get((int)(mask & lim));
			if(state != invalidState){ // 环形链
				break;
			}
		}
		// A lost CAS means another thread moved the limit, and the caller rereads it.
		if(limit < lim) curlim.compareAndSet(limit, lim);
		return currentIdx < lim;
	}

	/*-------------------------------------------------[ThreadCtrl Define]---------------------------------------------------*/
	
	private static final class ThreadCtrl {

		public static final int WAIT_MS = 10;

		private volatile int waitCount; // 当前等待数(校验)
		private volatile int waitSkip;	// Skip -当前通知正常线程跳过数(慎用非0)

		public ThreadCtrl() {
			this.waitCount = 0;
			this.waitSkip = 0;
		}

		/**
		 * @param waitCount 等待次数
		 * @intro
		 * 	1.(<=2) NoWait
		 * 	2.(3~10) Thread.yield()
		 * 	3.(11~110) Park(20us)
		 * 	4.(>110) Thread.wait(WAIT_MS) -notify()唤醒
		 */
		public final int _wait(final int waitCount) {
			int count = waitCount;
			// Rounds 0 to 2 spin, 3 to 10 yield, 11 to 110 park for 20 µs, and later rounds block
			// for up to WAIT_MS.
			if (count > 110) {
				synchronized (this) {
					this.waitCount++;
					// After a _notify, blocking rounds skip the wait until CORE_NUM skips are used
					// up, and parking is skipped while any remain.
					if (waitSkip > 0) {
						--waitSkip;
					} else {
						try {
							wait(WAIT_MS);
						} catch (InterruptedException e) {
							// ignore
						}
					}
					this.waitCount--;
				}
			} else if(count > 10){
				if(waitSkip < 1){
					LockSupport.parkNanos(20_000);
				}
			} else if(count > 2){
				Thread.yield();
			}
			if (count < Integer.MAX_VALUE) {
				++count;
			}
			return count;
		}

		/**
		 * 唤醒全部等待线程
		 */
		public final void _notify() {
			// Skips are set before the wakeup, and notifyAll is used only when some thread is
			// inside the blocking branch.
			this.waitSkip = VContext.CORE_NUM;
			if (waitCount > 0) {
				synchronized (this) {
					this.notifyAll();
				}
			}
		}

	}
	
	/*-------------------------------------------------[ProcessLink Define]---------------------------------------------------*/

	private static final class ProcessLink {

		public final int finishState; // 完成状态值
		public final int reqState;

		public final AtomicLong limit; // 可读限制
		public final AtomicLong writer; // 完成位置

		public final AtomicLong[] readers; // 读线程组

		/**
		 * The producer link shares pl and pw and has no reader array. Its finishState 0 is the
		 * state finishProduct sets.
		 */
		public ProcessLink(final AtomicLong limit, final AtomicLong writer, final int reqState) {
			this.writer = writer;
			this.limit = limit;
			this.reqState = reqState;
			this.finishState = 0; // 消费态=0
			this.readers = null;
		}

		/**
		 * Each thread of the step has its own cursor. A slot leaves the step once mulNum threads
		 * have each added one to its state.
		 */
		public ProcessLink(final int reqState, final int mulNum) {
			this.readers = new AtomicLong[mulNum];
			this.reqState = reqState;
			this.finishState = reqState + mulNum; // 请求态+线程组数
			for (int i = 0; i < mulNum; ++i) {
				this.readers[i] = new AtomicLong(0);
			}
			this.limit = new AtomicLong(0);
			this.writer = new AtomicLong(0);
		}

	}
	
}
