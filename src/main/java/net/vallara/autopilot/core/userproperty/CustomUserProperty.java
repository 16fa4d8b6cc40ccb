/*
 * Holds a JSON object of custom user property values together with a version counter. The with*
 * methods return the same instance when the value is unchanged. Otherwise they return a deep copy
 * with the field set and the version raised by one. Because equals and hashCode look only at the
 * version, a caller detects a change by comparing the result with the original. toString and
 * fromJson round-trip the pair under KEY_VERSION and KEY_USER_PROPERTY. loadFromPrefs instead
 * reads separate keys from a separate preferences file.
 */
package net.vallara.autopilot.core.userproperty;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.JsonHelper;

/**
 * Class representing custom user properties
 */
public final class CustomUserProperty {

    private JsonObject userProperty;
    private int version;

    private CustomUserProperty(JsonObject userProperty, int version) {
        this.userProperty = userProperty;
        this.version = version;
    }

    /**
     * restore user properties from preference
     */
    public static CustomUserProperty loadFromPrefs(Context context) {
        // The preferences file and keys here differ from the KEY_* names that toString and
        // fromJson use.
        SharedPreferences prefs = context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE);

        int version = prefs.getInt("config.audience_property_version", 0);
        String oldData = prefs.getString("config.audience_property", "");

        JsonObject data = null;
        // An empty or absent string is never handed to the parser and goes straight to the
        // empty-object fallback below.
        if (!TextUtils.isEmpty(oldData)) {
            data = JsonHelper.parseJsonObject(oldData);
        }

        // A missing, unparsable or non-object value falls back to an empty property, while the
        // stored version is kept (default 0).
        if (data == null || !data.isJsonObject()) {
            data = new JsonObject();
        }

        return new CustomUserProperty(data, version);
    }

    private CustomUserProperty copy() {
        // The deep copy keeps the addProperty in the with* methods from changing the object held
        // by this instance.
        return new CustomUserProperty(getUserProperty().deepCopy(), version);
    }

    /**
     * get user property version
     */
    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o instanceof CustomUserProperty) {
            CustomUserProperty other = (CustomUserProperty) o;
            // Only versions are compared: two instances with different contents but the same
            // version count as equal.
            return version == other.version;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return version;
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        json.addProperty("KEY_VERSION", version);
        json.add("KEY_USER_PROPERTY", userProperty);

        return json.toString();
    }

    static CustomUserProperty fromJson(String string) {
        JsonObject json = JsonHelper.parseJsonObject(string);

        Integer version = JsonHelper.getInt(json, "KEY_VERSION");
        JsonObject userProperty = JsonHelper.getJsonObject(json, "KEY_USER_PROPERTY");

        // A missing version becomes 0 and a missing property object becomes an empty one.
        version = version != null ? version : 0;
        userProperty = userProperty != null ? userProperty : new JsonObject();

        return new CustomUserProperty(userProperty, version);
    }

    /**
     * get user properties
     */
    public JsonObject getUserProperty() {
        return userProperty;
    }

    @SuppressWarnings("SameParameterValue")
    CustomUserProperty withString(String name, String value) {
        String old = JsonHelper.getString(userProperty, name);
        // TextUtils.equals also treats two nulls as equal. For example, if "gold" is stored and
        // "gold" is set, this is returned with its version unchanged. Setting "silver" returns a
        // copy whose version is one higher.
        if (TextUtils.equals(old, value))
            return this;

        CustomUserProperty updated = copy();
        updated.userProperty.addProperty(name, value);
        ++updated.version;

        return updated;
    }

    CustomUserProperty withBoolean(String name, boolean value) {
        Boolean old = JsonHelper.getBoolean(userProperty, name);
        // When the helper finds no stored boolean (null), the value is always written and the
        // version raised.
        if (old != null && value == old) {
            return this;
        }

        CustomUserProperty updated = copy();
        updated.userProperty.addProperty(name, value);
        ++updated.version;

        return updated;
    }

    @SuppressWarnings("SameParameterValue")
    CustomUserProperty withNumber(String name, double value) {
        Double old = JsonHelper.getDouble(userProperty, name);
        // The comparison is exact double equality, so 3.0 against a stored 3.0 returns this
        // unchanged.
        if (old != null && value == old) {
            return this;
        }

        CustomUserProperty updated = copy();
        updated.userProperty.addProperty(name, Double.valueOf(value));
        ++updated.version;

        return updated;
    }

    @SuppressWarnings("SameParameterValue")
    CustomUserProperty withInt(String name, int value) {
        // When no stored int is found (null), the value is always written and the version raised.
        Integer old = JsonHelper.getInt(userProperty, name);
        if (old != null && value == old) {
            return this;
        }

        CustomUserProperty updated = copy();
        updated.userProperty.addProperty(name, Integer.valueOf(value));
        ++updated.version;

        return updated;
    }

}
