/*
 * Base for modules that keep a per-instance LRU cache of up to 500 string-keyed entries; a
 * ModuleManager calls init to hand over the context and name, and onInit then decides whether the
 * module is kept.
 */
package net.vallara.autopilot.core.module;

import android.content.Context;
import android.text.TextUtils;

public abstract class CachedModule {
    private android.util.LruCache<String, Object> cache = new android.util.LruCache<>(500);

    private ModuleName name;
    protected Context context;

    public final boolean init(Context context, ModuleName name) {
        this.context = context;
        this.name = name;
        return onInit();
    }

    protected boolean onInit() {
        return true;
    }

    protected ModuleName getName() {
        return name;
    }

    /**
     * ModuleManager.destroy calls this; it empties the cache the same way clearCache does.
     */
    protected void clear() {
        cache.evictAll();
    }

    protected void removeFromCache(String key) {
        cache.remove(key);
    }

    protected void putCache(String key, Object value) {
        // Empty keys and null values are dropped, since LruCache rejects null keys and values.
        if (!TextUtils.isEmpty(key) && null != value) {
            cache.put(key, value);
        }
    }

    protected Object getCache(String key) {
        return cache.get(key);
    }

    protected void clearCache() {
        cache.evictAll();
    }
}
