/*
 * Builds a football team from SAX attribute sets handed in while an XML feed is parsed.
 * parseTeamStats and parseFootballStats first set mCompetitionScope, then setStats stores each
 * recognised stat attribute in a SportsTeamStat entry. Entries are keyed by a numeric id in
 * mStatsMap and kept in first-seen order in mStatsList. getTeamStat walks that list for display,
 * merging made/attempt pairs and hiding attempt-only rows, and getStatDesc supplies the row
 * labels. Outcome totals, rankings and the clinched-playoff property feed getRecord and
 * getPlayoffStatus. mCompetitionScope persists between calls, so a stats element without a scope
 * attribute reuses the previous scope.
 */
package com.handmark.mpp.data.sports.football;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsOutcomeTotal;
import com.handmark.mpp.data.sports.SportsRank;
import com.handmark.mpp.data.sports.SportsTeamStat;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Football-specific team: it stores playoff clinch data, splits stats into league and opposing
 * values, and formats records and stat rows.
 */
public class FootballTeam extends Team {

	public FootballTeam() {

	}

	public FootballTeam(Attributes atts) {
		super(atts);
	}

	public int getParticipantType() {
		return 3;
	}

	/**
	 * Players built through this factory are FootballPlayer instances.
	 */
	protected Player createPlayer() {
		return new FootballPlayer();
	}

    /**
     * When the clinched-playoff-with attribute is present, only that value is stored and base
     * metadata parsing is skipped for the whole element; getPlayoffStatus later reads it back
     * under the same key.
     */
    public void parseMetadata(Attributes atts) {
        String clinchedValue = atts.getValue(FootballTeam.clinched_playoff_with);
        if (clinchedValue != null) {
            setProperty(FootballTeam.clinched_playoff_with, clinchedValue);
        } else {
            super.parseMetadata(atts);
        }
    }

	/**
	 * Parses team stats, storing them as league values.
	 */
	public void parseTeamStats(Attributes atts) {
		// Forces league scope so setStats writes into stat.value; the scope stays league for later
		// calls until something changes it.
		mCompetitionScope = SCOPE_LEAGUE;
		setStats(atts);
	}
	
    /**
     * Parses football stats, storing them as league or opposing-team values
     * depending on the competition-scope attribute.
     */
    public void parseFootballStats(Attributes atts) {
		// A missing or unrecognised competition-scope leaves mCompetitionScope as the last call
		// set it; while it is still 0, setStats creates entries but stores no value in them.
		String scopeValue = atts.getValue(competition_scope);
		if(scopeValue != null) {
			if(scopeValue.equals(league)) {
				mCompetitionScope = SCOPE_LEAGUE;
			} else if (scopeValue.equals(team_opposing)) {
				mCompetitionScope = SCOPE_OPPOSING;
			}
		}
		setStats(atts);
	}
	
    public void parseOutcomeTotals(Attributes atts) {
        // Either alignment-scope or competition-scope is enough for the total to be kept in this
        // class's list, which is created on first use; totals with neither attribute are left to
        // the base class.
        if(atts.getValue(alignment_scope) != null) {
            if (outcomeTotals == null)
                outcomeTotals = new ArrayList<SportsOutcomeTotal>();

            outcomeTotals.add(new SportsOutcomeTotal(atts));
        } else if (atts.getValue(competition_scope) != null) {
            if (outcomeTotals == null)
                outcomeTotals = new ArrayList<SportsOutcomeTotal>();

            outcomeTotals.add(new SportsOutcomeTotal(atts));            
        } else {
            super.parseOutcomeTotals(atts);
        }
    }

    /**
     * Rankings are created lazily and each call appends one entry, so a repeated rank element
     * yields a duplicate entry rather than an update.
     */
    public void parseRank(Attributes atts) {
		if (rankings == null)
			rankings = new ArrayList<SportsRank>();

		rankings.add(new SportsRank(atts));
	}
    
