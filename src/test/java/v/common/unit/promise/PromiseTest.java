package v.common.unit.promise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PromiseTest {

	@Test(timeout = 10000)
	public void succFromAnotherThreadWakesSyncAndCallbacks() throws Exception {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final DefPromise<String> promise = new DefPromise<>();
		final CountDownLatch before = new CountDownLatch(1);
		promise.addCallback(p -> {
			seen.add("before " + p.hr());
			before.countDown();
		});
		assertFalse(promise.sync(20).isFinish());

		new Thread(() -> promise.succ("ok")).start();
		assertEquals("ok", promise.sync().hr());
		assertTrue(promise.isSucc());
		promise.addCallback(p -> seen.add("after " + p.hr()));
		promise.fail(new RuntimeException("ignored"));
		assertTrue(promise.isSucc());
		assertTrue(before.await(5, TimeUnit.SECONDS));
		assertEquals(new HashSet<>(Arrays.asList("before ok", "after ok")), new HashSet<>(seen));

		DefPromise<String> failed = new DefPromise<>();
		RuntimeException error = new RuntimeException("x");
		new Thread(() -> failed.fail(error)).start();
		assertSame(error, failed.sync(5000).error());
		assertFalse(failed.isSucc());
	}

	@Test(timeout = 10000)
	public void eachProcessFiresItsCallbacks() throws Exception {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final DefProcessPromise<String> promise = new DefProcessPromise<>((byte) 3);
		promise.addCallback((byte) 1, p -> seen.add("1:" + p.get(0)));
		promise.addCallback((byte) 2, p -> seen.add("2:" + p.get(1)));
		final CountDownLatch last = new CountDownLatch(1);
		promise.addCallback(p -> {
			seen.add("3:" + p.getHr());
			last.countDown();
		});

		new Thread(() -> {
			promise.process("a");
			promise.process("b");
			promise.process("c");
		}).start();
		assertTrue(promise.sync((byte) 1, 5000).getProcess() >= 1);
		assertTrue(promise.sync(5000).isSucc());
		assertTrue(last.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("1:a", "2:b", "3:c"), seen);

		promise.addCallback((byte) 2, p -> seen.add("late:" + p.get(1)));
		assertEquals("late:b", seen.get(3));

		DefProcessPromise<String> failed = new DefProcessPromise<>((byte) 2);
		failed.process("a");
		failed.fail(new RuntimeException("x"), "partial");
		assertTrue(failed.isFail());
		assertTrue(failed.isFinish());
		assertEquals("partial", failed.getHr());
	}
}
