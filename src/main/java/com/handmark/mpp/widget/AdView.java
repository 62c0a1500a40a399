/*
 * Shows one advertisement at a time inside a horizontally centred LinearLayout, picking the child
 * view from the kind of AdvertisingItem that the shared AdvertisingCache hands out.
 * createAdView(String, String) decides whether a new item is needed or the current one is retried.
 * It then calls createAdView(AdvertisingItem, String), which builds or reuses the matching child
 * (ImageView, AdMarvelView, NexageAdView, XadView or WebView) and starts a request. Items
 * registered with this view call onAdvertisingItemReady, which posts UpdateAd to reveal the image,
 * the Nexage view and the close button. Once the close button is tapped, mOnCloseClicked stays
 * true and this instance builds no further ads.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AdvertisingCache.AdvertisingItem;
import com.handmark.mpp.data.AdvertisingCache.AdvertisingItemReadyListener;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GeoLocation;
import com.handmark.mpp.data.LocationUtils;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;
import com.handmark.xad.XadView;
import com.nexage.android.NexageAdManager;
import com.nexage.android.NexageAdView;

import java.util.HashMap;

public class AdView extends LinearLayout implements AdvertisingItemReadyListener
{
    private static final String TAG = "mpp:AdView";
    private static final String KEYWORDS = "KEYWORDS";
    private static final String GEOLOCATION = "GEOLOCATION";
    
    /**
     * These are static, so every AdView in the process shares one keyword list and one rotation
     * cursor. The list is split once from the brand keywords setting and then cycled across all
     * XadView requests.
     */
    private static String [] mKeywords = null;
    private static int mKeywordIndex = 0;
    
    /**
     * Bound to the thread that constructs the view; UpdateAd is posted here so that view changes
     * run on that thread rather than on whichever thread calls onAdvertisingItemReady.
     */
    private Handler mHandler = new Handler();
    /**
     * Null before the first createAdView and after resetAd; its kind (isMppAd, isAdMarvelAd and so
     * on) selects which child-view branch runs.
     */
    private AdvertisingItem mAdItem = null;
    private View mCloseButton = null;
    private ImageView mImageView = null;

    private AdMarvelView mAdmarvelView = null;
    private NexageAdView mNexageView = null;
    private XadView mXadView = null;
    private WebView mVdopiaView;
    
    /**
     * Makes sure the whole-layout click listener is installed only once, by the first createAdView
     * call that gets past the early returns.
     */
    private boolean mOnClickListenerSet = false;
    /**
     * Once the close handler sets this, createAdView(String, String) returns at once, so the ad
     * stays hidden for the life of this view.
     */
    private boolean mOnCloseClicked = false;
    /**
     * Passed to getNextAd; it stays 0 unless setAdPlacement runs before createAdView.
     */
    private int mAdPlacement = 0;    
    
    protected OnClickListener mOnClickAdImage = new OnClickListener()
    {
        // A tap anywhere on the layout plays the wave_scale animation on the whole view and passes
        // the current mAdItem to ContentUtils.showAd.
        public void onClick(View v)
        {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.wave_scale));
            ContentUtils.showAd(getContext(), mAdItem);
        }
    };

    protected OnClickListener mOnClickClose = new OnClickListener()
    {
        public void onClick(View v)
        {
            // Only the image, AdMarvel and Nexage children are hidden, and only the one matching
            // the current item's kind. createAdView also calls this handler with a null view once
            // repeated failures pass the limit.
            if (mAdItem.isMppAd() && mImageView != null)
            {
                mImageView.setVisibility(GONE);
            }
            else if (mAdItem.isAdMarvelAd() && mAdmarvelView != null)
            {
                mAdmarvelView.setVisibility(GONE);
            }
            else if (mAdItem.isNexageAd() && mNexageView != null)
            {
                mNexageView.setVisibility(GONE);
            }
            
            if (mCloseButton != null)
            {
                mCloseButton.setVisibility(GONE);
            }
            mOnCloseClicked = true;
        }
    };
    
    public AdView(Context context)
    {
        this(context, null);
    }

    /**
     * Both constructors end here; children are centred horizontally.
     */
    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }


    /**
     * The close button is supplied by the caller and is not added to this layout. A null argument
     * leaves the view with no close behaviour, and UpdateAd reveals the button when an ad is
     * ready.
     */
    public void setCloseButtonView(View closebtn)
    {
        mCloseButton = closebtn;
        if (mCloseButton != null)
        {
            mCloseButton.setOnClickListener(mOnClickClose);
        }
    }
    
    public void setAdPlacement(int placement)
    {
        mAdPlacement = placement;
    }
    
    /**
     * Only image ads have their image and close button hidden; other kinds keep their child views,
     * and later calls reuse them because the view fields stay set. Clearing mAdItem makes the next
     * createAdView fetch a fresh item.
     */
    public void resetAd()
    {
        if (mAdItem != null && mAdItem.isMppAd())
        {
            if (mCloseButton != null)
            {
                mCloseButton.setVisibility(GONE);
            }
            if (mImageView != null)
            {
                mImageView.setVisibility(GONE);
            }
        }
        mAdItem = null;
    }
    
    /**
     * Does nothing after a close, or while the current item has not expired, so repeated calls
     * during a screen refresh keep the same ad. Keywords must not be null, because the overload
     * reads their length.
     */
    public void createAdView(String bookmarkId, String keywords)
    {
        if (mOnCloseClicked)
        {
            Diagnostics.d(TAG, "mOnCloseClicked=true, returing...");
            return;
        }
        if (mAdItem != null && !mAdItem.isExpired())
        {
            return;
        }
        if (mOnClickListenerSet == false)
        {
            setOnClickListener(mOnClickAdImage);
            mOnClickListenerSet = true;
        }
        
        // A new item is fetched when there is none or the last one had zero failures. With 1 to 3
        // failures the same item is retried; for example, a count of 2 skips both branches and
        // re-requests at the isNone check. A count of 4 simulates a close tap and returns.
        if (mAdItem == null || mAdItem.getFailureCount() == 0)
        {
            mAdItem = AdvertisingCache.getInstance().getNextAd(bookmarkId, mAdPlacement);
            // The position is tagged by layout id: the top layout becomes header, the bottom
            // becomes footer, and any other id leaves it unchanged. This must happen before the
            // overload runs, because the Nexage view is constructed with getAdPosition.
            if (getId() == R.id.ad_layout_top)
            {
                mAdItem.setAdPosition("header");
            }
            else if (getId() == R.id.ad_layout_bottom)
            {
                mAdItem.setAdPosition("footer");
            }
        }
        else if (mAdItem.getFailureCount() > 3)
        {
            Diagnostics.w(TAG, "consecutive onFailedToReceiveAd exceeded");
            mOnClickClose.onClick(null);
            return;
        }
        // An isNone item is still kept in mAdItem, but no child view is built for it.
        if (!mAdItem.isNone())
        {
            createAdView(mAdItem, keywords);
        }
    }
    
    /**
     * An empty keyword string is replaced with the item's default keywords before any request is
     * made.
     */
    public void createAdView(AdvertisingItem adItem, String keywords)
    {
        mAdItem = adItem;
        if (keywords.length() == 0)
        {
            keywords = adItem.getDefaultKewyords();
        }
        
        // Image ads discard every child and add a fresh ImageView on each call, with top and
        // bottom margins of 5 converted by Utils.getPixels. If the bitmap is already cached it is
        // shown now; otherwise the image stays hidden and this view registers as listener so
        // UpdateAd can show it later.
        if (mAdItem.isMppAd())
        {
            removeAllViews();
            Context context = getContext();
            mImageView = new ImageView(context);
            mAdItem.setAdView(mImageView);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, 
                    LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Utils.getPixels(context, 5);
            params.topMargin = Utils.getPixels(context, 5);
            addView(mImageView, params);
            Bitmap adimage = mAdItem.getAdImageBitmap();
            if (adimage != null)
            {
                mImageView.setVisibility(VISIBLE);
                mImageView.setImageBitmap(adimage);
            }
            else
            {
                mImageView.setVisibility(GONE);
                mAdItem.setListener(this);
            }
        }
        else if (mAdItem.isAdMarvelAd())
        {
            // The view is created once and reused, with removeAllViews only on first creation. A
            // request is sent only when the item has expired and both the partner id and the site
            // id are non-empty, with keywords and, if allowed, the location as targeting
            // parameters.
            if (mAdItem.isExpired())
            {
                try 
                {
                    Context context = getContext();
                    if (mAdmarvelView == null)
                    {
                        removeAllViews();
                        mAdmarvelView = new AdMarvelView(context);
                        mAdmarvelView.setBackgroundColor(0);
                        mAdmarvelView.setTextFontColor(context.getResources().getColor(R.color.color_tab_text_focus));
                        mAdmarvelView.setListener(mAdItem);
                        mAdmarvelView.setVisibility(VISIBLE);
                        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, 
                                LayoutParams.WRAP_CONTENT);
                        addView(mAdmarvelView, params);
                    }
                    String partnerId = AppSettings.getInstance().admarvel_partnerid();
                    String siteId = AppSettings.getInstance().admarvel_siteid();
                    if (partnerId.length() > 0 && siteId.length() > 0)
                    {
                        HashMap<String, String> targetParams = new HashMap<String, String>();
                        targetParams.put(KEYWORDS, keywords);
                        if (AppSettings.getInstance().ads_send_location())
                        {
                            GeoLocation geo = LocationUtils.getGeoLocation(context);
                            if (geo != null)
                            {
                                targetParams.put(GEOLOCATION, geo.toString());
                                Diagnostics.d(TAG, "GEOLOCATION=" + geo);
                            }
                        }
                        mAdmarvelView.requestNewAd(targetParams, partnerId, siteId);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                catch (Error e)
                {
                    e.printStackTrace();
                }
            }
            mAdItem.setAdView(mAdmarvelView);
            mAdItem.setListener(this);
        }
        else if (mAdItem.isNexageAd())
        {
            // The Nexage view starts GONE with a refresh interval of 0 and becomes visible only
            // when UpdateAd runs. Each expired pass sets the edition attribute and calls rollover.
            if (mAdItem.isExpired())
            {
                try
                {
                    Context context = getContext();
                    if (mNexageView == null)
                    {
                        removeAllViews();
                        mNexageView =  new NexageAdView(mAdItem.getAdPosition(), context);
                        mNexageView.setBackgroundColor(0);
                        mNexageView.setListener(mAdItem);
                        mNexageView.setVisibility(GONE);
                        mNexageView.setRefreshInterval(0);
                        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, 
                                LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                        addView(mNexageView, params);
                    }
                    NexageAdManager.addCustomAttribute("p(edition)", Configuration.getEdition());
                    mNexageView.rollover();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                catch (Error e)
                {
                    e.printStackTrace();
                }
            }
            mAdItem.setAdView(mNexageView);
            mAdItem.setListener(this);
        }
        else if (mAdItem.isXadAd())
        {
            // A cached listing from the item is shown directly; a null listing triggers a new
            // request. Unlike the other kinds, the item is given this whole AdView as its ad view.
            Object adListing = mAdItem.getAdMediaContent();
            Context context = getContext();
            if (mXadView == null)
            {
                removeAllViews();
                mXadView = new XadView(context);
                mXadView.setDialEnabled(!Configuration.isTabletLayout());
                mXadView.setBaseUrl(Configuration.xad_baseurl());
                mXadView.setBackgroundColor(context.getResources().getColor(R.color.color_tab_not_focus));
                mXadView.setTextFontColor(context.getResources().getColor(R.color.color_tab_text_focus));
                mXadView.setVisibility(VISIBLE);
                LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, 
                        LayoutParams.WRAP_CONTENT);
                addView(mXadView, params);
            }
            if (adListing == null)
            {
                try 
                {
                    String partnerId = AppSettings.getInstance().xad_partnerid();
                    if (partnerId.length() > 0)
                    {
                        if (mKeywords == null)
                        {
                            mKeywords = AppSettings.getInstance().ads_brand_keywords().split(",");
                        }
                                               
                        HashMap<String, String> targetParams = new HashMap<String, String>();
                        // rotate through the brand keywords on each request
                        String keyword = "";
                        // Example with the keywords "a,b,c": index 0 yields "a" and moves to 1,
                        // and so on until "c" moves the index to 3, which is at least the length 3
                        // and wraps to 0. An empty array leaves the keyword empty.
                        if (mKeywordIndex < mKeywords.length)
                        {
                            keyword = mKeywords[mKeywordIndex++];
                        }
                        if (mKeywordIndex >= mKeywords.length)
                        {
                            mKeywordIndex = 0;
                        }
                        targetParams.put("i",  keyword);
                        if (AppSettings.getInstance().ads_send_location())
                        {
                            GeoLocation geo = LocationUtils.getGeoLocation(context);
                            if (geo != null)
                            {
                                // Location goes out as separate lat and long parameters rather
                                // than the single GEOLOCATION string used by the AdMarvel branch.
                                targetParams.put("lat", geo.getLatitude());
                                targetParams.put("long", geo.getLongitude());
                                Diagnostics.d(TAG, "GEOLOCATION=" + geo);
                            }
                        }
                        mXadView.requestNewAd(targetParams, partnerId);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                catch (Error e)
                {
                    e.printStackTrace();
                }
            }
            mXadView.setListingContent(adListing);
            mXadView.setListener(mAdItem);
            mAdItem.setListener(this);
            mAdItem.setAdView(this);
        }
        else if (mAdItem.isVdopiaAd())
        {
            // The WebView is created once and added without removeAllViews, so it is appended next
            // to any children already present. JavaScript is enabled so the loaded ad page can run
            // scripts.
            Context context = getContext();
            if (mVdopiaView == null)
            {
                mVdopiaView = new WebView(context);
                mVdopiaView.getSettings().setJavaScriptEnabled(true);
                mVdopiaView.setBackgroundColor(0);
                mVdopiaView.setVisibility(VISIBLE);
                mVdopiaView.setPadding(0, 0, 0, 0);
                LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, 
                        LayoutParams.WRAP_CONTENT);
                addView(mVdopiaView, params);
            }
            
            // The ad page is loaded only when the item has expired, and setAdRequested then
            // records the request on the item.
            if (mAdItem.isExpired())
            {
                mVdopiaView.loadUrl("https://serve.vdopia.com/adserver/html5/inwapads?version=1.0&ak=YOUR_APP_KEY&adFormat=vdobanner&output=html");
                mAdItem.setAdRequested();
            }
        }
    }
    
    /**
     * Only posts UpdateAd through mHandler, so the views are changed on the handler's thread.
     */
    public void onAdvertisingItemReady(AdvertisingItem advertisingItem) 
    {
        mHandler.post(new UpdateAd());
    }
    
    class UpdateAd implements Runnable
    {
        public void run()
        {
            // mAdItem may have been cleared by resetAd between the post and this run.
            if (mAdItem != null)
            {
                View view = mAdItem.getAdView();
                // The item's view reference is read and then cleared, so this run consumes it.
                mAdItem.setAdView(null);
                if (mAdItem.isNexageAd() && (view instanceof NexageAdView))
                {
                    view.setVisibility(VISIBLE);
                }
                if (mImageView != null)
                {
                    Bitmap adimage = mAdItem.getAdImageBitmap();
                    if (adimage != null)
                    {
                        mImageView.setImageBitmap(adimage);      
                        mImageView.setVisibility(VISIBLE);
                        // The slide animation applies to the whole AdView, not just the image.
                        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom));
                    }
                }
            
                // The close button fades in for every ready item whenever one has been set,
                // whatever the ad kind.
                if (mCloseButton != null)
                {
                    mCloseButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_slow));
                    mCloseButton.setVisibility(VISIBLE);
                }
            }
        }    
    }

}
