/*
 * Maps a variation name to its topic id for one account through
 * AbstractTopicConfigService.getTopicId, and returns the id under EXTRA_KEY_TOPIC_ID.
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

public class TopicIdHandler extends CallHandlerFactory<CallHandler> {

    @Override
    public CallHandler createHandler(final Context context, final AccountManager accountManager) {
        return new CallHandler(context, accountManager) {

            @Override
            public Bundle handle(Bundle bundle) {
                // The reply is null only when the account has no registry. A null input or an
                // absent service gives an empty Bundle without the key.
                Bundle result = new Bundle();
                if (bundle != null) {
                    String accountId = bundle.getString("EXTRA_KEY_ACCOUNT_ID");
                    ModuleRegistry registry = accountManager.getRegistry(ModuleName.forName(accountId));
                    if (registry == null) {
                        return null;
                    }

                    // A missing variation name arrives as null and is passed on without a check.
                    String variationName = bundle.getString("EXTRA_KEY_VARIATION_NAME");
                    AbstractTopicConfigService component = registry.getComponent(AbstractTopicConfigService.class);
                    if (component != null) {
                        String topicId = component.getTopicId(variationName);
                        // The id is written even when getTopicId returns null, so the key's
                        // presence shows only that the service existed.
                        result.putString("EXTRA_KEY_TOPIC_ID", topicId);

                    }
                }
                return result;
            }

            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public boolean isSynchronous() {
                return true;
            }
        };
    }

}
