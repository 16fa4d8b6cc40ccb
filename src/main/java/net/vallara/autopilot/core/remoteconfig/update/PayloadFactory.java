/*
 * Builds the JSON body of a config fetch request from the app info, with type choosing how much
 * user data goes in: 1 adds audience, custom audience and every id, 2 adds custom audience and the
 * customer user id, and any other value keeps only the base fields and ids. buildPayload calls
 * buildDeviceIds, buildAppInfo (which uses buildRegion) and addSamplePrefs, then passes the
 * finished object to EndpointConfig.onResult. addSamplePrefs and clearSamplePrefs share one
 * preference file and key, and both act only for ModuleName.EMPTY.
 */
package net.vallara.autopilot.core.remoteconfig.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfo;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.sampling.SampleManager;
import net.vallara.autopilot.utils.EndpointConfig;

public class PayloadFactory {

    /**
     * For type 0 the result holds only the identity fields, from_client, the optional sample
     * fields and uids with device and account ids.
     */
    public static JsonObject buildPayload(Context context, ModuleName moduleName, ModuleRegistry moduleRegistry,
            SampleManager sampleManager, AppInfo info, JsonObject customAudience, int type) {

        JsonObject request = new JsonObject();
        JsonHelper.put(request, "json_id", info.getPackageName());
        JsonHelper.put(request, "autopilot_id", info.getAutopilotId());
        JsonHelper.put(request, "sdk_version", info.getSdkVersion());
        request.addProperty("from_client", true);

        // Ask for sample data unless a sample config is already there
        if (!sampleManager.hasSampleConfig()) {
            request.addProperty("get_sample_data", true);
        }

        addSamplePrefs(context, moduleName, info, request);

        JsonObject uids = buildDeviceIds(info, type);
        JsonHelper.put(request, "uids", uids);
        // 1: full report, 2: real-time report
        if (type == 1) {
            if (info.isUpgradeFromAppVersion()) {
                request.addProperty("upgrade_from_no_ap", true);
            }
            request.addProperty("ap_segment", info.getApSegment());
            JsonObject audience = buildAppInfo(info);
            JsonHelper.put(request, "audience", audience);
            JsonHelper.put(request, "custom_audience", customAudience);
        } else if (type == 2) {
            JsonHelper.put(request, "custom_audience", customAudience);
        }

        // Runs last, so it receives the payload with every field already set.
        EndpointConfig.onResult(context, request, moduleRegistry, type);

        return request;
    }

    /**
     * Nests the countries one level deeper, so buildAppInfo produces
     * audience.location.region.locale and audience.location.region.sim.
     */
    private static JsonObject buildRegion(AppInfo info) {
        JsonObject region = new JsonObject();
        JsonObject location = new JsonObject();
        JsonHelper.put(location, "locale", info.getLocaleCountry());
        JsonHelper.put(location, "sim", info.getSimCountry());
        JsonHelper.put(region, "region", location);
        return region;
    }

    /**
     * Only the EMPTY module sends the stored value; it is kept as a string and parsed with
     * Double.valueOf, so a stored value that is not a number throws NumberFormatException here.
     */
    private static void addSamplePrefs(Context context, ModuleName moduleName, AppInfo info, JsonObject requestPayload) {
        if (!moduleName.equals(ModuleName.EMPTY)) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE);
        if (shared.contains("prefs_key_sample_random")) {
            requestPayload.addProperty("sample_random", Double.valueOf(shared.getString("prefs_key_sample_random", "")));
        }
    }

    /**
     * Removes the key that addSamplePrefs reads; ConfigRequestManager.applyUpdate calls this after
     * applying a result, so later payloads carry no sample_random until one is stored again.
     */
    public static void clearSamplePrefs(Context context, ModuleName moduleName, AppInfoModule info) {
        if (!moduleName.equals(ModuleName.EMPTY)) {
            return;
        }
        context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE)
                .edit().remove("prefs_key_sample_random").apply();
    }

    /**
     * Example: type 1 with an empty device id gives device_id, client_device_id, ap_uid,
     * account_id, customer_user_id and advertising_id; type 2 with a device id gives device_id,
     * account_id and customer_user_id.
     */
    public static JsonObject buildDeviceIds(AppInfo appInfo, int type) {
        JsonObject uids = new JsonObject();

        String did = appInfo.getDeviceId();
        JsonHelper.put(uids, "device_id", did);

        // Without a device id, the client side ids are reported instead
        if (TextUtils.isEmpty(did)) {
            JsonHelper.put(uids, "client_device_id", appInfo.getClientDeviceId());
            JsonHelper.put(uids, "ap_uid", appInfo.getApUid());
        }

        JsonHelper.put(uids, "account_id", appInfo.getAccountId());

        if (type == 1) {
            JsonHelper.put(uids, "customer_user_id", appInfo.getCustomerUserId());
            JsonHelper.put(uids, "advertising_id", appInfo.getAdvertisingId());

        } else if (type == 2) {
            JsonHelper.put(uids, "customer_user_id", appInfo.getCustomerUserId());
        }
        return uids;
    }

    public static JsonObject buildAppInfo(AppInfo appInfo) {
        JsonObject audience = new JsonObject();

        JsonHelper.put(audience, "bundle_id", appInfo.getBundleId());
        JsonHelper.put(audience, "platform", appInfo.getPlatform());
        JsonHelper.put(audience, "location", buildRegion(appInfo));
        JsonHelper.put(audience, "os_version", appInfo.getOsVersion());
        JsonHelper.put(audience, "app_version", appInfo.getAppVersion());
        JsonHelper.put(audience, "install_app_version", appInfo.getInstallAppVersion());
        JsonHelper.put(audience, "time_zone", appInfo.getTimezone());
        JsonHelper.put(audience, "device_brand", appInfo.getDeviceBrand());
        JsonHelper.put(audience, "device_model", appInfo.getDeviceModel());
        JsonHelper.put(audience, "__language", appInfo.getLanguage());

        JsonObject screen = new JsonObject();

        int width = appInfo.getScreenWidth();
        int height = appInfo.getScreenHeight();

        // The screen object is added only when both sides are non-zero, so a width of 360 with a
        // height of 0 leaves the audience without a "screen" key.
        if (width != 0 && height != 0) {
            screen.addProperty("w_dp", width);
            screen.addProperty("h_dp", height);
            audience.add("screen", screen);
        }

        return audience;
    }


}
