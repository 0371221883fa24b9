/*
 * Passes a fixed ring of reusable items from producers through stepSize consumer steps in
 * sequence. The threads of a step share one cursor, so each position goes to one thread per step.
 * A slot's state is -1 when writable, 0 after finishProduct, and level+1 after step level
 * finishes. When the state reaches stepSize, the slot goes back to -1 and pMaxLimit grows, freeing
 * it for producers. Callers claim with product or consume, use item(pos), then call the matching
 * finish method. idx does every claim, widening limits through moveLimit and backing off through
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
 *  生产线（生产者/消费者）单链式结构
 * </pre>
 *
 * @param <T>
 */
public final class SingleProductLine<T> implements VObject, Shutdownable {

	public static final int IDX_EMTRY = -2;
	/**
	 * This int literal is -1. It is returned as long -1 on shutdown and is also the writable slot
	 * state.
	 */
	public static final int IDX_DESTORY = 0XFFFFFFFF;
	// Cache
	public static final int MIN_CACHE_SIZE = (1 << 6); // 64
	// Cache
	private final int stepSize;
	private final int capacity;
	private final int mask;
	private final T[] cache;
	private final AtomicIntegerArray states;
	// 生产者
	private final AtomicLong pMaxLimit;
	private final LR product;
	// 消费者
	private final LR[] line;
	// 线程控制
	private final ThreadCtrl pctrl;
	private final ThreadCtrl[] lctrl;
	// 消费状态
	private volatile boolean isLoop;
	private volatile boolean isRun;

	
	/**
	 * @param builder = T的Builder
	 * @param cacheSize = cache的初始化容量
	 * @param stepSize = 消费步骤
	 */
	public SingleProductLine(final ObjBuilder<T> builder, final int cacheSize, final int stepSize){
		// 消费步骤数
		final int step = stepSize > 1 ? stepSize : 1;
		// 缓冲区大小 ==> 2^^n=pageCache
		final int minSize = cacheSize > MIN_CACHE_SIZE ? cacheSize : MIN_CACHE_SIZE;
		// Rounds up to a power of two of at least 64. For example, cacheSize 200 means 199 needs 8
		// bits, giving 256.
		final int c_bit = 32 - Integer.numberOfLeadingZeros(minSize - 1);
		final int cap = 1 << c_bit;
		
		this.stepSize = step;
		this.capacity = cap;
		this.mask = this.capacity - 1;
		this.cache = (T[])(new Object[this.capacity]);
		this.states = new AtomicIntegerArray(this.capacity);
		this.pMaxLimit = new AtomicLong(cap);
		this.product = new LR(cap, 0);
		this.line = new LR[step + 1];
		this.pctrl = new ThreadCtrl();
		this.lctrl = new ThreadCtrl[step + 1];
		this.isLoop = true;
		this.isRun = true;
		
		for(int i = 0; i < cap; ++i){
			this.cache[i] = builder.build();
			this.states.set(i, IDX_DESTORY);	// 环形数组初始值 -可写
		}
		this.line[0] = this.product;
		// lctrl[level] wakes step level's waiters, and lctrl[step] belongs to the producer.
		this.lctrl[step] = this.pctrl;
		for(int i = 0; i < step; ++i){
			this.lctrl[i] = new ThreadCtrl();
			this.line[i+1] = new LR(0, 0);
		}
	}

	// VObject
	@Override
	public final void destory() {
		this.isRun = false;
	}
	@Override
	public final void destoryNow() {
		this.destory();
		this.isLoop = false;
	}
	@Override
	public final boolean isInit() {
		return true;
	}
	@Override
	public final boolean isDestory() {
		return !this.isRun;
	}

	/*************************************************************/
	
	public final int stepSize() {
		return this.stepSize;
	}

	public final int capacity() {
		return this.capacity;
	}

	// 生产数据 -1=destory -2=time-out
	public final long product() {
		return this.product0(0);
	}
	public final long tryProduct(final int maxWaitTime) {
		return this.product0(maxWaitTime);
	}
	private final long product0(final int maxWaitTime) {
		if (this.isRun) {
			// The producer's cursor doubles as ready, so a producer waiting inside idx after
			// destory returns -1. reqState -1 admits only writable slots.
			return this.idx(this.product.read, this.pMaxLimit, this.product.limit, this.product.read, this.pctrl, IDX_DESTORY, maxWaitTime);
		}
		return IDX_DESTORY;
	}
	// 生产结束-可读
	public final void finishProduct(final long pos) {
		this.states.set((int)(this.mask & pos), 0);
		this.lctrl[0]._notify();
	}

