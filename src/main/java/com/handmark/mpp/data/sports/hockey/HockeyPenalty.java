/*
 * Hockey penalty action: it declares attribute-key constants and reports action type 9, while its
 * team, player and description accessors each return null.
 */
package com.handmark.mpp.data.sports.hockey;

import com.handmark.mpp.data.sports.SportsAction;

public class HockeyPenalty extends SportsAction
{
	public static final String time_elapsed = "time_elapsed";
	public static final String penalty_name = "penalty_name";
	public static final String period = "period";
	public static final String penalty_level = "penalty_level";

	@Override
	public int getActionType() {
		return 9;
	}

	@Override
	public String getTeamId() {
		return null;
	}

	@Override
	public String getPlayerId() {
		return null;
	}

	@Override
	public String getActionDesc() {
		return null;
	}
}
