/*
 * Keeps Comparable values in ascending order in a B+-tree-like structure: each level is one doubly
 * linked list of Nodes, and each Block owns a contiguous head..tail run of the level below, marked
 * by every member's parent pointer. Blocks are Nodes too, so block levels are linked as well, and
 * a block's value mirrors its head's value so searches can route on it. Lookups descend from the
 * root, edits happen in a leaf, and overfull or underfull blocks split, borrow or merge by moving
 * parent pointers and bounds rather than relinking. The root grows the tree by splitting into two
 * children and shrinks it by absorbing a lone child.
 */
package v.common.util;

import java.util.Iterator;

public class SortedQueue<V extends Comparable<?>> implements Iterable<V> {

    protected final RootBlock root;
    protected final int blockCapacity;
    /**
     * Count of stored values, kept by add, pops, remove and the iterators' remove, separate from
     * the per-block counts.
     */
    protected int size;

    public SortedQueue() {
        this(8);
    }

    /**
     * Capacity is clamped to [4, 16384] because block counts are shorts: the largest maxCapacity,
     * 16384 plus half, is 24576 and still fits. With the default 8, a block splits above 12
     * members and borrows or merges below 4.
     */
    public SortedQueue(int blockCapacity) {
        if (blockCapacity < 4)
            blockCapacity = 4;
        else if (blockCapacity > 1 << 14)
            blockCapacity = 1 << 14;
        final short minCapacity = (short) (blockCapacity >>> 1);
        root = new RootBlock((short) blockCapacity,
                (short) (blockCapacity + minCapacity), minCapacity);
        this.blockCapacity = blockCapacity;
    }

    /**
     * Descends to the last child whose head is <= value, or the first child when every head is
     * larger, so an equal value lands after existing equal ones and ties keep insertion order; the
     * leaf may then split, and splits can climb to the root.
     */
    public void add(V value) {
        Block block = root;
        while (!block.isLeaf()) {
            block = (Block) block.find(value, 1);
        }
        block.add(value);
        size++;
    }

    // Sorted from small to large(left -> right)
    public V first() {
        // Follows head links down to the leftmost leaf and returns null when that leaf is empty.
        Block block = root;
        while (!block.isLeaf) {
            block = (Block) block.head;
        }
        return (V) block.first();
    }

    // Sorted from small to large(left -> right)
    public V last() {
        Block block = root;
        while (!block.isLeaf) {
            block = (Block) block.tail;
        }
        return (V) block.last();
    }

    // Sorted from small to large(left -> right)
    public V popFirst() {
        Block block = root;
        while (!block.isLeaf) {
            block = (Block) block.head;
        }
        // The node is unlinked first, possibly triggering a borrow or merge, and its value is read
        // and cleared afterwards; null comes back when the leftmost leaf is empty.
        Node node = block.popFirst();
        if (node == null)
            return null;
        size--;
        return (V) node.remove();
    }

    // Sorted from small to large(left -> right)
    public V popLast() {
        Block block = root;
        while (!block.isLeaf) {
            block = (Block) block.tail;
        }
        Node node = block.popLast();
        if (node == null)
            return null;
        size--;
        return (V) node.remove();
    }

    public boolean contains(V value) {
        Block block = root;
        while (!block.isLeaf) {
            // Bound 0 picks the last child whose head is strictly below value, so a run of
            // compare-equal values that starts in an earlier block is scanned from its start;
            // Block.contains then walks forward past the block end while values stay <= value.
            block = (Block) block.find(value, 0);
        }
        return block.contains(value);
    }

    public boolean remove(V value) {
        Block block = root;
        while (!block.isLeaf) {
            block = (Block) block.find(value, 0);
        }
        // Removes the first node in list order that is identical or equal to value.
        if (block.remove(value)) {
            size--;
            return true;
        }
        return false;
    }

    @Override
    public Iterator<V> iterator() {
        Block block = root;
        while (!block.isLeaf) {
            block = (Block) block.head;
        }
        // Leaves are linked across blocks, so iteration just follows next from the smallest node
        // to the end of the list.
        return new It<V>(this, block.head);
    }

    public Iterator<V> descIterator() {
        Block block = root;
        while (!block.isLeaf) {
            block = (Block) block.tail;
        }
        return new DescIt<V>(this, block.tail);
    }

    public int size() {
        return size;
    }

