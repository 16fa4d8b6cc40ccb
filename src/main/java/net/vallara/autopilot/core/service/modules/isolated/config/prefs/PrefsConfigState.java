/*
 * Declares the abstract per-module config store that MergedConfigState delegates to. Its getters
 * and its chained PrefsConfigEditor mirror most of ConfigState. The editor has no first-login
 * timestamp setter, so this store can only read that timestamp here. The store also exposes the
 * raw last app version code, from which MergedConfigState derives its first-launch and
 * minimum-version answers.
 */
package net.vallara.autopilot.core.service.modules.isolated.config.prefs;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.module.Service;

public abstract class PrefsConfigState extends Service {
    public abstract int getRefreshVersion(boolean fromObjectsRequest);

    public abstract boolean hasRefreshRequest(boolean fromObjectsRequest);

    /**
     * Setters return the editor for chaining and take effect through apply();
     * setFirstLoginTimestamp is absent, unlike in ConfigEditor.
     */
    public interface PrefsConfigEditor {
        PrefsConfigEditor setRefreshState(boolean refreshRequested, boolean fromObjectsRequest);

        PrefsConfigEditor setRealTimeReportVersion(int version);

        PrefsConfigEditor markRequestedToday();

        PrefsConfigEditor markActiveToday();

        PrefsConfigEditor setFirstLoginSdkVersion(String sdkVersion);

        PrefsConfigEditor setLastAppVersionCode(int code);

        PrefsConfigEditor setLastLaunchSdkVersion(String sdkVersion);

        PrefsConfigEditor setCacheFakeMainAppClose(JsonObject jsonObject);

        PrefsConfigEditor setRtotShown(boolean rtotShown);

        PrefsConfigEditor setFullPropertyReportTime(long fullReportTime);

        PrefsConfigEditor setEventsSampleStatus(String randomResultJson);

        void apply();
    }

    public abstract PrefsConfigEditor edit();

    public abstract String getCacheFakeMainAppClose();

    /**
     * Read-only at this level; no editor method here writes it.
     */
    public abstract long getFirstLoginTimestamp();

    public abstract String getFirstLoginSdkVersion();

    /**
     * Raw stored code; MergedConfigState treats a value of 0 or less as a first launch.
     */
    public abstract int getLastAppVersionCode();

    public abstract long getFullPropertyReportTime();

    /**
     * Returns int, while ConfigState exposes the same value as long.
     */
    public abstract int getRealTimeReportVersion();

    public abstract long getLastRequestTimestamp();

    public abstract String getEventsSampleStatus();

    public abstract boolean isActiveLoggedToday();

    public abstract boolean isRequestedToday();

    public abstract boolean isRtotShown();
}
