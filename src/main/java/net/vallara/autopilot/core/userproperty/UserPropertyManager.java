package net.vallara.autopilot.core.userproperty;

import java.util.List;

import net.vallara.autopilot.core.module.CachedModule;

public abstract class UserPropertyManager extends CachedModule {

    /**
     * Setters that validate against metas rely on this being called first. Field names missing
     * from the list are rejected.
     */
    public abstract void setMetas(List<UserPropertyMeta> metas);

    /**
     * Editor changes are only recorded. They are persisted when apply is called.
     */
    public abstract UserPropertyEditor openEditor();

    public abstract UserPropertyReader getReader();

    /**
     * This is paired with markIsolatedInited, which records the flag that ends the need.
     */
    public abstract boolean needsIsolatedInit();

    public interface UserPropertyEditor {

        UserPropertyEditor setCustomUserProperty(CustomUserProperty userProperty);

        UserPropertyEditor setInstallAppVersion(String installAppVersion);

        UserPropertyEditor setNewInitialUser(boolean forObjects);

        /**
         * set user account id
         *
         * @param accountId Account id
         */
        UserPropertyEditor setAccountId(String accountId);

        /**
         * set numeric user property
         *
         * @param fieldName The name of the property
         * @param value     Numeric property value
         */
        UserPropertyEditor setNumber(String fieldName, double value);

        /**
         * set level user property
         *
         * @param fieldName The name of the property
         * @param value     Level property value
         */
        UserPropertyEditor setLevel(String fieldName, int value);

        /**
         * set string user property
         *
         * @param fieldName The name of the property
         * @param value     String property value
         */
        UserPropertyEditor setString(String fieldName, String value);

        /**
         * set boolean user property
         *
         * @param fieldName The name of the property
         * @param value     boolean property value
         */
        UserPropertyEditor setBoolean(String fieldName, boolean value);

        UserPropertyEditor markIsolatedInited();

        void apply();
    }

}
