/*
 * Forwards Android activity resume and pause events to an AnalyticsClient as wall-clock timestamps
 * in milliseconds, and ignores every other lifecycle event. The client is given once to the
 * constructor, which also calls its init. Each later resume or pause callback checks that client
 * first, so a null client turns each of those events into an error log and nothing else.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String tag = LifecycleCallbacks.class.getName();
    private static Logger logger = Logger.getInstance();
    private AnalyticsClient client = null;

    /**
     * A null client leaves the private field null for good, since only this constructor assigns
     * it; init runs only for a non-null client.
     */
    public LifecycleCallbacks(AnalyticsClient client) {
        if (client == null) {
            logger.logError(tag, "Need to initialize AmplitudeCallbacks with AmplitudeClient instance");
            return;
        }
        this.client = client;
        client.init();
    }

    /**
     * Protected so a subclass can supply another clock; both recorded events take their time from
     * here.
     */
    protected long currentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (client == null) {
            logger.logError(tag, "Need to initialize AmplitudeCallbacks with AmplitudeClient instance");
            return;
        }
        client.recordResume(currentTime());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (client == null) {
            logger.logError(tag, "Need to initialize AmplitudeCallbacks with AmplitudeClient instance");
            return;
        }
        client.recordPause(currentTime());
    }

    @Override
    public void onActivityCreated(Activity activity,
                                  Bundle savedInstanceState) {
        // ignore
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // ignore
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // ignore
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // ignore
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle outState) {
        // ignore
    }
}
