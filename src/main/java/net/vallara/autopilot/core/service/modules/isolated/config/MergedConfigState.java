/*
 * Implements ConfigState by delegating to two stores. One is a SharedPrefsConfigState that onInit
 * creates for this module's name. The other is the LocalStorage module that onInit looks up from
 * the registry. Both fields stay null until onInit returns true, so no other method may be called
 * before a successful init. edit() opens one editor on each store and wraps them in
 * MergedConfigEditor, whose apply() finishes both batches. Most reads pass straight through, while
 * getSecondsSinceFirstLogin, isBeforeMinVersion and isFirstLaunch compute their results from
 * stored values.
 */
package net.vallara.autopilot.core.service.modules.isolated.config;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.service.modules.isolated.config.prefs.PrefsConfigState;
import net.vallara.autopilot.core.service.modules.isolated.config.prefs.SharedPrefsConfigState;
import net.vallara.autopilot.core.module.service.remote.storage.LocalStorage;
import net.vallara.autopilot.utils.AppVersionUtils;

/**
 * Reads and writes go to the per-module PrefsConfigState, except the first-login timestamp setter
 * and the first-login timestamp and last-launch timestamp getters, which use LocalStorage.
 */
public class MergedConfigState extends ConfigState {
    /**
     * Per-module store created in onInit; holds every value except the first-login and last-launch
     * timestamps served by remoteState.
     */
    private PrefsConfigState prefsState;
    /**
     * LocalStorage module resolved in onInit; null until then.
     */
    private LocalStorage remoteState;

    @Override
    public int getRefreshVersion(boolean fromObjectsRequest) {
        return this.prefsState.getRefreshVersion(fromObjectsRequest);
    }

    @Override
    public boolean hasRefreshRequest(boolean fromObjectsRequest) {
        return this.prefsState.hasRefreshRequest(fromObjectsRequest);
    }

    /**
     * The prefs store is initialised before the LocalStorage lookup; a false return from either
     * step makes the whole init fail.
     */
    @Override
    protected boolean onInit() {
        this.prefsState = new SharedPrefsConfigState();
        if (!this.prefsState.init(this.context, getName(), getRegistry())) {
            return false;
        }
        this.remoteState = getModule(LocalStorage.class);
        if (this.remoteState == null) {
            return false;
        }
        return true;
    }

    @Override
    public ConfigEditor edit() {
        // Each call opens fresh editors on both stores, so changes made through one returned
        // editor take effect only when that editor's apply() runs.
        return new MergedConfigEditor(this.remoteState.edit(), this.prefsState.edit());
    }

    /**
     * Routes each setter to the store that owns that value and returns itself so calls chain as in
     * ConfigEditor.
     */
    private static class MergedConfigEditor implements ConfigEditor {
        private PrefsConfigState.PrefsConfigEditor prefsEditor;
        private LocalStorage.RemoteConfigEditor remoteEditor;

        private MergedConfigEditor(LocalStorage.RemoteConfigEditor remoteEditor, PrefsConfigState.PrefsConfigEditor prefsEditor) {
            this.prefsEditor = prefsEditor;
            this.remoteEditor = remoteEditor;
        }

        @Override
        public ConfigEditor setRefreshState(boolean refreshRequested, boolean fromObjectsRequest) {
            this.prefsEditor.setRefreshState(refreshRequested, fromObjectsRequest);
            return this;
        }

        @Override
        public ConfigEditor setRealTimeReportVersion(int version) {
            this.prefsEditor.setRealTimeReportVersion(version);
            return this;
        }

        @Override
        public ConfigEditor markRequestedToday() {
            this.prefsEditor.markRequestedToday();
            return this;
        }

        @Override
        public ConfigEditor markActiveToday() {
            this.prefsEditor.markActiveToday();
            return this;
        }

        @Override
        public ConfigEditor setFirstLoginSdkVersion(String sdkVersion) {
            this.prefsEditor.setFirstLoginSdkVersion(sdkVersion);
            return this;
        }

