/*
 * Reports the status of one topic for an account under CALL_GET_TOPIC_STATUS, as given by its
 * AbstractTopicConfigService. An AssertionError thrown while reading the id or asking the service
 * is caught. Its message is sent back under AUTOPILOT_ASSERT_ERROR, so the failure reaches the
 * caller instead of ending the call. The reply is null only when the account has no registry;
 * otherwise it is a Bundle, which may be empty.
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
import net.vallara.autopilot.utils.AutopilotLog;

public class TopicStatusHandler extends CallHandlerFactory<CallHandler> {

    @Override
    public CallHandler createHandler(final Context context, final AccountManager accountManager) {
        return new CallHandler(context, accountManager) {

            @Override
            public Bundle handle(Bundle bundle) {
                Bundle result = new Bundle();
                if (bundle != null) {
                    String accountId = bundle.getString("EXTRA_KEY_ACCOUNT_ID");
                    ModuleRegistry registry = getAccountManager().getRegistry(ModuleName.forName(accountId));
                    if (registry == null) {
                        return null;
                    }
                    // Only AssertionError is caught here; any other throwable still escapes the
                    // handler.
                    try {
                        String topicId = bundle.getString("EXTRA_KEY_TOPIC_ID");
                        AbstractTopicConfigService topicConfigService = registry.getComponent(AbstractTopicConfigService.class);
                        if (topicConfigService != null) {
                            result.putParcelable("CALL_GET_TOPIC_STATUS", topicConfigService.getTopicStatus(topicId));
                        }
                    } catch (AssertionError e) {
                        // The stack trace is printed only when AutopilotLog is enabled, but the
                        // message always goes into the reply.
                        if (AutopilotLog.isEnabled()) {
                            e.printStackTrace();
                        }
                        result.putString("AUTOPILOT_ASSERT_ERROR", e.getMessage());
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
