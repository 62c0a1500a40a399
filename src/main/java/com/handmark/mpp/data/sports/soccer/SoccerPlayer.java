/*
 * Soccer participant: the textual regular position is mapped once to a POSITION_ code, which
 * drives the coaching-staff check, while getPositionDesc maps selected codes to localized names.
 * Its actions are ordered by minute alone, unlike SoccerEvent, which also breaks ties on extra
 * minutes.
 */
package com.handmark.mpp.data.sports.soccer;

import android.content.Context;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.goal.R;

import java.util.Collections;
import java.util.Comparator;

import org.xml.sax.Attributes;

public class SoccerPlayer extends Player 
{
	/**
	 * Codes run from 1 to 19 and are what getPlayerPosition returns; 0 means no recognised
	 * position.
	 */
	public static final int POSITION_DEFENSEMAN = 1;
	public static final int POSITION_MIDFIELDER = 2;
	public static final int POSITION_CMIDFIELDER = 3;
	public static final int POSITION_LMIDFIELDER = 4;
	public static final int POSITION_RMIDFIELDER = 5;
	public static final int POSITION_FORWARD = 6;
	public static final int POSITION_CFORWARD = 7;
	public static final int POSITION_LWING = 8;
	public static final int POSITION_RWING = 9;
	public static final int POSITION_LFULLBACK = 10;
	public static final int POSITION_RFULLBACK = 11;
	public static final int POSITION_HALFBACK = 12;
	public static final int POSITION_STOPPER = 13;
	public static final int POSITION_SWEEPER = 14;
	public static final int POSITION_GOALIE = 15;
	public static final int POSITION_COACH = 16;
	public static final int POSITION_ASSTCOACH = 17;
	public static final int POSITION_REFEREE = 18;
	public static final int POSITION_ASSTREFEREE = 19;

	/**
	 * Stat ids are numbered 1 to 14, in the same order as the underscore-named key strings
	 * declared below.
	 */
	public static final int STAT_assists = 1;
	public static final int STAT_shots = 2;
	public static final int STAT_shots_on_goal = 3;
	public static final int STAT_crosses = 4;
	public static final int STAT_fouls_committed = 5;
	public static final int STAT_fouls_suffered = 6;
	public static final int STAT_corner_kicks = 7;
	public static final int STAT_offsides = 8;
	public static final int STAT_goals_against = 9;
	public static final int STAT_saves = 10;
	public static final int STAT_shots_against = 11;
	public static final int STAT_shots_on_goal_against = 12;
	public static final int STAT_penalty_kicks_faced = 13;
	public static final int STAT_penalty_kick_goals_scored = 14;
	
	/**
	 * Position strings are compared exactly against the position-regular property value, so their
	 * hyphenated spelling must match it character for character.
	 */
	private static final String assistant_referee = "assistant-referee";
	private static final String assistant_coach = "assistant-coach";
	private static final String defenseman = "defenseman";
	private static final String center_mid_fielder = "center-mid-fielder";
	private static final String left_mid_fielder = "left-mid-fielder";
	private static final String right_mid_fielder = "right-mid-fielder";
	private static final String center_forward = "center-forward";
	private static final String left_wing = "left-wing";
	private static final String right_wing = "right-wing";
	private static final String left_fullback = "left-fullback";
	private static final String right_fullback = "right-fullback";
	private static final String half_back = "half-back";
	private static final String stopper = "stopper";
	private static final String sweeper = "sweeper";
	private static final String goalie = "goalie";
	private static final String coach = "coach";
	private static final String referee = "referee";
	private static final String mid_fielder = "mid-fielder";
	private static final String forward = "forward";

	private static final String assists = "assists";
	private static final String shots = "shots";
	private static final String shots_on_goal = "shots_on_goal";
	private static final String crosses = "crosses";
	private static final String fouls_committed = "fouls_committed";
	private static final String fouls_suffered = "fouls_suffered";
	private static final String corner_kicks = "corner_kicks";
	private static final String offsides = "offsides";
	private static final String goals_against = "goals_against";
	private static final String saves = "saves";
	private static final String shots_against = "shots_against";
	private static final String shots_on_goal_against = "shots_on_goal_against";
	private static final String penalty_kicks_faced = "penalty_kicks_faced";
	private static final String penalty_kick_goals_scored = "penalty_kick_goals_scored";
	
	/**
	 * Cached result of getPlayerPosition; it stays 0 until a recognised position string is found.
	 */
	protected int mPlayerPosition = 0;
	
	public SoccerPlayer()
	{
		super();
	}
		
	
	/**
	 * Attribute handling is left to Player; the position is read later from properties, not here.
	 */
	public SoccerPlayer(Attributes atts)
	{
		super(atts);
	}
	
