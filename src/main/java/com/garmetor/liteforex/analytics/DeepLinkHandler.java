/*
 * Handles URLs passed in from the app's web content. tg: links open in the installed messenger
 * app, or in its Play Store page when it is missing. Login URLs log the user out. Deposit or
 * registration success markers in the URL are reported to AppsFlyer, Facebook's app event logger
 * and the app's own event log. A stored organic-install flag picks the event names. Each deposit
 * reporter runs in its own try block, so a failure in one does not stop the others.
 */
package com.garmetor.liteforex.analytics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.garmetor.liteforex.AppNames;
import com.garmetor.liteforex.MainApp;
import com.garmetor.liteforex.support.AppUtils;
import com.garmetor.liteforex.support.PrefsStore;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkHandler
{


    public static void setUserId(int userId)
    {
        MainApp.setUserId(userId);
    }

    /**
     * Returns false only for a non-empty URL starting with "tg:", after logging it; every other
     * URL, including null, makes the caller show the error.
     */
    public static boolean shouldShowError(Context ctx, int errorCode, String description, String url)
    {
        if (url != null && url.length() > 0 && url.startsWith("tg:"))
        {
            AppUtils.logLine("## [Telegram link]");
            AppUtils.logLine("## ##############################################");
            return false;
        }
        return true;

    }

    public static void handleDeepLink(Context ctx, String url)
    {
        // The second check is needed because "/login-history" contains "/login" as a substring and
        // must not trigger the logout.
        if (AppUtils.urlHostContainsAny(url, AppNames.identifiers, "/login") &&
            !AppUtils.urlHostContainsAny(url, AppNames.identifiers, "/login-history"))
        {
            AppUtils.logoutAndExit(ctx);
        }

        // tg: links return here, so the deposit and registration marker checks below never run for
        // them.
        if (url.length() > 0 && url.startsWith("tg:"))
        {
            if (AppUtils.isPackageInstalled("org.telegram.messenger"))
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            else
                AppUtils.openPlayStore(ctx, "org.telegram.messenger");
            return;
        }


        // catching deposit link
        if (AppUtils.urlHostContainsAny(url, AppNames.identifiers, "marker_action") && AppUtils.urlHostContainsAny(url, AppNames.identifiers, "deposit_success"))
        {
            // The flag defaults to true when the preference is unset, so with no stored
            // attribution result the organic event names are used.
            boolean organic = PrefsStore.getBoolean("DEFAULT_APPSFLYER_ORGANIC_INSTALL", true);

            try
            {
                String revenueStr = Uri.parse(url).getQueryParameter("marker_value");
                // A missing or empty marker_value gives revenue 0. For example, marker_value=150.5
                // is sent as af_revenue 150.5. A non-numeric value throws NumberFormatException,
                // which the catch below absorbs, so only this reporter is skipped.
                double revenue = revenueStr != null && revenueStr.length() > 0 ? Double.valueOf(revenueStr) : 0;
                Map<String, Object> evtParams = new HashMap<>();
                evtParams.put("af_revenue", revenue);
                AppsFlyerLib.getInstance().trackEvent(ctx, organic ? "deposit_organic" : "deposit_not_organic", evtParams);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }


            try
            {
                // The value is parsed again in each block, so a parse failure skips each reporter
                // on its own and keeps the blocks independent. The purchase is always logged in US
                // dollars.
                String revenueStr = Uri.parse(url).getQueryParameter("marker_value");
                double revenue = revenueStr != null && revenueStr.length() > 0 ? Double.valueOf(revenueStr) : 0;
                AppEventsLogger.newLogger(ctx).logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance("USD"));

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                String revenueStr = Uri.parse(url).getQueryParameter("marker_value");
                double revenue = revenueStr != null && revenueStr.length() > 0 ? Double.valueOf(revenueStr) : 0;
                JSONObject params = new JSONObject();
                // A failed put is caught here, so deposit_finish is still logged, just without the
                // value field.
                try
                {
                    params.put("value", revenue);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                MainApp.logEventWithParams("deposit_finish", params);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }

        // catching registration link
        if (AppUtils.urlHostContainsAny(url, AppNames.identifiers, "marker_action") && AppUtils.urlHostContainsAny(url, AppNames.identifiers, "registration_success"))
        {
            boolean organic = PrefsStore.getBoolean("DEFAULT_APPSFLYER_ORGANIC_INSTALL", true);
            // Registration uses the same organic flag and default as deposits, but sends no
            // parameters.
            AppsFlyerLib.getInstance().trackEvent(ctx, organic? "reg_organic":"reg_not_organic", new HashMap<>());

            try
            {
                AppEventsLogger.newLogger(ctx).logEvent(organic?"reg_organic":"reg_not_organic");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            MainApp.logEvent("registration_finish");
        }
    }
}
