/*
 * Turns SDK lifecycle signals into upload attempts: SDK start, newly stored events, initial
 * completion, session end and moving to the background each call requestUpload with a reason
 * string. requestUpload asks UploadBatcher for request batches and submits each one to
 * UploadDispatcher. The dispatcher's result comes back through onUploadFinished and goes to the
 * batcher, which deletes sent events and releases the batch. The isObjects flag keeps non-objects
 * and objects uploads apart, and the Handler is used only to delay one_time uploads.
 */
package net.vallara.autopilot.core.framework.module.component.sync.upload;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.List;

import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.module.service.remote.session.PopupTopicListener;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.module.service.remote.storage.LocalStorage;
import net.vallara.autopilot.core.module.component.remote.store.EventStore;
import net.vallara.autopilot.core.event.data.AutopilotEventData;
import net.vallara.autopilot.core.event.data.EventCase;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.RuleIdUtils;

/**
 *  管理上传进程，并把上传请求交给 {@link UploadDispatcher} 调度
 */
public final class EventUploadManager implements EventStore.Listener, UploadDispatcher.UploadListener, PopupTopicListener {
    private final EventStore eventStore;
    private final SessionTimerComponent sessionTimer;
    private final UploadBatcher batcher;
    private final UploadDispatcher dispatcher;
    private final Context context;
    private final LocalStorage localStorage;
    private final Handler handler;
    /**
     * Upload threshold: once the store counts 20 or more events of one kind, an upload with reason
     * storage_20 is requested.
     */
    private static final int BATCH_MAX_SIZE = 20;
    /**
     * Delay in milliseconds before a one_time upload runs.
     */
    private static final int DELAY_ONE_TIME_CASE_UPLOAD = 200; // ms


    /**
     * 初始化方法
     */
    public EventUploadManager(Context context, EventStore eventStore, SessionTimerComponent sessionTimer,
                              AppInfo appInfo, ConfigSettings configSettings, LocalStorage localStorage) {
        this.context = context;
        this.eventStore = eventStore;
        this.sessionTimer = sessionTimer;
        this.localStorage = localStorage;
        // Registered in the constructor, before onSdkInit runs. unregisterListeners() is the only
        // place these listeners are removed.
        this.sessionTimer.addListener(this);
        this.eventStore.addListener(this);

        batcher = new UploadBatcher(context, eventStore, appInfo, configSettings);
        dispatcher = new UploadDispatcher(context);
        dispatcher.setListener(this);

        // new Handler() binds to the Looper of the thread that builds this manager, so delayed
        // one_time uploads run on that thread.
        handler = new Handler();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs through TaskExecutor rather than inline, so the constructor does not build
                // the first batches itself.
                onSdkInit();
            }
        });
    }

    /**
     * SDK 初始化时请求上传
     */
    private void onSdkInit() {
        requestUpload("sdk_init", false);
        requestUpload("sdk_init", true);
    }

    /**
     * 注销监听
     */
    public void unregisterListeners() {
        this.sessionTimer.removeListener(this);
        this.eventStore.removeListener(this);
    }

    /**
     * 判断是否有 one_time 类型的 Case
     */
    private boolean hasOneTimeCase(AutopilotEventData event) {
        List<EventCase> cases = event.getCases();
        if (cases.size() <= 0) {
            return false;
        }

        for (EventCase eventCase : cases) {
            String topicType = eventCase.getTopicType();
            String caseId = eventCase.getCaseId();
            // A case counts only when its topic type is one_time, its case id is not empty and
            // RuleIdUtils does not treat the id as a rule id.
            if ("one_time".equals(topicType) && !TextUtils.isEmpty(caseId) && !RuleIdUtils.isRuleId(caseId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 事件到来的触发函数
     */
    @Override
    public void onEventAdded(AutopilotEventData event) {
        boolean isObjects = event.isObjectsEvent();
        List<AutopilotEventData> pendingEvents = batcher.getBatchesFor(isObjects);
        int count = eventStore.countEvents(isObjects, pendingEvents);
        // The size check comes first, so a one_time event that also brings the count to 20 is sent
        // at once as storage_20 without the delay. Objects events never take the one_time path.
        if (count >= BATCH_MAX_SIZE) {
            requestUpload("storage_20", isObjects);
        } else if (!isObjects && hasOneTimeCase(event)) {
            requestUpload("one_time", isObjects);
        }
    }

    /**
     * 初始化完成的时候调用
     */
    public void onInitialCompleted(boolean isObjects) {
        requestUpload("initial_completed", isObjects);
    }

    /**
     * 请求上传函数，有原因与类型两个条件
     */
    private void requestUpload(final String reason, final boolean isObjects) {
        // A non-objects request clears the pending callbacks on this handler, including a delayed
        // one_time upload, since its immediate run still batches all unsent events. An objects
        // request leaves them.
        if (!isObjects) {
            handler.removeCallbacksAndMessages(null);
        }

        Runnable request = new Runnable() {
            @Override
            public void run() {
                List<UploadRequest> requests = batcher.createBatches(isObjects, reason);
                for (UploadRequest request : requests) {
                    dispatcher.submit(request);
                }
            }
        };

        // Example: a one_time request at 0 ms posts a run for 200 ms; a second one at 100 ms
        // clears it and posts a new run for 300 ms, so one batch covers both events.
        if ("one_time".equals(reason)) {
            // one_time 延迟上传
            handler.postDelayed(request, DELAY_ONE_TIME_CASE_UPLOAD);
        } else {
            // Every other reason builds and submits its batches right away on the calling thread.
            request.run();
        }
    }

    /**
     * 会话结束的时候调用
     */
    public void onSessionEnd() {
        requestUpload("session_end", false);
    }

    /**
     * 上传结束后调用，通知 UploadBatcher
     */
    @Override
    public void onUploadFinished(UploadRequest uploadRequest, boolean success) {
        if (success && AppUtils.isDebuggable(context)) {
            for (AutopilotEventData event : uploadRequest.getEvents()) {
                AutopilotLog.d("EventUploader ", "success - " + event.toJson().toString());
            }
        }
        // The batcher is told about failures too, so failed events can be picked up again by a
        // later batch.
        batcher.onBatchUploaded(uploadRequest, success);
    }

    /**
     * 进入后台时调用
     */
    @Override
    public void onEnterBackground(long timestamp) {
        // Non-objects events are uploaded on entering the background only if LocalStorage enables
        // it; an objects upload is always requested.
        if (localStorage.isEnterBackgroundUploadEnabled()) {
            requestUpload("enter_bg", false);
        }
        requestUpload("enter_bg", true);
    }
}
