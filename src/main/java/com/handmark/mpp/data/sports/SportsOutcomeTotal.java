package com.handmark.mpp.data.sports;

import com.handmark.mpp.data.Enclosure;

import org.xml.sax.Attributes;

/**
 * One outcome-totals element of a team, scoped by alignment (events-all, events-home,
 * events-away) or by competition (league, conference, division). A standings list copies the
 * team's name and logo onto it so a row can be drawn from the total alone.
 */
public class SportsOutcomeTotal
{
	String mAlignmentScope = "";
	String mCompetitionScope = "";
	private String mId = "";
	private String mWins = "";
	private String mLosses = "";
	private String mTies = "";
	private String mWinningPercentage = "";
	private String mFullName = "";
	private Enclosure mLogo = null;

	public SportsOutcomeTotal(Attributes atts)
	{
		mAlignmentScope = value(atts, "alignment-scope");
		mCompetitionScope = value(atts, "competition-scope");
		mId = value(atts, "id");
		mWins = value(atts, "wins");
		mLosses = value(atts, "losses");
		mTies = value(atts, "ties");
		mWinningPercentage = value(atts, "winning-percentage");
	}

	private static String value(Attributes atts, String name)
	{
		String str = atts.getValue(name);
		return (str == null) ? "" : str;
	}

	/**
	 * True when either scope equals the given one.
	 */
	boolean hasScope(String scope)
	{
		return scope.equals(mAlignmentScope) || scope.equals(mCompetitionScope);
	}

	/**
	 * The element id, or the team name when the element has none, so each row keeps its own key
	 * for a logo that loads later.
	 */
	public String getID()
	{
		return (mId.length() > 0) ? mId : mFullName;
	}

	public String getWins()
	{
		return mWins;
	}

	public String getLosses()
	{
		return mLosses;
	}

	public String getTies()
	{
		return mTies;
	}

	public String getWinningPercentage()
	{
		return mWinningPercentage;
	}

	public String getFullName()
	{
		return mFullName;
	}

	public void setFullName(String name)
	{
		mFullName = name;
	}

	public Enclosure getLogoEnclosure()
	{
		return mLogo;
	}

	public void setLogoEnclosure(Enclosure logo)
	{
		mLogo = logo;
	}
}
