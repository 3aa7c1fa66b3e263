package maps;

import java.util.LinkedHashMap;
import java.util.Map;

import pairs.KeyValue;

public final class MapUtils {
    /** A map of the pairs, iterated in argument order. */
    public static Map<String, Object> of(KeyValue... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
