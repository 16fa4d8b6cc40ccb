package net.vallara.autopilot.core.remoteconfig.update;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.JsonObject;

import network.http.client.request.AutopilotRequest;

import java.util.Map;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.AbstractTopicConfigService;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.ErrorInfo;
import net.vallara.autopilot.utils.WarningAlertActivity;

/**
 * A class which handles requests made to the Autopilot server
 */
final class ConfigFetchHandler implements AutopilotRequest.Callback {

    /**
     * One handler per request kind: forceFetch selects the LAN request and its own refresh state.
     * At most one fetch runs at a time.
     */
    private final Context context;
    private final RequestBuilder requestBuilder;
    private final ConfigResultCallback resultCallback;
    private final AbstractTopicConfigService topicConfigService;
    private final ConfigState versionStore;
    private final boolean forceFetch;

    /**
     * Non-null only while a fetch is running. Callbacks arriving after cancelRequest find it null
     * and are dropped.
     */
    private ConfigRequest pendingRequest;
    private AutopilotRequest fetchTask;
    /**
     * The refresh version read when the fetch started. The refresh state is cleared only if the
     * stored version still equals it on success.
     */
    private Integer pendingVersion;
    private Integer queuedStatus;
    /**
     * Cached refresh flag. It stays null until hasRefreshRequest first reads it from versionStore.
     */
    private Boolean refreshRequested;

    /**
     * Constructor
     *
     * @param context        Application context
     * @param requestBuilder Builds the requests
     * @param resultCallback   Receives the successful responses
     * @param topicConfigService Preloaded once no fetch is queued any more
     * @param versionStore          Stores the refresh state and version
     * @param forceFetch     True for the LAN topics request
     */
    ConfigFetchHandler(final Context context, final RequestBuilder requestBuilder, final ConfigResultCallback resultCallback,
            AbstractTopicConfigService topicConfigService, final ConfigState versionStore, boolean forceFetch) {

        this.context = context.getApplicationContext();
        this.requestBuilder = requestBuilder;
        this.resultCallback = resultCallback;
        this.topicConfigService = topicConfigService;
        this.versionStore = versionStore;
        this.forceFetch = forceFetch;
    }


    // This function sets the status of a `versionStore` object based on the provided status code
    private void handleStatus(int status) {

        // Status 1004 turns the refresh state on and stores it, so it stays set until a successful
        // fetch with a matching version clears it.
        if (status == 1004) {

            // Set refreshRequested to true
            refreshRequested = true;

            // Update the versionStore object
            ConfigState.ConfigEditor spef = versionStore.edit();
            spef.setRefreshState(true, forceFetch);

            spef.apply();
        }
    }

