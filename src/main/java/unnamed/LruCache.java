/*
 * Access-ordered map that evicts the least recently used call graph once more than twenty entries
 * are held.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import lorlerix.analysis.utils.ViaLogger;

final class LruCache extends LinkedHashMap<String, CallGraph> {

    private int maxSize;

    LruCache() {
        // The true argument orders entries by access, so both get and put refresh an entry's
        // recency.
        super(28, 0.7f, true);
        this.maxSize = 20;
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry<String, CallGraph> entry) {
        boolean evicted = size() > maxSize;
        if (evicted) {
            ViaLogger.getInstance().log("cache is full, removing eldest entry.");
        }
        return evicted;
    }
}
