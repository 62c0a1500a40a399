/*
 * Static helpers that turn user actions into Android intents for ad clicks, video, the item and
 * image viewers, the browser, the dialer and maps. The class also keeps one shared audio player
 * and a save/unsave toggle for stories. Audio state lives in three static fields: the lazily
 * created MediaPlayer, the URL it has loaded (empty when none) and its error listener. playAudio
 * sets these fields, and isPlayingAudio and both pauseAudio methods read them. SaveStory edits the
 * items cache's saved-stories bookmark, then flags both caches so other screens pick up the
 * change.
 */
package com.handmark.mpp.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.widget.BaseItemsAdapter;

import java.io.IOException;
import java.net.URLEncoder;

public class ContentUtils {

	/**
	 * Needed only so the inner, non-static MediaListener class can be instantiated from static
	 * code.
	 */
	private static ContentUtils mInstance = new ContentUtils();

	private static final String WAP = "wap://";
	private static final String HTTP = "http://";

	private static final String TAG = "mpp:ContentUtils";
	
	private static MediaPlayer mPlayer = null;
	/**
	 * URL currently loaded into mPlayer; reset to "" whenever the loaded source should not be
	 * reused, so the next playAudio reloads it.
	 */
	private static String mAudioFile = "";
	private static MediaListener mMediaListener = null;
	
	public static void showAd(Context context, AdvertisingCache.AdvertisingItem adItem) {
		// An empty click URL means the ad has nothing to open, so no click is reported either.
		if (adItem.AdImageClickUrl.length() != 0) {
			adItem.reportClick();
			String url = adItem.AdImageClickUrl.replace(WAP, HTTP);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			context.startActivity(intent);
		}
	}

	public static void playVideo(Context context, String url) {
		if (url != null) {
			Intent intent = new Intent();
			// Custom action string; it resolves only if an activity declares this action in its
			// intent filter.
			intent.setAction("com.handmark.mpp.goal.VIEW_VIDEO");
			intent.putExtra("media_url", url);
			context.startActivity(intent);			
		}
	}

