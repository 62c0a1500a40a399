package com.handmark.mpp.data.sports.football;

import com.handmark.mpp.data.sports.SportsAction;

/**
 * Fields shared by the american-football score and play actions, read from the attributes of the
 * same names. score-team and score-team-opposing are the two scores after the action, seen from
 * the team in possession, which the action belongs to.
 */
public class FootballAction extends SportsAction
{
	public String mperiod_value = "";
	public String mperiod_time_remaining = "";
	public String mcomment = "";
	public String mdown = "";
	public String mdistance_for_1st_down = "";
	public String mfield_side = "";
	public String mfield_line = "";
	public String mscore_team = "";
	public String mscore_team_opposing = "";
	public String mteam_in_possession_idref = "";

	public FootballAction()
	{
		super();
	}

	@Override
	public String getTeamId()
	{
		return mteam_in_possession_idref;
	}
}
