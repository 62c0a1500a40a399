package com.handmark.mpp.data.sports;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;

/**
 * One sports-event: its metadata (kept as properties), the participants in document order (the
 * first team is the home team), the actions and the highlights.
 */
public class SportsEvent extends SportsObject
{
	private static final String event_status = "event-status";
	private static final String start_date_time = "start-date-time";

	/**
	 * Event status codes: 1 pre-event, 2 mid-event, 3 post-event, 4 postponed, 5 rescheduled,
	 * 6 canceled, 7 delayed, 8 intermission (halftime), 9 penalty shootout, 10 abandoned.
	 */
	private static final String[] STATUS_NAMES = { "pre-event", "mid-event", "post-event", "postponed",
		"rescheduled", "canceled", "delayed", "intermission", "penalty-shootout", "abandoned" };

	private ArrayList<SportsObject> mParticipants = new ArrayList<SportsObject>();
	private LinkedHashMap<String, String> mHighlights = new LinkedHashMap<String, String>();

	public SportsEvent()
	{
		super();
	}

	public SportsEvent(Attributes atts)
	{
		super(atts);
	}

	/**
	 * Keeps the event-metadata attributes; a missing id is taken from event-key.
	 */
	@Override
	public void parseMetadata(Attributes atts)
	{
		super.parseMetadata(atts);
		if (mId.length() == 0)
			mId = getPropertyValue("event-key");
	}

	public void addParticipant(SportsObject participant)
	{
		mParticipants.add(participant);
	}

	public int getParticipantCount()
	{
		return mParticipants.size();
	}

	public Object getParticipantByPosition(int position)
	{
		return (position >= 0 && position < mParticipants.size()) ? mParticipants.get(position) : null;
	}

	public Object getParticipantById(String id)
	{
		for (SportsObject participant : mParticipants)
		{
			if (participant.getID().equals(id))
				return participant;
		}
		return null;
	}

	/**
	 * Adds the action to the event and to the player it names, so a player's own actions can be
	 * listed. The player is looked up in the teams already parsed and among players that joined
	 * the event directly.
	 */
	public void addEventAction(SportsAction action)
	{
		addAction(action);
		String playerId = action.getPlayerId();
		if (playerId != null && playerId.length() > 0)
		{
			for (SportsObject participant : mParticipants)
			{
				Player player = null;
				if (participant instanceof Team)
					player = ((Team)participant).getPlayerById(playerId);
				else if (participant instanceof Player && participant.getID().equals(playerId))
					player = (Player)participant;
				if (player != null)
				{
					player.addAction(action);
					break;
				}
			}
		}
	}

	/**
	 * Keeps the text of a highlight under its class; a later highlight of the same class is added
	 * on a new line.
	 */
	public void addHighlight(String highlightClass, StringBuilder text)
	{
		String key = (highlightClass == null) ? "" : highlightClass;
		String prev = mHighlights.get(key);
		mHighlights.put(key, (prev == null) ? text.toString() : prev + "\n" + text);
	}

	/**
	 * All highlights, one per line; "" when there are none.
	 */
	public String getHighlights()
	{
		StringBuilder sb = new StringBuilder();
		for (String text : mHighlights.values())
		{
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(text);
		}
		return sb.toString();
	}

	public int getEventStatus()
	{
		String status = getPropertyValue(event_status);
		for (int i = 0; i < STATUS_NAMES.length; i++)
		{
			if (STATUS_NAMES[i].equals(status))
				return i + 1;
		}
		// The spelling "cancelled" is accepted as well.
		return status.equals("cancelled") ? 6 : 0;
	}

	/**
	 * 1 for an event played in two halves, 0 for one played in quarters.
	 */
	public int getEventStyle()
	{
		return getPropertyValue("event-style").equals("halves") ? 1 : 0;
	}

	public boolean isLive()
	{
		return getEventStatus() == 2;
	}

	/**
	 * The start time from start-date-time, or MinimumDate when it is absent.
	 */
	public Date getStartDate()
	{
		return Utils.ParseTimestamp(getPropertyValue(start_date_time));
	}

	public boolean eventHasStarted()
	{
		Date start = getStartDate();
		return start.getTime() != 0 && start.getTime() <= System.currentTimeMillis();
	}

	public String getStartTime()
	{
		Date start = getStartDate();
		return (start.getTime() == 0) ? "" : Utils.formatTime(Configuration.getApplicationContext(), start);
	}

	public CharSequence getFormatedEventDateShort()
	{
		Date start = getStartDate();
		return (start.getTime() == 0) ? "" : Utils.formatDateSeparator(Configuration.getApplicationContext(), start);
	}

	public String getPeriod()
	{
		return getPropertyValue("period-value");
	}

	public String getTimeRemaining()
	{
		return getPropertyValue("period-time-remaining");
	}

	public CharSequence getSiteName()
	{
		return getPropertyValue("site-name");
	}

	public CharSequence getTVChannel()
	{
		return getPropertyValue("tv-channel");
	}
}
