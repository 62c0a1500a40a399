package com.handmark.mpp.data.sports;

import org.xml.sax.Attributes;

/**
 * A player's career-phase element: phase-duration holds the seasons played ("0" for a rookie) and
 * phase-caliber the college the player came from.
 */
public class SportsCareerPhase
{
	private String mDuration = "";
	private String mCollegeName = "";

	public SportsCareerPhase(Attributes atts)
	{
		String str = atts.getValue("phase-duration");
		if (str != null)
			mDuration = str;
		str = atts.getValue("phase-caliber");
		if (str != null)
			mCollegeName = str;
	}

	public String getDuration()
	{
		return mDuration;
	}

	public String getCollegeName()
	{
		return mCollegeName;
	}
}
