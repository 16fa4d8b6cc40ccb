/*
 * Keeps user properties in one SharedPreferences file per module. onInit binds a reader to that
 * file, and it must run before getReader or openEditor can return a usable reader. setMetas fills
 * the field definitions that the editor's typed setters check against. The editor holds changes in
 * its own map and writes nothing until apply. apply then writes only keys that are absent or
 * differ from what the reader sees.
 */
package net.vallara.autopilot.core.userproperty;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.utils.AssertionReporter;

public final class SharedPrefsUserPropertyManager extends UserPropertyManager {

    private SharedPrefsUserPropertyReader reader;
    /**
     * Keyed by field name and shared by reference with every editor, so a later setMetas call is
     * also seen by editors that are already open.
     */
    private Map<String, UserPropertyMeta> metas = new HashMap<>();

    SharedPreferences getPrefs(Context context) {
        // The empty module name uses the base file name. Any other name is appended after an
        // underscore, so each module gets its own file.
        String prefsName =
                getName().equals(ModuleName.EMPTY) ? "PREFS_AUTO_PILOT_USER_PROPERTY" :
                        "PREFS_AUTO_PILOT_USER_PROPERTY_" + getName().getName();
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @Override
    protected boolean onInit() {
        // The reader reads the same file that editors later write, so applied edits show up
        // through getReader.
        reader = new SharedPrefsUserPropertyReader(getPrefs(context));
        return true;
    }

    @Override
    public UserPropertyEditor openEditor() {
        // Each call builds a new editor with its own empty pending map. Editors opened separately
        // do not see each other's unapplied changes.
        return new SharedPrefsUserPropertyEditor(context, metas, reader, getPrefs(context));
    }

    @Override
    public boolean needsIsolatedInit() {
        // This stays true until an editor's markIsolatedInited has been applied.
        return !getPrefs(context).contains("KEY_ISOLATED_USER_PROPERTY_INITED");
    }

    @Override
    public SharedPrefsUserPropertyReader getReader() {
        return reader;
    }

    @Override
    public void setMetas(List<UserPropertyMeta> metaList) {
        // Clearing first makes the list a full replacement. If two metas share a field name, the
        // later one wins.
        metas.clear();

        for (UserPropertyMeta meta : metaList) {
            metas.put(meta.getFieldName(), meta);
        }
    }

    static final class SharedPrefsUserPropertyEditor implements UserPropertyEditor {

        private final Context appContext;
        private final Map<String, UserPropertyMeta> metas;
        private final SharedPrefsUserPropertyReader reader;
        private final SharedPreferences prefs;
        private final HashMap<String, Object> pendingValues;

        SharedPrefsUserPropertyEditor(Context context, Map<String, UserPropertyMeta> metas,
                                      SharedPrefsUserPropertyReader reader, SharedPreferences prefs) {
            // Only the application context is kept, and it is used for the assertion reports.
            this.appContext = context.getApplicationContext();
            this.metas = metas;
            this.reader = reader;
            this.prefs = prefs;
            // This holds values by preference key until apply. Setting a key again overwrites the
            // earlier pending value.
            this.pendingValues = new HashMap<>();
        }

        @Override
        public UserPropertyEditor setCustomUserProperty(CustomUserProperty customUserProperty) {
            // This replaces any pending custom property. Typed setters called later in the same
            // editor build on this value.
            putString("KEY_CUSTOM_USER_PROPERTY", customUserProperty.toString());
            return this;
        }

        private void putString(String key, String value) {
            pendingValues.put(key, value);
        }

        @Override
        public UserPropertyEditor setInstallAppVersion(String installAppVersion) {
            putString("KEY_INSTALL_APP_VERSION", installAppVersion);
            return this;
        }

        @Override
        public UserPropertyEditor setNewInitialUser(boolean forObjects) {
            String key = forObjects ? "KEY_NEW_INITIAL_USER_OBJECTS" :
                    "KEY_NEW_INITIAL_USER";
            // False is queued only when the key has never been written. Once recorded, this method
            // never changes it again.
            if (!isStored(key)) {
                putBoolean(key, false);
            }
            return this;
        }

        private boolean isStored(String key) {
            // The check goes to the stored file, not to pending values.
            return reader.hasKey(key);
        }

        private void putBoolean(String key, boolean value) {
            pendingValues.put(key, value);
        }

        @Override
        public UserPropertyEditor setAccountId(String accountId) {
            putString("KEY_ACCOUNT_ID", accountId);
            return this;
        }

        private boolean metasMissing() {
            // When there are no metas, the problem is reported and the calling setter returns
            // without queuing anything.
            if (metas == null) {
                AssertionReporter.reportAssertionWithHint(appContext, "UserPropertyEditor is called setAudienceProperty before setCustomUserPropertyMetas!");
                return true;
            }
            return false;
        }

        private void logInvalidValue(String name, String value) {
            AssertionReporter.reportAssertion(appContext, "setUserProperty error: value '" + value + "' is not found in user property '" + name + "'.");
        }

        private void logUnknownKey(String name) {
            AssertionReporter.reportAssertion(appContext, "setUserProperty error: user property '" + name + "' is not found.");
        }

        private void logTypeMismatch(String name, String audiencePropertyType, String valueType) {
            AssertionReporter.reportAssertion(appContext, "setUserProperty error: set user property '" + name + "' with a value of type " + valueType + ", but the type of the user property is " + audiencePropertyType + ".");
        }

        @Override
        public UserPropertyEditor setNumber(String fieldName, double value) {
            if (metasMissing()) {
                return this;
            }

            UserPropertyMeta meta = metas.get(fieldName);
            if (meta == null) {
                logUnknownKey(fieldName);

            } else if (!meta.getContentType().equalsIgnoreCase("number")) {
                logTypeMismatch(fieldName, meta.getContentType(), "number");

            } else if (meta.getValueMap().keySet().size() > 0 && !meta.getValueMap().containsKey(String.valueOf(value))) {
                logInvalidValue(fieldName, String.valueOf(value));

            } else {
                CustomUserProperty old;
                // Starting from the pending value lets several typed setters in one editor add up.
                // Starting from the stored value each time would make each call drop the previous
                // one.
                if (pendingValues.containsKey("KEY_CUSTOM_USER_PROPERTY")) {
                    old = CustomUserProperty.fromJson((String) pendingValues.get("KEY_CUSTOM_USER_PROPERTY"));
                } else {
                    old = reader.getCustomUserProperty();
                }
                CustomUserProperty updated = old.withNumber(fieldName, value);
                // Because equals compares versions only, an unchanged value (the same instance
                // returned) queues nothing.
                if (!updated.equals(old)) {
                    putString("KEY_CUSTOM_USER_PROPERTY", updated.toString());
                }
            }

            return this;
        }

        @Override
        public UserPropertyEditor setLevel(String fieldName, int value) {
            if (metasMissing()) {
                return this;
            }

            UserPropertyMeta meta = metas.get(fieldName);
            if (meta == null) {
                logUnknownKey(fieldName);

            } else if (!meta.getContentType().equalsIgnoreCase("level")) {
                logTypeMismatch(fieldName, meta.getContentType(), "level");

            } else {
                CustomUserProperty old;
                if (pendingValues.containsKey("KEY_CUSTOM_USER_PROPERTY")) {
                    old = CustomUserProperty.fromJson((String) pendingValues.get("KEY_CUSTOM_USER_PROPERTY"));
                } else {
                    old = reader.getCustomUserProperty();
                }
                CustomUserProperty updated = old.withInt(fieldName, value);
                if (!updated.equals(old)) {
                    putString("KEY_CUSTOM_USER_PROPERTY", updated.toString());
                }
            }

            return this;
        }

        @Override
        public UserPropertyEditor setString(String fieldName, String value) {
            if (metasMissing()) {
                return this;
            }

            UserPropertyMeta meta = metas.get(fieldName);
            if (meta == null) {
                logUnknownKey(fieldName);

            } else if (!meta.getContentType().equalsIgnoreCase("string")) {
                logTypeMismatch(fieldName, meta.getContentType(), "string");

            } else if (meta.getValueMap().keySet().size() > 0 && !meta.getValueMap().containsKey(value)) {
                logInvalidValue(fieldName, value);

            } else {
                CustomUserProperty old;
                if (pendingValues.containsKey("KEY_CUSTOM_USER_PROPERTY")) {
                    old = CustomUserProperty.fromJson((String) pendingValues.get("KEY_CUSTOM_USER_PROPERTY"));
                } else {
                    old = reader.getCustomUserProperty();
                }
                CustomUserProperty updated = old.withString(fieldName, value);
                if (!updated.equals(old)) {
                    putString("KEY_CUSTOM_USER_PROPERTY", updated.toString());
                }
            }

            return this;
        }

        @Override
        public UserPropertyEditor setBoolean(String fieldName, boolean value) {
            if (metasMissing()) {
                return this;
            }

            UserPropertyMeta meta = metas.get(fieldName);
            if (meta == null) {
                logUnknownKey(fieldName);

            } else if (!meta.getContentType().equalsIgnoreCase("boolean")) {
                logTypeMismatch(fieldName, meta.getContentType(), "boolean");

            } else {
                CustomUserProperty old;
                // The same accumulate-from-pending rule as the other typed setters applies here.
                if (pendingValues.containsKey("KEY_CUSTOM_USER_PROPERTY")) {
                    old = CustomUserProperty.fromJson((String) pendingValues.get("KEY_CUSTOM_USER_PROPERTY"));
                } else {
                    old = reader.getCustomUserProperty();
                }
                CustomUserProperty updated = old.withBoolean(fieldName, value);
                if (!updated.equals(old)) {
                    putString("KEY_CUSTOM_USER_PROPERTY", updated.toString());
                }
            }

            return this;
        }

        @Override
        public UserPropertyEditor markIsolatedInited() {
            putBoolean("KEY_ISOLATED_USER_PROPERTY_INITED", true);
            return this;
        }

        @Override
        public void apply() {
            SharedPreferences.Editor editor = prefs.edit();

            // Each key maps to a separate preference, so the unspecified HashMap order does not
            // affect the result.
            for (String key : pendingValues.keySet()) {

                switch (key) {
                    case "KEY_CUSTOM_USER_PROPERTY":
                    case "KEY_INSTALL_APP_VERSION":
                    case "KEY_ACCOUNT_ID":
                        putStringIfChanged(editor, key, (String) pendingValues.get(key));
                        break;

                    case "KEY_NEW_INITIAL_USER":
                    case "KEY_ISOLATED_USER_PROPERTY_INITED":
                    case "KEY_NEW_INITIAL_USER_OBJECTS":
                        // Only putBoolean fills these keys, so the unboxing cast matches what was
                        // stored.
                        putBooleanIfChanged(editor, key, (boolean) pendingValues.get(key));
                        break;
                }

            }

            // SharedPreferences.Editor.apply updates the in-memory values at once and writes to
            // disk in the background.
            editor.apply();
        }

        private boolean putStringIfChanged(SharedPreferences.Editor editor, String key, String value) {
            // The isStored test matters because an unset key reads as "". Without it, storing ""
            // for a key that was never written would be skipped.
            if (!isStored(key) || !TextUtils.equals(value, reader.getStringValue(key))) {
                editor.putString(key, value);
                return true;
            }

            return false;
        }

        private boolean putBooleanIfChanged(SharedPreferences.Editor editor, String key, boolean value) {
            // An unset key reads as false here. The isStored test still makes storing false for a
            // missing key write it, so a later isStored or needsIsolatedInit sees the key.
            if (!isStored(key) || reader.getBooleanWithDefault(key) != value) {
                editor.putBoolean(key, value);
                return true;
            }
            return false;
        }
    }

}
