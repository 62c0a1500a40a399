/*
 * AppSettings is a lazily created singleton whose getters and setters read and write one private
 * preferences file, opened through the application context that Configuration holds, so
 * Configuration must have that context before the first call. Nothing is cached in the object:
 * every getter reads the preferences again, and every setter commits its own editor at once.
 * Settings that come from the properties go through value, flag and number. These return an
 * override that handleBehaviorAttributes stored under "behavior." plus the property name, and
 * otherwise the Configuration value. Keys that were never stored fall back to the defaults written
 * in each getter.
 */
package com.handmark.mpp.data;

import android.content.SharedPreferences;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;

/**
 * The user's settings and account, kept in preferences: the account from newUser, the
 * subscriber login, share accounts, reading choices and the saved screen state.
 * Settings that come from the properties can be overridden app-wide by the server through a
 * behavior element; its attribute names are the property names.
 */
public class AppSettings
{
	private static final String TAG = "mpp:AppSettings";
	/**
	 * All settings live in this one file, so renaming it starts every user from the defaults.
	 */
	private static final String PREFS_NAME = "settings";

	/**
	 * These strings are the stored key names; renaming one leaves the value already stored under
	 * the old name unread.
	 */
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String ACCOUNT_EXISTS = "account_exists";
	private static final String ROOT_TOKEN = "root_token";
	private static final String AUTH_USER = "auth_user";
	private static final String AUTH_PASSWORD = "auth_password";
	private static final String AUTH_TOKEN = "auth_token";
	private static final String AUTH_WL = "auth_wl";
	private static final String FB_SESSION = "fb_session";
	private static final String TWITTER_USER = "twitter_user";
	private static final String D_USER = "delicious_user";
	private static final String D_PASSWORD = "delicious_password";
	private static final String TOP_TAB = "top_tab";
	private static final String TOP_BOOKMARK = "top_bookmark";
	private static final String TEXT_SIZE = "text_size";
	private static final String NUM_STORIES = "num_stories";
	private static final String DOWNLOAD_IMAGES = "download_images";
	private static final String MARKET_CHANGE_MODE = "market_change_mode";
	private static final String PUSH_ALERTS = "push_alerts";
	private static final String PUSH_OPTIN_SHOWN = "push_optin_shown";
	private static final String TERMS_ACCEPTED = "terms_accepted";
	private static final String BROWSEABLE = "browseable";
	private static final String CATALOG_TIME = "catalog_time";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String RATE_SHOWN = "rate_shown";
	private static final String SAVED_VERSION = "saved_version";
	private static final String DIAGNOSTICS_ENVIRONMENT = "diagnostics_environment";
	/**
	 * Server overrides share the file with the user keys; the prefix keeps them apart, e.g.
	 * navigator_layout is stored as "behavior.navigator_layout".
	 */
	private static final String BEHAVIOR = "behavior.";

	/**
	 * SettingsActivity shows an empty text size label unless this value is one of
	 * select_text_size_values.
	 */
	private static final float DEFAULT_TEXT_SIZE = 14.0f;
	private static final int DEFAULT_NUM_STORIES = 20;
	/**
	 * The catalog is fetched again once it is a day old.
	 */
	private static final long CATALOG_TTL = 24 * 60 * 60 * 1000L;

	/**
	 * Null until the first getInstance; the object holds no data of its own, so one instance is
	 * enough.
	 */
	private static AppSettings _SingleInstance = null;

