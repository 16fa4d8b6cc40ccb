/*
 * Builds upload requests from stored events and tracks which requests are still in flight.
 * createBatches reads unsent events, leaving out those already held in pending batches. It splits
 * them into runs of one account with at most 20 events each, wraps each run in a JSON body and
 * records the requests as pending. onBatchUploaded deletes a batch's events from the store on
 * success and always drops the batch from pending, so failed events become eligible again. The
 * synchronized methods guard the two pending lists, which createBatches callers and upload result
 * callbacks share.
 */
package net.vallara.autopilot.core.framework.module.component.sync.upload;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;
import net.vallara.autopilot.core.internal.data.user.property.DeviceInfo;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.module.component.remote.store.EventStore;
import net.vallara.autopilot.core.event.data.AutopilotEventData;
import network.http.client.request.BaseRequest;

/**
 *  把待上传事件按账号分批，生成上传请求
 */
final class UploadBatcher {
    private final EventStore eventStore;
    private final AppInfo appInfo;
    private final ConfigSettings configSettings;

    /**
     * Requests handed out by createBatches and not yet reported through onBatchUploaded, with one
     * list per kind chosen by getPending.
     */
    private List<UploadRequest> pending;
    private List<UploadRequest> objectsPending;

    UploadBatcher(Context context, EventStore eventStore, AppInfo appInfo, ConfigSettings configSettings) {
        this.eventStore = eventStore;
        this.appInfo = appInfo;
        this.configSettings = configSettings;

        this.pending = new ArrayList<>();
        this.objectsPending = new ArrayList<>();
    }

    private List<UploadRequest> getPending(boolean isObjects) {
        return isObjects ? objectsPending : pending;
    }

    synchronized List<UploadRequest> createBatches(boolean isObjects,final  String reason) {
        List<UploadRequest> requests = new ArrayList<>();
        DeviceInfo deviceInfo = appInfo.getDeviceInfo();

        // Objects requests return an empty list here, before any consent check or store query.
        if (isObjects) {
            return requests;
        }

        int gdprState = deviceInfo.getGdprConsentStatus();
        // State 2 or the upgrade flag wipes both event kinds from the store and builds nothing.
        if (gdprState == 2 || deviceInfo.isUpgradeFromAppVersion()) {
            eventStore.clearEvents(true);
            eventStore.clearEvents(false);
            return requests;
        }

        // Any state other than 1 or 2 builds nothing and leaves the stored events in place.
        if (gdprState == 1) {
            String submitUrl;
            if (isObjects) {
                submitUrl = configSettings.getObjectsUploadUrl();
            } else {
                submitUrl = configSettings.getRemoteConfigUploadUrl();
            }

            // Without a submit URL nothing is built, and the events stay stored for a later
            // attempt.
            if (submitUrl == null || submitUrl.isEmpty()) {
                return requests;
            }
            // The events of batches that are still pending are passed in, so they are not put into
            // a second request.
            List<AutopilotEventData> unUploadEvents = eventStore.queryEvents(isObjects, false, getBatchesFor(isObjects));
            List<AutopilotEventData> events = new ArrayList<>();
            String currentAccountId = "";
            AutopilotEventData event;
            Iterator<AutopilotEventData> iterator = unUploadEvents.iterator();
            if (iterator.hasNext()) {
                event = iterator.next();
                currentAccountId = event.getAccountId();
                events.add(event);
            }
            // Events are grouped into runs in stored order, not by account overall. For example,
            // accounts A, A, B, A give three requests: [A, A], [B] and [A]. Likewise, 45 events of
            // one account give requests of 20, 20 and 5.
            while (iterator.hasNext()) {
                event = iterator.next();
                // TextUtils.equals treats two null account ids as equal, so events without an
                // account still batch together.
                if (TextUtils.equals(currentAccountId, event.getAccountId()) && events.size() < 20) {
                    events.add(event);
                } else {
                    UploadRequest batch = createRequest(submitUrl, deviceInfo, currentAccountId, events, reason, isObjects);
                    requests.add(batch);
                    events = new ArrayList<>();
                    events.add(event);
                    currentAccountId = event.getAccountId();
                }
            }

            if (events.size() > 0) {
                UploadRequest batch = createRequest(submitUrl, deviceInfo, currentAccountId, events, reason, isObjects);
                requests.add(batch);
            }

            // Recorded as pending before returning, so a later createBatches or getBatchesFor call
            // already excludes these events.
            getPending(isObjects).addAll(requests);
        }

        return requests;
    }

    private JsonObject buildUids(DeviceInfo deviceInfo, String accountId) {
        JsonObject uids = new JsonObject();
        JsonHelper.put(uids, "device_id", deviceInfo.getDeviceId());
        JsonHelper.put(uids, "account_id", accountId);
        return uids;
    }

    private UploadRequest createRequest(String url, DeviceInfo deviceInfo, String accountId,
                                        List<AutopilotEventData> events,final  String reason, boolean isObjects) {
        JsonArray eventArray = new JsonArray();
        JsonObject bodyObject = buildBody(deviceInfo, accountId);
        for (AutopilotEventData event : events) {
            eventArray.add(event.toJson());
        }

        // req_meta carries the trigger reason and the number of events in this request.
        JsonObject meta = new JsonObject();
        meta.addProperty("request_reason", reason);
        meta.addProperty("request_event_count", events.size());
        bodyObject.add("req_meta", meta);
        bodyObject.add("events", eventArray);

        return new UploadRequest(url, isObjects, bodyObject, BaseRequest.Method.POST, events);
    }

    /**
     * Flattens the events of all pending requests of one kind; EventUploadManager also uses this
     * to leave in-flight events out of its count.
     */
    synchronized List<AutopilotEventData> getBatchesFor(boolean isObject) {
        List<AutopilotEventData> result = new ArrayList<>();
        for (UploadRequest request : getPending(isObject)) {
            result.addAll(request.getEvents());
        }
        return result;
    }

    synchronized void onBatchUploaded(UploadRequest uploadRequest, boolean success) {
        boolean isObjectType = uploadRequest.isObjects();
        // Sent events are deleted before the request leaves the pending list, so no batch built
        // in between can pick them up again.
        if (success) {
            eventStore.deleteEvents(isObjectType, uploadRequest.getEvents());
        }

        // UploadRequest has no equals override, so removal matches by identity and needs the same
        // instance that createBatches stored.
        getPending(isObjectType).remove(uploadRequest);
    }

    /**
     * The accountId argument becomes account_id inside uids.
     */
    private JsonObject buildBody(DeviceInfo deviceInfo, String accountId) {
        JsonObject body = new JsonObject();
        JsonHelper.put(body, "autopilot_id", deviceInfo.getAutopilotId());
        JsonHelper.put(body, "sdk_version", deviceInfo.getSdkVersion());
        body.addProperty("from_client", true);
        JsonHelper.put(body, "uids", buildUids(deviceInfo, accountId));
        return body;
    }
}
