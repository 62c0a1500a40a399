package com.handmark.mpp;

/**
 * The list of one group, opened for the BOOKMARKID extra with the NAVIGATOR extra's layout. It
 * runs its navigator as a sub-navigator (a header for the group, no drawer panel) unless
 * SUBNAVIGATOR is false, as when a dashboard opens a top category. It shares the session of the
 * top list.
 */
public class ContentSubActivity extends ContentListActivity {

	@Override
	protected boolean isSubNavigator() {
		return getIntent().getBooleanExtra("SUBNAVIGATOR", true);
	}
}
