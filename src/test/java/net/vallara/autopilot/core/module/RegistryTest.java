/*
 * Checks that the provider's AccountManager starts every service and module that ModuleClassMapper
 * lists. Remote classes go in the shared registry and local ones in the default account registry.
 * It also checks that an unknown service lookup raises AssertionError in a debuggable app. A
 * second test checks that DatabaseHelperProvider hands out one helper per module database,
 * whichever thread asks first.
 */
package net.vallara.autopilot.core.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import autopilot.api.annotation.service.ServiceLevel;
import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;

@RunWith(RobolectricTestRunner.class)
public class RegistryTest {

    /**
     * An empty Service subclass that no mapping lists, so no registry holds it.
     */
    static class UnknownService extends Service {
    }

    /**
     * Job 3: every service and module ModuleClassMapper lists is running in its registry (a service whose
     * init needs an earlier level would be missing otherwise); an unknown service asserts.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void registriesStartEveryListedServiceAndModule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager accounts = AutopilotTestSupport.providerAccounts(context);
        ModuleRegistry shared = accounts.getModuleRegistry();
        ModuleRegistry account = accounts.getDefaultRegistry();
        // Only the empty module name has a registry; "other" gives null.
        assertNotNull(accounts.getRegistry(ModuleName.forName("")));
        assertNull(accounts.getRegistry(ModuleName.forName("other")));

        for (ServiceLevel level : ServiceLevel.values()) {
            // Remote classes (true) are looked up in the shared registry; each key is a class
            // name, loaded with Class.forName and also used as the assertion message.
            for (Map.Entry<String, Class> e : ModuleClassMapper.getServiceClasses(true, level).entrySet()) {
                assertNotNull(e.getKey(), shared.getService((Class<Service>) Class.forName(e.getKey())));
            }
            for (Map.Entry<String, Class> e : ModuleClassMapper.getServiceClasses(false, level).entrySet()) {
                // Local classes are looked up through ModuleManager.findService on the account
                // registry, so a missing class fails this assertion under its own name.
                assertNotNull(e.getKey(), ((ModuleManager) account).findService((Class<Service>) Class.forName(e.getKey())));
            }
        }
        // Modules are checked the same way: remote ones in the shared registry, local ones in the
        // account registry.
        for (boolean remote : new boolean[]{true, false}) {
            ModuleRegistry registry = remote ? shared : account;
            for (Map.Entry<String, Class> e : ModuleClassMapper.getModuleClasses(remote, false).entrySet()) {
                assertNotNull(e.getKey(), ((ModuleManager) registry).findModule((Class<CachedModule>) Class.forName(e.getKey())));
            }
        }

        // The first launch recorded the manifest's SDK version as the first-login one.
        assertEquals("1.0.0", account.getService(ConfigState.class).getFirstLoginSdkVersion());

        AssertionError raised = null;
        // The error is caught and kept so that the assertion below states the expectation; a
        // lookup that returned normally leaves raised null.
        try {
            account.getService(UnknownService.class);
        } catch (AssertionError e) {
            raised = e;
        }
        assertNotNull("an unknown service must assert in a debuggable app", raised);
    }

    /** A module's config and main databases each have one helper, whichever thread asks first. */
    @Test
    public void everyThreadGetsTheSameDatabaseHelper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelperProvider provider = DatabaseHelperProvider.getInstance();
        SQLiteOpenHelper[] fromWorker = new SQLiteOpenHelper[2];
        // The worker asks first, so the helpers are created on that thread; join also makes its
        // array writes visible to this thread before the checks.
        Thread worker = new Thread(() -> {
            fromWorker[0] = provider.getHelper(context, ModuleName.EMPTY);
            fromWorker[1] = provider.getFallbackHelper(context, ModuleName.EMPTY);
        });
        worker.start();
        worker.join();
        // The main thread must get the very same instances, one for the main database and a
        // separate one for the fallback.
        assertSame(fromWorker[0], provider.getHelper(context, ModuleName.EMPTY));
        assertSame(fromWorker[1], provider.getFallbackHelper(context, ModuleName.EMPTY));
    }
}
