/*
 * Extends Team with a soccer shootout stat and a split of the roster. parseSoccerStats stores the
 * shots-shootout-scored attribute as a team property, which the two getters read back as text or
 * as an int. getStarters, getSubstitutes and getCoaches each walk the roster by position index
 * from 0 to getPlayersCount() - 1. They filter on player status and the coaching-staff flag.
 * getSubstitutes and getCoaches cast each entry to SoccerPlayer, the type createPlayer returns.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class SoccerTeam extends Team
{
	/**
	 * This name is both the XML attribute read in parseSoccerStats and the property key the
	 * getters read back.
	 */
	private static final String shots_shootout_scored = "shots-shootout-scored";

	/**
	 * These public keys use underscores, unlike the hyphenated attribute name above.
	 */
	public static final String shots = "shots";
	public static final String shots_on_goal = "shots_on_goal";
	public static final String fouls_committed = "fouls_committed";
	public static final String offsides = "offsides";
	public static final String corner_kicks = "corner_kicks";
	public static final String yellow_cards = "yellow_cards";
	public static final String red_cards = "red_cards";
	public static final String penalty_kicks = "penalty_kicks";
	public static final String penalty_kick_goals = "penalty_kick_goals";
	
	/**
	 * The STAT_ ids run consecutively from 1 (shots) to 9 (penalty_kick_goals), in the same order
	 * as the string keys.
	 */
	public static final int STAT_shots = 1;               
	public static final int STAT_shots_on_goal = STAT_shots+1;
	public static final int STAT_fouls_committed = STAT_shots_on_goal+1;
	public static final int STAT_offsides = STAT_fouls_committed+1;
	public static final int STAT_corner_kicks = STAT_offsides+1;
	public static final int STAT_yellow_cards = STAT_corner_kicks+1;
	public static final int STAT_red_cards = STAT_yellow_cards+1;
	public static final int STAT_penalty_kicks = STAT_red_cards+1;
	public static final int STAT_penalty_kick_goals = STAT_penalty_kicks+1;
	
     
	public SoccerTeam()
	{
	}

	public SoccerTeam(Attributes atts)
	{
		super(atts);
	}	
	
	public String getShotsShootoutScored()
	{
		// Returns whatever parseSoccerStats last stored under this key.
		return getPropertyValue(shots_shootout_scored);
	}

	public int getShotsShootoutScoredInt()
	{
		String  value = getShotsShootoutScored();
		// Converts the stored text with Utils.ParseInteger; the result for a missing value depends
		// on that helper.
		return Utils.ParseInteger(value);
	}

	@Override
	public int getParticipantType()
	{
		return 1;
	}	
	
	@Override
	protected Player createPlayer()
	{
		return new SoccerPlayer();
	}

	public void parseSoccerStats(Attributes atts)
	{
		// getValue returns null when the attribute is absent, and that null is what setProperty
		// receives.
		setProperty(shots_shootout_scored, atts.getValue(shots_shootout_scored));
	}
	
	public ArrayList<Player> getStarters()
	{
		ArrayList<Player> players = new ArrayList<Player>();
		
		Player p;		
		int count = getPlayersCount();
		for(int i = 0; i < count; i++)
		{
			p = getPlayerByPosition(i);
			// Positions that yield null are skipped, so the list can be shorter than
			// getPlayersCount().
			if(p != null)
			{		
				// status 1 marks a starter
				if (p.getPlayerStatus() == 1)
					players.add(p);
			}
		}
		
		return players;
	}
	
	public ArrayList<Player> getSubstitutes()
	{
		ArrayList<Player> players = new ArrayList<Player>();
		
		SoccerPlayer p;		
		int count = getPlayersCount();
		for(int i = 0; i < count; i++)
		{
			// The cast assumes every roster entry is a SoccerPlayer; any other Player subclass
			// throws ClassCastException here.
			p = (SoccerPlayer)getPlayerByPosition(i);
			
			if(p != null)
			{
				// Anyone whose status is not 1 counts as a substitute unless flagged as coaching
				// staff. For example, status 2 with no coaching flag lands here.
				if ((p.getPlayerStatus() != 1) && (false==p.isCoachingStaff()))
					players.add(p);
			}
		}
		
		return players;
	}
	
	public ArrayList<Player> getCoaches()
	{
		ArrayList<Player> players = new ArrayList<Player>();
		
		SoccerPlayer p;		
		int count = getPlayersCount();
		for(int i = 0; i < count; i++)
		{
			p = (SoccerPlayer)getPlayerByPosition(i);
			
			if(p != null)
			{
				// Status is not checked here, so coaching staff are listed whatever their status
				// value.
				if (p.isCoachingStaff())
					players.add(p);
			}
		}
		
		return players;
	}
	
}
