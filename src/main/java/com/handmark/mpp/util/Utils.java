/*
 * Static helpers shared across the app: date parsing, readable date, time and period text,
 * tolerant number parsing, locale and pixel conversion, drawable lookup by name through reflection
 * over R.drawable, and launchers that start mail, share, help, web and store screens through
 * intents. The parsers fall back to 0 or to MinimumDate (epoch 0) instead of throwing, and callers
 * such as formatDateLong and getAgeFromDOB treat a time of 0 as "no date". Subject icons come from
 * resolving a bookmark or feed id through GroupDataCache to a subject id, with feed labels mapped
 * through two parallel resource arrays that load on first use. The share launchers build the same
 * GenericDialog intent through shareIntent and differ only in the action string and extras.
 */
package com.handmark.mpp.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.HelpActivity;
import com.handmark.mpp.ShareActivity;
import com.handmark.mpp.SimpleWebActivity;
import com.handmark.mpp.common.Base64;
import com.handmark.mpp.crypto.RSAEngine;
import com.handmark.mpp.crypto.RSAKeyParameters;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils
{
	private static final String TAG = "Utils";
	private static final String DOT = ".";
	
	/**
	 * Intent extra keys put on the share intents built here; ShareAllItems appends "_array" to the
	 * title and URL keys for its list form.
	 */
	public static final String STORYURL = "StoryUrl";
	public static final String STORYTHUMBURL = "StoryThumbUrl";
	public static final String STORYTITLE = "StoryTitle";
	public static final String SHARE_ACTION = "ShareAction";
	public static final String AND = "&";
	public static final String EQUALS = "=";
	
	/**
	 * Sentinel for "no date": every date parser here returns it on empty or unreadable input, and
	 * callers test getTime() == 0 to spot it.
	 */
	public static final Date MinimumDate = new Date(0);
	public static final Date MaximumDate = new Date(9999, 12, 31, 23, 59);

	/**
	 * Extra keys for the help and web screens: the title's string resource id and the page URL.
	 */
	private static final String DIALOGTITLEID = "DialogTitleId";
	private static final String WEBVIEWURL = "WebViewUrl";
	
	/**
	 * gFormatTS reads a date and time with an RFC 822 zone offset such as +0100, gFormatDateTime
	 * reads a space-separated date and time, and gFormatDate reads a bare date; the parsers send
	 * 10-character input to gFormatDate.
	 */
	private static final SimpleDateFormat gFormatTS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static final SimpleDateFormat gFormatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat gFormatDate = new SimpleDateFormat("yyyy-MM-dd");

	
	/**
	 * Lowercases the code, sets it as the locale of the resources' Configuration and applies it
	 * with updateConfiguration, so later string lookups through these Resources use that language.
	 */
	public static void ChangeLocale(Context ctx, String language_code)
	{
		Resources res = ctx.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(language_code.toLowerCase());
		res.updateConfiguration(conf, dm);
	}

	/**
	 * Reads the locale currently set on the resources, such as the one ChangeLocale applied.
	 */
	public static Locale getLocale(Context ctx)
	{
		Resources res = ctx.getResources();
		Configuration conf = res.getConfiguration();
		return conf.locale;
	}
	
	/**
	 * Keeps only the major.minor part as a float: "2.1.3" finds dots at 1 and 3 and parses "2.1",
	 * "2.1" is parsed whole as 2.1, and a string with no dot yields 0.0; an unreadable prefix also
	 * yields 0 through ParseFloat.
	 */
	public static float getVersionFromString(String ver)
	{
		float version = 0.0f;
		
		int idx = ver.indexOf(DOT);
		if(idx != -1)
		{
			idx = ver.indexOf(DOT, idx+1);
			// only "major.minor" without a further part
			if(idx == -1)
				idx = ver.length();
			version = ParseFloat(ver.substring(0, idx));
		}
		
		return version;
	}
	
	/**
	 * Formats the current total offset from UTC, zone plus daylight saving, as signed hours in
	 * three places and minutes in two. For +5:30 this is 19800000 ms, 19800 s, 330 min, 5 h with
	 * 30 left over, giving "00530"; for -3:30 it is -210 min, -3 h with -30 left over, giving
	 * "-0330".
	 */
	public static String getTimezoneOffset()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		// tot offset in millisec
		int seconds = offset / 1000;
		int tot_minutes = seconds / 60;
		int tot_hours = tot_minutes / 60;
		int rem_minutes = tot_minutes - tot_hours*60;
		
		// Math.abs keeps the sign on the hour field only, because integer division leaves the
		// remainder with the same sign as the offset.
		String tz_offset = String.format("%03d%02d", tot_hours, Math.abs(rem_minutes));
		
		return tz_offset;
	}

	/**
	 * True only when the configuration property mpp-nocurrency is exactly the string "true".
	 */
	public static boolean isCurrencyNotSupported()
	{
		return com.handmark.mpp.data.Configuration.getProperty("mpp-nocurrency").equals("true");
	}
	
	public static boolean isToday(Date dt)
	{
		return isSameDay(new Date(), dt);
	}
	
	/**
	 * True when dt falls on an earlier calendar day than now in the default time zone: either an
	 * earlier year, or the same year with a smaller day-of-year. Today and future dates give
	 * false.
	 */
	public static boolean isDayPast(Date dt)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int day1 = cal.get(Calendar.DAY_OF_YEAR);
		int year1 = cal.get(Calendar.YEAR);
		
		cal.setTime(dt);
		int day2 = cal.get(Calendar.DAY_OF_YEAR);
		int year2 = cal.get(Calendar.YEAR);
		
		if(year1 > year2)
			return true;
		if(year1 == year2)
		{
			if(day2 < day1)
				return true;
		}
		return false;
	}
	
	/**
	 * Two dates count as the same day when the day-of-year from Calendar matches and
	 * Date.getYear() matches; both are read in the default time zone.
	 */
	public static boolean isSameDay(Date dt1, Date dt2)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt1);
		int day1 = cal.get(Calendar.DAY_OF_YEAR);
		cal.setTime(dt2);
		int day2 = cal.get(Calendar.DAY_OF_YEAR);
		
		return ((day1 == day2) && (dt1.getYear() == dt2.getYear()));
	}
	
	/**
	 * Two dates count as the same month when the Calendar month matches and Date.getYear()
	 * matches; isThisMonth calls this with now.
	 */
	public static boolean isSameMonth(Date dt1, Date dt2)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt1);
		int month1 = cal.get(Calendar.MONTH);
		cal.setTime(dt2);
		int month2 = cal.get(Calendar.MONTH);
		
		return ((month1 == month2) && (dt1.getYear() == dt2.getYear()));
	}
	
	/**
	 * Appends "&key=value" with only the value URL-encoded, so the builder must already hold the
	 * start of a query; getMoreApps calls it after the store URL. The one-argument
	 * URLEncoder.encode uses the platform default charset.
	 */
	public static void addParam(StringBuilder sb, String key, String value)
	{
		sb.append("&");
		sb.append(key);
		sb.append("=");
		sb.append(URLEncoder.encode(value));
	}
	
	/**
	 * Runs the key's bytes through RSAEngine, initialized with public-key parameters built from a
	 * fixed modulus and exponent 17, and Base64-encodes the output block into the returned string.
	 * Any exception is logged and null is returned; getMoreApps sends the result as enc_phn.
	 */
	public static String hashUnique(String uniqueKey)
	{
		BigInteger PUBMODULUS = new BigInteger("93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997");
		BigInteger PUBEXPONENT = new BigInteger("17");
		String hash = null;

		try
		{
			RSAKeyParameters params = new RSAKeyParameters(false, PUBMODULUS, PUBEXPONENT);
			RSAEngine engine = new RSAEngine();
			engine.init(params);
			// getBytes uses the platform default charset, so for non-ASCII input the block depends
			// on the device's encoding.
			byte [] block = uniqueKey.getBytes();
			byte [] outBlock = engine.processBlock(block, 0, block.length);
			hash = new String(Base64.encode(outBlock));
		}
		catch(Exception e)
		{
			Diagnostics.e(TAG, e);
		}

		return hash;
	}
	
	/**
	 * Builds a 12-hour clock time followed by the AM/PM resource string and the default zone's
	 * short name; for example 13:05 gives hour 1 and "1:05", then the PM text and the zone.
	 */
	public static String formatTime(Context context, Date dt)
	{
		Resources res = context.getResources();
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		
		int am_pm = cal.get(Calendar.AM_PM);
		
		int dst = cal.get(Calendar.DST_OFFSET);
		int hour = cal.get(Calendar.HOUR);
		int minute = cal.get(Calendar.MINUTE);
		
		// Calendar.HOUR is 0 at noon and at midnight, and the clock shows those as 12.
		if(hour == 0)
			hour = 12;
		
		String strAMPM;
		
		if(am_pm == Calendar.AM)
			strAMPM=res.getString(R.string.am);
		else
			strAMPM = res.getString(R.string.pm);
		
		// Takes the daylight-saving short name when the date's DST offset is positive, so a winter
		// date and a summer date in the same zone show different names.
		String sTZ = TimeZone.getDefault().getDisplayName(
				dst > 0, TimeZone.SHORT);
		
		return String.format("%d:%02d", hour, minute) + " " + strAMPM + " " + sTZ;
	}
	
	/**
	 * Gives "<weekday abbreviation> <month name> <day>, <year>" built from localized resources;
	 * epoch 0 (MinimumDate) gives an empty string.
	 */
	public static String formatDateLong(Context context, Date dt)
	{
		String s;
		if(dt.getTime() == 0)
			s = "";
		else
		{
			String dow = "", month = "";
			Resources res = context.getResources();
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);
			switch(cal.get(Calendar.DAY_OF_WEEK))
			{
				case Calendar.SUNDAY: dow = res.getString(R.string.sunday_abbr); break;
				case Calendar.MONDAY: dow = res.getString(R.string.monday_abbr); break;
				case Calendar.TUESDAY: dow = res.getString(R.string.tuesday_abbr); break;
				case Calendar.WEDNESDAY: dow = res.getString(R.string.wednesday_abbr); break;
				case Calendar.THURSDAY: dow = res.getString(R.string.thursday_abbr); break;
				case Calendar.FRIDAY: dow = res.getString(R.string.friday_abbr); break;
				case Calendar.SATURDAY: dow = res.getString(R.string.saturday_abbr); break;
			}
			switch(cal.get(Calendar.MONTH))
			{
			 	case Calendar.JANUARY: month = res.getString(R.string.january); break;
			 	case Calendar.FEBRUARY: month = res.getString(R.string.february); break;
			 	case Calendar.MARCH: month = res.getString(R.string.march); break;
			 	case Calendar.APRIL: month = res.getString(R.string.april); break;
			 	case Calendar.MAY: month = res.getString(R.string.may); break;
			 	case Calendar.JUNE: month = res.getString(R.string.june); break;
			 	case Calendar.JULY: month = res.getString(R.string.july); break;
			 	case Calendar.AUGUST: month = res.getString(R.string.august); break;
			 	case Calendar.SEPTEMBER: month = res.getString(R.string.september); break;
			 	case Calendar.OCTOBER: month = res.getString(R.string.october); break;
			 	case Calendar.NOVEMBER: month = res.getString(R.string.november); break;
			 	case Calendar.DECEMBER: month = res.getString(R.string.december); break;
			}
			
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int year = cal.get(Calendar.YEAR);
			
			s = dow + " " + month + " " + day + ", " + year; 
		}
		return s;
	}
	
	/**
	 * Same parts as formatDateLong without the year, "<weekday abbreviation> <month name> <day>";
	 * unlike formatDateLong it does not turn epoch 0 into an empty string.
	 */
	public static String formatDateSeparator(Context context, Date dt)
	{
		String month = "", dow = "";
		Resources res = context.getResources();
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		switch(cal.get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY: dow = res.getString(R.string.sunday_abbr); break;
			case Calendar.MONDAY: dow = res.getString(R.string.monday_abbr); break;
			case Calendar.TUESDAY: dow = res.getString(R.string.tuesday_abbr); break;
			case Calendar.WEDNESDAY: dow = res.getString(R.string.wednesday_abbr); break;
			case Calendar.THURSDAY: dow = res.getString(R.string.thursday_abbr); break;
			case Calendar.FRIDAY: dow = res.getString(R.string.friday_abbr); break;
			case Calendar.SATURDAY: dow = res.getString(R.string.saturday_abbr); break;
		}
		switch(cal.get(Calendar.MONTH))
		{
		 	case Calendar.JANUARY: month = res.getString(R.string.january); break;
		 	case Calendar.FEBRUARY: month = res.getString(R.string.february); break;
		 	case Calendar.MARCH: month = res.getString(R.string.march); break;
		 	case Calendar.APRIL: month = res.getString(R.string.april); break;
		 	case Calendar.MAY: month = res.getString(R.string.may); break;
		 	case Calendar.JUNE: month = res.getString(R.string.june); break;
		 	case Calendar.JULY: month = res.getString(R.string.july); break;
		 	case Calendar.AUGUST: month = res.getString(R.string.august); break;
		 	case Calendar.SEPTEMBER: month = res.getString(R.string.september); break;
		 	case Calendar.OCTOBER: month = res.getString(R.string.october); break;
		 	case Calendar.NOVEMBER: month = res.getString(R.string.november); break;
		 	case Calendar.DECEMBER: month = res.getString(R.string.december); break;
		}
		
		int day = cal.get(Calendar.DAY_OF_MONTH);
			
	    return dow + " " + month + " " + day; 
	}
	
	/**
	 * Gives "<month name> <year>" for grouping by month.
	 */
	public static String formatDateSeparatorByMonth(Context context, Date dt)
	{
		String month = "";
		Resources res = context.getResources();
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		switch(cal.get(Calendar.MONTH))
		{
		 	case Calendar.JANUARY: month = res.getString(R.string.january); break;
		 	case Calendar.FEBRUARY: month = res.getString(R.string.february); break;
		 	case Calendar.MARCH: month = res.getString(R.string.march); break;
		 	case Calendar.APRIL: month = res.getString(R.string.april); break;
		 	case Calendar.MAY: month = res.getString(R.string.may); break;
		 	case Calendar.JUNE: month = res.getString(R.string.june); break;
		 	case Calendar.JULY: month = res.getString(R.string.july); break;
		 	case Calendar.AUGUST: month = res.getString(R.string.august); break;
		 	case Calendar.SEPTEMBER: month = res.getString(R.string.september); break;
		 	case Calendar.OCTOBER: month = res.getString(R.string.october); break;
		 	case Calendar.NOVEMBER: month = res.getString(R.string.november); break;
		 	case Calendar.DECEMBER: month = res.getString(R.string.december); break;
		}
		
		int year = cal.get(Calendar.YEAR);
			
	    return month + " " + year; 
	}

	/**
	 * Converts the gap to whole minutes, then moves to larger units inside the else-if conditions:
	 * each diff /= 60, /= 24 and /= 7 runs only after every earlier branch has failed, so diff is
	 * in hours, then days, then weeks. For example, 150 minutes is not under 60, becomes 2 hours
	 * and uses hourago_fmt, while 119 minutes becomes 1 hour and uses hourago.
	 */
	public static String formatTimeSince(Context context, long now, long date)
	{
		long diff = (now - date) / 1000 / 60;
		
		String strFormat;
		String strTS;
		Resources res = context.getResources();
		// A gap of one minute or less reads as the single-minute text, and so does any negative
		// gap from a future date.
		if(diff <= 1)
		{
			strTS = res.getString(R.string.minuteago);
		}
		else if(diff < 60)
		{
			strFormat = res.getString(R.string.minuteago_fmt);
			strTS = String.format(strFormat, diff);
		}
		else if((diff/=60) <= 1)
		{
			strTS = res.getString(R.string.hourago);
		}
		else if(diff < 24)
		{
			strFormat = res.getString(R.string.hourago_fmt);
			strTS = String.format(strFormat, diff);
		}
		else if((diff/=24) <= 1)
		{
			strTS = res.getString(R.string.dayago);
		}
		else if(diff < 7)
		{
			strFormat = res.getString(R.string.dayago_fmt);
			strTS = String.format(strFormat, diff);
		}
		else if((diff/=7) <= 1)
		{
			strTS = res.getString(R.string.weekago);
		}
		else 
		{
			strFormat = res.getString(R.string.weekago_fmt);
			strTS = String.format(strFormat, diff);
		}
		
		return strTS;
	}
	
	/**
	 * Appends an ordinal suffix and a space to the period text, then adds the quarter word only
	 * when totalPeriods is 4. "2" with 4 gives "2" + nd + " " + quarter; 11 and 12 take the
	 * default th suffix.
	 */
	public static String formatPeriodLong(Context context, String period, int totalPeriods) {
		StringBuilder sb = new StringBuilder();
		sb.append(period);
		int per = 1;
		try {
			per = Integer.parseInt(period);
		} catch (Exception ex) {
			Diagnostics.e(TAG, "time-remaining not in numeric format");
		}
		
		switch (per) {
		case 1:
			sb.append(context.getResources().getString(R.string.st)).append(" ");
			break;
		case 2:
			sb.append(context.getResources().getString(R.string.nd)).append(" ");
			break;
		case 3:
			sb.append(context.getResources().getString(R.string.rd)).append(" ");
			break;
		default:
			sb.append(context.getResources().getString(R.string.th)).append(" ");
			break;			
		}
		
		switch (totalPeriods) {
		case 4:
			sb.append(context.getResources().getString(R.string.quarter));
			break;
		}
		return sb.toString();
	}
	
	/**
	 * The result is truncated toward zero: 10 dips at density 1.5 give 15, and 3 dips at 1.33 give
	 * 3.
	 */
	public static int getPixels(Context context, int dips)
	{
		float density = context.getResources().getDisplayMetrics().density;
		return (int)(dips * density);
	}

	/**
	 * Renders the HTML with Html.fromHtml and keeps only the characters, so tags are dropped and
	 * entities such as &amp; become their characters.
	 */
	public static String ParseHTML(String htmlText)
	{
		Spanned spanned = Html.fromHtml(htmlText);
		return spanned.toString();
	}

	/**
	 * Null and empty input give 0 without an exception; text that Integer.parseInt rejects,
	 * including values outside the int range, is logged as a warning and also gives 0.
	 */
	public static int ParseInteger(String s)
	{
		int val = 0; 

		try 
		{
			if(s != null && s.equals("") == false)
				val = Integer.parseInt(s);
		}
		catch (NumberFormatException e) 
		{
			Diagnostics.w(TAG, e);
		}

		return val;
	}

	/**
	 * Works like ParseInteger(String), but null, empty and unreadable input return defaultValue.
	 */
	public static int ParseInteger(String s, int defaultValue)
	{
		int val = defaultValue; 

		try 
		{
			if(s != null && s.equals("") == false)
				val = Integer.parseInt(s);
		}
		catch (NumberFormatException e) 
		{
			Diagnostics.w(TAG, e);
		}

		return val;
	}
	
	/**
	 * Same rules as ParseInteger over the long range; failures give 0.
	 */
	public static long ParseLong(String s)
	{
		long val = 0; 

		try 
		{
			if(s != null && s.equals("") == false)
				val = Long.parseLong(s);
		}
		catch (NumberFormatException e) 
		{
			Diagnostics.w(TAG, e);
		}

		return val;
	}
	
	/**
	 * Same rules as ParseInteger; failures give 0f.
	 */
	public static float ParseFloat(String s)
	{
		float val = 0; 

		try 
		{
			if(s != null && s.equals("") == false)
				val = Float.parseFloat(s);
		}
		catch (NumberFormatException e) 
		{
			Diagnostics.w(TAG, e);
		}

		return val;
	}
	
	/**
	 * Input of exactly 10 characters is read as a bare date with gFormatDate; any other length
	 * must match gFormatTS with a zone offset. Parse errors and runtime errors are logged and
	 * MinimumDate is returned, which getAgeFromDOB uses to detect unreadable input.
	 */
	public static Date ParseTimestamp(String s)
	{
		Date val = com.handmark.mpp.util.Utils.MinimumDate; 

		try 
		{
			if(s != null && s.equals("") == false)
			{
				if(s.length() == 10)
					val = gFormatDate.parse(s);
				else
					val = gFormatTS.parse(s);
			}
		}
		catch (ParseException e)
		{
			Diagnostics.w(TAG, e);
		}
		catch (RuntimeException e)
		{
			Diagnostics.w(TAG, e);			
		}

		return val;
	}

	/**
	 * Uses the same length rule as ParseTimestamp, but longer strings go to the space-separated
	 * gFormatDateTime, and only ParseException is caught.
	 */
	public static Date ParseDateTime(String s)
	{
		Date val = com.handmark.mpp.util.Utils.MinimumDate; 

		try 
		{
			if(s != null && s.equals("") == false)
			{
				if(s.length() == 10)
					val = gFormatDate.parse(s);
				else
					val = gFormatDateTime.parse(s);
			}
		}
		catch (ParseException e) 
		{
			Diagnostics.w(TAG, e);
		}

		return val;
	}

	/**
	 * Reads bare dates only; null, empty or unreadable input gives MinimumDate.
	 */
	public static Date ParseDate(String s)
	{
		Date val = com.handmark.mpp.util.Utils.MinimumDate; 

		try 
		{
			if(s != null && s.equals("") == false)
				val = gFormatDate.parse(s);
		}
		catch (ParseException e) 
		{
			Diagnostics.w(TAG, e);
		}

		return val;
	}
	
	/**
	 * Draws page dots in groups of ten for the page at selNdx: the group is selNdx / 10, the
	 * focused dot is selNdx % 10, and arrows mark other groups. With 25 pages, page 13 is in group
	 * 1, count is 25 - 10 = 15 capped to 10, dot 3 is focused and both arrows show; page 23 gives
	 * count 5, dot 3 focused and only a left arrow.
	 */
	public static void setProgressBar(LinearLayout lView, int selNdx, int totalcount, Context ctx)
	{
		// Clears the earlier dots so the bar can be redrawn on each page change.
		lView.removeAllViews();
		boolean bPrevArrow = false, bNextArrow = false;
		
		int count, ndx;
		int nMod = selNdx % 10;
		int nDiv = selNdx / 10;
		if(totalcount <= 10)
		{
			count = totalcount;
			ndx = selNdx;
		}
		else 
		{
			count = totalcount - nDiv * 10;
			if(count > 10)
			{
				count = 10;
			}
			ndx = nMod;
		}
		if(nDiv > 0)
			bPrevArrow = true;

		// The right arrow appears whenever the total is above ten and the current group holds a
		// full ten dots.
		if(totalcount > 10)
		{
			if(count == 10)
			{
				bNextArrow = true;
			}
		}
		

		if(bPrevArrow)
		{
			ImageView view = new ImageView(ctx);
			view.setImageResource(R.drawable.left_indicator);
			lView.addView(view);
		}
		
		for(int i=0; i < count; i++)
		{
			ImageView view = new ImageView(ctx); 
			view.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			if(i == ndx)
				view.setImageResource(R.drawable.page_indicator_focused);  
			else
				view.setImageResource(R.drawable.page_indicator);  
			lView.addView(view);
		}
		
		if(bNextArrow)
		{
			ImageView view = new ImageView(ctx);
			view.setImageResource(R.drawable.right_indicator);
			lView.addView(view);
		}
	}
	
	/**
	 * Opens a mail chooser whose body holds the app version, account user, device model, OS
	 * release and build display id, then the story's title and text. If no app handles
	 * message/rfc822, a short toast reports the failure instead.
	 */
	public static void SendReport(Context ctx, Story item)
	{
    	String versionName;
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		// Now simply put the email address(es) into an array  
		// and set that as an extra for your send intent.  

		String[] mailto = {"reports@feedback.example"};  
		String CRLF = "\n";
		
		versionName = com.handmark.mpp.data.Configuration.getVersionName();
		String user = AppSettings.getInstance().getUser();
		String model = Build.MODEL;
		String osVersion = Build.VERSION.RELEASE;
		String buildId = Build.DISPLAY;
		String title = item.getTitle();
		String storyText = item.Story;
		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.feedback_subj));  
		sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
		sendIntent.putExtra(Intent.EXTRA_TEXT, 
							"\n\n--------------" + "ver:" + versionName 
							+ CRLF + "acct:" + user+CRLF+CRLF+"p:" + model +CRLF
							+ "os:" + osVersion + CRLF + "build#:" + buildId
							+ "\n\n" + title + "\n" + storyText);
		  
		sendIntent.setType("message/rfc822");  

		try 
		{
		    ctx.startActivity(Intent.createChooser(sendIntent, ctx.getText(R.string.feedback_subj)));
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(ctx, ctx.getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Mails feedback with the localized template, then a system-info block listing version,
	 * platform, device model and OS release, then the localized comments prompt. It uses the same
	 * chooser and fallback toast as SendReport.
	 */
	public static void SendFeedBack(Context ctx)
	{
		String versionName;
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String[] mailto = {ctx.getString(R.string.feedback_email)};  
		
		String template = ctx.getString(R.string.feedback_template);
		String systemInfo = ctx.getString(R.string.system_info);

		versionName = com.handmark.mpp.data.Configuration.getVersionName();
		String model = Build.MODEL;
		String osVersion = Build.VERSION.RELEASE;
		
		String comments = ctx.getString(R.string.feedback_comments); 
		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.feedback_subj));  
		sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
		sendIntent.putExtra(Intent.EXTRA_TEXT, 
				template 
				+ "\n\n" + systemInfo
				+ "\nVersion: " + versionName
				+ "\nPlatform: Android"
				+ "\nDevice: " + model  
				+ "\nOS: " + osVersion + "\n"+comments+"\n");


		sendIntent.setType("message/rfc822");  
		
		try 
		{
		    ctx.startActivity(Intent.createChooser(sendIntent, ctx.getText(R.string.feedback_subj)));
		}
		catch(ActivityNotFoundException ex)
		{
			Toast.makeText(ctx, ctx.getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the same body layout as SendFeedBack, but with the support address, template, subject
	 * and comments strings.
	 */
	public static void SendContactSupport(Context ctx)
	{
		String versionName;
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String[] mailto = {ctx.getString(R.string.support_email)};  
		
		String template = ctx.getString(R.string.support_template);
		String systemInfo = ctx.getString(R.string.system_info);

		versionName = com.handmark.mpp.data.Configuration.getVersionName();
		String model = Build.MODEL;
		String osVersion = Build.VERSION.RELEASE;
		
		String comments = ctx.getString(R.string.support_comments); 
		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.support_subj));  
		sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
		sendIntent.putExtra(Intent.EXTRA_TEXT, 
				template 
				+ "\n\n" + systemInfo
				+ "\nVersion: " + versionName
				+ "\nPlatform: Android"
				+ "\nDevice: " + model  
				+ "\nOS: " + osVersion + "\n"+comments+"\n");


		sendIntent.setType("message/rfc822");  
		
		try 
		{
		    ctx.startActivity(Intent.createChooser(sendIntent, ctx.getText(R.string.feedback_subj)));
		}
		catch(ActivityNotFoundException ex)
		{
			Toast.makeText(ctx, ctx.getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts HelpActivity with the help string resource id under the DialogTitleId extra.
	 */
	public static void showHelp(Context ctx, String catID)
	{
		Intent intent = new Intent(ctx, HelpActivity.class);
		intent.putExtra(DIALOGTITLEID, R.string.help);
		ctx.startActivity(intent);
	}
	
	/**
	 * Builds the URL from the configured store URL, "&" and the configured RF id, and adds phn and
	 * enc_phn only when phone sending is enabled and the phone number is not empty. The URL and
	 * the update_apps title go to SimpleWebActivity as extras.
	 */
	public static void getMoreApps(Context ctx, String catID)
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(com.handmark.mpp.data.Configuration.getWapStoreUrl());
		strBuilder.append("&");
		strBuilder.append(com.handmark.mpp.data.Configuration.getWapStoreRFId());
		String phone = com.handmark.mpp.data.Configuration.getPhoneNumber();
		if(com.handmark.mpp.data.Configuration.isWapStoreSendPhone() && phone.equals("") == false)
		{
			addParam(strBuilder, "phn", phone);
			addParam(strBuilder, "enc_phn", hashUnique(phone));
		}
		Intent intent = new Intent(ctx, SimpleWebActivity.class);
		intent.putExtra(DIALOGTITLEID, R.string.update_apps);
		intent.putExtra(WEBVIEWURL, strBuilder.toString());
		ctx.startActivity(intent);
	}

	/**
	 * Passes the title, link and thumbnail URL to the share screen; a story without a thumbnail
	 * sends an empty string instead of leaving the extra out.
	 */
	public static void ShareStory(Context ctx, Story item)
	{
		Intent intent = shareIntent(ctx, "share_story");
		intent.putExtra(STORYTITLE, item.getTitle());
		intent.putExtra(STORYURL, item.Link);
		String urlThumb = "";
		Enclosure thumb = item.getThumbnail();
		if(thumb != null)
			urlThumb = thumb.getUrl();
		intent.putExtra(STORYTHUMBURL, urlThumb);
		ctx.startActivity(intent);
	}

	public static void ShareApp(Context ctx, String catID)
	{
		Intent intent = shareIntent(ctx, "share_app");
		ctx.startActivity(intent);
	}
	
	/**
	 * Resolves a bookmark id to a drawable resource id. GSAVED maps to subject 0, and other ids go
	 * through the bookmark's first feed; a feed with no SubjectId gets one from its label and
	 * keeps it on the cached Feed, so later calls skip that lookup. Subject 1 names "thumb", and
	 * other subjects name "s"+subject with "_mono" added for headlines, so subject 12 for a
	 * headline names s12_mono. An unknown bookmark keeps subject 1.
	 */
	public static int getDrawableResource(Context context, String bookmarkId, boolean bForHeadline)
	{
		String subject = "1";
		int res = 0;
		
		if(bookmarkId.equals("GSAVED"))
		{
			subject = "0";
		}
		else
		{
			Bookmark b = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
			if(b != null)
			{
				Feed cat = GroupDataCache.getInstance().getFeedById(b.firstFeed());
				if(cat != null)
				{
					if(cat.SubjectId.length() == 0)
						cat.SubjectId = getSubjectFromFeedId(context, cat.Label);
					subject = cat.SubjectId;
				}
				else
					subject = getSubjectFromFeedId(context, b.Label);				
			}
		}
				
		boolean defaultImage = subject.equals("1");
		
		String resName;
		if(defaultImage)
			resName = "thumb";
		else
			resName =  "s"+subject;
		
		if(bForHeadline && !defaultImage)
			resName += "_mono";
		
		// R.drawable fields are static ints, so getInt ignores its argument; a missing name is
		// logged and 0 is returned.
		Class<R.drawable>	c = R.drawable.class;
		try
		{
			Field f = c.getField(resName);
			res = f.getInt(f);
		}
		catch(Exception e)
		{
			Diagnostics.e(TAG, e);
		}
		
		return res;
	}
	
	/**
	 * Ids starting with G are looked up as bookmarks and all others as feeds; both fill a missing
	 * SubjectId from the label as getDrawableResource does. Unlike getDrawableResource, subject 1
	 * is not turned into "thumb", so the name becomes "s1" or "s1_mono".
	 */
	public static Drawable getDrawableFromCategory(Context context, String id, boolean bForHeadline)
	{
		String subject = "1";
		
		if(id.equals("GSAVED"))
		{
			subject = "0";
		}
		else if(id.startsWith("G"))
		{
			Bookmark b = GroupDataCache.getInstance().getBookmarkById(id);
			if(b != null)
			{
				Feed cat = GroupDataCache.getInstance().getFeedById(b.firstFeed());
				if(cat != null)
				{
					if(cat.SubjectId.length() == 0)
						cat.SubjectId = getSubjectFromFeedId(context, cat.Label);
					subject = cat.SubjectId;
				}
				else
					subject = getSubjectFromFeedId(context, b.Label);				
			}
		}
		else
		{
			Feed cat = GroupDataCache.getInstance().getFeedById(id);
			if(cat != null)
			{
				if(cat.SubjectId.length() == 0)
					cat.SubjectId = getSubjectFromFeedId(context, cat.Label);
				subject = cat.SubjectId;
			}
		}
		
		return getDrawableFromSubject(context, subject, bForHeadline);
	}
	
	/**
	 * Builds the name "s"+subject, adds "_mono" for headlines, and loads it through getDrawable.
	 */
	public static Drawable getDrawableFromSubject(Context context, String subject, boolean bForHeadline)
	{
		String resName =  "s"+subject;
		if(bForHeadline)
			resName += "_mono";
			
		return getDrawable(context, resName);
	}
	
	/**
	 * Looks up a drawable id by field name through reflection; a missing name is logged and 0 is
	 * returned.
	 */
	public static int getDrawableResourceId(Context context, String name)
	{	
		Class<R.drawable> c = R.drawable.class;
		int id =0;
		
		try
		{
			Field f = c.getField(name);
			id = f.getInt(f);
		}
		catch(Exception e)
		{
			Diagnostics.e(TAG, e);
		}
		
		return id;
	}
	
	/**
	 * Works like getDrawableResourceId but also loads the drawable. A missing name, or an
	 * OutOfMemoryError while loading, is logged and null is returned, so callers must handle null.
	 */
	public static Drawable getDrawable(Context context, String name)
	{	
		Class<R.drawable> c = R.drawable.class;
		Drawable d = null;
		
		try
		{
			Field f = c.getField(name);
			int i = f.getInt(f);
			
			d = context.getResources().getDrawable(i);
		}
		catch(Exception e)
		{
			Diagnostics.e(TAG, e);
		}
		catch (OutOfMemoryError e)
		{
			Diagnostics.e(TAG, e);
		}
		
		return d;
	}

	/**
	 * Parallel lists filled once from R.array.feed_names and R.array.subject_ids; the feed name at
	 * index i maps to the subject id at the same index.
	 */
	private static ArrayList<String> feedList = new ArrayList<String>();
	private static ArrayList<String> subjList = new ArrayList<String>();
	/**
	 * Loads both arrays on first use, while feedList is empty, then maps the feed label to the
	 * subject id at the same index. For a repeated name the first match wins, and an unknown label
	 * gives the default subject "1". A matched index beyond the end of the subject array makes get
	 * throw.
	 */
	public static String getSubjectFromFeedId(Context ctx, String feed)
	{
		if(feedList.size() == 0)
		{
			String[] fArray = ctx.getResources().getStringArray(R.array.feed_names);
			int i;
			for(i=0; i < fArray.length;i++)
				feedList.add(fArray[i]);

			String[] sArray = ctx.getResources().getStringArray(R.array.subject_ids);
			for(i=0; i < sArray.length;i++)
				subjList.add(sArray[i]);
		}
		
		if(feedList.contains(feed) == true)
			return subjList.get(feedList.indexOf(feed));
		
		return "1";
	}
	
	/**
	 * True when at least one activity answers a bare intent with this action under
	 * MATCH_DEFAULT_ONLY; no data or type is part of the query.
	 */
	public static boolean isIntentAvailable(Context context, String action) 
	{
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	/**
	 * Opens the store page for this package through a market: URI; when that fails, the exception
	 * is logged and nothing is shown.
	 */
	public static void rateApp(Context ctx)
	{
		try
		{
			String uri = "market://details?id=" + ctx.getPackageName();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			ctx.startActivity(intent);
		}
		catch(Exception e)
		{
			Diagnostics.w(TAG, e);
		}
	}

	/** The Share controller in its dialog shell, for one of its actions. */
	private static Intent shareIntent(Context ctx, String action)
	{
		Intent intent = new Intent(ctx, GenericDialog.class);
		intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.Share");
		intent.putExtra("LAYOUT_ID", R.layout.share_story);
		// Callers here pass share_story, share_app or share_all.
		intent.putExtra(SHARE_ACTION, action);
		return intent;
	}

	/**
	 * Delegates with a null catID.
	 */
	public static void ShareApp(Context ctx)
	{
		ShareApp(ctx, null);
	}

	/**
	 * Mails the titles and links of all items of a bookmark at once, through the Share screen.
	 * Dup items are resolved first; items without a link are left out.
	 */
	public static void ShareAllItems(Context ctx, String bookmarkId)
	{
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
		if (bItem == null)
			return;
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> urls = new ArrayList<String>();
		// A duplicate item is replaced by the item it resolves to before the link check, so the
		// resolved item's link and title are used.
		for (BaseItem item : bItem.getItems())
		{
			if (item.isDupItem())
				item = item.resolveDupItem();
			if (item.Link.length() > 0)
			{
				titles.add(item.getTitle());
				urls.add(item.Link);
			}
		}
		// Titles and URLs stay index-aligned because both are added in the same branch; a bookmark
		// with no linked items still opens the screen with empty arrays.
		Intent intent = shareIntent(ctx, "share_all");
		intent.putExtra(STORYTITLE + "_array", titles.toArray(new String[titles.size()]));
		intent.putExtra(STORYURL + "_array", urls.toArray(new String[urls.size()]));
		ctx.startActivity(intent);
	}

	/**
	 * Opens a mail to the address configured for user content (userGeneratedContent.email), so the
	 * user can send in a story or picture.
	 */
	public static void SendUserGeneratedContent(Activity activity)
	{
		// The subject is the app name, and the body is left empty for the user.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String[] mailto = { com.handmark.mpp.data.Configuration.userGeneratedContentEmail() };
		sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		sendIntent.setType("message/rfc822");
		try
		{
			activity.startActivity(Intent.createChooser(sendIntent, activity.getText(R.string.app_name)));
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(activity, activity.getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * False when there is no active network or it is not connected.
	 */
	public static boolean isNetworkConnected(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * For runOnUiThread: shows the "network unavailable" toast.
	 */
	public static Runnable getNetworkUnavailableToast(final Context ctx)
	{
		return new Runnable()
		{
			public void run()
			{
				Toast.makeText(ctx, R.string.networkunavailable, Toast.LENGTH_LONG).show();
			}
		};
	}

	/**
	 * With bToday a date on the current day reads as "today".
	 */
	public static String formatDateLong(Context context, Date dt, boolean bToday)
	{
		// Epoch 0 is never treated as today: it falls through to formatDateLong, which returns an
		// empty string for it.
		return (bToday && dt.getTime() != 0 && isToday(dt)) ? context.getString(R.string.today) : formatDateLong(context, dt);
	}

	/**
	 * The short form of formatTimeSince, such as "5 min. ago", in the platform's wording. Like
	 * formatTimeSince, a date in the future counts as now.
	 */
	public static String formatTimeSinceAbbreviated(Context context, long now, long date)
	{
		// Math.min clamps a future date to now, and MINUTE_IN_MILLIS makes minutes the smallest
		// unit shown.
		return DateUtils.getRelativeTimeSpanString(Math.min(date, now), now, DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	/**
	 * The period as an ordinal, "1st" to "4th"; a period past regulation (two for event style 1,
	 * otherwise four) reads as overtime. Text that is not a number is returned as it is.
	 */
	public static String formatPeriodShort(Context context, String period, int eventStyle)
	{
		// With event style 1 regulation is 2, so "3" reads as overtime; with any other style "3"
		// gets the rd suffix. "0", negative numbers and text that ParseInteger rejects are
		// returned unchanged.
		int per = ParseInteger(period);
		int regulation = (eventStyle == 1) ? 2 : 4;
		if (per <= 0)
			return period;
		if (per > regulation)
			return context.getString(R.string.sports_ot);
		switch (per)
		{
		case 1: return period + context.getString(R.string.st);
		case 2: return period + context.getString(R.string.nd);
		case 3: return period + context.getString(R.string.rd);
		default: return period + context.getString(R.string.th);
		}
	}

	/**
	 * Age in whole years from a date of birth such as "1985-03-12"; "" when it cannot be read.
	 */
	public static String getAgeFromDOB(String dob)
	{
		// ParseTimestamp reads a 10-character date with the bare date format and returns
		// MinimumDate on failure, which the getTime check then catches.
		Date birth = ParseTimestamp(dob);
		if (birth.getTime() == 0)
			return "";
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTime(birth);
		// A year is taken off when this year's birthday is still ahead: for someone born on day 20
		// of the current month, with today being the 10th, the raw year difference drops by one.
		int age = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < cal.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH)))
			age--;
		return String.valueOf(age);
	}

	/**
	 * Compares the month and year with now through isSameMonth.
	 */
	public static boolean isThisMonth(Date dt)
	{
		return isSameMonth(new Date(), dt);
	}
	
}
