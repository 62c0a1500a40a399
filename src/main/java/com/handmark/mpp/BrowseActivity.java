package com.handmark.mpp;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppRSSBookmarkAdd;
import com.handmark.mpp.server.MppRSSBookmarkDelete;
import com.handmark.mpp.server.MppServerBase;

import java.util.IdentityHashMap;

/**
 * The catalog of categories from MppBrowser, one level at a time. A category with sub-categories
 * opens them (its own row comes first when it can be a favourite); any other row adds or removes
 * that favourite with MppRSSBookmarkAdd or MppRSSBookmarkDelete. Their replies update the user's
 * categories, and the home screen rebuilds through its data-changed listener.
 */
public class BrowseActivity extends ListActivity implements ISupportProgress {

	private static final String TAG = "mpp:BrowseActivity";
	private static final String ROOT = "G000";

	/**
	 * Null until the first catalog reply arrives.
	 */
	private GroupDataCache mCatalog = null;
	private String mParentId = ROOT;
	private ArrayAdapter<Bookmark> mAdapter = null;
	/**
	 * The favourite changes still under way, by request object (requests compare by their URL).
	 */
	private final IdentityHashMap<MppServerBase, Bookmark> mPending = new IdentityHashMap<MppServerBase, Bookmark>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mAdapter = new ArrayAdapter<Bookmark>(this, android.R.layout.simple_list_item_multiple_choice) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
				Bookmark bookmark = getItem(position);
				row.setText(bookmark.Label);
				// Rows that open sub-categories carry an arrow instead of a checked state.
				boolean folder = isFolder(bookmark);
				row.setChecked(!folder && bookmark.Subscribed);
				row.setCompoundDrawablesWithIntrinsicBounds(0, 0, folder ? R.drawable.right_indicator : 0, 0);
				return row;
			}
		};
		setListAdapter(mAdapter);

		requestCatalog(null);
	}

	/**
	 * The whole catalog, or with a top-level category the sub-categories of that category.
	 */
	private void requestCatalog(Bookmark root) {
		MppBrowser mb = new MppBrowser(this, true);
		if (root != null) {
			mb.setRootParams(root.Id, root.Label);
		}
		new Thread(mb).start();
	}

	/**
	 * A top-level category without content has not been loaded yet and is treated as one with
	 * sub-categories.
	 */
	private boolean isFolder(Bookmark bookmark) {
		if (bookmark.Id.equals(mParentId)) {
			return false;
		}
		return bookmark.isCatOnly() || mCatalog.getChildBookmarks(bookmark.Id).size() > 0
				|| (bookmark.getContent().length() == 0 && ROOT.equals(bookmark.getParentId()));
	}

	private void showCategory(String bookmarkId) {
		mParentId = bookmarkId;
		mAdapter.clear();
		Bookmark parent = mCatalog.getBookmarkById(bookmarkId);
		if (parent != null && !bookmarkId.equals(ROOT)) {
			setTitle(parent.Label);
			if (!parent.isCatOnly()) {
				mAdapter.add(parent);
			}
			if (parent.getContent().length() == 0 && ROOT.equals(parent.getParentId())) {
				requestCatalog(parent);
			}
		} else {
			setTitle(R.string.more_categories);
		}
		for (Bookmark child : mCatalog.getChildBookmarks(bookmarkId)) {
			mAdapter.add(child);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Bookmark bookmark = mAdapter.getItem(position);
		if (isFolder(bookmark)) {
			showCategory(bookmark.Id);
		} else if (!bookmark.isCatOnly() && !mPending.containsValue(bookmark)) {
			MppServerBase ps;
			if (bookmark.Subscribed) {
				ps = new MppRSSBookmarkDelete(this, bookmark.Id);
			} else {
				MppRSSBookmarkAdd add = new MppRSSBookmarkAdd(this, bookmark.Id);
				add.setPrefix("");
				ps = add;
			}
			mPending.put(ps, bookmark);
			new Thread(ps).start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves a sub-category for its parent before it leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mCatalog != null && !mParentId.equals(ROOT)) {
			Bookmark parent = mCatalog.getBookmarkById(mParentId);
			String up = (parent != null) ? parent.getParentId() : "";
			showCategory(up.length() > 0 ? up : ROOT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * ISupportProgress callbacks, called on the request threads.
	 */

	public void onStartProgress(MppServerBase ps) {
		runOnUiThread(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(true);
			}
		});
	}

	public void onFinishedProgress(final MppServerBase ps, final int completionCode) {
		Diagnostics.d(TAG, "onFinishedProgress:" + ps.getCallId() + " " + completionCode);
		runOnUiThread(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				if (ps instanceof MppBrowser) {
					// The first reply becomes the catalog; later replies are merged into it.
					GroupDataCache cache = ((MppBrowser) ps).getCatalogCache();
					if (mCatalog == null) {
						mCatalog = cache;
					} else {
						mCatalog.copyTo(cache);
					}
					// A failed reply adds nothing, so showing it again would ask again, endlessly.
					if (completionCode == 200) {
						showCategory(mParentId);
					}
				} else {
					// The check follows the favourite once the server has changed it.
					Bookmark bookmark = mPending.remove(ps);
					if (bookmark != null && completionCode == 200 && !ps.isResponeError()) {
						bookmark.Subscribed = !bookmark.Subscribed;
						mAdapter.notifyDataSetChanged();
					} else if (completionCode == 200) {
						Toast.makeText(BrowseActivity.this, ps.getResponeString(), Toast.LENGTH_LONG).show();
					}
				}
				if (completionCode != 200) {
					Toast.makeText(BrowseActivity.this, R.string.networkunavailable, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
