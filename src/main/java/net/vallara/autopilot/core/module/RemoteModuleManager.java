package net.vallara.autopilot.core.module;

/**
 * Shared registry over the remote tables, the root of every account's chain. It reports nothing
 * itself: the account registry asking it reports a missing type.
 */
public class RemoteModuleManager extends ModuleManager {

    @Override
    public <T extends Service> T getService(Class<T> clazz) {
        return findService(clazz);
    }

    @Override
    public <T extends CachedModule> T getModule(Class<T> clazz) {
        return findModule(clazz);
    }

    @Override
    protected final boolean isRemote() {
        return true;
    }

    @Override
    protected boolean onLoaded() {
        return true;
    }
}
