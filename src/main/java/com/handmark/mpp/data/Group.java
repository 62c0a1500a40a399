/*
 * Models one content group: an Id and Label, a set of flags parsed from a bracketed,
 * comma-separated attribute string, an optional display color, and a list of image enclosures
 * created on first use. setAttribute is the entry point for flags. It strips spaces and the
 * enclosing characters, looks each token up through attributeFromKey's shared static map, and
 * sends tokens that begin with the color prefix to parseColor. The parsed Attributes list backs
 * the flag predicates, while containsAttribute and isCustom read the stored string itself, so both
 * depend on setAttribute having run first. Images are added with addImageEnclosure and read back
 * by index, or as the first and second image through getDefaultIcon and getFocusIcon.
 */
package com.handmark.mpp.data;

import android.graphics.Color;

import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;
import java.util.HashMap;

public class Group
{

	/**
	 * Attribute keys as they appear between commas in the string given to setAttribute;
	 * attributeFromKey maps each of them to an Attributes value, except color and fwix, which are
	 * handled separately.
	 */
	public static final String alert      = "alert";
	public static final String audio      = "audio";
	public static final String bypis      = "bypis";
	public static final String cat_leaf   = "cat_leaf";
	public static final String cat_only   = "cat_only";
	/**
	 * Used as a token prefix, not a whole key: setAttribute passes whatever follows these three
	 * characters to parseColor.
	 */
	public static final String color      = "clr";
	public static final String commodity  = "commodity";
	public static final String currency   = "currency";
	public static final String custom     = "custom";
	public static final String dflt       = "default";
	public static final String featured   = "featured";
	public static final String feed       = "feed";
	public static final String flatten    = "flatten";
	public static final String fwix       = "fwix";
	public static final String market     = "market";
	/**
	 * Group and feed ids rather than attribute keys: neither these nor rootGroupID below are
	 * entries in attrMap.
	 */
	public static final String moreBookmarkId   = "GMORE";
	public static final String movie      = "movie";
	public static final String keyword    = "keyword";
	public static final String noimage    = "noimage";
	public static final String nothumb    = "nothumb";
	public static final String optional   = "optional";
	public static final String photo      = "photo";
	public static final String location   = "location";
	public static final String readonly   = "readonly";
	public static final String saved      = "saved";
	public static final String savedBookmarkId    = "GSAVED";
	public static final String savedFeedId        = "FSAVED";
	public static final String schedule   = "schedule";
	public static final String search     = "search";
	public static final String searchBookmarkId   = "GSEARCH";
	public static final String searchFeedId       = "F100";
	public static final String theater    = "theater";
	public static final String twitter    = "twitter";
	public static final String undated    = "undated";
	public static final String required   = "required";
	public static final String video      = "video";
	public static final String youtube    = "youtube";
	public static final String stock      = "stock";
	public static final String store      = "store";
	public static final String upgrade    = "upgrade";
	public static final String fs_direct  = "fs_direct";
	public static final String sports_soccer_teams          = "sports-soccer-teams";
	public static final String sports_soccer_matches_team   = "sports-soccer-matches-team";
	public static final String sports_soccer_matches_week   = "sports-soccer-matches-week";
	public static final String sports_soccer_matches_stage  = "sports-soccer-matches-stage";
	public static final String sports_football_teams        = "sports-football-teams";
	/**
	 * The name says stage but the value ends in "-week", and attributeFromKey maps it to
	 * FootballGame.
	 */
	public static final String sports_football_matches_stage   = "sports-football-matches-week";
	public static final String sports_football_teamschedule    = "sports-football-matches-team";
	public static final String sports_football_depthchart      = "sports-football-depth";
	public static final String sports_football_roster          = "sports-football-roster";
	public static final String sports_football_teamstats       = "sports-football-stats-team";
	public static final String sports_football_playerstats     = "sports-football-stats-player";

	public String	Id = "";
	public String	Label = "";

	/**
	 * Filled by setAttribute and parseColor and read by every flag predicate; entries are only
	 * ever appended, so calling setAttribute again keeps the flags from earlier calls.
	 */
	protected final ArrayList<Attributes> attributes = new ArrayList<Attributes>();

	/**
	 * Stays null until the first addImageEnclosure, so every reader checks for null before use.
	 */
	protected ArrayList<com.handmark.mpp.data.Enclosure> enclosures = null;
	/**
	 * Raw attribute string as last passed to setAttribute, with spaces removed when non-empty;
	 * containsAttribute and isCustom read it directly.
	 */
	protected String attrs = "";
	/**
	 * White until parseColor assigns a parsed value.
	 */
	private int theColor = Color.WHITE;
	public static final String rootGroupID = "G000";

