package com.handmark.mpp.widget;

/**
 * A header row that splits a list into groups, such as a date or a division; it is not clickable.
 */
public class GroupSeparator {

	public String Label;

	public GroupSeparator(String label) {
		Label = label;
	}
}
