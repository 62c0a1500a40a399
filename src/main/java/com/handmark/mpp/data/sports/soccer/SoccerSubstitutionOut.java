/*
 * Represents the outgoing side of a substitution, built from plain values rather than XML
 * attributes. One constructor takes a player id and an int minute count, the other a player name,
 * and both use the same description as the incoming side.
 */
package com.handmark.mpp.data.sports.soccer;

import android.content.Context;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;

public class SoccerSubstitutionOut extends SoccerAction
{
	public SoccerSubstitutionOut()
	{
	}
	
	public SoccerSubstitutionOut(String minutes,	int xminutes,	String playerid,	String teamid)
	{
		mminutes_elapsed = minutes;
		// Only this constructor sets period_xminutes; the name-based one leaves it at its
		// inherited default.
		period_xminutes = xminutes;
		
		mplayer_idref = playerid;
		mteam_idref = teamid;
	}
	
	public SoccerSubstitutionOut(String minutes, String playername,	String teamid)
	{
		mminutes_elapsed = minutes;
		mplayer_name = playername;
		mteam_idref = teamid;
	}
	
	@Override
	public int getActionType()
	{
		// Code 3 marks the player leaving; SoccerSubstitutionIn returns 2.
		return 3;
	}

	@Override
	public String getActionDesc()
	{
		Context appcontext = Configuration.getApplicationContext();
		return appcontext.getString(R.string.substitution);
	}
	
}