	/**
	 * Creates the list on first use, so groups without images keep enclosures null; the new entry
	 * is tagged with the Id this group has at the time of the call, both in its constructor and
	 * through setItemId.
	 */
	public void addImageEnclosure(String url)
	{
		// create the enclosure list, if necessary
		if (enclosures == null)
		{
			enclosures = new ArrayList<com.handmark.mpp.data.Enclosure>();
		}

		Diagnostics.d(TAG, "addImageEnclosure id=" + Id + "  url=" + url);

		com.handmark.mpp.data.Enclosure encl = new com.handmark.mpp.data.Enclosure("image/", url, "", "", Id);
		encl.setItemId(Id);
		enclosures.add(encl);
	}

	/**
	 * Returns null instead of throwing when no image has been added or the index is outside 0 to
	 * size-1, e.g. index 2 on a two-entry list.
	 */
	public com.handmark.mpp.data.Enclosure getEnclouserAt(int i)
	{
		if (enclosures != null && i >= 0 && i < enclosures.size())
			return enclosures.get(i);
		else
			return null;
	}

	/**
	 * Scans in insertion order and returns the first enclosure whose isImage is true, or null when
	 * the list is absent or holds no image.
	 */
	public Enclosure getDefaultIcon()
	{
		com.handmark.mpp.data.Enclosure encl = null;
		if (enclosures != null)
		{
			for (com.handmark.mpp.data.Enclosure e : enclosures)
			{
				if (e.isImage())
				{
					encl = e;
					break;
				}
			}
		}
		return encl;
	}

	/**
	 * Returns the first image not equal to the default icon, normally the second image added; null
	 * when there is no default icon or no other image, so a group with one image has a default but
	 * no focus icon.
	 */
	public com.handmark.mpp.data.Enclosure getFocusIcon()
	{
		com.handmark.mpp.data.Enclosure encl = null; 
		com.handmark.mpp.data.Enclosure def = getDefaultIcon();
		if (def != null && enclosures != null)
		{
			for (com.handmark.mpp.data.Enclosure e : enclosures)
			{
				if (e.isImage() && !e.equals(def))
				{
					encl = e;
					break;
				}
			}
		}
		return encl;
	}

	public Group() {
	}

	public String getAttribute() {
		return attrs;
	}

	/**
	 * Checks the stored string token by token rather than the parsed list, so it also finds tokens
	 * attributeFromKey does not know, such as a color token. Matching is exact and case-sensitive,
	 * and the first and last characters are dropped as the enclosing brackets: with attrs
	 * "[feed,clrF80]", both "feed" and "clrF80" match but "clr" does not. An empty string gives
	 * false.
	 */
	public boolean containsAttribute(String att)
	{
		boolean val=false;
		if (attrs.length()>0)
		{

			String[] instances = attrs.substring(1,attrs.length()-1).split(",");
			ArrayList<String> attrList = new ArrayList<String>();
			for (String attr:instances)
			{
				attrList.add(attr);
			}
			val = attrList.contains(att);
		}
		return val;
	}

	/**
	 * Flags a group can carry. Most come from attributeFromKey; Color is added only by parseColor,
	 * and the Nav and ItemsV values come from the inline keys nav1 to nav10 and itemsv1 to
	 * itemsv11.
	 */
	public static enum Attributes
	{
		Flatten,
		Commodity,
		Currency,
		Market,
		Stock,
		Keyword,
		Feed,
		Readonly,
		Photo,
		Saved,
		Store,
		Video,
		Schedule,
		Alert,
		Location,
		Movie,
		Theater,
		Color,
		BypassImageServer,
		YouTube,
		Search,
		SoccerTeams,
		SoccerMatchesTeam,
		SoccerMatchesWeek, 
		SoccerMatchesStage,
		FullStoryDirect,
		FootballTeams,
		FootballGame,
		FootballSchedule,
		FootballRoster,
		FootballDepth,
		FootballStatsTeam,
		FootballStatsPlayer,
		Default,
		Undated,
		NoThumb,
		NoImage,
		Twitter,
		Audio,
		Upgrade,
		Optional,
		Required,
		Custom,
		CatOnly,
		CatLeaf,
		Featured,
		Nav1,
		Nav2,
		Nav3,
		Nav4,
		Nav5,
		Nav6,
		Nav7,
		Nav8,
		Nav9,
		Nav10,
		ItemsV1,
		ItemsV2,
		ItemsV3,
		ItemsV4,
		ItemsV5,
		ItemsV6,
		ItemsV7,
		ItemsV8,
		ItemsV9,
		ItemsV10,
		ItemsV11
	}

