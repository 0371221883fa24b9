/*
 * Holds what the pools share: a poolId from a synchronized static counter, the handler, and a
 * volatile destroy flag. destory and destoryNow each set the flag only once, through _destory,
 * then call their subclass hook. Of all destroy calls on a pool, only the first runs a hook.
 */
package v.common.unit.thread.worker;

abstract class VWorkerAbsPool<W> implements VWorker<W> {
	private static int incNum = 0;

	private static final synchronized int getIncNum() {
		return incNum++;
	}

	protected final int poolId;

	protected final VWorkHandler<W> handler;

	protected volatile boolean destory;

	VWorkerAbsPool(final VWorkHandler<W> handler) {
		poolId = getIncNum();

		this.handler = handler;

		destory = false;
	}

	protected final String getWorkerName(final int wid) {
		// Builds names such as "<SimpleClassName>-<poolId>-worker-<wid>".
		final StringBuilder sb = new StringBuilder(getClass().getSimpleName().length() + 16);
		sb.append(getClass().getSimpleName()).append('-').append(poolId).append("-worker-").append(wid);

		return sb.toString();
	}

	@Override
	public final void destory() {
		if (_destory()) {
			destory0();
		}
	}

	protected void destory0() {
	}

	@Override
	public final void destoryNow() {
		if (_destory()) {
			destoryNow0();
		}
	}

	protected void destoryNow0() {
	}

	private final boolean _destory() {
		if (destory) {
			return false;
		}

		// Double-checked so that only one caller gets true when several destroy at the same time.
		synchronized (this) {
			if (destory) {
				return false;
			}

			destory = true;

			return true;
		}
	}

	@Override
	public final boolean isInit() {
		return true;
	}

	@Override
	public final boolean isDestory() {
		return destory;
	}

}