	public static boolean isPlayingAudio(String url) {
		boolean bRet = false;
		if (mPlayer != null) {
			// True only when the queried URL is the loaded one and the player is running, so a
			// paused track or a different URL reports false.
			if (mAudioFile.equals(url) && mPlayer.isPlaying()) {
				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * Resumes when the URL is already loaded; otherwise it resets the player, loads the new source
	 * synchronously and starts it. The completion listener is replaced on every call, and
	 * exceptions are printed and swallowed.
	 */
	public static void playAudio(Context context, String url, MediaPlayer.OnCompletionListener listener) {
		if (url != null) {
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
				// Created together with the player; its error handler clears mAudioFile so a
				// failed source is reloaded on the next call.
				mMediaListener = mInstance.new MediaListener();
				mPlayer.setOnErrorListener(mMediaListener);
			}
			try {
				mPlayer.setOnCompletionListener(listener);
				if (mAudioFile.equals(url)) {
					mPlayer.start();
				} else {
					if (mPlayer.isPlaying()) {
						mPlayer.stop();
						mPlayer.reset();
					} else {
						mPlayer.reset();					
					}
					// Cleared before loading so that if setDataSource or prepare throws,
					// mAudioFile does not name a source that never loaded.
					mAudioFile = "";
					mPlayer.setDataSource(url);
					// prepare() blocks until the source is ready, which is why start() can follow
					// directly.
					mPlayer.prepare();
					mAudioFile = url;
					mPlayer.start();
				}			

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A stopped MediaPlayer must be prepared again before it can start, so clearing mAudioFile
	 * sends the next playAudio down the reset-and-reload path.
	 */
	public static void pauseAudio() {
		if (mPlayer != null) {
			mAudioFile = "";
			mPlayer.stop();
		}
	}

	public static void pauseAudio(Context context, String url) {
		if (url != null) {
			if (mPlayer != null) {
				// Pausing keeps the source loaded, so playAudio with the same URL resumes via
				// start(); any other URL stops whatever is playing.
				if (mAudioFile.equals(url)) {
					mPlayer.pause();
				} else {
					mPlayer.stop();
				}
			}
		}
	}
	
	/**
	 * For items that are not BaseItem, the viewer is started without bookmark or story ids; a
	 * custom sort order is passed so the viewer pages through items in the list's order.
	 */
	public static void viewItemDetail(Context context, Object item, BaseItemsAdapter adapter) {
		Intent intent = new Intent(context, ItemViewerActivity.class);
		if (item instanceof BaseItem) {
			intent.putExtra("BOOKMARKID", adapter.getBookmarkId());
			intent.putExtra("STORY_ID", ((BaseItem)item).getId());
		}
		if (adapter.usesCustomSort()) intent.putExtra("ITEMS_ORDER", adapter.getItemsOrder());
		context.startActivity(intent);		
	}
	
	public static void viewFullImages(Context context, Object item, BaseItemsAdapter adapter) {
		Intent intent = new Intent(context, ImageViewerActivity.class);
		if (item instanceof BaseItem) {
			intent.putExtra("BOOKMARKID", adapter.getBookmarkId());
			intent.putExtra("STORY_ID", ((BaseItem)item).getId());
		}
		if (adapter.usesCustomSort()) intent.putExtra("ITEMS_ORDER", adapter.getItemsOrder());
		context.startActivity(intent);		
	}

	public static void viewFullImages(Context context, String bookmarkid, String storyid, int position) {
		Intent intent = new Intent(context, ImageViewerActivity.class);
		intent.putExtra("BOOKMARKID", bookmarkid);
		intent.putExtra("STORY_ID", storyid);
		// Position 0 is not sent, so the viewer uses its own default for a missing extra.
		if (position > 0) intent.putExtra("ITEMPOSITION", position);
		context.startActivity(intent);		
	}

	
	public static void openInBrowser(Context context, BaseItem item) {
		if (item != null) {
			try {
				Intent intent;
				// When external browsing is enabled, the link goes to the system browser;
				// otherwise it goes to the in-app GenericActivity running the "Web" controller
				// with the webview layout.
				if (Configuration.externalBrowserEnabled()) {
					intent = new Intent(Intent.ACTION_VIEW);

					Uri url = Uri.parse(item.getItemLink().replace(WAP, HTTP));
					intent.setData(url);
				} else {
					intent = new Intent(context, GenericActivity.class);
					intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.Web");
					intent.putExtra("LAYOUT_ID", R.layout.webview_activity);
					intent.putExtra("WebViewUrl", item.getItemLink().replace(WAP, HTTP));
				}
				
				context.startActivity(intent);
			} catch (Exception e) {
				// Any failure, such as no activity to handle the intent, is logged instead of
				// crashing the caller.
				Diagnostics.e(TAG, e);
			}
		}
	}

	public static void dialPhone(String phn) {
		if (phn != null) {
			Context context = Configuration.getActivityContext();
			if (context == null) context = Configuration.getApplicationContext();

			Intent intent = new Intent(Intent.ACTION_DIAL);
			// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which
			// matters when falling back to the application context.
			if (!(context instanceof BaseActivity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri url = Uri.parse("tel:" + phn);
			intent.setData(url);
			context.startActivity(intent);
		}
	}
	
	public static void mapLatLong(String location) {
		map(location, null);
	}

	public static void mapAddress(String address) {
		map(null, address);
	}
	
	private static void map(String location, String address) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		StringBuilder uri = new StringBuilder("geo:");
		// Example: location "40.7,-74.0" gives "geo:40.7,-74.0?&z=20", while address "1 Main St"
		// gives "geo:0,0?q=1+Main+St&z=20".
		if (location != null) {
			uri.append(location).append("?");
		} else if (address != null) {
			uri.append("0,0?q=").append(URLEncoder.encode(address));
		} else {
			Diagnostics.e(TAG, "No valid specification for map request");
			return;
		}
		uri.append("&z=20");
		intent.setData(Uri.parse(uri.toString()));
		
		Context context = Configuration.getActivityContext();
		if (context == null) context = Configuration.getApplicationContext();
		
		context.startActivity(intent);
	}

	public static void SaveStory(Context context, BaseItem item, String bookmarkId) {
		// Duplicates are resolved first so the saved flag lands on the resolved story.
		if (item.isDupItem()) item = item.resolveDupItem();
		
		ItemsDataCache icache = ItemsDataCache.getInstance();
		BookmarkItem savedBookmark = icache.getBookmarkForSaved();
		int toastId = R.string.save_toast;
		if (savedBookmark != null) {
			int beforecount = savedBookmark.getItemsCount();
			
			if (!item.isSaved()) {
				// A clone goes into the saved bookmark, so the saved copy is a separate object
				// from the feed item.
				BaseItem saved_story = item.clone();
				saved_story.setSaved(true);
				item.setSaved(true);
				
				savedBookmark.AddItem(saved_story);
				savedBookmark.Sort();
			}
			else {
				item.setSaved(false);
				toastId = R.string.save_toast_remove;
				
				savedBookmark.RemoveItem(item);
			}
			
			// When toggling from the saved list itself, the flag is mirrored on the story in its
			// original bookmark, and that bookmark is marked dirty.
			if (bookmarkId.equals("GSAVED")) {
				BookmarkItem originalBmark = icache.getBookmarkItemById(item.getBookmarkId());
				if (originalBmark != null) {
					BaseItem orgStory = originalBmark.getItem(item.getId());
					if (orgStory != null) {
						orgStory.setSaved(item.isSaved());
						originalBmark.SetDirty();
					}
				}
			}

			if (context != null) {
				Toast.makeText(context, context.getText(toastId), Toast.LENGTH_SHORT).show();
			}
			
			int aftercount = savedBookmark.getItemsCount();
			savedBookmark.SaveBookmarkItem();
			icache.setDirty();
			
			// Example: before 0, after 1 sets both flags; before 1, after 0 sets only the modified
			// flag; before 2, after 3 sets neither.
			if ((aftercount == 0) || (beforecount == 0)) GroupDataCache.getInstance().setParentAccountModifiedFlag();
			if (beforecount == 0) GroupDataCache.getInstance().setIgnoreDefaultsFlag();
			
			ItemsDataCache.getInstance().notifyPossibleChanges();
			GroupDataCache.getInstance().resetNotifications();
		}
	}
	
	
	/**
	 * onError returns false, so MediaPlayer also invokes the completion listener set in playAudio.
	 */
	class MediaListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			Diagnostics.d(TAG, "MediaListener.onPrepared");
			mp.start();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Diagnostics.d(TAG, "MediaListener.onError - what=" + what);
			Toast.makeText(Configuration.getActivityContext(), "Unable to play item at this time.", Toast.LENGTH_SHORT).show();
			mAudioFile = "";
			return false;
		}
	}

}
