package net.vallara.autopilot.utils;

import java.util.Collection;

public class CollectionUtils2 {
    /**
     * True for null and for an empty collection alike.
     */
    public static boolean isNullOrEmpty(Collection c) {
        return ((c == null) || (c.size() <= 0));
    }
}
