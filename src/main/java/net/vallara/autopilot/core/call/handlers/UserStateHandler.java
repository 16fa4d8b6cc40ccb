/*
 * Applies user-state changes from a bundle to the default registry's AppInfo: a customer user id
 * and a GDPR consent flag. Each is handled only when its key is present. After each write, the old
 * value is compared with the new one, and certain transitions dispatch an action code through the
 * ActionDispatcher of registries taken from the AccountManager. handle runs the user-id step
 * before the GDPR step and always returns null. Unlike the factory-built handlers, this is a
 * package-private CallHandler subclass that is constructed directly.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collection;

import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.module.service.local.action.ActionDispatcher;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo.RemoteAppInfoModuleEditor;
import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.utils.AutopilotLog;

class UserStateHandler extends CallHandler {

    public UserStateHandler(Context context, AccountManager accountManager) {
        super(context, accountManager);
    }

    private void handleGdprState(Bundle bundle, AppInfo appInfo) {
        // The key check matters because getBoolean returns false for an absent key, which would
        // otherwise be stored as a refusal.
        if (!bundle.containsKey("EXTRA_KEY_GDPR_STATE_VALUE")) {
            return;
        }

        boolean newGdprState = bundle.getBoolean("EXTRA_KEY_GDPR_STATE_VALUE");

        AutopilotLog.logDebug("Autopilot-GDPR", "GDPR new status is :" + newGdprState);

        // The old state is read before the editor applies, so the comparison below sees the
        // previous state.
        int oldGdprState = appInfo.getDeviceInfo().getGdprConsentStatus();
        RemoteAppInfoModuleEditor appInfoModuleEditor = appInfo.edit();
        appInfoModuleEditor.setGdprState(newGdprState ? 1 : 2);
        appInfoModuleEditor.apply();

        // Only a move into state 1 notifies. Old 2 with new true stores 1 and notifies. Old 1 with
        // new true stores 1 again without notifying. New false never notifies.
        if (oldGdprState != 1 && newGdprState) {
            notifyGdprGranted();
        }
    }

    /**
     * This uses the same filter as RemoteConfigFetchHandler. Only registries with an AppInfoModule
     * whose isNewInitialUser(false) is true, and that also have an ActionDispatcher, get action
     * 1008.
     */
    private void notifyGdprGranted() {
        Collection<ModuleRegistry> modules = getAccountManager().getRegistries();
        for (ModuleRegistry registry : modules) {
            AppInfoModule appInfoModule = registry.getComponent(AppInfoModule.class);
            if (appInfoModule == null || !appInfoModule.getAppInfo().isNewInitialUser(false)) {
                continue;
            }

            ActionDispatcher actionDispatcher = registry.getComponent(ActionDispatcher.class);
            if (actionDispatcher == null) {
                continue;
            }

            actionDispatcher.dispatch(1008);
        }
    }

    @Override
    public Bundle handle(Bundle input) {
        if (input == null) {
            return null;
        }

        AppInfo appInfo = getAccountManager().getDefaultRegistry().getComponent(AppInfo.class);
        if (appInfo == null) {
            return null;
        }

        handleUserId(input, appInfo);
        handleGdprState(input, appInfo);

        return null;
    }

    private void handleUserId(Bundle input, AppInfo appInfo) {
        if (!input.containsKey("EXTRA_KEY_CUSTOMER_USERID_VALUE")) {
            return;
        }

        String oldUserId = appInfo.getDeviceInfo().getCustomerUserId();

        String newUserId = input.getString("EXTRA_KEY_CUSTOMER_USERID_VALUE");

        // The value is written whenever the key is present, even if it matches the stored one.
        RemoteAppInfoModuleEditor appInfoModuleEditor = appInfo.edit();
        appInfoModuleEditor.setCustomerUserId(newUserId);
        appInfoModuleEditor.apply();

        // Action 1010 goes to every registry with an ActionDispatcher, without the
        // new-initial-user filter. It is sent only when the id goes from empty to set: old null
        // with new "u1" dispatches, but old "u1" with new "u2" does not.
        if (TextUtils.isEmpty(oldUserId) && !TextUtils.isEmpty(newUserId)) {
            Collection<ModuleRegistry> modules = getAccountManager().getRegistries();
            for (ModuleRegistry registry : modules) {
                ActionDispatcher actionDispatcher = registry.getComponent(ActionDispatcher.class);
                if (actionDispatcher == null) {
                    continue;
                }

                actionDispatcher.dispatch(1010);
            }
        }
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

}
