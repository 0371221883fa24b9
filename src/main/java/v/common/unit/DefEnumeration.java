/*
 * Adapts an Iterator to the Enumeration interface by forwarding hasMoreElements and nextElement to
 * hasNext and next.
 */
package v.common.unit;

import java.util.Enumeration;
import java.util.Iterator;

/** 基于Iterator的Enumeration */
public class DefEnumeration<T> implements Enumeration<T> {

	protected final Iterator<? extends T> it;

	public DefEnumeration(Iterator<? extends T> it) {
		this.it = it;
	}

	@Override
	public boolean hasMoreElements() {
		return it.hasNext();
	}

	@Override
	public T nextElement() {
		return it.next();
	}

}
