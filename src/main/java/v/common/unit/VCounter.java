/*
 * Wraps one volatile int counter: the plain methods read and then write in separate steps, while
 * the Sync variants go through an atomic field updater so concurrent adds are not lost.
 */
package v.common.unit;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * 非Sync方法线程不安全
 */
public final class VCounter {

	/**
	 * newUpdater requires count to stay a volatile int field with exactly this name, otherwise
	 * class initialization fails.
	 */
	private final static AtomicIntegerFieldUpdater<VCounter> UPDATER = AtomicIntegerFieldUpdater
			.newUpdater(VCounter.class, "count");

	protected volatile int count;

	public VCounter() {
		this(0);
	}

	public VCounter(final int n) {
		this.count = n;
	}

	public int get() {
		return this.count;
	}

	public int set(final int n) {
		final int total = this.count;
		this.count = n;
		return total;
	}

	/**
	 * Returns the value before adding; e.g. count 5, getAdd(3) returns 5 and leaves 8.
	 */
	public int getAdd(final int n) {
		final int total = this.count;
		this.count = total + n;
		return total;
	}

	public int addGet(final int n) {
		return (this.count = this.count + n);
	}

	public int getAddSync(final int n) {
		return UPDATER.getAndAdd(this, n);
	}

	public int addGetSync(final int n) {
		return UPDATER.addAndGet(this, n);
	}

	public int incGet() {
		return this.addGet(1);
	}

	public int getInc() {
		return this.getAdd(1);
	}

	public int decGet() {
		return this.addGet(-1);
	}

	public int getDec() {
		return this.getAdd(-1);
	}

	public int incGetSync() {
		return this.addGetSync(1);
	}

	public int getIncSync() {
		return this.getAddSync(1);
	}

	public int decGetSync() {
		return this.addGetSync(-1);
	}

	public int getDecSync() {
		return this.getAddSync(-1);
	}

}
