package net.vallara.autopilot.core.sampling;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.JsonHelper;

/**
 * Immutable pair of an event name and its sampled flag.
 */
public final class SampledEvent {
    private final String eventName;
    private final boolean sampled;

    public SampledEvent(String eventName, boolean sampled) {
        this.eventName = eventName;
        this.sampled = sampled;
    }

    /**
     * Returns null when "event_name" is empty or "isSampleEvent" is absent. The keys match
     * toString, so its output parses back.
     */
    public static SampledEvent fromJson(String jsonString) {
        JsonObject data = JsonHelper.parseJsonObject(jsonString);
        String eventName = JsonHelper.getString(data, "event_name");
        Boolean eventStatus = JsonHelper.getBoolean(data, "isSampleEvent");

        if (TextUtils.isEmpty(eventName) || eventStatus == null) {
            return null;
        }

        return new SampledEvent(eventName, eventStatus);
    }

    /**
     * Is the event sampled, specifically in or not.
     *
     * @return Whether it is in this user's sampling files.
     */
    public boolean isSampled() {
        return sampled;
    }

    @Override
    public String toString() {
        JsonObject data = new JsonObject();
        data.addProperty("event_name", eventName);
        data.addProperty("isSampleEvent", sampled);
        return data.toString();
    }

    /**
     * If this is the instance of an app event, the name of the event.
     *
     * @return The event name.
     */
    public String getEventName() {
        return eventName;
    }
}
