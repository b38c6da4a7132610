package h;

import java.util.Map;

/** Map helpers. */
public final class MapUtils {
    private MapUtils() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void putAll(Map map, g.b_2[] pairs) {
        for (g.b_2 pair : pairs) {
            map.put(pair.a, pair.b);
        }
    }
}
