package net.vallara.autopilot.core.remoteconfig.update;

/**
 * This interface can be used to build config fetch requests
 */
interface RequestBuilder {

    /**
     * Build a request
     * @param refreshRequested : Passed on to each topic's fetch check
     * @param forceFetch : True for the LAN topics request
     * @param forceUseWifi : True to keep only the topics that may be fetched over Wi-Fi
     * @return The request, or null if there is nothing to fetch
     */
    ConfigRequest build(boolean refreshRequested, boolean forceFetch, boolean forceUseWifi);
}
