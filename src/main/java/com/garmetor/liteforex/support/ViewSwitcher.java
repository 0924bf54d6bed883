/*
 * Shows the registered views at a chosen position and hides the rest, calling each view's callback
 * when its visibility changes. Views are matched by position, so entries that share a position are
 * shown together.
 */
package com.garmetor.liteforex.support;

import android.view.View;

import com.garmetor.liteforex.models.ViewEntry;
import com.garmetor.liteforex.listeners.NavigationCallback;

import java.util.ArrayList;
import java.util.List;

public class ViewSwitcher
{
	private final List<ViewEntry> childs = new ArrayList<>();
	/**
	 * Starts at -1, so the first select of any position other than -1 is never skipped.
	 */
	private int currentPos = -1;
	
	public int getSelectedIndex()
	{
		return this.currentPos;
	}
	
	public void addView(int pos, View view)
	{
		this.childs.add(new ViewEntry(pos, view));
	}
	
	public void addViewWithListener(int pos, View view, NavigationCallback listener)
	{
		this.childs.add(new ViewEntry(pos, view, listener));
	}
	public void addPersistentView(int pos, View view, boolean keepVisible)
	{
		this.childs.add(new ViewEntry(pos, view, keepVisible));
	}
	
	public void select(int pos)
	{
		// Selecting the current position again does nothing, so callbacks do not fire twice.
		if(this.currentPos == pos)
			return;
		
		this.currentPos = pos;
		
		for(int i = 0; i < this.childs.size(); i++)
		{
			if(this.childs.get(i).position == pos)
			{
				// Callbacks fire only on a real change: onForward when a hidden view becomes
				// visible, onBack when a shown view becomes GONE. An INVISIBLE view counts as
				// shown and is set to GONE. keepVisible views are never hidden and never get
				// onBack.
				if(this.childs.get(i).view.getVisibility() != View.VISIBLE)
				{
					this.childs.get(i).view.setVisibility(View.VISIBLE);
					if(this.childs.get(i).listener != null)
						this.childs.get(i).listener.onForward();
				}
			}
			else if(this.childs.get(i).view.getVisibility() != View.GONE
			&& !childs.get(i).keepVisible)
			{
				this.childs.get(i).view.setVisibility(View.GONE);
				if(this.childs.get(i).listener != null)
					this.childs.get(i).listener.onBack();
			}
		}
	}
}
