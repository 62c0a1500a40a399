/*
 * Holds app-wide settings in static state: a string property map loaded from the bundled
 * properties XML resource, a list of editions loaded from the editions XML resource (or built from
 * the regions property), and lazily cached device and telephony values. getInstance must run first
 * with a context; it stores the application context, loads properties, then editions, then
 * overlays the edition and region saved in the app_settings preferences. Almost every public
 * getter reads one key through getProperty, which yields an empty string for absent keys, and flag
 * getters treat "1" (or "true" for some keys) as on, while NO_ keys invert that. The upgrade flag,
 * edition and user agent are also written to shared preferences so they persist across launches,
 * and a one-shot location listener fans a single fix out to registered GeoLocationListeners.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Installation;
import com.handmark.mpp.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every member is static; the object built by getInstance has no fields of its own, so a non-null
 * _SingleInstance only records that initialization has run.
 */
public class Configuration
{
	static private final String TAG = "mpp:Configuration";
	
	/**
	 * Property name to value map, filled from the properties XML and by SetProperty; stays null
	 * until the first put, which makes getProperty retry loading.
	 */
	private static HashMap<String, String> config_properties = null;
	/**
	 * Editions offered for selection, in the order they were read; built once by
	 * InitializeEditions and only read afterwards.
	 */
	private static ArrayList<Edition> config_editions = null;
	
	/**
	 * Set by InitializeEditions when the edition list had to be synthesized from the regions
	 * property; supportsEditions then reports false.
	 */
	private static boolean bContainsRegions = false;
	
	/**
	 * Lazily filled caches for telephony values; an empty string means "not fetched yet", so the
	 * getters query again on each call while they stay empty.
	 */
	private static String mDeviceId = ""; 
	private static String mPhoneNumber = ""; 
	private static String mOperatorName = ""; 

	/**
	 * Application context used for resources, preferences and system services; most methods that
	 * touch preferences or telephony skip that work while it is null.
	 */
	private static Context mAppContext = null;
	/**
	 * Separate from mAppContext and only stored and returned here; a null argument leaves the
	 * previous value in place.
	 */
	private static Context mActivityContext = null;
	
	public static boolean AirplaneMode = false;
	
	// configuration properties keys
	private static final String regions = "regions";
	/**
	 * The lowercase key constants are property names as they appear in the properties XML; each
	 * getter below passes one of them to getProperty.
	 */
	private static final String sdlocation = "sdlocation";
	private static final String edit_favorites_usage = "edit_favorites_usage";
	private static final String upgrade_clear_cache = "upgrade_clear_cache";
	private static final String upgrade_reset_user = "upgrade_reset_user";
	private static final String last_upgrade_nag = "last_upgrade_nag";
	private static final String undated = "undated";
	private static final String noimage = "noimage";
	private static final String noimagelinks = "noimagelinks";
	private static final String nothumb = "nothumb";
	private static final String carrier = "carrier";
	private static final String carriers_supported = "carriers_supported";
	private static final String carrier_detect = "carrier_detect";
	private static final String use_thumb_as_image = "use_thumb_as_image";
	private static final String use_image_as_thumb = "use_image_as_thumb";
	private static final String help_url = "help_url";
	private static final String help_faq_url = "help_faq_url";
	private static final String upgrade_xml_url = "upgrade_xml_url";
	private static final String upgrade_flag = "upgrade_flag";
	private static final String userGeneratedContent_brandEnabled = "userGeneratedContent.brandEnabled";
	private static final String userGeneratedContent_email = "userGeneratedContent.email";
	private static final String termsConditions_launchPromptEnabled = "termsConditions.launchPromptEnabled";
	private static final String termsConditions_aboutEnabled = "termsConditions.aboutEnabled";
	private static final String termsConditions_link = "termsConditions.link";
	private static final String contentLiscense_link = "contentLiscense.link";
	private static final String platform_version = "platform-version";
	private static final String default_ad_method = "default_ad_method";
	private static final String ads_itemview_provider = "ads_itemview_provider";
	private static final String ads_details_provider = "ads_details_provider";
	private static final String distribution = "distribution";
	private static final String promptToRate_launchCount = "promptToRate.launchCount";
	private static final String promptToRate_brandEnabled = "promptToRate.brandEnabled";
	private static final String promptToRate_distEnabled = "promptToRate.distEnabled";
	private static final String promptToRate_upgradeResetsCounter = "promptToRate.upgradeResetsCounter";
	private static final String dupitems_enabled = "dupItemEnabled";
	private static final String bypassimageserver = "bypassimageserver";
	private static final String short_url_host = "short_url_host";
	private static final String facebook_app_id = "facebook_app_id";
	private static final String dataSettings_enabled = "dataSettings.enabled";
	private static final String shareAll_enabled = "shareAll.enabled";
	private static final String push_enabled = "push.enabled";
	private static final String push_promptEnabled = "push.promptEnabled";
	private static final String push_multiFeed = "push.multiFeed";
	private static final String push_senderid = "push.senderid";
	private static final String userRegistration_enabled = "userRegistration.enabled";
	private static final String userRegistration_enabledInSettings = "userRegistration.enabledInSettings";
	private static final String userRegistration_enableTrials = "userRegistration.enableTrials";
	private static final String userRegistration_enableLostPassword = "userRegistration.enableLostPassword";
	private static final String userRegistration_lostPasswordURL = "userRegistration.lostPasswordURL";
	private static final String userRegistration_subscribeURL = "userRegistration.subscribeURL";
	private static final String userRegistration_enableItemSubscribeControlTop = "userRegistration.enableItemSubscribeControlTop";
	private static final String userRegistration_enableItemSubscribeControlBottom = "userRegistration.enableItemSubscribeControlBottom";
	private static final String ads_interstitial_enabled = "ads_interstitial_enabled";
	private static final String ads_interstitial_initial = "ads_interstitial_initial";
	private static final String ads_interstitial_every = "ads_interstitial_every";
	private static final String ads_articles_show = "ads_articles_show";
	private static final String ads_articles_show_top = "ads_articles_show_top";
	private static final String ads_articles_show_bottom = "ads_articles_show_bottom";
	private static final String ads_articles_show_every = "ads_articles_show_every";
	private static final String ads_articles_show_offset = "ads_articles_show_offset";
	private static final String ads_articles_show_max = "ads_articles_show_max";
	private static final String ads_description_show = "ads_description_show";
	private static final String ads_expiration_interval = "ads_expiration_interval";
	private static final String ads_fullstory_show = "ads_fullstory_show";
	private static final String ads_show_top = "ads_show_top";
	private static final String ads_show_top_fixed = "ads_show_top_fixed";
	private static final String ads_show_bottom = "ads_show_bottom";
	private static final String ads_send_location = "ads_send_location";
	private static final String ads_brand_keywords = "ads_brand_keywords";
	private static final String ads_show_close_button_detail = "ads_show_close_button_detail";
	private static final String ads_show_close_button_list = "ads_show_close_button_list";
	private static final String admarvel_siteid = "admarvel_siteid";
	private static final String admarvel_partnerid = "admarvel_partnerid";
	private static final String xad_partnerid = "xad_partnerid";
	private static final String xad_baseurl = "xad_baseurl";
	private static final String admob_co_filter = "admob_co_filter";
	private static final String admob_partnerid = "admob_partnerid";
	private static final String nexage_siteid = "nexage_siteid";
	private static final String greystripe_siteid = "greystripe_siteid";
	private static final String flurry_partnerid = "flurry_partnerid";
	private static final String store_url = "store_url";
	private static final String splash_screen_wait = "splash_screen_wait";
	private static final String thumb_image_size = "thumb_image_size";
	private static final String cache_monitor_limit = "cache_monitor_limit";
	private static final String initialcall_send_noitems = "initialcall-send-noitems";
	private static final String show_background_sportscontent = "show-background-sportscontent";
	private static final String watch_live_packagename = "watch-live-packagename";
	private static final String page_indicator_padding = "page-indicator-padding";
	private static final String navigator_layout = "navigator_layout";
	private static final String max_items_per_folder = "max-items-per-folder";
	private static final String show_timestamp_headlines = "show_timestamp_headlines";
	private static final String browse_singleFeedFlag = "browse.singleFeedFlag";
	/**
	 * NO_ keys are opt-out flags: the matching getter returns true unless the property is exactly
	 * "1".
	 */
	private static final String NO_SEND = "NO_SEND";
	private static final String NO_TWITTER = "NO_TWITTER";
	private static final String NO_DELICIOUS = "NO_DELICIOUS";
	private static final String NO_FACEBOOK = "NO_FACEBOOK";
	private static final String NO_EXTERNAL_BROWSER = "NO_EXTERNAL_BROWSER";
	private static final String NO_FULLSTORY_BRANDED_CONTENT = "NO_FULLSTORY_BRANDED_CONTENT";
	private static final String NO_FULLSTORY_BUTTON = "NO_FULLSTORY_BUTTON";
	private static final String NO_LINKS = "NO_LINKS";
	private static final String NO_ARTICLE_DATE_GROUPS = "NO_ARTICLE_DATE_GROUPS";
	/**
	 * XML element names matched while walking the editions and properties resources.
	 */
	private static final String edition = "edition";
	private static final String property = "property";
	
