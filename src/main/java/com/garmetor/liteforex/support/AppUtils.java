package com.garmetor.liteforex.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import com.garmetor.liteforex.MainApp;
import com.garmetor.liteforex.activity.AuthorizeActivity;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class AppUtils
{
	public static void logLine(String line)
	{
		Log.d("App", line);
	}

	public static void logFailure(Call<?> call, Throwable t)
	{
		logLine("[Request]: " + call.request().url() + " failed: " + t);
	}

	public static void logResponse(Call<?> call, Response<?> response)
	{
		logLine("[Request]: " + call.request().url() + " answered " + response.code());
	}

	public static String getLanguageCode()
	{
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The URL with its language path segment (the first, of two letters) set to lang; a URL
	 * without one gets it in front of its path.
	 */
	public static String buildLocalizedUrl(String url, String lang)
	{
		Uri uri = Uri.parse(url);
		List<String> segments = uri.getPathSegments();
		Uri.Builder builder = uri.buildUpon().path(lang);
		int first = !segments.isEmpty() && segments.get(0).matches("[a-z]{2}") ? 1 : 0;
		for(String segment : segments.subList(first, segments.size()))
			builder.appendPath(segment);
		return builder.build().toString();
	}

	public static String[] getUrlPathSegments(String url)
	{
		try
		{
			return Uri.parse(url).getPathSegments().toArray(new String[0]);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * True when the URL's host contains identifier and the URL contains part.
	 */
	public static boolean urlHostContains(String url, String identifier, String part)
	{
		String host = Uri.parse(url).getHost();
		return host != null && host.contains(identifier) && url.contains(part);
	}

	public static boolean urlHostContainsAny(String url, String[] identifiers, String part)
	{
		for(String identifier : identifiers)
		{
			if(urlHostContains(url, identifier, part))
				return true;
		}
		return false;
	}

	public static void clearCookies(Context context)
	{
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();
	}

	/**
	 * Opens the login screen (AuthorizeActivity) as a new task and closes the calling activity.
	 */
	public static void logoutAndExit(Context context)
	{
		Intent intent = new Intent(context, AuthorizeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		if(context instanceof Activity)
			((Activity) context).finish();
	}

	public static boolean isPackageInstalled(String packageName)
	{
		try
		{
			MainApp.appContext.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * The store app's page of the package, or its web page where no store app is installed.
	 */
	public static void openPlayStore(Context context, String packageName)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch(ActivityNotFoundException e)
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	public static boolean isNetworkAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager) MainApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * Shows or hides the soft keyboard of the activity that context is; force shows or hides it
	 * even where the user opened or closed it.
	 */
	public static void toggleKeyboard(boolean show, boolean force, Context context)
	{
		if(!(context instanceof Activity))
			return;
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = ((Activity) context).getWindow().getDecorView();
		if(show)
			manager.showSoftInput(view, force ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT);
		else
			manager.hideSoftInputFromWindow(view.getWindowToken(), force ? 0 : InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * The context for a web view: on Android 5.x a WebView fails with AppCompat's resources, so
	 * it gets a context of its own configuration there.
	 */
	public static Context wrapContext(Context context)
	{
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
			return context.createConfigurationContext(new Configuration());
		return context;
	}
}