    /**
     * Prefers the combined events-all total, giving "wins-losses" plus "-ties" only when ties is
     * non-empty and not "0": 10 wins, 6 losses and ties "0" give "10-6".
     */
    public String getRecord() {
        String record;
        SportsOutcomeTotal outcometotal = getOutcomeTotal("events-all");
        if (outcometotal != null) {
            record = outcometotal.getWins() + "-" + outcometotal.getLosses();
            String ties = outcometotal.getTies();
            if (ties.length() > 0 && !ties.equals("0"))
                record += "-" + ties;
        } else {
            // Without an overall total, home and away figures are summed, but only when both are
            // present: home 6-2-0 plus away 4-4-1 gives "10-6-1". Otherwise the base class record
            // is used.
            SportsOutcomeTotal home = getOutcomeTotal("events-home");
            SportsOutcomeTotal away = getOutcomeTotal("events-away");
            if (home != null && away != null) {
                int w = Utils.ParseInteger(home.getWins()) + Utils.ParseInteger(away.getWins());
                int l = Utils.ParseInteger(home.getLosses()) + Utils.ParseInteger(away.getLosses());
                int t = Utils.ParseInteger(home.getTies()) + Utils.ParseInteger(away.getTies());
                record = w + "-" + l;
                if (t > 0)
                    record += "-" + t;
            } else
                record = super.getRecord();
        }

    	return record;
    }

	public String getPlayoffStatus() {
		// Maps the clinch value to a standings marker: playoff gives "x", wild-card "y", division
		// "z" and division-homefield "*"; an empty or unknown value gives "".
		String playoff = getPropertyValue("clinched-playoff-with");
		if (playoff.length() > 0) {
			if (playoff.equals(FootballTeam.playoff))
				return "x";
			if (playoff.equals(FootballTeam.wild_card))
				return "y";
			if (playoff.equals(FootballTeam.division))
				return "z";
			if (playoff.equals(FootballTeam.division_homefield))
				return "*";
		}
		return "";
	}
	
	/**
	 * Returns the display row at pos in mStatsList order. The result is null when no stats have
	 * been parsed or when the row is an attempts-only stat, so callers must skip null rows. pos
	 * must lie within the list's size.
	 */
	public SportsTeamStat getTeamStat(int pos) {
		SportsTeamStat stat = null;
		if (mStatsList != null){
			stat = mStatsList.get(pos);
			// Made-count rows become "made/attempts" using their partner stat: third-down
			// conversions "5" with attempts "12" display as "5/12".
			switch(stat.key){
				case STAT_conversions_third_down:
					stat = createCombinedStat(stat, STAT_conversions_third_down_attempts,"/");
					break;
				case STAT_conversions_third_down_attempts:
				case STAT_conversions_fourth_down_attempts:
				case STAT_field_goal_attempts:
				case STAT_passes_attempts:
					// These attempt counts are already shown inside their made-count rows, so they
					// are hidden here to avoid a second row.
					stat = null;
					break;
				case STAT_conversions_fourth_down:
					stat = createCombinedStat(stat, STAT_conversions_fourth_down_attempts,"/");
					break;
				case STAT_field_goals_made:
					stat = createCombinedStat(stat, STAT_field_goal_attempts,"/");
					break;
				case STAT_passes_completions:
					stat = createCombinedStat(stat, STAT_passes_attempts,"/");
					break;
			}
		}
		
		return stat;
	}
	
	/**
	 * Builds a new SportsTeamStat so the stored entry is not changed. The key is copied, and both
	 * the league and opponent strings get sep appended, then the partner's values when the partner
	 * id exists in mStatsMap. With no partner the row ends in the separator, for example "5/".
	 */
	private SportsTeamStat createCombinedStat(SportsTeamStat stat, int altStatId, String sep) {
		SportsTeamStat altstat = new SportsTeamStat();
		altstat.key = stat.key;
		altstat.value = stat.value + sep;
		altstat.opponentvalue = stat.opponentvalue + sep;
		
		if (mStatsMap.containsKey(altStatId)) {
			SportsTeamStat substat = mStatsMap.get(altStatId);
			altstat.value += substat.value;
			altstat.opponentvalue += substat.opponentvalue;
		}
		
		return altstat;
	}

