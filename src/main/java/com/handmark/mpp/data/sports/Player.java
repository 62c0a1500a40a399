package com.handmark.mpp.data.sports;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * A player (or coach, or official): metadata and sports-property values, name, career phase and
 * the actions of the event the player took part in.
 */
public class Player extends SportsObject
{
	/**
	 * player-metadata status values, numbered from 1; any other value gives 0.
	 */
	private static final String[] STATUS_NAMES = { "starter", "bench", "injured", "reserve", "suspended",
		"unsigned", "exempt" };

	protected SportsCareerPhase mCareerPhase = null;

	/**
	 * One category of a player's stats (passing, rushing, ...), keyed by the sport's group id. The
	 * stats are the columns shown for the category, in order.
	 */
	public class StatGroup
	{
		public int key = 0;
		public ArrayList<SportsProperty> stats = new ArrayList<SportsProperty>();

		public String getPlayerName()
		{
			return getFullName();
		}

		/**
		 * Last name then first name, for ordering players alphabetically.
		 */
		public String getAlphaSort()
		{
			return (mLastName + " " + mFirstName + " " + mFullName).toLowerCase();
		}
	}

	public Player()
	{
		super();
	}

	public Player(Attributes atts)
	{
		super(atts);
	}

	/**
	 * Keeps the player-metadata attributes (uniform-number, position-regular, status, height,
	 * weight, date-of-birth, nationality, ...); a missing id is taken from player-key.
	 */
	@Override
	public void parseMetadata(Attributes atts)
	{
		super.parseMetadata(atts);
		if (mId.length() == 0)
			mId = getPropertyValue("player-key");
	}

	public void parseCareerPhase(Attributes atts)
	{
		mCareerPhase = new SportsCareerPhase(atts);
	}

	/**
	 * Keeps the rating attributes as properties.
	 */
	public void parseRating(Attributes atts)
	{
		super.parseMetadata(atts);
	}

	public int getPlayerStatus()
	{
		String status = getPropertyValue("status");
		for (int i = 0; i < STATUS_NAMES.length; i++)
		{
			if (STATUS_NAMES[i].equals(status))
				return i + 1;
		}
		return 0;
	}

	public int getPlayerPosition()
	{
		return 0;
	}

	public String getPositionDesc(Context context, int position)
	{
		return "";
	}
}
