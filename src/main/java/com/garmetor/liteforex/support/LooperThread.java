package com.garmetor.liteforex.support;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread that runs the posted tasks one after another.
 */
public class LooperThread extends HandlerThread
{
	private final Handler handler;

	public LooperThread(String name)
	{
		super(name);
		start();
		handler = new Handler(getLooper());
	}

	public void post(Runnable task)
	{
		handler.post(task);
	}
}