	/**
	 * Builds the shared label table on the first call and reuses it after that. An id with no
	 * label returns "". Labels indented with four spaces are sub-rows shown under the preceding
	 * upper-case heading. Attempt ids have no label because getTeamStat folds them into other
	 * rows.
	 */
	static public String getStatDesc(int stat) {
		if(mStatsDescLUT == null){
			mStatsDescLUT = new HashMap<Integer, String>();
			mStatsDescLUT.put(STAT_first_downs_total, "TOTAL 1ST DOWNS");
			mStatsDescLUT.put(STAT_first_downs_run, "    Rushing");
			mStatsDescLUT.put(STAT_first_downs_pass, "    Passing");
			mStatsDescLUT.put(STAT_first_downs_penalty, "    By Penalty");
			mStatsDescLUT.put(STAT_conversions_third_down, "3RD DOWN CONVERSIONS");
			mStatsDescLUT.put(STAT_conversions_fourth_down, "4TH DOWN CONVERSIONS");
			mStatsDescLUT.put(STAT_offensive_plays_yards, "TOTAL OFFENSIVE YARDS");
			mStatsDescLUT.put(STAT_offensive_plays_number, "    Plays");
			mStatsDescLUT.put(STAT_offensive_plays_average_yards_per_game, "    Average");
			mStatsDescLUT.put(STAT_rushes_yards, "TOTAL RUSHING YARDS");
			mStatsDescLUT.put(STAT_rushes_attempts, "    Plays");
			mStatsDescLUT.put(STAT_rushing_average_yards_per, "    Average");
			mStatsDescLUT.put(STAT_passes_yards_gross, "TOTAL PASSING YARDS");
			mStatsDescLUT.put(STAT_passes_completions, "    Comp/Att");
			mStatsDescLUT.put(STAT_passes_average_yards_per, "    Yds/Att");
			mStatsDescLUT.put(STAT_passes_interceptions, "    Interceptions");
			mStatsDescLUT.put(STAT_touchdowns_total, "TOUCHDOWNS");
			mStatsDescLUT.put(STAT_touchdowns_rushing, "    Rushing");
			mStatsDescLUT.put(STAT_touchdowns_passing, "    Passing");
			mStatsDescLUT.put(STAT_touchdowns_receptions, "    Returns");
			mStatsDescLUT.put(STAT_touchdowns_defensive, "    Defensive");
			mStatsDescLUT.put(STAT_time_of_possession, "TIME OF POSSESSION");
			mStatsDescLUT.put(STAT_possession_duration, "TIME OF POSSESSION");
			mStatsDescLUT.put(STAT_turnover_ratio, "TURNOVER RATIO");
			mStatsDescLUT.put(STAT_field_goals_made, "FIELD GOALS");
			mStatsDescLUT.put(STAT_sacks_total, "SACKS");
		}
		return mStatsDescLUT.containsKey(stat) ? mStatsDescLUT.get(stat) : "";	
	}
	
