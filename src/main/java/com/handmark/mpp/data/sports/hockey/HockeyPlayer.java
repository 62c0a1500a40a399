/*
 * Player subtype whose constructors just delegate to Player; it reports participant type 10 and
 * position 0 whatever its data, and STAT_goals and STAT_saves give its stat ids.
 */
package com.handmark.mpp.data.sports.hockey;

import com.handmark.mpp.data.sports.Player;

import org.xml.sax.Attributes;

public class HockeyPlayer extends Player
{
	public static final int STAT_goals = 1;
	public static final int STAT_saves = 2;
	private static final String goals = "goals";
	private static final String saves = "saves";
	
	public HockeyPlayer()
	{
		super();
	}
	
	public HockeyPlayer(Attributes atts)
	{
		super(atts);
	}
	
	@Override
	public int getParticipantType() {
		return 10;
	}

	@Override
	public int getPlayerPosition() {
		return 0;
	}
}