	// 消费数据 -1=destory -2=time-out
	public final long consume(final int level) {
		return this.consume0(level, 0);
	}
	public final long tryConsume(final int level, final int maxWaitTime) {
		return this.consume0(level, maxWaitTime);
	}
	private final long consume0(final int level, final int maxWaitTime){
		final LR li = this.line[level];
		final LR ci = this.line[level + 1];
		// Step level scans only up to positions the stage before it has claimed. It accepts slots
		// whose state equals level, and only that stage's finish call sets this state. level must
		// be below stepSize.
		return this.idx(this.product.read, li.read, ci.limit, ci.read, this.lctrl[level], level, maxWaitTime);
	}

	// next(); -1=destory -2=time-out
	private final long idx(final AtomicLong ready, final AtomicLong maxLimit, final AtomicLong limit, 
			final AtomicLong cursor, final ThreadCtrl ctrl, final int reqState, final int maxWaitTime) {
		long lim = limit.get();
		int waitCount = 0;
		while (this.isLoop) {
			final long cur = cursor.get();
			final long next = cur + 1;
			// 在可读范围内则直接读取
			if(cur < lim || cur < (lim = limit.get())) {
				if(cursor.compareAndSet(cur, next)) {
					return cur; 
				}
			}else{
				if(this.moveLimit(this.states, maxLimit, limit, cur, this.mask, reqState)) {
					if (cur < (lim = limit.get())) {
						if(cursor.compareAndSet(cur, next)) {
							return cur;
						}
						waitCount = 0;	// 失败降等待
					}
					continue;
				}
				if(!this.isRun) { // 生产者无数据-注销
					// After destory, a consumer gets -1 once its cursor reaches the producer
					// cursor. Slots that are claimed but not yet finished keep it waiting.
					if(cur >= ready.get()) {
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
	
	// 完成消费
	public final void finishConsume(final int level, final long pos){
		final int idx = (int)(pos & this.mask);
		// Steps follow one another on a slot, so this increment moves it from level to level+1.
		// For example, with 3 steps, step 2's finish makes the state 3 and frees the slot.
		final int state = this.states.incrementAndGet(idx);
		if (state == this.stepSize) { // 最后一个步骤
			// 重置状态
			this.states.set(idx, IDX_DESTORY);
			this.pMaxLimit.incrementAndGet();
		}
		// The next level is notified on every finish, and after the last step that is the
		// producer.
		this.lctrl[level + 1]._notify();
	}
	
	private final boolean moveLimit(final AtomicIntegerArray states, final AtomicLong maxLimit, 
			final AtomicLong limit, final long cur, final int mask, final int reqState){
		final long max = maxLimit.get();
		final long start = limit.get();
		long end = start;
		// Stops at the bound or at the first slot not in reqState. For example, with limit 5,
		// bound 9 and slot 7 in another state, the limit becomes 7 and cur 6 is claimable.
		while(end < max && states.get((int)(mask & end)) == reqState){
			++end;
		}
		if (end > start) {
			// A lost CAS leaves the limit to the thread that moved it, and the caller rereads it.
			limit.compareAndSet(start, end);
		}
		return cur < end;
	}
	
	public final T item(final long pos) {
		return this.cache[(int)(this.mask & pos)];
	}

	/*-------------------------------------------------[ThreadCtrl Define]---------------------------------------------------*/
	
	private static final class ThreadCtrl {

		public static final int WAIT_MS = 10;

		private volatile int waitCount = 0; // 当前等待数(校验)
		private volatile int waitSkip = 0;	// Skip -当前通知正常线程跳过数(慎用非0)

		public ThreadCtrl() {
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
					// Skips set by _notify let the next CORE_NUM blocking rounds pass without
					// waiting.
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
				LockSupport.parkNanos(20_000);
			} else if(count > 2){
				Thread.yield();
			}
			// The round count stops at Integer.MAX_VALUE instead of overflowing.
			if (count < Integer.MAX_VALUE) {
				++count;
			}
			return count;
		}

		/**
		 * 唤醒全部等待线程
		 */
		public final void _notify() {
			// Skips are set before the wakeup so threads about to block pass through. notifyAll
			// runs only when a thread is inside the blocking section.
			this.waitSkip = VContext.CORE_NUM;
			if (waitCount > 0) {
				synchronized (this) {
					this.notifyAll();
				}
			}
		}

	}
	
	/********************************************************/
	
	private static final class LR {
		
		public final AtomicLong limit; // 可读限制
		public final AtomicLong read; // 读位置
		
		/**
		 * l is the initial limit for claims and r is the initial next position to hand out.
		 */
		public LR(final int l, final int r){
			this.limit = new AtomicLong(l);
			this.read = new AtomicLong(r);
		}
		
	}

}
