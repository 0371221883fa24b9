/*
 * Keeps elements in a growable Object array, where length marks the used prefix and capacity
 * mirrors the backing array size. add appends and grows the array by stepLength when it is full,
 * while set and setLength grow it to a multiple of stepLength large enough for the requested
 * length. get and opt check the index against length, rawget reads the backing array directly, and
 * the pop methods shrink length from the end. enumeration captures the current array and length
 * and yields only non-null entries.
 */
package v.common.util;

import java.util.Enumeration;

import v.Clearable;

/**
 * 无锁自动扩容数列
 */
public class AutoArray<V> implements Clearable {
	
	protected final int stepLength;
	
	protected V[] array;
	
	protected int length;
	
	protected int capacity;

	public AutoArray() {
		this(8, 8);
	}
	
	public AutoArray(int initCapacity) {
		this(initCapacity, initCapacity);
	}
	
	@SuppressWarnings("unchecked")
	public AutoArray(int initCapacity, int step) {
		if (initCapacity < 1) { initCapacity = 1; }
		// The step is clamped to 1..0x2000, so each growth adds at least one slot.
		if (step < 1) { step = 1; } else if (step > 0x2000) { step = 0x2000; }
		stepLength = step;
		length = 0;
		array = (V[])new Object[initCapacity];
		capacity = array.length;
	}
	
	public final V get(int idx) {
		if (idx < length) {
			return array[idx];
		} else {
			throw new IndexOutOfBoundsException(String.valueOf(idx));
		}
	}
	
	public final V rawget(int idx) {
		return array[idx];
	}
	
	public final V opt(int idx) {
		return (idx < length && idx > -1) ? array[idx] : null;
	}
	
	public final V set(int idx, V value) {
		int len = idx + 1;
		checkLength(len);
		// Length only grows here; setting index 3 when length is 10 leaves length at 10.
		length = length > len ? length : len;
		V v = array[idx];
		array[idx] = value;
		return v;
	}
	
	public final int add(V value) {
		checkLength();
		array[length++] = value;
		return length;
	}
	
	public final V popLastObj() {
		Object obj = null;
		int l = length;
		// Walks back past trailing nulls, dropping them from length; length ends at the returned
		// element's index, or at 0 with null if every slot is null.
		while (l > 0) {
			obj = array[--l];
			if (obj != null) {
				array[l] = null;
				break;
			}
		}
		length = l;
		
		@SuppressWarnings("unchecked")
		V value = (V)obj;
		return value;
	}
	
	public final V popLast() {
		@SuppressWarnings("unchecked")
		V v = (V)array[--length];
		array[length] = null;
		return v;
	}
	
	public Object[] array() {
		return array;
	}
	
	@Override
	public final void clear() {
		int l = array.length;
		for (int i = 0; i < l; i++) {
			array[i] = null;
		}
		length = 0;
	}

	public final int setLength(int length) {
		checkLength(length);
		int len = this.length;
		this.length = length;
		return len;
	}
	
	public final int length() {
		return length;
	}
	
	public final int capacity() {
		return capacity;
	}
	
	protected int getNewCapacity(int capacity) {
		// Rounds up past the requested size: with step 8, a request of 10 gives 8+8=16, and a
		// request of 16 gives 24.
		return (capacity / stepLength) * stepLength + stepLength;
	}
	
	private final void checkLength(int len) {
		if (len > capacity) {
			@SuppressWarnings("unchecked")
			V[] vs = (V[])new Object[getNewCapacity(len)];
			
			// Copies the whole old array, which fits because the new capacity is always larger.
			System.arraycopy(array, 0, vs, 0, capacity);
			array = vs;
			
			capacity = array.length;
		}
	}
	
	private final void checkLength() {
		if (capacity <= length) {
			@SuppressWarnings("unchecked")
			V[] vs = (V[])new Object[capacity + stepLength];
			
			System.arraycopy(array, 0, vs, 0, capacity);
			array = vs;
			
			capacity = array.length;
		}
	}
	
	public final Enumeration<V> enumeration() {
		// The enumeration keeps this array reference and length, so a later growth that swaps in a
		// new array is not seen by it.
		return new EnumIt<>(array, length);
	}

	@Override
	public final String toString() {
		Object[] array = this.array;
		int length = this.length;
		
		StringBuilder sb = new StringBuilder(length * 8 + 16);
		for (int i = 0; i < length; i++) {
			sb.append(',').append(array[i]);
		}
		return length > 0 ? '[' + sb.substring(1) + ']' : "[]";
	}

	private static final class EnumIt<V> implements Enumeration<V> {
		
		private final V[] array;
		private final int length;
		
		private int i;
		private V value;
		
		public EnumIt(V[] array, int length) {
			super();
			
			this.array = array;
			this.length = length;
			
			// skip leading null entries
			i = -1;
			while (++i < length && (value = array[i]) == null);
		}

		@Override
		public final boolean hasMoreElements() {
			return i < length;
		}

		@Override
		public final V nextElement() {
			V v = value, array[] = this.array;
			
			while (++i < length && (value = array[i]) == null);
			return v;
		}
	}
}