    private static final class DescIt<V extends Comparable<?>>
            implements Iterator<V> {

        private final SortedQueue<V> queue;
        private Node node;
        private Node next;

        public DescIt(SortedQueue<V> queue, Node node) {
            this.queue = queue;
            this.node = node;
        }

        @Override
        public boolean hasNext() {
            return node != null;
        }

        @Override
        public V next() {
            next = node;
            node = node.prev;
            return (V) next.value;
        }

        /**
         * Removes the last returned node through its current parent block; removal leaves that
         * node's own links intact, and node was already advanced past it.
         */
        @Override
        public void remove() {
            next.parent.removeNode(next);
            queue.size--;
        }
    }

    private static final class It<V extends Comparable<?>>
            implements Iterator<V> {

        private final SortedQueue<V> queue;
        private Node node, prev;

        public It(SortedQueue<V> queue, Node node) {
            this.queue = queue;
            this.node = node;
        }

        @Override
        public boolean hasNext() {
            return node != null;
        }

        @Override
        public V next() {
            prev = node;
            node = node.next;
            return (V) prev.value;
        }

        @Override
        public void remove() {
            prev.parent.removeNode(prev);
            queue.size--;
        }
    }

    /**
     * Overrides both structural hooks because the root has no parent or siblings to split into or
     * borrow from.
     */
    private static class RootBlock extends Block {

        public RootBlock(short capacity, short maxCapacity, short minCapacity) {
            super(null, capacity, maxCapacity, minCapacity, true);
        }

        @Override
        void adjustBlock() {
            // Only a root with exactly one child block collapses; a leaf root's members are plain
            // Nodes, which the exact class check excludes.
            if (this.size != 1)
                return;
            Node node = this.head;
            if (node.getClass() != Block.class)
                return;
            Block block = (Block) node;
            final short size = block.size;
            node = block.head;
            // The root takes over the child's level, bounds and count, and the loop reparents the
            // child's members to the root, lowering the tree height by one.
            this.isLeaf = block.isLeaf;
            this.init(node, block.tail, size);
            for (int i = 0; i < size; i++) {
                node.parent = this;
                node = node.next;
            }
        }

        /**
         * Moves all members into two new blocks, the left one getting size/2 (13 members give 6
         * and 7), and becomes their non-leaf parent.
         */
        @Override
        public void subBlock() {
            final short size = this.size;
            final short size0, size1;
            size0 = (short) (size >>> 1);
            size1 = (short) (size - size0);
            Node node = this.head;
            final Block block0, block1;
            block0 = new Block(this, this.capacity, this.maxCapacity,
                    this.minCapacity, this.isLeaf);
            block1 = new Block(this, this.capacity, this.maxCapacity,
                    this.minCapacity, this.isLeaf);
            int i;
            for (i = 0; i < size0; i++) {
                node.parent = block0;
                node = node.next;
            }
            Node node0 = node;
            for (; i < size; i++) {
                node0.parent = block1;
                node0 = node0.next;
            }
            block0.init(this.head, node.prev, size0);
            block1.init(node, this.tail, size1);
            // Clearing the bounds makes add(null, block0) take the new-head path, which sets head,
            // tail and key from block0 and counts it as 1.
            this.tail = null;
            this.head = null;
            this.size = 0;
            this.isLeaf = false;
            this.add(null, block0);
            this.add(block0, block1);
        }
    }

    /**
     * head, tail and size bound this block's run in the shared list, and its inherited value is
     * its head's value so parents can route searches.
     */
    private static class Block extends Node {

        final short capacity, maxCapacity, minCapacity;
        short size;
        Node head, tail;
        boolean isLeaf;

        public Block(Block parent, short capacity, short maxCapacity,
                short minCapacity, boolean isLeaf) {
            this.parent = parent;
            this.capacity = capacity;
            this.maxCapacity = maxCapacity;
            this.minCapacity = minCapacity;
            this.isLeaf = isLeaf;
        }

        /**
         * Copies the settings, level and parent, so the new block becomes a sibling under the same
         * parent.
         */
        public Block(Block originObj) {
            this(
                    originObj.parent,
                    originObj.capacity,
                    originObj.maxCapacity,
                    originObj.minCapacity,
                    originObj.isLeaf);
        }

        /**
         * Takes the head's value as the block's key without propagating it upward; head must be
         * non-null.
         */
        final void init(Node head, Node tail, short size) {
            this.value = head.value;
            this.head = head;
            this.tail = tail;
            this.size = size;
        }

