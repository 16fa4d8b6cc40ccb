/*
 * Stores the SDK's sync settings from remote config in LocalStorage and serves them back with
 * fixed defaults. onUpdate writes each setting that is present in the incoming SyncSettings and
 * removes the key for each one that is absent, so the matching getter falls back to its default
 * instead of keeping a stale value. Endpoint URLs are persisted and read back only in debuggable
 * builds; release builds build them from EndpointConfig on every call. onInit must succeed first,
 * because every getter reads through the localStorage field that it sets.
 */
package net.vallara.autopilot.core.config.settings;

import android.text.TextUtils;

import net.vallara.autopilot.core.module.service.remote.storage.LocalStorage;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.sync.config.SyncSettings;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.EndpointConfig;

public final class ConfigSettingsImpl extends ConfigSettings implements ConfigListener {
    /**
     * Set only by onInit and null until then, so calling any getter or onUpdate before a
     * successful init throws a NullPointerException.
     */
    private LocalStorage localStorage;

    /**
     * 收到远程 config 更新的回调，把同步设置写入本地存储
     */
    @Override
    public void onUpdate(RemoteConfig remoteConfig) {
        SyncSettings syncSettings = remoteConfig.getSettings();
        // A config without a settings block changes nothing: stored values and their overrides
        // stay as they were.
        if (syncSettings == null) {
            return;
        }

        LocalStorage.RemoteConfigEditor editor = localStorage.edit();
        // Each setting follows the same rule: null removes the key. For example, a config without
        // a custom audience interval makes getCustomAudienceChangedInterval return its default of
        // 300 again.
        if (syncSettings.getCustomAudienceChangedInterval() == null) {
            editor.remove("prefs_key_custom_audience_changed_get_interval");
        } else {
            editor.putInt("prefs_key_custom_audience_changed_get_interval", syncSettings.getCustomAudienceChangedInterval());
        }

        if (syncSettings.getConnectivityStatusChangedInterval() == null) {
            editor.remove("prefs_key_connectivity_status_changed_get_interval");
        } else {
            editor.putInt("prefs_key_connectivity_status_changed_get_interval", syncSettings.getConnectivityStatusChangedInterval());
        }

        if (syncSettings.getTimerGetInterval() == null) {
            editor.remove("prefs_key_timer_get_interval");
        } else {
            editor.putInt("prefs_key_timer_get_interval", syncSettings.getTimerGetInterval());
        }

        if (syncSettings.getSessionEndDelay() == null) {
            editor.remove("prefs_key_session_end_delay");
        } else {
            editor.putInt("prefs_key_session_end_delay", syncSettings.getSessionEndDelay());
        }

        if (syncSettings.getSupportLanguages() == null) {
            editor.remove("prefs_key_is_support_languages");
        } else {
            editor.putBoolean("prefs_key_is_support_languages", syncSettings.getSupportLanguages());
        }

        if (syncSettings.getRtotPopupGetInterval() == null) {
            editor.remove("prefs_key_rtot_popup_get_interval");
        } else {
            editor.putInt("prefs_key_rtot_popup_get_interval", syncSettings.getRtotPopupGetInterval());
        }

        if (syncSettings.getOneTimeGetInterval() == null) {
            editor.remove("prefs_key_one_time_get_interval");
        } else {
            editor.putInt("prefs_key_one_time_get_interval", syncSettings.getOneTimeGetInterval());
        }

        if (syncSettings.getObjectsGetInterval() == null) {
            editor.remove("prefs_key_objects_get_interval");
        } else {
            editor.putInt("prefs_key_objects_get_interval", syncSettings.getObjectsGetInterval());
        }

        // URL overrides are kept only in debuggable builds; release builds leave these keys
        // untouched, and their URL getters never read them.
        if (AppUtils.isDebuggable(context)) {
            if (TextUtils.isEmpty(syncSettings.getDownloadUrl())) {
                editor.remove("prefs_key_remote_config_download_url");
                editor.remove("prefs_key_objects_download_url");
            } else {
                // One download URL feeds both the remote config key and the objects key, so both
                // download getters return the same value once it is set.
                editor.putString("prefs_key_remote_config_download_url", syncSettings.getDownloadUrl());
                editor.putString("prefs_key_objects_download_url", syncSettings.getDownloadUrl());
            }

            // A null or empty upload URL clears both upload keys, which brings back each getter's
            // debug default.
            if (TextUtils.isEmpty(syncSettings.getUploadUrl())) {
                editor.remove("prefs_key_remote_config_upload_url");
                editor.remove("prefs_key_objects_upload_url");
            } else {
                editor.putString("prefs_key_remote_config_upload_url", syncSettings.getUploadUrl());
                editor.putString("prefs_key_objects_upload_url", syncSettings.getUploadUrl());
            }
        }

        editor.apply();

    }

