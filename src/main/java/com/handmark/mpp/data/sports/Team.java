package com.handmark.mpp.data.sports;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * A team: its metadata, name and logo, its players, the team-stats of an event (score, outcome),
 * the sub-scores per period, and for standings the outcome totals and ranks.
 */
public class Team extends SportsObject
{
	private static final String logo = "logo";

	protected static HashMap<Integer, String> mStatsDescLUT = null;
	protected static HashMap<String, Integer> mStatsLUT = null;
	protected ArrayList<SportsTeamStat> mStatsList = null;
	protected HashMap<Integer, SportsTeamStat> mStatsMap = null;
	protected ArrayList<SportsOutcomeTotal> outcomeTotals = null;
	protected ArrayList<SportsRank> rankings = null;

	private ArrayList<Player> mPlayers = new ArrayList<Player>();
	private ArrayList<String> mSubScores = new ArrayList<String>();
	private Enclosure mLogo = null;

	public Team()
	{
		super();
	}

	public Team(Attributes atts)
	{
		super(atts);
	}

	/**
	 * The player class of this team's sport.
	 */
	protected Player createPlayer()
	{
		return new Player();
	}

	/**
	 * Keeps the team-metadata attributes; a missing id is taken from team-key.
	 */
	@Override
	public void parseMetadata(Attributes atts)
	{
		super.parseMetadata(atts);
		if (mId.length() == 0)
			mId = getPropertyValue("team-key");
	}

	/**
	 * team-stats: score, score-opposing, event-outcome and the like are kept as properties.
	 */
	public void parseStats(Attributes atts)
	{
		super.parseMetadata(atts);
	}

	/**
	 * outcome-totals without a scope: wins, losses, ties, winning-percentage, events-played and
	 * standing-points are kept as properties.
	 */
	public void parseOutcomeTotals(Attributes atts)
	{
		super.parseMetadata(atts);
	}

	public void parseRank(Attributes atts)
	{
		if (rankings == null)
			rankings = new ArrayList<SportsRank>();
		rankings.add(new SportsRank(atts));
	}

	/**
	 * One sub-score element per period, in document order.
	 */
	public void parseSubScore(Attributes atts)
	{
		String score = atts.getValue("score");
		mSubScores.add(score == null ? "" : score);
	}

	public int getSubScoreCount()
	{
		return mSubScores.size();
	}

	public String getSubScore(int period)
	{
		return mSubScores.get(period);
	}

	public void addPlayer(Player player)
	{
		mPlayers.add(player);
	}

	public int getPlayersCount()
	{
		return mPlayers.size();
	}

	/**
	 * The player at this index of the roster, in document order.
	 */
	public Player getPlayerByPosition(int position)
	{
		return (position >= 0 && position < mPlayers.size()) ? mPlayers.get(position) : null;
	}

	public Player getPlayerById(String id)
	{
		for (Player player : mPlayers)
		{
			if (player.getID().equals(id))
				return player;
		}
		return null;
	}

	/**
	 * Player ids travel between screens as an int extra: the number formed by the digits of the
	 * id, e.g. 109 for "p109".
	 */
	public Player getPlayerById(int id)
	{
		for (Player player : mPlayers)
		{
			if (Utils.ParseInteger(player.getID().replaceAll("\\D", "")) == id)
				return player;
		}
		return null;
	}

	public CharSequence getScore()
	{
		return getPropertyValue("score");
	}

	/**
	 * 1 win, 2 loss, 3 tie, 0 unknown, from team-stats event-outcome.
	 */
	public int getEventOutcome()
	{
		String outcome = getPropertyValue("event-outcome");
		if (outcome.equals("win"))
			return 1;
		if (outcome.equals("loss"))
			return 2;
		if (outcome.equals("tie"))
			return 3;
		return 0;
	}

	public String getWins()
	{
		return getPropertyValue("wins");
	}

	public String getLosses()
	{
		return getPropertyValue("losses");
	}

	public String getTies()
	{
		return getPropertyValue("ties");
	}

	public String getWinningPercentage()
	{
		return getPropertyValue("winning-percentage");
	}

	public String getEventsPlayed()
	{
		return getPropertyValue("events-played");
	}

	public String getStandingPoints()
	{
		return getPropertyValue("standing-points");
	}

	/**
	 * Wins-losses, with ties appended when not zero, e.g. "10-5-1"; "" without outcome totals.
	 */
	public String getRecord()
	{
		String wins = getWins();
		String losses = getLosses();
		if (wins.length() == 0 && losses.length() == 0)
			return "";
		String record = Utils.ParseInteger(wins) + "-" + Utils.ParseInteger(losses);
		int ties = Utils.ParseInteger(getTies());
		if (ties > 0)
			record += "-" + ties;
		return record;
	}

	public SportsOutcomeTotal getOutcomeTotal(String scope)
	{
		if (outcomeTotals != null)
		{
			for (SportsOutcomeTotal total : outcomeTotals)
			{
				if (total.hasScope(scope))
					return total;
			}
		}
		return null;
	}

	public SportsRank getRank(String scope)
	{
		if (rankings != null)
		{
			for (SportsRank rank : rankings)
			{
				if (rank.mScope.equals(scope))
					return rank;
			}
		}
		return null;
	}

	public int getTeamStatsCount()
	{
		return (mStatsList == null) ? 0 : mStatsList.size();
	}

	/**
	 * The team's value of a stat id, "" when it was not parsed.
	 */
	public String getStat(int stat)
	{
		SportsTeamStat item = (mStatsMap == null) ? null : mStatsMap.get(stat);
		return (item == null || item.value == null) ? "" : item.value;
	}

	/**
	 * The logo URL is the "logo" property (a team-metadata attribute or a sports-property).
	 */
	public boolean hasParticipantLogo()
	{
		return getPropertyValue(logo).length() > 0;
	}

	public boolean hasTeamLogo()
	{
		return hasParticipantLogo();
	}

	/**
	 * One enclosure per team, made on first use, so a pending image load keeps its listener.
	 */
	public Enclosure getParticipantLogoEnclosure()
	{
		if (mLogo == null && hasParticipantLogo())
			mLogo = new Enclosure("thumb", getPropertyValue(logo), getID());
		return mLogo;
	}
}
