package com.handmark.mpp.data.sports;

import java.util.ArrayList;

/**
 * A round of a tournament; the teams listed under it outside any event.
 */
public class TournamentRound
{
	private ArrayList<Team> mParticipants = new ArrayList<Team>();

	public void addParticipant(Team team)
	{
		mParticipants.add(team);
	}
}
