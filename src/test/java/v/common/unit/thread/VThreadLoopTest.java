package v.common.unit.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/**
 * Start, delay, period and a hand-driven nexter all run on one loop thread, which destory must end
 * even while it waits on a far-off timer.
 */
public class VThreadLoopTest {

	@Test(timeout = 20000)
	public void loopRunsTasksDelaysAndPeriods() throws Exception {
		VThreadLoop loop = new VThreadLoop(true);
		loop.start();
		assertEquals("x", loop.submit(() -> "x").get());

		long start = System.currentTimeMillis();
		AtomicLong ranAt = new AtomicLong();
		CountDownLatch delayed = new CountDownLatch(1);
		loop.schedule(() -> {
			ranAt.set(System.currentTimeMillis());
			delayed.countDown();
		}, 50);

		AtomicInteger periodic = new AtomicInteger();
		CountDownLatch three = new CountDownLatch(3);
		VTimerTask task = loop.schedule(() -> {
			periodic.incrementAndGet();
			three.countDown();
		}, 0, 10);

		AtomicInteger nexterRuns = new AtomicInteger();
		VTimerTaskNexter nexter = new VTimerTaskNexter() {
			int left = 3;

			@Override
			public boolean next() {
				// Post-decrement makes next() answer true three times (left 3, 2, 1) and then
				// false, so the nexter task runs exactly three times.
				return left-- > 0;
			}

			@Override
			public long nextTime() {
				return System.currentTimeMillis() + 5;
			}
		};
		loop.schedule(nexterRuns::incrementAndGet, nexter);

		assertTrue(delayed.await(5, TimeUnit.SECONDS));
		// Only a lower bound is checked: the delayed task must never run early, but a busy loop
		// may run it late.
		assertTrue(ranAt.get() - start >= 50);
		assertTrue(three.await(5, TimeUnit.SECONDS));
		assertTrue(task.cancel());
		// the loop then waits for this far timer, and destory must wake it
		loop.schedule(() -> { }, 60000);
		// The first sleep lets any run already under way finish; after that the count of the
		// cancelled task must not move.
		Thread.sleep(100);
		int stopped = periodic.get();
		Thread.sleep(100);
		assertEquals(stopped, periodic.get());
		assertEquals(3, nexterRuns.get());

		loop.destory();
		loop.join(5000);
		assertFalse(loop.isAlive());
	}

	@Test(timeout = 20000)
	public void wheelRunsWithinOneTickAndRepeats() throws Exception {
		VTimerScheduler timer = new VTimerScheduler();
		timer.start();
		long start = System.currentTimeMillis();
		AtomicLong ranAt = new AtomicLong();
		AtomicInteger once = new AtomicInteger();
		timer.shedule(() -> {
			ranAt.set(System.currentTimeMillis());
			once.incrementAndGet();
		}, 200);

		// a period of one whole turn of the wheel, in the slot ahead of the next task, runs once a turn
		AtomicInteger turns = new AtomicInteger();
		VTimerTask turn = timer.shedule(turns::incrementAndGet, 50, VTimerScheduler.DEF_TICKS * timer.getTickDuration());
		AtomicInteger periodic = new AtomicInteger();
		CountDownLatch three = new CountDownLatch(3);
		VTimerTask task = timer.shedule(() -> {
			periodic.incrementAndGet();
			three.countDown();
		}, 50, 100);
		assertTrue(three.await(5, TimeUnit.SECONDS));
		task.cancel();
		Thread.sleep(300);
		int stopped = periodic.get();
		Thread.sleep(300);
		assertEquals(stopped, periodic.get());

		assertEquals(1, once.get());
		// Exactly one run is expected: the first fire at 50 ms, with the next one a full wheel
		// turn later.
		assertEquals(1, turns.get());
		turn.cancel();
		long delay = ranAt.get() - start;
		// Wheel timing is tick-granular, so a 200 ms task may fire up to one tick early or two
		// ticks late; with a 10 ms tick, 190 to 220 ms passes.
		assertTrue("ran after " + delay, delay >= 200 - timer.getTickDuration() && delay <= 200 + 2 * timer.getTickDuration());

		timer.destoryNow();
		timer.join(5000);
		assertFalse(timer.isAlive());
	}
}
