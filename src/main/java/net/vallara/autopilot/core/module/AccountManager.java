package net.vallara.autopilot.core.module;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the shared (remote-table) registry and one account registry per ModuleName, each chained
 * to the shared one. The default account is ModuleName.EMPTY.
 */
public class AccountManager {

    private final ModuleRegistry moduleRegistry;
    private final Map<ModuleName, ModuleRegistry> registries = new ConcurrentHashMap<>();

    /**
     * Must run on a thread with a Looper: some services create Handlers in their init.
     */
    public AccountManager(Context context) {
        // The shared registry loads first, because account services look up shared ones in init.
        moduleRegistry = new RemoteModuleManager();
        moduleRegistry.init(context, ModuleName.EMPTY, null);

        ModuleRegistry defaultRegistry = new DefaultModuleManager();
        defaultRegistry.init(context, ModuleName.EMPTY, moduleRegistry);
        registries.put(ModuleName.EMPTY, defaultRegistry);
    }

    /**
     * Null for an unknown account.
     */
    public ModuleRegistry getRegistry(ModuleName name) {
        return registries.get(name);
    }

    public Collection<ModuleRegistry> getRegistries() {
        return Collections.unmodifiableCollection(registries.values());
    }

    public ModuleRegistry getDefaultRegistry() {
        return registries.get(ModuleName.EMPTY);
    }

    public ModuleRegistry getModuleRegistry() {
        return moduleRegistry;
    }
}
