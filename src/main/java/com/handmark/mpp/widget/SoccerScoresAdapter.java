package com.handmark.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.ContentParserFactory;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.soccer.SoccerContentParser;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.data.sports.soccer.SoccerTeam;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

/**
 * Soccer matches by month (a team's matches), by day (a week's matches) or by round (a stage),
 * one row per match: teams, logos, score or kick-off time, and the match state.
 */
public class SoccerScoresAdapter extends SportsScoresAdapter
{
	public SoccerScoresAdapter(Context ctx, String bookmarkId, BaseAdapter parentAdapter, int no_items_stringId, int nBucketType)
	{
		super(ctx, bookmarkId, parentAdapter, no_items_stringId, nBucketType);
		SoccerContentParser parser = new SoccerContentParser();
		ContentParserFactory.getInstance().registerParser(Group.sports_soccer_matches_team, parser);
		ContentParserFactory.getInstance().registerParser(Group.sports_soccer_matches_week, parser);
		ContentParserFactory.getInstance().registerParser(Group.sports_soccer_matches_stage, parser);
	}

	/**
	 * Returns null for an item without a two-team soccer event, so the caller draws it as a
	 * headline.
	 */
	public static View getView(Object item, BaseItemsAdapter adapter, View convertView, int position)
	{
		Object content = ((BaseItem) item).getParsedContent();
		if (!(content instanceof SoccerEvent) || ((SoccerEvent) content).getParticipantCount() < 2)
			return null;
		SoccerEvent event = (SoccerEvent) content;
		SoccerTeam hTeam = (SoccerTeam) event.getParticipantByPosition(0);
		SoccerTeam aTeam = (SoccerTeam) event.getParticipantByPosition(1);

		View newView;
		ScoresViewHolder holder;
		if (convertView != null && convertView.getTag() instanceof ScoresViewHolder)
		{
			newView = convertView;
			holder = (ScoresViewHolder) convertView.getTag();
		}
		else
		{
			newView = adapter.mLayoutInflater.inflate(R.layout.soccer_scores_item, null);
			holder = new ScoresViewHolder();
			holder.home_logo = (ImageView) newView.findViewById(R.id.home_logo);
			holder.home_team = (TextView) newView.findViewById(R.id.home_team);
			holder.away_logo = (ImageView) newView.findViewById(R.id.away_logo);
			holder.away_team = (TextView) newView.findViewById(R.id.away_team);
			holder.group = (TextView) newView.findViewById(R.id.group);
			holder.date = (TextView) newView.findViewById(R.id.date);
			holder.time = (TextView) newView.findViewById(R.id.time);
			holder.match_info = (TextView) newView.findViewById(R.id.match_info);
			newView.setTag(holder);
		}

		setLogo(adapter, hTeam, holder.home_logo);
		setLogo(adapter, aTeam, holder.away_logo);
		holder.home_team.setText(hTeam.getFullName());
		holder.away_team.setText(aTeam.getFullName());
		String group = event.getGroup();
		holder.group.setText(group.length() > 0 ? group : event.getRound());
		holder.date.setText(event.getFormatedEventDateShort());
		String[] status = getMatchStatus(adapter.mContext, event);
		holder.time.setText(status[0]);
		holder.match_info.setText(status[1]);
		return newView;
	}

	/**
	 * Shows the logo now if loaded; otherwise a placeholder until the adapter is told the image
	 * is ready. The view is tagged with the team id to match the late image.
	 */
	static void setLogo(BaseItemsAdapter adapter, Team team, ImageView logo)
	{
		Enclosure enc = team.getParticipantLogoEnclosure();
		if (enc == null)
		{
			logo.setTag("");
			logo.setImageResource(R.drawable.onebyone);
			logo.setVisibility(View.INVISIBLE);
			return;
		}
		int pixels = Utils.getPixels(adapter.mContext, 30);
		enc.setImageSize(pixels, pixels);
		Bitmap bitmap = enc.getBitmap();
		logo.setTag(enc.getItemId());
		if (bitmap != null)
		{
			logo.setImageBitmap(bitmap);
			logo.setVisibility(View.VISIBLE);
		}
		else
		{
			adapter.initHandler();
			logo.setImageResource(R.drawable.onebyone);
			logo.setVisibility(View.INVISIBLE);
			enc.setImageReadyListener(adapter, logo);
		}
	}

	/**
	 * The score (or kick-off time, or a state word) and the match state line for a match.
	 * Status codes as in SportsEvent: 1 prematch, 2 in play, 3 played, 4 postponed, 6 canceled,
	 * 7 delayed, 8 halftime, 9 penalty shootout, 10 abandoned. A shootout result is added in
	 * brackets, e.g. "2 - 2 (4 - 3)".
	 */
	static String[] getMatchStatus(Context context, SoccerEvent event)
	{
		Resources res = context.getResources();
		SoccerTeam hTeam = (SoccerTeam) event.getParticipantByPosition(0);
		SoccerTeam aTeam = (SoccerTeam) event.getParticipantByPosition(1);
		String score = hTeam.getScore() + " - " + aTeam.getScore();
		int hShootout = hTeam.getShotsShootoutScoredInt();
		int aShootout = aTeam.getShotsShootoutScoredInt();
		String shootout = (hShootout > 0 || aShootout > 0) ? " (" + hShootout + " - " + aShootout + ")" : "";
		switch (event.getEventStatus())
		{
		case 1:
			return new String[] { event.getStartTime(), res.getString(R.string.soccer_prematch) };
		case 2:
			return new String[] { score, event.getMinutesElapsed() };
		case 3:
			return new String[] { score + shootout, res.getString(R.string.soccer_played) };
		case 4:
			return new String[] { "", res.getString(R.string.soccer_posponed) };
		case 7:
			return new String[] { "", res.getString(R.string.soccer_delayed) };
		case 6:
		case 10:
			return new String[] { "", res.getString(R.string.soccer_canceled) };
		case 8:
			return new String[] { score, res.getString(R.string.halftime) };
		case 9:
			return new String[] { score + shootout, res.getString(R.string.penalty_shootout) };
		default:
			return new String[] { "", "" };
		}
	}
}
