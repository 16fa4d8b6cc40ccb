/*
 * Static helpers for read-only copies of possibly null maps and for null-or-empty checks of
 * collections.
 */
package net.vallara.autopilot.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CollectionUtils {
    /**
     * Unmodifiable copy; null gives an empty map.
     */
    public static <K, V> Map<K, V> wrapMap(Map<K, V> map) {
        if (map == null) {
            return Collections.emptyMap();
        }
        // Copying first keeps later changes to the caller's map out of the result.
        return Collections.unmodifiableMap(new HashMap<>(map));
    }

    /**
     * Same as wrapMap.
     */
    public static <K, V> Map<K, V> toImmutableMap(Map<K, V> map) {
        return wrapMap(map);
    }

    public static boolean isNullOrEmpty(Collection c) {
        return ((c == null) || (c.size() <= 0));
    }
}
