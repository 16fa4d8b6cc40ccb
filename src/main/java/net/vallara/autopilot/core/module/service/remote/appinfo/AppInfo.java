package net.vallara.autopilot.core.module.service.remote.appinfo;

import java.util.List;

import net.vallara.autopilot.core.internal.data.user.property.DeviceInfo;
import net.vallara.autopilot.core.module.Service;
import net.vallara.autopilot.core.userproperty.UserPropertyMeta;

/**
 * Shared service over the device and user properties that all accounts report, and the custom
 * user property metas.
 */
public abstract class AppInfo extends Service {

    /**
     * Changes are kept until apply().
     */
    public interface RemoteAppInfoModuleEditor {
        RemoteAppInfoModuleEditor setDeviceId(String deviceId);

        RemoteAppInfoModuleEditor setApUid(String apUid);

        RemoteAppInfoModuleEditor setGdprState(int gdprState);

        RemoteAppInfoModuleEditor setCustomerUserId(String customerUserId);

        void apply();
    }

    public abstract DeviceInfo getDeviceInfo();

    public abstract List<UserPropertyMeta> getMetas();

    public abstract RemoteAppInfoModuleEditor edit();
}