	// used by this class
	private static final String svn_revision = "svn-revision";
	/**
	 * Key for the debug-build flag read by getDebugBuild.
	 */
	private static final String debug = "debug";

	/**
	 * Key under which the WebView user agent is cached in shared preferences, not in the property
	 * map.
	 */
	private static final String user_agent = "user_agent";
	/**
	 * Layout selectors parsed to integers by itemsviewer_layout and detailviewer_layout.
	 */
	private static final String news_items_layout = "news_items_layout";
	private static final String story_detail_layout = "story_detail_layout";
	
	/**
	 * Name of the shared-preferences file that persists the edition, region, upgrade flag, last
	 * nag time and user agent.
	 */
	private static final String PREFS_NAME = "app_settings";
	
	/**
	 * Keys beginning with "mpp-" name values that describe the build and catalog; EDITION and
	 * REGION double as shared-preferences keys so saved choices can be overlaid on startup.
	 */
	private static final String VERSION = "mpp-version";
	private static final String ENVIRONMENT = "mpp-environment";
	private static final String PARENT = "mpp-parent";
	private static final String CAT = "mpp-cat";
	private static final String SUFFIX = "mpp-suffix";
	private static final String REGION = "mpp-region";
	private static final String EDITION = "mpp-edition";
	private static final String refid = "refid";
	private static final String ADDFEEDS = "mpp-addfeeds";
	
	/**
	 * Key for the maximum-size setting returned as a raw string by getMaxSize.
	 */
	private static final String maxsize = "mpp-maxsize";
	
	/**
	 * Set by the location listener on its single fix and passed to every waiting
	 * GeoLocationListener.
	 */
	private static GeoLocation mLastKnownLocation = null;
	
	private static Configuration _SingleInstance = null;
	
	/**
	 * Built once on first use by getOEMInfo and returned unchanged afterwards.
	 */
	private static String mOEMInfo = null;
	
	/**
	 * Initializes when no instance exists or the stored context is null, so a call after the
	 * context was lost reloads everything. The first call must pass a non-null context, because
	 * the preference reads below go through mAppContext. Order matters: properties load before
	 * editions because the edition fallback reads the regions property, and the saved edition and
	 * region are applied last so user choices override the XML defaults. The instance is assigned
	 * before setApplicationContext runs, which stops that method from calling back into
	 * getInstance.
	 */
	static public Configuration getInstance(Context ctx)
	{
		if( _SingleInstance == null || mAppContext == null )
		{
			_SingleInstance = new Configuration();
			setApplicationContext(ctx);
			InitializeProperties();
			InitializeEditions();

			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			
			// An empty saved value means nothing was chosen, so the XML value, if any, is kept.
			String edition = settings.getString("mpp-edition", "");
			if( edition.length() > 0)
				SetProperty("mpp-edition", edition);
			
			String region = settings.getString("mpp-region", "");
			if( region.length() > 0)
				SetProperty("mpp-region", region);
		}
		return _SingleInstance;
	}

