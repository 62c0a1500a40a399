package com.handmark.mpp.widget;

/**
 * One screen of a ContentViewGroup that shows a category through a ContentLayoutAdapter, as a
 * list, a grid or a single story.
 */
public interface IContentLayout {

	public ContentLayoutAdapter getAdapter();

	public int getItemPosition();

	public void invalidateViews();

	public void setSelectionFromTop(int position, int y);
}
