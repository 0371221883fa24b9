/*
 * Waiting strategy for worker threads on a VWorkQueue. As the count of consecutive empty passes
 * grows, waiting escalates from busy looping to yield, then a short park, then a timed monitor
 * wait. That final wait ends early through _notify or _notifyAll.
 */
package v.common.unit.thread;

import java.util.concurrent.locks.LockSupport;

import v.WaitCoordinator;

/** 工作队列的等待/唤醒 */
public class VThreadCoordinator implements WaitCoordinator {

	protected final VWorkQueue<?> queue;

	public VThreadCoordinator(VWorkQueue<?> queue) {
		this.queue = queue;
	}

	/** 队列为空时等待最多ms毫秒 */
	@Override
	public void _wait(long ms) {
		if (ms > 0) {
			synchronized (this) {
				// The emptiness check and the wait hold the same monitor that _notify takes, so a
				// notify cannot slip in between them; an interrupt just ends the wait.
				if (queue.isEmpty()) {
					try {
						wait(ms);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/** 按连续空闲次数逐步等待：不等、让出、暂停、阻塞 */
	@Override
	public int _waitCount(int count, long ms) {
		if (count > STOP_COUNT) {
			_wait(ms);
		} else if (count > YIELD_COUNT) {
			LockSupport.parkNanos(PARK_NANO);
		} else if (count > LOOP_COUNT) {
			Thread.yield();
		}
		// The caller passes the returned count back on its next idle pass, so the waiting keeps
		// escalating.
		return count + 1;
	}

	@Override
	public synchronized void _notifyAll() {
		notifyAll();
	}

	@Override
	public synchronized void _notify() {
		notify();
	}

}