	/**
	 * Turns an attribute name into a STAT id. A null or unknown name gives 0, which no STAT
	 * constant uses, so setStats treats 0 as "not a stat". The table is built once on first use.
	 * Ids 31 to 37 have no name entry, so they are never produced here.
	 */
	private static int statFromName(String name) {
		if(name == null)
			return 0;
		
		if(mStatsLUT == null)
		{
			mStatsLUT = new HashMap<String, Integer>();
			mStatsLUT.put(time_of_possession, STAT_time_of_possession);
			mStatsLUT.put(turnover_ratio, STAT_turnover_ratio);
			mStatsLUT.put(offensive_plays_yards, STAT_offensive_plays_yards);
			mStatsLUT.put(offensive_plays_number, STAT_offensive_plays_number);
			mStatsLUT.put(offensive_plays_average_yards_per_game, STAT_offensive_plays_average_yards_per_game);
			mStatsLUT.put(first_downs_total, STAT_first_downs_total);
			mStatsLUT.put(first_downs_run, STAT_first_downs_run);
			mStatsLUT.put(first_downs_pass, STAT_first_downs_pass);
			mStatsLUT.put(first_downs_penalty, STAT_first_downs_penalty);			
			mStatsLUT.put(conversions_third_down, STAT_conversions_third_down);
			mStatsLUT.put(conversions_third_down_attempts, STAT_conversions_third_down_attempts);
			mStatsLUT.put(conversions_fourth_down, STAT_conversions_fourth_down);
			mStatsLUT.put(conversions_fourth_down_attempts, STAT_conversions_fourth_down_attempts);
			mStatsLUT.put(rushes_yards, STAT_rushes_yards);
			mStatsLUT.put(sacks_total, STAT_sacks_total);
			mStatsLUT.put(rushing_average_yards_per, STAT_rushing_average_yards_per);
			mStatsLUT.put(passes_yards_gross, STAT_passes_yards_gross);
			mStatsLUT.put(passes_completions, STAT_passes_completions);
			mStatsLUT.put(passes_attempts, STAT_passes_attempts);
			mStatsLUT.put(passes_interceptions, STAT_passes_interceptions);
			mStatsLUT.put(passes_average_yards_per, STAT_passes_average_yards_per);
			mStatsLUT.put(field_goals_made, STAT_field_goals_made);
			mStatsLUT.put(field_goal_attempts, STAT_field_goal_attempts);			
			mStatsLUT.put(touchdowns_total, STAT_touchdowns_total);
			mStatsLUT.put(touchdowns_rushing, STAT_touchdowns_rushing);
			mStatsLUT.put(touchdowns_passing, STAT_touchdowns_passing);
			mStatsLUT.put(touchdowns_receptions, STAT_touchdowns_receptions);
			mStatsLUT.put(touchdowns_defensive, STAT_touchdowns_defensive);
			mStatsLUT.put(rushes_attempts, STAT_rushes_attempts);
			mStatsLUT.put(possession_duration, STAT_possession_duration);
		}
		return mStatsLUT.containsKey(name) ? mStatsLUT.get(name) : 0;
	}
	
	private void setStats(Attributes atts) {
		
		// The map and the list are always created together, so checking the map alone covers both.
		if(mStatsMap == null){
			mStatsMap = new HashMap<Integer, SportsTeamStat>();
			mStatsList = new ArrayList<SportsTeamStat>();			
		}
		
		int attrCount = atts.getLength(); 
		SportsTeamStat stat = null;
		
		// Walks every attribute of the element. Attributes that are not stats, such as
		// competition-scope itself, map to 0 and are skipped.
		for (int i = 0; i < attrCount; i++) {
			// Despite its name, this variable holds the attribute's value; the stat name comes
			// from the local name below.
			String name = atts.getValue(i);
			if (name == null)
				continue;
			
			String statName = atts.getLocalName(i);
			int s = FootballTeam.statFromName(statName);
			if (s != 0) {
				
				// A stat seen again, for example in a later opposing-scope element, reuses its
				// existing entry, so league and opponent values end up side by side. List order
				// reflects the first appearance of each stat.
				if(!mStatsMap.containsKey(s)) {
					stat = new SportsTeamStat();
					stat.key = s;
					mStatsMap.put(s, stat);
					mStatsList.add(stat);
				} else {
					stat = mStatsMap.get(s);
				}
				
				// Scope decides which side of the entry is written; with scope 0 the entry exists
				// but neither value is set.
				switch(mCompetitionScope) {
				case SCOPE_LEAGUE:
					stat.value = name;
					break;
				case SCOPE_OPPOSING:
					stat.opponentvalue = name;
					break;
				default:
					break;
				}
			}
		}
	}
		