	/**
	 * Built by the first attributeFromKey call and then shared by all groups.
	 */
	private static HashMap<String, Attributes> attrMap = null;

	/**
	 * Maps one attribute token to its flag, filling the shared map on first use. Keys are exact
	 * and case-sensitive, so "Feed", a token with stray spaces, or any unknown key returns null.
	 */
	public static Attributes attributeFromKey(String key)
	{
		if (attrMap == null)
		{
			attrMap = new HashMap<String, Attributes>();
			attrMap.put(Group.alert, Attributes.Alert);
			attrMap.put(Group.flatten, Attributes.Flatten);
			attrMap.put(Group.commodity, Attributes.Commodity);
			attrMap.put(Group.currency, Attributes.Currency);
			attrMap.put(Group.market, Attributes.Market);
			attrMap.put(Group.stock, Attributes.Stock);
			attrMap.put(Group.keyword, Attributes.Keyword);
			attrMap.put(Group.feed, Attributes.Feed);
			attrMap.put(Group.readonly, Attributes.Readonly);
			attrMap.put(Group.photo, Attributes.Photo);
			attrMap.put(Group.saved, Attributes.Saved);
			attrMap.put(Group.store, Attributes.Store);
			attrMap.put(Group.video, Attributes.Video);
			attrMap.put(Group.schedule, Attributes.Schedule);
			attrMap.put(Group.twitter, Attributes.Twitter);
			attrMap.put(Group.dflt, Attributes.Default);
			attrMap.put(Group.undated, Attributes.Undated);
			attrMap.put(Group.nothumb, Attributes.NoThumb);
			attrMap.put(Group.noimage, Attributes.NoImage);
			attrMap.put(Group.audio, Attributes.Audio);
			attrMap.put(Group.upgrade, Attributes.Upgrade);
			attrMap.put(Group.optional, Attributes.Optional);
			attrMap.put(Group.required, Attributes.Required);
			attrMap.put(Group.custom,Attributes.Custom);
			attrMap.put(Group.movie,Attributes.Movie);
			attrMap.put(Group.theater,Attributes.Theater);
			attrMap.put(Group.location,Attributes.Location);
			attrMap.put(cat_only, Attributes.CatOnly);
			attrMap.put(cat_leaf, Attributes.CatLeaf);
			attrMap.put(bypis, Attributes.BypassImageServer);
			attrMap.put(youtube, Attributes.YouTube);
			attrMap.put(featured, Attributes.Featured);
			attrMap.put(search, Attributes.Search);
			attrMap.put(fs_direct, Attributes.FullStoryDirect);

			attrMap.put(sports_soccer_teams, Attributes.SoccerTeams);
			attrMap.put(sports_soccer_matches_team, Attributes.SoccerMatchesTeam);
			attrMap.put(sports_soccer_matches_week, Attributes.SoccerMatchesWeek);
			attrMap.put(sports_soccer_matches_stage, Attributes.SoccerMatchesStage);

			attrMap.put(sports_football_teams, Attributes.FootballTeams);
			attrMap.put(sports_football_matches_stage, Attributes.FootballGame);
			attrMap.put(sports_football_teamschedule, Attributes.FootballSchedule);
			attrMap.put(sports_football_depthchart, Attributes.FootballDepth);
			attrMap.put(sports_football_roster, Attributes.FootballRoster);
			attrMap.put(sports_football_teamstats, Attributes.FootballStatsTeam);
			attrMap.put(sports_football_playerstats, Attributes.FootballStatsPlayer);
			
			// Navigation and item-layout keys are written inline here rather than as named
			// constants.
			attrMap.put("nav1", Attributes.Nav1);
			attrMap.put("nav2", Attributes.Nav2);
			attrMap.put("nav3", Attributes.Nav3);
			attrMap.put("nav4", Attributes.Nav4);
			attrMap.put("nav5", Attributes.Nav5);
			attrMap.put("nav6", Attributes.Nav6);
			attrMap.put("nav7", Attributes.Nav7);
			attrMap.put("nav8", Attributes.Nav8);
			attrMap.put("nav9", Attributes.Nav9);
			attrMap.put("nav10", Attributes.Nav10);
			attrMap.put("itemsv1", Attributes.ItemsV1);
			attrMap.put("itemsv2", Attributes.ItemsV2);
			attrMap.put("itemsv3", Attributes.ItemsV3);
			attrMap.put("itemsv4", Attributes.ItemsV4);
			attrMap.put("itemsv5", Attributes.ItemsV5);
			attrMap.put("itemsv6", Attributes.ItemsV6);
			attrMap.put("itemsv7", Attributes.ItemsV7);
			attrMap.put("itemsv8", Attributes.ItemsV8);
			attrMap.put("itemsv9", Attributes.ItemsV9);
			attrMap.put("itemsv10", Attributes.ItemsV10);
			attrMap.put("itemsv11", Attributes.ItemsV11);
		}

		if (attrMap.containsKey(key))
			return attrMap.get(key);
		else
			return null;
	}

