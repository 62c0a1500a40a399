package com.handmark.mpp.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * List adapter over mItems, which subclasses fill and draw with their own getView. Every row is
 * enabled and of one type; onChanged tells the attached lists to redraw.
 */
public abstract class BaseCustomListAdapter implements ListAdapter {

	protected final ArrayList<Object> mItems = new ArrayList<Object>();

	private final DataSetObservable mObservable = new DataSetObservable();

	public BaseCustomListAdapter() {
	}

	/**
	 * Call after changing mItems or the state of an item.
	 */
	public void onChanged() {
		mObservable.notifyChanged();
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}

	public int getCount() {
		return mItems.size();
	}

	/**
	 * Out-of-range positions give null.
	 */
	public Object getItem(int position) {
		return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean hasStableIds() {
		return false;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean isEmpty() {
		return mItems.isEmpty();
	}
}
