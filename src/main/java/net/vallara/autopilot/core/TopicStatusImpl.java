/*
 * Parcelable status for a topic holding two flags, stored as the ints 1 or 0 rather than as
 * booleans. The public constructor maps booleans to those ints, and toString prints the raw ints.
 * writeToParcel and the private Parcel constructor move the two ints in the same order.
 */
package net.vallara.autopilot.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

import sdk.core.api.TopicStatus;

public class TopicStatusImpl implements Parcelable, TopicStatus {
    private final int hasGotVariation;
    private final int isRemoteConfig;

    // A default instance is built during class initialization but not kept.
    static {
        new TopicStatusImpl(false, true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        Map<String, Object> stringObjectMap = new LinkedHashMap<>();
        stringObjectMap.put("hasGotVariation", hasGotVariation);
        stringObjectMap.put("isRemoteConfig", isRemoteConfig);
        return stringObjectMap.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hasGotVariation);
        dest.writeInt(isRemoteConfig);
    }

    public TopicStatusImpl(boolean hasGotVariation, boolean isRemoteConfig) {
        // True becomes 1 and false becomes 0, so new TopicStatusImpl(false, true) stores 0 and 1.
        this.hasGotVariation = hasGotVariation ? 1 : 0;
        this.isRemoteConfig = isRemoteConfig ? 1 : 0;
    }

    /**
     * Reads the ints back as written, hasGotVariation first, without mapping them to 0 or 1 again.
     */
    private TopicStatusImpl(Parcel parcel) {
        hasGotVariation = parcel.readInt();
        isRemoteConfig = parcel.readInt();
    }

    public static final Creator<TopicStatusImpl> CREATOR = new Creator<TopicStatusImpl>() {
        @Override
        public TopicStatusImpl createFromParcel(Parcel source) {
            return new TopicStatusImpl(source);
        }

        @Override
        public TopicStatusImpl[] newArray(int size) {
            return new TopicStatusImpl[size];
        }
    };
}
