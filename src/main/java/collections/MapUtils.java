/*
 * Copies header pairs into any map; for a repeated name the later pair's value replaces the
 * earlier one.
 */
package collections;

import java.util.Map;

import com.ixrovel.android.HeaderPair;

/** Map helpers. */
public final class MapUtils {
    private MapUtils() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void putAll(Map map, HeaderPair[] pairs) {
        for (HeaderPair pair : pairs) {
            map.put(pair.name, pair.value);
        }
    }
}
