/*
 * Holds a substitution event built from SAX attributes. The constructor copies the minute, period
 * and team plus the ids of the outgoing and incoming persons. The getters return those values
 * along with a fixed action code and a localized description.
 */
package com.handmark.mpp.data.sports.soccer;

import android.content.Context;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;

import org.xml.sax.Attributes;

public class SoccerSubstitution extends SoccerAction
{
	private static final String minutes_elapsed = "minutes-elapsed";
	private static final String team_idref = "team-idref";
	private static final String period_value = "period-value";
	private static final String period_minute_elapsed = "period-minute-elapsed";
	private static final String person_original_idref = "person-original-idref";
	private static final String person_replacing_idref = "person-replacing-idref";
	
	/**
	 * The "" default holds only for the no-argument constructor; the attribute constructor stores
	 * getValue results, which are null for missing attributes.
	 */
	protected String mperson_original_idref = "";
	protected String mperson_replacing_idref = "";
	
	public SoccerSubstitution()
	{
	 	
	}

	public SoccerSubstitution(Attributes atts)
	{
		// Unlike SoccerScoreAttempt, this constructor never sets mplayer_idref; the players are
		// carried in the two person id fields.
		mminutes_elapsed = atts.getValue(minutes_elapsed);
		
		mperson_original_idref = atts.getValue(person_original_idref);
		mperson_replacing_idref = atts.getValue(person_replacing_idref);
		mteam_idref = atts.getValue(team_idref);
		
		mperiod_value = atts.getValue(period_value);
		mperiod_minutes_elapsed = atts.getValue(period_minute_elapsed);
	}	
	
	@Override
	public int getActionType()
	{
		// Code 1 for an attribute-based substitution; SoccerSubstitutionIn and
		// SoccerSubstitutionOut use 2 and 3.
		return 1;
	}

	@Override
	public String getActionDesc()
	{
		Context appcontext = Configuration.getApplicationContext();
		return appcontext.getString(R.string.substitution);
	}
	
	public String getPersonOriginalId()
	{
		return mperson_original_idref;
	}
	
	public String getPersonReplacingId()
	{
		return mperson_replacing_idref;
	}
	
}
