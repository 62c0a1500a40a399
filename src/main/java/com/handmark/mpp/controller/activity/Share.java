/*
 * Shows a list of share targets for a story, the app or a group of stories, and launches the
 * intent of the chosen target. onCreate reads the intent extras, picks the dialog title from
 * ShareAction and builds ShareAdapter, whose items depend on mShareAll and on Configuration flags.
 * A click either fills the item's intent through setIntent and launches it, asks the item to
 * configure credentials (onActivityResult picks up again after RESULT_OK), or shortens the URL on
 * a background thread and carries on in onUrlReady. mSelectedItem holds the chosen item across
 * these asynchronous steps.
 */
package com.handmark.mpp.controller.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportShare;
import com.handmark.mpp.common.ShortenUrl;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ShareItem;
import com.handmark.mpp.data.ShareManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseCustomListAdapter;

import java.util.ArrayList;

public class Share extends BaseActivityController implements ShortenUrl.ShortenUrlListener 
{
	private static final String TAG = "mpp:Share";
	
	/*
	 * Parameters passed into this screen
	 */
	private String mAction = "";	// indicates what is being shared (story, app, etc)
	private String mTitle = "";	// title of a storyet to share
	private String mBody = "";	// body of a storyet to share
	private String mBodyShort = "";	// (truncated / short) body of a storyet to share
	private String mUrl = "";	// url of storyet to share
	private String mThumbUrl = ""; // thumb nail URL of storyet to share
	
	/**
	 * Parallel lists used only in share-all mode: entry i of mUrlArray belongs to entry i of
	 * mTitleArray.
	 */
	private String[] mTitleArray = null;
	private String[] mUrlArray = null;
	
	private ShareAdapter mAdapter = null;
	
	/**
	 * Both flags are set in onCreate before the adapter exists, and both choose the subject and
	 * body text in setIntent.
	 */
	private boolean mShareApp = false;
	private boolean mShareAll = false;
	
	private boolean haveUrl = false;	// false if url not provided or empty string
	
