package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.DeliciousItem;

/**
 * <div> Used to add a del.icio.us bookmark. </div>
 * 
 */
public class MppDelicious extends MppShare
{
	private static final String lTAG = "mpp:MppDelicious";

	/**
	 * Passed to the MppShare constructor by both constructors.
	 */
	private static final String SERVLET = "delicious?";

	// POST parameters
	private static final String DPW = "dpw";
	private static final String DUSER = "duser";
	private static final String TITLE = "title";
	private static final String URL = "url";
	private static final String DATE = "date";
	private static final String TAG = "tag";
	private static final String NOSHARE = "noshare";
	private static final String NOTES = "notes";
	private static final String NOREPLACE = "noreplace";
	private static final String VERIFY = "test";

	// inputs
	DeliciousItem dItem; //delicious item to be added
	private final boolean mVerify; //indicator to run a verify only
	private final String mUser;
	private final String mPassword;

	/**
	 * Constructor, sets {@link SERVLET} = "delicious?", and inits {@link dItem}.
	 * 
	 * @param progress Interface to status progress to. Can be null.
	 * @param item Delicious item to add.
	 */
	public MppDelicious(ISupportProgress progress, DeliciousItem item)
	{
		super(progress, SERVLET);
		dItem = item;
		mVerify = false;
		// Credentials are read from the saved settings at construction, so later changes to them
		// do not affect this request.
		mUser = AppSettings.getInstance().getDUser();
		mPassword = AppSettings.getInstance().getDPassword();
	}

	/**
	 * Constructor, sets {@link SERVLET} = "delicious?", and verify to true.
	 * 
	 * @param progress Interface to status progress to. Can be null.
	 * @param userName User name to check.
	 * @param password Password to check.
	 */
	public MppDelicious(ISupportProgress progress, String userName, String password)
	{
		super(progress, SERVLET);
		// The verify constructor leaves dItem null; ConstructPOST reads it only when not
		// verifying.
		mVerify = true;
		mUser = userName;
		mPassword = password;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#TAG()
	 */
	@Override
	protected String TAG()
	{
		return lTAG;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#getCallId()
	 */
	public int getCallId()
	{
		return 309;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#initialze_proxy()
	 */
	@Override
	protected void initialze_proxy() {}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#ConstructPOST()
	 */
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(super.ConstructPOST());

		// POST parameters
		addParam(strBuilder, DUSER, mUser);
		addParam(strBuilder, DPW, mPassword);
		if(mVerify)
		{
			// A verify request sends only the credentials and test=1, with no item fields.
			addParam(strBuilder, VERIFY, "1");
		}
		else
		{
			addParam(strBuilder, TITLE, dItem.title);
			addParam(strBuilder, URL, dItem.url);
			addParam(strBuilder, DATE, dItem.date);
			addParam(strBuilder, TAG, dItem.tag);
			// noshare is sent only when share is 1, and then with the value 1.
			if (dItem.share == 1)
			{
				addParam(strBuilder, NOSHARE, "" + dItem.share);
			}
			addParam(strBuilder, NOTES, dItem.note );
			// noreplace is always 1 when adding an item.
			addParam(strBuilder, NOREPLACE, "1");
		}

		return strBuilder.toString();
	}
	
}
