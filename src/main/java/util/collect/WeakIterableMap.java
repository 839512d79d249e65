/*
 * Keeps key/value entries in a doubly linked list, reached through head and tail, with lookups
 * done by comparing keys with equals. Each iterator handed out is registered as a weak key, so
 * remove can notify every live iterator before it unlinks the node, and iterators no longer
 * referenced can be collected. The ascending and descending iterators fix their last node when
 * they are created. ForwardIterator follows links as they are at each step, so it also reaches
 * entries appended later. Entries cannot be changed in place; a key gets a new value by removing
 * it and adding it again at the tail.
 */
package util.collect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An iterable list of key/value entries kept in insertion order. Lookups and removals walk the
 * list; iterators handed out by this class are tracked weakly and stay valid when entries are
 * removed.
 */
@SuppressWarnings("WeakerAccess")
public class WeakIterableMap<K, V>
        implements Iterable<Map.Entry<K, V>>
{
    /**
     * Used as a weak set of iterators; every value put is false.
     */
    private final WeakHashMap<RemovalCallback<K, V>, Boolean> iterators = new WeakHashMap<>();
    /**
     * Kept in step by appendNode and remove.
     */
    private int count = 0;

    @Nullable
    private Node<K, V> tail;
    @Nullable
    Node<K, V> head;

    /**
     * Walks next links from the start node toward the end node.
     */
    @SuppressWarnings("WeakerAccess")
    static class AscendingIterator<K, V>
            extends LinkedIterator<K, V>
    {

        AscendingIterator(Node<K, V> left, Node<K, V> right)
        {
            super(left, right);
        }

        @Override
        Node<K, V> forward(@NonNull Node<K, V> entry)
        {
            return entry.next;
        }


        @Override
        Node<K, V> backward(@NonNull Node<K, V> entry)
        {
            return entry.prev;
        }
    }

    /**
     * Swaps forward and backward so the walk runs from tail to head.
     */
    private static class DescendingIterator<K, V>
            extends LinkedIterator<K, V>
    {

        DescendingIterator(Node<K, V> left, Node<K, V> right)
        {
            super(left, right);
        }

        @Override
        Node<K, V> forward(@NonNull Node<K, V> entry)
        {
            return entry.prev;
        }


        @Override
        Node<K, V> backward(@NonNull Node<K, V> entry)
        {
            return entry.next;
        }
    }

    /**
     * next is the entry the next call returns and end is the last entry to return. Both are set at
     * creation, so entries appended afterwards lie outside the range. An empty map gives null for
     * both, so hasNext is false from the start.
     */
    private abstract static class LinkedIterator<K, V>
            extends RemovalCallback<K, V>
            implements Iterator<Map.Entry<K, V>>
    {
        @Nullable
        Node<K, V> end;
        @Nullable
        Node<K, V> next;

        LinkedIterator(@Nullable Node<K, V> start, @Nullable Node<K, V> end)
        {
            this.end = end;
            this.next = start;
        }

        /**
         * Returns null once end has been returned. With entries A and B, next() returns A and
         * moves to B; the following next() returns B, and because next equals end, next becomes
         * null.
         */
        private Node<K, V> nextNode()
        {
            if ((next == end) || (end == null))
            {
                return null;
            }
            return forward(next);
        }


        abstract Node<K, V> forward(@NonNull Node<K, V> entry);

        abstract Node<K, V> backward(@NonNull Node<K, V> entry);

        /**
         * Called before the node's links are cleared, so forward and backward still reach its
         * neighbours. A removed node that is both next and end empties the range. A removed end
         * steps back one node, and a removed next advances past it.
         */
        @Override
        public void onNodeRemoved(@NonNull Node<K, V> node)
        {
            if (end == node && node == next)
            {
                next = null;
                end = null;
            }

            if (end == node)
            {
                end = backward(end);
            }
            if (next == node)
            {
                next = nextNode();
            }
        }

        /**
         * Once exhausted, this returns null rather than throwing.
         */
        @Override
        public Map.Entry<K, V> next()
        {
            final Node<K, V> result = next;
            next = nextNode();
            return result;
        }

        @Override
        public boolean hasNext()
        {
            return next != null;
        }
    }

    /**
     * Registering the iterator lets remove keep it positioned correctly.
     */
    public ForwardIterator forwardIterator()
    {
        ForwardIterator it = new ForwardIterator();
        iterators.put(it, false);
        return it;
    }

    public Map.Entry<K, V> eldest()
    {
        return head;
    }

    public Map.Entry<K, V> newest()
    {
        return tail;
    }

    public Iterator<Map.Entry<K, V>> descendingIterator()
    {
        DescendingIterator<K, V> it = new DescendingIterator<>(tail, head);
        iterators.put(it, false);
        return it;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator()
    {
        AscendingIterator<K, V> it = new AscendingIterator<>(head, tail);
        iterators.put(it, false);
        return it;
    }

    public int size()
    {
        return count;
    }


    /**
     * Does not check for a duplicate key; putIfAbsent does that check before calling this. On an
     * empty list the new node becomes both head and tail.
     */
    Node<K, V> appendNode(K key, V value)
    {
        Node<K, V> added = new Node<>(key, value);
        count++;
        if (tail == null)
        {
            tail = added;
            head = tail;
        } else
        {
            tail.next = added;
            added.prev = tail;
            tail = added;
        }
        return added;
    }

    @SuppressWarnings("unused")
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof WeakIterableMap))
        {
            return false;
        }
        WeakIterableMap map = (WeakIterableMap) obj;
        if (size() != map.size())
        {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = map.iterator();
        while (iterator1.hasNext() && iterator2.hasNext())
        {
            Map.Entry<K, V> next1 = iterator1.next();
            Object next2 = iterator2.next();
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2)))
            {
                return false;
            }
        }
        return !iterator1.hasNext() && !iterator2.hasNext();
    }


    /**
     * Iterators are notified before unlinking because they read the removed node's prev and next.
     * After that, the neighbours are joined, and head or tail moves when the node was at either
     * end.
     */
    @Nullable
    public V remove(@NonNull K k)
    {
        Node<K, V> toRemove = findNode(k);
        if (toRemove == null)
        {
            return null;
        }
        count--;
        if (!iterators.isEmpty())
        {
            for (RemovalCallback<K, V> iter : iterators.keySet())
            {
                iter.onNodeRemoved(toRemove);
            }
        }
        Node<K, V> prev = toRemove.prev;
        Node<K, V> next = toRemove.next;
        if (prev != null)
        {
            prev.next = next;
        } else
        {
            head = next;
        }

        if (next != null)
        {
            next.prev = prev;
        } else
        {
            tail = prev;
        }
        toRemove.next = null;
        toRemove.prev = null;
        return toRemove.value;
    }

    @Nullable
    public V putIfAbsent(@NonNull K k, @NonNull V v)
    {
        Node<K, V> current = findNode(k);
        if (current != null)
        {
            return current.value;
        }
        appendNode(k, v);
        return null;
    }

    public int hashCode()
    {
        int h = 0;
        Iterator i = iterator();
        while (i.hasNext())
            h += i.next().hashCode();
        return h;
    }

    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("[");
        Iterator iterator = iterator();
        while (iterator.hasNext())
        {
            result.append(iterator.next().toString());
            if (iterator.hasNext())
            {
                result.append(", ");
            }
        }
        result.append("]");
        return result.toString();
    }


    /**
     * Linear scan from head using the key's equals; returns null when the key is absent.
     */
    protected Node<K, V> findNode(@NonNull K k)
    {
        Node<K, V> node = head;
        while (node != null && !node.key.equals(k))
        {
            node = node.next;
        }
        return node;
    }

    public static abstract class RemovalCallback<K, V>
    {
        abstract void onNodeRemoved(@NonNull Node<K, V> node);
    }


    /**
     * key and value are final and setValue throws, so entries cannot be modified through the
     * Map.Entry API.
     */
    static class Node<K, V>
            implements Map.Entry<K, V>
    {
        @NonNull
        final K key;
        @NonNull
        final V value;
        @Nullable
        Node<K, V> next, prev;

        Node(@NonNull K key, @NonNull V value)
        {
            this.key = key;
            this.value = value;
        }

        @NonNull
        @Override
        public K getKey()
        {
            return key;
        }

        @NonNull
        public V getValue()
        {
            return value;
        }

        public V setValue(V v)
        {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @SuppressWarnings("unused")
        public boolean equals(Object o)
        {
            if (o == this)
            {
                return true;
            }
            if (!(o instanceof Node))
            {
                return false;
            }
            Node entry = (Node) o;
            // Compares key and value; hashCode XORs their hashes, which matches the Map.Entry
            // contract.
            return key.equals(entry.key) && value.equals(entry.value);
        }

        public int hashCode()
        {

            return key.hashCode() ^ value.hashCode();
        }

        public String toString()
        {
            return key + "=" + value;
        }
    }


    /**
     * current is the entry last returned. atStart means head has not yet been returned, and head
     * is read when next() runs, not when the iterator is created.
     */
    public class ForwardIterator
            extends RemovalCallback<K, V>
            implements Iterator<Map.Entry<K, V>>
    {
        @Nullable
        private Node<K, V> current;
        private boolean atStart = true;

        ForwardIterator()
        {
        }

        @Override
        @SuppressWarnings("SuspiciousMethodCalls")
        void onNodeRemoved(@NonNull Node<K, V> node)
        {
            // Steps back to the removed node's prev, which is still linked, so the next call
            // returns the node's successor. For example, removing the current B from A, B, C
            // leaves current at A and next() returns C. With no prev the iterator starts over at
            // the new head.
            if (node == current)
            {
                current = current.prev;
                atStart = current == null;
            }
        }

        @Override
        public Map.Entry<K, V> next()
        {
            if (atStart)
            {
                atStart = false;
                current = head;
            } else
            {
                // Returns null when exhausted.
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public boolean hasNext()
        {
            if (atStart)
            {
                return head != null;
            }
            // Reads current.next at call time, so an entry appended after the last one returned is
            // still reached.
            return (current != null) && (current.next != null);
        }
    }
}
