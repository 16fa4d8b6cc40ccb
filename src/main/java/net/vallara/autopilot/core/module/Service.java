/*
 * Base for registry services: a manager calls init with its context, its name and itself, keeps
 * the service only if onInit returns true, hands onReady to TaskExecutor, and calls onDestroy from
 * destroy.
 */
package net.vallara.autopilot.core.module;

import android.content.Context;

public abstract class Service {

    private ModuleRegistry registry;
    protected Context context;
    private ModuleName name;

    public final boolean init(Context context, ModuleName name, ModuleRegistry registry) {
        this.context = context;
        this.registry = registry;
        this.name = name;
        return onInit();
    }

    protected boolean onInit() {
        return true;
    }

    protected void onReady() {

    }

    protected void onDestroy() {

    }

    protected ModuleName getName() {
        return name;
    }

    protected ModuleRegistry getRegistry() {
        return registry;
    }

    /**
     * getModule returns a Service through the registry's getService, while getService below
     * returns a CachedModule through the registry's getModule.
     */
    protected final <T extends Service> T getModule(Class<T> clazz) {
        return registry.getService(clazz);
    }


    public final <T extends CachedModule> T getService(Class<T> clazz) {
        return registry.getModule(clazz);
    }


}
