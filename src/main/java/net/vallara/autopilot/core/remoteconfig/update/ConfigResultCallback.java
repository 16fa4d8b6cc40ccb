package net.vallara.autopilot.core.remoteconfig.update;

import c.e.d.o;

/**
 * This interface can be used to handle the assets received from server
 */
interface ConfigResultCallback {

    /**
     * Handles the assets received by a request
     * @param request : The request
     * @param assets : The response
     */
    void onConfigReady(ConfigRequest request, o assets);
}
