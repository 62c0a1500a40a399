/*
 * Models a baseball player on top of Player: it exposes integer stat identifiers 1 through 20,
 * passes SAX attributes straight to the Player constructor, and fixes the participant type at 8
 * and the position at 0. BaseballTeam creates these through its createPlayer override, and
 * BaseballPitcher extends it.
 */
package com.handmark.mpp.data.sports.baseball;

import com.handmark.mpp.data.sports.Player;

import org.xml.sax.Attributes;

public class BaseballPlayer extends Player {

	/**
	 * Identifiers run from 1 to 20 with no gaps, so a new stat takes 21; BaseballPitcher
	 * redeclares several of these names with different values.
	 */
	public static final int STAT_atbats = 1;
	public static final int STAT_atbatsadvance = 2;
	public static final int STAT_average = 3;
	public static final int STAT_walks = 4;
	public static final int STAT_doubles = 5;
	public static final int STAT_errors = 6;
	public static final int STAT_doubleplays = 7;
	public static final int STAT_hits = 8;
	public static final int STAT_homeruns = 9;
	public static final int STAT_leftinscoringposition = 10;
	public static final int STAT_lineuporder = 11;
	public static final int STAT_position = 12;
	public static final int STAT_rbi = 13;
	public static final int STAT_runsscored = 14;
	public static final int STAT_sacbunts = 15;
	public static final int STAT_sacflies = 16;
	public static final int STAT_stolenbases = 17;
	public static final int STAT_caughtstealing = 18;
	public static final int STAT_strikeouts = 19;
	public static final int STAT_triples = 20;

	private static final String atbats = "";
	private static final String atbatsadvance = "";
	private static final String average = "";
	private static final String walks = "";
	private static final String doubles = "";
	private static final String errors = "";
	private static final String doubleplays = "";
	private static final String hits = "";
	private static final String homeruns = "";
	private static final String leftinscoringposition = "";
	private static final String lineuporder = "";
	private static final String position = "";
	private static final String rbi = "";
	private static final String runsscored = "";
	private static final String sacbunts = "";
	private static final String sacflies = "";
	private static final String stolenbases = "";
	private static final String caughtstealing = "";
	private static final String strikeouts = "";
	private static final String triples = "";
	
	public BaseballPlayer()
	{
		super();
	}
	
	/**
	 * Hands the element's attributes to Player unchanged; reading them is left entirely to Player.
	 */
	public BaseballPlayer(Attributes atts)
	{
		super(atts);
	}
		
	@Override
	public int getParticipantType() {
		return 8;
	}

	/**
	 * Returns 0 for every instance, whatever attributes were given, so position is not derived per
	 * player here.
	 */
	@Override
	public int getPlayerPosition() {
		return 0;
	}
}
