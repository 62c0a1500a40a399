package com.handmark.mpp.widget;

/**
 * A list row that stands for an action rather than content, such as "no data", "add feed" or a
 * column header. Id names the action; ParentId is the bookmark the action applies to.
 */
public class ListActionItem {

	public String ParentId;
	public String Id;
	public String Label;
	/**
	 * Drawable resource for the row's icon, or -1 for none.
	 */
	public int IconId;

	public ListActionItem(String parentId, String id, String label, int iconId) {
		ParentId = parentId;
		Id = id;
		Label = label;
		IconId = iconId;
	}
}
