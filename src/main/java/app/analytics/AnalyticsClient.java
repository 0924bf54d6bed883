package app.analytics;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics client. It keeps the user id and the session that the activity lifecycle gives
 * it, and writes every event that it would send (type, properties, user id, session, time)
 * through Logger; there is no analytics server here.
 */
public class AnalyticsClient {
    private static final String tag = AnalyticsClient.class.getName();
    /**
     * A pause longer than this ends the session; the next resume starts a new one.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 5 * 60 * 1000;
    private static Logger logger = Logger.getInstance();

    private final String instanceName;
    private Context context;
    private String apiKey;
    private String userId;
    private boolean trackSessionEvents = true;
    private boolean foregroundTracking = false;
    private long sessionId = -1;
    private long lastActiveTime = -1;

    AnalyticsClient(String instanceName) {
        this.instanceName = instanceName;
    }

    public synchronized AnalyticsClient initialize(Context context, String apiKey) {
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
        return this;
    }

    /**
     * Sessions then follow the app's activities: see LifecycleCallbacks.
     */
    public AnalyticsClient enableForegroundTracking(Application application) {
        application.registerActivityLifecycleCallbacks(new LifecycleCallbacks(this));
        return this;
    }

    synchronized void init() {
        foregroundTracking = true;
    }

    /**
     * With true, the client logs session_start itself whenever a session starts.
     */
    public synchronized AnalyticsClient trackSessionEvents(boolean track) {
        trackSessionEvents = track;
        return this;
    }

    public synchronized AnalyticsClient setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    synchronized void recordResume(long time) {
        boolean expired = sessionId < 0 || time - lastActiveTime > SESSION_TIMEOUT_MILLIS;
        lastActiveTime = time;
        if (expired) {
            sessionId = time;
            if (trackSessionEvents) {
                logEvent("session_start");
            }
        }
    }

    synchronized void recordPause(long time) {
        lastActiveTime = time;
    }

    public void logEvent(String eventType) {
        logEvent(eventType, null);
    }

    /**
     * Without foreground tracking, each event keeps the session going as an activity would.
     */
    public synchronized void logEvent(String eventType, JSONObject eventProperties) {
        if (context == null || apiKey == null) {
            throw new ClientException("The client " + instanceName + " is not initialized");
        }
        long time = System.currentTimeMillis();
        if (!foregroundTracking) {
            recordResume(time);
        }
        try {
            JSONObject event = new JSONObject()
                    .put("event_type", eventType)
                    .put("event_properties", eventProperties != null ? eventProperties : new JSONObject())
                    .put("user_id", userId != null ? userId : JSONObject.NULL)
                    .put("session_id", sessionId)
                    .put("time", time);
            logger.logInfo(tag, event.toString());
        } catch (JSONException e) {
            logger.logErrorWithCause(tag, "Could not record " + eventType, e);
        }
    }
}
