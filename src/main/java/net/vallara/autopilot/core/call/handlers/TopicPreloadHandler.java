/*
 * Asks one account's AbstractTopicConfigService to preload resources for a single topic id, and
 * returns null. Like RemoteConfigFetchHandler and SessionEndDelayHandler, it is built through
 * CallHandlerProvider.provide rather than a factory's createHandler.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;
import android.os.Bundle;

import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerProvider;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.AbstractTopicConfigService;

public class TopicPreloadHandler implements CallHandlerProvider<CallHandler> {

    @Override
    public CallHandler provide(final Context context, final AccountManager accountManager) {
        return new CallHandler(context, accountManager) {

            @Override
            public Bundle handle(Bundle bundle) {
                if (bundle != null) {
                    String accountId = bundle.getString("EXTRA_KEY_ACCOUNT_ID");
                    ModuleRegistry registry = getAccountManager().getRegistry(ModuleName.forName(accountId));
                    if (registry == null) {
                        return null;
                    }

                    // The topic id is read only after the service is found, so nothing more is
                    // read from the bundle when the account has no service.
                    AbstractTopicConfigService component = registry.getComponent(AbstractTopicConfigService.class);
                    if (component != null) {
                        String topicId = bundle.getString("EXTRA_KEY_TOPIC_ID");
                        // A missing topic id key reaches preloadResources as null, with no check
                        // here.
                        component.preloadResources(topicId);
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
