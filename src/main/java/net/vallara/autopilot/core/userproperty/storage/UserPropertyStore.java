/*
 * Owns the user-property preferences file and hands out editors for it. initialize must run first:
 * it creates the SharedPrefsUserProperties reader, loads the custom property metas from a string
 * set, and moves a legacy single-JSON entry into separate per-key preferences. Writes go through
 * Editor objects, which stage values in memory and write them in one batch on save. The editor
 * skips unchanged values and bumps a report version when the customer user id changes. The reader
 * and every editor use the same preferences file, so the reader sees what editors have saved.
 */
package net.vallara.autopilot.core.userproperty.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.userproperty.UserPropertyMeta;

public final class UserPropertyStore extends AbstractUserPropertyStore {

    private List<UserPropertyMeta> customMetas;
    private SharedPrefsUserProperties properties;

    /**
     * Every read and write in this class opens this one private preferences name, so the
     * migration, the reader, the editors and the metas all share one file.
     */
    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("PREFS_AUTO_PILOT_USER_PROPERTY", Context.MODE_PRIVATE);
    }

    private List<UserPropertyMeta> loadCustomMetas() {
        List<UserPropertyMeta> customMetas = new ArrayList<>();
        // Each stored string is parsed as JSON and turned into one meta, and an absent set reads
        // as empty. The stored set has no order, so the list order need not match the order last
        // saved.
        for (String meta : getPreferences(context).getStringSet("prefs_key_custom_user_property_metas", Collections.<String>emptySet())) {
            customMetas.add(UserPropertyMeta.fromJson(JsonHelper.parseJsonObject(meta)));
        }
        return customMetas;
    }

    private void saveCustomMetas() {
        // Metas are stored as their toString forms in a set, so two metas with identical strings
        // are saved only once.
        Set<String> customMetaStrings = new HashSet<>();
        for (UserPropertyMeta meta : customMetas) {
            customMetaStrings.add(meta.toString());
        }
        // apply writes to disk asynchronously; the in-memory customMetas list is already the new
        // one at this point.
        getPreferences(context).edit().putStringSet("prefs_key_custom_user_property_metas", customMetaStrings).apply();
    }

    /**
     * Legacy key holding all properties as one JSON string; its values are moved
     * into separate preference entries on initialization and the key is removed.
     */
    private static final String PREFS_KEY_USER_PROPERTY = "prefs_key_user_property";

    @Override
    protected boolean initialize() {
        properties = new SharedPrefsUserProperties(context, getPreferences(context));
        customMetas = loadCustomMetas();

        // The migration runs only while the legacy key exists. Once the key is removed, later
        // calls to initialize skip this block.
        if (getPreferences(context).contains(PREFS_KEY_USER_PROPERTY)) {
            String userPropertiesString = getPreferences(context).getString(PREFS_KEY_USER_PROPERTY, "");
            JsonObject props = JsonHelper.parseJsonObject(userPropertiesString);
            // If parseJsonObject yields null, nothing is copied and the legacy key stays in place,
            // so the migration is tried again on the next initialize.
            if (props != null) {
                SharedPreferences.Editor editor = getPreferences(context).edit();
                // Only the keys listed below are copied, each with the type its getter reads. Any
                // other key in the blob is lost when the blob is removed.
                for (String key: props.keySet()) {
                    switch (key) {
                        case "KEY_DEVICE_ID":
                        case "KEY_BUNDLE_ID":
                        case "KEY_PLATFORM":
                        case "KEY_CUSTOMER_USER_ID":
                        case "KEY_OS_VERSION":
                        case "KEY_APP_VERSION":
                        case "KEY_DEVICE_BRAND":
                        case "KEY_DEVICE_MODEL":
                        case "KEY_SDK_VERSION":
                        case "KEY_JSON_ID":
                        case "KEY_ADVERTISING_ID":
                        case "KEY_LANGUAGE":
                        case "KEY_LOCALE_COUNTRY":
                        case "KEY_SIM_COUNTRY":
                        case "KEY_CUSTOM_USER_PROPERTY":
                        case "KEY_INSTALL_APP_VERSION":
                            String s = JsonHelper.getString(props, key);
                            // Empty strings are not copied, which leaves the preference absent so
                            // its getter falls back to its default.
                            if (!TextUtils.isEmpty(s)) {
                                editor.putString(key, s);
                            }
                            break;
                        case "KEY_IS_UPGRADE_FROM_APP_VERSION_WITH_OUT_AUTOPILOT":
                        case "KEY_NEW_INITIAL_USER":
                        case "KEY_NEW_INITIAL_USER_OBJECTS":
                            Boolean b = JsonHelper.getBoolean(props, key);
                            // A null result from JsonHelper is skipped, and the same applies to
                            // the int and long cases below.
                            if (b != null) {
                                editor.putBoolean(key, b);
                            }
                            break;
                        case "KEY_GDPR_CONSENT_STATUS":
                        case "KEY_AUTOPILOT_ID":
                        case "KEY_AP_SEGMENT":
                            Integer i = JsonHelper.getInt(props, key);
                            if (i != null) {
                                editor.putInt(key, i);
                            }
                            break;
                        case "KEY_TIMEZONE":
                            Long l = JsonHelper.getLong(props, key);
                            if (l != null) {
                                editor.putLong(key, l);
                            }
                            break;
                    }
                }
                // The copied values and the removal of the legacy key go out in the same editor
                // apply, so the blob is deleted in the same batch that writes its values.
                editor.remove(PREFS_KEY_USER_PROPERTY).apply();
            }
        }

        return true;
    }

    @Override
    public boolean isFirstLaunch() {
        // Returns true until a save or the migration has stored KEY_PLATFORM. No other key is
        // checked.
        return !getPreferences(context).contains("KEY_PLATFORM");
    }

    /**
     * @return The object that you should call to update user properties
     */
    @Override
    public UserPropertyBuilder createEditor() {
        // Each call returns a new editor with an empty pending map. Values staged in one editor
        // are not seen by other editors until it saves.
        return new Editor(context, properties, getPreferences(context));
    }

    @Override
    public List<UserPropertyMeta> getCustomMetas() {
        // Returns the stored list itself, not a copy. A caller that changes it alters the
        // in-memory metas without saving them; setCustomMetas is the call that persists.
        return customMetas;
    }

    @Override
    public void setCustomMetas(List<UserPropertyMeta> customMetas) {
        // The argument is copied, so later changes to the caller's list are not seen. A null
        // argument makes the ArrayList constructor throw NullPointerException.
        this.customMetas = new ArrayList<>(customMetas);
        saveCustomMetas();
    }

    @Override
    public SharedPrefsUserProperties getProperties() {
        return properties;
    }

    /**
     * Stages property values in the pending map, keyed by preference key, and nothing reaches the
     * preferences until save. A second setter call for the same key replaces the earlier staged
     * value.
     */
    static final class Editor implements UserPropertyBuilder {

        private final HashMap<String, Object> pending;
        private final SharedPrefsUserProperties properties;
        private final SharedPreferences preferences;
        Context context;

        Editor(Context context, SharedPrefsUserProperties properties, SharedPreferences preferences) {
            this.context = context;
            this.properties = properties;
            this.preferences = preferences;
            this.pending = new HashMap<>();
        }

        private boolean hasKey(String key) {
            return properties.containsKey(key);
        }

        @Override
        public UserPropertyBuilder setDeviceId(String deviceId) {
            // Device id is write-once. If the preference already exists, the new value is ignored;
            // this is checked against saved state when the setter runs, not at save.
            if (hasKey("KEY_DEVICE_ID")) {
                return this;
            } else {
                pending.put("KEY_DEVICE_ID", deviceId);
                return this;
            }
        }

        @Override
        public UserPropertyBuilder setCustomerUserId(String customerUserId) {
            // Uses the same write-once rule as device id, so a customer user id can only be staged
            // while none is stored.
            if (!hasKey("KEY_CUSTOMER_USER_ID")) {
                pending.put("KEY_CUSTOMER_USER_ID", customerUserId);
            }
            return this;
        }

        @Override
        public UserPropertyBuilder setApUid(String apUid) {
            // Unlike the other setters, this one also writes the UID to UserIdStore at once,
            // whether or not save is ever called.
            pending.put("KEY_AP_UID", apUid);
            UserIdStore.saveApUid(context, apUid);
            return this;
        }

        @Override
        public UserPropertyBuilder setAutopilotId(int autopilotId) {
            pending.put("KEY_AUTOPILOT_ID", autopilotId);
            return this;
        }

        @Override
        public UserPropertyBuilder setBundleId(String bundleId) {
            pending.put("KEY_BUNDLE_ID", bundleId);
            return this;
        }

        @Override
        public UserPropertyBuilder setAppVersion(String appVersion) {
            pending.put("KEY_APP_VERSION", appVersion);
            return this;
        }

        @Override
        public UserPropertyBuilder setOsVersion(String osVersion) {
            pending.put("KEY_OS_VERSION", osVersion);
            return this;
        }

        @Override
        public UserPropertyBuilder setPlatform(String platform) {
            pending.put("KEY_PLATFORM", platform);
            return this;
        }

        @Override
        public UserPropertyBuilder setDeviceBrand(String deviceBrand) {
            pending.put("KEY_DEVICE_BRAND", deviceBrand);
            return this;
        }

        @Override
        public UserPropertyBuilder setLanguage(String language) {
            pending.put("KEY_LANGUAGE", language);
            return this;
        }

        @Override
        public UserPropertyBuilder setSimCountry(String simCountry) {
            pending.put("KEY_SIM_COUNTRY", simCountry);
            return this;
        }

        @Override
        public UserPropertyBuilder setLocaleCountry(String localeCountry) {
            pending.put("KEY_LOCALE_COUNTRY", localeCountry);
            return this;
        }

        @Override
        public UserPropertyBuilder setClientDeviceId(String clientDeviceId) {
            // Client device id is write-once, like device id.
            if (hasKey("KEY_CLIENT_DEVICE_ID")) {
                return this;
            } else {
                pending.put("KEY_CLIENT_DEVICE_ID", clientDeviceId);
                return this;
            }
        }

        @Override
        public UserPropertyBuilder setSdkVersion(String sdkVersion) {
            pending.put("KEY_SDK_VERSION", sdkVersion);
            return this;
        }

        @Override
        public UserPropertyBuilder setJsonId(String jsonId) {
            pending.put("KEY_JSON_ID", jsonId);
            return this;
        }

        @Override
        public UserPropertyBuilder setDeviceModel(String deviceModel) {
            pending.put("KEY_DEVICE_MODEL", deviceModel);
            return this;
        }

        @Override
        public UserPropertyBuilder setAdvertisingId(String advertisingId) {
            pending.put("KEY_ADVERTISING_ID", advertisingId);
            return this;
        }

        @Override
        public UserPropertyBuilder setApSegment(int index) {
            // The segment is write-once. Once stored, later indices are ignored.
            if (!hasKey("KEY_AP_SEGMENT")) {
                pending.put("KEY_AP_SEGMENT", index);
            }
            return this;
        }

        @Override
        public UserPropertyBuilder setUpgradeFromAppVersion(boolean upgradeFromAppVersion) {
            // Write-once: the first saved value stays, even if a later launch passes a different
            // flag.
            if (!hasKey("KEY_IS_UPGRADE_FROM_APP_VERSION_WITH_OUT_AUTOPILOT")) {
                pending.put("KEY_IS_UPGRADE_FROM_APP_VERSION_WITH_OUT_AUTOPILOT", upgradeFromAppVersion);
            }
            return this;
        }

        @Override
        public UserPropertyBuilder setScreenWidth(int screenWidth) {
            pending.put("KEY_SCREEN_WIDTH", screenWidth);
            return this;
        }

        @Override
        public UserPropertyBuilder setScreenHeight(int screenHeight) {
            pending.put("KEY_SCREEN_HEIGHT", screenHeight);
            return this;
        }

        @Override
        public UserPropertyBuilder setGdprConsentStatus(int status) {
            pending.put("KEY_GDPR_CONSENT_STATUS", status);
            return this;
        }

        @Override
        public UserPropertyBuilder setTimezone(long timezone) {
            pending.put("KEY_TIMEZONE", timezone);
            return this;
        }

        /**
         * Commit all changes to disk
         */
        @Override
        public void save() {
            // Every write and removal goes into this one SharedPreferences.Editor and is applied
            // together at the end.
            SharedPreferences.Editor prefsEditor = preferences.edit();
            boolean customerUserIdChanged = false;
            for (Map.Entry<String, Object> entry : pending.entrySet()) {
                String key = entry.getKey();
                Object o = entry.getValue();
                // A staged null removes the key, so passing null to a string setter clears that
                // property. For write-once keys this can happen only while the key is still
                // absent.
                if (o == null) {
                    prefsEditor.remove(key);
                    continue;
                }
                // The key selects the unboxing cast. Each setter stages the boxed type that
                // matches its key's case here, and keys outside these cases are ignored.
                switch (key) {
                    case "KEY_DEVICE_ID":
                    case "KEY_CLIENT_DEVICE_ID":
                    case "KEY_AP_UID":
                    case "KEY_BUNDLE_ID":
                    case "KEY_PLATFORM":
                    case "KEY_OS_VERSION":
                    case "KEY_APP_VERSION":
                    case "KEY_DEVICE_BRAND":
                    case "KEY_DEVICE_MODEL":
                    case "KEY_SDK_VERSION":
                    case "KEY_JSON_ID":
                    case "KEY_ADVERTISING_ID":
                    case "KEY_LANGUAGE":
                    case "KEY_LOCALE_COUNTRY":
                    case "KEY_SIM_COUNTRY":
                    case "KEY_ACCOUNT_ID":
                        putStringIfChanged(prefsEditor, key, (String) o);
                        break;

                    case "KEY_CUSTOMER_USER_ID":
                        // Only a real change sets the flag, and that includes the first time an id
                        // is stored.
                        if (putStringIfChanged(prefsEditor, key, (String) o)) {
                            customerUserIdChanged = true;
                        }
                        break;

                    case "KEY_AUTOPILOT_ID":
                    case "KEY_AP_SEGMENT":
                    case "KEY_GDPR_CONSENT_STATUS":
                    case "KEY_SCREEN_WIDTH":
                    case "KEY_SCREEN_HEIGHT":
                        putIntIfChanged(prefsEditor, key, (int) o);
                        break;

                    case "KEY_TIMEZONE":
                        putLongIfChanged(prefsEditor, key, (long) o);
                        break;

                    case "KEY_IS_UPGRADE_FROM_APP_VERSION_WITH_OUT_AUTOPILOT":
                    case "KEY_NEW_INITIAL_USER":
                    case "KEY_NEW_INITIAL_USER_OBJECTS":
                        putBooleanIfChanged(prefsEditor, key, (boolean) o);
                        break;
                }
            }
            // Bumps the report version from its saved value. A stored 3 becomes 4, and an absent
            // version reads as 0 and becomes 1, so the write always happens.
            if (customerUserIdChanged) {
                putIntIfChanged(prefsEditor,
                        "KEY_VERSION_OF_SHARED_REAL_TIME_REPORT_PROPERTY",
                        properties.getReportVersion() + 1);
            }
            prefsEditor.apply();
        }

        // return true if changed
        private boolean putStringIfChanged(SharedPreferences.Editor editor, String key, String value) {
            // The write is skipped only when the key already exists and holds an equal value;
            // TextUtils.equals treats two nulls as equal. A missing key is always written, even
            // with "", so hasKey is true afterwards. The comparison reads saved values, not other
            // entries pending in this editor.
            if (hasKey(key) && TextUtils.equals(value, properties.readString(key))) {
                return false;
            }
            editor.putString(key, value);
            return true;
        }

        private boolean putIntIfChanged(SharedPreferences.Editor editor, String key, int value) {
            // Uses the same rule for ints. With the key absent, 0 is still written even though
            // getIntWithDefault would already read 0, which matters for the write-once hasKey
            // checks.
            if (hasKey(key) && properties.getIntWithDefault(key) == value) {
                return false;
            }
            editor.putInt(key, value);
            return true;
        }

        private boolean putLongIfChanged(SharedPreferences.Editor editor, String key, long value) {
            // Uses the same rule for longs. An absent key is always written.
            if (hasKey(key) && properties.getLongWithDefault(key) == value) {
                return false;
            }
            editor.putLong(key, value);
            return true;
        }

        private boolean putBooleanIfChanged(SharedPreferences.Editor editor, String key, boolean value) {
            // The hasKey check means storing false for an absent key still writes, even though
            // getBooleanWithDefault would already read false.
            if (hasKey(key) && properties.getBooleanWithDefault(key) == value) {
                return false;
            }
            editor.putBoolean(key, value);
            return true;
        }
    }

}
