/*
 * Shows one category's items in an auto-fitting grid backed by a ContentLayoutAdapter that
 * initialize creates. initialize must run before any click or long press, since both handlers read
 * mAdapter. A click the navigator does not take records the item's position with the activity,
 * then passes the item to the adapter.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.mpp.BaseItemListActivity;

/**
 * Grid form of the content layout, for the tile headline styles (NewsItems2, 4 and 6 adapters),
 * which set the column width while they draw their tiles. Clicks and long presses go to the
 * navigator and the adapter as in ContentListLayout.
 */
public class ContentGridLayout extends GridView implements IContentLayout, AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

	protected ContentLayoutAdapter mAdapter = null;

	public ContentGridLayout(Context context) {
		this(context, null);
	}

	public ContentGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// As many columns as fit the width, with spare width spread evenly between them.
		setNumColumns(AUTO_FIT);
		setStretchMode(STRETCH_SPACING_UNIFORM);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.TRANSPARENT);
		setOnItemClickListener(this);
		setOnCreateContextMenuListener(this);
	}

	public void initialize(String topBookmark, boolean bInitialAd) {
		mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd);
		setAdapter(mAdapter);
	}

	@Override
	public ContentLayoutAdapter getAdapter() {
		return mAdapter;
	}

	public int getItemPosition() {
		return getSelectedItemPosition();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!mAdapter.isEnabled(position)) {
			return;
		}
		// The view must be created with a BaseItemListActivity as its context, or this cast
		// throws.
		BaseItemListActivity activity = (BaseItemListActivity) getContext();
		Object item = mAdapter.getItem(position);
		// The navigator gets the first say; the position is stored only when it declines.
		if (!activity.getNavigator().onItemClicked(item)) {
			activity.setAdapterPosition(mAdapter.getItemAdapterPosition(item));
			mAdapter.onItemClicked(item);
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu);
		BaseItemsAdapter adapter = mAdapter.getItemsAdapter();
		// Without an items adapter, or without adapter menu info, only the menu from super is
		// built.
		if (adapter != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			Object item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
			adapter.onCreateContextMenu(menu, v, menuInfo, item);
		}
	}
}
