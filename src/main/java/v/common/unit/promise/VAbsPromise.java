/*
 * Supplies the waiting and callback machinery for promises: callbacks wait in a linked list until
 * a subclass, on completion, calls _notifyAll and then callback. sync blocks on this object's
 * monitor; addCallback queues a callback or, if already finished, runs it at once in the caller.
 */
package v.common.unit.promise;

import java.util.Collection;

import v.common.util.VNode;

public abstract class VAbsPromise<T extends VAbsPromise<?>> implements VPromise<T>{
	
	private CallbackNode head;
	private CallbackNode tail;
	/**
	 * Counts threads inside sync's wait so _notifyAll can skip notifyAll when nobody waits.
	 */
	private volatile byte waitCount = 0;
	
	public VAbsPromise() {}
	
	@SafeVarargs
	public VAbsPromise(PromiseCallback<T>... callbacks) {
		for(PromiseCallback<T> c: callbacks) {
			listAddCallback(c);
		}
	}
	
	public VAbsPromise(Collection<PromiseCallback<T>> callbacks) {
		for(PromiseCallback<T> c: callbacks) {
			listAddCallback(c);
		}
	}
	
	@Override
	public final T sync() throws InterruptedException {
		return sync(0L);
	}
	
	@Override
	public final T sync(long timeoutMills) throws InterruptedException {
		// Zero or less means no limit; waits in slices of at most one second, rechecking isFinish,
		// so sync(2500) waits about 1000, 1000 and 500 ms, then returns this whether finished or
		// not.
		long t = timeoutMills > 0? timeoutMills: Long.MAX_VALUE;
		while(t > 0 && !isFinish()) {
			long s = System.currentTimeMillis();
			synchronized (this) {
				try{
					++waitCount;
					if(!isFinish()) {
						super.wait(t < 1_000? t: 1_000);
					}
				}
				finally {
					--waitCount;
				}
			}
			t -= System.currentTimeMillis() - s;
		}
		return (T) this;
	}
	
	protected final void _notifyAll() {
		if(waitCount > 0) {
			super.notifyAll();
		}
	}
	
	@Override
	public final T addCallback(PromiseCallback<T> callback) {
		if(!addCallback0(callback)) {
			callback.onResult((T) this);
		}
		return (T) this;
	}
	
	private final boolean addCallback0(final PromiseCallback callback) {
		if(isFinish()) {
			return false;
		}
		synchronized (this) {
			if(isFinish()) {
				return false;
			}
			listAddCallback(callback);
		}
		return true;
	}
	
	
	private final void listAddCallback(final PromiseCallback callback) {
		//添加一个回调
		CallbackNode n = new CallbackNode(callback);
		if(head == null) {
			tail = head = n;
		}
		else {
			tail = tail.setNext(n);
		}
	}
	
	protected final void callback() {
		for(CallbackNode n = head; n != null; n = n.next()) {
			// Each callback's exception is printed and swallowed so the rest still run.
			try {
				n.callback.onResult(this);
			}
			catch(Throwable ex){
				ex.printStackTrace();
			}
		}
	}
	
	protected static final class CallbackNode extends VNode<CallbackNode> {
		
		public final PromiseCallback callback;
		
		public CallbackNode(PromiseCallback callback) {
			this.callback = callback;
		}
		
		public CallbackNode setNext(CallbackNode next) {
			return this.next = next;
		}
		
	}
	
}
