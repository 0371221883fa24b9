/*
 * Map.Entry with a fixed key and a replaceable value; setValue returns the value it replaced.
 */
package v.common.unit;

import java.util.Map;

public class KeyValue<K, V> implements Map.Entry<K, V> {

	protected final K key;
	protected V value;

	public KeyValue(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public V setValue(V value) {
		V old = this.value;
		this.value = value;
		return old;
	}

}