        @Override
        public ConfigEditor setFirstLoginTimestamp(long timestamp) {
            // The only setter routed to LocalStorage; setFirstLoginSdkVersion, by contrast, goes
            // to the prefs store.
            this.remoteEditor.setFirstLoginTimestamp(timestamp);
            return this;
        }

        @Override
        public ConfigEditor setLastAppVersionCode(int code) {
            this.prefsEditor.setLastAppVersionCode(code);
            return this;
        }

        @Override
        public ConfigEditor setLastLaunchSdkVersion(String sdkVersion) {
            this.prefsEditor.setLastLaunchSdkVersion(sdkVersion);
            return this;
        }

        @Override
        public ConfigEditor setCacheFakeMainAppClose(JsonObject cachedJson) {
            this.prefsEditor.setCacheFakeMainAppClose(cachedJson);
            return this;
        }

        @Override
        public ConfigEditor setRtotShown(boolean rtotShown) {
            this.prefsEditor.setRtotShown(rtotShown);
            return this;
        }

        @Override
        public ConfigEditor setFullPropertyReportTime(long fullReportTime) {
            this.prefsEditor.setFullPropertyReportTime(fullReportTime);
            return this;
        }

        @Override
        public ConfigEditor setEventsSampleStatus(String randomResultJson) {
            this.prefsEditor.setEventsSampleStatus(randomResultJson);
            return this;
        }

        @Override
        public void apply() {
            // Both editors are applied on every call, remote first, regardless of which setters
            // were used in the batch.
            this.remoteEditor.apply();
            this.prefsEditor.apply();
        }
    }

    @Override
    public String getFirstLoginSdkVersion() {
        return this.prefsState.getFirstLoginSdkVersion();
    }

    @Override
    public String getCacheFakeMainAppClose() {
        return this.prefsState.getCacheFakeMainAppClose();
    }

    @Override
    public long getFirstLoginTimestamp() {
        // Read from LocalStorage, not from the per-module prefs store that
        // getSecondsSinceFirstLogin uses.
        return this.remoteState.getFirstLoginTimestamp();
    }

    @Override
    public long getLastLaunchTimestamp() {
        return this.remoteState.getLastLaunchTimestamp();
    }

    @Override
    public long getFullPropertyReportTime() {
        return this.prefsState.getFullPropertyReportTime();
    }

    @Override
    public long getRealTimeReportVersion() {
        return this.prefsState.getRealTimeReportVersion();
    }

    @Override
    public long getLastRequestTimestamp() {
        return this.prefsState.getLastRequestTimestamp();
    }

    @Override
    public String getEventsSampleStatus() {
        return this.prefsState.getEventsSampleStatus();
    }

    @Override
    public double getSecondsSinceFirstLogin() {
        // Uses the prefs store's first-login timestamp in milliseconds and divides by 1000.0 for
        // fractional seconds, e.g. stored 1,000,000 and now 1,090,500 give 90.5.
        return (System.currentTimeMillis() - this.prefsState.getFirstLoginTimestamp()) / 1000.0d;
    }

    @Override
    public boolean isRequestedToday() {
        return this.prefsState.isRequestedToday();
    }

    @Override
    public boolean isActiveLoggedToday() {
        return this.prefsState.isActiveLoggedToday();
    }

    @Override
    public boolean isRtotShown() {
        return this.prefsState.isRtotShown();
    }

    @Override
    public boolean isBeforeMinVersion() {
        // The prefs getter returns 0 when no code was stored, so a module that has never stored a
        // code reports true for any positive current version code.
        int isolatedLastAppVersionCode = this.prefsState.getLastAppVersionCode();
        int currentAppVersionCode = AppVersionUtils.getVersionCode(this.context);
        // True only when the stored code is strictly lower, e.g. stored 41 and installed 42 gives
        // true, while equal codes 42 and 42 give false.
        if (isolatedLastAppVersionCode < currentAppVersionCode) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isFirstLaunch() {
        // True while no positive version code has been stored, since the prefs getter defaults to
        // 0.
        return this.prefsState.getLastAppVersionCode() <= 0;
    }
}
