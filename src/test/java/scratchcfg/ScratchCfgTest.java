package scratchcfg;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.topic.lifetime.AbstractLocalLifeTopicCase;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class ScratchCfgTest {
    @Test
    public void probe() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Object p = context.getContentResolver().acquireContentProviderClient(AutopilotProvider.getUri(context)).getLocalContentProvider();
        java.lang.reflect.Field f = AutopilotProvider.class.getDeclaredField("accountManager");
        f.setAccessible(true);
        AccountManager am = (AccountManager) f.get(p);
        ModuleRegistry r = am.getModuleRegistry();
        System.out.println("PROBE topics " + r.getModule(TopicManager.class).getAllTopics());
        System.out.println("PROBE upgrade " + r.getService(AppInfo.class).getDeviceInfo().isUpgradeFromAppVersion());
        System.out.println("PROBE local " + r.getModule(AbstractLocalLifeTopicCase.class).getTopicCase("topic-1002"));
    }
}
