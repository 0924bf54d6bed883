package com.garmetor.liteforex.support;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Relocks the app: a return to the main screen later than the timeout after it was left goes back
 * to AuthorizeActivity, which asks for the saved PIN.
 */
public class SessionTimer
{
	private static final long SESSION_TIMEOUT_MILLIS = 5 * 60 * 1000;
	private static long leftAt = 0;

	public static void endSession()
	{
		leftAt = 0;
	}

	public static void markSessionStart()
	{
		leftAt = SystemClock.elapsedRealtime();
	}

	public static void checkSession(Activity activity)
	{
		if(leftAt != 0 && SystemClock.elapsedRealtime() - leftAt > SESSION_TIMEOUT_MILLIS && PrefsStore.isPinSet())
			AppUtils.logoutAndExit(activity);
	}
}
