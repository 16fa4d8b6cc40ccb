/*
 * Builds the per-event parameter set and writes it to an EventStore. On construction it also
 * registers a receiver that makes a one-time random decision and stores it in preferences.
 * logEvent prefixes two config-driven parameters, reports both maps to SessionStats, then merges
 * client parameters under a size cap before storing. start begins the store and SessionRecorder,
 * and logEvent does not call it.
 */
package app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvinia.common.config.ConfigAccessor;
import app.commons.core.analytics.store.EventStore;
import app.commons.core.analytics.recording.SessionRecorder;
import app.commons.core.session.AppSession;
import lib.common.support.utils.PreferenceStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class EventTracker {
    private EventStore eventStore;

    public EventTracker(Context context) {
        eventStore = new EventStore(context);
        IntentFilter configFilter = new IntentFilter("bf.commons.config.CONFIG_LOAD_FINISHED");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The flag is drawn only once: after any value is stored, later config broadcasts
                // leave it unchanged.
                if (!PreferenceStore.getInstance(context).contains("com.ihs.should.send.flyer")) {
                    // nextInt(100) yields 0 to 99. With FlyerSendProbability 30 the flag is true
                    // for draws 0 to 29, about 30% of the time. The default of 100 makes it always
                    // true, and 0 makes it always false.
                    int randomNumber = new Random(System.currentTimeMillis()).nextInt(100);
                    int sendProbability = ConfigAccessor.getInt(100, new String[]{"libCommons", "Analytics", "FlyerSendProbability"});
                    PreferenceStore.getInstance(context).putBoolean("com.ihs.should.send.flyer", randomNumber < sendProbability);
                }
            }
        }, configFilter, AppSession.getBroadcastPermission(context), null);
    }

    public synchronized void start(Context context) {
        eventStore.start(context);
        SessionRecorder.start(context);
        SessionStats.getSessionCount();
        SessionStats.getFirstSessionStartTime();
        SessionStats.getTotalUsageSeconds();
    }

    public void logEvent(String eventName, Map<String, String> stringMap) {
        Map<String, String> predefinedParameters = new HashMap<>();
        String segmentName = ConfigAccessor.getString("NormalUser", new String[]{"SegmentName"});
        predefinedParameters.put("UserSegment", segmentName);
        String thirdPartyChannel = ConfigAccessor.getString("GP", new String[]{"libCommons", "Market", "3rdChannel"});
        predefinedParameters.put("3rdChannel", thirdPartyChannel);

        // SessionStats receives the predefined and client maps before they are merged, so it sees
        // the client map uncapped.
        SessionStats.onEvent(eventName, predefinedParameters, stringMap);

        if (stringMap != null && stringMap.size() > 0) {
            // Predefined and client parameters together are capped at 10 entries.
            int allowedCount = 10 - predefinedParameters.size();
            Iterator<Map.Entry<String, String>> iterator = stringMap.entrySet().iterator();
            while (iterator.hasNext() && allowedCount > 0) {
                Map.Entry<String, String> entry = iterator.next();
                predefinedParameters.put(entry.getKey(), entry.getValue());
                allowedCount--;
            }
        }
        this.eventStore.logEvent(eventName, predefinedParameters);
    }
}
