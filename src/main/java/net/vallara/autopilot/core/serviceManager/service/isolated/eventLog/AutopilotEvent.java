/*
 * Carries one logged event, unchanged once built, between processes as a Parcelable. A Builder
 * fixes the topic id and event name when made and gathers the optional value, object id and
 * params; build passes them to the private constructor, and fromAction pre-fills a builder from an
 * occasion action. writeToParcel and the Parcel constructor handle the six fields in one fixed
 * order, so a field added or moved must change in both.
 */
package net.vallara.autopilot.core.serviceManager.service.isolated.eventLog;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import net.vallara.autopilot.core.OccasionActionImpl;

/**
 * Event as logged by a caller, before BaseEventLogger turns it into the stored AutopilotEventData. A
 * non-empty topic id makes it a topic event; a non-empty action occasion type an action event.
 */
public final class AutopilotEvent implements Parcelable {
    private final String topicId;
    private final String eventName;
    private final String objectId;
    private final String actionOccasionType;
    private final Double value;
    private final Map<String, String> params;

    private AutopilotEvent(Builder builder) {
        this.topicId = builder.topicId;
        this.eventName = builder.eventName;
        this.objectId = builder.objectId;
        this.actionOccasionType = builder.actionOccasionType;
        this.value = builder.value;
        // The event takes the builder's params map itself, not a copy, so both share one map.
        this.params = builder.params;
    }

    private AutopilotEvent(Parcel parcel) {
        topicId = parcel.readString();
        eventName = parcel.readString();
        objectId = parcel.readString();
        actionOccasionType = parcel.readString();
        // readValue pairs with writeValue below and gives back null when no value was set.
        value = (Double) parcel.readValue(Double.class.getClassLoader());
        // A fresh map is filled by readMap, so an unparceled event's params are non-null too.
        params = new HashMap<>();
        parcel.readMap(params, String.class.getClassLoader());
    }

    public static Builder newBuilder(String eventName) {
        // With a null topic id, the event is not a topic event.
        return new Builder(null, eventName);
    }

    public static Builder newBuilder(String topicId, String eventName) {
        return new Builder(topicId, eventName);
    }

    /**
     * The action key becomes the event name and the action value its value. Occasion type 2 is
     * "background", every other type "in_app", as OccasionActionImpl prints them.
     */
    public static Builder fromAction(OccasionActionImpl action) {
        Builder builder = new Builder(null, action.getActionKey());
        builder.setValue(action.getValue());
        // No topic id is set, so this is an action event; for example an action of occasion type 1
        // and value 0.5 gives an "in_app" event with value 0.5.
        builder.actionOccasionType = action.getOccasionType() == 2 ? "background" : "in_app";
        return builder;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getActionOccasionType() {
        return actionOccasionType;
    }

    public Double getValue() {
        return value;
    }

    /**
     * Never null.
     */
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topicId);
        dest.writeString(eventName);
        dest.writeString(objectId);
        dest.writeString(actionOccasionType);
        // writeValue, unlike writeDouble, keeps a null value across the parcel.
        dest.writeValue(value);
        dest.writeMap(params);
    }

    /**
     * Android uses this creator to rebuild events from a parcel through the Parcel constructor.
     */
    public static final Creator<AutopilotEvent> CREATOR = new Creator<AutopilotEvent>() {
        @Override
        public AutopilotEvent createFromParcel(Parcel source) {
            return new AutopilotEvent(source);
        }

        @Override
        public AutopilotEvent[] newArray(int size) {
            return new AutopilotEvent[size];
        }
    };

    public static final class Builder {
        private final String topicId;
        private final String eventName;
        private String objectId;
        private String actionOccasionType;
        private Double value;
        /**
         * Starts empty and is never replaced, so every built event gets a non-null map; putParam
         * with a name already present overwrites its value.
         */
        private final Map<String, String> params = new HashMap<>();

        private Builder(String topicId, String eventName) {
            this.topicId = topicId;
            this.eventName = eventName;
        }

        public Builder setValue(Double value) {
            this.value = value;
            return this;
        }

        /**
         * The object id of an objects-topic event.
         */
        public Builder setExtraData(String objectId) {
            this.objectId = objectId;
            return this;
        }

        /**
         * A parameter of a topic event, named in its topic's source.
         */
        public Builder putParam(String name, String value) {
            this.params.put(name, value);
            return this;
        }

        public AutopilotEvent build() {
            return new AutopilotEvent(this);
        }
    }
}