    /**
     * 模块的初始化方法
     *
     * @return 是否初始化成功
     */
    @Override
    protected boolean onInit() {
        // Init fails when LocalStorage cannot be found, which keeps the getters from running
        // against a null store.
        localStorage = getModule(LocalStorage.class);
        return localStorage != null;
    }


    /**
     * 控制连通性变化触发率
     *  默认：300
     */
    @Override
    public int getConnectivityStatusChangedInterval() {
        return localStorage.getInt("prefs_key_connectivity_status_changed_get_interval", 300);
    }

    /**
     * 控制 custom audience 更新时候触发率
     *  默认：300
     */
    @Override
    public int getCustomAudienceChangedInterval() {
        return localStorage.getInt("prefs_key_custom_audience_changed_get_interval", 300);
    }

    /**
     * 当前 config 下载 URL，依赖于是否是 Release 版本
     */
    @Override
    public String getRemoteConfigDownloadUrl() {
        if (AppUtils.isDebuggable(context)) {
            // In a debuggable build a stored override wins, and otherwise the integration path on
            // the service URL is used; release builds go straight to the non-integration get path.
            return localStorage.getString("prefs_key_remote_config_download_url", EndpointConfig.getServiceUrl() + "/integration/autopilot/v5/get");
        }
        return EndpointConfig.getServiceUrl() + "/autopilot/v5/get";
    }

    /**
     * 当前 config 上传 URL，依赖于是否是 Release 版本
     */
    @Override
    public String getRemoteConfigUploadUrl() {
        // The debug default uses the service URL, while release switches to the separate submit
        // service URL.
        if (AppUtils.isDebuggable(context)) {
            return localStorage.getString("prefs_key_remote_config_upload_url", EndpointConfig.getServiceUrl() + "/integration/autopilot/v5/submit");
        }
        return EndpointConfig.getSubmitServiceUrl() + "/autopilot/v5/submit";
    }

    /**
     * 用户对象下载 URL
     */
    @Override
    public String getObjectsDownloadUrl() {
        // The default is computed first so that the same URL serves both as the release value and
        // as the debug fallback.
        String url = EndpointConfig.getServiceUrl() + "/autopilot/v5/get";
        if (AppUtils.isDebuggable(context)) {
            return localStorage.getString("prefs_key_objects_download_url", url);
        }
        return url;
    }

    /**
     * 用户对象获取频率
     */
    @Override
    public int getObjectsGetInterval() {
        // 60 * 60 gives the 3600 default documented on ConfigSettings.
        return localStorage.getInt("prefs_key_objects_get_interval", 60 * 60);
    }

    /**
     * 用户对象上传 URL
     */
    @Override
    public String getObjectsUploadUrl() {
        String url = EndpointConfig.getSubmitServiceUrl() + "/autopilot/v5/submit";
        if (AppUtils.isDebuggable(context)) {
            return localStorage.getString("prefs_key_objects_upload_url", url);
        }
        return url;
    }

    /**
     * One-time Case 的拉取间隔
     */
    @Override
    public int getOneTimeGetInterval() {
        return localStorage.getInt("prefs_key_one_time_get_interval", 60 * 60);
    }

    /**
     * RTOT popup 获取间隔
     */
    @Override
    public int getRtotPopupGetInterval() {
        return localStorage.getInt("prefs_key_rtot_popup_get_interval", 60 * 60);
    }

    /**
     * 是否支持多语言
     */
    @Override
    public boolean isSupportLanguages() {
        // Defaults to false until a remote value has been stored.
        return localStorage.getBoolean("prefs_key_is_support_languages", false);
    }

    /**
     * SessionEnd 的延迟
     */
    @Override
    public int getSessionEndDelay() {
        // The default of 10 applies until a remote session end delay is stored, and again after a
        // later config omits it.
        return localStorage.getInt("prefs_key_session_end_delay", 10);
    }

    /**
     * Timer 触发的间隔
     */
    @Override
    public int getTimerGetInterval() {
        return localStorage.getInt("prefs_key_timer_get_interval", 60 * 60);
    }
}
