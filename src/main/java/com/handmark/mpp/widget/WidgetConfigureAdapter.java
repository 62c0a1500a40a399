package com.handmark.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.goal.R;

import java.util.ArrayList;

/**
 * The categories a home screen widget can show: every bookmark under "G000" that has content,
 * one level deep. A top bookmark with children becomes a header over its children's rows. Only the
 * category rows (GroupListItem) can be picked.
 */
public class WidgetConfigureAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<Object> mItems = new ArrayList<Object>();

	public WidgetConfigureAdapter(Context context) {
		mContext = context;
		GroupDataCache cache = GroupDataCache.getInstance();
		for (Bookmark top : cache.getChildBookmarks("G000")) {
			ArrayList<Bookmark> children = cache.getChildBookmarks(top.Id);
			if (children != null && children.size() > 0) {
				mItems.add(new GroupSeparator(top.Label));
				for (Bookmark child : children) {
					addCategory(child);
				}
			} else {
				addCategory(top);
			}
		}
	}

	/**
	 * Bookmarks without content or custom data have no items to show and are left out, and so are
	 * soccer standings, which the widget's layouts cannot draw.
	 */
	private void addCategory(Bookmark bookmark) {
		if ((bookmark.getContent().length() > 0 || bookmark.isCustom()) && !bookmark.isSoccerTeams()) {
			mItems.add(new GroupListItem(bookmark.Id, bookmark.Label));
		}
	}

	/**
	 * Row of a category, or 0 when it is not listed.
	 */
	public int getItemPosition(String bookmarkId) {
		int count = mItems.size();
		for (int i = 0; i < count; i++) {
			Object item = mItems.get(i);
			if (item instanceof GroupListItem && ((GroupListItem) item).getId().equals(bookmarkId)) {
				return i;
			}
		}
		return 0;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position) instanceof GroupListItem;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (getItem(position) instanceof GroupListItem) ? 0 : 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		View newView = convertView;
		if (item instanceof GroupListItem) {
			if (newView == null || newView.getId() != R.id.browse_group) {
				newView = LayoutInflater.from(mContext).inflate(R.layout.group_list_item, null);
			}
			((TextView) newView.findViewById(R.id.group_title)).setText(((GroupListItem) item).getLabel());
			newView.findViewById(R.id.group_image_layout).setVisibility(View.GONE);
		} else {
			if (newView == null || newView.getId() != R.id.group_separator) {
				newView = LayoutInflater.from(mContext).inflate(R.layout.group_separator, null);
			}
			((TextView) newView.findViewById(R.id.group_label)).setText(((GroupSeparator) item).Label);
		}
		return newView;
	}
}
