package com.handmark.mpp.data.sports;

/**
 * One row of team stats: the stat id, the team's value and its opponents' value.
 */
public class SportsTeamStat
{
	public int key = 0;
	public String value = "";
	public String opponentvalue = "";

	public SportsTeamStat()
	{
	}
}
