/*
 * Sets up process-wide state when the application starts. It stores the application context and a
 * shared cookie/session manager in static fields, starts the attribution SDK and the analytics
 * client, logs a session start, applies preference defaults, watches for system locale changes,
 * and loads URL configuration if it is not loaded yet. The static logging helpers catch every
 * exception, so a failing analytics client never reaches the caller. The attribution callback
 * writes a promo code and an organic-install flag into PrefsStore and refreshes URLs when a
 * campaign arrives.
 */
package com.garmetor.liteforex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.garmetor.liteforex.analytics.SafeCookieManager;
import com.garmetor.liteforex.analytics.TextCodec;
import com.garmetor.liteforex.support.AppUtils;
import com.garmetor.liteforex.support.PrefsStore;
import com.garmetor.liteforex.support.UrlConfigLoader;

import app.analytics.AnalyticsClient;
import app.analytics.ClientRegistry;

import java.util.Map;

import org.json.JSONObject;

public class MainApp extends Application {

    /**
     * Assigned in onCreate, so it is null until the Application has been created.
     */
    public static volatile Context appContext;
    /**
     * Created once in onCreate; AuthorizeActivity reads it for stored cookies and saves login
     * cookies into it.
     */
    public static volatile SafeCookieManager userSession;
    /**
     * Set to true by the receiver registered in onCreate; nothing in this class resets it.
     */
    public static volatile boolean isLocaleChanged;
    public static volatile long launchTime;
    /**
     * Last campaign value from attribution data; stays null until the conversion callback delivers
     * one.
     */
    public static volatile String campaign;

    public static void logEvent(String eventName) {
        logEventWithParams(eventName, null);
    }

    /**
     * Writes a debug line, then calls the one-argument or two-argument logEvent on the default
     * client depending on params; logEvent forwards here with null params.
     */
    public static void logEventWithParams(String event, JSONObject params) {
        try {
            AppUtils.logLine("[Amplitude]: " + event + " log" + (params != null ? " with params: " + params.toString() : ""));
            if (params == null) {
                ClientRegistry.getDefault().logEvent(event);
            } else {
                ClientRegistry.getDefault().logEvent(event, params);
            }
        } catch (Exception e) {
            AppUtils.logLine("[Amplitude]: log fail");
            e.printStackTrace();
        }
    }

    private void initAmplitude() {
        try {
            AnalyticsClient analyticsClient = ClientRegistry.getDefault();
            // The init key is Base64-decoded at call time; any failure here lands in the catch and
            // leaves the client uninitialized.
            analyticsClient.initialize(this, TextCodec.decodeBase64("YzFiMWU4NjY2MTUyY2JkODBmMDY5ODlmNWVmYTFjOGM="));
            analyticsClient.enableForegroundTracking(this);
            // Automatic session events are off; onCreate logs its own session_start event instead.
            ClientRegistry.getDefault().trackSessionEvents(false);
        } catch (Exception e) {
            AppUtils.logLine("[Amplitude]: initialization fail");
            e.printStackTrace();
        }
    }

    private void initAppsFlyer() {
        try {
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> map) {

                    if(map != null) {

                        if(map.containsKey("code") && (map.get("code") != null)) {
                            PrefsStore.putString("APPSFLYER_PROMO_CODE", map.get("code"));
                        }

                        if(map.containsKey("campaign") && (map.get("campaign") != null)) {
                            campaign = map.get("campaign");

                            // Written after the code above, so a match on this campaign value
                            // replaces any promo code just stored from the code key.
                            if(campaign != null && campaign.trim().equalsIgnoreCase("260250519")) {
                                PrefsStore.putString("APPSFLYER_PROMO_CODE", "APPUP");
                            }

                            // The campaign field is assigned before this refresh, so the reload
                            // runs with the campaign already set.
                            UrlConfigLoader.refreshUrls();
                        }

                        // Only a literal "false" (any case) stops here, which keeps the organic
                        // flag from being rewritten on later launches; a missing or different
                        // value continues.
                        if(map.containsKey("is_first_launch") && (map.get("is_first_launch") != null) && map.get("is_first_launch").equalsIgnoreCase("false")) {
                            return;
                        }

                        if(map.containsKey("af_status") && (map.get("af_status") != null)) {
                            // True only when af_status equals "Organic" ignoring case; any other
                            // status stores false.
                            PrefsStore.putBoolean("DEFAULT_APPSFLYER_ORGANIC_INSTALL", map.get("af_status").equalsIgnoreCase("Organic"));
                        }
                    }
                }

                @Override
                public void onInstallConversionFailure(String s) {

                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {

                }

                @Override
                public void onAttributionFailure(String s) {

                }
            };

            // The listener must be passed to init before startTracking so conversion data reaches
            // it; the dev key is Base64-decoded like the analytics key.
            AppsFlyerLib.getInstance().init(TextCodec.decodeBase64("M2I1V2dxZ2RhdlFBbmViaFNVRjM3NQ=="), conversionListener, getApplicationContext());
            AppsFlyerLib.getInstance().startTracking(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The analytics client takes the id as a string, so the int is converted with String.valueOf.
     */
    public static void setUserId(int userId) {
        try {
            ClientRegistry.getDefault().setUserId(String.valueOf(userId));
            AppUtils.logLine("[Amplitude]: user id: " + String.valueOf(userId));
        } catch (Exception e) {
            AppUtils.logLine("[Amplitude]: set user id fail");
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        // appContext and userSession are set first, before anything else in startup runs that may
        // read them.
        super.onCreate();

        appContext = getApplicationContext();
        userSession = new SafeCookieManager();

        initAppsFlyer();
        initAmplitude();

        // Logged after initAmplitude, so the event goes to an initialized client if initialization
        // succeeded.
        logEvent("session_start");

        PrefsStore.initDefaults();

        // isLocaleChanged tells the open web screens that the system language has changed.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isLocaleChanged = true;
            }
        }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        // Loads URLs only if they are not loaded yet; the attribution callback can trigger another
        // refresh later once a campaign arrives.
        if (!UrlConfigLoader.isUrlsLoaded())
            UrlConfigLoader.refreshUrls();
    }

    public static void resetTracking() {
    }

    public static void clearTracking() {
    }
}
