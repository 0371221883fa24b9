package v.common.unit.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class VExecutorTest {

	@Test(timeout = 20000)
	public void submitInvokeOrderErrorsAndShutdown() throws Exception {
		VExecutor executor = new VExecutor(4);
		assertEquals(4, executor.coreNum());
		assertEquals(Integer.valueOf(42), executor.submit(() -> 42).get());
		assertEquals("r", executor.submit(() -> { }, "r").get(5, TimeUnit.SECONDS));

		List<Callable<Integer>> tasks = Arrays.asList(() -> 1, () -> 2, () -> 3);
		int sum = 0;
		for (Future<Integer> f : executor.invokeAll(tasks)) {
			sum += f.get();
		}
		assertEquals(6, sum);
		assertTrue(Arrays.asList(1, 2, 3).contains(executor.invokeAny(tasks)));
		List<Callable<Integer>> firstFails = Arrays.asList(() -> {
			throw new IllegalStateException();
		}, () -> {
			Thread.sleep(100);
			return 7;
		});
		assertEquals(Integer.valueOf(7), executor.invokeAny(firstFails));

		final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
		for (int i = 0; i < 200; i++) {
			final int n = i;
			executor.execute(7, () -> order.add(n));
		}
		RuntimeException boom = new RuntimeException("boom");
		Future<Object> failing = executor.submit(() -> {
			throw boom;
		});
		try {
			failing.get();
			fail();
		} catch (ExecutionException e) {
			assertSame(boom, e.getCause());
		}

		executor.shutdown();
		assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
		assertTrue(executor.isTerminated());
		List<Integer> expected = new ArrayList<>();
		for (int i = 0; i < 200; i++) {
			expected.add(i);
		}
		assertEquals(expected, order);
	}

	@Test(timeout = 10000)
	public void cancelledTaskIsDoneAndGetThrows() throws Exception {
		VExecutor executor = new VExecutor(1);
		CountDownLatch release = new CountDownLatch(1);
		executor.submit(() -> release.await(5, TimeUnit.SECONDS));
		Future<String> waiting = executor.submit(() -> "never");
		assertTrue(waiting.cancel(false));
		assertTrue(waiting.isCancelled());
		assertTrue(waiting.isDone());
		try {
			waiting.get();
			fail();
		} catch (CancellationException e) {
		}
		release.countDown();
		executor.shutdown();
		assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 10000)
	public void throwingTaskReachesHandlerAndLoopGoesOn() throws Exception {
		VExecutor executor = new VExecutor(1);
		AtomicReference<Throwable> caught = new AtomicReference<>();
		executor.setExceptionHandler((t, e) -> caught.set(e));
		RuntimeException boom = new RuntimeException("boom");
		executor.execute(() -> {
			throw boom;
		});
		CountDownLatch after = new CountDownLatch(1);
		executor.execute(after::countDown);
		assertTrue(after.await(5, TimeUnit.SECONDS));
		assertSame(boom, caught.get());
		executor.destoryNow();
		assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
	}
}