    /**
     * Numeric stat ids used as keys of mStatsMap and in getTeamStat and getStatDesc. Only the
     * values matter, not the order of declaration, and they must stay non-zero because 0 means
     * unknown.
     */
    public static final int STAT_first_downs_total = 1;
    public static final int STAT_first_downs_run = 2;
    public static final int STAT_first_downs_pass = 3;
    public static final int STAT_first_downs_penalty = 4;
    public static final int STAT_conversions_third_down = 5;
    public static final int STAT_conversions_third_down_attempts = 6;
    public static final int STAT_conversions_fourth_down = 7;
    public static final int STAT_conversions_fourth_down_attempts = 8;
    public static final int STAT_offensive_plays_yards = 9;
    public static final int STAT_offensive_plays_number = 10;
    public static final int STAT_offensive_plays_average_yards_per_game = 11;
    public static final int STAT_rushes_yards = 12;
    public static final int STAT_rushing_average_yards_per = 14;
    public static final int STAT_rushes_attempts = 13;
    public static final int STAT_passes_yards_gross = 15;
    public static final int STAT_passes_completions = 16;
    public static final int STAT_passes_attempts = 17;
    public static final int STAT_passes_average_yards_per = 18;
    public static final int STAT_passes_interceptions = 19;
    public static final int STAT_sacks_total = 20;
    public static final int STAT_field_goals_made = 21;
    public static final int STAT_field_goal_attempts = 22;
    public static final int STAT_touchdowns_total = 23;
    public static final int STAT_touchdowns_rushing = 24;
    public static final int STAT_touchdowns_passing = 25;
    public static final int STAT_touchdowns_receptions = 26;
    public static final int STAT_touchdowns_defensive = 27;
    public static final int STAT_possession_duration = 28;
    public static final int STAT_time_of_possession = 29;
    public static final int STAT_turnover_ratio = 30;
    public static final int STAT_fumblescommitted = 31;
    public static final int STAT_fumbleslost = 32;
    public static final int STAT_totalpenalties = 33;
    public static final int STAT_penaltyyards = 34;
    public static final int STAT_punts = 35;
    public static final int STAT_grosspuntyards = 36;
    public static final int STAT_returnyards = 37;
    
    /**
     * Attribute names and values read from the XML feed; the trailing numbers on some lines give
     * the matching STAT id.
     */
    private static final String competition_scope = "competition-scope";
    private static final String alignment_scope = "alignment-scope";
    private static final String league = "league";
    private static final String team_opposing = "team-opposing";
    private static final String clinched_playoff_with = "clinched-playoff-with";
    private static final String first_downs_total = "first-downs-total"; 				//1
    private static final String first_downs_run = "first-downs-run";					//2
    private static final String first_downs_pass = "first-downs-pass";				//3
    private static final String first_downs_penalty = "first-downs-penalty";			//4
    private static final String conversions_third_down = "conversions-third-down";	//5
    private static final String conversions_third_down_attempts = "conversions-third-down-attempts";
    private static final String conversions_fourth_down = "conversions-fourth-down";	//7
    private static final String conversions_fourth_down_attempts = "conversions-fourth-down-attempts";
    private static final String offensive_plays_yards = "offensive-plays-yards";
    private static final String offensive_plays_number = "offensive-plays-number";
    private static final String offensive_plays_average_yards_per_game = "offensive-plays-average-yards-per-game";
    private static final String rushes_yards = "rushes-yards";
    private static final String sacks_total = "sacks-total";
    private static final String rushing_average_yards_per = "rushing-average-yards-per";	//14
    private static final String passes_yards_gross = "passes-yards-gross";
    private static final String passes_completions = "passes-completions";
    private static final String passes_attempts = "passes-attempts";					//17
    private static final String passes_average_yards_per = "passes-average-yards-per";
    private static final String passes_interceptions = "passes-interceptions";		//19
    private static final String field_goals_made = "field-goals-made";				//21
    private static final String field_goal_attempts = "field-goal-attempts";			//22
    private static final String touchdowns_total = "touchdowns-total";
    private static final String touchdowns_rushing = "touchdowns-rushing";
    private static final String touchdowns_passing = "touchdowns-passing";
    private static final String touchdowns_receptions = "touchdowns-receptions";
    private static final String touchdowns_defensive = "touchdowns-defensive";		//27
    private static final String rushes_attempts = "rushes-attempts";					//13
    private static final String possession_duration = "possession-duration";
    private static final String time_of_possession = "time-of-possession";
    private static final String turnover_ratio = "turnover-ratio";

    /**
     * Clinch values that getPlayoffStatus compares against.
     */
    private static final String playoff = "playoff";
    private static final String wild_card = "wild-card";
    private static final String division = "division";
    private static final String division_homefield = "division-homefield";

    public static final String AFC = "AFC";
    public static final String NFC = "NFC";
    
    /**
     * Scopes for setStats; 0, the initial value, means no scope has been seen yet.
     */
    private static final int SCOPE_LEAGUE = 1;
    private static final int SCOPE_OPPOSING = 2;
    
    /**
     * Per-team parse state shared by the stats parsing methods and read by setStats.
     */
    private int mCompetitionScope = 0;

}
