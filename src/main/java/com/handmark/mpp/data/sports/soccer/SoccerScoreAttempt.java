/*
 * Models one soccer score attempt (a penalty or a penalty-shootout kick) read from SAX XML
 * attributes. The constructor copies the attribute strings into the inherited SoccerAction fields.
 * It maps the type and result codes to int constants through the private setters. The overridden
 * getters then branch on those ints: a shootout attempt reports a localized minutes string, and
 * only a missed attempt gets a description.
 */
package com.handmark.mpp.data.sports.soccer;

import android.content.Context;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;

import org.xml.sax.Attributes;

public class SoccerScoreAttempt extends SoccerAction
{
	private static final String minutes_elapsed = "minutes-elapsed";
	private static final String player_idref = "player-idref";
	private static final String team_idref = "team-idref";
	private static final String period_value = "period-value";
	private static final String period_minute_elapsed = "period-minute-elapsed";
	private static final String score_attempt_type = "score-attempt-type";
	private static final String penalty = "penalty";
	private static final String penalty_shootout = "penalty-shootout";
	private static final String score_attempt_result = "score-attempt-result";
	private static final String missed = "missed";
	private static final String saved = "saved";
	
	public static final int PENALTY = 1;
	public static final int PENALTY_SHOOTOUT = 2;
	/**
	 * Stays 0 when the type attribute is absent or matches neither "penalty" nor
	 * "penalty-shootout"; see setScoreAttemptType.
	 */
	protected int mscore_attempt_type = 0;
	
	public static final int MISSED = 1;
	public static final int SAVED = 2;
	/**
	 * Likewise 0 for an absent or unrecognized result code, which makes getActionDesc return an
	 * empty string.
	 */
	protected int mscore_attempt_result = 0;
	
	public SoccerScoreAttempt()
	{
	 	
	}

	public SoccerScoreAttempt(Attributes atts)
	{
		mminutes_elapsed = atts.getValue(minutes_elapsed);
		mplayer_idref = atts.getValue(player_idref);
		mteam_idref = atts.getValue(team_idref);
		mperiod_value = atts.getValue(period_value);
		mperiod_minutes_elapsed = atts.getValue(period_minute_elapsed);
		
		// These setters ignore null and unknown codes, so the int fields keep their 0 default
		// rather than failing.
		setScoreAttemptType(atts.getValue(score_attempt_type));
		setScoreAttemptResult(atts.getValue(score_attempt_result));
	}

	@Override
	public int getActionType()
	{
		// Fixed action code; the substitution classes in this package return 1, 2 and 3.
		return 5;
	}
	
	@Override
	public String getMinutesElapsed()
	{
		// A shootout attempt returns the penalty_minutes string resource instead of the inherited
		// minute value.
		if (mscore_attempt_type==PENALTY_SHOOTOUT)
		{
			Context appcontext = Configuration.getApplicationContext();
			return appcontext.getString(R.string.penalty_minutes);	
		}
		else
			return super.getMinutesElapsed();
	}
		
	@Override
	public String getActionDesc()
	{
		String ad = "";
		Context appcontext = Configuration.getApplicationContext();
		// Only MISSED produces text; SAVED and the default 0 both leave ad as the empty string.
		switch (mscore_attempt_result)
		{
			case MISSED:
				ad = appcontext.getString(R.string.missed_penalty);
				break;
			case SAVED:
				break;
		}
		return ad;
	}
	
	public int getScoreAttemptType()
	{
		return mscore_attempt_type;
	}
	
	private void setScoreAttemptType(String aCode)
	{
		if (aCode != null)
		{
			// equals is case-sensitive, so a code such as "Penalty" leaves the type at 0.
			if (aCode.equals(penalty))
				mscore_attempt_type = PENALTY;
			else if (aCode.equals(penalty_shootout))
				mscore_attempt_type = PENALTY_SHOOTOUT;
		}
	}
	
	public int getScoreAttemptResult()
	{
		return mscore_attempt_result;
	}
	
	private void setScoreAttemptResult(String aCode)
	{
		if (aCode != null)
		{
			if (aCode.equals(missed))
				mscore_attempt_result = MISSED;
			else if (aCode.equals(saved))
				mscore_attempt_result = SAVED;
		}
	}
}
