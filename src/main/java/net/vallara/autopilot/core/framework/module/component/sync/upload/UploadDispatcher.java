/*
 * Sends each UploadRequest as an AutopilotRequest on a shared RequestQueue and reports the outcome
 * to one listener: true from onSuccess and false from onFailure. The request body goes out as
 * UploadBatcher built it. Debuggable builds also log the URL and the body.
 */
package net.vallara.autopilot.core.framework.module.component.sync.upload;

import android.content.Context;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.ErrorInfo;
import network.http.client.queue.RequestQueue;
import network.http.client.request.AutopilotRequest;

/**
 *  上传调度器
 */
final class UploadDispatcher {
    private final Context context;
    private final RequestQueue requestQueue;
    /**
     * Set by EventUploadManager right after construction; both callbacks check for null, and
     * without a listener the outcome is only logged.
     */
    private UploadListener listener;

    /**
     * Worker count for the queue, derived from the processor count: 4 processors give 2 * 4 - 1 =
     * 7, and one processor gives 1.
     */
    private static final int POOL_SIZE = 2 * Runtime.getRuntime().availableProcessors() - 1;

    /**
     * 上传事件完成后触发
     */
    interface UploadListener {
        void onUploadFinished(UploadRequest request, boolean success);
    }

    /**
     * 初始化方法
     */
    UploadDispatcher(Context context) {
        this.context = context;
        this.requestQueue = new RequestQueue(POOL_SIZE);
    }


    /**
     * 设置监听
     */
    void setListener(UploadListener listener) {
        this.listener = listener;
    }


    /**
     * 提交上传 Request
     */
    void submit(final UploadRequest uploadRequest) {
        final JsonObject body = uploadRequest.getBody();
        if (AppUtils.isDebuggable(this.context)) {
            AutopilotLog.d("Autopilot-Submit-Request", "Submit Url : " + uploadRequest.getUrl());
            AutopilotLog.d("Autopilot-Submit-Request", JsonHelper.formatJson(uploadRequest.getBody().toString()));
        }

        // The body object is passed as it is, the same instance that UploadBatcher built.
        AutopilotRequest autopilotRequest = new AutopilotRequest(context, uploadRequest.getUrl(), uploadRequest.getMethod(), body);
        autopilotRequest.setCallback(new AutopilotRequest.Callback() {
            @Override
            public void onSuccess(JsonObject response) {
                if (AppUtils.isDebuggable(context)) {
                    AutopilotLog.d("Autopilot-Submit-Response", JsonHelper.toJsonString(body));
                }

                // Logged in every build, unlike the body dumps guarded by isDebuggable.
                AutopilotLog.d("Autopilot-Submit-Response", "Success");
                if (AppUtils.isDebuggable(context)) {
                    AutopilotLog.d("Autopilot-Submit-Response", JsonHelper.formatJson(uploadRequest.getBody().toString()));
                }
                if (listener != null) {
                    listener.onUploadFinished(uploadRequest, true);
                }
            }

            @Override
            public void onFailure(ErrorInfo error) {
                AutopilotLog.d("Autopilot-Submit-Response", "Failed : " + error.toString());
                if (AppUtils.isDebuggable(context)) {
                    AutopilotLog.d("Autopilot-Submit-Response", JsonHelper.toJsonString(body));
                }
                if (listener != null) {
                    listener.onUploadFinished(uploadRequest, false);
                }
            }
        });

        requestQueue.add(autopilotRequest);

    }
}
