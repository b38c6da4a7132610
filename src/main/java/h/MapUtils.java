package h;

import java.util.Map;

/** Map helpers. */
public final class MapUtils {
    private MapUtils() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void putAll(Map map, g.HeaderPair[] pairs) {
        for (g.HeaderPair pair : pairs) {
            map.put(pair.name, pair.value);
        }
    }
}
