/*
 * Registration record for ViewSwitcher: the position that selects the view, the view itself, an
 * optional callback told when the view is shown or hidden, and a keepVisible flag that stops
 * ViewSwitcher from hiding it. Each constructor leaves the fields it does not take at their
 * defaults: a null listener and keepVisible false.
 */
package com.garmetor.liteforex.models;

import android.view.View;

import com.garmetor.liteforex.listeners.NavigationCallback;

public class ViewEntry
{
	public int position;
	public View view;
	public NavigationCallback listener;
	public boolean keepVisible = false;
	
	public ViewEntry(int pos, View view, NavigationCallback listener)
	{
		this.position = pos;
		this.view = view;
		this.listener = listener;
	}
	
	public ViewEntry(int pos, View view, boolean keepVisible)
	{
		this.position = pos;
		this.view = view;
		this.keepVisible = keepVisible;
	}
	
	public ViewEntry(int pos, View view)
	{
		this.position = pos;
		this.view = view;
	}
}
