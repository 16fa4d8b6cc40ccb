/*
 * Local, non-remote module manager: lookups try this manager's own services and modules first,
 * fall back to the parent registry, and report an assertion when neither has the class. After init
 * has loaded everything, onLoaded records launch information in ConfigState.
 */
package net.vallara.autopilot.core.module;

import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.utils.AppVersionUtils;
import net.vallara.autopilot.utils.AssertionReporter;

public class DefaultModuleManager extends ModuleManager {

    @Override
    public <T extends Service> T getService(Class<T> clazz) {
        T service = findService(clazz);

        if (service == null) {
            service = getParent().getService(clazz);
        }

        if (service == null) {
            AssertionReporter.reportAssertion(getContext(), clazz.getSimpleName() + " not exist!");
        }
        return service;
    }

    @Override
    public <T extends CachedModule> T getModule(Class<T> clazz) {
        T module = findModule(clazz);

        if (module == null) {
            module = getParent().getModule(clazz);
        }

        if (module == null) {
            AssertionReporter.reportAssertion(getContext(), clazz.getSimpleName() + " not exist!");
        }
        return module;
    }

    @Override
    protected final boolean isRemote() {
        return false;
    }

    @Override
    protected boolean onLoaded() {

        // ConfigState is mapped at LEVEL_S for local managers, so it is already built when init
        // calls onLoaded; if it is absent, getService has already reported an assertion.
        ConfigState state = getService(ConfigState.class);
        if (null == state) {
            return false;
        }
        ConfigState.ConfigEditor editor = state.edit();
        // The first-login SDK version is written only on first launch; the last-launch SDK version
        // and app version code are refreshed every time and committed by a single apply.
        if (state.isFirstLaunch()) {
            editor.setFirstLoginSdkVersion(AppVersionUtils.getMetaDataString(getContext()));
        }
        editor.setLastLaunchSdkVersion(AppVersionUtils.getMetaDataString(getContext()));
        editor.setLastAppVersionCode(AppVersionUtils.getVersionCode(getContext()));
        editor.apply();
        return true;
    }


}
