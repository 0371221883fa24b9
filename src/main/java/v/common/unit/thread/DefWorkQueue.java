/*
 * Wraps a concurrent deque with a separate atomic count and wakes the coordinator only when an add
 * takes that count from zero to one, so a sleeping consumer is signalled once per
 * empty-to-nonempty transition.
 */
package v.common.unit.thread;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import v.WaitCoordinator;

public class DefWorkQueue<W> implements VWorkQueue<W>{
	
	
	protected final ConcurrentLinkedDeque<W> works;
	protected final AtomicInteger size;
	protected final WaitCoordinator coordinator;
	
	public DefWorkQueue() {
		works = new ConcurrentLinkedDeque<>();
		size = new AtomicInteger(0);
		coordinator = new VThreadCoordinator(this);
	}
	
	@Override
	public W pop() {
		// The count drops only when an element was actually removed; isEmpty reads the deque, so
		// it can briefly disagree with size.
		W w = works.pollFirst();
		if(w != null) {
			size.decrementAndGet();
		}
		return w;
	}

	@Override
	public int addFirst(W work) {
		works.addFirst(work);
		int s = size.incrementAndGet();
		if(s < 2) {
			coordinator._notify();
		}
		return s;
	}

	@Override
	public int addLast(W work) {
		works.addLast(work);
		int s = size.incrementAndGet();
		if(s < 2) {
			coordinator._notify();
		}
		return s;
	}

	@Override
	public Collection<W> works() {
		return works;
	}

	@Override
	public int size() {
		return size.get();
	}

	@Override
	public boolean isEmpty() {
		return works.isEmpty();
	}

	@Override
	public WaitCoordinator coordinator() {
		return coordinator;
	}
	
}
