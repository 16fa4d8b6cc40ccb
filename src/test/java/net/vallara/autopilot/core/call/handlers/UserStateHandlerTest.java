/*
 * Drives the CALL_UPDATE_USER_STATE handler from CallHandlerTable directly, with an AccountManager
 * whose registry swaps in a recording ActionDispatcher. The test checks which event codes each
 * update dispatches and what the device info stores for the customer user id and the GDPR consent.
 * Every other service lookup goes through to the real registry, so the stored values are read back
 * from the real AppInfo.
 */
package net.vallara.autopilot.core.call.handlers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.CachedModule;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.module.Service;
import net.vallara.autopilot.core.module.service.local.action.ActionDispatcher;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class UserStateHandlerTest {

    /** Records the codes dispatched to the account; everything else comes from the real registry. */
    static final class RecordingAccounts extends AccountManager {
        /**
         * Event ids in dispatch order; the assertions compare whole lists, so both order and
         * repeats count.
         */
        final List<Integer> codes = new ArrayList<>();
        private final ModuleRegistry registry;

        RecordingAccounts(Context context) {
            super(context);
            // Calls super explicitly because the override below returns the registry field, which
            // is still null at this point.
            final ModuleRegistry real = super.getDefaultRegistry();
            // Only dispatch is recorded; topic updates are ignored.
            final ActionDispatcher recorder = new ActionDispatcher() {
                @Override
                public void dispatch(int eventId) {
                    codes.add(eventId);
                }

                @Override
                public void onTopicsUpdated(List<String> topicIds) {
                }
            };
            registry = new ModuleRegistry() {
                // init and destroy do nothing, so the wrapper neither starts nor tears down the
                // real registry the superclass built.
                @Override
                public void init(Context c, ModuleName name, ModuleRegistry parent) {
                }

                @Override
                public void destroy() {
                }

                @SuppressWarnings("unchecked")
                @Override
                public <T extends Service> T getService(Class<T> clazz) {
                    // Only the ActionDispatcher lookup is replaced; for example AppInfo still
                    // comes from the real registry, which is where the stored values are read.
                    return clazz == ActionDispatcher.class ? (T) recorder : real.getService(clazz);
                }

                @Override
                public <T extends CachedModule> T getModule(Class<T> clazz) {
                    return real.getModule(clazz);
                }
            };
        }

        /**
         * Both overrides return the wrapper, so the handler reaches the recorder whether it walks
         * all registries or takes the default one.
         */
        @Override
        public Collection<ModuleRegistry> getRegistries() {
            return Collections.singletonList(registry);
        }

        @Override
        public ModuleRegistry getDefaultRegistry() {
            return registry;
        }
    }

    /**
     * provide binds a handler to this context and these accounts; handle runs it on the calling
     * thread and returns its reply.
     */
    private static Bundle update(AccountManager accounts, Bundle input) {
        Context context = RuntimeEnvironment.getApplication();
        return CallHandlerTable.get("CALL_UPDATE_USER_STATE").provide(context, accounts).handle(input);
    }

    @Test
    public void userIdAndGdprDispatchOnFirstChangeAndStoreTheirValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Drops the cached database helpers so that the new AccountManager opens this test's
        // databases.
        AutopilotTestSupport.resetDatabases();
        RecordingAccounts accounts = new RecordingAccounts(context);
        AppInfo appInfo = accounts.getDefaultRegistry().getService(AppInfo.class);

        // An empty bundle changes nothing: no codes, the user id stays "", and the consent status
        // stays 0.
        update(accounts, new Bundle());
        assertEquals(Collections.emptyList(), accounts.codes);
        assertEquals("", appInfo.getDeviceInfo().getCustomerUserId());
        assertEquals(0, appInfo.getDeviceInfo().getGdprConsentStatus());

        Bundle first = new Bundle();
        first.putString("EXTRA_KEY_CUSTOMER_USERID_VALUE", "user-1");
        first.putBoolean("EXTRA_KEY_GDPR_STATE_VALUE", true);
        // One update carries both values, so a single call must dispatch two codes.
        update(accounts, first);
        // The user id runs first, so its dispatch comes before the GDPR one.
        assertEquals(java.util.Arrays.asList(1010, 1008), accounts.codes);
        assertEquals("user-1", appInfo.getDeviceInfo().getCustomerUserId());
        assertEquals(1, appInfo.getDeviceInfo().getGdprConsentStatus());

        // Sending the same values again adds no code, because only a change dispatches.
        update(accounts, first);
        assertEquals(java.util.Arrays.asList(1010, 1008), accounts.codes);

        Bundle denied = new Bundle();
        denied.putBoolean("EXTRA_KEY_GDPR_STATE_VALUE", false);
        // Going from granted to denied stores status 2, yet the list stays at two codes, so the
        // GDPR code here comes only from the first change.
        update(accounts, denied);
        assertEquals(2, appInfo.getDeviceInfo().getGdprConsentStatus());
        assertEquals(java.util.Arrays.asList(1010, 1008), accounts.codes);
    }
}
