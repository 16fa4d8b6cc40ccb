package net.vallara.autopilot.core.remoteconfig.update;

import com.google.gson.JsonObject;

/**
 * This interface can be used to handle the assets received from server
 */
interface ConfigResultCallback {

    /**
     * Handles the assets received by a request
     * @param request : The request
     * @param assets : The response
     */
    void onConfigReady(ConfigRequest request, JsonObject assets);
}
