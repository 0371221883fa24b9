package v.common.util;

import java.util.Iterator;
import java.util.Map;

import v.Clearable;
import v.common.helper.NumberHelper;

/**
 * Keys match by reference and hash by System.identityHashCode, so equal but distinct keys are
 * separate entries. Buckets are singly linked chains, and the power-of-two table length lets mask
 * select the slot.
 */
public class VIdentityHashMap<K, V>
        implements Clearable, Iterable<Map.Entry<K, V>> {

    /**
     * default load factor
     */
    public static final double DEF_FACTOR = 0.75;

    /**
     * maximum tables' length
     */
    public static final int MAX_TABLE_CAPACITY = 1 << 20;

    /**
     * expansion trigger factor
     */
    protected final int factor;

    /**
     * table for hash
     */
    protected Node<K, V>[] tables;

    /**
     * current tables length
     */
    protected int capacity;

    /**
     * bit mask
     */
    protected int mask;

    /**
     * entry count that triggers expansion,
     * computed from the factor
     */
    protected int threahold;

    /**
     * entry's count
     */
    protected int size;

    /**
     * Constructor
     * Initial tables length 16
     */
    public VIdentityHashMap() {
        this(16);
    }

    /**
     * Constructor
     *
     * @param initialCapacity tables length, rounded up to 2.exp(n), at least 16
     */
    public VIdentityHashMap(int initialCapacity) {
        this(initialCapacity, DEF_FACTOR);
    }

    /**
     * Constructor
     *
     * @param initialCapacity tables length, rounded up to 2.exp(n), at least 16
     * @param loadFactor      tables expansion trigger load factor, clamped to [0.25,1.0]
     */
    public VIdentityHashMap(int initialCapacity, double loadFactor) {
        initialCapacity = 1 << NumberHelper
                .ceilLog2(initialCapacity > 16 ? initialCapacity : 16);
        // factor is the load factor in 128ths. 0.75 gives 96, and the bounds 32 and 128 stand for
        // 0.25 and 1.0.
        this.factor = NumberHelper
                .camp((int) (loadFactor * (1 << 7)), (1 << 5), (1 << 7));
        this.tables = new Node[initialCapacity];
        this.capacity = initialCapacity;
        this.mask = initialCapacity - 1;
        this.threahold = getThreahold(initialCapacity);
        this.size = 0;
    }

    /* When the entry count is larger than 'threahold',
     * recalculates the tables and the statistical parameters.
     */
    private final void checkThreahold(int size) {
        // At MAX_TABLE_CAPACITY the table stops growing and chains lengthen instead.
        if (size > this.threahold && this.capacity < MAX_TABLE_CAPACITY) {
            incTable();
        }
    }

    /* Expands the 'tables' and the 'mask', 'threahold'. */
    private final void incTable() {
        int capacity = this.tables.length << 1;
        Node[] tables = new Node[capacity];
        int mask = capacity - 1, index, nodeHash;
        Node node, tmp0, tmp1;
        for (Node obj : this.tables) {
            node = obj;
            if (node == null)
                continue;
            tmp0 = node;
            tmp1 = node.next;
            // Doubling the length sends each old chain's nodes to at most two slots: the same
            // index, or index plus the old length.
            index = node.hash & mask;
            // Moves each run of nodes that land in the same slot at once
            for (; ; ) {
                if (tmp1 == null) {
                    // tmp0 is the run's last node. The whole run is prepended to its slot, keeping
                    // order within the run.
                    tmp0.next = tables[index];
                    tables[index] = node;
                    break;
                }
                nodeHash = tmp1.hash & mask;
                if (index == nodeHash) {
                    tmp0 = tmp1;
                    tmp1 = tmp1.next;
                    continue;
                }
                tmp0.next = tables[index];
                tables[index] = node;
                index = nodeHash;
                node = tmp1;
                tmp0 = tmp1;
                tmp1 = tmp1.next;
            }
        }
        this.tables = tables;
        this.capacity = capacity;
        this.mask = mask;
        this.threahold = getThreahold(capacity);
    }

    /* Adds a new entry to the map, and
     * at the same time increases the size of the entry by 1.
     */
    private Node<K, V> addNode(K key, V value) {
        // The resize runs before the index is computed, so the index uses the mask of the table
        // the node actually enters. put's index came from the old mask.
        checkThreahold(++this.size);
        Node node = new Node(key, value);
        int index = node.hash & this.mask;
        node.next = this.tables[index];
        this.tables[index] = node;
        return node;
    }

    /* Removes an entry from the map, and decreases the size of the entry by 1.
     */
    private V removeNode(Node<K, V>[] tables,
                         int index, Node<K, V> prev, Node<K, V> node) {
        this.size--;
        if (prev == null) {
            tables[index] = node.next;
        } else {
            prev.next = node.next;
        }
        // Unlinking reads node.next, so it must come before node.remove clears it.
        return node.remove();
    }

    /* all of adds to this map entries from 'map'. */
    public void putAll(Map<K, V> map) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    /* all of adds to this map entries from 'map'. */
    public void putAll(VIdentityHashMap<K, V> map) {
        for (Map.Entry<K, V> entry : map) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    /* Adds a entry to the map, and
     * replaces the value of this key, if the key exists
     */
    public V put(K key, V value) {
        int index = System.identityHashCode(key) & this.mask;
        Node node = this.tables[index];
        while (node != null) {
            if (node.key == key) {
                return (V) node.setValue(value);
            }
            node = node.next;
        }
        addNode(key, value);
        return null;
    }

    /* Adds a entry to the map, if the key does not exists */
    public V putIfAbsent(K key, V value) {
        int index = System.identityHashCode(key) & this.mask;
        Node<K, V> node = this.tables[index];
        while (node != null) {
            if (node.key == key) {
                // A present key with a null value returns null, the same as an absent key, and is
                // left unchanged.
                return node.value;
            }
            node = node.next;
        }
        addNode(key, value);
        return null;
    }

    /* Gets a value of this key */
    public V get(K key) {
        int index = System.identityHashCode(key) & this.mask;
        Node<K, V> node = this.tables[index];
        while (node != null) {
            if (node.key == key) {
                return node.value;
            }
            node = node.next;
        }
        return null;
    }

    /* Replaces a value of this key */
    public V replace(K key, V value) {
        int index = System.identityHashCode(key) & this.mask;
        Node<K, V> node = this.tables[index];
        while (node != null) {
            if (node.key == key) {
                // Returns null both when the key is absent and when the old value was null.
                return node.setValue(value);
            }
            node = node.next;
        }
        return null;
    }

    /* Replaces a value of this key, if there is an oldValue. */
    public boolean replace(K key, V oldValue, V newValue) {
        int index = System.identityHashCode(key) & this.mask;
        Node<K, V> node = this.tables[index];
        while (node != null) {
            if (node.key == key) {
                // A null stored value matches only a null oldValue; otherwise equals decides.
                if (node.value == null) {
                    if (oldValue == null) {
                        node.value = newValue;
                    } else {
                        return false;
                    }
                } else if (node.value.equals(oldValue)) {
                    node.value = newValue;
                } else {
                    return false;
                }
                return true;
            }
            node = node.next;
        }
        return false;
    }

    /* Removes a entry from the map */
    public V remove(K key) {
        int index = System.identityHashCode(key) & this.mask;
        Node<K, V>[] tables = this.tables;
        Node<K, V> prev = null;
        Node<K, V> node = tables[index];
        while (node != null) {
            if (node.key == key) {
                return removeNode(tables, index, prev, node);
            }
            prev = node;
            node = node.next;
        }
        return null;
    }

    /* Removes a entry from the map, if there is an oldValue. */
    public boolean remove(K key, V value) {
        int index = System.identityHashCode(key) & this.mask;
        Node<K, V>[] tables = this.tables;
        Node<K, V> prev = null;
        Node<K, V> node = tables[index];
        while (node != null) {
            if (node.key == key) {
                if (node.value == null) {
                    if (value == null) {
                        removeNode(tables, index, prev, node);
                        return true;
                    }
                    return false;
                }
                if (node.value.equals(value)) {
                    removeNode(tables, index, prev, node);
                    return true;
                }
                return false;
            }
            prev = node;
            node = node.next;
        }
        return false;
    }

    /* Dose the key exist in the map?*/
    public boolean containsKey(K key) {
        int index = System.identityHashCode(key) & this.mask;
        Node<K, V> node = this.tables[index];
        while (node != null) {
            if (node.key == key) {
                return true;
            }
            node = node.next;
        }
        return false;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return new It<K, V>(this);
    }

    public int size() {
        return this.size;
    }

    @Override
    public void clear() {
        final Node<K, V>[] tables = this.tables;
        final int length = tables.length;
        Node<K, V> node, next;
        for (int i = 0; i < length; i++) {
            node = tables[i];
            while (node != null) {
                // Detached nodes lose their value and next link. Table length and threshold are
                // kept.
                node.value = null;
                next = node.next;
                node.next = null;
                node = next;
            }
            tables[i] = null;
        }
        this.size = 0;
    }

    /* Computes the threahold for the given capacity */
    private final int getThreahold(int capacity) {
        // Example: 16 * 96 >>> 7 = 12. The largest product, 2^20 * 128 = 2^27, fits in an int.
        return (capacity * this.factor) >>> 7;
    }

    /**
     * Iterator Class
     */
    private static final class It<K, V>
            implements Iterator<Map.Entry<K, V>> {

        private final VIdentityHashMap<K, V> map;
        private final Node<K, V>[] tables;
        private int idx;
        private Node<K, V> node, prev;

        public It(VIdentityHashMap<K, V> map) {
            this.map = map;
            this.tables = map.tables;
            this.idx = -1;
            // Primes the first entry; prev stays null until the caller's first next().
            next();
        }

        @Override
        public boolean hasNext() {
            return node != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            prev = node;
            // The cursor advances before prev is returned, so remove() clearing prev.next cannot
            // lose it.
            if (node == null || (node = node.next) == null) {
                while (++this.idx < tables.length) {
                    if ((node = tables[this.idx]) != null) {
                        break;
                    }
                }
            }
            return prev;
        }

        @Override
        public void remove() {
            // Removes the entry last returned by next().
            map.remove(prev.key);
        }
    }

    /**
     * map's loading Node
     */
    private static final class Node<K, V> implements Map.Entry<K, V> {

        protected final K key;
        protected final int hash;
        protected V value;
        protected Node<K, V> next;

        private Node(K key, V value) {
            this.key = key;
            // The hash is cached so incTable need not call identityHashCode again.
            this.hash = System.identityHashCode(key);
            this.value = value;
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V newValue) {
            final V result = this.value;
            this.value = newValue;
            return result;
        }

        @Override
        public K getKey() {
            return key;
        }

        /* Clears this node from the map */
        public V remove() {
            final V result = this.value;
            this.value = null;
            this.next = null;
            return result;
        }
    }
}
