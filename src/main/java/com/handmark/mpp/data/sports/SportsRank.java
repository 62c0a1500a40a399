package com.handmark.mpp.data.sports;

import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;

/**
 * One rank element: the place of a team within a competition scope such as its division.
 */
public class SportsRank
{
	String mScope = "";
	private int mValue = 0;

	public SportsRank(Attributes atts)
	{
		String scope = atts.getValue("competition-scope");
		if (scope != null)
			mScope = scope;
		mValue = Utils.ParseInteger(atts.getValue("value"));
	}

	public int getValue()
	{
		return mValue;
	}
}
