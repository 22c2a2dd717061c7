package unnamed;

/**
 * Maps ints to Objects, keeping keys and values in parallel arrays.
 * Entries marked as deleted are compacted later in a single garbage operation.
 */
public class IntSparseMap<E> implements Cloneable {
    /**
     * Marks a removed slot. It is compared by identity, and it is private, so no stored value can
     * equal it.
     */
    private static final Object DELETED = new Object();
    /**
     * When set, DELETED slots may lie inside 0..size-1, so every index-based read compacts first.
     */
    private boolean garbage = false;
    private int[] keys;
    private Object[] values;
    private int size;


    @Override
    public Object clone() throws
            CloneNotSupportedException {
       return copy();
    }


    /**
     * Creates a new SparseArray containing no mappings.
     */
    public IntSparseMap(int initialCapacity)
    {
        // A zero capacity shares the empty arrays from ArrayHelpers instead of allocating.
        if(initialCapacity == 0)
        {
            keys = ArrayHelpers.EMPTY_INTS;
            values = ArrayHelpers.EMPTY_OBJECTS;
        }
        else
        {
            initialCapacity = ArrayHelpers.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
            this.size = 0;
        }
    }

    /**
     * Creates a new SparseArray containing no mappings.
     */
    public IntSparseMap() {
        this(10);
    }


    /**
     * Creates a copy of this SparseArray.  The new SparseArray contains an independent
     * set of mappings, but the same internal {@code Object} references.
     */
    public IntSparseMap<E> copy() {
        IntSparseMap clone = null;
        try {
            // super.clone copies size and the garbage flag. The arrays are cloned so the copy's
            // slots are independent. The class is Cloneable, so the catch is never reached and the
            // result is never null.
            clone = (IntSparseMap) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            /* ignore */
        }
        return clone;
    }

    /**
     * Slides live entries left over DELETED ones, keeping their order, and nulls each vacated
     * slot. For example, values [a, DEL, b] with size 3 become [a, b, null] with size 2.
     */
    private void gc() {
        int n = size;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                o++;
            }
        }

        garbage = false;
        size = o;
    }

    /**
     * Returns the number of key-value mappings that this SparseArray
     * currently stores.
     */
    public int size() {
        if (garbage) {
            gc();
        }
        return size;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * SparseArray stores.
     */
    public int keyAt(int index) {
        if (garbage) {
            gc();
        }

        return keys[index];
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * SparseArray stores.
     */
    public E valueAt(int index) {
        if (garbage) {
            gc();
        }

        // Unchecked cast. A value of the wrong type only fails where the caller uses it.
        return (E) values[index];
    }

    /**
     * Removes all key-value mappings from this SparseArray.
     */
    public void clear() {
        // Only the first size slots are nulled, and the arrays keep their capacity.
        int n = size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        size = 0;
        garbage = false;
    }


    /**
     * {@inheritDoc}
     *
     * <p>This implementation composes a string by iterating over its mappings.
     */
    @Override
    public String toString() {
        String buffer;
        // size() runs first, so the loop below sees the compacted size. The builder assumes about
        // 28 characters per entry.
        if (size() <= 0) {
            buffer = "{}";
        } else {
            StringBuilder buffer1 = new StringBuilder(size * 28);
            buffer1.append('{');
            for (int i=0; i<size; i++) {
                if (i > 0) {
                    buffer1.append(", ");
                }
                int key = keyAt(i);
                buffer1.append(key);
                buffer1.append('=');
                Object value = valueAt(i);
                // A map stored inside itself prints as "(this Map)" to avoid endless recursion.
                if (value != this) {
                    buffer1.append(value);
                } else {
                    buffer1.append("(this Map)");
                }
            }
            buffer1.append('}');
            buffer = buffer1.toString();
        }
        return buffer;
    }

}
