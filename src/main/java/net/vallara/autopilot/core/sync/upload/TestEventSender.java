/*
 * Sends pending topic cases as a test update when the app is debuggable or on its first launch.
 * sendTestEvents() reads the pending cases, reports them to the listener as fetched cases and
 * stores an update info for each. It then logs a test_sent event per case on a background task.
 */
package net.vallara.autopilot.core.sync.upload;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfo;
import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfoModel;
import net.vallara.autopilot.core.topic.lifetime.AbstractLocalLifeTopicCase;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.AutopilotEvent;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.EventLogComponent;
import net.vallara.autopilot.utils.AppUtils;

public final class TestEventSender {
    private final EventLogComponent logSink;
    private final ConfigListener callback;
    private final Context context;
    private final ConfigState config;
    private final AbstractLocalLifeTopicCase pendingSource;
    private final TopicUpdateInfoModel database;

    public TestEventSender(Context context, ConfigState config, EventLogComponent logSink,
                           AbstractLocalLifeTopicCase pendingSource, TopicUpdateInfoModel database,
                           ConfigListener callback) {
        this.context = context;
        this.config = config;
        this.callback = callback;
        this.pendingSource = pendingSource;
        this.database = database;
        this.logSink = logSink;
    }

    public void sendTestEvents() {
        // The method returns early only when both checks fail, so a non-debuggable build past its
        // first launch sends nothing.
        if (!AppUtils.isDebuggable(context) && !config.isFirstLaunch()) {
            return;
        }
        final List<TopicCase> topicCases = pendingSource.getPendingTopicCases();
        // An empty pending list produces no update, no stored infos and no log events.
        if (topicCases.size() > 0) {
            List<TopicUpdateInfo> updateInfos = new ArrayList<>();
            for (TopicCase topicCase : topicCases) {
                updateInfos.add(new TopicUpdateInfo(topicCase.getTopicId(), topicCase.getCaseId(), 0L, false));
            }
            RemoteConfig.Builder builder = new RemoteConfig.Builder();
            // Pending cases are passed as fetched cases. The listener is notified before their
            // update infos are stored with time 0 and default false.
            builder.setFetchedCases(topicCases);
            // This local variable shadows the config field, which has already been read by the
            // launch check.
            RemoteConfig config = builder.build();
            callback.onUpdate(config);
            database.updateTopicUpdateInfos(updateInfos);

            // Logging runs asynchronously after the infos are stored, so a caller returning from
            // sendTestEvents may see the infos before the events are logged. topicCases is final
            // so that the anonymous Runnable can capture it.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (TopicCase topicCase : topicCases) {
                        // One event is logged per case, so two pending cases of the same topic log
                        // two events for that topic id.
                        logSink.logEvent(AutopilotEvent.newBuilder(topicCase.getTopicId(), "test_sent").build());
                    }
                }
            });
        }
    }
}
