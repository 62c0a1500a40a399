/*
 * Builds a Facebook post or comment from Graph JSON in the constructor, nesting each comment as
 * another FacebookItem through addComments, and keeps like and comment counts that later Graph
 * answers update. like, unlike, comment and downloadMoreComments send requests through
 * FacebookSDK.request. Their listeners run on worker threads, change counts and lists while
 * holding the item's lock, then call changed so that ItemsDataCache observers refresh. mFetched
 * and mDownloading carry the paging of comments from one downloadMoreComments call to the next.
 */
package com.handmark.facebook;

import android.os.Bundle;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook post, or a comment on one, read from its Graph JSON. Likes, unlikes, new comments and
 * further pages of comments go through Graph requests; each answer that changes the item notifies
 * the observers of ItemsDataCache.
 */
public class FacebookItem extends BaseItem
{
	private static final String TAG = "mpp:FacebookItem";
	/**
	 * The Z pattern reads numeric zone offsets such as +0000, and Locale.US keeps parsing and
	 * formatting independent of the device locale.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	/**
	 * Sent as "limit" on each page request in downloadMoreComments.
	 */
	private static final int COMMENTS_PAGE = 25;

	private final FacebookSimpleItem mFrom = new FacebookSimpleItem();
	private String mMessage;
	private String mCaption;
	private int mLikeCount = 0;
	private int mCommentCount = 0;
	private boolean mLikedByMe = false;
	/**
	 * True while a page request is in flight, so shouldDownloadMoreComments refuses a second
	 * request at the same offset.
	 */
	private boolean mDownloading = false;
	/** Comments received from Graph pages so far: the offset of the next page. */
	private int mFetched = 0;
	private final ArrayList<FacebookSimpleItem> mLikes = new ArrayList<FacebookSimpleItem>();
	private final ArrayList<FacebookItem> mComments = new ArrayList<FacebookItem>();
	private final EnumMap<FacebookSDK.IMAGE_SIZE, Enclosure> mPictures = new EnumMap<FacebookSDK.IMAGE_SIZE, Enclosure>(FacebookSDK.IMAGE_SIZE.class);

	/**
	 * A post carries "likes" and "comments" as {"count", "data"}; a comment carries "likes" as a
	 * number and "user_likes".
	 */
	FacebookItem(JSONObject obj)
	{
		Id = obj.optString("id");
		JSONObject from = obj.optJSONObject("from");
		if (from != null)
		{
			mFrom.id = from.optString("id");
			mFrom.name = from.optString("name");
		}
		mMessage = obj.optString("message");
		mCaption = obj.optString("caption");
		TitleHtml = obj.optString("name");
		Link = obj.optString("link");
		if (obj.has("picture"))
			addEnclosure(new Enclosure("image-direct", obj.optString("picture"), Id));
		try
		{
			// A missing or malformed created_time throws ParseException, which is only logged, so
			// setTimestamp is skipped for that item.
			setTimestamp(new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(obj.optString("created_time")).getTime());
		}
		catch (ParseException e)
		{
			Diagnostics.w(TAG, e);
		}
		// Comments carry user_likes directly; posts usually lack it, so it starts false and the
		// likes list below may set it.
		mLikedByMe = obj.optBoolean("user_likes");
		JSONObject likes = obj.optJSONObject("likes");
		if (likes != null)
		{
			mLikeCount = likes.optInt("count");
			JSONArray data = likes.optJSONArray("data");
			String myId = FacebookSDK.getMyId();
			for (int i = 0; data != null && i < data.length(); i++)
			{
				FacebookSimpleItem like = new FacebookSimpleItem();
				like.id = data.optJSONObject(i).optString("id");
				like.name = data.optJSONObject(i).optString("name");
				mLikes.add(like);
				// The length check keeps an unknown (empty) own id from matching likers whose id
				// is missing.
				mLikedByMe |= (myId.length() > 0 && myId.equals(like.id));
			}
		}
		else
		{
			// The comment form, where "likes" is a plain number; optInt gives 0 when it is absent.
			mLikeCount = obj.optInt("likes");
		}
		JSONObject comments = obj.optJSONObject("comments");
		if (comments != null)
		{
			mCommentCount = comments.optInt("count");
			// mFetched stays 0 here, so the first downloaded page starts again from offset 0, and
			// addComments drops the inline comments it already holds by id.
			addComments(comments.optJSONArray("data"));
		}
	}

	@Override
	public boolean isFacebook()
	{
		return true;
	}

