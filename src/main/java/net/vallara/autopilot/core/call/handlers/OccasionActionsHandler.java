/*
 * Answers a query for the occasion actions that match a trigger key and occasion type in one
 * account. It copies the provider's result into an ArrayList stored under
 * CALL_GET_OCCASION_ACTIONS_TEST_NOW. The reply is null only when the account has no registry. An
 * empty Bundle comes back when the input is null, the trigger key is missing, or the account has
 * no OccasionActionProvider.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.occasion.OccasionActionProvider;
import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerFactory;
import net.vallara.autopilot.utils.AssertionReporter;

public class OccasionActionsHandler extends CallHandlerFactory<CallHandler> {
    @Override
    public CallHandler createHandler(final Context context, final AccountManager accountManager) {
        return new CallHandler(context, accountManager) {

            @Override
            public Bundle handle(Bundle bundle) {
                Bundle result = new Bundle();
                if (bundle != null) {
                    String accountId = bundle.getString("EXTRA_KEY_ACCOUNT_ID");
                    ModuleRegistry registry = accountManager.getRegistry(ModuleName.forName(accountId));
                    if (registry == null) {
                        return null;
                    }

                    String triggerKey = bundle.getString("EXTRA_KEY_TRIGGER_KEY");
                    if (triggerKey == null) {
                        AssertionReporter.reportAssertionWithHint(this.getContext(), "TriggerKey could not be null.");
                    } else {
                        // getInt returns 0 when the type key is absent, so a missing type is
                        // queried as type 0.
                        int occasionType = bundle.getInt("EXTRA_KEY_OCCASION_TYPE");
                        OccasionActionProvider provider = registry.getComponent(OccasionActionProvider.class);
                        if (provider != null) {
                            // The copy into a new ArrayList is needed because
                            // putParcelableArrayList accepts only an ArrayList, whatever
                            // collection the provider returns.
                            result.putParcelableArrayList("CALL_GET_OCCASION_ACTIONS_TEST_NOW",
                                    new ArrayList<>(provider.getOccasionActions(triggerKey, occasionType)));
                        }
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
