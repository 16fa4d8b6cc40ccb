/*
 * Decides whether an app event or a topic event may be logged, using EventSettings kept in memory
 * and persisted as a string in ConfigState. The settings load lazily from ConfigState on first
 * use. onUpdate stores remote settings only when none exist yet, so the first settings saved are
 * the ones that stay. onInit turns an older boolean preference into settings with empty event
 * lists.
 */
package net.vallara.autopilot.core.sampling;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.sync.config.EventSettings;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;

public final class SampleManagerImpl extends SampleManager implements ConfigListener {
    private EventSettings sampleConfig;
    private ConfigState configState;

    /**
     * When fromJson returns null, the load is tried again on every call.
     */
    private EventSettings getSampleConfig() {
        if (sampleConfig == null) {
            sampleConfig = EventSettings.fromJson(configState.getEventsSampleStatus());
        }
        return sampleConfig;
    }

    @Override
    protected boolean onInit() {
        configState = getModule(ConfigState.class);
        if (configState == null) {
            return false;
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE);

        // The old key is removed after conversion, so this runs at most once.
        // "prefs_key_sample_random" is written as "0" for a sample user and "1" otherwise.
        if (sharedPreferences.contains("prefs_key_is_sample_user")) {
            final boolean isSampleUser = sharedPreferences.getBoolean("prefs_key_is_sample_user", false);

            // generate new sample settings
            EventSettings settings = new EventSettings(new ArrayList<SampledEvent>(), new ArrayList<TopicEventConfig>(), isSampleUser);

            saveSampleConfig(settings);
            sharedPreferences.edit()
                    .remove("prefs_key_is_sample_user")
                    .putString("prefs_key_sample_random", isSampleUser ? "0" : "1").apply();
        }

        return true;
    }

    @Override
    public boolean hasSampleConfig() {
        return getSampleConfig() != null;
    }

    @Override
    public boolean isDefaultAllowed() {
        final EventSettings sampleConfig = getSampleConfig();
        return (sampleConfig == null) || sampleConfig.isSampleEventDefault();
    }

    @Override
    public boolean isEventAllowed(String eventName) {
        // An empty name is refused even when no settings exist.
        if (TextUtils.isEmpty(eventName)) {
            return false;
        }

        EventSettings sampleConfig = getSampleConfig();
        // With no settings, every non-empty event is allowed.
        if (sampleConfig == null) {
            return true;
        }

        SampledEvent status = sampleConfig.getAppEvents().get(eventName);
        // An event with no entry falls back to the default flag; otherwise its own flag decides.
        return status == null ? sampleConfig.isSampleEventDefault() : status.isSampled();
    }

    @Override
    public boolean isTopicEventAllowed(String topicId, String eventName) {
        if (TextUtils.isEmpty(topicId) || TextUtils.isEmpty(eventName)) {
            return false;
        }

        EventSettings sampleConfig = getSampleConfig();
        if (sampleConfig == null) {
            return true;
        }

        // The lookup runs in order: a missing topic uses the default, an unlisted event within the
        // topic uses the default, and otherwise the event's own flag decides.
        TopicEventConfig status = sampleConfig.getTopicEvents().get(topicId);
        if (status == null) {
            return sampleConfig.isSampleEventDefault();
        }

        Boolean eventSampled = status.isEventSampled(eventName);
        if (eventSampled == null) {
            return sampleConfig.isSampleEventDefault();
        }

        return eventSampled;
    }

    @Override
    public void onUpdate(RemoteConfig remoteConfig) {
        EventSettings settings = remoteConfig.getEventSettings();
        if (settings == null) {
            return;
        }

        // Once any settings exist, including those from the onInit conversion, later remote
        // settings are ignored.
        if (hasSampleConfig()) {
            return;
        }

        saveSampleConfig(settings);
    }

    /**
     * Memory and storage are updated together. The stored toString form is what getSampleConfig
     * reads back through fromJson.
     */
    private void saveSampleConfig(EventSettings settings) {
        sampleConfig = settings;
        ConfigState.ConfigEditor editor = configState.edit();
        editor.setEventsSampleStatus(settings.toString());
        editor.apply();
    }
}
