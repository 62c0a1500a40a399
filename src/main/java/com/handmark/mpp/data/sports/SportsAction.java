package com.handmark.mpp.data.sports;

/**
 * One action of an event (a score, a card, a substitution, a play). Each sport's action class
 * supplies the type, the description and the team and player it belongs to.
 */
public class SportsAction extends SportsObject
{
	public SportsAction()
	{
		super();
	}

	public int getActionType()
	{
		return 0;
	}

	public String getActionDesc()
	{
		return "";
	}

	public String getTeamId()
	{
		return null;
	}

	public String getPlayerId()
	{
		return null;
	}
}
