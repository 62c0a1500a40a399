package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.ContentParserFactory;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.football.FootballContentParser;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.goal.R;

/**
 * One team's football schedule, one row per game: date, opponent ("vs" at home, "@" away) and
 * the result for the team, or the start time or state of a game not yet final.
 */
public class FootballScheduleAdapter extends SportsScoresAdapter
{
	public FootballScheduleAdapter(Context ctx, String bookmarkId, BaseAdapter parentAdapter, int no_items_stringId, int nBucketType)
	{
		super(ctx, bookmarkId, parentAdapter, no_items_stringId != 0 ? no_items_stringId : R.string.no_schedules, nBucketType);
		ContentParserFactory.getInstance().registerParser(Group.sports_football_teamschedule, new FootballContentParser());
	}

	/**
	 * Returns null for an item without a two-team football event, so the caller draws it as a
	 * headline. The schedule's own team is the one named by schedule-of-team; without it the
	 * home team is taken.
	 */
	public static View getView(Object item, BaseItemsAdapter adapter, View convertView, int position)
	{
		Object content = ((BaseItem) item).getParsedContent();
		if (!(content instanceof FootballEvent) || ((FootballEvent) content).getParticipantCount() < 2)
			return null;
		FootballEvent event = (FootballEvent) content;
		Team hTeam = (Team) event.getParticipantByPosition(0);
		Team aTeam = (Team) event.getParticipantByPosition(1);
		boolean bAway = aTeam.getID().equals(event.getScheduleOfTeamId());
		Team team = bAway ? aTeam : hTeam;
		Team opponent = bAway ? hTeam : aTeam;

		View newView;
		ScheduleViewHolder holder;
		if (convertView != null && convertView.getTag() instanceof ScheduleViewHolder)
		{
			newView = convertView;
			holder = (ScheduleViewHolder) convertView.getTag();
		}
		else
		{
			newView = adapter.mLayoutInflater.inflate(R.layout.football_schedule_item, null);
			holder = new ScheduleViewHolder();
			holder.date = (TextView) newView.findViewById(R.id.date);
			holder.team_logo = (ImageView) newView.findViewById(R.id.team_logo);
			holder.team_name = (TextView) newView.findViewById(R.id.team_name);
			holder.time = (TextView) newView.findViewById(R.id.time);
			holder.tv_channel = (TextView) newView.findViewById(R.id.tv_channel);
			newView.setTag(holder);
		}

		holder.date.setText(event.getFormatedEventDateShort());
		SoccerScoresAdapter.setLogo(adapter, opponent, holder.team_logo);
		holder.team_name.setText((bAway ? "@ " : "vs ") + opponent.getFullName());
		String result;
		if (event.getEventStatus() == 3)
		{
			// e.g. "W 24-17": the team's outcome, then its score first.
			String[] outcomes = { "", "W ", "L ", "T " };
			result = outcomes[team.getEventOutcome()] + team.getScore() + "-" + opponent.getScore();
		}
		else
		{
			result = FootballScoresAdapter.getGameStatus(adapter.mContext, event);
			if (FootballScoresAdapter.showScore(event))
				result = team.getScore() + "-" + opponent.getScore() + " " + result;
		}
		holder.time.setText(result);
		holder.tv_channel.setText(event.getTVChannel());
		return newView;
	}

	static class ScheduleViewHolder
	{
		TextView date;
		ImageView team_logo;
		TextView team_name;
		TextView time;
		TextView tv_channel;
	}
}
