/*
 * Shows the RTOT_POPUP topic's popup once, when the session timer triggers it. onInit gets
 * ConfigState and TopicManager and fails if either is missing. onReady registers for session timer
 * triggers, picks the topic and asks for its config to be preloaded. onTrigger calls showPopup
 * only while the controller is enabled. showPopup checks the persisted shown flag, the time window
 * and the body, then starts TestAlertActivity, saves the flag and logs a "show" event on a
 * background task.
 */
package net.vallara.autopilot.core.popup;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.module.service.remote.session.PopupTopicListener;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.AutopilotEvent;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.EventLogComponent;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.AbstractTopicConfigService;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.TopicConfig;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.rtot.TestAlertActivity;
import net.vallara.autopilot.utils.TimeUtils;

public class RtotPopupController extends PopupController implements PopupTopicListener {
    /**
     * This stays null when no RTOT_POPUP topic exists, which makes showPopup return early.
     */
    private String popupTopicId;
    private ConfigState configState;
    private TopicManager topicManager;
    /**
     * This flag is read only in onTrigger, so a direct call to showPopup ignores it.
     */
    private boolean enabled = true;

    @Override
    protected void onDestroy() {
        SessionTimerComponent sessionTimerComponent = getModule(SessionTimerComponent.class);
        if (sessionTimerComponent != null) {
            sessionTimerComponent.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onReady() {
        SessionTimerComponent sessionTimerComponent = getModule(SessionTimerComponent.class);
        if (sessionTimerComponent != null) {
            sessionTimerComponent.addListener(this);
        }

        // When several RTOT_POPUP topics exist, only the first is used.
        List<Topic> topics = topicManager.getTopicsByType(TopicType2.RTOT_POPUP);
        if (topics.size() > 0) {
            popupTopicId = topics.get(0).getTopicId();
            AbstractTopicConfigService topicConfigService = getModule(AbstractTopicConfigService.class);
            if (topicConfigService != null) {
                // Preloading asks for the topic's config ahead of time, so getTopicConfig can find
                // it when showPopup runs.
                topicConfigService.addTopicsToPreload(Collections.singletonList(popupTopicId));
            }
        }
    }

    @Override
    protected boolean onInit() {
        configState = getModule(ConfigState.class);
        if (configState == null) {
            return false;
        }

        topicManager = getService(TopicManager.class);
        if (topicManager == null) {
            return false;
        }

        return true;
    }

    @Override
    public void showPopup() {
        // The flag is persisted in ConfigState, so after one display the popup is never shown
        // again.
        if (configState.isRtotShown()) {
            return;
        }

        if (TextUtils.isEmpty(popupTopicId)) {
            return;
        }

        AbstractTopicConfigService topicConfigService = getModule(AbstractTopicConfigService.class);
        TopicConfig topicConfig = null;
        if (topicConfigService != null) {
            topicConfig = topicConfigService.getTopicConfig(popupTopicId);
        }

        String startDate = "";
        String endDate = "";
        if (topicConfig != null) {
            startDate = topicConfig.getString(context, "start_time", "");
            endDate = topicConfig.getString(context, "end_time", "");
        }

        // check time sections.
        if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate) &&
                !TimeUtils.isInTimeSection(startDate, endDate)) {
            // The window only applies when both start_time and end_time are non-empty. If either
            // is missing, the popup is not time-limited.
            return;
        }

        String body = "";
        if (topicConfig != null) {
            body = topicConfig.getString(context, "body", "");
        }

        // An empty body leaves the shown flag unset, so a later trigger tries again.
        if (TextUtils.isEmpty(body)) {
            return;
        }

        TestAlertActivity.start(context, getName().getName(), popupTopicId);
        // The flag is saved only after the activity has been started.
        ConfigState.ConfigEditor editor = configState.edit();
        editor.setRtotShown(true);
        editor.apply();

        // Logging runs through TaskExecutor, so it happens off the calling thread.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                EventLogComponent eventLogComponent = getModule(EventLogComponent.class);
                if (eventLogComponent != null) {
                    eventLogComponent.logEvent(AutopilotEvent.newBuilder(popupTopicId, "show").build());
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onTrigger() {
        if (enabled) {
            showPopup();
        }
    }
}
