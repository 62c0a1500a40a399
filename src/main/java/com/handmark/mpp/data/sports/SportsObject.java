package com.handmark.mpp.data.sports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Base of every parsed SportsML object. It holds the element id, the named properties
 * (sports-property elements and the attributes of metadata elements), the sports-content-code
 * entries, the name of a team or person, and the actions attached to the object.
 */
public class SportsObject
{
	private static final String attrId = "id";

	protected String mId = "";
	protected String mFullName = "";
	protected String mFirstName = "";
	protected String mLastName = "";
	protected HashMap<String, SportsProperty> mProperties = new HashMap<String, SportsProperty>();
	protected ArrayList<SportsContentCode> mContentCodes = null;

	/**
	 * Actions of an event, or the actions one player took part in. They are sorted by
	 * SortActions the first time they are read after a change.
	 */
	protected List<SportsAction> event_actions = new ArrayList<SportsAction>();
	protected boolean mEventsSorted = false;

	public SportsObject()
	{
	}

	public SportsObject(Attributes atts)
	{
		String id = atts.getValue(attrId);
		if (id != null)
			mId = id;
	}

	public String getID()
	{
		return mId;
	}

	public int getParticipantType()
	{
		return 0;
	}

	/**
	 * A property without a formal name is dropped. A later property of the same name replaces the
	 * earlier one.
	 */
	public void addProperty(SportsProperty prop)
	{
		if (prop.mformal_name != null)
			mProperties.put(prop.mformal_name, prop);
	}

	public void setProperty(String name, String value)
	{
		addProperty(new SportsProperty(name, value));
	}

	public SportsProperty getProperty(String name)
	{
		return mProperties.get(name);
	}

	/**
	 * Returns "" when the property is absent or was stored without a value.
	 */
	public String getPropertyValue(String name)
	{
		SportsProperty prop = mProperties.get(name);
		return (prop == null || prop.mvalue == null) ? "" : prop.mvalue;
	}

	/**
	 * Keeps every attribute of a metadata element as a property under its local name.
	 */
	public void parseMetadata(Attributes atts)
	{
		for (int i = 0; i < atts.getLength(); i++)
			setProperty(atts.getLocalName(i), atts.getValue(i));
	}

	/**
	 * Reads a name element: full, or else first and last joined by a space.
	 */
	public void parseName(Attributes atts)
	{
		String first = atts.getValue("first");
		String last = atts.getValue("last");
		String full = atts.getValue("full");
		if (first != null)
			mFirstName = first;
		if (last != null)
			mLastName = last;
		if (full != null && full.length() > 0)
			mFullName = full;
		else
			mFullName = (mFirstName + " " + mLastName).trim();
	}

	public String getFullName()
	{
		return mFullName;
	}

	public void parseSportsContentCode(Attributes atts)
	{
		if (mContentCodes == null)
			mContentCodes = new ArrayList<SportsContentCode>();
		mContentCodes.add(new SportsContentCode(atts));
	}

	/**
	 * Returns the first content code of the given code-type, or null.
	 */
	public SportsContentCode getContentCode(String type)
	{
		if (mContentCodes != null)
		{
			for (SportsContentCode code : mContentCodes)
			{
				if (type.equals(code.mType))
					return code;
			}
		}
		return null;
	}

	public int getEventActionsCount()
	{
		return event_actions.size();
	}

	public SportsAction getEventAction(int index)
	{
		if (!mEventsSorted)
			SortActions();
		return event_actions.get(index);
	}

	/**
	 * Keeps the order the actions arrived in. Sports that show the newest first override this.
	 */
	protected void SortActions()
	{
		mEventsSorted = true;
	}

	protected void addAction(SportsAction action)
	{
		event_actions.add(action);
		mEventsSorted = false;
	}
}
