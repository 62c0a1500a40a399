package com.handmark.mpp.data.sports.football;

import android.content.Context;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsCareerPhase;
import com.handmark.mpp.data.sports.SportsPosition;
import com.handmark.mpp.data.sports.SportsProperty;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * An american-football player: position, depth-chart positions, career phase and the stat groups
 * built from the player's stats elements.
 */
public class FootballPlayer extends Player
{
	/**
	 * Stat group keys. The player stats list shows 1-3 under offense, 5 and 10 under defense and
	 * 6-9 under special teams.
	 */
	public static final int GROUP_PASSING = 1;
	public static final int GROUP_RUSHING = 2;
	public static final int GROUP_RECEIVING = 3;
	public static final int GROUP_FUMBLES = 4;
	public static final int GROUP_DEFENSE = 5;
	public static final int GROUP_FIELDGOALS = 6;
	public static final int GROUP_PUNTING = 7;
	public static final int GROUP_PUNTRETURNS = 8;
	public static final int GROUP_KICKOFFRETURNS = 9;
	public static final int GROUP_INTERCEPTIONS = 10;

	/**
	 * The columns of each group, in display order.
	 */
	private static final String[] PASSING = { "passes-completions", "passes-attempts", "passes-yards-gross", "passes-touchdowns", "passes-interceptions" };
	private static final String[] RECEIVING = { "receptions-total", "receptions-yards", "receptions-average-yards-per", "receptions-touchdowns", "receptions-longest" };
	private static final String[] RUSHING = { "rushes-attempts", "rushes-yards", "rushing-average-yards-per", "rushes-touchdowns", "rushes-longest" };
	private static final String[] FUMBLES = { "fumbles-committed", "fumbles-lost", "fumbles-recovered" };
	private static final String[] DEFENSE = { "tackles-total", "tackles-solo", "tackles-assists", "sacks-total", "fumbles-forced" };
	private static final String[] INTERCEPTIONS = { "passes-defensed", "interceptions-total", "interceptions-yards", "interceptions-touchdown", "interceptions-longest" };
	private static final String[] FIELDGOALS = { "field-goals-made", "field-goal-attempts", "field-goals-percentage", "field-goals-longest", "extra-points-made" };
	private static final String[] PUNTING = { "punts-total", "punts-yards-gross", "punts-average", "punts-longest", "punts-inside-20" };
	private static final String[] PUNTRETURNS = { "returns-punt-total", "returns-punt-yards", "returns-punt-average", "returns-punt-touchdown", "returns-punt-longest" };
	private static final String[] KICKOFFRETURNS = { "returns-kickoff-total", "returns-kickoff-yards", "returns-kickoff-average", "returns-kickoff-touchdown", "returns-kickoff-longest" };

	/**
	 * Position codes are the index plus 1; 0 means unknown. A position is matched by its
	 * abbreviation (any case) or its SportsML name.
	 */
	private static final String[][] POSITIONS = {
		{ "QB", "quarterback" }, { "RB", "running-back" }, { "FB", "fullback" }, { "WR", "wide-receiver" },
		{ "TE", "tight-end" }, { "T", "offensive-tackle" }, { "G", "offensive-guard" }, { "C", "center" },
		{ "DE", "defensive-end" }, { "DT", "defensive-tackle" }, { "NT", "nose-tackle" },
		{ "OLB", "outside-linebacker" }, { "ILB", "inside-linebacker" }, { "MLB", "middle-linebacker" },
		{ "LB", "linebacker" }, { "CB", "cornerback" }, { "FS", "free-safety" }, { "SS", "strong-safety" },
		{ "S", "safety" }, { "K", "kicker" }, { "P", "punter" }, { "LS", "long-snapper" }, { "H", "holder" },
		{ "KR", "kick-returner" }, { "PR", "punt-returner" } };

	private ArrayList<StatGroup> mStatGroups = new ArrayList<StatGroup>();
	private ArrayList<SportsPosition> mDepthPositions = new ArrayList<SportsPosition>();
	private StatGroup mLastDefense = null;

	public FootballPlayer()
	{
		super();
	}

	public FootballPlayer(Attributes atts)
	{
		super(atts);
	}

	@Override
	public int getParticipantType()
	{
		return 4;
	}

