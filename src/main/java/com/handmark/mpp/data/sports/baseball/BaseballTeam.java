/*
 * Represents a baseball team as a Team subclass with its own stat identifier table, participant
 * type 7, and a createPlayer override that produces BaseballPlayer objects.
 */
package com.handmark.mpp.data.sports.baseball;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.Team;

import org.xml.sax.Attributes;

public class BaseballTeam extends Team {

	/**
	 * Identifiers cover 1 through 13; STAT_walks holds 3 although it is declared last, so a new
	 * stat should start at 14.
	 */
	public static final int STAT_atbats = 1;
	public static final int STAT_atbatswithrunnersinscoringposition = 2;
	public static final int STAT_doubleplays = 4;
	public static final int STAT_errors = 5;
	public static final int STAT_hits = 6;
	public static final int STAT_hitswithrunnersinscoringposition = 7;
	public static final int STAT_leftinscoringposition = 8;
	public static final int STAT_leftonbase = 9;
	public static final int STAT_rbi = 10;
	public static final int STAT_runsscored = 11;
	public static final int STAT_strikeouts = 12;
	public static final int STAT_tripleplays = 13;
	public static final int STAT_walks = 3;

	private static final String atbats = "";
	private static final String atbatswithrunnersinscoringposition = "";
	private static final String doubleplays = "";
	private static final String errors = "";
	private static final String hits = "";
	private static final String hitswithrunnersinscoringposition = "";
	private static final String leftinscoringposition = "";
	private static final String leftonbase = "";
	private static final String rbi = "";
	private static final String runsscored = "";
	private static final String strikeouts = "";
	private static final String tripleplays = "";
	private static final String walks = "";

	public BaseballTeam()
	{
		super();
	}
	
	public BaseballTeam(Attributes atts)
	{
		super(atts);
	}
		
	/**
	 * Returns a new BaseballPlayer on each call, so players made through this hook report
	 * participant type 8 rather than the team's 7.
	 */
	@Override
	protected Player createPlayer() {
		return new BaseballPlayer();
	}

	@Override
	public int getParticipantType() {
		return 7;
	}

}
