/*
 * Holder of final fields that pairs one upload body and its target with the exact events it
 * carries, so the batcher can delete those events once the upload succeeds.
 */
package net.vallara.autopilot.core.framework.module.component.sync.upload;

import com.google.gson.JsonObject;

import java.util.List;

import net.vallara.autopilot.core.event.data.AutopilotEventData;
import network.http.client.request.BaseRequest;

/**
 *  上传请求
 */
final class UploadRequest {
    private final String url;
    private final boolean objects;
    private final JsonObject body;
    private final BaseRequest.Method method;
    /**
     * Keeps the list that was passed in, not a copy; UploadBatcher reads it to exclude pending
     * events and to delete them after a successful upload.
     */
    private final List<AutopilotEventData> events;

    /**
     * 初始化方法
     */
    UploadRequest(String url, boolean objects, JsonObject body, BaseRequest.Method method, List<AutopilotEventData> events) {
        this.url = url;
        this.objects = objects;
        this.body = body;
        this.method = method;
        this.events = events;
    }

    /**
     * 本次请求包含的事件
     */
    List<AutopilotEventData> getEvents() {
        return events;
    }

    /**
     * 上传的方法
     */
    BaseRequest.Method getMethod() {
        return method;
    }

    /**
     * 请求体
     */
    JsonObject getBody() {
        return body;
    }

    /**
     * 请求的 url
     */
    String getUrl() {
        return url;
    }

    /**
     * 是否是 objects 事件
     */
    boolean isObjects() {
        return objects;
    }
}
