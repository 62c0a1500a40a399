/*
 * Lists optional content modules found by class name at run time, one item per enabled module. The
 * constructor tries each name, instantiates classes that exist and implement GatewayModule,
 * initializes them with the context and callback, then builds the item list. getView wraps a
 * module's own adapter in a ContentViewGroup, and onRotate updates stale enabled modules before
 * rotating the one shown in the callback's ViewAnimator.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;

import java.util.ArrayList;

public class ModuleAdapter extends BaseItemsAdapter {

	private static final String TAG = "mpp:ModuleAdapter";
	
	private static final String module_pip_view = "module_pip_view";
	private ArrayList<GatewayModule> mModules = new ArrayList<GatewayModule>();
	private ModuleCallback mCallback = null;
	
	public ModuleAdapter(Context context, ModuleCallback callback) {
		super(context, null, null, 0);
		// optional modules, loaded by class name if present
		String[] modules = new String[] {
			"com.handmark.express.horoscopes.ModuleAdapter",
			"com.handmark.express.scores.ModuleAdapter",
			"com.handmark.express.stocks.ModuleAdapter",
			"com.handmark.express.weather.ModuleAdapter",
		};

		for (String classname : modules ){
			try {
				// A class not packaged in the app throws ClassNotFoundException, which is logged
				// and that name skipped.
				Class<Object> theclass = (Class<Object>) Class.forName(classname);
				if(theclass != null){
					
					// newInstance needs an accessible no-argument constructor; failures are
					// printed and the module skipped, and objects that are not a GatewayModule are
					// dropped.
					Object o = theclass.newInstance();
					if(o instanceof GatewayModule){
						
						GatewayModule module = (GatewayModule)o;
						module.initialize(context, callback);
						mModules.add(module);
					}	
				}
			}
			catch (ClassNotFoundException e) {
				Diagnostics.w(TAG, "ClassNotFoundException: " + e.getMessage());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
		
		// Runs before mCallback is set, so building the item list must not use it.
		updateAvailableItems(false, false);
		mCallback = callback;
	}
	
	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
		// Rebuilds from scratch, so modules disabled since the last call drop out; both flags are
		// ignored here.
		mItems.clear();
		
		//add the enabled modules
		for(GatewayModule module: mModules) 
			if(module.isEnabled())
				mItems.add(module);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ContentViewGroup is built on every call; convertView is not reused.
		final GatewayModule mItem = (GatewayModule)getItem(position);
		ContentViewGroup moduleGroup = new ContentViewGroup(mContext);
		moduleGroup.setAdapter(mItem.getAdapter());
		moduleGroup.setCurrentScreen(0);
		return moduleGroup;
	}

	public void onRotate() {
		if(Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "onRotate");
		}
		// Every enabled module that reports stale is updated before the shown one rotates.
		for(GatewayModule module: mModules) 
			if(module.isEnabled() && module.isStale())
				module.update();
		
		ViewAnimator moduleParent = mCallback.getModuleParent();
		int position = moduleParent.getDisplayedChild();
		// The displayed child's index is looked up in mItems. Indices past its end skip rotation
		// and logging.
		if(position < mItems.size()) {
			// The animator's children are taken to follow mItems order, so the displayed index
			// picks the module whose view is on screen.
			GatewayModule module = (GatewayModule) mItems.get(position);
			ContentViewGroup view = (ContentViewGroup) moduleParent.getCurrentView();
			module.rotate(view);
			// Logs the view against the top bookmark with the module's name.
			EventLog.trackEvent(module_pip_view, AppSettings.getInstance().getTopBookmark(), module.getName());
		}
	}

	public void onPause() {
		if(Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "onPause");
		}
	}

	public void onResume() {
		if(Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "onResume");
		}
	}
}
