/*
 * Defines a pitcher participant as a BaseballPlayer with its own table of integer stat identifiers
 * 1 through 14; participant type 8 and position 0 come from BaseballPlayer.
 */
package com.handmark.mpp.data.sports.baseball;

/**
 * Only the implicit no-argument constructor exists, since constructors are not inherited, so
 * instances are built without SAX attributes.
 */
public class BaseballPitcher extends BaseballPlayer {

	/**
	 * These constants hide the same-named ones in BaseballPlayer with other values, for example
	 * STAT_walks is 2 here but 4 there, so the class that qualifies the name decides the number.
	 */
	public static final int STAT_balks = 1;
	public static final int STAT_walks = 2;
	public static final int STAT_blownsaves = 3;
	public static final int STAT_earnedRuns = 4;
	public static final int STAT_errors = 5;
	public static final int STAT_errorswildpitch = 6;
	public static final int STAT_hits = 7;
	public static final int STAT_holds = 8;
	public static final int STAT_inheritedrunnersscored = 9;
	public static final int STAT_inningspitched = 10;
	public static final int STAT_numberpitches = 11;
	public static final int STAT_position = 12;
	public static final int STAT_runsallowed = 13;
	public static final int STAT_strikeouts = 14;
	
	private static final String balks = "";
	private static final String walks = "";
	private static final String blownsaves = "";
	private static final String earnedRuns = "";
	private static final String errors = "";
	private static final String errorswildpitch = "";
	private static final String hits = "";
	private static final String holds = "";
	private static final String inheritedrunnersscored = "";
	private static final String inningspitched = "";
	private static final String numberpitches = "";
	private static final String position = "";
	private static final String runsallowed = "";
	private static final String strikeouts = "";

		
}