	/**
	 * Stores the string and parses it into flags. The input is expected as "[a,b,...]": spaces are
	 * removed, the first and last characters are dropped, and each comma-separated token is looked
	 * up. Example: "[feed, clrF80]" becomes "[feed,clrF80]", which adds Feed and then parses the
	 * color "F80". An empty string leaves attrs empty and adds nothing.
	 */
	public void setAttribute(String att) {
		attrs = att;

		if (attrs.length() > 0)
		{
			attrs = attrs.replace(" ", "");
			String[] instances = attrs.substring(1,attrs.length()-1).split(",");

			for (String instance:instances)
			{
				Attributes a = attributeFromKey(instance);
				// Known keys become flags. Otherwise, a token starting with the color prefix has
				// those three characters cut off and the rest parsed as a hex color. Any other
				// unknown token adds no flag but stays visible to containsAttribute.
				if (a != null) 
					attributes.add(a);
				else if (instance.startsWith(color))
					parseColor(instance.substring(3));
			}
		}
	}

	/**
	 * Accepts three or six hex digits. The three-digit form doubles each digit, so "F80" gives FF,
	 * 88 and 00, which is rgb(255, 136, 0), and it also sets the Color flag read by hasColor. The
	 * six-digit form reads pairs, so "1A2B3C" gives 26, 43 and 60. Any other length leaves all
	 * channels 0, giving black. A non-hex character makes Integer.parseInt throw
	 * NumberFormatException, which propagates out of setAttribute.
	 */
	public	void	parseColor(String color)
	{
		int red=0, green=0,blue=0;

		if (color.length() == 3)
		{
			attributes.add(Attributes.Color);
			red = Integer.parseInt(""+color.charAt(0)+color.charAt(0), 16);
			green = Integer.parseInt(""+color.charAt(1)+color.charAt(1), 16);
			blue = Integer.parseInt(""+color.charAt(2)+color.charAt(2), 16);
		}
		else if (color.length() == 6)
		{
			red = Integer.parseInt(color.substring(0,2), 16);
			green =  Integer.parseInt(color.substring(2,4), 16);
			blue=         Integer.parseInt(color.substring(4,6), 16);
		}

		theColor = Color.rgb(red, green, blue);
	}