        /* The last node that compares below bound with target:
         * 1 finds the last one <= target, 0 the last one < target.
         */
        public final Node find0(Comparable target, int bound) {
            Node result = null;
            Node tmp = head;
            // The parent check stops the scan at this block's end, since tail.next continues into
            // the next block.
            while (tmp != null && tmp.parent == this &&
                    tmp.value.compareTo(target) < bound) {
                result = tmp;
                tmp = tmp.next;
            }
            return result;
        }

        /**
         * Falls back to head when no member qualifies, so descent goes to the first child instead
         * of null.
         */
        public final Node find(Comparable target, int bound) {
            Node result = find0(target, bound);
            if (result == null) {
                return head;
            }
            return result;
        }

        public final void add(Comparable value) {
            Node node = new Node(this, value);
            // Inserts after the last member <= value; with none, the node becomes the new head.
            add(find0(value, 1), node);
        }

        public boolean isLeaf() {
            return this.isLeaf;
        }

        final void add(Node node0, Node node1) {
            if (node0 == null) {
                Node head = null;
                // A new head is spliced after the old head's prev, which may be the previous
                // block's tail, so the shared list stays unbroken.
                if (null != (head = this.head)) {
                    head = head.prev;
                }
                addNode(head, this.head, node1);
                this.head = node1;
                // A new head changes this block's minimum, which is pushed up while this block is
                // its parent's head.
                this.updateValue0(node1.value);
            } else {
                addNode(node0, node0.next, node1);
            }
            // node0 == tail covers appending after the last member and, with both null, adding to
            // an empty block.
            if (tail == node0) {
                tail = node1;
            }
            // Splits once size passes maxCapacity, e.g. at 13 with capacity 8.
            if (++size > this.maxCapacity) {
                subBlock();
            }
        }

        /**
         * Links node2 between node0 and node1; either neighbour may be null at a list end.
         */
        private static final void addNode(Node node0, Node node1, Node node2) {
            node2.prev = node0;
            node2.next = node1;
            if (node0 != null) {
                node0.next = node2;
            }
            if (node1 != null) {
                node1.prev = node2;
            }
        }

        public final Object first() {
            if (head == null) {
                return null;
            }
            return head.value;
        }

        public final Object last() {
            if (tail == null) {
                return null;
            }
            return tail.value;
        }

        public final Node popFirst() {
            return removeNode(this.head);
        }

        public final Node popLast() {
            return removeNode(this.tail);
        }

        public final boolean remove(Object value) {
            Node tmp = head;
            // equal items may run on into the next blocks
            while (tmp != null && (tmp.parent == this || tmp.value.compareTo(value) <= 0)) {
                // Removal goes through the match's own parent because the match may lie in a later
                // block.
                if (tmp.equalValue(value)) {
                    tmp.parent.removeNode(tmp);
                    return true;
                }
                tmp = tmp.next;
            }
            return false;
        }

        public final boolean contains(Object value) {
            Node tmp = head;
            while (tmp != null && (tmp.parent == this || tmp.value.compareTo(value) <= 0)) {
                if (tmp.equalValue(value)) {
                    return true;
                }
                tmp = tmp.next;
            }
            return false;
        }

        /**
         * Unlinks node from its level and fixes this block's bounds; the node keeps its own
         * prev/next links. Dropping below minCapacity calls adjustBlock.
         */
        final Node removeNode(Node node) {
            if (node == null)
                return null;
            Node prev = node.prev;
            Node next = node.next;
            // Removing the head refreshes the block's key, passing null when the block becomes
            // empty.
            if (node == head) {
                head = next;
                if (next == null) {
                    this.updateValue0(null);
                } else {
                    this.updateValue0(next.value);
                }
            }
            if (node == tail) {
                tail = prev;
            }
            if (prev != null) {
                prev.next = next;
            }
            if (next != null) {
                next.prev = prev;
            }
            if (--size < this.minCapacity) {
                adjustBlock();
            }
            return node;
        }

        /**
         * Only a change to the head member alters this block's key, so propagation stops at the
         * first ancestor where the child is not the head.
         */
        private final void updateValue(Node node) {
            if (this.head != node)
                return;
            updateValue0(node.value);
        }

        private final void updateValue0(Comparable value) {
            this.value = value;
            if (this.parent != null) {
                this.parent.updateValue(this);
            }
        }

