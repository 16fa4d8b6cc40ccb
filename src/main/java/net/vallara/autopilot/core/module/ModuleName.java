/*
 * Interned module names: forName maps null or empty input to EMPTY and otherwise reuses an
 * instance from a five-entry LRU cache, creating and caching one on a miss.
 */
package net.vallara.autopilot.core.module;

import android.text.TextUtils;
import android.util.LruCache;

public final class ModuleName {

    public static final ModuleName EMPTY = new ModuleName("");

    private final static LruCache<String, ModuleName> cache = new LruCache<>(5);

    public static ModuleName forName(String name) {
        if (TextUtils.isEmpty(name)) {
            return EMPTY;
        }
        ModuleName moduleName = cache.get(name);
        if (moduleName == null) {
            moduleName = new ModuleName(name);
            cache.put(name, moduleName);
        }
        return moduleName;
    }

    private final String name;

    private ModuleName(String name) {
        this.name = name;
    }

    /**
     * Equality and hash use only the string, so a name that was evicted from the cache and created
     * again still equals earlier instances; compare with equals, not ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ModuleName) {
            return name.equals(((ModuleName) o).name);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public String getName() {
        return name;
    }
}
