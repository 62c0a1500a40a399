package com.handmark.mpp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The category list in the sliding panel. It lists the navigator's groups; what a tap does is up to
 * the item click listener.
 */
public class DrawerView extends ListView {

	private DrawerAdapter mDrawerAdapter = null;

	public DrawerView(Context context) {
		this(context, null);
	}

	public DrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Fills the list from the navigator adapter as it is now; call again after the navigator is
	 * rebuilt.
	 */
	public void init(NavigatorAdapter adapter) {
		mDrawerAdapter = new DrawerAdapter(getContext(), adapter);
		setAdapter(mDrawerAdapter);
	}

	@Override
	public DrawerAdapter getAdapter() {
		return mDrawerAdapter;
	}
}
