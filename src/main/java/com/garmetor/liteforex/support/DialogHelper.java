package com.garmetor.liteforex.support;

import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.garmetor.liteforex.R;
import com.garmetor.liteforex.listeners.DialogActionListener;

/**
 * Builds the app's message dialogs; the caller shows them. The last one built is kept so that
 * a screen can cancel it when it goes.
 */
public class DialogHelper
{
	private static Dialog currentDialog;

	public static Dialog getCurrentDialog()
	{
		return currentDialog;
	}

	public static Dialog showMessageDialog(Context context, String title, String message, DialogActionListener listener)
	{
		currentDialog = new AlertDialog.Builder(context, R.style.DialogStyle)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onConfirm())
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancel())
				.create();
		return currentDialog;
	}
}
