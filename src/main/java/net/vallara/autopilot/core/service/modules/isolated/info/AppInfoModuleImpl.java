/*
 * Implements AppInfoModule by combining a per-module SharedPrefsUserPropertyManager with the
 * shared remote AppInfo module. onInit resolves the remote module, initialises the store, copies
 * the remote metas into it and requires ConfigState. It then stages legacy migration and
 * first-time setup in one editor batch and applies it once. edit() and getAppInfo() build new
 * editor and view objects over both sources on each call, so both need a successful onInit first.
 */
package net.vallara.autopilot.core.service.modules.isolated.info;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.userproperty.CustomUserProperty;
import net.vallara.autopilot.core.userproperty.SharedPrefsUserPropertyManager;
import net.vallara.autopilot.core.userproperty.UserPropertyManager;
import net.vallara.autopilot.utils.AppVersionUtils;

public class AppInfoModuleImpl extends AppInfoModule {
    /**
     * Per-module user property store, created and initialised in onInit.
     */
    private UserPropertyManager infoStore;
    /**
     * Shared device info module resolved in onInit; source of the metas, the device info and the
     * remote editor.
     */
    private net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo remoteInfo;

    /**
     * put*, putBoolean, putDouble and setNewInitialUser write to the per-module store; setApUid and
     * setDeviceId act on the shared device info editor.
     */
    public static class AppInfoModuleImplEditor implements AppInfoModuleEditor {
        private final UserPropertyManager.UserPropertyEditor storeEditor;
        private final net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo.RemoteAppInfoModuleEditor remoteEditor;

        AppInfoModuleImplEditor(UserPropertyManager.UserPropertyEditor infoStoreEditor, net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo.RemoteAppInfoModuleEditor remoteInfoEditor) {
            this.storeEditor = infoStoreEditor;
            this.remoteEditor = remoteInfoEditor;
        }

        @Override
        public AppInfoModuleEditor putString(String key, String value) {
            this.storeEditor.setString(key, value);
            return this;
        }

        @Override
        public AppInfoModuleEditor setApUid(String apUid) {
            this.remoteEditor.setApUid(apUid);
            return this;
        }

        @Override
        public AppInfoModuleEditor putBoolean(String key, boolean value) {
            this.storeEditor.setBoolean(key, value);
            return this;
        }

        @Override
        public AppInfoModuleEditor putDouble(String key, double value) {
            // Doubles map to setNumber on the store editor.
            this.storeEditor.setNumber(key, value);
            return this;
        }

        @Override
        public AppInfoModuleEditor putInt(String key, int value) {
            // Ints map to setLevel on the store editor.
            this.storeEditor.setLevel(key, value);
            return this;
        }

        @Override
        public AppInfoModuleEditor setNewInitialUser(boolean isNewInitialUser) {
            this.storeEditor.setNewInitialUser(isNewInitialUser);
            return this;
        }

        @Override
        public AppInfoModuleEditor setDeviceId(String deviceId) {
            this.remoteEditor.setDeviceId(deviceId);
            return this;
        }

        @Override
        public void apply() {
            // Applies the per-module batch before the shared device info batch.
            this.storeEditor.apply();
            this.remoteEditor.apply();
        }
    }

    @Override
    protected boolean onInit() {
        // Resolved first because the store's metas come from it a few steps later.
        this.remoteInfo = getModule(net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo.class);
        if (this.remoteInfo == null) {
            return false;
        }
        this.infoStore = new SharedPrefsUserPropertyManager();
        if (!this.infoStore.init(this.context, getName())) {
            return false;
        }
        // Metas are copied before any editor is opened, so the batch below runs with them in
        // place.
        this.infoStore.setMetas(this.remoteInfo.getMetas());
        ConfigState configState = getModule(ConfigState.class);
        if (configState == null) {
            return false;
        }
        // Every migration and setup write below goes into this one editor and is applied together
        // at the end of onInit.
        UserPropertyManager.UserPropertyEditor storeEditor = this.infoStore.openEditor();
        // Migrate values kept in the shared preferences of older SDK versions
        if (AppVersionUtils.compareVersionPrefix(configState.getFirstLoginSdkVersion(), "6.2.0", 3) < 0) {
            // The same base preferences file that SharedPrefsConfigState opens for the unnamed
            // module.
            SharedPreferences monolithStore = this.context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE);
            // A true legacy flag stages setNewInitialUser(false); a false or absent flag leaves
            // the store value unchanged.
            if (monolithStore.getBoolean("prefs_key_is_new_initial_user", false)) {
                storeEditor.setNewInitialUser(false);
            }
            // Re-read from the legacy prefs on every init while the version check above holds.
            storeEditor.setCustomUserProperty(CustomUserProperty.loadFromPrefs(this.context));
        }
        // The markIsolatedInited call staged in this branch is applied in the same batch as the
        // setup writes.
        if (this.infoStore.needsIsolatedInit()) {
            boolean isFirstLaunch = configState.isFirstLaunch();
            boolean isDebug = this.remoteInfo.getDeviceInfo().isUpgradeFromAppVersion();
            // Records the install version only when ConfigState has no stored version code and the
            // device info does not report isUpgradeFromAppVersion.
            if (isFirstLaunch && !isDebug) {
                storeEditor.setInstallAppVersion(AppVersionUtils.getVersionName(this.context));
            }
            // The account id is the module name's string form.
            storeEditor.setAccountId(getName().getName());
            storeEditor.markIsolatedInited();
        }
        storeEditor.apply();
        return true;
    }

    @Override
    public AppInfoModuleEditor edit() {
        return new AppInfoModuleImplEditor(this.infoStore.openEditor(), this.remoteInfo.edit());
    }

    @Override
    public AppInfo getAppInfo() {
        return new MergedAppInfo(this.infoStore.getReader(), this.remoteInfo.getDeviceInfo());
    }
}
