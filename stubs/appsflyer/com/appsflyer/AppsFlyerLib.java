/*
 * Stand-in for the AppsFlyer SDK (the attribution service is not here). It keeps the conversion
 * listener that it is given and, once tracking has started, the events that it is asked to track,
 * so that a run can read them and hand the listener install data.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public AppsFlyerConversionListener conversionListener;
    public boolean tracking;
    public final Map<String, Map<String, Object>> trackedEvents = new LinkedHashMap<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        return this;
    }

    public void startTracking(Application application) {
        tracking = true;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (tracking) {
            trackedEvents.put(eventName, eventValues);
        }
    }
}
