// Stand-in for the support library's ContainerHelpers (android.support.v4.util, newer than the served r7),
// used by the ArrayMap and IntSparseMap copies: shared empty arrays, a binary search over the first
// entries of a sorted int array, and the array size to allocate.
package unnamed;

final class ArrayHelpers {
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayHelpers() {
    }

    /** Index of value among array[0..size), or ~insertionPoint when absent. */
    static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) lo = mid + 1;
            else if (midVal > value) hi = mid - 1;
            else return mid;
        }
        return ~lo;
    }

    /** Number of ints that fill the smallest allocation (a power of two minus 12 bytes) holding need ints. */
    static int idealIntArraySize(int need) {
        need *= 4;
        for (int i = 4; i < 32; i++) {
            if (need <= (1 << i) - 12) {
                need = (1 << i) - 12;
                break;
            }
        }
        return need / 4;
    }
}
