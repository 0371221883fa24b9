package v.common.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmallUnitsTest {

	@Test
	public void sameSeedSameSequence() {
		SeedRandom a = new SeedRandom(42);
		SeedRandom b = new SeedRandom(42);
		for (int i = 0; i < 100; i++) {
			int v = a.nextInt(10);
			assertTrue(v >= 0 && v < 10);
			assertEquals(v, b.nextInt(10));
		}
		assertEquals(69069 * 7 + 1, new SeedRandom(7).nextInt());
	}

	@Test
	public void countersReturnAsNamed() throws Exception {
		VCounter c = new VCounter(5);
		assertEquals(5, c.getInc());
		assertEquals(7, c.incGet());
		assertEquals(7, c.getDec());
		assertEquals(5, c.decGet());
		assertEquals(5, c.getAdd(10));
		assertEquals(20, c.addGet(5));
		assertEquals(20, c.set(0));

		final VCounter shared = new VCounter();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 10000; i++) {
					shared.incGetSync();
				}
			});
			threads[t].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		assertEquals(40000, shared.get());
		assertEquals(40000, shared.getDecSync());
		assertEquals(39998, shared.decGetSync());
	}
}
