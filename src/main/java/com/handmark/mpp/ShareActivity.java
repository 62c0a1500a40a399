/*
 * Shows a list of share targets and sends the current story, or the app itself, through the one
 * the user taps. onCreate reads the story extras and builds ShareAdapter, which keeps only the
 * targets whose Configuration flags are on. A tap stores the item's action in mCurrentAction and
 * then does one of three things: it launches the intent from setIntent, it opens a login screen
 * whose result comes back through onActivityResult, or it shortens the URL first. Shortening runs
 * ShortenUrl on its own thread behind progress dialog 1, and onUrlReady uses mCurrentAction to
 * find the item again and build its intent with the short URL. A successful launch finishes this
 * activity.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.common.ShortenUrl;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.widget.BaseCustomListAdapter;

public class ShareActivity extends Activity  implements ShortenUrl.ShortenUrlListener {
	
	private static final String TAG = "mpp:ShareActivity";
	/**
	 * Platform line separator, used between the parts of the email body.
	 */
	private static final String NEW_LINE = System.getProperty("line.separator");
	/**
	 * Action code of the last tapped or logged-in item. onUrlReady relies on it to find the item
	 * again, because the worker thread hands back only the URL.
	 */
	private int mCurrentAction = -1;

	
	/**
	 * One row of the share list: icon and title for display, an action code that picks the branch
	 * in setIntent and CredentialsAreSet, and the intent built for it.
	 */
	class ShareItem {
		/**
		 * Action codes. setIntent switches on the literal values 0 to 5, so these numbers and its
		 * case labels must stay in step.
		 */
		public static final int EmailAction = 0;
		public static final int SMSAction = 1;
		public static final int TwitterAction = 2;
		public static final int FaceBookAction = 3;
		public static final int SystemAction = 4;
		public static final int DAction = 5;
	
		public int mIcon;		
		public String mTitle;
		public int mAction = -1;
		public String mDescr;
		public Intent mIntent;
		public boolean isEnabled = false;
		/**
		 * When true, a tap shortens the story URL before building the intent. It is set only for
		 * MMS and Twitter, and only when the app itself is not being shared.
		 */
		public boolean shortentUrl = false;
		public String mThumbUrl;
		
		public ShareItem(int icon, String title, int action) {
			this.mIcon = icon;
			this.mTitle = title;
			this.mAction = action;
			isEnabled = true;
		}
		
		public void setThumbUrl(String url) {
			mThumbUrl = url;
		}
	}
	
	/**
	 * List adapter over ShareItem rows. It reads the outer activity's mUrl and share_app while
	 * filling its list, so it must be built after onCreate has set both.
	 */
	class ShareAdapter extends BaseCustomListAdapter {
		
		private final Context mContext;
		
		public ShareAdapter(Context ctx) {
			mContext = ctx;
			updateAvailableItems();
		}
		
		/**
		 * Adds items in display order: Facebook, Delicious, email, MMS, Twitter, system chooser.
		 * MMS and the system chooser are gated by the same emailEnabled flag as email.
		 */
		private void updateAvailableItems()
		{
			Context ctx = getBaseContext();
			if (Configuration.faceBookEnabled())
			{
				ShareItem item = new ShareActivity.ShareItem(
						R.drawable.facebook, ctx.getText(R.string.share_facebook).toString(), ShareItem.FaceBookAction);
				// The Facebook intent is built here right away, and it is rebuilt on tap before
				// launch.
				setIntent(item, mContext);
				if (item.isEnabled)
					mItems.add(item);
			}

			// Delicious needs a URL of at least two characters. In app-sharing mode, mUrl already
			// holds the app URL at this point.
			if (Configuration.deliciousEnabled() && mUrl != null && mUrl.length() > 1 )
			{
				ShareItem item = new ShareActivity.ShareItem(
						R.drawable.delicious, ctx.getText(R.string.share_delicious).toString(), ShareItem.DAction);
				if (item.isEnabled)
					mItems.add(item);
			}

			if (Configuration.emailEnabled())
			{
				ShareItem item = new ShareActivity.ShareItem(
						R.drawable.mail, ctx.getText(R.string.share_email).toString(), ShareItem.EmailAction);
				if (item.isEnabled)
					mItems.add(item);
			}
			
			if (Configuration.emailEnabled())
			{
				ShareItem item = new ShareActivity.ShareItem(
						R.drawable.mms_icon, ctx.getText(R.string.share_mms).toString(), ShareItem.SMSAction);
				if (!share_app)
					item.shortentUrl = true;
				if (item.isEnabled)
					mItems.add(item);
			}

			if (Configuration.twitterEnabled())
			{
				ShareItem item = new ShareActivity.ShareItem(
						R.drawable.twitter, ctx.getText(R.string.share_twitter).toString(), ShareItem.TwitterAction);
				if(!share_app)
					item.shortentUrl = true;
				if (item.isEnabled)
					mItems.add(item);
			}
			
			if (Configuration.emailEnabled())
			{
				ShareItem item = new ShareActivity.ShareItem(
						R.drawable.ic_launcher_android, ctx.getText(R.string.share_other).toString(), ShareItem.SystemAction);
				if (item.isEnabled)
					mItems.add(item);
			}
		}
		
		/**
		 * Linear search that returns the first item with the given action. It returns null when
		 * that target is not in the list, for example when Configuration disabled it or the action
		 * is -1.
		 */
		public ShareActivity.ShareItem getItemByAction(int action)
		{
			ShareActivity.ShareItem item = null;
			for( int i = 0 ; i < mItems.size(); i++) {
				item = (ShareActivity.ShareItem)mItems.get( i );
				if( item.mAction == action ) {
					return item;
				}
			}
			return null;
		}
				
		/**
		 * There is a single row layout, so any convertView can be reused.
		 */
		public int getItemViewType(int position) {
			return 0;
		}
		
		public int getViewTypeCount() {
			return 1;
		}
		

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ShareItem item = (ShareItem) getItem(position);
			View view;
			
			// Recycled rows are reused as they are; the icon and title are always reset below, so
			// no stale content stays on screen.
			if (convertView != null) {
				view =  convertView;
			} else {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.share_item, null);						
			}
			ImageView iv = (ImageView)view.findViewById(R.id.app_icon);
			iv.setImageResource(item.mIcon);
			TextView tv = (TextView)view.findViewById(R.id.app_title);
			tv.setText(item.mTitle);
			
			return view;
		}
		
	};
	
	private ShareAdapter mAdapter;
	private String mAction;
	private String mTitle;
	private String mUrl;
	private String mThumbUrl;
	private boolean share_app = false;
	private boolean haveUrl = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The ShareAction extra is required here. The value share_app switches to sharing the app;
		// any other value shares the story.
		mAction = this.getIntent().getStringExtra("ShareAction");
		mTitle = this.getIntent().getStringExtra("StoryTitle");
		mThumbUrl = this.getIntent().getStringExtra("StoryThumbUrl");
		mUrl = this.getIntent().getStringExtra("StoryUrl");
		// haveUrl reflects only the StoryUrl extra; the app URL assigned below does not change it.
		if (mUrl != null && !mUrl.equals(""))
			haveUrl = true;
		setContentView(R.layout.share_story);

		TextView tView = (TextView)findViewById(R.id.dialog_title);
		if (mAction.equals("share_app"))
		{
			tView.setText(R.string.share_app);
			mUrl = getString(R.string.share_this_app_url);
			share_app = true;
		}
		else
			tView.setText(R.string.share_this_story);

		ListView vList = (ListView) findViewById(R.id.content);
		// Created only after mUrl and share_app are settled, because the adapter fixes its item
		// list in its constructor from those values.
		mAdapter = new ShareAdapter(this);
		vList.setAdapter(mAdapter);
		vList.setOnItemClickListener(myOnItemClickListener);
	}
	
	/**
	 * Shows progress dialog 1 and starts shortening mUrl on a new thread; the onUrlReady or
	 * onUrlFailed callback finishes the flow. It does nothing when there is no story URL.
	 */
	public void trimUrl() {
		if (haveUrl)
		{
			Diagnostics.d( TAG, "trimUrl" + mUrl );
			this.showDialog(1);
			ShortenUrl urlRequest = new ShortenUrl( mUrl );
			urlRequest.setUrlListener( this );
			Thread tUrl = new Thread( urlRequest );
			tUrl.start();
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id)
    {
    	// Every dialog id gets the same indeterminate, cancelable progress dialog; only id 1 is
    	// ever requested.
    	ProgressDialog dialog;
    	dialog = new ProgressDialog( this );
		dialog.setMessage(this.getResources().getString( R.string.share_shorten_url ) );
		dialog.setIndeterminate( true );
		dialog.setCancelable( true );
		return dialog;
    }
	
	AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Context ctx = getBaseContext();
			ShareItem item = (ShareItem) mAdapter.getItem(position);
			// Stored before any branching, so the login result and the URL callback can find this
			// item later.
			mCurrentAction = item.mAction;
			Diagnostics.d( TAG, "Current Action =" + mCurrentAction);
			if (item != null) {
				
				// The system chooser needs no credentials and never shortens the URL.
				if( item.mAction == ShareItem.SystemAction) {
					setIntent(item, ctx);
					startSystemChooser(ctx, item.mIntent);
				}
				else
				{
					if (CredentialsAreSet(item))
					{
						if (item.shortentUrl && haveUrl)
							trimUrl();
						else
						{
							setIntent(item, ctx);
        					startShareAction(ctx, item.mIntent);
						}
					}
					else
					{
					// else need connect intent
						Intent intent = null;
						// Facebook uses its own login screen; any other target without credentials
						// goes to LoginActivity. The action is passed along so the login screen
						// can return it in its result.
						if (mCurrentAction == ShareItem.FaceBookAction)
							intent = new Intent(ShareActivity.this, FBLoginActivity.class);
						else
							intent = new Intent(ShareActivity.this, LoginActivity.class);

						intent.putExtra("action", item.mAction);
						ShareActivity.this.startActivityForResult(intent, 1);
					}
				}
			} else {
				ShareActivity.this.finish();
			} 
		}
	};

	/**
	 * Twitter, Facebook and Delicious need a stored non-empty user or session. Email, MMS and the
	 * system chooser always pass.
	 */
	protected boolean CredentialsAreSet(ShareItem item)
	{
		AppSettings settings = AppSettings.getInstance();
		boolean valid = false;
		switch(item.mAction)
		{
		case ShareItem.TwitterAction:
			valid = !settings.getTwitterUser().equals("");
			break;
		case ShareItem.FaceBookAction:
			valid = !settings.getFBSession().equals("");
			break;
		case ShareItem.DAction:
			valid = !settings.getDUser().equals("");
			break;
		default:
			valid = true;
			break;
		}
		return valid;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Context ctx = getBaseContext();
		// A cancelled or failed login leaves the list open for another choice.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// The login screen must return the action extra. Without it the lookup uses -1, finds no
		// item, and nothing happens. requestCode is not checked.
		mCurrentAction = data.getIntExtra("action", -1);
		ShareItem item = mAdapter.getItemByAction(mCurrentAction);
		if (item != null) {
			if (item.shortentUrl && haveUrl)
				trimUrl();
			else
			{
				setIntent(item, ctx);
				startShareAction(ctx, item.mIntent);
			}
		}		
	}
	
	/**
	 * Wraps the intent in the platform chooser. It finishes only if the launch succeeded;
	 * otherwise it shows a failure toast and keeps the list open.
	 */
	public void startSystemChooser(Context ctx, Intent intent) {
		try {
			startActivity(Intent.createChooser(intent,
					getText(R.string.share_this_story)));
			finish();
		} catch (ActivityNotFoundException exc) {
			Toast.makeText(ctx,
					getText(R.string.share_this_story_failed),
					Toast.LENGTH_SHORT).show();
		}		
	}

	/**
	 * Finishes only when an activity accepted the intent. Otherwise it shows a toast and leaves
	 * the list open.
	 */
	public void startShareAction(Context ctx, Intent intent) {
		try {
			startActivity(intent);
			finish();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx,
					ctx.getText(R.string.share_this_story_failed),
					Toast.LENGTH_SHORT).show();
		}		
	}
	
	/**
	 * Builds item.mIntent from the current mTitle, mUrl and mThumbUrl for the item's action. mUrl
	 * is read at call time, so a call made after onUrlReady has replaced mUrl uses the shortened
	 * link.
	 */
	private void setIntent(ShareItem item, Context ctx) {
		Intent intent = null;
		String phoneNumber = Configuration.getPhoneNumber();
		String Body;
		String Title;

		// In app-sharing mode, every target gets the app email subject as its title.
		boolean shareApp = (mAction.equals( "share_app" ) );
		
		if (shareApp)
			Title = ctx.getString(R.string.share_this_app_email_subj);
		else
			Title = mTitle;
		
		switch (item.mAction) {
		//for email
		case 0:
			int shareTag = 
				shareApp ? R.string.share_this_app_email_tagline : R.string.share_this_story_email_tagline;
			// The tagline string is formatted with the configured phone number.
			String emailTagLine = String.format( ctx.getString( shareTag ), phoneNumber );
	        intent = new Intent( Intent.ACTION_SEND); 
	        if ( shareApp ) {
	        	intent.putExtra(android.content.Intent.EXTRA_TEXT, emailTagLine);
	        }
	        else
	        {
	        	// Story email body: prefix, title, URL and tagline, each separated by a blank
	        	// line.
	        	Body = ctx.getString( R.string.share_this_story_prefix ) + NEW_LINE + NEW_LINE + Title + NEW_LINE+ NEW_LINE + mUrl + NEW_LINE + NEW_LINE + emailTagLine;
				intent.putExtra( android.content.Intent.EXTRA_TEXT, Body);
	        }
		    intent.putExtra( android.content.Intent.EXTRA_SUBJECT, Title);
	        intent.setType( "message/rfc822"); 
			break;
		//For sms    
		case 1:
		{
			// A missing URL counts as empty.
			String smsUrl = (mUrl == null) ? "" : mUrl;
			// Keeps the SMS within 160 characters. The title is cut to 157 minus the URL length,
			// then " - " (3 characters) and the URL are appended. For a 20-character URL, len is
			// 137, so a 200-character title is cut to 137 and the message is 137 + 3 + 20 = 160.
			int len = 157 - smsUrl.length();
			String smsBody;
			if (Title.length() < len)
				smsBody = Title;
			else
				smsBody = Title.substring(0, len);
			smsBody += " - " + smsUrl;
			intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("sms_body", smsBody);
			intent.setType("vnd.android-dir/mms-sms");			
			break;
		}
		//For Twitter
		case 2:
		{
			// TwitterActivity reads the title and URL from these two extras to prefill the tweet.
			intent = new Intent(ShareActivity.this, TwitterActivity.class);
			intent.putExtra(android.content.Intent.EXTRA_TITLE, Title);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, mUrl);
			intent.setType("text/plain");
			break;
		}			
		//For Facebook
		case 3:
		{
			intent = new Intent(ShareActivity.this, FacebookActivity.class);
			intent.putExtra(android.content.Intent.EXTRA_TITLE, Title);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, mUrl);
			// Facebook also receives the story thumbnail URL.
			intent.putExtra("EXTRA_THUMB", mThumbUrl);			
			intent.setType("text/plain");
			break;
		}			
			
		//For System Intent
		case 4:
			intent = new Intent(Intent.ACTION_SEND);
			// Plain text for whichever app the user picks: the title, a space, then the URL.
			intent.putExtra(android.content.Intent.EXTRA_TEXT, Title + " " + mUrl);
		    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, Title);
		    intent.putExtra(android.content.Intent.EXTRA_TITLE, Title);
		    intent.setType("text/plain");
			break;
		//For Delicious Social Book Marking.
		case 5:
			intent = new Intent(ShareActivity.this, DeliciousActivity.class);
			intent.putExtra(android.content.Intent.EXTRA_TITLE, Title);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, mUrl);
			intent.setType("text/plain");
			break;
		}
		item.mIntent = intent;
	}

	/**
	 * Called from the ShortenUrl worker. mUrl is replaced first so that setIntent, posted to the
	 * UI thread, picks up the short link. The dialog is closed before the launch.
	 */
	public void onUrlReady( String url ) {
		mUrl = url;
		runOnUiThread(new Runnable() {
			public void run() {
				Context ctx = getBaseContext();
				ShareItem item = mAdapter.getItemByAction(mCurrentAction);
				setIntent(item, ShareActivity.this.getBaseContext());

				dismissDialog( 1 );
				startShareAction(ctx, item.mIntent);
			}
		});
	}

	public void onUrlFailed()
	{
		// On failure the dialog closes and a network-unavailable toast is posted to the UI thread.
		// The activity stays open, so the user can tap again.
		this.dismissDialog(1);
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ShareActivity.this, R.string.networkunavailable, Toast.LENGTH_LONG ).show();
			}
		});	
	}
}
