/*
 * Runs the splash screen that gets the account ready and then opens the content list. onCreate
 * applies any upgrade resets. onStart then sends the user to the terms screen, the login screen or
 * setupMppAccount. setupMppAccount either starts a new-user request on a background thread or
 * launches from cached data while RSS refreshes in the background. Request results come back
 * through MyHandler.onFinishedProgress, which runs new user (305), then RSS (300), then
 * launchHeadlines, and posts the connection error dialog when a request fails. mLaunchedAt,
 * bHeadlinesStarted and bBackKeyPressed decide whether ContentListActivity is started and how
 * often.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.c2dm.C2DMessaging;
import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppPushRegistration;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.widget.AdInterstitialView;

public class AccountSetup extends Activity
{
    private static final String TAG = "mpp:AccountSetup";

    /**
     * Built while the activity is constructed, so the runnables it posts (launch, catalog update,
     * error dialog) run on the UI thread's looper; it also receives the completion callbacks of
     * every server request started here.
     */
    private final MyHandler mHandler = new MyHandler();
    /**
     * Set once ContentListActivity has been started, so any later run of mLaunchHeadlines does
     * nothing.
     */
    private boolean bHeadlinesStarted = false;
    /**
     * Set by the back key, so a launch still pending from the splash delay does not open the
     * content list after the user has backed out.
     */
    private boolean bBackKeyPressed = false;

    /**
     * True only when onCreate detected an upgrade; createAccount combines it with
     * upgrade_reset_user to tell the new-user request whether to reset the user.
     */
    private boolean mUpgrading = false;

    /**
     * Zero until launchHeadlines has scheduled the launch; after that it holds the time in
     * milliseconds and later calls to launchHeadlines do nothing.
     */
    private long mLaunchedAt = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The contexts are handed to Configuration before any settings are read below.
        Configuration.setApplicationContext(this.getApplicationContext());
        Configuration.setActivityContext(this);
        
        Diagnostics.d(TAG, "onCreate");

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        

        setContentView(R.layout.main);       
        
        AppSettings settings = AppSettings.getInstance();

        if (settings.isUpgrade())
        {
            // detected an upgrade, clear various things
            mUpgrading = true;

            Diagnostics.d(TAG, "UPGRADE detected");

            // Each reset below is gated by its own flag, so an upgrade can clear any mix of rating
            // prompt, credentials and cached content.
            if(Configuration.upgradeResetPromptToRate())
            {
                settings.resetLaunchCount();
            }
            
            if(settings.upgrade_reset_user())
            {
                Diagnostics.d(TAG, "upgrade_reset_user detected");
                // With both user values empty, onStart may route to AuthActivity when registration
                // is enabled, and setupMppAccount takes the new-account path.
                settings.setAuthUser("");
                settings.setUser("");
                settings.setPassword("");
            }

            if(settings.upgrade_clear_cache())
            {
                Diagnostics.d(TAG, "upgrade_clear_cache detected");

                // Clearing terms acceptance, the push opt-in flag and the edition lets those
                // screens show again when they are enabled; the tokens, bookmarks and SD card
                // content are dropped as well.
                settings.resetTermsConditionsAccepted();                
                settings.resetPushOptinShown();
                settings.setRootToken("");
                Configuration.clearEdition();
                GroupDataCache.getInstance().clearTokens();
                GroupDataCache.getInstance().clearBookmarks();
                CacheFileTool.clearSDcard();
            }
        }
    }

    @Override
    protected void onStart()
    {
        Diagnostics.d(TAG, "onStart");

        // Paired with EventLog.endSession in onStop.
        EventLog.startSession(this);

        // Routing order: unaccepted terms come first, then login when registration is enabled and
        // no user or auth user is stored, and only otherwise account setup; a cancelled result
        // from either child ends this activity in onActivityResult.
        if(Configuration.termsConditionsLaunchEnabled() && !AppSettings.getInstance().getTermsConditionsAccepted())
        {
            Intent i = new Intent(this, SingleTaskActivity.class);
            i.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.TermsConditions");
            i.putExtra("LAYOUT_ID",R.layout.terms_conditions);
            startActivityForResult(i, 0);
        }
        else if(Configuration.userRegistrationEnabled()
                && AppSettings.getInstance().getUser().equals("")
                && AppSettings.getInstance().getAuthUser().equals(""))
        {
            Intent i = new Intent(this, AuthActivity.class);
            startActivityForResult(i, 0);
        }
        else
        {
            // onStart already runs on the UI thread, so runOnUiThread calls setupMppAccount right
            // away rather than queueing it.
            runOnUiThread( new Runnable()
            {
                public void run()
                {
                    setupMppAccount();
                }
            });
        }
        
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Diagnostics.d(TAG, "onStop");

        //stop handimation
        stopHandimation();

        EventLog.endSession(this);

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        //start handimation
        startHandimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a cancel is acted on; RESULT_OK from terms, login or edition selection leaves this
        // activity as it is.
        if (resultCode == RESULT_CANCELED)
        {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // The back key only records the flag here; the event still goes on to the default
            // handling.
            case KeyEvent.KEYCODE_BACK:
            {
                // set back key pressed
                bBackKeyPressed = true;
                break;
            }

        }
        return super.onKeyDown(keyCode, event);

    }
    
    /**
     * Id passed to showDialog by mFinishedProgressTask.
     */
    private static final int DIALOG_CONNECTION_ERROR = 106;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Activity-managed dialog: it is built once per id and cached, and any id other than
        // DIALOG_CONNECTION_ERROR yields null.
        Dialog dialog = null;
        LayoutInflater factory = LayoutInflater.from(this);

        switch (id)
        {
            case DIALOG_CONNECTION_ERROR:
            {
                View textEntryView = factory.inflate(R.layout.account_connection_error, null);
                dialog = new AlertDialog.Builder(AccountSetup.this).setTitle(R.string.no_connection).setIcon(android.R.drawable.ic_dialog_alert)
                        .setView(textEntryView).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                /* Exit application */
                                dialog.dismiss();
                            }
                        }).create();
                // Any dismissal, whether from the Exit button or otherwise, finishes the activity,
                // so a connection error always ends setup.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						AccountSetup.this.finish();
					}
				});
                break;
            }
        }
        return dialog;
    }

    /**
     * Chooses the setup path: no stored user means a new install, which goes to edition selection
     * or createAccount; a stored user launches from cache, or recreates the account when the cache
     * is empty.
     */
    protected void setupMppAccount()
    {
        // ensure CustomDataManager is initialized
        CustomDataManager.getInstance().initialize();

        // set up the user agent values and reset the session usage and ad counters
        Configuration.getUserAgent(); 
        // The session usage and interstitial counters are reset on every setup pass.
        MppServerBase.clearSessionUsage();
        AdInterstitialView.resetViewCounters();

        if (AppSettings.getInstance().getUser().equals(""))
        {
            // no user exists -- brand new install -- what edition?
            if(Configuration.supportsEditions() && !Configuration.isEditionSet())
            {
                Intent i = new Intent(this, SelectEditionActivity.class);
                i.putExtra("InitialSetup", true);
                
                startActivityForResult(i, 0);
            }
            else
            {
                Diagnostics.i(TAG, "User does not exist in shared preferences - creating account");
                createAccount(true);
            }
        }
        else
        {
            // The launch count is incremented only for existing users, not on a first install.
            AppSettings.getInstance().incrementLaunchCount();
            
            if (GroupDataCache.getInstance().isAvailable())
            {
                // cached data is available -- pull in latest RSS
                launchHeadlines(Configuration.splash_screen_wait());

                // now retrieve RSS in the background
                MppRSS mpp = new MppRSS(mHandler, false);
                Thread thread = new Thread(mpp);
                thread.start();
            }
            else
            {
                // cache file is not available (not expected) -- recreate the account
                Diagnostics.e(TAG, "GroupDataCache appears to be empty - re-creating account");
                createAccount(true);
            }
        }
    }

    /**
     * Resets the bookmarks to a single root folder (Id G000) and clears the root token, then
     * starts MppNewUser on a background thread with a 5000 ms connect timeout and 3 retries; the
     * result comes back as call 305 in MyHandler.
     */
    private void createAccount(boolean bClearSD)
    {
        Diagnostics.i(TAG, "createAccount");

        if (bClearSD)
        {
            // clear the content directory on the SD card
            CacheFileTool.clearSDcard();
        }

        // clear out in-memory data structures in case of a re-create
        ItemsDataCache.getInstance();
        GroupDataCache.getInstance().clearBookmarks();

        // perform 2nd half of re-create account (continued below on new thread)
        Bookmark rootFolder = new Bookmark();
        rootFolder.Label = "All Bookmarks";
        rootFolder.Id = "G000";
        GroupDataCache.getInstance().addBookmark(rootFolder);
        AppSettings.getInstance().setRootToken("");
        
        // True only during an upgrade whose settings ask for a user reset.
        boolean resetUser = mUpgrading && AppSettings.getInstance().upgrade_reset_user();
        
        MppNewUser mpp = new MppNewUser(mHandler, false, resetUser);
        mpp.setConnectTimeout(5000);
        mpp.setRetryCount(3);
        Thread thread = new Thread(mpp);
        thread.start();

    }

    /**
     * Push setup runs first. If the opt-in prompt is enabled and not yet shown, it opens the
     * opt-in screen and returns before scheduling and before setting mLaunchedAt, so a later call
     * can still launch. Otherwise, when alerts are on, an existing C2DM registration id is sent to
     * the server on a thread, or registration is requested with the sender id.
     */
    private void launchHeadlines(int delay)
    {
        if(mLaunchedAt <= 0)
        {
            if(Configuration.pushEnabled())
            {
                if(Configuration.pushPromptEnabled() && !AppSettings.getInstance().getPushOptinShown())
                {
                    Intent i = new Intent(this, SingleTaskActivity.class);
                    i.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.PushOptin");
                    i.putExtra("LAYOUT_ID",R.layout.push_optin);
                    startActivity(i);
                    return;
                }
                else if(AppSettings.getInstance().getPushAlertsEnabled())
                {
                	String registration = C2DMessaging.getRegistrationId(this);
                	if(registration != null && registration.length() > 0)
                	{
                		MppPushRegistration pushRegistration = new MppPushRegistration(registration, false);
                		Thread pushThread = new Thread(pushRegistration);
   	                    pushThread.start();                		
                	}
                	else
                    {
                      C2DMessaging.register(this, Configuration.pushSenderId());
                    }
                }
            }
            
            // The delay is in milliseconds, as postDelayed expects; 0 or a negative value posts
            // immediately.
            if(delay > 0)
            {
                mHandler.postDelayed(mLaunchHeadlines, delay);
            }
            else
            {
                mHandler.post(mLaunchHeadlines);
            }

            // Set after posting, so every later call skips the whole block, push handling
            // included.
            mLaunchedAt = System.currentTimeMillis();
        }
    }

    private final Runnable mLaunchHeadlines = new Runnable()
    {
        public void run()
        {
            Diagnostics.i(TAG, "mLaunchHeadlines.run()");
            // the app is now set up as per the saved version
            AppSettings.getInstance().updateSavedVersion();

            if (!bHeadlinesStarted && !bBackKeyPressed)
            {
                EventLog.trackEvent("launchapp");
                bHeadlinesStarted = true;
                Intent i = new Intent(AccountSetup.this, ContentListActivity.class);
                startActivity(i);
                // This activity finishes once the content list is started, so back from the
                // content list does not return to the splash screen.
                finish();
            }
        }
    };

    /**
     * Posted when an RSS completion finds the catalog expired; the MppBrowser request (3 retries,
     * 5000 ms timeout) completes as call 304, which is only logged.
     */
    private final Runnable mUpdateCatalog = new Runnable()
    {
        public void run()
        {
            // update catalog since it's expired
            Diagnostics.i(TAG, "mUpdateCatalog.run()");
            MppBrowser mpp = new MppBrowser(mHandler, true);
            mpp.setRetryCount(3);
            mpp.setConnectTimeout(5000);
            Thread thread = new Thread(mpp);
            thread.start();
        }
    };

    private void startHandimation()
    {
        ImageView img = (ImageView)findViewById(R.id.hand_layout);
        if (img != null)
        {
            img.setVisibility(View.VISIBLE);
            // The hand_layout drawable must be an AnimationDrawable or this cast throws;
            // setVisible(true, true) restarts the frames from the first one.
            AnimationDrawable frameAnimation = (AnimationDrawable)img.getDrawable();
            frameAnimation.setCallback(img);
            frameAnimation.setVisible(true, true);
        }
    }

    private void stopHandimation()
    {
        ImageView img = (ImageView)findViewById(R.id.hand_layout);
        if (img != null)
        {
            AnimationDrawable frameAnimation = (AnimationDrawable)img.getDrawable();
            frameAnimation.stop();
            // The callback is cleared so the drawable no longer points back at the image view.
            frameAnimation.setCallback(null);
        }
    }

    /**
     * Receives the completion of each request and dispatches on its call id: 300 for RSS, 304 for
     * the catalog browser and 305 for the new user.
     */
    private class MyHandler extends Handler implements ISupportProgress
    {
        /**
         * Holds the status code of the most recent completion.
         */
        public int mCompletionCode = 0;
        
        public void onStartProgress(MppServerBase response)
        {
        }

        public void onFinishedProgress(MppServerBase response, int status_code)
        {
            int callId = response.getCallId();
            mCompletionCode = status_code;

            // new user request failed -- show the connection error
            if (AccountSetup.this.mHandler.mCompletionCode != 200 && callId == 305)
            {
                post(mFinishedProgressTask);
            }

            switch (callId)
            {
                case 300:
                {
                    Diagnostics.i(TAG, "MppRSS complete");

                    if (AppSettings.getInstance().isCatalogExpired())
                    {
                        AccountSetup.this.mHandler.post(mUpdateCatalog);
                    }
                    
                    // RSS downloaded
                    if (GroupDataCache.getInstance().isAvailable())
                    {
                        launchHeadlines(0);
                    }
                    else if (status_code != 200 || response.isResponeError())
                    {
                        post(mFinishedProgressTask);
                    }
                    else
                    {
                        // first time through, get folders to display
                        requestFolders();
                    }
                    break;
                }
                case 304:
                {
                    Diagnostics.i(TAG, "MppBrowser complete");
                    break;
                }
                case 305:
                {
                    Diagnostics.i(TAG, "MppNewUser complete");
                    EventLog.trackEvent("newuser");
                    
                    // The user value is what the new-user request stored; an empty one is only
                    // logged and no further step follows.
                    if (!AppSettings.getInstance().getUser().equals(""))
                    {
                        // should be ready to pull RSS
                        requestFolders();
                    }
                    else
                        Diagnostics.e(TAG, "No user defined");
                    break;
                }
                default: 
                {
                    break;
                }
            }
        }

        public void onAccountError(MppServerBase response)
        {
        }

        @Override
        public void onCommandCompleted(ISupportSupercall command)
        {
        }

        @Override
        public void onCommandError(ISupportSupercall command)
        {
        }
        
    }

    /**
     * Fetches the user's RSS with the true flag and a 5000 ms connect timeout and no retry count
     * set; completion arrives as call 300.
     */
    private void requestFolders()
    {
        // pull the user RSS
        MppRSS mpp = new MppRSS(mHandler, true);
        mpp.setConnectTimeout(5000);
        
        Thread thread = new Thread(mpp);
        thread.start();
    }

    private final Runnable mFinishedProgressTask = new Runnable()
    {
        public void run()
        {
            try
            {
                // Runs on the UI thread through the handler; the dialog comes from onCreateDialog.
                showDialog(DIALOG_CONNECTION_ERROR);
            }
            catch(Exception e)
            {
                // failing to show the dialog is only logged
                Diagnostics.e(TAG, e);
            }
        }
    };
}