        /**
         * Prefers the next block at this level, else the previous one; either may sit under a
         * different parent. With capacity 8, a block of 3 beside one of 6 (9 > 8) borrows two to
         * make 5 and 4, while beside one of 5 (8) the two merge.
         */
        void adjustBlock() {
            final Block rightBrother, leftBrother;
            if (null != (rightBrother = (Block) this.next)) {
                if (this.size + rightBrother.size > this.capacity) {
                    rightMove(this, rightBrother);
                } else {
                    combineNode(this, rightBrother);
                    // The absorbed sibling is unlinked from its own parent, which may underflow in
                    // turn and cascade upward.
                    rightBrother.parent.removeNode(rightBrother);
                }
            } else if (null != (leftBrother = (Block) this.prev)) {
                if (this.size + leftBrother.size > this.capacity) {
                    leftMove(leftBrother, this);
                } else {
                    combineNode(leftBrother, this);
                    parent.removeNode(this);
                }
            }
        }

        /* If the number of nodes is odd, the right block gets one more
         * node than the left block.
         */
        void subBlock() {
            final short size = this.size;
            final short size0, size1;
            size0 = (short) (size >>> 1);
            size1 = (short) (size - size0);
            int i = 0;
            Node node = this.head;
            // rbNode keeps the old tail before this.tail is cut back to the last node of the first
            // half.
            final Node rbNode = this.tail;
            final Block block1;
            for (; i < size0; i++) {
                node = node.next;
            }
            this.size = size0;
            this.tail = node.prev;
            block1 = new Block(this);
            Node node0 = node;
            for (; i < size; i++) {
                node0.parent = block1;
                node0 = node0.next;
            }
            block1.init(node, rbNode, size1);
            // Places block1 right after this in the parent, which may split the parent in turn.
            parent.add(this, block1);
        }

        /* Moving two nodes from the rightBlock's head to the leftBlock's tail.
         */
        static final void rightMove(Block blockA, Block blockB) {
            // Nodes stay linked in place, so moving them only means rewriting their parent
            // pointers and both blocks' head and tail.
            final Node node0, node1, node2;
            node0 = blockB.head;
            node1 = node0.next;
            node2 = node1.next;
            node1.parent = blockA;
            node0.parent = blockA;
            // Edge moving
            blockB.head = node2;
            blockA.tail = node1;
            // [******, ******] : [**+2, **-2]
            blockB.size -= 2;
            blockA.size += 2;
            // blockB's head changed, so its key is refreshed; blockA's head and key are untouched.
            blockB.updateValue0(node2.value);
        }

        /* Moving two nodes from the leftBlock's tail to the rightBlock's head.
         */
        static final void leftMove(Block blockA, Block blockB) {
            final Node node0, node1, node2;
            node0 = blockA.tail;
            node1 = node0.prev;
            node2 = node1.prev;
            node1.parent = blockB;
            node0.parent = blockB;
            // Edge moving
            blockB.head = node1;
            blockA.tail = node2;
            // [******, ******] : [**-2, **+2]
            blockB.size += 2;
            blockA.size -= 2;
            // Here the receiving block's head changed, so blockB's key becomes node1's value.
            blockB.updateValue0(node1.value);
        }

        /* Combining blockB's nodes at blockA.
         */
        static final void combineNode(Block blockA, Block blockB) {
            // Reparents blockB's members onto blockA and extends blockA's tail; unlinking blockB
            // is left to the caller.
            Node node0;
            node0 = blockB.head;
            int i = 0;
            short size = blockB.size;
            for (; i < size; i++) {
                node0.parent = blockA;
                node0 = node0.next;
            }
            blockA.size += size;
            blockA.tail = blockB.tail;
        }
    }

    /**
     * Base of both stored values and blocks: prev and next link one tree level, parent names the
     * owning block, and value is the item or a block's head item.
     */
    private static class Node {

        Block parent;
        Node prev, next;
        Comparable value;

        public Node() {
        }

        public Node(Block parent, Comparable value) {
            this.parent = parent;
            this.value = value;
        }

        /**
         * Identity first, so a null target matches a null value; otherwise equals, not compareTo,
         * decides.
         */
        public boolean equalValue(Object obj) {
            if (this.value == obj)
                return true;
            else if (obj == null)
                return false;
            return this.value.equals(obj);
        }

        /**
         * Clears the value once the node has left the structure and returns it.
         */
        public Object remove() {
            final Comparable result = this.value;
            this.value = null;
            return result;
        }

        @Override
        public String toString() {
            return this.value.toString();
        }
    }
}
