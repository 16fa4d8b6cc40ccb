/*
 * Reads the default config file named in the app manifest's meta-data and runs up to three passes
 * over the parsed object. When the stored last app version code differs from the current one, an
 * UpgradeConfigUpdater runs first. Local case generation follows in debuggable builds or when
 * storage says local cases are needed. Asset checksum verification runs only in debuggable builds.
 * All three passes share one parsed JsonObject, and the first two report through the given
 * listener.
 */
package net.vallara.autopilot.core.service.config.local.loader.updater;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.module.service.remote.storage.LocalStorage;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.service.config.remote.update.check.ResultChecker;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AppVersionUtils;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.AutopilotLog;

public final class LocalConfigUpdater {
    private final Context context;
    private final ConfigListener listener;
    private final AppInfo deviceInfo;
    private final TopicManager topicConfig;
    private final ConfigSettings sdkConfig;
    private final LocalStorage storage;
    private final ResultChecker resultChecker;
    /**
     * Stays null when the manifest lookup fails; it is still passed to loadConfig in update.
     */
    private String configFileName;

    public LocalConfigUpdater(Context context, ConfigListener listener, AppInfo deviceInfo, TopicManager topicConfig, ConfigSettings sdkConfig, LocalStorage storage, ResultChecker resultChecker) {
        this.context = context;
        this.listener = listener;
        this.deviceInfo = deviceInfo;
        this.topicConfig = topicConfig;
        this.sdkConfig = sdkConfig;
        this.storage = storage;
        this.resultChecker = resultChecker;
        try {
            // Without GET_META_DATA, metaData is not filled in. A null
            // metaData bundle throws NullPointerException here, which is caught below as a
            // RuntimeException.
            this.configFileName = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("net.vallara.autopilot.SDKConfigFileName");
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            AutopilotLog.logDebug("LocalConfigUpdateMgr ", "Get configFileName from AndroidManifest.xml failed : " + e.toString());
        }
        // A missing name is only reported, and construction still succeeds.
        if (TextUtils.isEmpty(this.configFileName)) {
            AssertionReporter.reportAssertion(context, "LocalConfigUpdateMgr net.vallara.autopilot.SDKConfigFileName is not defined in AndroidManifest.xml");
        }
    }

    /**
     * Each pass gets a fresh object from these factories, and nothing is reused across update
     * calls.
     */
    private LocalCaseGenerator newLocalCaseGenerator(JsonObject defaultConfig) {
        return new LocalCaseGenerator(this.context, this.deviceInfo, this.storage, this.listener, this.topicConfig, this.sdkConfig, defaultConfig, this.resultChecker);
    }

    private UpgradeConfigUpdater newRemoteUpdater(JsonObject defaultConfig) {
        return new UpgradeConfigUpdater(this.context, this.topicConfig, this.listener, defaultConfig, this.resultChecker);
    }

    /**
     * Returns early, running no pass, if the config cannot be loaded.
     */
    public void update() {
        boolean isDebuggable = AppUtils.isDebuggable(this.context);
        JsonObject defaultConfig = loadDefaultConfig(this.configFileName);
        if (defaultConfig == null) {
            return;
        }
        // Any mismatch, not only an increase, runs the upgrade pass.
        if (this.storage.getLastAppVersionCode() != AppVersionUtils.getVersionCode(this.context)) {
            // Started before local generation, so any update it delivers on this thread reaches
            // listeners first.
            newRemoteUpdater(defaultConfig).update();
        }
        // Debuggable builds always generate local cases, whatever the storage flag says.
        if (isDebuggable || this.storage.needsLocalCases()) {
            newLocalCaseGenerator(defaultConfig).generateLocalCases();
        }
        if (isDebuggable) {
            newAssetVerifier(defaultConfig).verifyAssets();
        }
    }

    /**
     * A parse failure is reported with a hint and returned as null for update to check.
     */
    private JsonObject loadDefaultConfig(String configFileName) {
        JsonObject defaultConfig = JsonHelper.loadConfig(this.context, configFileName);
        if (defaultConfig == null) {
            AssertionReporter.reportAssertionWithHint(this.context, "LocalConfigUpdateMgr defaultConfig config parse failed!");
        }
        return defaultConfig;
    }

    private AssetChecksumVerifier newAssetVerifier(JsonObject defaultConfig) {
        return new AssetChecksumVerifier(this.context, defaultConfig);
    }
}
