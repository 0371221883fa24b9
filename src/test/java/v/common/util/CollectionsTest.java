/*
 * Tests three collections: a growable array with gaps, a sorted queue read and popped from both
 * ends, and a map keyed by object identity rather than equality.
 */
package v.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class CollectionsTest {

	@Test
	public void autoArrayGrows() {
		// Small size arguments make the ten adds grow the array several times.
		AutoArray<String> array = new AutoArray<>(2, 2);
		for (int i = 0; i < 10; i++) {
			array.add("v" + i);
		}
		// Setting index 12 on a 10-element array extends the length to 13 and leaves indices 10
		// and 11 empty, so opt(11) gives null.
		array.set(12, "v12");
		assertEquals(13, array.length());
		assertEquals("v9", array.get(9));
		assertNull(array.opt(11));
		List<String> seen = new ArrayList<>();
		for (Enumeration<String> e = array.enumeration(); e.hasMoreElements();) {
			seen.add(e.nextElement());
		}
		// The enumeration yields 11 of the 13 slots, the ten added strings plus v12, so the two
		// empty slots are skipped.
		assertEquals(11, seen.size());
		assertEquals("v12", array.popLastObj());
		// After v12 is popped, the next pop returns v9, passing over the empty slots at 11 and 10.
		assertEquals("v9", array.popLastObj());
		array.clear();
		assertEquals(0, array.length());
	}

	@Test
	public void sortedQueueBothWays() {
		SortedQueue<Integer> queue = new SortedQueue<>(4);
		List<Integer> values = new ArrayList<>();
		// A fixed seed makes the 500 values repeatable. A range of 200 forces many duplicates,
		// which the sorted order must keep.
		Random random = new Random(1);
		for (int i = 0; i < 500; i++) {
			int v = random.nextInt(200);
			values.add(v);
			queue.add(v);
		}
		values.sort(null);
		assertEquals(500, queue.size());
		assertEquals(values.get(0), queue.first());
		assertEquals(values.get(499), queue.last());

		List<Integer> asc = new ArrayList<>();
		queue.forEach(asc::add);
		assertEquals(values, asc);
		List<Integer> desc = new ArrayList<>();
		for (Iterator<Integer> it = queue.descIterator(); it.hasNext();) {
			desc.add(it.next());
		}
		Collections.reverse(desc);
		assertEquals(values, desc);

		assertTrue(queue.contains(values.get(250)));
		assertTrue(queue.remove(values.get(250)));
		values.remove(250);
		assertFalse(queue.contains(1000));
		// Of the 499 values left, 200 rounds pop 400, from the low and high ends in turn. The 99
		// in the middle are checked in order below.
		for (int i = 0; i < 200; i++) {
			assertEquals(values.remove(0), queue.popFirst());
			assertEquals(values.remove(values.size() - 1), queue.popLast());
		}
		asc.clear();
		queue.forEach(asc::add);
		assertEquals(values, asc);
	}

	@Test
	public void sortedQueueFindsTiesAcrossBlocks() {
		// 1, 1.0, 1.00, ... compare equal but are not equal
		SortedQueue<BigDecimal> queue = new SortedQueue<>(4);
		List<BigDecimal> ties = new ArrayList<>();
		// ZERO and TEN bracket the forty ties, so the ties sit inside the queue rather than at
		// either end.
		queue.add(BigDecimal.ZERO);
		for (int i = 0; i < 40; i++) {
			ties.add(BigDecimal.ONE.setScale(i));
			queue.add(ties.get(i));
		}
		queue.add(BigDecimal.TEN);
		for (BigDecimal tie : ties) {
			assertTrue(tie.toString(), queue.contains(tie));
		}
		for (BigDecimal tie : ties) {
			assertTrue(tie.toString(), queue.remove(tie));
		}
		// Removing every tie leaves only ZERO and TEN.
		assertEquals(2, queue.size());
	}

	@Test
	public void identityKeysAcrossGrowth() {
		VIdentityHashMap<String, Integer> map = new VIdentityHashMap<>();
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < 1000; i++) {
			// New string objects give 1000 distinct keys with only ten distinct contents. An
			// identity map keeps all of them, so every put returns null.
			String key = new String("k" + (i % 10));
			keys.add(key);
			assertNull(map.put(key, i));
		}
		assertEquals(1000, map.size());
		for (int i = 0; i < 1000; i++) {
			assertEquals(Integer.valueOf(i), map.get(keys.get(i)));
		}
		// The literal is a different object from every stored key, so the lookup finds nothing
		// even though its content matches.
		assertNull(map.get("k1"));
		assertEquals(Integer.valueOf(5), map.remove(keys.get(5)));
		assertFalse(map.containsKey(keys.get(5)));
		assertTrue(map.replace(keys.get(6), 6, 60));
		int count = 0;
		for (Map.Entry<String, Integer> e : map) {
			assertSame(e.getValue(), map.get(e.getKey()));
			count++;
		}
		// There are 1000 entries, less the one removed, which gives 999.
		assertEquals(999, count);
		map.clear();
		assertEquals(0, map.size());

		VIdentityHashMap<List<String>, Integer> lists = new VIdentityHashMap<>();
		List<String> changing = new ArrayList<>();
		lists.put(changing, 1);
		// Adding an element changes the list's equality hash, but identity lookup still finds the
		// same entry, so put returns the old value 1.
		changing.add("x");
		assertEquals(Integer.valueOf(1), lists.put(changing, 2));
		assertEquals(1, lists.size());
		assertEquals(Integer.valueOf(2), lists.remove(changing));
	}
}
