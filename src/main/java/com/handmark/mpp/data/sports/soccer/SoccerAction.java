/*
 * Base for soccer actions: subclasses fill the public strings from parsed attributes, and the
 * getters derive sortable minutes and a display time such as 47' +2. Parsed integers are cached on
 * first use, so the strings must be set before any getter runs.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.util.Utils;

public abstract class SoccerAction extends SportsAction
{
	public String mminutes_elapsed = "";
	public String mperiod_minutes_elapsed = "";
	public String mperiod_value = "";
	public String mteam_idref = "";
	public String mplayer_idref = "";
	public String mplayer_name = "";

	/**
	 * A value of -1 marks a value not yet parsed or computed.
	 */
	private int period_value = -1;
	private int period_minutes_elapsed = -1;
	private int minutes_elapsed = -1;
	protected int period_xminutes = -1;
	
	private final int period_minutes = 45;
	/**
	 * 45 / 3 gives 15 minutes per overtime period.
	 */
	private final int overtime_minutes = period_minutes/3;
	
	public String getMinutesElapsed()
	{
		int x = getPeriodXtraMinutes();
		if (x > 0)
			return (mminutes_elapsed + "' +" + x);
		return (mminutes_elapsed + "'");
	}
	
	
	public int getMinutesElapsedInt()
	{
		if (minutes_elapsed == -1)
			minutes_elapsed = Utils.ParseInteger(mminutes_elapsed);
		
		return minutes_elapsed;
	}
	
	/**
	 * Example: period 2 at period minute 48 gives 48 - 45 = 3, and period 3 at minute 17 gives 17
	 * - 15 = 2. A result of 0 or less makes getMinutesElapsed show no extra time.
	 */
	public int getPeriodXtraMinutes()
	{
		if (period_xminutes == -1)
		{
			period_value = Utils.ParseInteger(mperiod_value);
			period_minutes_elapsed = Utils.ParseInteger(mperiod_minutes_elapsed);
			
			// periods after the second are overtime periods
			if (period_value > 2)
				period_xminutes = period_minutes_elapsed - overtime_minutes;
			else
				period_xminutes = period_minutes_elapsed - period_minutes;
		}
		
		return period_xminutes;
	}
	
	@Override
	public String getTeamId()
	{
		return mteam_idref;
	}

	@Override
	public String getPlayerId()
	{
		return mplayer_idref;
	}

	public String getPlayerName()
	{
		return mplayer_name;
	}
}
