package com.handmark.mpp.data;

import com.handmark.mpp.data.sports.SportsContentParser;
import com.handmark.mpp.data.sports.football.FootballContentParser;
import com.handmark.mpp.data.sports.soccer.SoccerContentParser;
import com.handmark.mpp.debug.Diagnostics;

import java.util.HashMap;

/**
 * Finds the parser for an item from its attribute keys. The soccer and football content types
 * are known from the start; adapters may register parsers for further keys.
 */
public class ContentParserFactory
{
	private static final String TAG = "mpp:ContentParserFactory";

	private static ContentParserFactory _SingleInstance = null;

	private final HashMap<String, ContentParser> mParsers = new HashMap<String, ContentParser>();

	public static synchronized ContentParserFactory getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new ContentParserFactory();
		}
		return _SingleInstance;
	}

	private ContentParserFactory()
	{
		String[] soccer = { Group.sports_soccer_teams, Group.sports_soccer_matches_team,
				Group.sports_soccer_matches_week, Group.sports_soccer_matches_stage };
		String[] football = { Group.sports_football_teams, Group.sports_football_matches_stage,
				Group.sports_football_teamschedule, Group.sports_football_depthchart,
				Group.sports_football_roster, Group.sports_football_teamstats,
				Group.sports_football_playerstats };
		for (String key : soccer) registerParser(key, new SoccerContentParser());
		for (String key : football) registerParser(key, new FootballContentParser());
	}

	/**
	 * A later registration for the same key replaces the earlier one.
	 */
	public void registerParser(String key, SportsContentParser parser)
	{
		synchronized (mParsers)
		{
			mParsers.put(key, parser);
		}
	}

	/**
	 * attrs is an item's attribute string such as "[sports-soccer-matches-week,foo]"; the first key
	 * with a registered parser wins. Each call gets a fresh parser of the registered class. Null
	 * when no key has one.
	 */
	public ContentParser newInstance(String attrs)
	{
		if (attrs == null || attrs.length() < 2) return null;
		String[] keys = attrs.substring(1, attrs.length() - 1).split(",");
		synchronized (mParsers)
		{
			for (String key : keys)
			{
				ContentParser parser = mParsers.get(key.trim());
				if (parser != null)
				{
					try
					{
						return parser.getClass().newInstance();
					}
					catch (Exception e)
					{
						Diagnostics.e(TAG, e);
						return null;
					}
				}
			}
		}
		return null;
	}
}
