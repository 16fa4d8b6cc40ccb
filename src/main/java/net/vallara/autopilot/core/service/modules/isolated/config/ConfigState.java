/*
 * Declares the abstract config-state service that each module uses to read and update its stored
 * config values. These include refresh requests, report versions, first-login and launch data,
 * daily request and activity markers, and cached JSON strings. Reads are plain getters. Writes go
 * through a ConfigEditor obtained from edit(): callers chain its setters, each of which returns
 * the editor, and then call apply() to finish the batch.
 */
package net.vallara.autopilot.core.service.modules.isolated.config;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.module.Service;

public abstract class ConfigState extends Service {
    /**
     * fromObjectsRequest selects one of two independent refresh counters; the same flag must be
     * passed to hasRefreshRequest and setRefreshState to address the same pair.
     */
    public abstract int getRefreshVersion(boolean fromObjectsRequest);

    public abstract boolean hasRefreshRequest(boolean fromObjectsRequest);

    /**
     * Every setter returns the editor so calls can be chained before the single apply().
     */
    public interface ConfigEditor {
        ConfigEditor setRefreshState(boolean refreshRequested, boolean fromObjectsRequest);

        ConfigEditor setRealTimeReportVersion(int version);

        ConfigEditor markRequestedToday();

        ConfigEditor markActiveToday();

        ConfigEditor setLastAppVersionCode(int code);

        ConfigEditor setLastLaunchSdkVersion(String sdkVersion);

        ConfigEditor setFirstLoginSdkVersion(String sdkVersion);

        ConfigEditor setFirstLoginTimestamp(long timestamp);

        ConfigEditor setCacheFakeMainAppClose(JsonObject jsonObject);

        ConfigEditor setRtotShown(boolean rtotShown);

        ConfigEditor setFullPropertyReportTime(long fullReportTime);

        ConfigEditor setEventsSampleStatus(String randomResultJson);

        void apply();
    }

    public abstract ConfigEditor edit();

    public abstract String getFirstLoginSdkVersion();

    public abstract String getCacheFakeMainAppClose();

    public abstract long getFirstLoginTimestamp();

    public abstract long getLastLaunchTimestamp();

    public abstract long getFullPropertyReportTime();

    public abstract long getRealTimeReportVersion();

    public abstract long getLastRequestTimestamp();

    public abstract String getEventsSampleStatus();

    public abstract double getSecondsSinceFirstLogin();

    public abstract boolean isRequestedToday();

    public abstract boolean isActiveLoggedToday();

    public abstract boolean isRtotShown();

    public abstract boolean isBeforeMinVersion();

    public abstract boolean isFirstLaunch();
}
