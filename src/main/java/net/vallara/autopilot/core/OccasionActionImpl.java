/*
 * Parcelable value holding one occasion action: a type code, an id, a key and a numeric value.
 * Within this class, instances are built only from a Parcel through CREATOR. writeToParcel writes
 * the four fields in the same order that the private constructor reads them back, so the two must
 * change together.
 */
package net.vallara.autopilot.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

import sdk.core.api.OccasionAction;

public final class OccasionActionImpl implements Parcelable, OccasionAction {
    private int occasionType;
    private String actionId;
    private String actionKey;
    private double value;


    @Override
    public String getActionKey() {
        return actionKey;
    }

    @Override
    public int getOccasionType() {
        return occasionType;
    }

    @Override
    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        Map<String, Object> stringObjectMap = new LinkedHashMap<>();
        // Type code 2 prints as background; any other code, such as 0 or 1, prints as in_app.
        stringObjectMap.put("OccasionType", occasionType == 2 ? "background"
                : "in_app");
        stringObjectMap.put("ActionId", actionId);
        stringObjectMap.put("ActionKey", actionKey);
        stringObjectMap.put("Value", value);
        return stringObjectMap.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(occasionType);
        dest.writeString(actionId);
        dest.writeString(actionKey);
        dest.writeDouble(value);
    }

    public static final Creator<OccasionActionImpl> CREATOR = new Creator<OccasionActionImpl>() {
        @Override
        public OccasionActionImpl createFromParcel(Parcel source) {
            return new OccasionActionImpl(source);
        }

        @Override
        public OccasionActionImpl[] newArray(int size) {
            return new OccasionActionImpl[size];
        }
    };

    /**
     * Reads must follow writeToParcel exactly: int, string, string, double. A different order
     * would misread every later field.
     */
    private OccasionActionImpl(Parcel parcel) {
        occasionType = parcel.readInt();
        actionId = parcel.readString();
        actionKey = parcel.readString();
        value = parcel.readDouble();
    }
}
