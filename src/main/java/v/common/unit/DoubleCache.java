/*
 * Empty generic outer class and nested Cache type, neither holding state.
 */
package v.common.unit;

public class DoubleCache<T> {
		
	public static final class Cache<T> {
	}
}