	/**
	 * Set on every click and read later by onActivityResult and onUrlReady, which act on whatever
	 * item was picked last.
	 */
	private ISupportShare mSelectedItem = null;
	
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) 
	{		
		super.onCreate(activity, savedInstanceState);
		
		// Get all of passed in values
		mAction = getIntent().getStringExtra("ShareAction");
		mTitle = getIntent().getStringExtra("StoryTitle");
		mBody = getIntent().getStringExtra("StoryBody");
		mBodyShort = getIntent().getStringExtra("StoryBodyShort");
		mThumbUrl = getIntent().getStringExtra("StoryThumbUrl");
		mTitleArray = getIntent().getStringArrayExtra("StoryTitle_array");
		mUrlArray = getIntent().getStringArrayExtra("StoryUrl_array");
		
		mUrl = getIntent().getStringExtra("StoryUrl");			
		// haveUrl is taken from the StoryUrl extra before the share_app branch replaces mUrl, so
		// the app URL alone never makes haveUrl true and never triggers shortening.
		haveUrl = false;
		if (mUrl!=null) {
			if (!mUrl.equals(""))
				haveUrl = true;
		}
		
		TextView tView = (TextView) findViewById(R.id.dialog_title);
		if(mAction.equals("share_app"))
		{
			tView.setText(R.string.share_app);
			mUrl = getContext().getString(R.string.share_this_app_url);
			mShareApp = true;
		}
		else if(mAction.equals("share_all"))
		{
			// share_all takes effect only when both arrays were passed. Otherwise mShareAll stays
			// false, the title keeps its layout text and the normal target list is built.
			if(mTitleArray != null && mUrlArray != null)
			{
				tView.setText(R.string.share_all);
				mShareAll = true;
			}
		}
		else
		{
			tView.setText(R.string.share_this_story);
		}
		
		ListView vList = (ListView) findViewById(R.id.content);
		// The adapter reads mShareAll and mShareApp in its constructor, so it must be created
		// after the action branch above.
		mAdapter = new ShareAdapter(getContext());
		vList.setAdapter(mAdapter);
		vList.setOnItemClickListener(myOnItemClickListener);
		
		if(mShareAll)
		{
			// In share-all mode the adapter holds only the email item, so position 0 is that item.
			// It is launched through the chooser at once, and the screen finishes if an activity
			// is found.
			mSelectedItem = (ISupportShare) mAdapter.getItem(0);
			setIntent(mSelectedItem, getContext());
			startSystemChooser(mSelectedItem.getIntent(getContext()));
		}
	}

	AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// Action 4 (other) goes straight to the system chooser. Items with credentials either
			// shorten the URL first or launch at once. Items without credentials start their
			// setup, and the flow resumes in onActivityResult.
			mSelectedItem = (ISupportShare) mAdapter.getItem(position);
			
			if (mSelectedItem != null) 
			{
				if (mSelectedItem.getAction() == 4) 
				{
					setIntent(mSelectedItem, getContext());
					startSystemChooser(mSelectedItem.getIntent(getContext()));
				}
				else if (mSelectedItem.credentialsSet()) 
				{							
					if ((mSelectedItem.shortenUrl()) && haveUrl) 
					{
						trimUrl();
					} 
					else 
					{
						setIntent(mSelectedItem, getContext());
						startShareAction(mSelectedItem.getIntent(getContext()));
					}
				}
				else 
				{
					mSelectedItem.configureCredentials(getActivity());
				}
			} 
			else 
			{
				getActivity().finish();
			}
		}
	};
	
	/**
	 * Shows dialog id 1, built by onCreateDialog, then runs ShortenUrl on a new thread. The result
	 * comes back through onUrlReady or onUrlFailed, which close that dialog.
	 */
	protected void trimUrl()
	{
		if (haveUrl) 
		{
			Diagnostics.d(TAG, "trimUrl" + mUrl);
			getActivity().showDialog(1);
			ShortenUrl urlReq = new ShortenUrl(mUrl);
				urlReq.setUrlListener(this);
			Thread tUrl = new Thread(urlReq);
			tUrl.start();
		}
	}

	@Override
	public Dialog onCreateDialog(int id) 
	{
		// The same indeterminate progress dialog is returned for any id. Cancelling it only hides
		// it and does not stop the thread started in trimUrl.
		ProgressDialog dialog = new ProgressDialog(getContext());
		dialog.setMessage(getResources().getString(R.string.share_shorten_url));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Repeats the credentialed branch of the click handler once setup returns RESULT_OK. Any
		// other result leaves the list open so another target can be picked.
		if (resultCode == Activity.RESULT_OK) 
		{
			if (mSelectedItem != null) 
			{
				if ((mSelectedItem.shortenUrl()) && haveUrl) 
				{
					trimUrl();
				} 
				else 
				{
					setIntent(mSelectedItem, getContext());
					startShareAction(mSelectedItem.getIntent(getContext()));
				}
			}
		}
	}

	/*
	 * ShortenUrlListener methods
	 */
	public void onUrlReady(String shortUrl) 
	{
		// Runs on the ShortenUrl thread. mUrl is replaced before the UI-thread runnable calls
		// setIntent, so the rebuilt extras carry the short URL. The dialog is closed before the
		// share is launched.
		mUrl = shortUrl;				
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				//update intent to use new mUrl
				setIntent(mSelectedItem, getContext());

				getActivity().dismissDialog(1);
				
				startShareAction(mSelectedItem.getIntent(getContext()));
			}
		});
	}
	
	public void onUrlFailed() 
	{
		// FixMe: may need to verify the dialog is not already dismissed
		getActivity().dismissDialog(1);		
		// mUrl keeps the long URL and nothing is launched, so the list stays open after the toast.
		getActivity().runOnUiThread(Utils.getNetworkUnavailableToast(getContext()));
	}
	
	private void startSystemChooser(Intent intent)
	{
		try 
		{
			// The activity finishes only when an activity was found. On ActivityNotFoundException
			// a toast is shown and the list stays open.
			getActivity().startActivity(Intent.createChooser(intent, getContext().getText(R.string.share_this_story)));
			getActivity().finish();
		} 
		catch (ActivityNotFoundException ex) 
		{
			Toast.makeText(getContext(), getContext().getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startShareAction(Intent intent)
	{
		try 
		{
			// Same as startSystemChooser, but the item's intent is launched directly instead of
			// through a chooser.
			getActivity().startActivity(intent);
			getActivity().finish();
		} 
		catch (ActivityNotFoundException ex) 
		{
			Toast.makeText(getContext(), getContext().getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
		}
	}

	
	/**
	 * Update an intent for a share action with the appropriate extras.
	 * 
	 */
	private void setIntent(ISupportShare item, Context ctx) 
	{
		// The app and share-all subjects are fixed strings. Otherwise the passed story title is
		// used, and it may be null.
		String Title;
		if (mShareApp) {
			Title = ctx.getString(R.string.share_this_app_email_subj);
		} else if (mShareAll) {
			Title = ctx.getString(R.string.share_all_email_subj);
		} else {
			Title = mTitle;
		}
		
		Intent intent = item.getIntent(ctx);
		if (intent != null) 
		{

			// A local name/value pair, so every branch adds entries to one list and a single loop
			// at the end puts them on the intent.
			class Extra {
				public Extra(String name, String value) {
					this.name = name;
					this.value = value;
				}
				
				String name, value;
			};
			
			ArrayList<Extra> extras = new ArrayList<Extra>();
			
			
			switch (item.getAction()) 
			{
			// Facebook
			case 3:
				extras.add(new Extra("EXTRA_THUMB", mThumbUrl));
				if (mBody != null) extras.add(new Extra(Intent.EXTRA_SUBJECT, mBody));
				extras.add(new Extra(Intent.EXTRA_TITLE, Title));
				extras.add(new Extra(Intent.EXTRA_TEXT, mUrl));
				break;
				
			// MMS
			case 1:
				if (mBodyShort != null) 
				{
					// The URL is appended only when it fits: with a 20-character URL, a short body
					// of up to 136 characters becomes at most 136 + 3 + 20 = 159 characters. A
					// longer body is sent without the URL.
					if (mUrl != null && mBodyShort.length() < (157 - mUrl.length()) )
					{
						mBodyShort += ( " - " + mUrl);
					}
					extras.add(new Extra("sms_body", mBodyShort));
				} 
				else 
				{
					// With a 30-character URL, len is 127: a 200-character title is cut to 127
					// characters and then " - " plus the URL is added. With no URL, len is 157 and
					// only the title is sent.
					int len = 157 - ((mUrl != null) ? mUrl.length() : 0); 
					Title = (Title.length() < len) ? Title : Title.substring(0, len);
					String smsBody = (mUrl != null) ? Title + " - " + mUrl : Title;
					extras.add(new Extra("sms_body", smsBody));
				}
				break;
				
			// Twitter and Delicious
			case 2:
			case 5:
				if (mBodyShort != null) 
				{
					// The Twitter screen reads EXTRA_TITLE as the starting tweet text and
					// EXTRA_TEXT as the URL, so the short body is preferred as the text.
					extras.add(new Extra(Intent.EXTRA_TITLE, mBodyShort));
				} else {
					extras.add(new Extra(Intent.EXTRA_TITLE, Title));
				}
				extras.add(new Extra(Intent.EXTRA_TEXT, mUrl));
				break;
			// Other (system chooser)
			case 4:
				// For the chooser, EXTRA_TEXT holds the title and URL joined by one space.
				extras.add(new Extra(Intent.EXTRA_TEXT, Title + " " + mUrl));
				extras.add(new Extra(Intent.EXTRA_SUBJECT, Title));
				extras.add(new Extra(Intent.EXTRA_TITLE, Title));
				break;
				
			// for Email and any other action
			default:
				int shareTag;
				if (mShareApp) {
					shareTag = R.string.share_this_app_email_tagline; 
				} else {
					shareTag = R.string.share_this_story_email_tagline;
				}
				String emailTagLine = ctx.getString(shareTag);
				
				// Sharing the app sends only the tagline as the body. A story share builds a
				// subject and a body that ends with the tagline.
				if (mShareApp) {
					extras.add(new Extra(Intent.EXTRA_TEXT, emailTagLine));
				} else {
					String NEW_LINE = System.getProperty("line.separator");
					extras.add(new Extra(Intent.EXTRA_SUBJECT, Title));
					StringBuilder body = new StringBuilder();
					if (mBody != null) 
					{
						body.append(mBody);
					} 
					else 
					{
						body.append(ctx.getString(R.string.share_this_story_prefix)).append(NEW_LINE).append(NEW_LINE);
						if(mShareAll)
						{
							// Loops over mTitleArray's length, so mUrlArray must be at least as
							// long.
							for(int i = 0; i < mTitleArray.length; i++)
							{
								body.append(mTitleArray[i]).append(NEW_LINE).append(mUrlArray[i]).append(NEW_LINE).append(NEW_LINE);
							}
						}
						else
						{
							body.append(Title).append(NEW_LINE).append(NEW_LINE).append(mUrl);
						}	
					}
					body.append(NEW_LINE).append(NEW_LINE).append(emailTagLine);
					extras.add(new Extra(Intent.EXTRA_TEXT, body.toString()));
				}
				// This checks extras already on the intent, not the pending list. For a story
				// share both queued subjects are Title, so the later put leaves the same value.
				if (intent.getStringExtra(Intent.EXTRA_SUBJECT) == null) {
					extras.add(new Extra(Intent.EXTRA_SUBJECT, Title));
				}	
				break;
			}	
			
			// Extras are put in list order, so a later entry with the same name replaces an
			// earlier one.
			for (Extra extra : extras) {
				intent.putExtra(extra.name, extra.value);
			}
		}
	}
	
	
	class ShareAdapter extends BaseCustomListAdapter 
	{
		private final Context mContext;

		public ShareAdapter(Context ctx) 
		{
			mContext = ctx;

			updateAvailableItems();
		}
		
		/**
		 * Targets appear in this order: Facebook, Delicious, Email, MMS, Twitter, plug-in items
		 * from ShareManager, then Other. MMS needs email enabled and the telephony feature, and
		 * Other is also gated by emailEnabled. Share-all mode offers only email.
		 */
		private void updateAvailableItems()
		{
			
			if(!mShareAll)
			{
				if (Configuration.faceBookEnabled()) 
				{
					ShareItem item = new ShareItem(R.drawable.facebook, mContext.getText(R.string.share_facebook).toString(), 3, false);
					// Only the Facebook item gets its extras here. The other items are filled by
					// setIntent when clicked.
					setIntent(item, mContext);
					mItems.add(item);
				}
				
				if (Configuration.deliciousEnabled()) 
				{
					ShareItem item = new ShareItem(R.drawable.delicious, mContext.getText(R.string.share_delicious).toString(), 5, false);
					mItems.add(item);
				}
				
				if (Configuration.emailEnabled()) 
				{
					ShareItem item = new ShareItem(R.drawable.mail, mContext.getText(R.string.share_email).toString(), 0, false);
					mItems.add(item);
				}
				
				if (Configuration.emailEnabled() && Share.this.getContext().getPackageManager().hasSystemFeature("android.hardware.telephony")) 
				{
					// This is the only built-in item built with a true last argument, and only
					// when the app itself is not being shared.
					ShareItem item = new ShareItem(R.drawable.messages, mContext.getText(R.string.share_mms).toString(), 1, !mShareApp);
					mItems.add(item);
				}
	
				if (Configuration.twitterEnabled()) 
				{
					ShareItem item = new ShareItem(R.drawable.twitter, mContext.getText(R.string.share_twitter).toString(), 2, false);
					mItems.add(item);
				}
				
				// Add share items registered by plug-ins
				int count = ShareManager.getInstance().getShareItemsCount();
				for (int i = 0; i < count; i++) 
				{
					mItems.add(ShareManager.getInstance().getShareItemByIndex(i));
				}
				
				if (Configuration.emailEnabled()) 
				{
					ShareItem item = new ShareItem(R.drawable.other, mContext.getText(R.string.share_other).toString(), 4, false);
					mItems.add(item);
				}
			}
			else
			{
				ShareItem item = new ShareItem(R.drawable.mail, mContext.getText(R.string.share_email).toString(), 0, false);
				mItems.add(item);
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{

			ISupportShare item = (ISupportShare) getItem(position);

			View newView;
			if (convertView != null) 
			{
				newView = convertView;
			} 
			else 
			{
				newView = LayoutInflater.from(mContext).inflate(R.layout.share_item, null);
			}

			ImageView iv = (ImageView) newView.findViewById(R.id.app_icon);
			// The icon is applied from the resource id, then the drawable, then the bitmap, each
			// replacing the one before, so a bitmap wins when an item has several.
			if (item.getIconResourceId() > 0) 
			{
				iv.setImageResource(item.getIconResourceId());
			}

			Drawable d = item.getIconDrawable();
			if (d != null) 
			{
				iv.setImageDrawable(d);
			}

			Bitmap b = item.getIconBitmap();
			if (b != null) 
			{
				iv.setImageBitmap(b);
			}

			TextView tv = (TextView) newView.findViewById(R.id.app_title);
			tv.setText(item.getLabel());

			return newView;
		}
	}

}