	public String getFullName()
	{
		return mFrom.name;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public String getCaption()
	{
		return mCaption;
	}

	/** The author's profile picture, or null when the author is not known. */
	public Enclosure getProfilePicture(FacebookSDK.IMAGE_SIZE size)
	{
		// mFrom.id stays "" when the JSON had no "from".
		if (mFrom.id.length() == 0)
			return null;
		// Cached per size, so repeated calls for one size return the same Enclosure.
		Enclosure picture = mPictures.get(size);
		if (picture == null)
		{
			picture = new Enclosure("image-direct", FacebookSDK.constructPictureURL(mFrom.id, size), Id);
			mPictures.put(size, picture);
		}
		return picture;
	}

	public boolean isLiked()
	{
		return mLikeCount > 0;
	}

	public boolean isLikedByMe()
	{
		return mLikedByMe;
	}

	public int getTotalLikeCount()
	{
		return mLikeCount;
	}

	public Iterator<FacebookSimpleItem> getDownloadedLikes()
	{
		return mLikes.iterator();
	}

	public boolean hasComments()
	{
		return mCommentCount > 0;
	}

	public int getTotalCommentCount()
	{
		return mCommentCount;
	}

	public ArrayList<FacebookItem> getDownloadedComments()
	{
		return mComments;
	}

	public boolean shouldDownloadMoreComments()
	{
		// For example, a count of 30 with 25 comments held and no request in flight gives true.
		return !mDownloading && mComments.size() < mCommentCount;
	}

	public void like()
	{
		// Local like state changes only in LikeListener, after Graph has accepted the request.
		FacebookSDK.request(Id + "/likes", new Bundle(), "POST", new LikeListener(true));
	}

	public void unlike()
	{
		FacebookSDK.request(Id + "/likes", new Bundle(), "DELETE", new LikeListener(false));
	}

	public void comment(final String message)
	{
		Bundle params = new Bundle();
		params.putString("message", message);
		FacebookSDK.request(Id + "/comments", params, "POST", new FacebookResultsListener()
		{
			public void onFacebookResponse(String response, boolean isDeltaResponse)
			{
				try
				{
					JSONObject comment = new JSONObject();
					// Builds a comment in Graph's own shape so that addComments parses it like a
					// fetched one; only the id comes from the answer.
					comment.put("id", new JSONObject(response).getString("id"));
					comment.put("from", new JSONObject().put("id", FacebookSDK.getMyId()).put("name", FacebookSDK.getMyName()));
					comment.put("message", message);
					comment.put("created_time", new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date()));
					JSONArray data = new JSONArray().put(comment);
					// The count is raised first; addComments then keeps it at least the number
					// held.
					synchronized (FacebookItem.this)
					{
						mCommentCount++;
						addComments(data);
					}
					changed();
				}
				catch (JSONException e)
				{
					Diagnostics.e(TAG, e);
				}
			}

			public void onFacebookError()
			{
			}
		});
	}

	/**
	 * Asks for the next page of comments. The handler hears of the answer after the page has been
	 * added.
	 */
	public void downloadMoreComments(final SimpleApiResponseHandler handler)
	{
		mDownloading = true;
		Bundle params = new Bundle();
		// The offset counts comments received from pages so far: after two full pages it is 50.
		params.putString("offset", Integer.toString(mFetched));
		params.putString("limit", Integer.toString(COMMENTS_PAGE));
		FacebookSDK.request(Id + "/comments", params, "GET", new FacebookResultsListener()
		{
			public void onFacebookResponse(String response, boolean isDeltaResponse)
			{
				try
				{
					JSONArray data = new JSONObject(response).getJSONArray("data");
					synchronized (FacebookItem.this)
					{
						// The offset advances by the page's length even when addComments drops
						// duplicates, so it follows Graph's paging rather than mComments.size().
						mFetched += data.length();
						addComments(data);
					}
				}
				catch (JSONException e)
				{
					Diagnostics.e(TAG, e);
				}
				// Cleared even when parsing failed, so another page can still be asked for.
				mDownloading = false;
				handler.onFacebookResponse(response, isDeltaResponse);
				changed();
			}

			public void onFacebookError()
			{
				mDownloading = false;
				handler.onFacebookError();
			}
		});
	}

	/**
	 * Appends the comments not held yet. The total never stays below the number held.
	 */
	private synchronized void addComments(JSONArray data)
	{
		// A null array adds nothing. Each new comment is checked against every held one by Id.
		for (int i = 0; data != null && i < data.length(); i++)
		{
			FacebookItem comment = new FacebookItem(data.optJSONObject(i));
			boolean held = false;
			for (FacebookItem c : mComments)
				held |= c.Id.equals(comment.Id);
			if (!held)
				mComments.add(comment);
		}
		// For example, a count of 3 with 5 comments held becomes 5.
		mCommentCount = Math.max(mCommentCount, mComments.size());
	}

	private void changed()
	{
		// The cache is marked dirty before observers are told, so what they read is already due
		// for saving.
		ItemsDataCache.getInstance().setDirty();
		ItemsDataCache.getInstance().notifyPossibleChanges();
	}

	/**
	 * Applies a like or an unlike once Graph has taken it.
	 */
	private class LikeListener implements FacebookResultsListener
	{
		private final boolean mLike;

		LikeListener(boolean like)
		{
			mLike = like;
		}

		public void onFacebookResponse(String response, boolean isDeltaResponse)
		{
			String myId = FacebookSDK.getMyId();
			synchronized (FacebookItem.this)
			{
				// The count moves only when the state flips: liking an item already liked by me
				// keeps it, and unliking with 4 likes gives 3.
				if (mLikedByMe != mLike)
					mLikeCount += mLike ? 1 : -1;
				mLikedByMe = mLike;
				// Walks backwards so that removals do not skip entries; every entry with my id
				// goes, and liking adds back exactly one.
				for (int i = mLikes.size() - 1; i >= 0; i--)
				{
					if (mLikes.get(i).id.equals(myId))
						mLikes.remove(i);
				}
				if (mLike)
				{
					FacebookSimpleItem me = new FacebookSimpleItem();
					me.id = myId;
					me.name = FacebookSDK.getMyName();
					mLikes.add(me);
				}
			}
			changed();
		}

		/**
		 * A failed request leaves the like state unchanged.
		 */
		public void onFacebookError()
		{
		}
	}
}
