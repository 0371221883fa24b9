/*
 * Tests the worker types: a single loop thread and three kinds of pool. One counting handler is
 * fed a thousand numbers and one failing item. Each test then checks that every number was summed,
 * that the failure reached the cause callback, and that destroying the worker ends the threads
 * found by name prefix. A second test checks that the standard pool adds workers when items are
 * slow to handle.
 */
package v.common.unit.thread.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import v.common.unit.thread.DefWorkQueue;

public class WorkerPoolTest {

	/** Counts items, throws on -1 */
	static final class Counting implements VWorkHandler<Integer> {
		final AtomicInteger sum = new AtomicInteger();
		/**
		 * Only successful items count down, so -1 never does: it throws before reaching this
		 * latch.
		 */
		final CountDownLatch done = new CountDownLatch(1000);
		final CountDownLatch caused = new CountDownLatch(1);
		final int sleep;

		Counting(int sleep) {
			this.sleep = sleep;
		}

		@Override
		public void executeWork(Integer t) {
			if (t < 0) {
				throw new IllegalStateException("bad item");
			}
			if (sleep > 0) {
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
				}
			}
			sum.addAndGet(t);
			done.countDown();
		}

		@Override
		public void cause(Integer t, Throwable e) {
			// Only the failing -1 item, seen with the exception it threw, releases this latch;
			// other failures are ignored.
			if (t == -1 && e instanceof IllegalStateException) {
				caused.countDown();
			}
		}

		void feed(VWorker<Integer> worker) throws InterruptedException {
			// The failing item goes first, so the test also proves that later items are still
			// handled after a failure.
			worker.execute(-1);
			for (int i = 1; i <= 1000; i++) {
				worker.execute(i);
			}
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertTrue(caused.await(10, TimeUnit.SECONDS));
			// The sum is 1 + 2 + ... + 1000 = 1000 * 1001 / 2 = 500500. The -1 item is never added
			// because it throws first.
			assertEquals(500500, sum.get());
		}
	}

	private static List<Thread> workerThreads(String prefix) {
		List<Thread> threads = new ArrayList<>();
		// Only live threads appear in this map, so a thread that has already ended is not found.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith(prefix)) {
				threads.add(t);
			}
		}
		return threads;
	}

	private static void destoryEndsThreads(VWorker<?> worker, String prefix, boolean now) throws InterruptedException {
		// Threads are collected before destruction, while they still run, so the joins below can
		// check that each one then ends.
		List<Thread> threads = workerThreads(prefix);
		assertFalse(threads.isEmpty());
		if (now) {
			worker.destoryNow();
		} else {
			worker.destory();
		}
		for (Thread t : threads) {
			// Each join waits at most five seconds, then the thread must be dead or the assertion
			// fails with its name.
			t.join(5000);
			assertFalse(t.getName(), t.isAlive());
		}
	}

	@Test(timeout = 60000)
	public void everyPoolHandlesEveryItemAndEnds() throws Exception {
		Counting handler = new Counting(0);
		VWorkerLoop<Integer> loop = new VWorkerLoop<>(new DefWorkQueue<Integer>(), handler, true);
		loop.start();
		handler.feed(loop);
		loop.destory();
		loop.join(5000);
		assertFalse(loop.isAlive());

		VWorkerPool<Integer> pool = new VWorkerPool<>(new Counting(0), 3);
		assertEquals(4, pool.coreNum());
		((Counting) pool.handler).feed(pool);
		destoryEndsThreads(pool, "VWorkerPool-" + pool.poolId + "-", false);

		VSimpleWorkerPool<Integer> simple = new VSimpleWorkerPool<>(new Counting(0), 3);
		((Counting) simple.handler).feed(simple);
		destoryEndsThreads(simple, "VSimpleWorkerPool-" + simple.poolId + "-", false);

		VStandardWorkerPool<Integer> standard = new VStandardWorkerPool<>(new DefWorkQueue<Integer>(), new Counting(0), 1, 1, 4,
				1000L, 8, true);
		((Counting) standard.handler).feed(standard);
		destoryEndsThreads(standard, "VStandardWorkerPool-" + standard.poolId + "-", false);
	}

	@Test(timeout = 60000)
	public void standardPoolGrowsUnderLoadUpToMaxTotal() throws Exception {
		// A one-millisecond sleep per item keeps items waiting, which is the load expected to push
		// the worker count from 1 to 3.
		Counting handler = new Counting(1);
		VStandardWorkerPool<Integer> pool = new VStandardWorkerPool<>(handler, 1, 1, 3, 30000L, 1);
		assertEquals(1, pool.workerSize());
		handler.feed(pool);
		assertEquals(3, pool.workerSize());
		assertEquals(3, workerThreads("VStandardWorkerPool-" + pool.poolId + "-").size());
		// The immediate variant of destruction is used here, and the same check that threads end
		// must still hold.
		destoryEndsThreads(pool, "VStandardWorkerPool-" + pool.poolId + "-", true);

		VStandardWorkerPool<Integer> core = new VStandardWorkerPool<>(new Counting(0), 2, 1);
		assertEquals(2, core.workerSize());
		destoryEndsThreads(core, "VStandardWorkerPool-" + core.poolId + "-", true);
	}
}
