/*
 * Declares the abstract service that hands out an AppInfo view and a chained editor for one
 * module's app info. Editor setters return the editor and apply() finishes the batch.
 */
package net.vallara.autopilot.core.service.modules.isolated.info;

import net.vallara.autopilot.core.module.Service;

public abstract class AppInfoModule extends Service {

    public interface AppInfoModuleEditor {
        void apply();

        AppInfoModuleEditor putBoolean(String key, boolean value);

        AppInfoModuleEditor putDouble(String key, double value);

        AppInfoModuleEditor setDeviceId(String deviceId);

        AppInfoModuleEditor putInt(String key, int value);

        AppInfoModuleEditor putString(String key, String value);

        AppInfoModuleEditor setApUid(String apUid);

        AppInfoModuleEditor setNewInitialUser(boolean newInitialUser);
    }

    /**
     * Returns a new editor; nothing is written until its apply() is called.
     */
    public abstract AppInfoModuleEditor edit();

    /**
     * Returns a view built from the module's stores.
     */
    public abstract AppInfo getAppInfo();
}
