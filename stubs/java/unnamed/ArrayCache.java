// Stand-in for the lock class of the support library's SimpleArrayMap array caches (newer than the served
// r7): the ArrayMap copy synchronises its static free lists on ArrayCache.class.
package unnamed;

final class ArrayCache {
    private ArrayCache() {
    }
}
