package net.vallara.autopilot.core.service.modules.isolated.info;

import net.vallara.autopilot.core.module.Service;

/**
 * Service giving a per-module AppInfo and an editor over its backing stores.
 */
public abstract class AppInfoModule extends Service {

    /**
     * Edits are staged until apply().
     */
    public interface AppInfoModuleEditor {
        void apply();

        AppInfoModuleEditor putBoolean(String str, boolean z);

        AppInfoModuleEditor putDouble(String str, double d);

        AppInfoModuleEditor putEmptyString(String str);

        AppInfoModuleEditor putInt(String str, int i);

        AppInfoModuleEditor putString(String str, String str2);

        AppInfoModuleEditor remove(String str);

        AppInfoModuleEditor setEnabled(boolean z);
    }

    public abstract AppInfoModuleEditor edit();

    public abstract AppInfo getAppInfo();
}
