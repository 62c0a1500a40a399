/*
 * A ChannelGuideAdapter built from a context alone, starting with the three header rows.
 */
package com.handmark.gateway.widget;

import android.content.Context;

public class CreatedByMeAdapter extends ChannelGuideAdapter
{
	// ====================
	// Constructors
	// ====================
	public CreatedByMeAdapter(Context context)
	{
		super(context);
	}
}
