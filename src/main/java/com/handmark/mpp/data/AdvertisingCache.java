package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.Utils;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.HttpRequest;
import com.handmark.mpp.server.MppAdvertisement;
import com.handmark.xad.XadView;
import com.handmark.xad.XadViewListener;
import com.nexage.android.NexageAdManager;
import com.nexage.android.NexageAdView;
import com.nexage.android.NexageListener;

import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdvertisingCache {
	
	private static final String TAG = "mpp:AdvertisingCache";
	
	/**
	 * Event names passed to EventLog when an impression or a click is tracked.
	 */
	private static final String ad_impression = "ad_impression";
	private static final String ad_click = "ad_click";

	/**
	 * Provider names, compared with AdMethod by the isXxxAd methods and by reset.
	 */
	private static final String MPP = "mpp";
	private static final String ADMOB = "admob";
	private static final String ADMARVEL = "admarvel";
	private static final String NEXAGE = "nexage";
	private static final String XAD = "xad";
	private static final String NONE = "none";
	private static final String VDOPIA = "vdopia";

	/**
	 * Prefixes for the comma-separated AdReport string built in the onReceiveAd callbacks, for
	 * example "provider:admarvel,site:S,partnerid:P".
	 */
	private static final String provider_param = "provider:";
	private static final String siteid_param = "site:";
	private static final String partnerid_param = "partnerid:";

	/**
	 * Monitors that each worker thread holds for its whole life and waits on; the push methods
	 * notify them.
	 */
	private static Object csMediaThread = new Object();
	private static Object csImageThread = new Object();

	private static AdvertisingCache mInstance = null;
	
	/**
	 * The media queue is FIFO and can grow, while pushImageRequest keeps the image queue at most
	 * one item long.
	 */
	private final List<AdvertisingItem> mMediaRequests = new ArrayList<AdvertisingItem>();
	private final List<AdvertisingItem> mImageRequests = new ArrayList<AdvertisingItem>();

	private Thread mMediaThread = null;
	/**
	 * Set by the media worker while it drains the queue; pushMediaRequest notifies only when this
	 * is false, because a draining worker picks up new items through its pop loop.
	 */
	private boolean mBusy = false;

	private Thread mImageThread = null;
	private boolean iBusy = false;

	private AdvertisingCache() {
	}

	/**
	 * Creates the instance on first call, starts both workers, and configures the Nexage manager
	 * with the branding name, the debug-build logging flag and the Nexage site id.
	 */
	public static AdvertisingCache getInstance() {
		if (mInstance == null) {
			mInstance = new AdvertisingCache();
			mInstance.startMediaThread();
			mInstance.startImageThread();
			NexageAdManager.setApplicationName(Configuration.getProperty("mpp-branding"));
			NexageAdManager.setLogging(Configuration.getDebugBuild());
			NexageAdManager.setDCN(AppSettings.getInstance().nexage_siteid());
		}
		return mInstance;
	}

	private void startMediaThread() {
		if (mMediaThread == null) {
			mMediaThread = new Thread(mMediaProc);
			mMediaThread.start();
		}
	}

	private void startImageThread() {
		if (mImageThread == null) {
			mImageThread = new Thread(mImageProc);
			mImageThread.start();
		}
	}

	/**
	 * Builds a new item on every call; nothing is cached or reused here.
	 */
	public AdvertisingItem getNextAd(String bookmark_id, int placement) {
		return new AdvertisingItem(bookmark_id, placement);
	}

	protected void pushMediaRequest(AdvertisingItem ad) {
		synchronized (mMediaRequests) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "pushMediaRequest - " + ad.AdTab);
			this.mMediaRequests.add(ad);
		}
		if (mBusy == false) {
			synchronized (csMediaThread) {
				try {
					csMediaThread.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void pushImageRequest(AdvertisingItem ad) {
		synchronized (mImageRequests) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "pushImageRequest - " + ad.AdTab);
			// Drops any pending image request, so only the most recently pushed item gets its
			// image downloaded.
			this.mImageRequests.clear();
			this.mImageRequests.add(ad);
		}
		if (iBusy == false) {
			synchronized (csImageThread) {
				try {
					csImageThread.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the oldest queued item and removes it, or returns null when the queue is empty,
	 * which ends the worker's drain loop.
	 */
	protected AdvertisingItem popMediaRequest() {
		AdvertisingItem item = null;
		synchronized (mMediaRequests) {
			if (mMediaRequests.size() > 0) {
				item = mMediaRequests.get(0);
				if (Diagnostics.getInstance().isEnabled(3))
					Diagnostics.i(TAG, "popMediaRequest - " + item.AdTab);
				mMediaRequests.remove(0);
			}
		}
		return item;
	}

	protected AdvertisingItem popImageRequest() {
		AdvertisingItem item = null;
		synchronized (mImageRequests) {
			if (mImageRequests.size() > 0) {
				item = mImageRequests.get(0);
				if (Diagnostics.getInstance().isEnabled(3))
					Diagnostics.i(TAG, "popImageRequest - " + item.AdTab);
				mImageRequests.remove(0);
			}
		}
		return item;
	}

	/**
	 * Media worker loop: wait while the queue is empty, then drain it, with one HttpRequest shared
	 * by every item handled. wait releases csMediaThread so pushers can notify. An interrupt ends
	 * the thread for good.
	 */
	private final Runnable mMediaProc = new Runnable() {

		public void run() {
			HttpRequest ps = new HttpRequest();
			synchronized (csMediaThread) {
				try {
					while (true) {
						boolean empty;
						// Checking under the queue lock before waiting means a request pushed
						// before the thread reached wait is handled, not slept past.
						synchronized (mMediaRequests) {
							empty = mMediaRequests.isEmpty();
						}
						if (empty)
							csMediaThread.wait();

						mBusy = true;
						while (true) {
							AdvertisingItem item = popMediaRequest();
							if (item == null)
								break;
							item.handleNextRequest(ps);
						}
						mBusy = false;
					}
				} catch (IllegalMonitorStateException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Image worker, built on the same wait-and-drain pattern as the media worker but using the
	 * image queue and monitor.
	 */
	private final Runnable mImageProc = new Runnable() {

		public void run() {
			HttpRequest ps = new HttpRequest();
			synchronized (csImageThread) {
				try {
					while (true) {
						boolean empty;
						synchronized (mImageRequests) {
							empty = mImageRequests.isEmpty();
						}
						if (empty)
							csImageThread.wait();

						iBusy = true;
						while (true) {
							AdvertisingItem item = popImageRequest();
							if (item == null)
								break;
							item.handleNextRequest(ps);
						}
						iBusy = false;
					}
				} catch (IllegalMonitorStateException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Called when an item's text or image is ready, or when a provider SDK reports that it
	 * received an ad.
	 */
	public interface AdvertisingItemReadyListener {
		public void onAdvertisingItemReady(AdvertisingItem item);
	}

	/**
	 * AdvertisingItem connects the app with the views and content of the ad
	 * providers (AdMarvel, Nexage, Xad, Mpp).
	 */
	public class AdvertisingItem
			implements
				Runnable,
				AdMarvelView.AdMarvelViewListener,
				NexageListener,
				XadViewListener {

		public static final String POSITION_HEADER = "header";
		public static final String POSITION_BODY = "body";
		public static final String POSITION_FOOTER = "footer";

		/**
		 * Selects which bookmark provider setting reset reads: details or item view.
		 */
		public static final int PLACEMENT_DETAILS = 0;
		public static final int PLACEMENT_ITEMVIEW = 1;

		private AdvertisingItemReadyListener mListener = null;

		public String PlacementID = "";

		public String AdTab = "";
		public String AdId = "";
		public String AdMediaUrl = "";
		public String AdImageClickUrl = "";

		public String AdText = "";
		public String AdAltText = "";

		private String position = POSITION_HEADER;
		private String defaultKeywords = "";

		private String AdImgSrcUrl = "";
		private int AdImageBytes = 0;
		private View AdView = null;
		private byte[] AdImage = null;
		/**
		 * 0 means the next queued step is a media fetch and 1 means an image fetch;
		 * handleNextRequest dispatches on it, and any other value is only logged.
		 */
		private int AdState = 0;

		private String AdReport = "";
		private String AdAudit = "";

		private boolean bReportedImpression = false;
		private boolean bReportedAudit = false;
		private boolean bImpressionStarted = false;
		/**
		 * Both flags start true and reset clears them only for Mpp items, so only Mpp items queue
		 * media or image requests.
		 */
		private boolean bMediaRequested = true;
		private boolean bImageRequested = true;

		private String AdMethod = "";

		/**
		 * Milliseconds of the last request or receipt. 0 means the item never expires, and 1
		 * forces isExpired to true.
		 */
		private long timestamp = 0;
		/**
		 * Interval in milliseconds; a positive TTL from an Mpp response replaces it.
		 */
		private long expiration = (Configuration.ads_expiration_interval() * 1000);

		/**
		 * Consecutive provider failures; each onReceiveAd sets it back to 0.
		 */
		private int mFailures = 0;

		private Object mContent = null;

		private int mAdPlacementType = PLACEMENT_DETAILS;

		public AdvertisingItem(String adPlacementID, int adPlacementType) {
			mAdPlacementType = adPlacementType;
			reset(adPlacementID);
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "**** getNextAd : " + AdTab);
		}

		/**
		 * Runs on the thread started by reportImpression. It sends the impression (type 0) once,
		 * then requests the audit URL once if there is one. The audit is marked done even when the
		 * request throws.
		 */
		public void run() {
			if (bReportedImpression == false) {
				if (Diagnostics.getInstance().isEnabled(4))
					Diagnostics.d(TAG, "Reporting view for ad:" + AdTab);
				bReportedImpression = true;
				MppAdvertisement ps = new MppAdvertisement(AdReport, 0, AdTab);
				ps.run();
			}

			if (AdAudit.equals("") == false && bReportedAudit == false) {
				if (Diagnostics.getInstance().isEnabled(4))
					Diagnostics.d(TAG, "Reporting audit for ad:" + AdImgSrcUrl);
				HttpRequest ps = new HttpRequest();
				try {
					ps.doRequest(AdAudit, false, null);
				} catch (MalformedURLException e) {
					Diagnostics.e(TAG, e);
				} catch (IOException e) {
					Diagnostics.e(TAG, e);
				}
				bReportedAudit = true;
			}
		}

		public Object getAdMediaContent() {
			return mContent;
		}

		/**
		 * Resolves the provider. It uses the bookmark's details or item-view provider by placement
		 * type, and falls back to the app-wide provider when the id is empty, no bookmark is found
		 * or the bookmark's value is empty. Example: a DETAILS placement whose bookmark has an
		 * empty details provider gets AppSettings' provider.
		 */
		public void reset(String id) {
			clearMembers();
			AdMethod = "";
			if (id != null && id.length() > 0) {
				PlacementID = id;
				Bookmark b = GroupDataCache.getInstance().getBookmarkById(id);
				if (b != null) {
					AdTab = b.Label;
					if (mAdPlacementType == PLACEMENT_DETAILS)
						AdMethod = b.ads_details_provider();
					else
						AdMethod = b.ads_itemview_provider();
					defaultKeywords = b.Label;
				}
				if (AdTab == null)
					AdTab = "";
			}

			if (AdMethod.length() == 0) {
				AdMethod = AppSettings.getInstance().ads_provider();
			}

			// Mpp items start unrequested with timestamp 0, so they never expire before media
			// arrives. Other providers get timestamp 1, so they report expired until a callback
			// sets a real time.
			if (AdMethod.equals(MPP)) {
				bMediaRequested = false;
				bImageRequested = false;
				timestamp = 0;
			} else {
				bMediaRequested = true;
				bImageRequested = true;
				timestamp = 1;
			}
		}

		public String getAdPosition() {
			return (position);
		}

		public void setAdPosition(String value) {
			position = value;
		}

		/**
		 * Returns the bookmark label stored by reset, or "" if none was found.
		 */
		public String getDefaultKewyords() {
			return (defaultKeywords);
		}

		/**
		 * Reflects only the media flag; for non-Mpp items it is always true after reset.
		 */
		public boolean isRequested() {
			return bMediaRequested;
		}

		public void setAdRequested() {
			timestamp = (new Date()).getTime();
		}
		
		public void setExpirationInterval(long ttl) {
			expiration = ttl;
		}

		public boolean isExpired() {
			boolean expired = false;
			if (timestamp == 0) {
				expired = false;
			} else {
				// Example: expiration 60000 with timestamp set 10000 ms ago gives remaining 50000,
				// so the item is not expired. If the timestamp was set 59500 ms ago, remaining is
				// 500, which is below 1000, rounds to 0 and counts as expired. Timestamp 1 gives a
				// large negative value, so the item is expired.
				long remaining = (expiration - ((new Date()).getTime() - timestamp));
				if (remaining < 1000)
					remaining = 0;

				if (Diagnostics.getInstance().isEnabled(3))
					Diagnostics.i(TAG, "ad expiration -- remaining=" + remaining);
				expired = (remaining == 0);
			}
			return (expired);
		}

		public boolean isNone() {
			return AdMethod.equals(NONE);
		}

		public boolean isNexageAd() {
			return AdMethod.equals(NEXAGE);
		}

		public boolean isMppAd() {
			return AdMethod.equals(MPP);
		}

		public boolean isAdMobAd() {
			return AdMethod.equals(ADMOB);
		}

		public boolean isAdMarvelAd() {
			return AdMethod.equals(ADMARVEL);
		}

		public boolean isXadAd() {
			return AdMethod.equals(XAD);
		}

		public boolean isVdopiaAd() {
			return AdMethod.equals(VDOPIA);
		}

		public void setListener(AdvertisingItemReadyListener listener) {
			mListener = listener;
		}

		public void removeListener() {
			mListener = null;
		}

		/**
		 * Synchronized, and guarded by bImpressionStarted, so repeated or concurrent calls start
		 * at most one reporting thread per reset.
		 */
		protected synchronized void reportImpression() {
			if (bReportedImpression == false && bImpressionStarted == false) {
				bImpressionStarted = true;
				EventLog.trackAdEvent(ad_impression, PlacementID, mAdPlacementType);
				new Thread(this).start();
			}
		}

		/**
		 * Sends the click report (type 1) on the caller's thread, with no once-only guard.
		 */
		public void reportClick() {
			if (Diagnostics.getInstance().isEnabled(4))
				Diagnostics.d(TAG, "Reporting click on ad:" + AdTab);
			EventLog.trackAdEvent(ad_click, PlacementID, mAdPlacementType);
			MppAdvertisement ps = new MppAdvertisement(AdReport, 1, AdTab);
			ps.run();
		}

		/**
		 * Called only from the worker threads, with the worker's shared HttpRequest.
		 */
		public void handleNextRequest(HttpRequest ps) {
			switch (AdState) {
				case 0 :
					requestMedia(ps);
					break;
				case 1 :
					requestImage(ps);
					break;
				default :
					Diagnostics.e(TAG, "handleNextRequest invalid state " + AdState);
					break;
			}
		}

		private void requestMedia(HttpRequest ps) {
			// When Process returns false nothing changes, and bMediaRequested stays true, so
			// setAdView will not queue this item again.
			MppAdvertisement psAd = new MppAdvertisement(AdTab);
			try {
				if (psAd.Process(false)) {
					AdImgSrcUrl = psAd.mImage;
					AdImageClickUrl = psAd.mLink;
					AdText = psAd.mText;
					AdAltText = psAd.mAltText;
					AdAudit = psAd.mAudit;
					AdReport = psAd.mReport;

					// The fetch time starts the expiry clock; a positive server TTL overrides the
					// interval.
					timestamp = (new Date()).getTime();
					if (psAd.mTTL > 0) {
						expiration = psAd.mTTL;
					}

					if (AdImageClickUrl.length() == 0) {
						Diagnostics.w(TAG, "invalid click url");
					}

					if (AdImgSrcUrl.length() > 0 && AdImgSrcUrl.indexOf("http://") == 0) {
						// State is set before the push so the image worker dispatches to
						// requestImage and not to requestMedia.
						AdState = 1;
						AdvertisingCache.mInstance.pushImageRequest(this);
						bImageRequested = true;
					} else if (AdText.length() > 0 || AdAltText.length() > 0) {
						if (mListener != null) mListener.onAdvertisingItemReady(this);
					}
				}
			} catch (EOFException e) {
				Diagnostics.e(TAG, e);
			}
		}

		/**
		 * Mpp specific method that loads an image requested by the Mpp Server
		 * 
		 * @param ps
		 *            HttpRequest object to do web request to download image
		 */
		private void requestImage(HttpRequest ps) {
			try {
				// Milliseconds: 3 s to connect, 5 s to read the image.
				ps.setConnectTimeout(3000);
				ps.setReadTimeout(5000);

				AdImageBytes = ps.doRequest(AdImgSrcUrl, false, null);
				if (Diagnostics.getInstance().isEnabled(4))
					Diagnostics.d(TAG, "AdImageBytes = " + AdImageBytes);

				// A zero byte count leaves AdImage null, so getAdImageBitmap keeps returning null.
				if (AdImageBytes > 0) {
					timestamp = (new Date()).getTime();
					AdImage = ps.data;
					if (mListener != null) {
						mListener.onAdvertisingItemReady(this);
					} else {
						Diagnostics.w(TAG, "NO ad image listener set.");
					}
				}

			} catch (MalformedURLException e) {
				// invalid url
				Diagnostics.w(TAG, "mResponseCode = " + "HttpURLConnection.HTTP_INTERNAL_ERROR");
			} catch (SocketTimeoutException e) {
				// after a timeout the image may be requested again by getAdImageBitmap()
				Diagnostics.w(TAG, "mResponseCode = " + "HttpURLConnection.HTTP_CLIENT_TIMEOUT");
				// Malformed-URL, IO and other failures leave bImageRequested true, so no later
				// call re-queues the image.
				bImageRequested = false;
			} catch (IOException e) {
				// unknown error
				Diagnostics.w(TAG, "mResponseCode = " + "HttpURLConnection.HTTP_UNAVAILABLE");
			} catch (Exception e) {
				// any other error
				Diagnostics.e(TAG, e);
			}
		}

		/**
		 * returns the downloaded image from the server.
		 * 
		 * @return the decoded Bitmap, or null if the image isn't downloaded yet.
		 */
		public Bitmap getAdImageBitmap() {
			Bitmap bitmap = null;

			try {
				if (AdImage != null) {
					bitmap = BitmapFactory.decodeByteArray(AdImage, 0, AdImage.length);
					// Each call decodes the bytes again; the impression is reported only once per
					// reset.
					reportImpression();
				} else if (bImageRequested == false && AdImgSrcUrl.length() > 0
						&& AdImgSrcUrl.indexOf("http://") == 0) {
					AdvertisingCache.mInstance.pushImageRequest(this);
					bImageRequested = true;
				}
			} catch (RuntimeException e) {
				Diagnostics.w(TAG, e);
			}

			return (bitmap);
		}

		/**
		 * Stores the view that shows this ad. For Mpp ads the media request is
		 * queued the first time a view is set.
		 * 
		 * @param object
		 *            the View showing the ad, or null.
		 * 
		 */
		public void setAdView(View object) {
			// For Mpp items, a null view or an empty tab clears the view. The first non-null view
			// queues the media request and is stored. Later views are ignored once media was
			// requested, so AdView stays the first one. Other providers store every view and
			// restart the expiry clock.
			if (isMppAd()) {
				if (object == null || AdTab.length() <= 0) {
					AdView = null;
				} else if (!bMediaRequested) {
					AdvertisingCache.mInstance.pushMediaRequest(this);
					bMediaRequested = true;
					AdView = object;
				}
			} else {
				timestamp = (new Date()).getTime();
				AdView = object;
			}
		}

		/**
		 * returns the cached AdView for this Advertisement Object
		 * 
		 * @return a View Object or null if View isn't already cached.
		 */
		public View getAdView() {
			return (AdView);
		}

		/*
		 * Clears local members variables for this object
		 */
		private void clearMembers() {
			// Leaves the request flags, timestamp, expiration, failure count, listener and
			// position unchanged; reset sets the flags and timestamp afterwards.
			AdTab = "";
			AdId = "";
			AdMediaUrl = "";
			AdImageClickUrl = "";
			AdText = "";
			AdAltText = "";
			AdImgSrcUrl = "";

			AdImageBytes = 0;
			AdView = null;
			AdImage = null;
			AdState = 0;
			AdReport = "";
			AdAudit = "";

			mContent = null;
			bReportedImpression = false;
			bImpressionStarted = false;
			bReportedAudit = false;
		}

		public int getFailureCount() {
			return mFailures;
		}

		@Override
		public void onClickAd(AdMarvelView arg0, String arg1) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onClickAd - admarvel");
			reportClick();
		}

		@Override
		public void onFailedToReceiveAd(AdMarvelView arg0, int arg1, Utils.ErrorReason reason) {
			Diagnostics.w(TAG, "onFailedToReceiveAd - admarvel - reason = " + reason);
			// A lost network sets the count straight to 4 rather than adding one; timestamp 1
			// marks the item expired.
			if (reason == Utils.ErrorReason.NO_NETWORK_CONNECTIVITY)
				mFailures = 4;
			else
				mFailures += 1;
			timestamp = 1;
		}

		@Override
		public void onReceiveAd(AdMarvelView arg0) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onReceiveAd - admarvel");
			// AdReport is assigned before reportImpression so the reporting thread sends this
			// report string. The listener is called just before that assignment.
			timestamp = (new Date()).getTime();
			mFailures = 0;
			StringBuilder info = new StringBuilder();
			info.append(provider_param).append(AdMethod).append(",");
			info.append(siteid_param).append(AppSettings.getInstance().admarvel_siteid()).append(
					",");
			info.append(partnerid_param).append(AppSettings.getInstance().admarvel_partnerid());
			if (mListener != null) mListener.onAdvertisingItemReady(AdvertisingItem.this);
			AdReport = info.toString();
			reportImpression();
		}

		@Override
		public void onRequestAd(AdMarvelView arg0) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onRequestAd - admarvel");
			// Restarts the expiry clock from the moment the SDK starts a request.
			timestamp = (new Date()).getTime();
		}

		@Override
		public void onClose() {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onClose() - admarvel");
		}

		@Override
		public void onExpand() {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onExpand - admarvel");
		}

		@Override
		public void onDisplayAd(NexageAdView arg0) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onDisplayAd - nexage");
		}

		@Override
		public void onFailedToReceiveAd(NexageAdView arg0) {
			Diagnostics.w(TAG, "onFailedToReceiveAd - nexage");
			mFailures += 1;
			// Marks the item expired and counts one more failure.
			timestamp = 1;
		}

		@Override
		public void onReceiveAd(NexageAdView arg0) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onReceiveAd - nexage");
			timestamp = (new Date()).getTime();
			mFailures = 0;
			StringBuilder info = new StringBuilder();
			info.append(provider_param).append(AdMethod).append(",");
			info.append(siteid_param).append(AppSettings.getInstance().nexage_siteid()).append(",");
			// The Nexage report string carries an empty partner id value.
			info.append(partnerid_param);
			if (mListener != null) mListener.onAdvertisingItemReady(AdvertisingItem.this);
			AdReport = info.toString();
			reportImpression();
		}

		@Override
		public void onClickAd(XadView view, String clickUrl) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onClickAd - xad");
			reportClick();
		}

		@Override
		public void onFailedToReceiveAd(XadView view, int errorCode, int reason) {
			Diagnostics.w(TAG, "onFailedToReceiveAd - xad - " + AdTab);
			mFailures += 1;
			timestamp = 1;
			// Also drops any listing content from an earlier receipt, so getAdMediaContent returns
			// null.
			mContent = null;
		}

		@Override
		public void onReceiveAd(XadView view) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onReceiveAd - xad - " + AdTab);
			timestamp = (new Date()).getTime();
			mFailures = 0;
			StringBuilder info = new StringBuilder();
			info.append(provider_param).append(AdMethod).append(",");
			// The Xad report string carries an empty site value.
			info.append(siteid_param).append(",");
			info.append(partnerid_param).append(AppSettings.getInstance().xad_partnerid());
			if (mListener != null) mListener.onAdvertisingItemReady(AdvertisingItem.this);
			AdReport = info.toString();
			// Stores the listing content that getAdMediaContent returns.
			mContent = view.getListingContent();
			reportImpression();
		}

		@Override
		public void onRequestAd(XadView view) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onRequestAd - xad - " + AdTab);
			// Restarts the expiry clock when Xad starts a request.
			timestamp = (new Date()).getTime();
		}
	}; // END AdvertisingItem
}
