/*
 * Hands out reusable prebuilt items in a power-of-two ring to producer and consumer threads by
 * long sequence numbers, with sequence & mask picking the slot. A producer claims a sequence with
 * product, fills item(seq) and calls finishProduct; a consumer claims with consume or tryConsume,
 * reads the item and calls finishConsume. Claims race by compare-and-set on pReader and cReader,
 * bounded by pLimit and cLimit, which moveLimit advances over slots marked free (0) or filled (1).
 * Blocked threads back off through ThreadCtrl, and each finish call wakes the other side.
 */
package v.common.util;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import v.ObjBuilder;
import v.Shutdownable;
import v.VContext;
import v.VObject;

public final class ProductQueue<T> implements VObject, Shutdownable {

	public static final int IDX_DESTORY = -1;
	public static final int IDX_EMTRY = -2;
	public static final int MIN_CACHE_SIZE = 64;
	
	private final int size;
	private final int mask;
	
	private final T[] caches;
	private final AtomicIntegerArray statuses;
	
	private final AtomicLong pLimit;
	private final AtomicLong pReader;
	
	private final AtomicLong cLimit;
	private final AtomicLong cReader;
	
	private final ThreadCtrl pctrl;
	private final ThreadCtrl cctrl;
	
	private volatile boolean isRun;
	private volatile boolean isLoop;
	private volatile boolean isDestory;
	
	/**
	 * Sizes below 64 are raised to 64, then rounded up: max 100 gives 99, which has 25 leading
	 * zeros, so size is 1 << 7 = 128.
	 */
	public ProductQueue(int max, ObjBuilder<T> builder) {
		if (max < MIN_CACHE_SIZE) {
			max = MIN_CACHE_SIZE;
		}
		// round up to the next power of two
		int size = 1 << (32 - Integer.numberOfLeadingZeros(max - 1));
		
		@SuppressWarnings("unchecked")
		T[] caches = (T[])new Object[size];
		this.caches = caches;
		this.statuses = new AtomicIntegerArray(size);
		this.size = size;
		this.mask = size - 1;
		// cReader stores the consumer's next sequence plus mask, so 63 here stands for consumer
		// sequence 0 when size is 64.
		this.pLimit = new AtomicLong(this.mask);
		this.pReader = new AtomicLong(0L);
		
		this.cLimit = new AtomicLong(0L);
		this.cReader = new AtomicLong(this.mask);
		
		this.pctrl = new ThreadCtrl();
		this.cctrl = new ThreadCtrl();
		this.isRun = true;
		this.isLoop = true;
		this.isDestory = false;
		
		for (int idx = 0; idx < size; idx++) {
			caches[idx] = builder.build();
			statuses.set(idx, 0);
		}
	}
	
	@Override
	public final boolean isInit() {
		return !isDestory;
	}
	
	@Override
	public final boolean isDestory() {
		return isDestory;
	}
	
	@Override
	public final void destory() {
		// Clearing isRun stops producers at once, while consumers still drain what was produced;
		// the notifies wake parked threads so they see the flag.
		isRun = false;
		isDestory = true;
		pctrl._notify();
		cctrl._notify();
	}
	
	@Override
	public final void destoryNow() {
		isLoop = false;
		destory();
	}
	
	public final long product() {
		final AtomicIntegerArray statuses = this.statuses;
		final AtomicLong pLimit = this.pLimit;
		final AtomicLong cReader = this.cReader;
		final AtomicLong pReader = this.pReader;
		final ThreadCtrl pctrl = this.pctrl;
		final int mask = this.mask;
		
		long plimit = pLimit.get();
		for (int end = 0; isRun;) {
			final long prev = pReader.get();
			if (prev < plimit || prev < (plimit = pLimit.get())) {
				if (pReader.compareAndSet(prev, prev + 1)) {
					return prev;
				}
				continue;
			}
			// With no room left, try to push pLimit over free slots up to the bound held in
			// cReader before backing off.
			if (moveLimit(prev, cReader.get(), mask, pLimit, statuses, 0)) {
				if (prev < (plimit = pLimit.get())) {
					if (pReader.compareAndSet(prev, prev + 1)) {
						return prev;
					}
					end = 0;
				}
				continue;
			}
			if (!isRun) {
				break;
			}
			end = pctrl._wait(end);
		}
		return IDX_DESTORY;
	}
	public final void finishProduct(long idx) {
		statuses.set((int)(idx & mask), 1);
		cctrl._notify();
	}
	