	/**
	 * Describes the position code passed in, not this player's own position. Only the defenseman,
	 * midfielder, forward, goalie and coach codes have a label, so a specific code such as
	 * POSITION_CMIDFIELDER (3) or POSITION_ASSTCOACH returns an empty string.
	 */
	@Override
	public String getPositionDesc(Context aContext, int position)
	{
		int resId = 0;
		switch (position)
		{
			case 1:
				resId = R.string.defenseman;
			    break;
			case 2:
				resId = R.string.midfielder;
			    break;
			case 6:
				resId = R.string.forward;
			    break;
			case 15:
				resId = R.string.goalie;
			    break;
			case 16:
				resId = R.string.coach;
			    break;
		}
		
		// resId stays 0 when no case matched, which signals that an empty string should be
		// returned.
		if (resId != 0)
			return aContext.getResources().getString(resId);
		
		return "";
	}
	
	/**
	 * True only for POSITION_COACH and POSITION_ASSTCOACH, so a player whose position string was
	 * missing or unmatched (code 0) does not count as coaching staff.
	 */
	public boolean isCoachingStaff()
	{
		switch (getPlayerPosition())
		{
			case POSITION_COACH:
			case POSITION_ASSTCOACH:
				return true;
			default:
				return false;
		}
	}
	/**
	 * Participant type 2 is a fixed code; the hockey team and player use 9 and 10.
	 */
	@Override
	public int getParticipantType() {
		return 2;
	}

	/**
	 * Parses position-regular on the first call and caches the code. Because an unmatched or empty
	 * value leaves the cache at 0, the lookup repeats on every call until a match is found; for
	 * example, "left-wing" gives POSITION_LWING (8), while "Left-Wing" gives 0.
	 */
	@Override
	public int getPlayerPosition() {
		if (mPlayerPosition == 0)
		{
			String str = getPropertyValue("position-regular");
			// An empty property skips all of the comparisons.
			if (!str.equals(""))
			{
				if (str.equals(defenseman))
					mPlayerPosition = POSITION_DEFENSEMAN;
				else if (str.equals(mid_fielder))
					mPlayerPosition = POSITION_MIDFIELDER;
				else if (str.equals(center_mid_fielder))
					mPlayerPosition = POSITION_CMIDFIELDER;
				else if (str.equals(left_mid_fielder))
					mPlayerPosition = POSITION_LMIDFIELDER;
				else if (str.equals(right_mid_fielder))
					mPlayerPosition = POSITION_RMIDFIELDER;
				else if (str.equals(forward))
					mPlayerPosition = POSITION_FORWARD;
				else if (str.equals(center_forward))
					mPlayerPosition = POSITION_CFORWARD;
				else if (str.equals(left_wing))
					mPlayerPosition = POSITION_LWING;
				else if (str.equals(right_wing))
					mPlayerPosition = POSITION_RWING;
				else if (str.equals(left_fullback))
					mPlayerPosition = POSITION_LFULLBACK;
				else if (str.equals(right_fullback))
					mPlayerPosition = POSITION_RFULLBACK;
				else if (str.equals(half_back))
					mPlayerPosition = POSITION_HALFBACK;
				else if (str.equals(stopper))
					mPlayerPosition = POSITION_STOPPER;
				else if (str.equals(sweeper))
					mPlayerPosition = POSITION_SWEEPER;
				else if (str.equals(goalie))
					mPlayerPosition = POSITION_GOALIE;
				else if (str.equals(coach))
					mPlayerPosition = POSITION_COACH;
				else if (str.equals(assistant_coach))
					mPlayerPosition = POSITION_ASSTCOACH;
				else if (str.equals(referee))
					mPlayerPosition = POSITION_REFEREE;
				else if (str.equals(assistant_referee))
					mPlayerPosition = POSITION_ASSTREFEREE;
			}
		}
	
		return mPlayerPosition;
	}
	
	@Override
	protected void SortActions()
	{
		// sort generally sorts ascending, we want the most recent event at the top of the list
		if (event_actions.size() > 1)
		{
			ActionComparator mComparator = new ActionComparator(); 
			Collections.sort(event_actions, mComparator);
		}
		// The list is flagged as sorted even when it held zero or one action and no sort ran.
		mEventsSorted = true;
	}
	
	/**
	 * Sorts in descending order of minutes elapsed only, so minutes 12, 67 and 45 sort as 67, 45,
	 * 12. Collections.sort is stable, so actions in the same minute keep their insertion order.
	 * Every action must be a SoccerAction, or the casts throw.
	 */
	class ActionComparator implements Comparator<SportsAction> 
	{ 
	    @Override
	    public int compare(SportsAction object1, SportsAction object2) 
	    { 
	    	SoccerAction a1 = (SoccerAction)object1;
	    	SoccerAction a2 = (SoccerAction)object2;
	    	int min1 = a1.getMinutesElapsedInt();
	    	int min2 = a2.getMinutesElapsedInt();
	    	
	        // Returning 1 when min1 is smaller puts the later minute first, which reverses the
	        // natural order.
	        return ((min1 < min2) ? 1 : ((min1 >  min2) ? -1 : 0)); 
	    } 
	}	
}