    // Builds the request and starts the connection
    private void startFetch(final int status) {
        AutopilotLog.logDebug("ConfigFetchRequestMgr", "isNetworkConnected:" + AppUtils.isNetworkConnected(context));
        // With no network the call returns without building a request or calling complete(). The
        // refresh state stays set and no preload is run.
        if(!AppUtils.isNetworkConnected(context)){

            if (AppUtils.isDebuggable(context)) {
                TaskExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Autopilot config fetch failed, please check network!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            AutopilotLog.logDebug("ConfigFetchRequestMgr", "failed - network NOT connected");
            return;
        }


        // Check if only Wi-Fi connections should be used
        boolean forceWifi = (status == 1007);

        // Create a request
        final ConfigRequest request = requestBuilder.build(hasRefreshRequest(), forceFetch, forceWifi);

        // complete(true) still runs, on a worker thread, so a queued fetch or the preload follows.
        // pendingVersion is set only for a sent request, so this path does not clear the refresh
        // state.
        if (request == null) { // Nothing to fetch

            //true means fetch success(nothing need to fetch)
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    complete(true,request,null);
                }
            });
            return;
        }


        // Get the payload
        JsonObject payload = request.getPayload();

        if (AppUtils.isDebuggable(context)) {
            AutopilotLog.logDebug("Autopilot-Fetch-Request", "Fetch Url : " + request.getUrl());
            AutopilotLog.logDebug("Autopilot-Fetch-Request", "request:\n"
                    + JsonHelper.formatJson(payload.toString()));
        }

        // Set before the task starts so the callbacks can find the request. The version is read
        // now, so a version that has changed by completion keeps the refresh state set.
        pendingRequest = request;
        pendingVersion = versionStore.getRefreshVersion(forceFetch);
        fetchTask = new AutopilotRequest(context, request.getUrl(), request.getMethod(), payload);
        fetchTask.setCallback(this);
        fetchTask.start();
    }


    /**
     * Cancels the running task and drops pendingRequest, so any late callback from that task is
     * ignored.
     */
    private void cancelRequest() {
        if (fetchTask != null) {

            // Cancel a task and release the reference to the task
            fetchTask.cancel();
            fetchTask = null;
        }
        pendingRequest = null;
    }


    // Requests a fetch; while another fetch is running, it is queued
    void requestFetch(final int status) {
        // The refresh state is recorded even when this fetch is only queued.
        handleStatus(status);

        // A fetch is running: remember the status and fetch again afterwards
        if (fetchTask != null) {

            // Only the last status is kept; an earlier queued status is overwritten.
            queuedStatus = status;
        }
        // Otherwise Execute the task directly
        else {

            startFetch(status);
        }
    }

    //This function clears the refresh state after a successful fetch
    private void finishPending() {

        // Only clear the refresh state if it has not been requested again during the fetch
        if (hasRefreshRequest() && (pendingVersion != null && pendingVersion.intValue() == versionStore.getRefreshVersion(forceFetch))) {

            refreshRequested = false;
            ConfigState.ConfigEditor spef = versionStore.edit();
            spef.setRefreshState(false,forceFetch);
            spef.apply();
        }
        pendingVersion = null;
    }


    // This function cancels all ongoing requests of an object
    void reset() {

        // Clears the queued status and the pending version, then cancels the task. complete() does
        // not run here, so no retry or preload follows.
        queuedStatus = null;
        pendingVersion = null;

        if (fetchTask != null) {
            fetchTask.cancel();
        }

        cancelRequest();
    }


    // This is a callback method which is invoked when a response to a FetchRequest is received
    @Override
    public void onSuccess(final JsonObject response) {

        // Ignores a response for a request that was cancelled or has already completed.
        if (pendingRequest == null) {
            return;
        }

        if (AppUtils.isDebuggable(context)) {
            AutopilotLog.logDebug("Autopilot-Fetch-Response", "Success："
                    + pendingRequest.getUrl() +"\n" + JsonHelper.toPrettyString(response));
        }

        complete(true, pendingRequest, response);
    }

    /**
     * Reads the stored flag only once. After that, only handleStatus and finishPending change it.
     */
    private boolean hasRefreshRequest() {

        if (refreshRequested == null) {
            refreshRequested = versionStore.hasRefreshRequest(forceFetch);
        }

        return refreshRequested;
    }



    // This callback method is invoked when a failure occurs
    @Override
    public void onFailure(final ErrorInfo error) {

        if (pendingRequest == null) {
            return;
        }

        AutopilotLog.logDebug("Autopilot-Fetch-Response", "Failed: " + pendingRequest.getUrl() + "\n" + error);

        if (AppUtils.isDebuggable(context)) {
            TaskExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Autopilot config fetch failed, Connection Failed error = " + error.toString(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        Map<String, Object> extras = error.getExtras();
        // A 409 meta code shows the server's error message as a warning. The failure is still
        // completed below.
        if (extras != null && extras.containsKey("meta_code") && (Integer) extras.get("meta_code") == 409) {
            showWarning((String) extras.get("error_message"));
        }

        // A failure does not clear the refresh state, so the next build still receives it as
        // enabled.
        complete(false, pendingRequest, null);
    }


    // This function handles results from a fetch operation
    private void complete(boolean isSuccess, ConfigRequest request, JsonObject response) {

        // A worker completion of a fetch that built no request comes late when another fetch has
        // started meanwhile; that fetch completes for itself.
        if (request != pendingRequest) {
            return;
        }

        // finishPending runs before the callback and before a queued fetch, so that fetch's build
        // sees the cleared flag.
        if (isSuccess) {

            // Complete a pending fetch
            finishPending();
        }

        // If the values were successfully retrieved
        if (response != null) {

            if (request != null) {
                // Assign it to the response handler
                resultCallback.onConfigReady(request, response);
            }
        }

        // Runs before a queued fetch starts, so fetchTask is free again and late callbacks of this
        // task are dropped.
        cancelRequest();

        // The queued status is cleared before startFetch, so a completion of that fetch never
        // sees it and a status queued meanwhile is kept. The preload runs only when nothing was
        // queued.
        if (queuedStatus != null) {

            // Clears the code
            int status = queuedStatus;
            queuedStatus = null;

            // Run the fetch that was queued meanwhile
            startFetch(status);
        }

        else {

            // Nothing queued: preload the topic configs
            topicConfigService.autoPreload();
        }
    }

    private void showWarning(String message) {

        // A missing message is logged and shown as empty text.
        if (message == null) {
            message = "";
        }

        AutopilotLog.logWarning("Autopilot-Warning", message);

        if (AppUtils.isDebuggable(context)) {
            WarningAlertActivity.showWarning(context, message);
        }
    }
}
