/*
 * Spreads work items over a power-of-two array of workers, picking each by masking a hash so that
 * equal hashes always reach the same worker. The constructor either creates and starts VWorkerLoop
 * instances or asks the given factory for them.
 */
package v.common.unit.thread.worker;

import v.common.helper.NumberHelper;

public class VWorkerPool<W> extends VWorkerAbsPool<W> {
	protected final int coreNum;

	protected final int mask;

	protected final VWorker<W>[] workers;

	public VWorkerPool(final VWorkHandler<W> handler, final int coreNum) {
		this(null, handler, coreNum, true);
	}

	public VWorkerPool(final VWorkerFactory<W> factory, final VWorkHandler<W> handler, final int coreNum) {
		this(factory, handler, coreNum, true);
	}

	public VWorkerPool(final VWorkerFactory<W> factory, final VWorkHandler<W> handler, int coreNum,
			final boolean daemon) {
		super(handler);

		// 1 shifted by ceilLog2 is a power of two, which the mask below relies on; a count of zero
		// or less is treated as 1.
		this.coreNum = 1 << NumberHelper.ceilLog2(coreNum > 0 ? coreNum : 1);
		// The mask has all low bits set, so hash & mask always falls in [0, coreNum), even for
		// negative hashes: with coreNum 8, the mask is 7 and a hash of -3 gives 5.
		mask = this.coreNum - 1;
		// Reassigns the parameter so that the array size and the loop use the rounded count.
		coreNum = this.coreNum;

		this.workers = new VWorker[coreNum];

		for (int i = 0; i < coreNum; i++) {
			final String name = getWorkerName(i);
			if (factory == null) {
				final VWorkerLoop worker = new VWorkerLoop(null, handler, name, daemon);
				workers[i] = worker;
				worker.start();
			} else {
				// Unlike the branch above, the pool does not call start on workers built by the
				// factory.
				workers[i] = factory.build(i, handler, name, daemon);
			}
		}
	}

	@Override
	protected void destory0() {
		for (final VWorker worker : workers) {
			worker.destory();
		}
	}

	@Override
	protected void destoryNow0() {
		for (final VWorker worker : workers) {
			worker.destoryNow();
		}
	}

	public final int coreNum() {
		return coreNum;
	}

	@Override
	public void execute(final W work) {
		execute(work.hashCode(), work);
	}

	/**
	 * The caller chooses the hash, so work items given the same hash share one worker.
	 */
	public void execute(final int hash, final W work) {
		workers[hash & mask].execute(work);
	}

	@Override
	public void executeFirst(final W work) {
		executeFirst(work.hashCode(), work);
	}

	public void executeFirst(final int hash, final W work) {
		workers[hash & mask].executeFirst(work);
	}

	/**
	 * The index is not masked, so it must be within [0, coreNum()).
	 */
	public VWorker<W> worker(final int idx) {
		return workers[idx];
	}

	@Override
	public boolean isEmpty() {
		for (final VWorker worker : workers) {
			// Stops at the first worker that still has work.
			if (!worker.isEmpty()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int size() {
		int size = 0;
		// Adds up the sizes read from each worker in turn.
		for (final VWorker worker : workers) {
			size += worker.size();
		}

		return size;
	}

}
