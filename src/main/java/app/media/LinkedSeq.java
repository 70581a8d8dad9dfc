/*
 * A doubly linked list of ListNode values whose head, tail and size are public, and every mutating
 * method keeps the three consistent. Lookup by value calls equals on each stored value. Positional
 * access walks from the head, so indexed operations take time in proportion to the index.
 */
package app.media;

import java.util.Enumeration;

public final class LinkedSeq {
    public ListNode head = null;
    public ListNode tail = null;
    public int size = 0;

    public final boolean contains(Object obj) {
        if (indexOf(obj) != -1) {
            return true;
        }

        return false;
    }

    public final Object get(int index) {
        ListNode node = nodeAt(index);

        return node.value;
    }

    /**
     * Finds the position of the first node whose value equals obj, or returns -1. Stored values
     * must be non-null because equals is called on them.
     */
    public final int indexOf(Object obj) {
        ListNode node = head;
        int pos = 0;

        while (node != null) {
            if (node.value.equals(obj)) {
                return pos;
            }

            node = node.next;
            pos++;
        }

        return -1;
    }

    // Inserts obj before the node currently at index.
    public final void insert(int index, Object obj) {
        // An index equal to size means past the end, so the value is appended. Any other index
        // must name an existing node, or nodeAt throws IndexOutOfBoundsException.
        if (index == size) {
            this.append(obj);

            return;
        }

        ListNode ref = nodeAt(index);
        ListNode node = new ListNode(obj);

        // Inserting before the head makes the new node the head. Otherwise it is spliced in
        // between ref's previous node and ref.
        if (ref.prev == null) {
            head = node;
        } else {
            ref.prev.next = node;
            node.prev = ref.prev;
        }

        node.next = ref;
        ref.prev = node;
        size++;
    }

    public final void append(Object obj) {
        ListNode node = new ListNode(obj);

        // In an empty list the single node becomes both head and tail.
        if (head == null) {
            tail = node;
            head = node;
        } else {
            node.prev = tail;
            tail.next = node;
            tail = node;
        }

        size++;
    }

    public final int size() {
        return size;
    }

    public final void clear() {
        head = null;
        tail = null;
        size = 0;
    }

    public final Enumeration elements() {
        return new NodeEnumeration(head);
    }

    /**
     * Removes only the first equal value and reports whether one was found.
     */
    public final boolean remove(Object obj) {
        ListNode node = head;

        while (node != null) {
            if (node.value.equals(obj)) {
                break;
            }

            node = node.next;
        }

        if (node == null) {
            return false;
        }

        unlink(node);

        return true;
    }

    /**
     * node must belong to this list. Its neighbours are relinked around it, and head or tail move
     * when it sits at an end. The node's own prev and next links are left unchanged.
     */
    public Object unlink(ListNode node) {
        if (node.prev == null) {
            head = node.next;
        } else {
            node.prev.next = node.next;
        }
        if (node.next == null) {
            tail = node.prev;
        } else {
            node.next.prev = node.prev;
        }
        size--;

        return node.value;
    }

    public ListNode nodeAt(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        ListNode node = head;

        // Steps index times from the head; index 2 follows next twice.
        while (index-- > 0) {
            node = node.next;
        }

        return node;
    }
}
