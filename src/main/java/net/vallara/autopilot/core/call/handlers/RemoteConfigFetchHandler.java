/*
 * Records in the default registry's LocalStorage that the framework remote config was requested.
 * On the first such request, if a customer user id is already set, every account whose app info
 * counts as a new initial user dispatches action 1006. Later calls find the flag already set and
 * do nothing. The handler comes from CallHandlerProvider.provide rather than a factory's
 * createHandler, and it always returns null.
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
import net.vallara.autopilot.core.module.service.remote.storage.LocalStorage;
import net.vallara.autopilot.core.module.service.remote.storage.LocalStorage.RemoteConfigEditor;
import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerProvider;
import net.vallara.autopilot.utils.AutopilotLog;

public class RemoteConfigFetchHandler implements CallHandlerProvider<CallHandler> {

  @Override
  public CallHandler provide(Context context, final AccountManager accountManager) {
    return new CallHandler(context, accountManager) {

      // Walks every registry and skips three kinds: those without an AppInfoModule, those whose
      // isNewInitialUser(false) is false, and those without an ActionDispatcher. Each remaining
      // registry gets action 1006.
      private void notifyFrameworkRequested() {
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

          actionDispatcher.dispatch(1006);
        }
      }

      @Override
      public Bundle handle(Bundle bundle) {
        AutopilotLog.logDebug("Autopilot-Fetch-FRAMEWORK",
            "CALL_REQUEST_REMOTE_CONFIG_FRAMEWORK GET ");

        ModuleRegistry registry = getAccountManager().getDefaultRegistry();
        LocalStorage localStorage = registry.getComponent(LocalStorage.class);
        if (localStorage == null) {
          return null;
        }

        if (!localStorage.isFrameworkRequested()) {
          AppInfo appInfo = registry.getComponent(AppInfo.class);
          // Returning here leaves the flag unset, so the next call runs the whole check again.
          if (appInfo == null) {
            return null;
          }

          if (!TextUtils.isEmpty(appInfo.getDeviceInfo().getCustomerUserId())) {
            notifyFrameworkRequested();
          }

          // The flag is written even when no customer user id exists. As a result, notification is
          // tried only on the first call that reaches this point.
          RemoteConfigEditor editor = localStorage.edit();
          editor.markFrameworkRequested();
          editor.apply();
        }

        return null;
      }

      @Override
      public int getPriority() {
        return 1;
      }

      @Override
      public boolean isSynchronous() {
        return true;
      }
    };
  }
}
