/*
 * Checks that session ids follow the activity lifecycle. A fake clock drives LifecycleCallbacks,
 * and each check logs an event and reads its session_id back from Robolectric's captured log. A
 * resume within five minutes of the last pause keeps the session, while a longer pause starts one
 * whose id is the resume time.
 */
package app.analytics;

import com.garmetor.liteforex.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class SessionTest extends AppTest {
    /**
     * The fake clock starts at a positive time, so the first session id can never equal the
     * client's -1 sentinel.
     */
    private long now = 1_000_000;

    @Test
    public void onlyAResumeAfterALongPauseStartsANewSession() throws Exception {
        AnalyticsClient client = ClientRegistry.getClient("sessions").initialize(RuntimeEnvironment.getApplication(), "key");
        LifecycleCallbacks callbacks = new LifecycleCallbacks(client) {
            @Override
            protected long currentTime() {
                return now;
            }
        };
        // The first resume finds no session and starts one with id 1,000,000.
        callbacks.onActivityResumed(null);
        long session = sessionOfNextEvent(client);

        callbacks.onActivityPaused(null);
        // Pause at 1,000,000 and resume at 1,240,000: 240,000 ms is within the 300,000 ms timeout,
        // so the session is kept.
        now += 4 * 60 * 1000;
        callbacks.onActivityResumed(null);
        assertEquals(session, sessionOfNextEvent(client));
        callbacks.onActivityPaused(null);
        // Pause at 1,240,000 and resume at 1,600,000: 360,000 ms exceeds the timeout, so the new
        // session's id is 1,600,000.
        now += 6 * 60 * 1000;
        callbacks.onActivityResumed(null);

        assertEquals(now, sessionOfNextEvent(client));
    }

    private static long sessionOfNextEvent(AnalyticsClient client) throws Exception {
        client.logEvent("next");
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag(AnalyticsClient.class.getName());
        // Takes the newest entry under the client's tag, which is the event that was just logged,
        // even after a session_start entry.
        return new JSONObject(events.get(events.size() - 1).msg).getLong("session_id");
    }
}
