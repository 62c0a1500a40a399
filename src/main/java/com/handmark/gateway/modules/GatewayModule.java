/*
 * Contract ModuleAdapter uses for optional content modules: each is initialized with a context and
 * callback, supplies an adapter, list and detail views, and reports whether it is enabled or
 * stale.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public interface GatewayModule {
	/**
	 * Values passed to setViewState.
	 */
	public static final int MODULE_STATE_EXPANDED = 1;
	public static final int MODULE_STATE_COLLAPSED = 2;

	public void initialize(Context context, ModuleCallback callback);
	
	public void rotate(ViewGroup parent);

	public Adapter getAdapter();
	
	public View getListViewItem();
	
	public View getDetailViewItem();
	
	public boolean isStale();
	
	public void update();
	
	public boolean isEnabled();
	
	public String getName();
	
	public String getDescription();
	
	public void setViewState(int viewState);

	void enable(boolean b);
	
}
