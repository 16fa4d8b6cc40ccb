package net.vallara.autopilot.core.userproperty.storage;

import android.content.Context;

import java.util.List;

import net.vallara.autopilot.core.internal.data.user.property.DeviceInfo;
import net.vallara.autopilot.core.userproperty.UserPropertyMeta;

/**
 * Store of the shared user properties and the custom property metas. init keeps the context
 * before initialize runs.
 */
public abstract class AbstractUserPropertyStore {

    protected Context context;

    public final boolean init(Context context) {
        this.context = context;
        return initialize();
    }

    protected abstract boolean initialize();

    public abstract boolean isFirstLaunch();

    public abstract UserPropertyBuilder createEditor();

    public abstract List<UserPropertyMeta> getCustomMetas();

    public abstract void setCustomMetas(List<UserPropertyMeta> customMetas);

    public abstract DeviceInfo getProperties();
}