	/**
	 * Synchronized so that two threads asking at the same time get the same instance.
	 */
	public static synchronized AppSettings getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new AppSettings();
		}
		return _SingleInstance;
	}

	private SharedPreferences prefs()
	{
		// Mode 0 is Context.MODE_PRIVATE.
		return Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
	}

	private SharedPreferences.Editor edit()
	{
		// A new editor on each call, so each setter's commit carries only its own change.
		return prefs().edit();
	}

	/**
	 * The server's behavior value for a property, else the configured one.
	 */
	private String value(String key, String configured)
	{
		// Overrides are stored as attribute strings, so the configured value is passed in as a
		// string too.
		return prefs().getString(BEHAVIOR + key, configured);
	}

	private boolean flag(String key, boolean configured)
	{
		// Only the exact string "1" reads as true, so an override of "true" reads as false. A
		// configured true with no override becomes "1" and stays true.
		return value(key, configured ? "1" : "0").equals("1");
	}

	private int number(String key, int configured)
	{
		// The configured int goes through a string so that it takes the same parse path as an
		// override, e.g. 3 becomes "3" and then 3.
		return Utils.ParseInteger(value(key, "" + configured));
	}

	/**
	 * Stores every attribute of an app-wide behavior element, e.g. navigator_layout="2" or
	 * default_ad_method="mpp"; it then wins over the property of that name.
	 */
	public void handleBehaviorAttributes(Attributes atts)
	{
		// All attributes go into one editor and are committed together. Keys missing from a later
		// element keep the values stored earlier, because nothing is removed here.
		SharedPreferences.Editor editor = edit();
		for (int i = 0; i < atts.getLength(); i++)
		{
			Diagnostics.d(TAG, "behavior " + atts.getLocalName(i) + "=" + atts.getValue(i));
			// The attribute's local name is the property name that value() looks up.
			editor.putString(BEHAVIOR + atts.getLocalName(i), atts.getValue(i));
		}
		editor.commit();
	}

	// account

	public String getUser() { return prefs().getString(USER, ""); }
	public void setUser(String value) { edit().putString(USER, value).commit(); }
	public String getPassword() { return prefs().getString(PASSWORD, ""); }
	public void setPassword(String value) { edit().putString(PASSWORD, value).commit(); }
	public void setAccountExists(boolean value) { edit().putBoolean(ACCOUNT_EXISTS, value).commit(); }
	public void setRootToken(String value) { edit().putString(ROOT_TOKEN, value).commit(); }
	String getRootToken() { return prefs().getString(ROOT_TOKEN, ""); }
	/**
	 * The server can override the configured distribution.
	 */
	public String getDistribution() { return value("distribution", Configuration.getDistribution()); }
	/**
	 * No configured fallback, so this is empty unless a behavior element set productid.
	 */
	public String getProductid() { return value("productid", ""); }

	/**
	 * The carrier the operator name matches in carriers_supported, else the configured carrier.
	 */
	public String getCarrier()
	{
		// The configured carrier is the result when no supported name matches.
		String carrier = Configuration.carrier();
		// Both sides are lowercased, so the match ignores case.
		String operator = Configuration.getOperatorName().toLowerCase();
		for (String supported : Configuration.carriers_supported().split(","))
		{
			// Empty entries, e.g. from a trailing comma, are skipped. The first match wins and is
			// returned as written in the list. With operator "Foo Mobile" and list "bar,Foo", the
			// result is "Foo".
			if (supported.length() > 0 && operator.contains(supported.toLowerCase()))
			{
				carrier = supported;
				break;
			}
		}
		return carrier;
	}

	// subscriber login

	public String getAuthUser() { return prefs().getString(AUTH_USER, ""); }
	public void setAuthUser(String value) { edit().putString(AUTH_USER, value).commit(); }
	public String getAuthPassword() { return prefs().getString(AUTH_PASSWORD, ""); }
	public void setAuthPassword(String value) { edit().putString(AUTH_PASSWORD, value).commit(); }
	public String getAuthToken() { return prefs().getString(AUTH_TOKEN, ""); }
	public void setAuthToken(String value) { edit().putString(AUTH_TOKEN, value).commit(); }
	/**
	 * "1" while the subscriber login is valid, else "0".
	 */
	public String getAuthWL() { return prefs().getString(AUTH_WL, "0"); }
	public void setAuthWL(String value) { edit().putString(AUTH_WL, value).commit(); }

	// share accounts

	public String getFBSession() { return prefs().getString(FB_SESSION, ""); }
	public void setFBSession(String value) { edit().putString(FB_SESSION, value).commit(); }
	public String getTwitterUser() { return prefs().getString(TWITTER_USER, ""); }
	/**
	 * LoginActivity stores this only after the server has accepted the account.
	 */
	public void setTwitterUser(String value) { edit().putString(TWITTER_USER, value).commit(); }
	public String getDUser() { return prefs().getString(D_USER, ""); }
	/**
	 * The Delicious user and password are both stored by LoginActivity after a verified login.
	 */
	public void setDUser(String value) { edit().putString(D_USER, value).commit(); }
	public String getDPassword() { return prefs().getString(D_PASSWORD, ""); }
	public void setDPassword(String value) { edit().putString(D_PASSWORD, value).commit(); }

	// saved screen state

	public String getTopTab() { return prefs().getString(TOP_TAB, ""); }
	/**
	 * Saved screen state: the tab and bookmark to reopen.
	 */
	public void setTopTab(String value) { edit().putString(TOP_TAB, value).commit(); }
	public String getTopBookmark() { return prefs().getString(TOP_BOOKMARK, ""); }
	public void setTopBookmark(String value) { edit().putString(TOP_BOOKMARK, value).commit(); }

	// reading

	public float getTextSize() { return prefs().getFloat(TEXT_SIZE, DEFAULT_TEXT_SIZE); }
	public void setTextSize(float value) { edit().putFloat(TEXT_SIZE, value).commit(); }
	/**
	 * The most items asked for per channel.
	 */
	public int getNumStories() { return prefs().getInt(NUM_STORIES, DEFAULT_NUM_STORIES); }
	public boolean getDownloadImages() { return prefs().getBoolean(DOWNLOAD_IMAGES, true); }

	/**
	 * 0 shows the percent change of market items, 1 the change; each call switches.
	 */
	public int getMarketChangeMode() { return prefs().getInt(MARKET_CHANGE_MODE, 0); }
	/**
	 * 1 - 0 gives 1 and 1 - 1 gives 0, so calls alternate between the two modes.
	 */
	public void setMarketChangeMode() { edit().putInt(MARKET_CHANGE_MODE, 1 - getMarketChangeMode()).commit(); }

	// push alerts, terms, catalog

	public boolean getPushAlertsEnabled() { return prefs().getBoolean(PUSH_ALERTS, false); }
	public void setPushAlertsEnabled(boolean value) { edit().putBoolean(PUSH_ALERTS, value).commit(); }
	public boolean getPushOptinShown() { return prefs().getBoolean(PUSH_OPTIN_SHOWN, false); }
	/**
	 * Set once the push opt-in has been shown; the reset lets it show again.
	 */
	public void setPushOptinShown() { edit().putBoolean(PUSH_OPTIN_SHOWN, true).commit(); }
	public void resetPushOptinShown() { edit().putBoolean(PUSH_OPTIN_SHOWN, false).commit(); }
	public boolean getTermsConditionsAccepted() { return prefs().getBoolean(TERMS_ACCEPTED, false); }
	public void setTermsConditionsAccepted() { edit().putBoolean(TERMS_ACCEPTED, true).commit(); }
	public void resetTermsConditionsAccepted() { edit().putBoolean(TERMS_ACCEPTED, false).commit(); }
	/**
	 * Overridden by the behavior attribute "termsConditions.link".
	 */
	public String getTermsConditionsLink() { return value("termsConditions.link", Configuration.getTermsConditionsLink()); }
	public boolean getIsBrowseable() { return prefs().getBoolean(BROWSEABLE, false); }
	public void setIsBrowseable(boolean value) { edit().putBoolean(BROWSEABLE, value).commit(); }

	public boolean isCatalogExpired()
	{
		// With no stored time the stamp is 0, so the difference is the whole current time and the
		// catalog counts as expired. A stamp 25 hours old is also expired.
		return System.currentTimeMillis() - prefs().getLong(CATALOG_TIME, 0) > CATALOG_TTL;
	}

	/**
	 * false starts the catalog's lifetime now; true lets it expire at once.
	 */
	public void setCatalogExpired(boolean value)
	{
		// A stamp of 0 makes isCatalogExpired true on the next call.
		edit().putLong(CATALOG_TIME, value ? 0 : System.currentTimeMillis()).commit();
	}

	public int getDiagnosticsEnvironment() { return prefs().getInt(DIAGNOSTICS_ENVIRONMENT, 0); }

	// launches, rating and upgrades

	public void incrementLaunchCount() { edit().putInt(LAUNCH_COUNT, prefs().getInt(LAUNCH_COUNT, 0) + 1).commit(); }

	public void resetLaunchCount()
	{
		// Clearing RATE_SHOWN in the same commit lets the rating prompt come back once the count
		// reaches the threshold again.
		edit().putInt(LAUNCH_COUNT, 0).putBoolean(RATE_SHOWN, false).commit();
	}

	/**
	 * True once, when the launches reach promptToRate.launchCount on a brand and distribution
	 * that ask for ratings.
	 */
	public boolean showRateIt()
	{
		// A count of 0 or less turns the prompt off even where ratings are supported.
		int count = Configuration.getRatingsDefaultCount();
		// Example: with a count of 5, the fifth launch returns true and marks the prompt shown,
		// and the sixth launch returns false.
		if (Configuration.rateItSupported() && count > 0 && !prefs().getBoolean(RATE_SHOWN, false)
				&& prefs().getInt(LAUNCH_COUNT, 0) >= count)
		{
			// Stored before returning, so later calls return false until resetLaunchCount.
			edit().putBoolean(RATE_SHOWN, true).commit();
			return true;
		}
		return false;
	}

	/**
	 * True when an earlier version of the app was set up on this device.
	 */
	public boolean isUpgrade()
	{
		// An empty saved version means this device has no earlier setup, so it is not an upgrade.
		// The answer stays true until updateSavedVersion stores the current name.
		String saved = prefs().getString(SAVED_VERSION, "");
		return saved.length() > 0 && !saved.equals(Configuration.getVersionName());
	}

	public void updateSavedVersion() { edit().putString(SAVED_VERSION, Configuration.getVersionName()).commit(); }
	/**
	 * Upgrade choices can also be overridden by the server under the same property names.
	 */
	public boolean upgrade_clear_cache() { return flag("upgrade_clear_cache", Configuration.upgrade_clear_cache()); }
	public boolean upgrade_reset_user() { return flag("upgrade_reset_user", Configuration.upgrade_reset_user()); }

	// layouts and content

	public int navigator_layout() { return number("navigator_layout", Configuration.navigator_layout()); }
	/**
	 * The override key is "news_items_layout", not the method name, so a server attribute must use
	 * that name.
	 */
	public int itemsviewer_layout() { return number("news_items_layout", Configuration.itemsviewer_layout()); }
	/**
	 * Overridden under "story_detail_layout".
	 */
	public int detailviewer_layout() { return number("story_detail_layout", Configuration.detailviewer_layout()); }
	public boolean noimagelinks() { return flag("noimagelinks", Configuration.noimagelinks()); }
	public String getStoreURL() { return value("store_url", Configuration.storeUrl()); }
	/**
	 * The override key contains dots and must match the attribute's local name exactly.
	 */
	public boolean getUserGeneratedContentEnabled() { return flag("userGeneratedContent.brandEnabled", Configuration.userGeneratedContentEnabled()); }

	// ads and analytics

	public String ads_provider() { return value("default_ad_method", Configuration.default_ad_method()); }
	/**
	 * Ad flags follow the flag rule, so only "1" from the server turns one on.
	 */
	public boolean ads_articles_show() { return flag("ads_articles_show", Configuration.ads_articles_show()); }
	public boolean ads_articles_show_top() { return flag("ads_articles_show_top", Configuration.ads_articles_show_top()); }
	public boolean ads_articles_show_bottom() { return flag("ads_articles_show_bottom", Configuration.ads_articles_show_bottom()); }
	/**
	 * The article ad spacing, first position and limit are ints parsed from the override string.
	 */
	public int ads_articles_show_every() { return number("ads_articles_show_every", Configuration.ads_articles_show_every()); }
	public int ads_articles_show_offset() { return number("ads_articles_show_offset", Configuration.ads_articles_show_offset()); }
	public int ads_articles_show_max() { return number("ads_articles_show_max", Configuration.ads_articles_show_max()); }
	public boolean ads_interstitial_enabled() { return flag("ads_interstitial_enabled", Configuration.ads_interstitial_enabled()); }
	/**
	 * The interstitial start and interval come from the server when it sent them, else from the
	 * properties.
	 */
	public int ads_interstitial_initial() { return number("ads_interstitial_initial", Configuration.ads_interstitial_initial()); }
	public int ads_interstitial_every() { return number("ads_interstitial_every", Configuration.ads_interstitial_every()); }
	public boolean ads_send_location() { return flag("ads_send_location", Configuration.ads_send_location()); }
	public boolean ads_show_top() { return flag("ads_show_top", Configuration.ads_show_top()); }
	public String ads_brand_keywords() { return value("ads_brand_keywords", Configuration.ads_brand_keywords()); }
	/**
	 * Ad and analytics ids fall back to the configured ids when the server sent none.
	 */
	public String admarvel_siteid() { return value("admarvel_siteid", Configuration.admarvel_siteid()); }
	public String admarvel_partnerid() { return value("admarvel_partnerid", Configuration.admarvel_partnerid()); }
	public String nexage_siteid() { return value("nexage_siteid", Configuration.nexage_siteid()); }
	public String xad_partnerid() { return value("xad_partnerid", Configuration.xad_partnerid()); }
	public String flurry_partnerid() { return value("flurry_partnerid", Configuration.flurry_partnerid()); }
}
