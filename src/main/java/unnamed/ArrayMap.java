package unnamed;

import java.util.Map;

/**
 * Lightweight map that stores key/value pairs in arrays. Values can be looked
 * up given their associated key, and the entries are kept in an ordered array
 * that can be accessed by index.
 *
 * <p>The internal data structure includes two arrays:</p>
 *
 * <p>{@link #hashes} is an integer array of key hash codes, sorted in
 * ascending order. A binary search can be used to find the index of the item.
 * </p>
 *
 * <p>{@link #array} is an object array of twice the length of {@code hashes}:
 * adjacent entries in this array are key/value pairs for the key corresponding
 * to the associated index in {@code hashes}.</p>
 *
 * <p>Adding and removing items shifts the backing arrays using
 * {@link System#arraycopy}.</p>
 *
 * @param <K> type of the keys contained in this map
 * @param <V> type of the values contained in this map
 */
public class ArrayMap<K, V> {
    /**
     * Invariant: hashes[0..size) is sorted ascending, and entry i keeps its key at array[2i] and
     * its value at array[2i+1]. Slots from 2*size upward stay null. Both arrays are replaced,
     * never resized in place.
     */
    int[] hashes = ArrayHelpers.EMPTY_INTS;
    Object[] array = ArrayHelpers.EMPTY_OBJECTS;
    int size = 0;

    /**
     * Returns the index of a key given the hash of the key's object.
     * The key must be non-null.
     */
    int indexOfHashed(Object key, int hash) {
        // Keys with equal hashes form a contiguous run, and the search may land anywhere in it, so
        // both directions are scanned for an equal key.
        final int N = size;
        if (N == 0) {
            return -1;
        }
        int index = ArrayHelpers.binarySearch(hashes, N, hash);
        // if (0 > index), then no such indexed key currently exists
        if (0 > index) {
            return index;
        }
        if (key.equals(array[index << 1])) {
            return index;
        }
        int end;
        for (end = index + 1; end < N && hashes[end] == hash; end++) {
            if (key.equals(array[end << 1])) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && hashes[i] == hash; i--) {
            if (key.equals(array[i << 1])) {
                return i;
            }
        }
        // When the key is not found, ~end places a new key just after the run of equal hashes,
        // which keeps hashes sorted. For example, a run at 3..4 returns ~5.
        return ~end;
    }

    /**
     * Returns the index of the {@code null} key.
     */
    int indexOfNull() {
        // A null key is stored under hash 0, but non-null keys may also hash to 0, so the run of
        // zeros is scanned for a slot holding an actual null key.
        final int N = size;
        if (N == 0) {
            return -1;
        }
        int index = ArrayHelpers.binarySearch(hashes, N, 0);
        // if (0 > index), then no such indexed key currently exists
        if (0 > index) {
            return index;
        }
        if (null == array[index << 1]) {
            return index;
        }
        int end;
        for (end = index + 1; end < N && hashes[end] == 0; end++) {
            if (null == array[end << 1]) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && hashes[i] == 0; i--) {
            if (null == array[i << 1]) {
                return i;
            }
        }
        return ~end;
    }

    /**
     * Arrays of capacity 4 or 8 come from a static free list when one is available. Any other
     * size, or an empty list, gets fresh arrays.
     */
    private void allocArrays(final int size) {
        if (size == (BASE_SIZE * 2)) {
            // The static cache is shared by all instances, so every read and write of it holds the
            // ArrayCache.class lock.
            synchronized (ArrayCache.class) {
                if (cachedTwiceBaseArrays != null) {
                    // Cached arrays form a singly linked list. Slot 0 points to the next cached
                    // object array and slot 1 holds the paired hashes array, and both slots are
                    // cleared before the array is handed out.
                    final Object[] array = cachedTwiceBaseArrays;
                    this.array = array;
                    cachedTwiceBaseArrays = (Object[]) array[0];
                    hashes = (int[]) array[1];
                    array[0] = array[1] = null;
                    --cachedTwiceBaseArrayCount;
                    return;
                }
            }
        } else if (size == BASE_SIZE) {
            synchronized (ArrayCache.class) {
                if (cachedBaseArrays != null) {
                    final Object[] array = cachedBaseArrays;
                    this.array = array;
                    cachedBaseArrays = (Object[]) array[0];
                    hashes = (int[]) array[1];
                    array[0] = array[1] = null;
                    --cachedBaseArrayCount;
                    return;
                }
            }
        }

        hashes = new int[size];
        array = new Object[size << 1];
    }

