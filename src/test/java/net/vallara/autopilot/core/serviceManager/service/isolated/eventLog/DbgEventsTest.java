package net.vallara.autopilot.core.serviceManager.service.isolated.eventLog;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.framework.module.component.sync.SyncTask;
import net.vallara.autopilot.core.module.service.local.action.ActionDispatcher;
import net.vallara.autopilot.core.module.component.remote.store.EventStore;
import net.vallara.autopilot.core.module.component.local.worker.BackgroundWorker;
import net.vallara.autopilot.utils.AutopilotLog;

@RunWith(RobolectricTestRunner.class)
public class DbgEventsTest {
    @Test
    public void dbg() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager am = AutopilotTestSupport.providerAccounts(context);
        ModuleRegistry r = am.getDefaultRegistry();
        for (Class c : new Class[]{EventLogComponent.class, SyncTask.class, ActionDispatcher.class}) {
            try { System.out.println("DBG " + c.getSimpleName() + " = " + r.getService(c)); } catch (Throwable t) { System.out.println("DBG " + c.getSimpleName() + " threw " + t); }
        }
        for (Class c : new Class[]{EventStore.class, BackgroundWorker.class}) {
            try { System.out.println("DBG " + c.getSimpleName() + " = " + r.getModule(c)); } catch (Throwable t) { System.out.println("DBG " + c.getSimpleName() + " threw " + t); }
        }
    }
}
