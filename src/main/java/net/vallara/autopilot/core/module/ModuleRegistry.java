/*
 * Contract for module managers: class-based lookup of services and cached modules, plus init with
 * a parent registry and destroy.
 */
package net.vallara.autopilot.core.module;

import android.content.Context;

public interface ModuleRegistry {

    void init(Context context, ModuleName name, ModuleRegistry registry);

    void destroy();

    <T extends Service> T getService(Class<T> clazz);

    <T extends CachedModule> T getModule(Class<T> clazz);

    default <T extends Service> T getComponent(Class<T> clazz) {
        return getService(clazz);
    }

}
