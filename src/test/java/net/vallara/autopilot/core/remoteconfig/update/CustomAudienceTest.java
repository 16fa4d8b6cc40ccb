/*
 * Checks that user-property metas delivered with a remote config restrict later edits of custom
 * user properties, and that accepted values reach the config request payload under
 * "custom_audience". The test pushes two metas through the AppInfo service's ConfigListener and
 * restarts the provider so the accounts load them. It then applies valid edits, expects three
 * invalid ones to be reported as AssertionErrors, and builds a ConfigRequest whose payload it
 * compares.
 */
package net.vallara.autopilot.core.remoteconfig.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;
import net.vallara.autopilot.core.sampling.SampleManager;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.sync.config.ServerConfig;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfoModel;
import net.vallara.autopilot.core.userproperty.UserPropertyMeta;

@RunWith(RobolectricTestRunner.class)
public class CustomAudienceTest {

    /**
     * Parses the JSON text into a UserPropertyMeta; the text must be a JSON object, because
     * getAsJsonObject throws on anything else.
     */
    private static UserPropertyMeta meta(String json) {
        return UserPropertyMeta.fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Runs an edit expected to be refused. The refusal surfaces as an AssertionError, and the
     * check rests on that error's message containing the given text.
     */
    private static void assertRejected(Runnable edit, String message) {
        try {
            edit.run();
            fail("expected a report: " + message);
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void customPropertiesAreCheckedAgainstTheirMetasAndSentAsCustomAudience() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AutopilotTestSupport.resetDatabases();
        // The metas arrive with a config; the accounts check their edits against them from their next start.
        ConfigListener sharedAppInfo = (ConfigListener) AutopilotTestSupport.providerAccounts(context)
                .getModuleRegistry().getService(AppInfo.class);
        // Two metas: "tier" is a string limited to the listed select values, of which "gold" is
        // the only one, and "vip" is a boolean.
        sharedAppInfo.onUpdate(new RemoteConfig.Builder().setUserPropertyConfig(new ServerConfig(Arrays.asList(
                meta("{\"field\":\"tier\",\"content_type\":\"string\",\"select_value\":[{\"name\":\"gold\",\"key\":\"g\"}]}"),
                meta("{\"field\":\"vip\",\"content_type\":\"boolean\"}")), null, "", 1)).build());

        AutopilotTestSupport.restartProvider(context);
        // Fetched again after the restart so that the registry and module come from the restarted
        // accounts, which hold the metas.
        ModuleRegistry registry = AutopilotTestSupport.providerAccounts(context).getDefaultRegistry();
        final AppInfoModule appInfoModule = registry.getService(AppInfoModule.class);
        // Both edits satisfy their metas: "gold" is a listed value and true matches the boolean
        // type. These are the values the payload must carry later.
        appInfoModule.edit().putString("tier", "gold").putBoolean("vip", true).apply();

        // Each refused edit breaks one rule: "silver" is not a listed value, a double does not fit
        // the boolean "vip", and "unknown" has no meta. None is applied, so the payload below
        // still holds gold and true.
        assertRejected(() -> appInfoModule.edit().putString("tier", "silver"), "value 'silver' is not found");
        assertRejected(() -> appInfoModule.edit().putDouble("vip", 1), "the type of the user property is boolean");
        assertRejected(() -> appInfoModule.edit().putString("unknown", "x"), "user property 'unknown' is not found");

        // Built from the same registry's services and the same appInfoModule, so the request
        // reflects the edits made above.
        ConfigRequestManager requests = new ConfigRequestManager(context, ModuleName.EMPTY, registry,
                registry.getModule(TopicUpdateInfoModel.class), registry.getModule(TopicManager.class),
                registry.getService(ConfigSettings.class), appInfoModule, registry.getService(ConfigState.class),
                registry.getService(SampleManager.class));
        ConfigRequest request = requests.build(false, false, false);
        // The expected object holds exactly the two accepted values, with vip as a JSON boolean
        // rather than a string.
        assertEquals(JsonParser.parseString("{\"tier\":\"gold\",\"vip\":true}"),
                request.getPayload().get("custom_audience"));
    }
}
