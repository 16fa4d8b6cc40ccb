/*
 * Supplies constant configuration values: two identical service URLs, a default app id and
 * channel, and the manifest meta-data key that AppVersionUtils.getMetaDataString reads.
 */
package net.vallara.autopilot.utils;

import android.content.Context;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.module.ModuleRegistry;

public class EndpointConfig {

    /**
     * Submit and primary service URLs are the same value here.
     */
    public static String getSubmitServiceUrl() {
        return "https://service.example";
    }

    public static String getServiceUrl() {
        return "https://service.example";
    }

    public static String getDefaultAppId() {
        return "";
    }

    public static String getDefaultChannel() {
        return "";
    }

    public static String getVersionMetaKey() {
        return "net.vallara.autopilot.version";
    }

    public static boolean isEnabled() {
        return false;
    }

    /**
     * Accepts a result, a registry and a ping cost but runs no statements, so calling it has no
     * effect.
     */
    public static void onResult(Context context, JsonObject result, ModuleRegistry registry, int pingCost) {
    }
}
