/*
 * Represents the incoming side of a substitution, built from plain values rather than XML
 * attributes. One constructor takes a player id and an int minute count, the other a player name,
 * and both share the generic substitution description.
 */
package com.handmark.mpp.data.sports.soccer;

import android.content.Context;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;

public class SoccerSubstitutionIn extends SoccerAction
{
	public SoccerSubstitutionIn()
	{
	}
	
	public SoccerSubstitutionIn(String minutes,	int xminutes,	String playerid,	String teamid)
	{
		mminutes_elapsed = minutes;
		// Only this constructor sets period_xminutes; the name-based one leaves it at its
		// inherited default.
		period_xminutes = xminutes;
		
		mplayer_idref = playerid;
		mteam_idref = teamid;
	}
	
	public SoccerSubstitutionIn(String minutes,	String playername,	String teamid)
	{
		mminutes_elapsed = minutes;
		mplayer_name = playername;
		mteam_idref = teamid;
	}
	
	@Override
	public int getActionType()
	{
		// Code 2 separates an incoming player from the outgoing one, which uses 3.
		return 2;
	}

	@Override
	public String getActionDesc()
	{
		Context appcontext = Configuration.getApplicationContext();
		return appcontext.getString(R.string.substitution);
	}
}
