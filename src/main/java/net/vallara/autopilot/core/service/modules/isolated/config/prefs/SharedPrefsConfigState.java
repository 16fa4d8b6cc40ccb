/*
 * Backs PrefsConfigState with one Android SharedPreferences file per module name. onInit opens
 * that file and, for the unnamed module, may copy older values from LocalStorage. It then stores
 * the current time as the first-login timestamp if none is set. Getters read fixed keys with
 * defaults of 0, false or "". Edits are staged in a SharedPrefsConfigEditor that wraps
 * SharedPreferences.Editor until apply(). The two daily markers store local midnight in
 * milliseconds and are checked by exact equality with today's midnight.
 */
package net.vallara.autopilot.core.service.modules.isolated.config.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.util.Date;

import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.service.remote.storage.LocalStorage;
import net.vallara.autopilot.utils.AppVersionUtils;

public class SharedPrefsConfigState extends PrefsConfigState {
    /**
     * Opened in onInit; every getter and edit() depend on it being non-null.
     */
    private SharedPreferences prefs;

    /**
     * Inner (non-static) class so setRefreshState can read the outer store's current refresh
     * version.
     */
    public class SharedPrefsConfigEditor implements PrefsConfigEditor {
        private final SharedPreferences.Editor prefsEditorHolder;

        private SharedPrefsConfigEditor(SharedPreferences.Editor prefsEditor) {
            this.prefsEditorHolder = prefsEditor;
        }

        @Override
        public PrefsConfigEditor setRefreshState(boolean refresh, boolean fromObjectsRequest) {
            String keyAutoPilotRefreshConfig;
            String keyAutoPilotRefreshVersionCode;
            // Picks the flag key and version key of the same variant, keeping the two variants
            // fully separate.
            if (fromObjectsRequest) {
                keyAutoPilotRefreshConfig = "prefs_key_has_user_request_refresh_objects_config";
                keyAutoPilotRefreshVersionCode = "prefs_key_has_user_request_refresh_objects_config_version";
            } else {
                keyAutoPilotRefreshConfig = "prefs_key_has_user_request_refresh_config";
                keyAutoPilotRefreshVersionCode = "prefs_key_has_user_request_refresh_config_version";
            }
            // The new version is the committed value plus one, not a staged one, so two
            // setRefreshState calls in one batch both write the same number, e.g. stored 3 gives 4
            // twice.
            this.prefsEditorHolder.putBoolean(keyAutoPilotRefreshConfig, refresh).putInt(keyAutoPilotRefreshVersionCode, SharedPrefsConfigState.this.getRefreshVersion(fromObjectsRequest) + 1);
            return this;
        }

        @Override
        public PrefsConfigEditor setRealTimeReportVersion(int version) {
            this.prefsEditorHolder.putInt("prefs_key_last_report_version_of_real_time_report_user_property", version);
            return this;
        }

        // Stores the start of the current day
        @Override
        public PrefsConfigEditor markActiveToday() {
            Date dateNow = new Date();
            // The Date(year, month, day) constructor builds midnight in the device's default time
            // zone, and isActiveLoggedToday compares against the same value.
            this.prefsEditorHolder.putLong("prefs_key_has_log_active_today", new Date(dateNow.getYear(), dateNow.getMonth(), dateNow.getDate()).getTime());
            return this;
        }

        // Stores the start of the current day
        @Override
        public PrefsConfigEditor markRequestedToday() {
            Date dateNow = new Date();
            // Same midnight value as markActiveToday, read back by isRequestedToday and
            // getLastRequestTimestamp.
            this.prefsEditorHolder.putLong("prefs_key_last_request_timestamp", new Date(dateNow.getYear(), dateNow.getMonth(), dateNow.getDate()).getTime());
            return this;
        }

        @Override
        public PrefsConfigEditor setLastAppVersionCode(int code) {
            this.prefsEditorHolder.putInt("prefs_key_last_app_version_code", code);
            return this;
        }

        @Override
        public PrefsConfigEditor setLastLaunchSdkVersion(String sdkVersion) {
            this.prefsEditorHolder.putString("prefs_key_isolated_sdk_version_of_last_launch", sdkVersion);
            return this;
        }

        @Override
        public PrefsConfigEditor setFirstLoginSdkVersion(String sdkVersion) {
            this.prefsEditorHolder.putString("prefs_key_sdk_version_of_first_login", sdkVersion);
            return this;
        }

        @Override
        public PrefsConfigEditor setCacheFakeMainAppClose(JsonObject cachedClose) {
            putFakeMainAppClose(cachedClose);
            return this;
        }

        /**
         * Public variant returning the concrete editor type; setCacheFakeMainAppClose delegates to
         * it.
         */
        public SharedPrefsConfigEditor putFakeMainAppClose(JsonObject cachedClose) {
            // A null object is stored as "", the same value the getter returns when nothing was
            // stored, so clearing and never setting read the same.
            String closeString = "";
            if (cachedClose != null) {
                closeString = cachedClose.toString();
            }
            this.prefsEditorHolder.putString("prefs_key_cache_fake_main_app_close", closeString);
            return this;
        }

        @Override
        public PrefsConfigEditor setRtotShown(boolean rtotShown) {
            this.prefsEditorHolder.putBoolean("prefs_key_rtot_shown", rtotShown);
            return this;
        }

        @Override
        public PrefsConfigEditor setFullPropertyReportTime(long fullReportTime) {
            this.prefsEditorHolder.putLong("prefs_key_last_full_user_property_report_time", fullReportTime);
            return this;
        }

        @Override
        public PrefsConfigEditor setEventsSampleStatus(String randomResultJson) {
            this.prefsEditorHolder.putString("prefs_key_events_sample_status", randomResultJson);
            return this;
        }

