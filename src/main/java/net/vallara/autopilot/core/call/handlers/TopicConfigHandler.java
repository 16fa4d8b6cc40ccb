/*
 * Returns, for one account, the variation that its AbstractTopicConfigService gives for a topic id
 * and an object id. The result is placed under EXTRA_KEY_TOPIC_CONFIG.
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

public class TopicConfigHandler extends CallHandlerFactory<CallHandler> {

    @Override
    public CallHandler createHandler(final Context context, final AccountManager accountManager) {
        return new CallHandler(context, accountManager) {

            @Override
            public Bundle handle(Bundle bundle) {
                // The reply is null only when the account has no registry. A null input or a
                // missing service both give this empty Bundle, and the caller cannot tell those
                // two cases apart.
                Bundle result = new Bundle();
                if (bundle != null) {
                    String accountId = bundle.getString("EXTRA_KEY_ACCOUNT_ID");
                    ModuleRegistry registry = getAccountManager().getRegistry(ModuleName.forName(accountId));
                    if (registry == null) {
                        return null;
                    }

                    String topicId = bundle.getString("EXTRA_KEY_TOPIC_ID");
                    // Either id is null when its key is absent. Both are passed to getVariation as
                    // they are, with no check here.
                    String objectId = bundle.getString("EXTRA_KEY_OBJECT_ID");
                    AbstractTopicConfigService topicConfigService = registry.getComponent(AbstractTopicConfigService.class);
                    if (topicConfigService != null) {
                        // The value is stored even if getVariation returns null, and then the key
                        // is present with a null value.
                        result.putParcelable("EXTRA_KEY_TOPIC_CONFIG", topicConfigService.getVariation(topicId, objectId));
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
