package net.vallara.autopilot.core.remoteconfig.update;

import com.google.gson.JsonObject;

/**
 * A class representing a request
 */
final class ConfigRequest {

    /**
     * All fields are final and set only in the constructor, so a request never changes after it is
     * built.
     */
    private final String url;
    private final network.http.client.request.BaseRequest.Method method;
    /**
     * Report type chosen by the builder: 1 for a full report, 2 for a real-time report, 0 for
     * nothing to report. Only mode 1 moves the full report time when the update is applied.
     */
    private final int mode;
    private final JsonObject payload;
    /**
     * The app info total count at build time. After the update it is stored as the real-time
     * report version, so a later build with the same count sends no real-time report.
     */
    private final int configVersion;
    private final boolean lanRequest;

    /**
     * Constructor
     * @param url : The URL to fetch values from
     * @param lanRequest : True for the LAN topics request
     * @param payload : The request payload
     * @param method : The request method
     * @param mode : Request mode
     * @param configVersion : The app info version the request was built with
     */
    ConfigRequest(final String url, final boolean lanRequest, final JsonObject payload, final network.http.client.request.BaseRequest.Method method, final int mode, int configVersion) {

        this.url = url;
        this.lanRequest = lanRequest;
        this.payload = payload;
        this.method = method;
        this.mode = mode;
        this.configVersion = configVersion;
    }

    /**
     * Get URL
     * @return URL
     */
    String getUrl() {
        return url;
    }

    /**
     * Get request method
     * @return request method
     */
    network.http.client.request.BaseRequest.Method getMethod() {
        return method;
    }


    /**
     * Get request mode
     * @return request mode
     */
    int getMode() {
        return mode;
    }


    /**
     * Get request payload
     * @return request payload
     */
    JsonObject getPayload() {
        return payload;
    }

    /**
     * Get the version of the request
     * @return the config version
     */
    int getConfigVersion() {
        return configVersion;
    }

    public boolean isLanRequest() {
        return lanRequest;
    }
}
