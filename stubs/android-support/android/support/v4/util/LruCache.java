// Stands in for the Android support library (android.support.v4): own code written from the app's
// calls, not the library's source. The framework's android.util.LruCache does the work.
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