	public final long consume() {
		return tryConsume(0);
	}
	public long tryConsume(int timeout) {
		final AtomicIntegerArray statuses = this.statuses;
		final AtomicLong pReader = this.pReader;
		final AtomicLong cLimit = this.cLimit;
		final AtomicLong cReader = this.cReader;
		final ThreadCtrl cctrl = this.cctrl;
		final int mask = this.mask;
		
		int end = 0;
		long nowl, endl, climit = cLimit.get();
		
		while (isLoop) {
			nowl = cReader.get();
			// cReader holds the sequence plus mask; endl is the stored form of the following
			// sequence.
			nowl -= mask;
			endl = nowl + mask + 1;
			if (nowl < climit || nowl < (climit = cLimit.get())) {
				if (cReader.compareAndSet(nowl + mask, endl)) {
					return nowl;
				} else {
					continue;
				}
			}
			if (moveLimit(nowl, pReader.get(), mask, cLimit, statuses, 1)) {
				if (nowl < (climit = cLimit.get())) {
					if (cReader.compareAndSet(nowl + mask, endl)) {
						return nowl;
					} else {
						end = 0;
						continue;
					}
				} else {
					continue;
				}
			}
			if (!isRun && nowl >= pReader.get()) {
				return IDX_DESTORY;
			}
			end = cctrl._wait(end);
			// timeout counts backoff rounds, not milliseconds.
			if (timeout > 0 && end > timeout) {
				return IDX_EMTRY;
			}
		}
		return IDX_DESTORY;
	}
	
	public final void finishConsume(long idx) {
		statuses.set((int)(idx & mask), 0);
		pctrl._notify();
	}
	
	public final T item(long idx) {
		return caches[(int)(idx & mask)];
	}
	
	public final int size() {
		return size;
	}
	
	/**
	 * Scans forward from the current limit over slots in status v that stay below limit, then
	 * tries one compare-and-set. With the limit at 5, slots 5 and 6 equal to v and a bound of 10,
	 * next becomes 7, so curr 6 returns true.
	 */
	private final boolean moveLimit(long curr, long limit, int mask, AtomicLong readidx, AtomicIntegerArray stats, int v) {
		final long prev = readidx.get();
		long next = prev;
		while (next < limit && stats.get((int)(next & mask)) == v) {
			++next;
		}
		if (prev < next) {
			readidx.compareAndSet(prev, next);
		}
		return curr < next;
	}
	
	
	private static final class ThreadCtrl {
		
		public static final int WAIT_MS = 10;
		
		private volatile int waitCount;
		private volatile int waitSkip;

		public ThreadCtrl() {
			this.waitCount = 0;
			this.waitSkip = 0;
		}
		
		/**
		 * Backs off harder as count grows: spin, then yield from 3, park 20 microseconds from 11,
		 * and from 111 a timed monitor wait.
		 */
		public final int _wait(int count) {
			if (count > 110) {
				synchronized (this) {
					++waitCount;
					// Credits left by _notify let that many waiters skip the sleep.
					if (waitSkip > 0) {
						--waitSkip;
					} else {
						try {
							wait(WAIT_MS);
						} catch (InterruptedException e) {}
					}
					--waitCount;
				}
			} else if (count > 10) {
				LockSupport.parkNanos(20_000L);
			} else if (count > 2) {
				Thread.yield();
			}
			return count < Integer.MAX_VALUE ? (count + 1) : count;
		}
		public final void _notify() {
			this.waitSkip = VContext.CORE_NUM;
			if (this.waitCount > 0) {
				synchronized (this) {
					this.notifyAll();
				}
			}
		}
	}
}
