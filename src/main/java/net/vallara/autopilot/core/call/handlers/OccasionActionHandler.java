/*
 * Takes a parcelled OccasionActionImpl for one account and records it in the account's event log
 * as an AutopilotEvent built from the action. It then hands the same action to the account's
 * OccasionActionProvider. Logging comes before handling, and each step is skipped on its own if
 * its component is absent. Every path returns null, and a missing action is reported through
 * AssertionReporter instead of failing.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;
import android.os.Bundle;

import net.vallara.autopilot.core.OccasionActionImpl;
import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.occasion.OccasionActionProvider;
import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerFactory;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.AutopilotEvent;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.EventLogComponent;
import net.vallara.autopilot.utils.AssertionReporter;

public class OccasionActionHandler extends CallHandlerFactory<CallHandler> {

    @Override
    public CallHandler createHandler(final Context context, final AccountManager accountManager) {
        return new CallHandler(context, accountManager) {
            @Override
            public Bundle handle(Bundle bundle) {
                if (bundle != null) {
                    // This must come before the getString below, so that the lazily unparcelled
                    // bundle uses a loader that can rebuild OccasionActionImpl.
                    bundle.setClassLoader(OccasionActionImpl.class.getClassLoader());
                    String accountId = bundle.getString("EXTRA_KEY_ACCOUNT_ID");
                    ModuleRegistry registry = getAccountManager().getRegistry(ModuleName.forName(accountId));
                    if (registry == null) {
                        return null;
                    }

                    OccasionActionImpl action = bundle.getParcelable("EXTRA_KEY_ACTION");
                    if (action != null) {
                        EventLogComponent component = registry.getComponent(EventLogComponent.class);
                        if (component != null) {
                            AutopilotEvent event = AutopilotEvent.fromAction(action).build();
                            component.logEvent(event);
                        }
                        OccasionActionProvider occasionActionProvider = registry.getComponent(OccasionActionProvider.class);
                        if (occasionActionProvider != null) {
                            occasionActionProvider.handleAction(action);
                        }
                     } else {
                        // This branch runs when the action key is absent or its value reads as
                        // null. Nothing is logged or handled, and the caller still gets null.
                        AssertionReporter.reportAssertionWithHint(this.getContext(), "Action should not be null");
                    }
                }
                return null;
            }

            // In the handlers shown here, those that return data report priority 0 and those that
            // only act report 1, as this one does.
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
