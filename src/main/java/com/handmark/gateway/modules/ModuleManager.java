/*
 * Keeps one shared manager that fills a ViewAnimator, supplied by a ModuleCallback, with one
 * full-size view per module from a ModuleAdapter, then drives it. addModuleViews must come first:
 * it stores the callback and builds the views. After that, rotate flips to the next module, pause
 * and resume forward to the adapter and gate rotation, and setCurrentModule jumps to a given
 * module and logs a pip-view event. refreshModules rebuilds the views when the module set changes,
 * keeps the shown index, sizes the bar's parent to a fixed height or zero, and notifies any list
 * adapter handed out by getModuleListAdapter.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ViewAnimator;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

/********************************************************************************
 * Class: ModuleManager
 * 
 * Helper class to keep track of all the active modules, controlling which
 * module is visible, and handles lifecycle for modules
 ********************************************************************************/
public class ModuleManager
{
	// ====================
	// Private members
	// ====================
	private static final String TAG = "mpp:ModuleManager";
	private static ModuleManager _SingleInstance = null;
	/**
	 * Most recent on/off list adapter handed out; refreshModules notifies it so the list reflects
	 * the new module set.
	 */
	private ModuleListAdapter mModuleListAdapter = null;
	/**
	 * Null until the first refreshModules that has a callback; a non-null value is what lets
	 * rotate, pause and resume act.
	 */
	private ModuleAdapter mModuleAdapter = null;
	private ModuleCallback mCallback = null;
	/**
	 * Changed only by pause and resume once the adapter exists; while true, rotate does nothing.
	 */
	private boolean mPaused = false;
	/**
	 * False until the first addModuleViews finishes, so that first refresh shows child 0 and logs
	 * it instead of restoring a saved index.
	 */
	private boolean mInitialized = false;
	private static final String module_pip_view = "module_pip_view";

	// ====================
	// Constructor and singleton
	// ====================
	/**
	 * Default constructor
	 */
	private ModuleManager()
	{

	}

	/**
	 * Created lazily on the first call; every later call returns the same object, so module state
	 * is shared by all callers.
	 */
	public static ModuleManager getInstance()
	{
		if (_SingleInstance == null)
			_SingleInstance = new ModuleManager();
		return _SingleInstance;
	}

	// ====================
	// Public interface
	// ====================
	/**
	 * Returns an adapter useful for displaying all the modules that can be
	 * turned on/off
	 */
	public ListAdapter getModuleListAdapter(Context context)
	{
		// Each call builds a new adapter and replaces the reference, so only the latest one gets
		// refresh notifications.
		mModuleListAdapter = new ModuleListAdapter(context);
		return mModuleListAdapter;
	}

	public void addModuleViews(Context context, ModuleCallback callback)
	{
		if (Diagnostics.getInstance().isEnabled(Log.INFO))
			Diagnostics.d(TAG, "addModuleViews");
		mCallback = callback;
		// Dropping the adapter forces refreshModules to build a new one bound to the new callback.
		mModuleAdapter = null;
		refreshModules(context);
		// Set after the refresh so the first build logs the shown module, while later refreshes
		// restore the displayed index instead.
		mInitialized = true;
	}

	public void rotate()
	{
		if (Diagnostics.getInstance().isEnabled(Log.INFO))
			Diagnostics.d(TAG, "rotate Paused=" + mPaused);
		// Does nothing before addModuleViews or while paused. mModuleAdapter is only created after
		// mCallback is known to be non-null.
		// SDK 35's ViewAnimator.showNext divides by the child count, so an empty bar is not rotated.
		if ((null != mModuleAdapter) && !mPaused && mModuleAdapter.getCount() > 0)
		{
			// Advances the animator, using the slide animations when refreshModules set them, and
			// then lets the adapter react to the new module.
			mCallback.getModuleParent().showNext();
			mModuleAdapter.onRotate();
		}
	}

	public void pause()
	{
		if (Diagnostics.getInstance().isEnabled(Log.INFO))
			Diagnostics.d(TAG, "pause");
		if (null != mModuleAdapter)
		{
			mModuleAdapter.onPause();
			// Before addModuleViews this is a no-op, so mPaused stays false.
			mPaused = true;
		}
	}

	public void resume()
	{
		if (Diagnostics.getInstance().isEnabled(Log.INFO))
			Diagnostics.d(TAG, "resume");
		if (null != mModuleAdapter)
		{
			mModuleAdapter.onResume();
			mPaused = false;
		}
	}

