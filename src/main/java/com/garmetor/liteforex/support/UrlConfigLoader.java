/*
 * Fetches the four screen URLs as a single JSON answer and stores them in static fields, which the
 * getters read from any thread. The request goes to broker.server plus /mobile/urls and carries
 * the device language; campaign and promo_code parameters are added only when known. A response
 * replaces the URLs only if all four are present and non-empty. Otherwise the previous values stay
 * and the callback hears onFailure; onError means the request itself failed.
 */
package com.garmetor.liteforex.support;

import com.garmetor.liteforex.MainApp;
import com.garmetor.liteforex.analytics.TlsClientFactory;
import com.garmetor.liteforex.code.services.AuthApi;
import com.garmetor.liteforex.listeners.AuthUrlCallback;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Loads the screens' URLs from the broker's server in the app's language, with the campaign and
 * promo code once they are known. The server's address is the setting broker.server (a system
 * property), https://my.broker.example by default.
 */
public class UrlConfigLoader
{
	private static final String DEFAULT_SERVER = "https://my.broker.example";
	/**
	 * Created lazily by getService and then reused for every fetch.
	 */
	private static AuthApi service;
	/**
	 * Written last on success, so once isUrlsLoaded reports true, the other three URLs from the
	 * same answer are already visible.
	 */
	private static volatile String loginUrl;
	private static volatile String demoUrl;
	private static volatile String registrationUrl;
	private static volatile String resetPasswordUrl;

	public static String getLoginUrl()
	{
		return loginUrl;
	}

	public static String getDemoUrl()
	{
		return demoUrl;
	}

	public static String getRegistrationUrl()
	{
		return registrationUrl;
	}

	public static String getResetPasswordUrl()
	{
		return resetPasswordUrl;
	}

	public static boolean isUrlsLoaded()
	{
		return loginUrl != null;
	}

	public static void refreshUrls()
	{
		fetchUrls(null);
	}

	/**
	 * Synchronized so that concurrent first calls share one service instead of each building their
	 * own.
	 */
	private static synchronized AuthApi getService()
	{
		if(service == null)
		{
			service = new Retrofit.Builder()
					.baseUrl(DEFAULT_SERVER)
					.addConverterFactory(ScalarsConverterFactory.create())
					.client(TlsClientFactory.createClientBuilder().build())
					.build()
					.create(AuthApi.class);
		}
		return service;
	}

	/**
	 * Reports to callback, where one is given: onSuccess once the four URLs are loaded,
	 * onFailure when the server answers without them, onError when it cannot be reached.
	 */
	public static void fetchUrls(final AuthUrlCallback callback)
	{
		// The property is read on every call, so a changed broker.server applies to the next
		// fetch.
		String url = System.getProperty("broker.server", DEFAULT_SERVER) + "/mobile/urls";
		Map<String, String> params = new HashMap<>();
		if(MainApp.campaign != null)
			params.put("campaign", MainApp.campaign);
		// Read on each fetch, so a promo code saved later is sent with the next refresh.
		String promoCode = PrefsStore.getString("APPSFLYER_PROMO_CODE", null);
		if(promoCode != null)
			params.put("promo_code", promoCode);

		// The two variants differ only in the query map, which is passed only when it holds at
		// least one entry.
		Call<String> call = params.isEmpty()
				? getService().getPage(url, AppUtils.getLanguageCode())
				: getService().getPageWithParams(url, params, AppUtils.getLanguageCode());
		call.enqueue(new Callback<String>()
		{
			@Override
			public void onFailure(Call<String> call, Throwable t)
			{
				AppUtils.logFailure(call, t);
				if(callback != null)
					callback.onError();
			}

			@Override
			public void onResponse(Call<String> call, Response<String> response)
			{
				AppUtils.logResponse(call, response);
				try
				{
					// A null body, as Retrofit gives for an error status, or a missing key throws
					// here and lands in the catch, leaving the stored URLs unchanged.
					JSONObject urls = new JSONObject(response.body());
					String login = urls.getString("login");
					String demo = urls.getString("demo");
					String registration = urls.getString("registration");
					String resetPassword = urls.getString("reset_password");
					// All four are checked before any is stored, so a partly empty answer never
					// mixes new and old URLs.
					if(login.isEmpty() || demo.isEmpty() || registration.isEmpty() || resetPassword.isEmpty())
						throw new IllegalArgumentException("an empty URL");
					demoUrl = demo;
					registrationUrl = registration;
					resetPasswordUrl = resetPassword;
					loginUrl = login;
				}
				catch(Exception e)
				{
					AppUtils.logLine("[URLs]: no usable URLs: " + e.getMessage());
					// The callback is optional; refreshUrls passes null and relies only on the
					// stored fields.
					if(callback != null)
						callback.onFailure();
					return;
				}
				if(callback != null)
					callback.onSuccess();
			}
		});
	}
}