	public	int		getColor() { return theColor; }
	public	boolean	hasColor() { return attributes.contains(Attributes.Color); }
	public boolean bypassimageserver() {return attributes.contains(Attributes.BypassImageServer);}
	public boolean isFullStoryDirect() { return attributes.contains(Attributes.FullStoryDirect); }
	public boolean isFeatured() {return attributes.contains(Attributes.Featured);}
	public boolean isYouTube() {return attributes.contains(Attributes.YouTube);}
	public boolean isAlert() {return attributes.contains(Attributes.Alert);}
	public boolean isCatOnly() {return attributes.contains(Attributes.CatOnly);}
	public boolean isCatLeaf() {return attributes.contains(Attributes.CatLeaf);}
	public boolean isUpgrade() {return attributes.contains(Attributes.Upgrade);}
	public boolean isOptional() {return attributes.contains(Attributes.Optional);}
	public boolean isRequired() {return attributes.contains(Attributes.Required);}
	/**
	 * Besides the Custom flag, this matches only when the whole stored string is exactly "[fwix]".
	 * fwix is not a map key, so it never becomes a flag, and a string with fwix among other tokens
	 * does not count here.
	 */
	public boolean isCustom() {return attributes.contains(Attributes.Custom) || attrs.equals("[" + fwix + "]");}
	public boolean isDefault() {return attributes.contains(Attributes.Default);}
	public boolean isUndated() {return attributes.contains(Attributes.Undated);}
	public boolean isTwitter() {return attributes.contains(Attributes.Twitter);}
	public boolean isFlatten() {return attributes.contains(Attributes.Flatten);}
	public boolean isFeed() {return attributes.contains(Attributes.Feed);}
	public boolean isReadonly() {return attributes.contains(Attributes.Readonly);}
	public boolean isCommodity() {return attributes.contains(Attributes.Commodity);}
	public boolean isSaved() {return attributes.contains(Attributes.Saved);}
	public boolean isSearch() {return attributes.contains(Attributes.Search);}
	public boolean isStore() {return attributes.contains(Attributes.Store);}
	public boolean isVideo() {return attributes.contains(Attributes.Video);}
	public boolean isPhoto() {return attributes.contains(Attributes.Photo);}
	public boolean isAudio() {return attributes.contains(Attributes.Audio);}
	public boolean isSchedule() {return attributes.contains(Attributes.Schedule);}
	/**
	 * True when any one of Currency, Market or Stock is set.
	 */
	public boolean noLimit() {return attributes.contains(Attributes.Currency) || attributes.contains(Attributes.Market) || attributes.contains(Attributes.Stock);}
	public boolean isCurrency() {return attributes.contains(Attributes.Currency);}
	public boolean isMarket() {return attributes.contains(Attributes.Market);}
	public boolean isStock() {return attributes.contains(Attributes.Stock);}
	/**
	 * Requires both flags, so a market group without readonly is not counted.
	 */
	public boolean isIndice() {return isMarket() && isReadonly();}
	public boolean isMovie() {return attributes.contains(Attributes.Movie);}
	public boolean isTheater() {return attributes.contains(Attributes.Theater);}
	public boolean isLocation() {return attributes.contains(Attributes.Location);}

	public boolean isSoccerTeams() {return attributes.contains(Attributes.SoccerTeams);} 
	/**
	 * Any of the three match-list flags counts as a score group; SoccerTeams alone does not.
	 */
	public boolean isSoccerScore() { return isSoccerMatchesTeam() || isSoccerMatchesStage() || isSoccerMatchesWeek(); }
	public boolean isSoccerMatchesTeam() { return attributes.contains(Attributes.SoccerMatchesTeam); }
	public boolean isSoccerMatchesWeek() { return attributes.contains(Attributes.SoccerMatchesWeek); } 
	public boolean isSoccerMatchesStage() {return attributes.contains(Attributes.SoccerMatchesStage);}

	public boolean isFootballTeams() {return attributes.contains(Attributes.FootballTeams);}
	public boolean isFootballSchedule() {return attributes.contains(Attributes.FootballSchedule);}
	public boolean isFootballGame() {return attributes.contains(Attributes.FootballGame);}
	public boolean isFootballRoster() {return attributes.contains(Attributes.FootballRoster);}
	public boolean isFootballDepthChart() {return attributes.contains(Attributes.FootballDepth);}
	public boolean isFootballStatsTeam() {return attributes.contains(Attributes.FootballStatsTeam);}
	public boolean isFootballStatsPlayer() {return attributes.contains(Attributes.FootballStatsPlayer);}
	/**
	 * Only FootballGame counts; schedule, roster, depth and stats flags do not.
	 */
	public boolean isFootballScore() {return isFootballGame();}

	/**
	 * Built from the per-sport checks, so a new sport flag must be added to its sport's content,
	 * score or teams method to be seen by these.
	 */
	public boolean isSportsContent() { return isSoccerContent() || isFootballContent(); }
	public boolean isSportsScore() { return isSoccerScore() || isFootballScore(); }
	public boolean isSportsTeams() { return isSoccerTeams() || isFootballTeams(); }

	/**
	 * True for any of the four soccer flags, i.e. isSoccerTeams or isSoccerScore.
	 */
	public boolean isSoccerContent() { return isSoccerTeams() || isSoccerMatchesTeam() || isSoccerMatchesStage() || isSoccerMatchesWeek(); }
	/**
	 * True for any of the seven football flags, including the ones that isFootballScore leaves
	 * out.
	 */
	public boolean isFootballContent() { return isFootballTeams() || isFootballGame() || isFootballSchedule() 
			|| isFootballRoster() || isFootballDepthChart() || isFootballStatsTeam() || isFootballStatsPlayer(); }

	/**
	 * Log tag passed to Diagnostics.d in addImageEnclosure.
	 */
	private static final String TAG = "Group";
}
