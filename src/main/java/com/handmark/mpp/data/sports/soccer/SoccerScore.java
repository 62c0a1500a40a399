/*
 * Soccer goal action: the attribute constructor copies the minute, period, team and scorer ids and
 * maps the attempt-type string to a code that controls the time label and description.
 * setAssistingPlayerId takes the assisting player from a separate attribute set.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;

import org.xml.sax.Attributes;

public class SoccerScore extends SoccerAction
{
	public static final int REGULAR = 1;
	public static final int PENALTY = 2;
	public static final int OWNGOAL = 3;
	public static final int SHOOTOUT = 4;
	
	private static final String minutes_elapsed = "minutes-elapsed";
	private static final String period_value = "period-value";
	private static final String period_minute_elapsed = "period-minute-elapsed";
	private static final String team_idref = "team-idref";
	private static final String player_idref = "player-idref";
	private static final String score_attempt_type = "score-attempt-type";

	private static final String tagREGULAR = "regular";
	private static final String tagPENALTY = "penalty";
	private static final String tagOWNGOAL = "own-goal";
	private static final String tagSHOOTOUT = "penalty-shootout";

	protected String massisting_player_idref = "";
	protected int mscore_attempt_type = 0;
	
	public SoccerScore()
	{
		super();
	}
	
	/**
	 * Attributes are read once here, so the period fields that SoccerAction caches from are set
	 * before any getter can run.
	 */
	public SoccerScore(Attributes atts)
	{
		super();
		mminutes_elapsed = atts.getValue(minutes_elapsed);
		mplayer_idref = atts.getValue(player_idref);
		mteam_idref = atts.getValue(team_idref);
		mperiod_value = atts.getValue(period_value);
		mperiod_minutes_elapsed = atts.getValue(period_minute_elapsed);
		setScoreAttemptType(atts.getValue(score_attempt_type));
	}
	
	@Override
	public int getActionType() {
		return 4;
	}

	/**
	 * Shootout goals show a fixed localized label instead of minutes and extra time.
	 */
	@Override
	public String getMinutesElapsed()
	{
		if (mscore_attempt_type == SHOOTOUT)
			return Configuration.getApplicationContext().getString(R.string.penalty_minutes);
		else
			return super.getMinutesElapsed();
	}
	
	@Override
	public String getActionDesc() {
		
		// Regular, penalty and shootout goals share the score label; only an own goal differs, and
		// an unset type of 0 gives an empty string.
		switch(mscore_attempt_type)
		{
			case REGULAR:
				return Configuration.getApplicationContext().getString(R.string.score);
			case PENALTY:
				return Configuration.getApplicationContext().getString(R.string.score);
			case OWNGOAL:
				return Configuration.getApplicationContext().getString(R.string.own_goal);
			case SHOOTOUT:
				return Configuration.getApplicationContext().getString(R.string.score);
		}
		return "";
	}
	
	public String getAssistingPlayerId()
	{
		return massisting_player_idref;
	}
	
	/**
	 * Reads the same player-idref key as the scorer, so it must be given the assisting player's
	 * attributes, not the goal's.
	 */
	public void setAssistingPlayerId(Attributes atts)
	{
		massisting_player_idref = atts.getValue(player_idref);
	}
	
	public int getScoreAttemptType()
	{
		return mscore_attempt_type;
	}
	
	/**
	 * Only exact matches count; null or an unknown string leaves the type at its previous value,
	 * which is 0 if it was never set.
	 */
	private void setScoreAttemptType(String aCode)
	{
		if (aCode != null)
		{
			if (aCode.equals(tagREGULAR))
				mscore_attempt_type = REGULAR;
	 		else if (aCode.equals(tagPENALTY))
				mscore_attempt_type = PENALTY;
	 		else if (aCode.equals(tagOWNGOAL))
				mscore_attempt_type = OWNGOAL;
	 		else if (aCode.equals(tagSHOOTOUT))
				mscore_attempt_type = SHOOTOUT;
		}
	}

}