	public void setCurrentModule(int position)
	{
		// Needs addModuleViews to have run, since mCallback and mModuleAdapter are used here
		// without null checks.
		ViewAnimator moduleparent = mCallback.getModuleParent();
		// Selecting the module already on screen neither re-animates nor logs a second event.
		if (moduleparent.getDisplayedChild() != position)
		{
			moduleparent.setDisplayedChild(position);
			GatewayModule module = (GatewayModule) mModuleAdapter.getItem(position);
			if (null != module)
			{
				// Logs the pip view under the top bookmark with the module name; a null item from
				// the adapter skips logging.
				EventLog.trackEvent(module_pip_view, AppSettings.getInstance().getTopBookmark(), module.getName());
			}
		}
	}

	public void refreshModules(Context context)
	{
		if (Diagnostics.getInstance().isEnabled(Log.INFO))
			Diagnostics.d(TAG, "refreshModules");
		// Without a callback there is no animator to fill, so nothing is built.
		if (null == mCallback)
			return;
		ViewAnimator moduleparent = mCallback.getModuleParent();
		// save the active module/pip view
		int nCurrentView = 0;
		// Read before removeAllViews clears the children, so if module 2 is on screen, module 2 is
		// shown again after the rebuild.
		if (mInitialized)
			nCurrentView = moduleparent.getDisplayedChild();

		moduleparent.setAnimateFirstView(true);
		moduleparent.removeAllViews();
		if (null == mModuleAdapter)
		{
			mModuleAdapter = new ModuleAdapter(context, mCallback);
		}
		// Refreshes the adapter's module set before its count is read below.
		mModuleAdapter.updateAvailableItems(false, false);
		if (null != mModuleListAdapter)
			mModuleListAdapter.notifyDataSetChanged();
		int size = mModuleAdapter.getCount();
		for (int idx = 0; idx < size; idx++)
		{
			View view = mModuleAdapter.getView(idx, null, moduleparent);
			// Each module view fills the whole animator, so only the displayed child is visible.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			moduleparent.addView(view, params);
		}
		// now that they are loaded set the animations
		if (moduleparent.getChildCount() > 1)
		{
			// Slide animations of 500 ms are set only when there is more than one module to flip
			// between.
			Animation in = AnimationUtils.loadAnimation(context, R.anim.slide_bottom_to_top);
			in.setDuration(500);
			moduleparent.setInAnimation(in);
			Animation out = AnimationUtils.loadAnimation(context, R.anim.slide_bottom_to_top2);
			out.setDuration(500);
			moduleparent.setOutAnimation(out);
		}
		// set the height
		View parent = (View) moduleparent.getParent();
		// The cast assumes the animator's parent sits in a FrameLayout; that parent's height, not
		// the animator's, sizes the bar.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parent.getLayoutParams();
		if (moduleparent.getChildCount() > 0)
		{
			// The cast assumes flipper_pattern is a bitmap, and tiling it both ways repeats the
			// pattern across the bar.
			BitmapDrawable background = (BitmapDrawable) Utils.getDrawable(context, "flipper_pattern");
			background.setTileModeX(Shader.TileMode.REPEAT);
			background.setTileModeY(Shader.TileMode.REPEAT);
			moduleparent.setBackgroundDrawable(background);

			// Extra-large layouts use a raw 72, and all others pass 45 through Utils.getPixels.
			if (Configuration.isXLargeLayout())
				params.height = 72;
			else
				params.height = Utils.getPixels(context, 45);
			// on first load track the shown module, otherwise restore the active module/pip view
			if (!mInitialized)
			{
				// On first load nCurrentView is still 0, so this logs the first module.
				GatewayModule module = (GatewayModule) mModuleAdapter.getItem(nCurrentView);
				if (null != module)
					EventLog.trackEvent(module_pip_view, AppSettings.getInstance().getTopBookmark(), module.getName());
			}
			else
			{
				// ViewAnimator wraps an index at or past the new child count to 0, so restoring 3
				// after the set shrinks to 2 modules shows child 0.
				moduleparent.setDisplayedChild(nCurrentView);
			}
		}
		else
		{
			// With no modules the bar collapses to zero height.
			params.height = 0;
		}
		parent.setLayoutParams(params);
	}
}
