package com.handmark.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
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
import com.handmark.mpp.util.Utils;

/**
 * A week's football games by day, one row per game: away and home team with logo and score, the
 * game state and the TV channel.
 */
public class FootballScoresAdapter extends SportsScoresAdapter
{
	public FootballScoresAdapter(Context ctx, String bookmarkId, BaseAdapter parentAdapter, int no_items_stringId, int nBucketType)
	{
		super(ctx, bookmarkId, parentAdapter, no_items_stringId, nBucketType);
		ContentParserFactory.getInstance().registerParser(Group.sports_football_matches_stage, new FootballContentParser());
	}

	/**
	 * Returns null for an item without a two-team football event, so the caller draws it as a
	 * headline.
	 */
	public static View getView(Object item, BaseItemsAdapter adapter, View convertView, int position)
	{
		Object content = ((BaseItem) item).getParsedContent();
		if (!(content instanceof FootballEvent) || ((FootballEvent) content).getParticipantCount() < 2)
			return null;
		FootballEvent event = (FootballEvent) content;
		Team hTeam = (Team) event.getParticipantByPosition(0);
		Team aTeam = (Team) event.getParticipantByPosition(1);

		View newView;
		GameViewHolder holder;
		if (convertView != null && convertView.getTag() instanceof GameViewHolder)
		{
			newView = convertView;
			holder = (GameViewHolder) convertView.getTag();
		}
		else
		{
			newView = adapter.mLayoutInflater.inflate(R.layout.football_scores_item, null);
			holder = new GameViewHolder();
			holder.home_logo = (ImageView) newView.findViewById(R.id.home_logo);
			holder.home_team = (TextView) newView.findViewById(R.id.home_team);
			holder.home_score = (TextView) newView.findViewById(R.id.home_score);
			holder.home_winner = newView.findViewById(R.id.home_winner);
			holder.away_logo = (ImageView) newView.findViewById(R.id.away_logo);
			holder.away_team = (TextView) newView.findViewById(R.id.away_team);
			holder.away_score = (TextView) newView.findViewById(R.id.away_score);
			holder.away_winner = newView.findViewById(R.id.away_winner);
			holder.time = (TextView) newView.findViewById(R.id.time);
			holder.tv_channel = (TextView) newView.findViewById(R.id.tv_channel);
			newView.setTag(holder);
		}

		SoccerScoresAdapter.setLogo(adapter, hTeam, holder.home_logo);
		SoccerScoresAdapter.setLogo(adapter, aTeam, holder.away_logo);
		holder.home_team.setText(hTeam.getFullName());
		holder.away_team.setText(aTeam.getFullName());
		boolean bShowScore = showScore(event);
		holder.home_score.setText(bShowScore ? hTeam.getScore() : "");
		holder.away_score.setText(bShowScore ? aTeam.getScore() : "");
		// Only a final game marks its winner.
		boolean bFinal = event.getEventStatus() == 3;
		holder.home_winner.setVisibility(bFinal && hTeam.getEventOutcome() == 1 ? View.VISIBLE : View.INVISIBLE);
		holder.away_winner.setVisibility(bFinal && aTeam.getEventOutcome() == 1 ? View.VISIBLE : View.INVISIBLE);
		holder.time.setText(getGameStatus(adapter.mContext, event));
		holder.tv_channel.setText(event.getTVChannel());
		return newView;
	}

	/**
	 * Scores are shown while the game is on (2), at halftime (8) and when final (3).
	 */
	static boolean showScore(FootballEvent event)
	{
		int status = event.getEventStatus();
		return status == 2 || status == 3 || status == 8;
	}

	/**
	 * The game state: the start time before the game, period and clock while it is on, "Final"
	 * (with "/OT" when more sub-scores than regulation periods were given) at the end, or the
	 * word for a postponed, rescheduled, delayed or canceled game.
	 */
	static String getGameStatus(Context context, FootballEvent event)
	{
		Resources res = context.getResources();
		switch (event.getEventStatus())
		{
		case 1:
			return event.getStartTime();
		case 2:
			return Utils.formatPeriodShort(context, event.getPeriod(), event.getEventStyle()) + " " + event.getTimeRemaining();
		case 3:
			String status = res.getString(R.string.sports_final);
			// Event style 1 plays two regulation periods, otherwise four.
			int regulation_periods = (event.getEventStyle() == 1) ? 2 : 4;
			Team hTeam = (Team) event.getParticipantByPosition(0);
			Team aTeam = (Team) event.getParticipantByPosition(1);
			if (hTeam.getSubScoreCount() > regulation_periods || aTeam.getSubScoreCount() > regulation_periods)
				status += "/" + res.getString(R.string.sports_ot);
			return status;
		case 8:
			return res.getString(R.string.halftime);
		case 4:
			return res.getString(R.string.sports_posponed);
		case 5:
			return res.getString(R.string.sports_rescheduled);
		case 7:
			return res.getString(R.string.sports_delayed);
		case 6:
			return res.getString(R.string.sports_canceled);
		default:
			return "";
		}
	}

	static class GameViewHolder
	{
		ImageView home_logo;
		TextView home_team;
		TextView home_score;
		View home_winner;
		ImageView away_logo;
		TextView away_team;
		TextView away_score;
		View away_winner;
		TextView time;
		TextView tv_channel;
	}
}
