/*
 * Keeps at most one pending app upgrade in the "upgrade_prefs" shared preferences and takes it
 * from discovery to installation. UpgradeRequest runs on its own thread when checkForUpgrades is
 * called. It fetches the configured XML list, and ResponseHandler takes the first upgradeItem that
 * fits this platform, distribution, language, device, version range and user account, saves it as
 * an UpgradeItem and downloads its APK. Callers poll isUpgradeCheckTime and isUpgradeNagTime,
 * which work in calendar days and retry the APK download on a background thread, switching to the
 * browser link after three failed attempts when one exists. performUpgrade then opens the package
 * installer for a downloaded APK, or the upgrade page in a browser.
 */
package com.handmark.mpp.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.HttpRequest;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpgradeManager 
{
	private static final String TAG = "mpp:UpgradeManager";
	/**
	 * Every value this class and UpgradeItem persist lives in this one preferences file, so the
	 * key constants here and in UpgradeItem must stay distinct from each other.
	 */
	private static final String PREFS_NAME = "upgrade_prefs";
	private static final String last_upgrade_check = "last_upgrade_check";
	private static final String last_upgrade_nag = "last_upgrade_nag";
	/**
	 * The stored type doubles as the existence flag: upgradeExists treats any non-empty value as a
	 * pending upgrade, and UpgradeItem.clear writes an empty string to remove it.
	 */
	private static final String type = "type";
	/**
	 * Counts APK download tries. It is bumped at the start of each downloadApk run and reset after
	 * a complete download or when the parser accepts a new upgrade item.
	 */
	private static final String apk_download_attempts = "apk_download_attempts";
	/**
	 * Held weakly, so the manager, its cached item and its download thread can be collected; the
	 * stored upgrade itself survives in preferences and is reloaded on demand.
	 */
	private static WeakReference<UpgradeManager> instance;
	
	private UpgradeManager() { }

	public static UpgradeManager getInstance() 
	{
		// A collected referent and a never-created instance both give null here; only the first
		// case is logged before a fresh manager replaces it.
		UpgradeManager mgr = (instance == null) ? null : instance.get();
		if (mgr == null)
		{
			if (instance != null)
			{
				Diagnostics.w(TAG, "weak reference to UpgradeManager was lost, regenerating");
			}
			mgr = new UpgradeManager();
			instance = new WeakReference<UpgradeManager>(mgr);
		}
		
		return mgr;
    }
	
	/**
	 * Returns 1 when the running version is newer than ver, 0 when equal, -1 when older.
	 * Dot-separated parts are compared numerically from the left, and when all shared parts match,
	 * the version with more parts is newer. For example, running 2.1 against 2.10 compares 1 with
	 * 10 and returns -1.
	 */
	private static int currentVersionComparator(String ver)
	{
		int result = -1;
		try{
			if(!ver.equals(Configuration.getVersionName())){
				String[] currentVersionParts = Configuration.getVersionName().split("\\.");
				String[] targetVersionParts = ver.split("\\.");
				for(int i = 0; i < currentVersionParts.length && i < targetVersionParts.length; i++){
					int currentVersionElt = Integer.parseInt(currentVersionParts[i]);
					int targetVersionElt = Integer.parseInt(targetVersionParts[i]);
					if(currentVersionElt > targetVersionElt){
						return 1;
					}else if(currentVersionElt < targetVersionElt){
						return -1;
					}
				}
				if(currentVersionParts.length == targetVersionParts.length){
					result = 0;
				}else{
					// With current 2.1.3 and target 2.1, the first two parts tie and the current
					// version has more parts, so the result is 1.
					result = (currentVersionParts.length > targetVersionParts.length) ? 1 : -1;
				}
			}else{
				result = 0;
			}
		}catch (Exception e) {
			Diagnostics.e(TAG, e);
		}

		return result;
	}
    
	public void checkForUpgrades()
	{
		// The request gets no progress sink, and the caller returns at once while the fetch and
		// parse run on the new thread.
		Thread t = new Thread(new UpgradeRequest(null), TAG);
		t.start();
	}
	
	public static boolean upgradeExists()
	{
		Context ctx = Configuration.getActivityContext();
		SharedPreferences prefs = ctx.getSharedPreferences(UpgradeManager.PREFS_NAME, 0);
		String upgradeType = prefs.getString(type, "");
		// An empty type, which is also the default when the key was never written, means no
		// upgrade is pending.
		return upgradeType.length() > 0;
	}

	private UpgradeItem item;
	private Thread apkDownloadThread;
    public UpgradeItem getUpgradeItem()
    {
    	// Loads lazily from preferences and returns null while nothing is stored.
    	// UpgradeItem.clear nulls this cache so the next call reloads.
    	if (item == null)
    		if (upgradeExists())
    			item = new UpgradeItem();
    	
    	return item;
    }

	/**
	 * Decides whether to prompt the user now. A required upgrade prompts on every call, and an
	 * optional one at most once per calendar day. A pending APK download suppresses the prompt
	 * until the file is on disk.
	 */
	public boolean isUpgradeNagTime()
	{
		//if we have no upgrades, or the upgrade is complete, don't check if upgrades are needed
		if (isCurrentUpgradeComplete())
			return false;

		boolean result = false;
		// isCurrentUpgradeComplete has just called getUpgradeItem, so the item field below is
		// populated whenever a stored upgrade exists.
		if (upgradeExists())
		{
			//if the upgrade being offered is an apkdownload, then we need to check if the 
			//item is downloaded and ready to be performed.  if we haven't downloaded an apk
			//then we should attempt to do so first, then nag when ready
			if (item.isApkDownload() && !item.isApkDownloaded())
			{
				//bail after 3 attempts, change this to a downloadlink download
				if (getApkDownloadAttempts() >= 3 && item.getUpgradeLink().length() > 0)
				{
					Diagnostics.w(TAG, "max attempts to download apk reached, switching to link upgrade");
					// Blanking the download link makes isApkDownload false, so this and later
					// checks fall through to the browser-link path instead of retrying. With no
					// link to fall back to, the else branch keeps retrying.
					item.upgradeDownloadLink = "";
					item.save();
				}
				else
				{
					//get our apk
					if (apkDownloadThread == null || !apkDownloadThread.isAlive())
					{
						// Only one download thread is started at a time; repeated polls while it
						// is alive just return false.
						Runnable r = new Runnable() 
						{
							public void run() 
							{
								downloadApk();
							}
						};
						apkDownloadThread = new Thread(r, "Download apk");
						apkDownloadThread.start();
					}
					
					return false;
				}
			}
			
			// Required upgrades skip the daily limit and do not touch the stored nag time.
			if (getUpgradeItem().isRequiredUpgrade())
				return true;
			
			Context ctx = Configuration.getActivityContext();
			SharedPreferences prefs = ctx.getSharedPreferences(UpgradeManager.PREFS_NAME, 0);
			long ts = prefs.getLong(last_upgrade_nag, 0);
			Date dt = new Date(ts);
			// A timestamp of 0 means no prompt was ever recorded; the new time is committed before
			// returning true so further calls today return false.
			if (ts == 0 || !Utils.isToday(dt))
			{
				SharedPreferences.Editor e = prefs.edit();
				e.putLong(last_upgrade_nag, (new Date()).getTime());
				e.commit();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * True when no upgrade check has been recorded today. It does not record the check itself;
	 * UpgradeRequest.run does that. A pending upgrade blocks new checks while its APK is still
	 * undownloaded.
	 */
	public boolean isUpgradeCheckTime()
	{
		//if we have an upgrade waiting, don't check until its been performed or discarded
		if (upgradeExists())
		{
			//if the upgrade is already complete it gets cleared, and no check is done this time
			if (isCurrentUpgradeComplete())
			{
				// isCurrentUpgradeComplete has already cleared the finished upgrade; the check
				// waits for the next call.
				return false;
			}

			//if the upgrade being offered is an apkdownload, then we need to check if the 
			//item is downloaded and ready to be performed.  if we haven't downloaded an apk
			//then we should attempt to do so first
			if (getUpgradeItem().isApkDownload() && !item.isApkDownloaded())
				return false;
		}
		
		Context ctx = Configuration.getActivityContext();
		SharedPreferences prefs = ctx.getSharedPreferences(UpgradeManager.PREFS_NAME, 0);
		long ts = prefs.getLong(last_upgrade_check, 0);
		Date dt = new Date(ts);
		// Calendar-day granularity: a check at 23:59 lets another happen a minute later once the
		// date changes.
		if (ts == 0 || !Utils.isToday(dt))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Written just before each request is sent, so a failed fetch or parse still counts as today's
	 * check.
	 */
	private void setUpgradeCheckedTime()
	{
		Context ctx = Configuration.getActivityContext();
		SharedPreferences prefs = ctx.getSharedPreferences(UpgradeManager.PREFS_NAME, 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putLong(last_upgrade_check, (new Date()).getTime());
		e.commit();
	}
	
	private void resetApkDownloadAttempts()
	{
		Context ctx = Configuration.getActivityContext();
		SharedPreferences prefs = ctx.getSharedPreferences(UpgradeManager.PREFS_NAME, 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(apk_download_attempts, 0);
		e.commit();
	}
	
	private void bumpApkDownloadAttempts()
	{
		Context ctx = Configuration.getActivityContext();
		SharedPreferences prefs = ctx.getSharedPreferences(UpgradeManager.PREFS_NAME, 0);
		SharedPreferences.Editor e = prefs.edit();
		// Read-modify-write of the stored counter; each call adds one to whatever is persisted,
		// starting from 0 when absent.
		e.putInt(apk_download_attempts, prefs.getInt(apk_download_attempts, 0) + 1 );
		e.commit();
	}
	
	private int getApkDownloadAttempts()
	{
		Context ctx = Configuration.getActivityContext();
		SharedPreferences prefs = ctx.getSharedPreferences(UpgradeManager.PREFS_NAME, 0);
		return prefs.getInt(apk_download_attempts, 0);
	}
	
	/**
	 * Treats "no stored upgrade" as complete. As a side effect, it clears the stored upgrade and
	 * its APK once the running version reaches or passes the target.
	 */
	private boolean isCurrentUpgradeComplete()
	{
		UpgradeItem u = getUpgradeItem();
		if (u == null)
			return true;
		
		// With target 3.0 and running 3.0 or 3.1 the comparator gives 0 or 1 and the upgrade is
		// cleared. An empty or non-numeric target gives -1, so such an upgrade is never treated as
		// complete here.
		if (currentVersionComparator(u.upgradeVersion) >= 0)
		{
			u.clear();
			return true;
		}
		
		return false;
	}

    /**
     * Removes the stored upgrade, its APK file and the cached item; a no-op when nothing is
     * stored.
     */
    public void clearUpgrade()
    {
        if (upgradeExists())
        {
        	getUpgradeItem().clear();
        }
    }

    /**
     * Tries the package installer first when the APK is marked downloaded and its file exists.
     * Otherwise, or if that throws, it falls back to the browser link. After launching either one,
     * it finishes both the host and the configured activity context.
     */
    public void performUpgrade(Activity host)
    {
    	//if our requested upgrade is already complete, clear it and move on
    	if (isCurrentUpgradeComplete())
    		return;

    	// decide how to upgrade;
    	UpgradeItem item = getUpgradeItem();
    	if (item != null)
    	{
        	// if apk is downloaded, just start the package installer
    		if (item.isApkDownloaded())
    		{
    			try
    			{
	    			Intent service = new Intent(Intent.ACTION_VIEW);
	    			File apkfile = new File(item.getApkDownloadPath(), item.getApkDownloadFileName());
	    			// The downloaded flag alone is not trusted; a missing file falls through to
	    			// the browser path.
	    			if (apkfile.exists())
	    			{
	    				service.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		                Context appctx = Configuration.getActivityContext();
		                appctx.startActivity(service);
		                try
		                {
		                  // The configured context is cast to Activity; if it is not one, the cast
		                  // fails after host has finished and the failure is only logged.
		                  host.finish();
		                  ((Activity)Configuration.getActivityContext()).finish();
		                  return;
		                }
		                catch (Exception e)
		                {
		                	Diagnostics.w(TAG, e);
		                	return;
		                }
	    			}	   			
    			}
    			catch (Exception e)
    			{
    				Diagnostics.e(TAG, e);
    			}
    		}
        	
    		// if no apk, use link to upgradepage
    		String upgradePage = item.getUpgradeLink();
    		// An empty link leaves nothing to launch, so the host activities stay open and only an
    		// error is logged.
    		if (upgradePage.length() > 0)
    		{
    			// upgradeViaBrowser reads the item field, which the getUpgradeItem call above has
    			// populated.
    			upgradeViaBrowser();
	            try 
	            {
	              host.finish();
	              ((Activity)Configuration.getActivityContext()).finish();
	            }
	            catch (Exception e)
	            {
	            	Diagnostics.w(TAG, e);
	            }
    		}
    		else
    		{
    			Diagnostics.e(TAG, "No upgrade to perform!");
    		}
    	}
    }
    
    /**
     * Opens the stored upgrade page with an ACTION_VIEW intent; does nothing when no item is
     * cached, and logs any launch failure.
     */
    private void upgradeViaBrowser()
    {
		try
		{
			if (item != null)
			{
				String upgradePage = item.getUpgradeLink();
				Intent browser = new Intent(Intent.ACTION_VIEW);
				browser.setData( Uri.parse(upgradePage) );
	            Context appctx = Configuration.getActivityContext();
	            appctx.startActivity(browser);
			}
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG, e);
		}    	
    }
    
    /**
     * Synchronized so the parser thread and the nag-triggered thread cannot write the same APK
     * file at once. Each run counts as one attempt whether it succeeds or not.
     */
    private synchronized void downloadApk()
    {
		try
		{
			if (!upgradeExists())
			{
				return;
			}
			
			// Counting before any network work means that early returns, non-200 responses and
			// exceptions all use up an attempt.
			bumpApkDownloadAttempts();
			
			UpgradeItem item = getUpgradeItem();
			String apkUrl = item.getUpgradeDownloadLink();
			Diagnostics.d(TAG, apkUrl);
			// An upgrade with only a browser link has no APK to fetch; the bumped attempt is left
			// in place.
			if (apkUrl.length() == 0)
			{
				return;
			}

			URL url = new URL(apkUrl);
			HttpURLConnection c = null;
			FileOutputStream fs = null;
			InputStream in = null;
            Diagnostics.v(TAG, "upgrade will be saved to " + item.getApkDownloadPath() + "/" + item.getApkDownloadFileName());
            
			File f = new File(item.getApkDownloadPath(), item.getApkDownloadFileName());
			// Any earlier partial file is removed so a failed download never leaves stale bytes
			// that look complete.
			if (f.exists())
			{
				f.delete();
			}
			c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setRequestProperty("Content-Type", "application/vnd.android.package-archive");
			c.connect();

			// Any status other than 200, redirects included, abandons this attempt without
			// creating the file.
			if (c.getResponseCode() != 200)
			{
				c.disconnect();
				return;
			}
			fs = new FileOutputStream(f);

			try 
	        {
				int bs = 8192;
				in = c.getInputStream();
				
				int len = bs;
				// read returns -1 at end of stream, which ends the loop; a 0-byte read writes
				// nothing and loops again.
				while (len != -1)
				{
					byte[] buffer = new byte[bs];
					len = in.read(buffer, 0, bs);
					if (len > 0)
						fs.write(buffer, 0, len);
				}
				
				// Reached only after the whole body was copied without an exception, so a partial
				// file is never marked downloaded.
				item.setDownloadedApk(true);
				resetApkDownloadAttempts();
	        }
			finally
	        {
	            // The file stream is closed before its size is logged so the logged length
	            // reflects the flushed file.
	            if (fs != null) 
	            {
	                fs.close();
	                Diagnostics.v(TAG, "saved apk size " + f.length());
	            }
	            if (in != null) 
	            {
	            	in.close();
	            }
	            c.disconnect();
	        }			
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG, e);
		}
		
    }
    
    /**
     * Field values of the single stored upgrade, mirrored to and from the manager's preferences;
     * as an inner class, clear can also reset the manager's cache.
     */
    public class UpgradeItem 
    {
		private String upgradeType = "";
		private String upgradeDownloadLink = "";
		private String upgradeLink = "";
		private String upgradeMessage = "";
		private String upgradeVersion = "";
		/**
		 * Persisted under its own key so a completed download survives restarts and performUpgrade
		 * can install it later.
		 */
		private boolean apkDownloaded = false;

		private static final String link = "link";
		private static final String download_link = "dlink";
		private static final String message = "message";
		private static final String version = "version";
		private static final String downloaded = "downloaded";

		/**
		 * Loads only when a type is stored; otherwise all fields keep their empty defaults.
		 */
		public UpgradeItem() 
		{
			if (upgradeExists())
				load();
		}
		
		public boolean isApkDownloaded()
		{
			return apkDownloaded;
		}
		
		/**
		 * Persists immediately so the flag is not lost if the process ends before the next save.
		 */
		public void setDownloadedApk(boolean apkFileIsDownloaded)
		{
			apkDownloaded = apkFileIsDownloaded;
			save();
		}

		public void load() 
		{
			Context ctx = Configuration.getActivityContext();
			SharedPreferences prefs = ctx.getSharedPreferences(UpgradeManager.PREFS_NAME, 0);
			// A missing type key loads as OPTIONAL. The constructor only loads when the stored
			// type is non-empty, though, so this default applies only to direct load calls.
			upgradeType = prefs.getString(type, "OPTIONAL");
			upgradeDownloadLink = prefs.getString(download_link, "");
			upgradeLink = prefs.getString(link, "");
			upgradeMessage = prefs.getString(message, "");
			upgradeVersion = prefs.getString(version, "");
			apkDownloaded = prefs.getBoolean(downloaded, false);
		}

		/**
		 * Blanks every stored field, including type, which makes upgradeExists false, and deletes
		 * the APK named from the in-memory version, which is still intact here.
		 */
		private void clear() 
		{
			Context ctx = Configuration.getActivityContext();
			SharedPreferences prefs = ctx.getSharedPreferences(UpgradeManager.PREFS_NAME, 0);
			SharedPreferences.Editor e = prefs.edit();
			e.putString(type, "");
			e.putString(download_link, "");
			e.putString(link, "");
			e.putString(message, "");
			e.putString(version, "");
			e.putBoolean(downloaded, false);
			e.commit();
			
			File f = new File(getApkDownloadPath(), getApkDownloadFileName());
			if (f.exists())
				f.delete();
			
			// Dropping the manager's cache forces the next getUpgradeItem to reload, which returns
			// null until a new upgrade is saved.
			UpgradeManager.this.item = null;
		}

		/**
		 * Overwrites all six keys in one synchronous commit.
		 */
		public void save() 
		{
			Diagnostics.w(TAG, "saving " + upgradeType + " upgrade with message:" + upgradeMessage);
			Context ctx = Configuration.getActivityContext();
			SharedPreferences prefs = ctx.getSharedPreferences(UpgradeManager.PREFS_NAME, 0);
			SharedPreferences.Editor e = prefs.edit();
			e.putString(type, upgradeType);
			e.putString(download_link, upgradeDownloadLink);
			e.putString(link, upgradeLink);
			e.putString(message, upgradeMessage);
			e.putString(version, upgradeVersion);
			e.putBoolean(downloaded, apkDownloaded);
			e.commit();
		}
    
		public String getApkDownloadPath()
		{
			return Configuration.getSDCardRoot() + Configuration.sdlocation();
		}
		
		public String getApkDownloadFileName()
		{
			// Version "3.2" gives upgrade_3.2.apk, so each target version has its own file name in
			// the download directory.
			return "upgrade_" + upgradeVersion + ".apk";
		}
		
		public boolean isOptionalUpgrade() 
		{
			return upgradeType.equals("OPTIONAL");
		}

		public boolean isRequiredUpgrade() 
		{
			return upgradeType.equals("REQUIRED");
		}

		/**
		 * An APK upgrade is one with a non-empty download link; isUpgradeNagTime blanks the link
		 * to turn it into a browser upgrade.
		 */
		public boolean isApkDownload() 
		{
			return (getUpgradeDownloadLink().length() > 0);
		}

		public String getUpgradeType() 
		{
			return (upgradeType == null) ? "" : upgradeType;
		}

		public String getUpgradeDownloadLink() 
		{
			return (upgradeDownloadLink == null) ? "" : upgradeDownloadLink;
		}

		public String getUpgradeLink() 
		{
			return (upgradeLink == null) ? "" : upgradeLink;
		}

		public String getUpgradeMessage() 
		{
			return (upgradeMessage == null) ? "" : upgradeMessage;
		}

		public String getUpgradeVersion() 
		{
			return (upgradeVersion == null) ? "" : upgradeVersion;
		}

		/**
		 * Compares the five string fields through their null-safe getters, ignoring apkDownloaded.
		 * The parser uses this to tell whether the fetched upgrade matches the cached one.
		 */
		@Override
		public boolean equals(Object item)
		{
			if (item instanceof UpgradeItem)
			{
				UpgradeItem u = (UpgradeItem)item;
				if (	u.getUpgradeDownloadLink().equals(getUpgradeDownloadLink()) &&
						u.getUpgradeLink().equals(getUpgradeLink()) &&
						u.getUpgradeMessage().equals(getUpgradeMessage()) &&
						u.getUpgradeType().equals(getUpgradeType()) &&
						u.getUpgradeVersion().equals(getUpgradeVersion()))
					return true;
			}
			return false;
		}
    }

    /**
     * Fetches the upgrade list over HTTP and parses it with ResponseHandler on whatever thread
     * runs it. The handler saves any matching upgrade and starts its download.
     */
    public class UpgradeRequest implements Runnable
    {
    	private static final String TAG_REQUEST = "mpp:UpgradeRequest";
    	/**
    	 * Handed to HttpRequest for progress reporting; null when started from checkForUpgrades.
    	 */
    	private ISupportProgress progress;

        public UpgradeRequest(ISupportProgress progress)
        {
        	this.progress = progress;
        }

        /**
         * Fetches the upgrade list and parses it in the background
         */
        public void run()
        {
        	String url = Configuration.getUpgradesFileUrl();
        	// Anything not starting with "http", including null, is treated as unconfigured, and
        	// the check time is not recorded.
        	if (url == null || !url.startsWith("http"))
        	{
        		Diagnostics.w(TAG_REQUEST, "upgrade url not configured");
        		return;
        	}
        	
        	//with this diagnostics level on, append a timestamp so the upgrade request isn't served from cache
        	if (Diagnostics.getInstance().isEnabled(4))
        	{
        		// Example: a list URL ending in list.xml becomes list.xml?1700000000000, and
        		// list.xml?a=1 becomes list.xml?a=1&1700000000000.
        		if (url.indexOf('?') == -1)
        			url += "?" + System.currentTimeMillis();
        		else
        			url += "&" + System.currentTimeMillis();
        	}
        	
            Diagnostics.i(TAG_REQUEST, "checking for upgrades @ " + url);
            UpgradeManager.this.setUpgradeCheckedTime();
            HttpRequest ps = new HttpRequest();
            ps.setProgress(progress);
            try
            {
	            // A positive result is taken as a response body in ps.data; other results skip
	            // parsing silently.
	            if (ps.doRequest(url, false, null) > 0)
	            {
	            	Diagnostics.v(TAG, "Upgrade response:");
					Diagnostics.v(TAG, new String(ps.data, "UTF8"));

		            InputStream stm = new ByteArrayInputStream(ps.data);
		    		SAXParserFactory spf = SAXParserFactory.newInstance();
		    		SAXParser sp = spf.newSAXParser();
		    		XMLReader xr = sp.getXMLReader();
		    		// the upgrade list needs no external entities
		    		try
		    		{
		    			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    		}
		    		catch (SAXException e)
		    		{
		    			// A parser that rejects these features is still used, with only a warning
		    			// logged.
		    			Diagnostics.w(TAG_REQUEST, e);
		    		}
		    		xr.setContentHandler(new ResponseHandler());
		    		xr.parse(new InputSource(stm));
		    		stm.close();
	            }
            }
            catch (Exception e)
            {
            	Diagnostics.e(TAG_REQUEST, e);
            }
        }

        /**
         * Streaming filter over the list. Platform and dist elements set flags that gate their
         * children, and the first upgradeItem that passes every check becomes the upgrade. done
         * then makes the handler ignore the rest of the document.
         */
        public class ResponseHandler extends DefaultHandler
        {
        	private static final String tagPlatform = "platform";
        	private static final String tagUpgradeList = "upgradeList";
        	private static final String tagUpgradeItem = "upgradeItem";
        	private static final String tagDist = "dist";

        	private static final String attName = "name";
        	private static final String attTablet = "tabletOnly";
        	private static final String attLang = "lang";
        	private static final String attMinVer = "minVersion";
        	private static final String attToVer = "toVersion";
        	private static final String attLevel = "level";
        	private static final String attLinkAtt = "upgradeLink";
        	private static final String attApkAtt = "upgradeApk";
        	private static final String attAccount = "accounts";

        	private static final String ANDROID = "android";
        	
        	/**
        	 * Both flags start true so items outside any platform or dist element are considered,
        	 * and each is reset to true when its element closes.
        	 */
        	private boolean isAndroidPlatform = true;
        	private boolean isCorrectDist = true;
        	private boolean done = false;
        	
        	/**
        	 * Collects the text content of the accepted upgradeItem, which becomes its message.
        	 */
        	private StringBuilder upgradeMessage = new StringBuilder();
        	/**
        	 * Stays null until an item passes every filter; endElement of upgradeList relies on
        	 * that to detect "no upgrade for me".
        	 */
        	UpgradeManager.UpgradeItem upgrade;
        	
            public void startElement(String uri, String name, String qName, Attributes atts)
            {
                if (done) return;

                if (name.equals(tagPlatform))
                {
                	String nameAtt = atts.getValue(attName);
                	// if a name is specified and it's not android, don't use this
                	if (nameAtt != null && nameAtt.equals(ANDROID) == false)
                	{
                		// A platform with no name attribute counts as Android.
                		isAndroidPlatform = false;
                	}
                	// if no name specified or it's android specified, use this unless another distribution matches
                	else
                	{
                		isAndroidPlatform = true;
                	}
                }
                else if (isAndroidPlatform)
                {
	                if (name.equals(tagDist))
	                {
	                	// A dist without a name matches every distribution; a named one must equal
	                	// the configured distribution or its contents are skipped.
	                	String nameAtt = atts.getValue(attName);
	                	// if no name specified, use this
	                	if (nameAtt != null)
	                		if (nameAtt.equals(Configuration.getDistribution()))
	                			; // use this
	                		else
	                			isCorrectDist = false;
	                }
	                else if (isCorrectDist)
	                {
		                if (name.equals(tagUpgradeItem))
		                {
		                	String lang = getSafeAtt(atts, attLang);
		                	String uTablet = getSafeAtt(atts, attTablet);
		                	// The running version must be at or above minVersion; for example,
		                	// minVersion 2.0 rejects a running 1.9.
		                	String uMinVer = getSafeAtt(atts, attMinVer);
		                	// The running version must be below toVersion. A missing toVersion
		                	// arrives as "", which the comparator turns into -1, so it passes.
		                	String uToVer = getSafeAtt(atts, attToVer);
		                	String accounts = getSafeAtt(atts, attAccount);

		                	//if the language doesn't match, we can't upgrade it
		                	if (lang.length() > 0 && !lang.equals(Configuration.getLanguage()))
		                		return;
		                	
		                	//if the upgrade is tablet only, and we're not running on a tablet
		                	//don't use this upgrade
		                	if (uTablet != null && uTablet.equals("true") && Configuration.isTabletLayout() == false)
		                		return;

		                	//if this version is before the required minVersion for the upgrade, don't use this upgrade
		                	if (uMinVer.length() > 0 && currentVersionComparator(uMinVer) < 0)
		                		return;
		                		
		                	//if this version is past the version for the upgrade, don't use this upgrade
		                	if (uToVer != null && currentVersionComparator(uToVer) >= 0)
		                		return;

		                	//if there are accounts, confirm the current account is in the accounts list
		                	if (accounts.length() > 0)
		                	{
		                		// Entries are compared whole and case-insensitively, so spaces
		                		// around commas stay part of an entry: with "a, b", a user named b
		                		// does not match.
		                		String[] accs = accounts.split(",");
		                		boolean found = false;
		                		for (String acc : accs)
		                		{
		                			if (acc.toLowerCase().equals(AppSettings.getInstance().getUser().toLowerCase()))
		                			{
		                				found = true;
		                				break;
		                			}
		                		}
		                		if (!found)
		                			return;
		                	}
		                	
		                	Diagnostics.i(TAG,  "valid upgrade found!");
		                	
		                	upgradeMessage = new StringBuilder();
		                	
		                	// A newly accepted item restarts the retry budget for its APK.
		                	UpgradeManager.this.resetApkDownloadAttempts();
		                	upgrade = new UpgradeItem();
		                	// The constructor may have loaded a true flag from the previously
		                	// stored upgrade, so it is reset before this item is saved.
		                	upgrade.apkDownloaded = false;
		                	
		                	// level is matched case-insensitively against REQUIRED; anything else,
		                	// including absence, makes the upgrade optional.
		                	String level = atts.getValue(attLevel);
		                	String link = atts.getValue(attLinkAtt);
		                	String apk = atts.getValue(attApkAtt);

		                	if (level != null && level.toUpperCase().equals("REQUIRED"))
		                		upgrade.upgradeType = "REQUIRED";
		                	else
		                		upgrade.upgradeType = "OPTIONAL";
		                	// The link attributes may be null here; the item's getters map null to
		                	// "".
		                	upgrade.upgradeDownloadLink = apk;
    	                	upgrade.upgradeLink = link;
    	                	upgrade.upgradeVersion = uToVer;
		                }
	                }
                }
            }
        
            private String getSafeAtt(Attributes atts, String att)
            {
            	String att_response = atts.getValue(att);
            	return (att_response == null) ? "" : att_response;
            }
            
            /**
             * Closing tags drive the outcome. The end of an accepted item saves it and downloads
             * its APK unless it equals the cached one, and closing platform or dist clears its
             * filter. An empty list clears any stored upgrade.
             */
            public void endElement(String uri, String name, String qName) throws SAXException 
            {
                if (done) return;

                //if we're at the end of an upgradeItem, we've got a valid upgrade
                //autodownload time
                if (name.equals(tagUpgradeItem) && upgrade != null)
                {
                	// This replaces whatever message the constructor loaded from preferences with
                	// the text gathered inside this item.
                	if (upgradeMessage != null)
                		upgrade.upgradeMessage = upgradeMessage.toString();

                	//if we've already selected this item for our upgrade, we don't want to force download of it again
                	//so just complete this request
                	if (UpgradeManager.this.item != null && UpgradeManager.this.item.equals(upgrade))
                	{
                		// Only the in-memory cache is compared, so if no item was loaded this
                		// session the fetched upgrade is treated as new and downloaded again.
                		Diagnostics.v(TAG, " not saving upgrade, same as we already have ");
                	}
                	else
                	{
                		//otherwise we've got something new, save it and start downloading the apk
                		UpgradeManager.this.item = upgrade;
                    	upgrade.save();
                		// Runs synchronously on the request thread, so parsing continues only
                		// after the download attempt finishes.
                		downloadApk();
                	}
                	// Later items, including better matches, are ignored once one is accepted.
                	done = true;
                }
                else if (name.equals(tagPlatform))
                {
                	isAndroidPlatform = true;
                }
                else if (name.equals(tagDist))
                {
                	isCorrectDist = true;
                }
                //if this was an upgradelist and we have no items in it, and we've got an existing
                //valid upgrade pending, clear it
                else if (name.equals(tagUpgradeList))
                {
                	// Because done returns early after an accepted item, this clearing runs only
                	// when no item matched.
                	if (upgrade == null)
                	{
	                    Diagnostics.i(TAG_REQUEST, "Upgrade check completed, no upgrades for me");
	                	if (UpgradeManager.upgradeExists())
	                	{
		        			UpgradeManager.this.getUpgradeItem().clear();
	                	}
                	}
                }
            }
        
            /**
             * Text seen before an item is accepted is dropped, and whitespace inside the item is
             * kept as part of the message.
             */
            public void characters(char[] ch, int start, int length)
            {
            	if (upgrade != null)
	                upgradeMessage.append(ch, start, length);
            }
        }
    }
}
