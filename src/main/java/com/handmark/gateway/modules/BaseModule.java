/*
 * Base for gateway modules that are also adapters over their own rows. It holds the name,
 * description, enabled and configured flags and view state that the GatewayModule methods return,
 * and counts a module as ready only when it is both enabled and configured. Views using
 * mOnClickModule ask mCallback to show this module, so a subclass must set mCallback before any
 * click.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.handmark.mpp.data.Configuration;

public abstract class BaseModule extends BaseAdapter implements GatewayModule {
	protected String mName = "";
	protected String mDesc = "";
	protected int mID = 0;
	protected int mViewState = 0;
	protected boolean mEnabled = false;
	protected boolean mConfigured = false;
	protected Context mContext = null;
	protected ModuleCallback mCallback = null;

	protected View.OnClickListener mOnClickModule = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mCallback.showModule(BaseModule.this);
		}
	};
	

	@Override
	public void enable(boolean bEnabled) {
		mEnabled = bEnabled;
	}

	public Adapter getAdapter() {
		return this;
	}
	
	/**
	 * Uses the module's first item as its list row, or null when it has none; getView gets no
	 * recycled view and no parent.
	 */
	public View getListViewItem() {
		if(getCount() > 0)
			return getView(0, null, null);
		else
			return null;
	}
	
	protected boolean isReady() {
		return isEnabled() && isConfigured();
	}
	
	protected boolean isConfigured() {
		return mConfigured;
	}
	
	public abstract void initialize(Context context, ModuleCallback callback);

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}
	
	/**
	 * Rows have no stable ids; the id is the position.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0);
	}
	
	
	public String getName() {
		return mName;
	}
	
	public String getDescription() {
		return mDesc;
	}
	
	public void setViewState(int viewState) {
		mViewState = viewState;
	}
	
	/**
	 * Refreshes the shared ModuleManager with the application context rather than mContext.
	 */
	protected void updateModules() {
		Context context = Configuration.getApplicationContext();
		ModuleManager.getInstance().refreshModules(context);
	}
	
}
