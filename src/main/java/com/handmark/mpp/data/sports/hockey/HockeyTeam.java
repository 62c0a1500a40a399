/*
 * Team subtype for hockey: createPlayer makes each player it builds a HockeyPlayer, and
 * shotsOnGoal folds the three per-period shot stats into one total.
 */
package com.handmark.mpp.data.sports.hockey;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;

public class HockeyTeam extends Team 
{
	public static final int STAT_powerplaygoals	= 1;
	public static final int STAT_powerplays = 2;
	public static final int STAT_firstperiodshots = 3;
	public static final int STAT_secondperiodshots = 4;
	public static final int STAT_thirdperiodshots = 5;
	public static final int STAT_numberofpenalties = 6;
	
	private static final String powerplaygoals = "";
	private static final String powerplays = "";
	private static final String firstperiodshots = "";
	private static final String secondperiodshots = "";
	private static final String thirdperiodshots = "";
	private static final String numberofpenalties = "";
	
	public HockeyTeam()
	{
		super();
	}
	
	public HockeyTeam(Attributes atts)
	{
		super(atts);
	}
	
	@Override
	public int getParticipantType()
	{
		return 9;
	}
	
	@Override
	protected Player createPlayer()
	{
		return new HockeyPlayer();
	}
	
	/**
	 * Sums the first-, second- and third-period shot stats, each converted by Utils.ParseInteger,
	 * and returns the total as text; for example, stats 10, 8 and 12 give "30". No other period's
	 * stat is added.
	 */
	public String shotsOnGoal()
	{
		int shots = Utils.ParseInteger(getStat(STAT_firstperiodshots));
		shots += Utils.ParseInteger(getStat(STAT_secondperiodshots));
		shots += Utils.ParseInteger(getStat(STAT_thirdperiodshots));
		
		return Integer.toString(shots);
	}

}