        @Override
        public void apply() {
            this.prefsEditorHolder.apply();
        }
    }

    @Override
    protected boolean onInit() {
        // The unnamed module uses the base file name "PREFS_AUTO_PILOT", which AppInfoModuleImpl
        // also opens as its legacy store; every other module gets that name plus "_" and its
        // module name.
        this.prefs = this.context.getSharedPreferences(getName().equals(ModuleName.EMPTY) ? "PREFS_AUTO_PILOT" : "PREFS_AUTO_PILOT_" + getName().getName(), Context.MODE_PRIVATE);
        // LocalStorage is required even for named modules; init fails after the file has been
        // opened if it is absent.
        LocalStorage moduleRemoteStorage = getModule(LocalStorage.class);
        if (moduleRemoteStorage == null) {
            return false;
        }
        // Copy values kept by the shared storage of older SDK versions
        if (getName().equals(ModuleName.EMPTY)) {
            String isolatedVersionOfFirstLogin = moduleRemoteStorage.getSdkVersionOfLastLaunch();
            // Copies only when the last-launch SDK version held by LocalStorage compares below
            // "6.8.0" through compareVersionPrefix with argument 3.
            if (AppVersionUtils.compareVersionPrefix(isolatedVersionOfFirstLogin, "6.8.0", 3) < 0) {
                // Overwrites the four per-module keys with the LocalStorage values; apply()
                // updates the in-memory preferences at once, so the first-login check below
                // already sees the copied timestamp.
                this.prefs.edit().putInt("prefs_key_last_app_version_code", moduleRemoteStorage.getLastAppVersionCode()).putLong("prefs_key_first_login_timestamp", moduleRemoteStorage.getFirstLoginTimestamp()).putString("prefs_key_isolated_sdk_version_of_last_launch", isolatedVersionOfFirstLogin).putString("prefs_key_sdk_version_of_first_login", moduleRemoteStorage.getSdkVersionOfFirstLogin()).apply();
            }
        }
        SharedPreferences.Editor editor = this.prefs.edit();
        // Seeds the first-login time only when it is missing or non-positive, so a timestamp
        // copied above or stored earlier is kept.
        if (getFirstLoginTimestamp() <= 0) {
            editor.putLong("prefs_key_first_login_timestamp", System.currentTimeMillis()).apply();
        }
        // Runs whether or not the seed branch ran; with nothing staged it writes no new values.
        editor.apply();
        return true;
    }

    @Override
    public int getRefreshVersion(boolean fromObjectsRequest) {
        String keyAutoPilotRefreshVersionCode;
        if (fromObjectsRequest) {
            keyAutoPilotRefreshVersionCode = "prefs_key_has_user_request_refresh_objects_config_version";
        } else {
            keyAutoPilotRefreshVersionCode = "prefs_key_has_user_request_refresh_config_version";
        }
        // Defaults to 0, so the first setRefreshState for a variant stores 1.
        return this.prefs.getInt(keyAutoPilotRefreshVersionCode, 0);
    }

    @Override
    public boolean hasRefreshRequest(boolean fromObjectsRequest) {
        String keyAutoPilotRefreshConfig;
        if (fromObjectsRequest) {
            keyAutoPilotRefreshConfig = "prefs_key_has_user_request_refresh_objects_config";
        } else {
            keyAutoPilotRefreshConfig = "prefs_key_has_user_request_refresh_config";
        }
        // False until setRefreshState has stored true for the chosen variant.
        return this.prefs.getBoolean(keyAutoPilotRefreshConfig, false);
    }

    @Override
    public PrefsConfigEditor edit() {
        return new SharedPrefsConfigEditor(this.prefs.edit());
    }

    @Override
    public String getCacheFakeMainAppClose() {
        return this.prefs.getString("prefs_key_cache_fake_main_app_close", "");
    }

    @Override
    public long getFirstLoginTimestamp() {
        return this.prefs.getLong("prefs_key_first_login_timestamp", 0);
    }

    @Override
    public String getFirstLoginSdkVersion() {
        return this.prefs.getString("prefs_key_sdk_version_of_first_login", "");
    }

    @Override
    public int getLastAppVersionCode() {
        return this.prefs.getInt("prefs_key_last_app_version_code", 0);
    }

    @Override
    public long getFullPropertyReportTime() {
        return this.prefs.getLong("prefs_key_last_full_user_property_report_time", 0);
    }

    @Override
    public int getRealTimeReportVersion() {
        return this.prefs.getInt("prefs_key_last_report_version_of_real_time_report_user_property", 0);
    }

    @Override
    public long getLastRequestTimestamp() {
        return this.prefs.getLong("prefs_key_last_request_timestamp", 0);
    }

    @Override
    public String getEventsSampleStatus() {
        return this.prefs.getString("prefs_key_events_sample_status", "");
    }

    @Override
    public boolean isRequestedToday() {
        // 0 when never marked, which never equals a real midnight, so an unmarked store reports
        // false.
        long requestDay = this.prefs.getLong("prefs_key_last_request_timestamp", 0);
        Date dateNow = new Date();
        // Equality with today's local midnight means a mark made on any earlier day reports false.
        if (new Date(dateNow.getYear(), dateNow.getMonth(), dateNow.getDate()).getTime() == requestDay) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isActiveLoggedToday() {
        // Same day check as isRequestedToday, against the key written by markActiveToday.
        long activeDay = this.prefs.getLong("prefs_key_has_log_active_today", 0);
        Date dateNow = new Date();
        if (new Date(dateNow.getYear(), dateNow.getMonth(), dateNow.getDate()).getTime() == activeDay) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRtotShown() {
        return this.prefs.getBoolean("prefs_key_rtot_shown", false);
    }
}
