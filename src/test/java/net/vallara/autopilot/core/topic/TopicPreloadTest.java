package net.vallara.autopilot.core.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.resource.Resource;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.AbstractTopicConfigService;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.TopicConfig;
import standin.server.StandInServer;

/**
 * A fetched case whose url resource is not downloaded waits in the remote store; preloading
 * downloads the file (from a local server here) and the case is served.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicPreloadTest {
    private static final byte[] IMAGE = "not really a png".getBytes(StandardCharsets.UTF_8);

    private Context context;
    private HttpServer files;
    private StandInServer server;
    private final AtomicInteger downloads = new AtomicInteger();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AutopilotTestSupport.restartProvider(context);
    }

    /** Serves the image, and a fetch answer whose topic-1001 case refers to it with the given md5. */
    private void startServers(String md5) throws Exception {
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/img.png", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, IMAGE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(IMAGE);
            }
        });
        files.start();
        String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/img.png";
        File testSet = File.createTempFile("topics-testset", ".json");
        Files.write(testSet.toPath(), ("{\"topics\": {\"topic-1001\": {\"topic_type\": \"one_time\"}}, \"testsets\": {\"topic-1001\": {\"all\": "
                + "{\"max_test_user_ratio\": 100, \"audience\": {}, \"cases\": [{\"case_id\": \"remote-img\", \"name\": \"img\", \"variations\": {"
                + "\"title\": {\"type\": \"string\", \"value\": \"Pic\"}, "
                + "\"img\": {\"type\": \"url\", \"value\": {\"url\": \"" + url + "\", \"md5\": \"" + md5 + "\"}}}}]}}}}")
                .getBytes(StandardCharsets.UTF_8));
        server = AutopilotTestSupport.pointAppAtServer(context, "--testset", testSet.getPath());
        IntentFilter filter = new IntentFilter("net.vallara.autopilot.CONFIG_FETCH_FINISHED");
        filter.addAction("net.vallara.autopilot.TOPICS_READY_TO_PRELOAD_RESOURCE");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
            files.stop(0);
        }
    }

    private boolean broadcast(String action, String topicId) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action) && Arrays.asList(intent.getStringArrayExtra("EXTRA_UPDATE_TOPICS")).contains(topicId)) {
                return true;
            }
        }
        return false;
    }

    private void fetch() throws Exception {
        AutopilotTestSupport.setGdpr(context, true);
        AutopilotTestSupport.await(() -> broadcast("net.vallara.autopilot.TOPICS_READY_TO_PRELOAD_RESOURCE", "topic-1001"));
        assertEquals("Welcome", AutopilotTestSupport.topicConfig(context, "topic-1001").getString(context, "title", ""));
    }

    @Test
    public void fetchedCaseIsServedOnceItsResourceIsPreloaded() throws Exception {
        startServers(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(IMAGE))));
        fetch();

        // A topic removed from the preload list is left alone by the automatic preload.
        AbstractTopicConfigService service = TopicJobsTest.registry(context).getService(AbstractTopicConfigService.class);
        service.addTopicsToPreload(Collections.singletonList("topic-1001"));
        Bundle removed = new Bundle();
        removed.putStringArrayList("EXTRA_KEY_TOPIC_ID_LIST", new ArrayList<>(Collections.singletonList("topic-1001")));
        TopicJobsTest.call(context, "CALL_REMOVE_TOPICS_TO_PRELOAD", removed);
        service.autoPreload();
        Thread.sleep(300);
        assertEquals(0, downloads.get());

        TopicJobsTest.call(context, "CALL_PRELOAD_TOPIC_RESOURCES", TopicJobsTest.topicExtras("topic-1001"));
        AutopilotTestSupport.await(() -> broadcast("net.vallara.autopilot.CONFIG_FETCH_FINISHED", "topic-1001"));

        assertEquals(1, downloads.get());
        TopicConfig config = AutopilotTestSupport.topicConfig(context, "topic-1001");
        assertEquals("Pic", config.getString(context, "title", ""));
        Resource image = config.getResource(context, "img");
        assertTrue(Arrays.equals(IMAGE, Files.readAllBytes(new File(image.getLocalPath()).toPath())));
        assertEquals(1, TopicJobsTest.topicStatus(context, "topic-1001")[1]);
    }

    @Test
    public void fileWithWrongMd5KeepsTheCaseWaiting() throws Exception {
        startServers("0123456789abcdef0123456789abcdef");
        fetch();

        TopicJobsTest.call(context, "CALL_PRELOAD_TOPIC_RESOURCES", TopicJobsTest.topicExtras("topic-1001"));
        AutopilotTestSupport.await(() -> downloads.get() == 1);
        Thread.sleep(300);

        assertFalse(broadcast("net.vallara.autopilot.CONFIG_FETCH_FINISHED", "topic-1001"));
        assertEquals("Welcome", AutopilotTestSupport.topicConfig(context, "topic-1001").getString(context, "title", ""));
        assertEquals(0, TopicJobsTest.topicStatus(context, "topic-1001")[1]);
    }
}