	private static int positionFromName(String name)
	{
		for (int i = 0; i < POSITIONS.length; i++)
		{
			if (name.equalsIgnoreCase(POSITIONS[i][0]) || name.equals(POSITIONS[i][1]))
				return i + 1;
		}
		return 0;
	}

	/**
	 * The position code of player-metadata position-regular.
	 */
	@Override
	public int getPlayerPosition()
	{
		return positionFromName(getPropertyValue("position-regular"));
	}

	/**
	 * The position code of a depth-chart entry.
	 */
	public static int getPlayerPosition(SportsPosition position)
	{
		return positionFromName(position.getPropertyValue("position"));
	}

	/**
	 * The abbreviation of a position code, "" for an unknown code.
	 */
	@Override
	public String getPositionDesc(Context context, int position)
	{
		return (position > 0 && position <= POSITIONS.length) ? POSITIONS[position - 1][0] : "";
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	/**
	 * Falls back to the full name when the name element gave no first or last name.
	 */
	public String getLastName()
	{
		return (mFirstName.length() > 0 || mLastName.length() > 0) ? mLastName : mFullName;
	}

	public SportsCareerPhase getCareerPhase()
	{
		return mCareerPhase;
	}

	public void parseDepthChartPosition(Attributes atts)
	{
		mDepthPositions.add(new SportsPosition(atts));
	}

	public int getDepthPositionCount()
	{
		return mDepthPositions.size();
	}

	public SportsPosition getDepthPosition(int index)
	{
		return mDepthPositions.get(index);
	}

	public int getStatGroupCount()
	{
		return mStatGroups.size();
	}

	public StatGroup getStatGroup(int index)
	{
		return mStatGroups.get(index);
	}

	/**
	 * Adds a group of the given columns when the element carries at least one of them; a missing
	 * column is kept empty so the columns stay aligned.
	 */
	private StatGroup addStatGroup(int key, String[] names, Attributes atts)
	{
		StatGroup group = new StatGroup();
		group.key = key;
		boolean found = false;
		for (String name : names)
		{
			String value = atts.getValue(name);
			if (value != null)
				found = true;
			group.stats.add(new SportsProperty(name, (value == null) ? "" : value));
		}
		if (!found)
			return null;
		mStatGroups.add(group);
		return group;
	}

	/**
	 * The passing element carries both the passing and the receiving stats.
	 */
	public void parsePassingStats(Attributes atts)
	{
		addStatGroup(GROUP_PASSING, PASSING, atts);
		addStatGroup(GROUP_RECEIVING, RECEIVING, atts);
	}

	public void parseRushingStats(Attributes atts)
	{
		addStatGroup(GROUP_RUSHING, RUSHING, atts);
	}

	public void parseFumblesStats(Attributes atts)
	{
		addStatGroup(GROUP_FUMBLES, FUMBLES, atts);
	}

	/**
	 * Tackles (with sacks and forced fumbles) and interceptions.
	 */
	public void parseDefensiveStats(Attributes atts)
	{
		mLastDefense = addStatGroup(GROUP_DEFENSE, DEFENSE, atts);
		addStatGroup(GROUP_INTERCEPTIONS, INTERCEPTIONS, atts);
	}

	/**
	 * The sacks-against element that follows a player's defensive stats gives the sacks when the
	 * defensive element had none.
	 */
	public void parseSacksStats(Attributes atts)
	{
		String value = atts.getValue("sacks-against-total");
		if (mLastDefense != null && value != null)
		{
			SportsProperty prop = mLastDefense.stats.get(3);
			if (prop.value.length() == 0)
			{
				prop.mvalue = value;
				prop.value = value;
			}
		}
	}

	public void parseFieldgoalStats(Attributes atts)
	{
		addStatGroup(GROUP_FIELDGOALS, FIELDGOALS, atts);
	}

	/**
	 * The special-teams element carries punting, punt return and kickoff return stats.
	 */
	public void parseSpecialTeamsStats(Attributes atts)
	{
		addStatGroup(GROUP_PUNTING, PUNTING, atts);
		addStatGroup(GROUP_PUNTRETURNS, PUNTRETURNS, atts);
		addStatGroup(GROUP_KICKOFFRETURNS, KICKOFFRETURNS, atts);
	}
}