    private static final int CACHE_SIZE = 10;

    static Object[] cachedBaseArrays;
    static int cachedBaseArrayCount;
    static Object[] cachedTwiceBaseArrays;
    static int cachedTwiceBaseArrayCount;

    private static final int BASE_SIZE = 4;

    /**
     * Only arrays whose length is exactly 4 or 8 are kept, with at most CACHE_SIZE (10) of each;
     * any others are dropped. Callers must not use the passed arrays afterwards.
     */
    private static void recycleArrays(int[] hashes, Object[] array, final int size) {
        if (hashes.length == (BASE_SIZE * 2)) {
            synchronized (ArrayCache.class) {
                if (cachedTwiceBaseArrayCount < CACHE_SIZE) {
                    // The first two slots link the cached array to the rest of the cache
                    array[0] = cachedTwiceBaseArrays;
                    array[1] = hashes;
                    // Only the first size entries are cleared, which relies on slots past size
                    // already being null.
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    cachedTwiceBaseArrays = array;
                    ++cachedTwiceBaseArrayCount;
                }
            }
        } else if (hashes.length == BASE_SIZE) {
            synchronized (ArrayCache.class) {
                if (cachedBaseArrayCount < CACHE_SIZE) {
                    // The first two slots link the cached array to the rest of the cache
                    array[0] = cachedBaseArrays;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    cachedBaseArrays = array;
                    ++cachedBaseArrayCount;
                }
            }
        }
    }

    /**
     * Removes all mappings from this map.
     */
    public void clear() {
        if (size != 0) {
            // The old arrays go to the shared cache, so this map drops its references to them
            // right after.
            recycleArrays(hashes, array, size);
            hashes = ArrayHelpers.EMPTY_INTS;
            array = ArrayHelpers.EMPTY_OBJECTS;
            size = 0;
        }
    }

