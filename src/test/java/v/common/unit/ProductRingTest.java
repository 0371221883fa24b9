package v.common.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import v.ObjBuilder;
import v.common.util.ProductQueue;

public class ProductRingTest {

	static final int ITEMS = 1000;

	static final class Slot {
		long value;
		long doubled;
	}

	static final ObjBuilder<Slot> SLOTS = new ObjBuilder<Slot>() {
		@Override
		public Slot build() {
			return new Slot();
		}

		@Override
		public Class<?> getType() {
			return Slot.class;
		}
	};

	private static List<Long> await(List<Future<List<Long>>> futures, int index) throws Exception {
		return futures.get(index).get(20, TimeUnit.SECONDS);
	}

	private static List<Long> expected() {
		List<Long> list = new ArrayList<>();
		for (long i = 0; i < ITEMS; i++) {
			list.add(i * 2);
		}
		return list;
	}

	@Test(timeout = 60000)
	public void productLineStepsInOrder() throws Exception {
		final ProductLine<Slot> line = new ProductLine<>(SLOTS, 16, 1, 2);
		assertEquals(ProductLine.IDX_EMTRY, line.tryConsume(0, 0, 5));
		ExecutorService threads = Executors.newCachedThreadPool();
		List<Future<List<Long>>> futures = new ArrayList<>();
		futures.add(threads.submit(() -> {
			for (long i = 0; i < ITEMS; i++) {
				long idx = line.product();
				line.item(idx).value = i;
				line.finishProduct(idx);
			}
			line.destory();
			return Collections.<Long>emptyList();
		}));
		futures.add(threads.submit(() -> {
			for (long idx; (idx = line.consume(0, 0)) >= 0; line.finishConsume(0, idx)) {
				line.item(idx).doubled = line.item(idx).value * 2;
			}
			return Collections.<Long>emptyList();
		}));
		for (int reader = 0; reader < 2; reader++) {
			final int index = reader;
			futures.add(threads.submit(() -> {
				List<Long> seen = new ArrayList<>();
				for (long idx; (idx = line.consume(1, index)) >= 0; line.finishConsume(1, idx)) {
					seen.add(line.item(idx).doubled);
				}
				return seen;
			}));
		}
		await(futures, 0);
		assertEquals(expected(), await(futures, 2));
		assertEquals(expected(), await(futures, 3));
		assertEquals(ProductLine.IDX_DESTORY, line.product());
		threads.shutdown();
	}

	@Test(timeout = 60000)
	public void singleProductLineStepsInOrder() throws Exception {
		final SingleProductLine<Slot> line = new SingleProductLine<>(SLOTS, 16, 2);
		assertEquals(SingleProductLine.IDX_EMTRY, line.tryConsume(0, 5));
		ExecutorService threads = Executors.newCachedThreadPool();
		List<Future<List<Long>>> futures = new ArrayList<>();
		futures.add(threads.submit(() -> {
			for (long i = 0; i < ITEMS; i++) {
				long idx = line.product();
				line.item(idx).value = i;
				line.finishProduct(idx);
			}
			line.destory();
			return Collections.<Long>emptyList();
		}));
		futures.add(threads.submit(() -> {
			for (long idx; (idx = line.consume(0)) >= 0; line.finishConsume(0, idx)) {
				line.item(idx).doubled = line.item(idx).value * 2;
			}
			return Collections.<Long>emptyList();
		}));
		futures.add(threads.submit(() -> {
			List<Long> seen = new ArrayList<>();
			for (long idx; (idx = line.consume(1)) >= 0; line.finishConsume(1, idx)) {
				seen.add(line.item(idx).doubled);
			}
			return seen;
		}));
		assertEquals(expected(), await(futures, 2));
		threads.shutdown();
	}

	@Test(timeout = 60000)
	public void productQueueLosesNothing() throws Exception {
		final ProductQueue<Slot> queue = new ProductQueue<>(16, SLOTS);
		assertEquals(ProductQueue.IDX_EMTRY, queue.tryConsume(5));
		ExecutorService threads = Executors.newCachedThreadPool();
		List<Future<List<Long>>> futures = new ArrayList<>();
		for (int p = 0; p < 2; p++) {
			final long base = p * (ITEMS / 2);
			futures.add(threads.submit(() -> {
				for (long i = base; i < base + ITEMS / 2; i++) {
					long idx = queue.product();
					queue.item(idx).value = i;
					queue.finishProduct(idx);
				}
				return Collections.<Long>emptyList();
			}));
		}
		Callable<List<Long>> consumer = () -> {
			List<Long> seen = new ArrayList<>();
			for (long idx; (idx = queue.consume()) >= 0; queue.finishConsume(idx)) {
				seen.add(queue.item(idx).value * 2);
			}
			return seen;
		};
		futures.add(threads.submit(consumer));
		futures.add(threads.submit(consumer));
		await(futures, 0);
		await(futures, 1);
		queue.destory();
		List<Long> all = new ArrayList<>(await(futures, 2));
		all.addAll(await(futures, 3));
		Collections.sort(all);
		assertEquals(expected(), all);
		assertEquals(-1L, queue.consume());
		assertTrue(queue.isDestory());
		threads.shutdown();
	}
}