	/**
	 * Compares raw pixel sizes of the default display; a square display makes both isPortrait and
	 * isLandscape return false.
	 */
	public static boolean isPortrait(){
		WindowManager wMgr = (WindowManager)Configuration.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wMgr.getDefaultDisplay().getMetrics(dm);
		
		return dm.heightPixels > dm.widthPixels;
	}
	
	public static boolean isLandscape(){
		WindowManager wMgr = (WindowManager)Configuration.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wMgr.getDefaultDisplay().getMetrics(dm);
		
		return dm.widthPixels > dm.heightPixels;
	}
	
	/**
	 * Keeps only the screen-size bits of screenLayout, so density or aspect bits in the same field
	 * do not affect the comparison.
	 */
	public static boolean isLargeLayout()
	{
		Context context = Configuration.getApplicationContext();
		android.content.res.Configuration cfg = context.getResources().getConfiguration();
		return (cfg.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK ) == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isXLargeLayout() {
		Context context = Configuration.getApplicationContext();
		android.content.res.Configuration cfg = context.getResources()
				.getConfiguration();
		return (cfg.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	/**
	 * True for either large or extra-large size classes; normal and small screens return false.
	 */
	public static boolean isTabletLayout(){
		return isLargeLayout() || isXLargeLayout();
	}
	
	/**
	 * A null context keeps the previously stored one. When no instance exists yet this triggers
	 * full initialization through getInstance, which calls back here once more but finds the
	 * instance already assigned and returns.
	 */
	public static void setApplicationContext( Context ctx)
	{
		if( ctx != null )
		{
			mAppContext = ctx;
		}
		if (_SingleInstance == null)
		{
			getInstance(ctx);
		}
	}

	/**
	 * Logs but still returns null when no context was stored, so callers that dereference the
	 * result must have run getInstance first.
	 */
	public static Context getApplicationContext()
	{
		if( mAppContext == null) 
			Log.e(TAG, "getApplicationContext() == null");
		
		return mAppContext;
	}

	public static void setActivityContext( Context ctx)
	{
		if( ctx != null )
			mActivityContext = ctx;
	}

	public static Context getActivityContext()
	{
		return mActivityContext;
	}
	
	public static String sdlocation()
	{
		return getProperty(sdlocation);
	}
	
	public static String edit_favorites_usage()
	{
		return getProperty(edit_favorites_usage);
	}
	
	public static String getMppVersion()
	{
		return getProperty(VERSION);
	}
	
	/**
	 * Flag getters compare against "1" exactly; an absent key yields "" and therefore false, as do
	 * values such as "true" or "yes".
	 */
	public static boolean upgrade_clear_cache()
	{
		return getProperty(upgrade_clear_cache).equals("1");
	}
	
	public static boolean upgrade_reset_user()
	{
		return getProperty(upgrade_reset_user).equals("1");
	}
	
	public static boolean undated()
	{
		return getProperty(undated).equals("1");
	}
	
	public static boolean noimage()
	{
		return getProperty(Configuration.noimage).equals("1");
	}
	
	public static boolean noimagelinks()
	{
		return getProperty(Configuration.noimagelinks).equals("1");
	}
	
	public static boolean nothumb()
	{
		return getProperty(Configuration.nothumb).equals("1");
	}
	
	public static boolean use_thumb_as_image()
	{
		return getProperty(use_thumb_as_image).equals("1");
	}
	
	public static boolean use_image_as_thumb()
	{
		return getProperty(use_image_as_thumb).equals("1");
	}
	
	/**
	 * Prefers a language-specific key: with a default locale language of "fr", a non-empty
	 * "help_url_fr" property replaces the generic help_url value.
	 */
	public static String help_url()
	{
		String help = getProperty(help_url);
		
		Locale loc = Locale.getDefault();
		String lang = loc.getLanguage().toLowerCase();
		String help_lang = getProperty("help_url_"+lang);
		if( help_lang.length() > 0 )
			help = help_lang;
		
		return help;
	}
	
	public static String help_faq_url()
	{
		return getProperty(help_faq_url);
	}
	
	public static String refid()
	{
		return getProperty(refid);
	}
	
	public static String carrier()
	{
		return getProperty(Configuration.carrier);
	}
	
	public static String carriers_supported() {
		return getProperty(Configuration.carriers_supported);
	}
	
	public static boolean carrier_detect()
	{
		return getProperty(Configuration.carrier_detect).equals("1");
	}
	
	/**
	 * Writes to both shared preferences and the in-memory map; the preference copy is what
	 * isOptionalUpgrade and isRequiredUpgrade read whenever a context exists.
	 */
	public static void setUpgradeFlag( String flag)
	{
		if( mAppContext != null )
		{
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(upgrade_flag, flag);
			editor.commit();
		}
		
		SetProperty(upgrade_flag, flag);
	}
	
	/**
	 * Clearing stores an empty string, which matches neither "OPTIONAL" nor "REQUIRED".
	 */
	public static void clear_upgrade_flag()
	{
		setUpgradeFlag("");
	}
	
	/**
	 * Has a side effect: whenever it returns true it records the current time, so it returns true
	 * at most once per calendar day as judged by Utils.isToday. With no context it always returns
	 * false.
	 */
	public static boolean showUpgradeNag()
	{
		boolean bShow = false;
		
		if( mAppContext != null )
		{
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			long last_nag = settings.getLong(last_upgrade_nag, 0);
			
			Date last_nag_date = new Date(last_nag);
			
			if( last_nag == 0 || !Utils.isToday(last_nag_date))
			{
				bShow = true;
				
				// update flag to track
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong(last_upgrade_nag, new Date().getTime());
				editor.commit();
			}
		}
		
		return bShow;
	}
	
	/**
	 * isOptionalUpgrade is evaluated first and, for an optional upgrade, consumes the once-per-day
	 * nag, so a second call on the same day returns false unless the upgrade is required.
	 */
	public static boolean upgrade_exists()
	{
		// return value is true if "upgrade_flag" is "OPTIONAL" or "REQUIRED"
		return isOptionalUpgrade() || isRequiredUpgrade();
	}
	
	/**
	 * With a context the persisted flag decides; an "OPTIONAL" flag still reports true only when
	 * showUpgradeNag allows it today. Without a context the in-memory property is used and no nag
	 * throttling applies.
	 */
	public static boolean isOptionalUpgrade()
	{
		if( mAppContext != null )
		{
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			String flag = settings.getString(upgrade_flag, "");
			if( flag.equals("OPTIONAL") )
				return showUpgradeNag();
			else
				return false;
		}
		
		// return value is true if "upgrade_flag" is "OPTIONAL"
		return getProperty(upgrade_flag).equals("OPTIONAL");
	}
	
	/**
	 * Unlike the optional case there is no daily throttle, so a required upgrade is reported on
	 * every call.
	 */
	public static boolean isRequiredUpgrade()
	{
		if( mAppContext != null )
		{
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			String flag = settings.getString(upgrade_flag, "");
			return flag.equals("REQUIRED");
		}
		
		// return value is true if "upgrade_flag" is "REQUIRED"
		return getProperty(upgrade_flag).equals("REQUIRED");
	}
	
	public static boolean userGeneratedContentEnabled()
	{
		return getProperty(userGeneratedContent_brandEnabled).equals("1");
	}
	
	public static String userGeneratedContentEmail()
	{
		return getProperty(userGeneratedContent_email);
	}
	
	public static boolean termsConditionsLaunchEnabled()
	{
		return getProperty(termsConditions_launchPromptEnabled).equals("1");
	}
	
	public static boolean termsConditionsAboutEnabled()
	{
		return getProperty(termsConditions_aboutEnabled).equals("1");
	}
	
	public static String getTermsConditionsLink()
	{
		return getProperty(termsConditions_link);
	}
	
	public static String getContentLiscenseLink()
	{
		return getProperty(contentLiscense_link);
	}
	
	public static String getPlatformVersion()
	{
		return getProperty(platform_version);
	}
	
	public static String default_ad_method()
	{
		return getProperty(default_ad_method);
	}
	
	public static String ads_itemview_provider()
	{
		return getProperty(ads_itemview_provider);
	}
	
	public static String ads_details_provider()
	{
		return getProperty(ads_details_provider);
	}
	
	public static String admarvel_siteid()
	{
		return getProperty(admarvel_siteid);
	}
	
	public static String admarvel_partnerid()
	{
		return getProperty(admarvel_partnerid);
	}
	
	public static String xad_partnerid()
	{
		return getProperty(xad_partnerid);
	}
	
	public static String xad_baseurl()
	{
		return getProperty(xad_baseurl);
	}
	
	public static String admob_co_filter()
	{
		return getProperty(admob_co_filter);
	}
	
	public static String admob_partnerid()
	{
		return getProperty(admob_partnerid);
	}
	
	public static String nexage_siteid() 
	{
		return getProperty(nexage_siteid);
	}
	
	public static String greystripe_siteid() 
	{
		return getProperty(greystripe_siteid);
	}
	
	public static String flurry_partnerid() 
	{
		return getProperty(flurry_partnerid);
	}
	
	public static String getMaxSize()
	{
		return getProperty(maxsize);
	}
	
	/**
	 * The launch count is kept as text in the properties and parsed with Utils.ParseInteger on
	 * each call.
	 */
	public static int getRatingsDefaultCount()
	{
		return Utils.ParseInteger(getProperty(promptToRate_launchCount));
	}
	
	/**
	 * Requires the brand flag to be "1"; then an empty distribution list allows every
	 * distribution, otherwise the current distribution must equal one comma-separated entry
	 * exactly. For example "a,b" with distribution "b" returns true, but "a, b" does not, because
	 * the second entry is " b" and entries are not trimmed.
	 */
	public static boolean rateItSupported()
	{
		boolean bFoundDist = false;
		if( getProperty(promptToRate_brandEnabled).equals("1"))
		{
			// check distribution
			String enabledDist = getProperty(promptToRate_distEnabled);
			
			if( enabledDist.length() > 0) // if .length() == 0 then allow all distributions
			{
				String[] validDists = enabledDist.split(",");
				String curDist = Configuration.getProperty(Configuration.distribution);
				
				for( String dist : validDists)
				{
					if( dist.equals(curDist) )
					{
						bFoundDist = true;
						break;
					}
				}
			}
			else
				bFoundDist = true;
		}
		return bFoundDist;
	}
	
	public static boolean upgradeResetPromptToRate()
	{
		String value = getProperty(promptToRate_upgradeResetsCounter);
		return value.equals("1");
	}
	
	public static boolean dupItemsEnabled()
	{
		return getProperty(dupitems_enabled).equals("1");
	}
	
	public static String getEnvironment()
	{
		return getProperty(ENVIRONMENT);
	}

	public static String getDistribution()
	{
		return getProperty(distribution);
	}
	
	/**
	 * Catalog names are plain concatenation: with parent "p", region "us" and suffix "_x" the
	 * result is "pus_x"; an unset region or suffix contributes nothing.
	 */
	public static String getParentCatalog()
	{
		return getProperty(PARENT)+getRegion()+getProperty(SUFFIX);
	}
	
	public static String getCatalog()
	{
		return getProperty(CAT)+getRegion()+getProperty(SUFFIX);
	}
	
	public static String getRegion()
	{
		return getProperty(REGION);
	}
	
	/**
	 * When no edition is set, builds one from the default locale, e.g. language "en" and country
	 * "us" give "en-US", and persists it through setEdition, so later calls return the saved
	 * value. A locale without a country yields a value ending in "-". The fallback path needs
	 * mAppContext, since setEdition writes preferences.
	 */
	public static String getEdition()
	{
		String edition = getProperty(EDITION);
		if( edition.length() == 0 )
		{
			Locale loc = Locale.getDefault();
			edition = loc.getLanguage().toLowerCase();
			edition += "-";
			edition +=loc.getCountry().toUpperCase();
			
			setEdition(edition);
		}
		
		return edition;
	}
	
	/**
	 * Takes the part before the first hyphen, so "en-US" gives "en"; an edition without a hyphen,
	 * such as a region like "uk", is returned whole.
	 */
	public static String getLanguage() {
		String edition = getEdition();
		String lang = edition;
		
		int i = edition.indexOf('-');
		if (i != -1) {
			// xx-XX
			lang = edition.substring(0, i);
		}
		
		return lang;
	}
	
	public static void clearEdition()
	{
		Diagnostics.d(TAG, "clearEdition");
		setEdition("");
	}
	
	/**
	 * Persists first and then updates the map, so the choice survives a restart through the
	 * overlay in getInstance. Dereferences mAppContext without a check, so it must not be called
	 * before a context is stored.
	 */
	public static void setEdition( String edition)
	{
		Diagnostics.d(TAG, "setEdition - "+edition);

		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(EDITION, edition);
		editor.commit();

		SetProperty(EDITION, edition);
	}
	
	public static boolean isEditionSet()
	{
		String edition = getProperty(EDITION);
		return edition.length() == 0 ? false : true;
	}
	
	/**
	 * Reports false when editions came from regions or when at most one edition exists; otherwise
	 * the user has a real choice.
	 */
	public static boolean supportsEditions()
	{
		// regions are not used and there are at least 2 editions
		return bContainsRegions || config_editions.size() <= 1 ? false : true;
	}
	
	public static int getEditionSelectionCount()
	{
		return config_editions.size();
	}
	
	/**
	 * Position indexes config_editions directly; it must be in 0..getEditionSelectionCount()-1.
	 */
	public static Edition getEditionSelection( int position)
	{
		return config_editions.get(position);
	}
	
	/**
	 * Linear scan comparing each edition's locale to getEdition() with exact, case-sensitive
	 * equality; returns null when none matches. Calling getEdition may first persist a
	 * locale-derived default.
	 */
	public static Edition getCurrentEdition()
	{
		Edition current_edition = null;
		String locale = getEdition();

		int count = config_editions.size();
		for( int i=0; i<count; i++)
		{
			Edition e = config_editions.get(i);
			if( e.locale.equals(locale))
			{
				current_edition = e;
				break;
			}
		}
		
		return current_edition;
	}
	
	public static String getShortUrlHost()
	{
		return getProperty(short_url_host);
	}
	/**
	 * These few keys use "true" rather than "1" as their on value.
	 */
	public static boolean categoryImagesEnabled()
	{
		return getProperty("mpp-categoryimages").equals("true");
	}
	public static boolean supportInlineImages()
	{
		return getProperty("mpp-img-inline").equals("true");
	}

	public static boolean supportWebView()
	{
		return getProperty("mpp-support-webview").equals("true");
	}
	
	public static boolean getBrowseSingleFeedFlag()
	{
		return getProperty(browse_singleFeedFlag).equals("1");
	}
	
	public static boolean accountRecreate()
	{
		return getProperty("mpp-accountrecreate").equals("true");
	}
	
	public static boolean ads_interstitial_enabled()
	{
		return getProperty(ads_interstitial_enabled).equals("1");
	}
	
	public static int ads_interstitial_initial()
	{
		return Utils.ParseInteger(getProperty(ads_interstitial_initial));
	}
	
	public static int ads_interstitial_every()
	{
		return Utils.ParseInteger(getProperty(ads_interstitial_every));
	}
	
	public static boolean ads_articles_show()
	{
		return getProperty(ads_articles_show).equals("1");
	}
	
	public static boolean ads_articles_show_top()
	{
		return getProperty(ads_articles_show_top).equals("1");
	}
	
	public static boolean ads_articles_show_bottom()
	{
		return getProperty(ads_articles_show_bottom).equals("1");
	}	

	public static boolean ads_description_show()
	{
		return getProperty(ads_description_show).equals("1");
	}	

	public static boolean ads_fullstory_show()
	{
		return getProperty(ads_fullstory_show).equals("1");		
	}

	public static boolean ads_show_top()
	{
		return getProperty(ads_show_top).equals("1");		
	}

	public static boolean ads_show_top_fixed()
	{
		return getProperty(ads_show_top_fixed).equals("1");		
	}
	
	public static boolean ads_show_bottom()
	{
		return getProperty(ads_show_bottom).equals("1");		
	}
	
	public static boolean ads_show_close_button_detail() {
		return getProperty(ads_show_close_button_detail).equals("1");		
	}
	
	public static boolean ads_show_close_button_list() {
		return getProperty(ads_show_close_button_list).equals("1");		
	}
	
	public static int ads_articles_show_every()
	{
		return Utils.ParseInteger(getProperty(ads_articles_show_every));
	}
	
	public static int ads_articles_show_offset()
	{
		return Utils.ParseInteger(getProperty(ads_articles_show_offset));
	}
	
	public static int ads_articles_show_max()
	{
		return Utils.ParseInteger(getProperty(ads_articles_show_max));
	}	
	public static int ads_expiration_interval()
	{
		String off = getProperty(ads_expiration_interval);
		return Utils.ParseInteger(off);
	}	
	
	public static boolean ads_send_location()
	{
		return getProperty(ads_send_location).equals("1");
	}	
	
	public static String ads_brand_keywords()
	{
		return getProperty(ads_brand_keywords);
	}	
	
	public static String storeUrl()
	{
		return getProperty(store_url);
	}	

	public static int splash_screen_wait()
	{
		return Utils.ParseInteger(getProperty(splash_screen_wait));
	}

	public static int thumb_image_size()
	{
		return Utils.ParseInteger(getProperty(thumb_image_size));
	}
	
	public static int cache_monitor_limit()
	{
		return Utils.ParseInteger(getProperty(cache_monitor_limit));
	}
	
	public static boolean bypassimageserver()
	{
		return getProperty(Configuration.bypassimageserver).equals("1");
	}
	
	public static boolean initialcall_send_noitems()
	{
		return getProperty(initialcall_send_noitems).equals("1");
	}
	
	public static boolean show_background_sportscontent()
	{
		return getProperty(show_background_sportscontent).equals("1");
	}
	
	public static String watch_live_packagename()
	{
		return getProperty(watch_live_packagename);
	}
	
	public static int page_indicator_padding()
	{
		return Utils.ParseInteger(getProperty(page_indicator_padding));
	}
	
	/**
	 * An unset value defaults to layout "4" before parsing; any other text is parsed as given.
	 */
	public static int navigator_layout()
	{
		String val = getProperty(navigator_layout);
		if( val.equals("") ) val = "4";
		return Utils.ParseInteger(val);
	}
	public static int itemsviewer_layout()
	{
		return Utils.ParseInteger(getProperty(news_items_layout));
	}
	
	public static int detailviewer_layout()
	{
		return Utils.ParseInteger(getProperty(story_detail_layout));
	}
	
	public static boolean isWapStoreEnabled()
	{
		return getProperty("wapStoreMenuLink.enabled").equals("1");
	}
	
	public static boolean isWapStoreSendPhone()
	{
		return getProperty("wapStoreMenuLink.passPhone").equals("1");
	}
	
	public static String getWapStoreUrl()
	{
		return getProperty("wapStoreMenuLink.url");
	}
	
	public static String getWapStoreRFId()
	{
		return getProperty("wapStoreMenuLink.param-r_id");
	}
	
	public static int max_items_per_folder()
	{
		return Utils.ParseInteger(getProperty(max_items_per_folder));
	}
	
	public static boolean show_timestamp_headlines()
	{
		return getProperty(show_timestamp_headlines).equals("1");
	}
	
	/**
	 * Opt-out flags: the feature is on unless the corresponding NO_ property is exactly "1", so an
	 * absent key leaves it enabled.
	 */
	public static boolean articleLinksEnabled()
	{
		return getProperty(NO_LINKS).equals("1") != true;
	}
	
	public static boolean articleDateGroupsEnabled()
	{
		return getProperty(NO_ARTICLE_DATE_GROUPS).equals("1") != true;
	}
	
	/**
	 * True when at least one sharing channel has not been switched off by its NO_ flag.
	 */
	public static boolean shareEnabled()
	{
		return emailEnabled() || faceBookEnabled() || twitterEnabled() || deliciousEnabled();
	}
	
	public static boolean emailEnabled()
	{
		return getProperty(NO_SEND).equals("1") != true;
	}
	
	public static boolean faceBookEnabled()
	{
		return getProperty(NO_FACEBOOK).equals("1") != true;
	}
	
	/**
	 * Trimmed so an app id made only of whitespace counts as absent in facebookSDKEnabled.
	 */
	public static String facebookAppId()
	{
		return getProperty(facebook_app_id).trim();
	}
	
	public static boolean facebookSDKEnabled()
	{
		return facebookAppId().length() > 0 ? true : false;
	}
	
	public static boolean externalBrowserEnabled()
	{
		return getProperty(NO_EXTERNAL_BROWSER).equals("1") != true;
	}

	public static boolean isFullStorySupported()
	{
		return getProperty(NO_FULLSTORY_BRANDED_CONTENT).equals("1") != true;
	}
	
	public static boolean isFullStoryButtonSupported()
	{
		return getProperty(NO_FULLSTORY_BUTTON).equals("1") != true;
	}	
	
	public static boolean twitterEnabled()
	{
		return getProperty(NO_TWITTER).equals("1") != true;
	}

	public static boolean deliciousEnabled()
	{
		return getProperty(NO_DELICIOUS).equals("1") != true;
	}
	
	public static boolean shareAllEnabled()
	{
		return getProperty(shareAll_enabled).equals("1");
	}
	
	public static boolean dataSettingsEnabled()
	{
		return getProperty(dataSettings_enabled).equals("1");
	}
	
	/**
	 * Also requires the platform SDK level to be at least 8, read from the string form of
	 * Build.VERSION.SDK and parsed as an integer.
	 */
	public static boolean pushEnabled() 
	{
		return getProperty(push_enabled).equals("1") &&
				Integer.parseInt(android.os.Build.VERSION.SDK) >= 8; 
	}
	
	public static boolean pushPromptEnabled() 
	{
		return getProperty(push_promptEnabled).equals("1");
	}
	
	public static boolean pushMultiFeed() 
	{
		return getProperty(push_multiFeed).equals("1");
	}
	
	public static String pushSenderId() {
		return getProperty(push_senderid);
	}
	
	public static boolean userRegistrationEnabled()
	{
		return getProperty(userRegistration_enabled).equals("1");
	}
	
	public static boolean userRegistrationEnabledInSettings()
	{
		return getProperty(userRegistration_enabledInSettings).equals("1");
	}
	
	public static boolean userRegistrationEnableTrials()
	{
		return getProperty(userRegistration_enableTrials).equals("1");
	}

	public static boolean userRegistrationEnableLostPassword()
	{
		return getProperty(userRegistration_enableLostPassword).equals("1");
	}
	
	public static String userRegistrationLostPasswordURL()
	{
		return getProperty(userRegistration_lostPasswordURL);
	}
	
	public static String userRegistrationSubscribeURL()
	{
		return getProperty(userRegistration_subscribeURL);
	}
	
	public static boolean userRegistrationEnableItemSubscribeControlTop()
	{
		return getProperty(userRegistration_enableItemSubscribeControlTop).equals("1");
	}
	
	public static boolean userRegistrationEnableItemSubscribeControlBottom()
	{
		return getProperty(userRegistration_enableItemSubscribeControlBottom).equals("1");
	}
	
	
	/**
	 * Tries three sources in turn until one is non-empty: network operator name, SIM operator
	 * name, then the numeric network operator code. A null result is normalized to "", which keeps
	 * the cache empty so the lookup runs again on the next call.
	 */
	public static String getOperatorName()
	{
		if( ( mOperatorName == null || mOperatorName.length() == 0 ) && mAppContext != null )
		{
			TelephonyManager tMgr = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			mOperatorName = tMgr.getNetworkOperatorName();
			if (mOperatorName == null || mOperatorName.length() == 0)
			{
				mOperatorName = tMgr.getSimOperatorName();
			}
			if (mOperatorName == null || mOperatorName.length() == 0)
			{
				mOperatorName = tMgr.getNetworkOperator();
			}
			if( mOperatorName == null )
				mOperatorName = "";
		}
		return mOperatorName;
	}
	
	/**
	 * Only a null device id falls back to Installation.id; an empty string from TelephonyManager
	 * is kept and queried again on later calls.
	 */
	public static String getDeviceID()
	{
		if( ( mDeviceId == null || mDeviceId.length() == 0 ) && mAppContext != null )
		{
			TelephonyManager tMgr = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			mDeviceId = tMgr.getDeviceId();
			if (mDeviceId == null)
				mDeviceId = Installation.id(mAppContext);
		}
		
		return mDeviceId;
	}
	
	/**
	 * Built once: a fixed prefix, a hyphen, then the device model with spaces replaced by '+', so
	 * a model "Foo Bar 2" gives prefix + "-Foo+Bar+2".
	 */
	public static String getOEMInfo()
	{
		if( mOEMInfo == null )
		{
			StringBuilder buff = new StringBuilder();

			buff.append("palmos");
			buff.append("-"+Build.MODEL.replace(' ', '+'));

			mOEMInfo = buff.toString();
		}
		
		return mOEMInfo;
	}
	
	/**
	 * An unavailable number is stored as "", so the next call asks TelephonyManager again.
	 */
	public static String getPhoneNumber()
	{
		if( ( mPhoneNumber == null || mPhoneNumber.length() == 0 ) && mAppContext != null )
		{
			TelephonyManager tMgr = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			mPhoneNumber = tMgr.getLine1Number();
			if( mPhoneNumber == null || mPhoneNumber.length() == 0 )
			{
				mPhoneNumber = "";
			}
		}
		
		return mPhoneNumber;
	}
	
	/**
	 * Uses the text after the first hyphen of the edition, so "en-US" gives "US". When there is no
	 * hyphen, or it is the last character, it looks up a property keyed by the edition string
	 * itself and, if that is empty, uses the network country ISO from TelephonyManager. Without a
	 * context the edition string is returned unchanged.
	 */
	public static String getCountry()
	{
		String country = getEdition();
		
		// if have valid edition use country code from edition
		int i = country.indexOf('-');
		if (i != -1 && i != (country.length() - 1) ) {
			// xx-XX
			country = country.substring(i + 1);
		} 
		// else use properties or telephony provider
		else if (mAppContext != null) {
			TelephonyManager tMgr = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			country = getProperty(country);
			if (country.equals("")) {
				country = tMgr.getNetworkCountryIso();
			}
		}

		return country;
	}
	
	/**
	 * Returns 0 when the package cannot be found.
	 */
	public static int getVersionCode()
	{
		int version = 0;
		try {
			Context ctx = Configuration.getApplicationContext();
			PackageManager pkgMgr = ctx.getPackageManager();
			PackageInfo pkgInfo = pkgMgr.getPackageInfo(ctx.getPackageName(), 0);
			version = pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Joins the package versionName and the svn-revision property with a dot, e.g. "2.1" and "345"
	 * give "2.1.345"; an empty revision leaves a trailing dot. If the package lookup fails the
	 * result is an empty string.
	 */
	public static String getVersionName()
	{
		StringBuilder version = new StringBuilder();
		try {
			Context ctx = Configuration.getApplicationContext();
			PackageManager pkgMgr = ctx.getPackageManager();
			PackageInfo pkgInfo = pkgMgr.getPackageInfo(ctx.getPackageName(), 0);
			
			version.append(pkgInfo.versionName).append(".");
			
			String svn_rev = getProperty(svn_revision);
			if( svn_rev != null)
				version.append(getProperty(svn_revision));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version.toString();
	}
	
	/**
	 * Each edition element supplies locale and label by attribute position (first, then second),
	 * so attribute order in the XML matters; entries with either value empty are skipped. The list
	 * is created before parsing, so a parse error keeps whatever editions were already read.
	 */
	private static void InitializeEditions()
	{
		Context context = Configuration.getApplicationContext();
		if( context != null )
		{
			XmlResourceParser xpp = null;
			try 
			{
				config_editions = new ArrayList<Edition>();
				xpp = context.getResources().getXml(R.xml.editions);
				if( xpp != null )
				{
					// walk the document up to its end
					while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
						if (xpp.getEventType() == XmlPullParser.START_TAG
								&& xpp.getName().equals(edition)) {
							Edition edition = new Edition();
		                    edition.locale = xpp.getAttributeValue(0);
		                    edition.Label = xpp.getAttributeValue(1);
		                    
		                    if( edition.locale.length() != 0 &&
		                    	edition.Label.length() != 0 ) {
		                    	config_editions.add(edition);
		                    	Diagnostics.d(TAG, edition.toString());
		                    }
		                }
						xpp.next();
					}
				}
				
				// Fallback when the XML yields no editions: the comma-separated regions property
				// is turned into editions, but only "us", "uk" and "india" are recognized and
				// given fixed labels; other names are dropped.
				if( config_editions.size() == 0)
				{
					String[] regions = getProperty(Configuration.regions).split(",");
					if( regions != null && regions.length > 0 )
					{
						bContainsRegions = true;
						
						for( String region : regions)
						{
							if( region.equals("us") )
							{
								Edition edition = new Edition();
								edition.locale = region;
								edition.Label = "United States";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
							else if( region.equals("uk") )
							{
								Edition edition = new Edition();
								edition.locale = region;
								edition.Label = "United Kingdom";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
							else if( region.equals("india") )
							{
								Edition edition = new Edition();
								edition.locale = region;
								edition.Label = "India";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
						}
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The resource parser is closed on every path, including after a parse or I/O
				// error.
				if( xpp != null )
					xpp.close();
			}
		}
	}
	
	/**
	 * Public so it can be re-run; it does not clear the map, so reloading overwrites keys present
	 * in the XML but keeps keys added at runtime, such as the saved edition. Name and value come
	 * from the first and second attributes of each property element, and a repeated name keeps its
	 * last value. Errors are logged, and properties parsed before the failure stay in the map.
	 */
	public static void InitializeProperties()
	{
		Context context = Configuration.getApplicationContext();
		if( context != null )
		{
			XmlResourceParser xpp = null;
			try 
			{
				xpp = context.getResources().getXml(R.xml.properties);
				if( xpp != null )
				{
					// walk the document up to its end
					while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
						if (xpp.getEventType() == XmlPullParser.START_TAG
								&& xpp.getName().equals(property)) {
		                    String name = xpp.getAttributeValue(0);
		                    String value = xpp.getAttributeValue(1);
		                    
		                    SetProperty(name, value);
		                }
						xpp.next();
					}
				}
			} catch (XmlPullParserException e) {
				Diagnostics.e(TAG, e);
			} catch (IOException e) {
				Diagnostics.e(TAG, e);
			} finally {
				if( xpp != null )
					xpp.close();
			}
		}
	}
	
	/**
	 * Formats every entry with a non-null value as the key, a line "=value", then a blank line;
	 * entry order follows HashMap iteration and is not stable.
	 */
	public static String getPropertyList()
	{
		StringBuilder builder = new StringBuilder("");

		if( config_properties != null )
		{
			Set<String> set = config_properties.keySet();
			
			Iterator<String> itr = set.iterator();
			
			while(itr.hasNext())
			{
				String key = itr.next();
				String item = config_properties.get(key);
				
				if( item !=  null )
				{
					builder.append(key).append("\n");
					builder.append("=").append(item).append("\n");
					builder.append("\n");
				}
			}
		}

		return builder.toString();
	}
	
	/**
	 * Returns the map's live key set, so later SetProperty calls show up in it and removing from
	 * it removes properties; null before any property exists.
	 */
	public static Set<String> getPropertySet()
	{
		return config_properties != null ? config_properties.keySet() : null;
	}
	
	/**
	 * Loads the properties on first use. An absent key yields "" rather than null, which lets the
	 * getters above call equals and length directly. If loading produced no map, because no
	 * context is stored or the XML has no property elements, each call tries loading again.
	 */
	public static String getProperty( String key )
	{
		if( config_properties == null )
			InitializeProperties();
		
		if( config_properties != null && config_properties.containsKey(key) )
		{
			return config_properties.get(key);
		}
		
		return "";
	}
	
	/**
	 * Only changes the in-memory map and replaces any existing value; nothing is persisted here.
	 */
	public static void SetProperty( String key, String value )
	{
		if( config_properties == null )
			config_properties = new HashMap<String, String>();
		
		config_properties.put(key, value);
	}
	
	/**
	 * True only for the read-write mounted state; read-only media and other states return false.
	 */
	public static boolean getSDCardStatus()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static String getSDCardRoot()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static boolean isMyFeedsEnabled()
	{ 
		return getProperty(ADDFEEDS).equals("true");
	}
	
	/**
	 * The first successful call creates a WebView to read its user agent and caches it in
	 * preferences, so later calls only read the preference. If creation fails the error is logged
	 * and "" is returned, and since nothing was cached the next call tries again. Without a
	 * context it returns "".
	 */
	public static String getUserAgent()
	{
		String value = "";
		
		if( mAppContext != null )
		{
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			value = settings.getString(user_agent, value);
			
			if( value.length() == 0 )
			{
				try {
					// get user-agent here and cache it in the settings
					WebView wv = new WebView(Configuration.getApplicationContext());
					value = wv.getSettings().getUserAgentString();
					
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(user_agent, value);
					editor.commit();
				} catch (Exception e) {
					Diagnostics.e(TAG, e);
				}
			}
		}
		
		return value;
	}
	
	public static String getUpgradesFileUrl()
	{
		return getProperty(upgrade_xml_url);
	}
	
	public static boolean getDebugBuild()
	{
	    return getProperty(debug).equals("1");
	}
	
	/**
	 * Acts once per fix: the listener unregisters itself before notifying, stores the location,
	 * calls each waiting GeoLocationListener while holding the list's monitor, ignores a failing
	 * listener so the rest are still notified, then clears the list and sets it to null.
	 */
	private static LocationListener mLocationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			Diagnostics.i(TAG, "onLocationChanged");
			
			synchronized( listeners )
			{
				LocationManager lM = (LocationManager)Configuration.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
				lM.removeUpdates(this);
				
				mLastKnownLocation = new GeoLocation(location.getLatitude(), location.getLongitude());

				if( listeners != null )
				{
					for( GeoLocationListener listener : listeners)
					{
						try{
							listener.onLocationChanged(mLastKnownLocation);
						}catch(Exception e)
						{
							// errors of a single listener are ignored
						}
					}
					
					listeners.clear();
					listeners = null;
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras ) {}
		
	};
	
	/**
	 * Declared after the listener field but only read inside its callback, so static
	 * initialization order does not leave it null there; it also serves as the lock for
	 * notification.
	 */
	private static List<GeoLocationListener> listeners = new ArrayList<GeoLocationListener>();
}