    /**
     * Ensures the backing arrays can hold at least {@code capacity} entries.
     *
     * @param capacity requested capacity
     */
    public void ensureCapacity(int capacity) {
        final int oSize = size;
        // A capacity no larger than the current one leaves the map untouched.
        if (hashes.length < capacity) {
            int[] oHashes = hashes;
            Object[] oArray = array;
            allocArrays(capacity);
            if (size > 0) {
                System.arraycopy(oHashes, 0, hashes, 0, size);
                System.arraycopy(oArray, 0, array, 0, size << 1);
            }

            recycleArrays(oHashes, oArray, oSize);
        }
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    /**
     * Returns the index of the given key.
     * If the key does not exist in the map, it returns (-(insertion index) - 1).
     *
     * @param key the key to find, which may be null
     * @return the key's index, or (-(insertion index) - 1)
     */
    public int indexOfKey(Object key) {
        return key == null ? indexOfNull() : indexOfHashed(key, key.hashCode());
    }

    /**
     * Linear scan over the value slots (odd indices) that returns the lowest entry index holding
     * an equal value, or -1.
     */
    int indexOfValue(Object value) {
        final int N = size * 2;
        final Object[] array = this.array;
        if (value == null) {
            for (int i = 1; i < N; i += 2) {
                if (array[i] == null) {
                    return i >> 1;
                }
            }
        } else {
            for (int i = 1; i < N; i += 2) {
                if (value.equals(array[i])) {
                    return i >> 1;
                }
            }
        }
        return -1;
    }

    /**
     * Returns true iff the given value is in this map.
     *
     * @param value the value to find, which may be null
     * @return whether the value is in this map
     */
    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    /**
     * Returns the value mapped to the given key.
     *
     * @param key the key whose associated V is to be returned
     * @return the value to which the specified key is mapped, or null
     * if this map contains no mapping for the key
     */
    public V get(Object key) {
        final int index = indexOfKey(key);
        return (index >= 0) ? (V) array[(index << 1) + 1] : null;
    }

    /**
     * Returns the key at the given index.
     *
     * @param index the index of the key to return
     * @return the key at the given index
     */
    public K keyAt(int index) {
        // The index must be below size(). It is not checked, and slots between size and capacity
        // return null.
        return (K) array[index << 1];
    }

    /**
     * Returns the value at the given index.
     *
     * @param index the index of the value to return
     * @return the value at the given index
     */
    public V valueAt(int index) {
        return (V) array[(index << 1) + 1];
    }

    /**
     * Replaces the value at the given index.
     *
     * @param index the index of the value to set
     * @param value the value to set
     * @return the original value that was replaced
     */
    public V setValueAt(int index, V value) {
        // Converts an entry index to its value slot, e.g. index 3 maps to array[7].
        index = (index << 1) + 1;
        Object oldValue = array[index];
        array[index] = value;
        return (V) oldValue;
    }

    /**
     * Returns whether this map is empty.
     *
     * @return whether this map is empty
     */
    public boolean isEmpty() {
        return size <= 0;
    }

    /**
     * Adds the provided key and value pair.
     *
     * @param key   the mapping's key (may be {@code null})
     * @param value the mapping's V
     * @return the previous value associated with {@code key}, or {@code null} if there was no mapping for {@code key}
     */
    public V put(K key, V value) {
        final int hash;
        int index;
        if (key == null) {
            // A null key is stored under hash 0, matching what indexOfNull searches for.
            hash = 0;
            index = indexOfNull();
        } else {
            hash = key.hashCode();
            index = indexOfHashed(key, hash);
        }
        Object oldValue;
        if (index >= 0) {
            index = (index << 1) + 1;
            oldValue = array[index];
            array[index] = value;
        } else {
            // ~index recovers the insertion point, so hashes stay sorted.
            index = ~index;
            if (size >= hashes.length) {
                // Growth rule: below 4 entries the capacity becomes 4, below 8 it becomes 8,
                // otherwise it grows by 1.5x. For example, a full map of 8 grows to 12, then 18.
                final int n = size >= (BASE_SIZE * 2) ? (size + (size >> 1)) :
                        (size >= BASE_SIZE ? (BASE_SIZE * 2) : BASE_SIZE);

                final int[] ohashes = hashes;
                final Object[] oarray = array;
                allocArrays(n);

                if (hashes.length > 0) {
                    System.arraycopy(ohashes, 0, hashes, 0, ohashes.length);
                    System.arraycopy(oarray, 0, array, 0, oarray.length);
                }

                // The old arrays are recycled only after their contents have been copied over.
                recycleArrays(ohashes, oarray, size);
            }

            // Entries from index onward shift up one slot to make room.
            if (index < size) {
                System.arraycopy(hashes, index, hashes, index + 1, size - index);
                System.arraycopy(array, index << 1, array, (index + 1) << 1, (size - index) << 1);
            }

            hashes[index] = hash;
            array[index << 1] = key;
            array[(index << 1) + 1] = value;
            ++size;
            oldValue = null;
        }
        return (V) oldValue;
    }

    /**
     * Removes the mapping of the specified key, if there was any.
     *
     * @param key the key of the mapping to remove
     * @return the V to which this key was mapped, or {@code null} if there was no mapping for this key
     */
    public V remove(Object key) {
        final int i = indexOfKey(key);
        return (i >= 0) ? removeAt(i) : null;
    }

    /**
     * Removes the mapping at the given index.
     *
     * <p>This implementation may copy arrays and recycle old ones</p>
     *
     * @param index the index of the key to remove
     * @return the removed value
     */
    public V removeAt(final int index) {
        final Object oldv = array[(index << 1) + 1];
        // Removing the only entry releases both arrays. The index is not checked against size.
        if (size <= 1) {
            // Now empty.
            recycleArrays(hashes, array, size);
            hashes = ArrayHelpers.EMPTY_INTS;
            array = ArrayHelpers.EMPTY_OBJECTS;
            size = 0;
        } else {
            final int n = hashes.length;
            // Shrinks only when capacity exceeds 8 and less than a third of it is used. For
            // example, capacity 36 with 11 entries shrinks to 16 slots (11 + 5).
            if (n > (BASE_SIZE * 2) && size < n / 3) {
                // Shrunk enough to reduce size of arrays, but never below
                // (BASE_SIZE*2).
                final int nn = size > (BASE_SIZE * 2) ?
                        size + (size >> 1) :
                        (BASE_SIZE * 2);

                final int[] ohashes = hashes;
                final Object[] oarray = array;
                allocArrays(nn);

                // size is decremented only after nn has been computed from the count before
                // removal.
                --size;
                if (index > 0) {
                    System.arraycopy(ohashes, 0, hashes, 0, index);
                    System.arraycopy(oarray, 0, array, 0, index << 1);
                }
                if (index < size) {
                    System.arraycopy(ohashes, index + 1, hashes, index, size - index);
                    System.arraycopy(oarray, (index + 1) << 1, array, index << 1, (size - index) << 1);
                }
            } else {
                --size;
                if (index < size) {
                    System.arraycopy(hashes, index + 1, hashes, index, size - index);
                    System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index) << 1);
                }
                // Clearing the vacated last pair keeps slots past size null, which recycleArrays
                // relies on.
                array[size << 1] = null;
                array[(size << 1) + 1] = null;
            }
        }
        return (V) oldv;
    }

    /**
     * Returns the number of entries stored in this map
     *
     * @return the number of entries stored in this map
     */
    public int size() {
        return size;
    }

    /**
     * Compares the specified object to this map to determine whether it is a
     * {@link Map} holding the same set of key/value pairs.
     * <p>
     * Equality comparisons of the keys and values are performed using the equals()
     * method of Objects (which may be null).
     *
     * @param object the object to compare to this map
     * @return true if the specified object holds the same set of key/value pairs, false otherwise
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        else if (object instanceof Map) {
            Map that = (Map) object;
            if (size() != that.size()) {
                return false;
            }
            try {
                for (int i = 0, N = size; i < N; i++) {
                    K this_key = keyAt(i);
                    V this_value = valueAt(i);
                    Object that_value = that.get(this_key);
                    if (this_value == null) {
                        // A null value matches only if the other map also holds the key, so an
                        // absent key is not mistaken for a null mapping.
                        if (that_value != null || !that.containsKey(this_key)) {
                            return false;
                        }
                    } else if (!this_value.equals(that_value)) {
                        return false;
                    }
                }
            } catch (NullPointerException | ClassCastException ignored) {
                // Other maps may reject null or wrongly typed keys in get or containsKey, and such
                // a rejection counts as unequal.
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Combines the hash code of keys and values to compute a hash code for this map
     * Note that hashCode might not be a unique value.
     *
     * @return a hash code for this map
     */
    @Override
    public int hashCode() {
        final int[] hashes = this.hashes;
        final Object[] array = this.array;
        int result = 0;
        for (int i = 1, ei = 0, v = size; ei < v; i += 2, ei++) {
            Object value = array[i];
            // Sums the stored key hash (0 for a null key) XOR the value hash over all entries. The
            // result is independent of order and follows java.util.Map's hashCode rule.
            result += hashes[ei] ^ (value == null ? 0 : value.hashCode());
        }
        return result;
    }

    /**
     * Returns the string representation of this map.
     * The string representation consists of a list of key/V mappings in index order,
     * enclosed in braces ("{}").
     * Adjacent mappings are separated by the characters ", " (comma and space).
     *
     * @return the string representation of this map
     */
    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // The initial capacity guesses 28 characters per entry, and the builder grows beyond that
        // as needed.
        StringBuilder buffer = new StringBuilder(28 * size);
        buffer.append('{');
        for (int i = 0; i < size; ++i) {
            if (i > 0) {
                buffer.append(", ");
            }
            Object key = keyAt(i);
            // A map that contains itself prints "(this Map)" instead of recursing without end.
            if (key != this) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)");
            }
            buffer.append('=');
            Object value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        return buffer.append('}').toString();
    }
}
