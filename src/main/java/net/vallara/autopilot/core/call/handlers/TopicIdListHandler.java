/*
 * Tells one account's AbstractTopicConfigService to drop a list of topic ids from its preload set,
 * reading the ids from EXTRA_KEY_TOPIC_ID_LIST. It returns null in every case, so callers learn
 * nothing about whether the registry or the service existed.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;
import android.os.Bundle;

import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerFactory;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.AbstractTopicConfigService;

public class TopicIdListHandler extends CallHandlerFactory<CallHandler> {

    @Override
    public CallHandler createHandler(final Context context, final AccountManager accountManager) {
        return new CallHandler(context, accountManager) {

            @Override
            public Bundle handle(Bundle bundle) {
                if (bundle != null) {
                    String accountId = bundle.getString("EXTRA_KEY_ACCOUNT_ID");
                    ModuleRegistry registry = getAccountManager().getRegistry(ModuleName.forName(accountId));
                    // An account id with no registry ends the call before the service is looked
                    // up.
                    if (registry == null) {
                        return null;
                    }

                    AbstractTopicConfigService component = registry.getComponent(AbstractTopicConfigService.class);
                    if (component != null) {
                        // getStringArrayList returns null when the key is absent, and that null is
                        // passed to removeTopicsToPreload unchanged.
                        component.removeTopicsToPreload(bundle.getStringArrayList("EXTRA_KEY_TOPIC_ID_LIST"));
                    }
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
