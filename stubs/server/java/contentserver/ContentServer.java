package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the app's content server (shared/PROTOCOL.md), on the JDK's own HTTP server.
 * Every answer is computed from the data files (re-read on each request) and from the request.
 * Mutable state (issued accounts, subscriptions, portfolios, sign-ins, recorded posts, ad counters)
 * lives in this object; issued accounts are also appended to users.txt in the state directory.
 */
public class ContentServer implements HttpHandler
{
	/** The base URL written in the data files; it is rewritten to this server's own base. */
	private static final String DATA_BASE = "http://127.0.0.1:8380";
	private static final Set<String> SERVLETS = Set.of("rss", "search", "content", "browser", "newUser", "auth",
			"pushreg", "twitter", "delicious", "image");
	/** Answers the client gunzips (required or optional, PROTOCOL.md section 6). */
	private static final Set<String> GZIPPED = Set.of("rss", "search", "content", "browser", "newUser", "auth",
			"pushreg", "twitter", "delicious", "ads", "facebook", "video");
	/** Data-only attributes that are not sent to the client. */
	private static final Set<String> SERVER_ATTRS = Set.of("default", "symbols", "itemsfrom");

	private final File data;
	private final File state;
	private final String base;
	private HttpServer http;
	private ExecutorService pool;

	private final Map<String, List<Map<String, String>>> recorded = new HashMap<>();
	private final Map<String, String[]> devices = new LinkedHashMap<>();	// unique -> {user, password}
	private final Map<String, User> users = new HashMap<>();
	private final Set<String> authTokens = new HashSet<>();
	private final Set<String> fbSessions = new HashSet<>();
	private int fbGrants = 0;
	private int nextFeedId = 9001;
	private int issued = 0;
	private int adTurn = 0;
	private final Map<String, Integer> adCounts = new HashMap<>();
	private final List<String> shortUrls = new ArrayList<>();

	/** Per-account state (keyed by the user parameter): bookmarks added to / removed from the defaults, added feeds, portfolios. */
	private static class User
	{
		final Set<String> add = new HashSet<>(), del = new HashSet<>();
		final List<String[]> feeds = new ArrayList<>();	// {feedId, bookmarkId, title, url}
		final Map<String, String> symbols = new HashMap<>();
	}

	private ContentServer(File dataDir, int port, File stateDir)
	{
		data = dataDir;
		state = stateDir;
		base = "http://127.0.0.1:" + port;
	}

	public static ContentServer start(File dataDir, int port) throws IOException
	{
		String dir = System.getProperty("contentserver.state");
		File stateDir = dir != null ? new File(dir) : Files.createTempDirectory("contentserver").toFile();
		stateDir.mkdirs();
		ContentServer s = new ContentServer(dataDir, port, stateDir);
		File issued = new File(stateDir, "users.txt");
		if (issued.exists())
		{
			for (String line : Files.readAllLines(issued.toPath()))
			{
				String[] f = line.trim().split("\\s+");
				if (f.length == 3)
				{
					s.devices.put(f[2], new String[] { f[0], f[1] });
					s.issued++;
				}
			}
		}
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s);
		s.pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "contentserver"); t.setDaemon(true); return t; });
		s.http.setExecutor(s.pool);
		s.http.start();
		return s;
	}

	public void stop()
	{
		http.stop(0);
		pool.shutdownNow();
	}

	public synchronized List<Map<String, String>> recorded(String servlet)
	{
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> m : recorded.getOrDefault(servlet, Collections.emptyList()))
			list.add(new LinkedHashMap<>(m));
		return list;
	}

	public static void main(String[] args) throws IOException
	{
		File dir = new File(args.length > 0 ? args[0] : "stubs/server/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8380;
		if (args.length > 2)
			System.setProperty("contentserver.state", args[2]);
		ContentServer s = start(dir, port);
		System.out.println("Content server stand-in on " + s.base + " (data " + dir + ", state " + s.state + ")");
	}

	// ---------------------------------------------------------------- HTTP plumbing

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		URI uri = ex.getRequestURI();
		Map<String, String> p = new LinkedHashMap<>();
		parse(uri.getRawQuery(), p);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String[] seg = uri.getPath().replaceFirst("^/", "").split("/");
		String host = uri.getHost() != null ? uri.getHost() : "";
		String route = seg.length > 1 && SERVLETS.contains(seg[1]) ? seg[1]
				: uri.getPath().equals("/adserver/ads") ? "ads"
				: seg.length > 1 && (seg[0].equals("facebook") || seg[0].equals("ads")) ? seg[0] + "/" + seg[1]
				: host.equals("api.bit.ly") ? "shorten" : seg[0];
		String last = seg[seg.length - 1];
		Object body;
		try
		{
			synchronized (this)
			{
				recorded.computeIfAbsent(route, k -> new ArrayList<>()).add(p);
				body = answer(route, last, p);
			}
		}
		catch (Exception e)
		{
			// The client reads only status 200, so a failure is answered as an <error>.
			e.printStackTrace();
			body = doc("freenews", "<error>" + esc(String.valueOf(e)) + "</error>");
		}
		if (body == null)
		{
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
		else if (body instanceof byte[])
		{
			send(ex, 200, last.endsWith(".png") || route.equals("image") ? "image/png" : "application/octet-stream", (byte[]) body);
		}
		else if (((String) body).startsWith("Location: "))
		{
			ex.getResponseHeaders().set("Location", ((String) body).substring(10));
			send(ex, 302, "text/plain", new byte[0]);
		}
		else
		{
			byte[] text = ((String) body).getBytes(StandardCharsets.UTF_8);
			String type = text.length > 1 && text[0] == '<' && text[1] == '?' ? "text/xml; charset=UTF-8"
					: text.length > 0 && text[0] == '{' ? "application/json" : "text/html; charset=UTF-8";
			if (GZIPPED.contains(route))
			{
				// Gzipped entity without Content-Encoding, so no stack in between inflates it (PROTOCOL.md section 1).
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(bos))
				{
					gz.write(text);
				}
				text = bos.toByteArray();
				type = "application/octet-stream";
			}
			send(ex, 200, type, text);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	private static void parse(String s, Map<String, String> m)
	{
		if (s == null)
			return;
		for (String pair : s.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			m.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return s;
		}
	}

	private Object answer(String route, String last, Map<String, String> p) throws Exception
	{
		switch (route)
		{
		case "rss": return rss(p);
		case "search": return search(p);
		case "content": return content(p.getOrDefault("url", ""), p);
		case "story": return content(last, p);
		case "browser": return browser(p);
		case "newUser": return newUser(p);
		case "auth": return auth(p);
		case "pushreg": return pushreg(p);
		case "twitter": return twitter(p);
		case "delicious": return delicious(p);
		case "facebook": return facebook(p);
		case "facebook/connect": return "<html><body><p>Connect to Facebook?</p><a href=\"" + base + "/facebook/perms?ok=1\">Allow</a> <a href=\""
				+ base + "/facebook/cancel\">Cancel</a></body></html>";
		case "facebook/perms": fbGrants++; return "<html><body>Connected.</body></html>";
		case "facebook/cancel": return "<html><body>Canceled.</body></html>";
		case "image": return bytes("images/" + imageName(p.getOrDefault("url", "")), new byte[0]);
		case "img": return bytes("images/" + last, null);
		case "media": return bytes("media/" + last, null);
		case "ads": return ads(p);
		case "ads/audit": case "ads/click": adCounts.merge(route.substring(4) + ":" + last, 1, Integer::sum); return "<html><body>Ad " + last + "</body></html>";
		case "video": return video(p);
		case "upgrade.xml": return read("upgrade.xml");
		case "shorten": return shorten(p.getOrDefault("longUrl", ""));
		case "s": return last.matches("[1-9]\\d{0,8}") && Integer.parseInt(last) <= shortUrls.size() ? "Location: " + shortUrls.get(Integer.parseInt(last) - 1) : null;
		default: return route.endsWith(".html") ? read("pages/" + route) : null;
		}
	}

	// ---------------------------------------------------------------- data access

	private String read(String rel) throws IOException
	{
		File f = new File(data, rel);
		return f.isFile() && f.getCanonicalPath().startsWith(data.getCanonicalPath()) ? Files.readString(f.toPath(), StandardCharsets.UTF_8).replace(DATA_BASE, base) : null;
	}

	private Object bytes(String rel, Object missing) throws IOException
	{
		File f = new File(data, rel);
		if (!f.isFile() || !f.getCanonicalPath().startsWith(data.getCanonicalPath()))
			return missing;
		return Files.readAllBytes(f.toPath());
	}

	private Element xml(String rel) throws Exception
	{
		String text = read(rel);
		return text == null ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(text))).getDocumentElement();
	}

	private static List<Element> kids(Element e, String name)
	{
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || n.getNodeName().equals(name)))
				list.add((Element) n);
		return list;
	}

	private static String text(Element e, String child)
	{
		List<Element> k = kids(e, child);
		return k.isEmpty() ? "" : k.get(0).getTextContent().trim();
	}

	private static List<Element> all(Element e, String name)
	{
		List<Element> list = new ArrayList<>();
		NodeList nl = e.getElementsByTagName(name);
		for (int i = 0; i < nl.getLength(); i++)
			list.add((Element) nl.item(i));
		return list;
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Writes an element as XML, leaving out comments and the data-only attributes. */
	private static void write(Node n, StringBuilder sb)
	{
		if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) && !n.getNodeValue().isBlank())
			sb.append(esc(n.getNodeValue()));
		if (!(n instanceof Element))
			return;
		sb.append('<').append(n.getNodeName());
		for (int i = 0; i < n.getAttributes().getLength(); i++)
		{
			Node a = n.getAttributes().item(i);
			if (!SERVER_ATTRS.contains(a.getNodeName()))
				sb.append(' ').append(a.getNodeName()).append("=\"").append(esc(a.getNodeValue())).append('"');
		}
		if (n.getFirstChild() == null)
		{
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			write(c, sb);
		sb.append("</").append(n.getNodeName()).append('>');
	}

	private static String doc(String root, CharSequence inner)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">" + inner + "</" + root + ">";
	}

	private User user(Map<String, String> p)
	{
		return users.computeIfAbsent(p.getOrDefault("user", ""), k -> new User());
	}

	/** Item time in epoch seconds: attribute t, else the date element (PROTOCOL.md section 5.4). */
	private static long time(Element item)
	{
		if (!item.getAttribute("t").isEmpty())
			return Long.parseLong(item.getAttribute("t"));
		String d = text(item, "date");
		for (String f : new String[] { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd" })
		{
			try
			{
				return new SimpleDateFormat(f).parse(d).getTime() / 1000;
			}
			catch (ParseException e)
			{
				// try the next form
			}
		}
		return 0;
	}

	// ---------------------------------------------------------------- catalog

	/** The catalog with the user's added feeds put into their bookmarks. */
	private Element catalog(User u) throws Exception
	{
		Element cat = xml("catalog.xml");
		Map<String, Element> b = index(cat, "bookmark");
		for (String[] f : u.feeds)
		{
			Element bm = b.get(f[1]);
			if (bm == null)
				continue;
			Element feed = cat.getOwnerDocument().createElement("feed");
			feed.setAttribute("id", f[0]);
			for (Element other : all(cat, "feed"))
				if (text(other, "link").equals(f[3]))
					feed.setAttribute("itemsfrom", other.getAttribute("id"));
			Element t = cat.getOwnerDocument().createElement("title"), l = cat.getOwnerDocument().createElement("link");
			t.setTextContent(f[2]);
			l.setTextContent(f[3]);
			feed.appendChild(t);
			feed.appendChild(l);
			bm.appendChild(feed);
		}
		return cat;
	}

	private static Map<String, Element> index(Element cat, String tag)
	{
		Map<String, Element> m = new LinkedHashMap<>();
		for (Element e : all(cat, tag))
			m.put(e.getAttribute("id"), e);
		return m;
	}

	private static String attrs(Element bookmark)
	{
		List<Element> b = kids(bookmark, "behavior");
		return b.isEmpty() ? "" : b.get(0).getAttribute("attrs");
	}

	/** A bookmark is subscribed when added, or shipped as default, or inside a subscribed one, and not removed. */
	private static boolean subscribed(Element b, User u)
	{
		String id = b.getAttribute("id");
		if (u.del.contains(id))
			return false;
		if (u.add.contains(id) || b.getAttribute("default").equals("1"))
			return true;
		return b.getParentNode() instanceof Element && ((Element) b.getParentNode()).getTagName().equals("bookmark")
				&& subscribed((Element) b.getParentNode(), u);
	}

	/**
	 * Writes a bookmark: title and behavior first, then feeds, then child bookmarks. In browse mode the
	 * whole catalog is written with s flags; otherwise only the user's bookmarks, collecting their feeds.
	 */
	private void tree(Element b, User u, boolean browse, StringBuilder sb, List<Element> feeds)
	{
		boolean on = subscribed(b, u);
		if (!browse && !on && all(b, "bookmark").stream().noneMatch(d -> subscribed(d, u)))
			return;
		sb.append("<bookmark id=\"").append(esc(b.getAttribute("id"))).append('"');
		for (String a : new String[] { "u", "f" })
			if (b.hasAttribute(a))
				sb.append(' ').append(a).append("=\"").append(esc(b.getAttribute(a))).append('"');
		if (browse)
			sb.append(" s=\"").append(on ? 1 : 0).append('"');
		sb.append('>');
		for (Element e : kids(b, null))
			if (e.getTagName().equals("title") || e.getTagName().equals("behavior"))
				write(e, sb);
		for (Element f : kids(b, "feed"))
		{
			if (browse)
				f.setAttribute("s", on ? "1" : "0");
			if (browse || on)
				write(f, sb);
			if (on && feeds != null)
				feeds.add(f);
		}
		for (Element c : kids(b, "bookmark"))
			tree(c, u, browse, sb, feeds);
		sb.append("</bookmark>");
	}

	// ---------------------------------------------------------------- rss, search, browser, content

	private String rss(Map<String, String> p) throws Exception
	{
		User u = user(p);
		Element cat = catalog(u);
		Map<String, Element> bookmarks = index(cat, "bookmark");
		String add = strip(p.get("bookmarkadd")), del = strip(p.get("bookmarkdelete")), feedUrl = p.get("feedadd");
		String error = null, newFeed = null;
		Set<String> touched = new HashSet<>();
		if ("".equals(add))
		{
			// No id: the account's feeds folder (the one with the feed attribute).
			for (Element b : bookmarks.values())
				if (attrs(b).matches(".*[\\[,]feed[,\\]].*"))
					add = b.getAttribute("id");
		}
		if (add != null)
		{
			if (bookmarks.containsKey(add))
			{
				touched.add(add);
				u.add.add(add);
				u.del.remove(add);
			}
			else
				error = "Unknown channel " + add;
		}
		if (del != null)
		{
			if (bookmarks.containsKey(del))
			{
				u.del.add(del);
				u.add.remove(del);
			}
			else
				error = "Unknown channel " + del;
		}
		if (feedUrl != null)
		{
			Element bm = bookmarks.get(strip(p.get("bookmark")));
			if (!feedUrl.matches("https?://[^/\\s]+.*"))
				error = "Please enter a valid feed address";
			else if (bm == null || !subscribed(bm, u))
				error = "Unknown folder " + p.get("bookmark");
			else
				u.feeds.add(new String[] { newFeed = String.valueOf(nextFeedId++), bm.getAttribute("id"),
						p.getOrDefault("feedtitle", "").isEmpty() ? feedUrl : p.get("feedtitle"), feedUrl });
		}
		if ("all".equals(p.get("alerts")))
		{
			for (Element b : bookmarks.values())
				if (attrs(b).matches(".*[\\[,]alert[,\\]].*"))
				{
					touched.add(b.getAttribute("id"));
					u.add.add(b.getAttribute("id"));
					u.del.remove(b.getAttribute("id"));
				}
		}
		String ftu = p.get("feedtypeupdate");
		if (ftu != null)
		{
			String[] f = ftu.split("\r", -1);
			if (f.length > 2 && f[2].equals("stock"))
				u.symbols.put(f[0], f.length > 3 ? f[3].toUpperCase() : "");
		}
		if (error != null)
			return doc("freenews", "<error>" + esc(error) + "</error>");

		cat = catalog(u);
		StringBuilder sb = new StringBuilder();
		String remain = p.get("remain");
		boolean change = add != null || del != null || feedUrl != null || p.containsKey("alerts");
		List<Element> userFeeds = new ArrayList<>();
		StringBuilder tree = new StringBuilder();
		for (Element b : kids(cat, "bookmark"))
			tree(b, u, false, tree, userFeeds);
		String auth = p.getOrDefault("auth_t", "");
		if (authTokens.contains(auth))
			sb.append("<token>").append(esc(auth)).append("</token>");
		if (remain == null || change)
			sb.append(tree);
		List<Element> feeds = userFeeds;
		if (remain == null && change && !p.containsKey("favfeed"))
		{
			// A change answers with the new tree and the channels of what it added.
			feeds = new ArrayList<>();
			for (Element f : userFeeds)
				for (Node n = f; n instanceof Element; n = n.getParentNode())
					if (f.getAttribute("id").equals(newFeed) || (((Element) n).getTagName().equals("bookmark") && touched.contains(((Element) n).getAttribute("id"))))
					{
						feeds.add(f);
						break;
					}
		}
		else if (remain != null)
		{
			Map<String, Element> byId = index(cat, "feed");
			feeds = new ArrayList<>();
			for (String id : remain.split(","))
				if (byId.containsKey(id.trim()))
					feeds.add(byId.get(id.trim()));
		}
		Map<String, Long> tokens = new HashMap<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\.(\\d+)").matcher(p.getOrDefault("tokens", ""));
		while (m.find())
			tokens.put(m.group(1), Long.parseLong(m.group(2)));
		int max = p.getOrDefault("maxitems", "").matches("\\d+") && !p.get("maxitems").equals("0") ? Integer.parseInt(p.get("maxitems")) : Integer.MAX_VALUE;
		boolean noItems = "1".equals(p.get("noitems"));
		int total = 0;
		List<String> rest = new ArrayList<>();
		for (Element f : feeds)
		{
			StringBuilder ch = new StringBuilder();
			int n = channel(f, u, tokens, max, noItems, "1".equals(p.get("dupitems")), ch);
			// Paging: once the answer holds items, a channel that would pass maxitems waits in <remain>.
			if (!rest.isEmpty() || (total > 0 && total + n > max))
			{
				rest.add(f.getAttribute("id"));
				continue;
			}
			sb.append(ch);
			total += n;
		}
		if (!rest.isEmpty())
			sb.append("<remain>").append(String.join(",", rest)).append("</remain>");
		if (!auth.isEmpty() && !authTokens.contains(auth))
			sb.append("<authorization/><error auth=\"1\">Your sign-in has expired. Please sign in again.</error>");
		String root = remain == null || change ? " token=\"r" + Integer.toHexString(tree.toString().hashCode()) + "\"" : "";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<freenews" + root + ">" + sb + "</freenews>";
	}

	private static String strip(String id)
	{
		return id == null ? null : id.replaceFirst("^[GF]", "");
	}

	/**
	 * Writes one channel: items newer than the client's token (newest first, at most max), or none in
	 * noitems mode; "dup" items only when the client allows them. Headline feeds (cleared by the client on every channel) and quote feeds are sent whole.
	 * The new token is feedId.newestTime. Returns the number of items written.
	 */
	private int channel(Element feed, User u, Map<String, Long> tokens, int max, boolean noItems, boolean dups, StringBuilder sb) throws Exception
	{
		String id = feed.getAttribute("id");
		if (feed.hasAttribute("symbols"))
			return quotes(id, u.symbols.getOrDefault(id, feed.getAttribute("symbols")), noItems, sb);
		Element src = xml("feeds/" + (feed.hasAttribute("itemsfrom") ? feed.getAttribute("itemsfrom") : id) + ".xml");
		List<Element> items = src == null ? new ArrayList<>() : kids(src, "item");
		items.sort((a, b) -> Long.compare(time(b), time(a)));
		boolean whole = feed.getAttribute("hl").equals("1");
		long token = whole ? -1 : tokens.getOrDefault(id, -1L);
		long newest = token;
		List<Element> out = new ArrayList<>();
		for (Element it : items)
		{
			long t = time(it);
			newest = Math.max(newest, t);
			if (t > token && out.size() < max && !noItems && (dups || !it.hasAttribute("dup")))
			{
				if (!it.hasAttribute("t") && t > 0)
					it.setAttribute("t", String.valueOf(t));
				out.add(it);
			}
		}
		sb.append("<channel id=\"").append(id).append("\" token=\"").append(id).append('.').append(Math.max(newest, 0)).append('"');
		for (String a : new String[] { "ttl", "exact" })
			if (src != null && src.hasAttribute(a))
				sb.append(' ').append(a).append("=\"").append(esc(src.getAttribute(a))).append('"');
		sb.append('>');
		for (Element it : out)
			write(it, sb);
		sb.append("</channel>");
		return out.size();
	}

	/** A quote feed: one item per symbol of the user's portfolio, from stocks.txt (PROTOCOL.md section 5.2). */
	private int quotes(String id, String symbols, boolean noItems, StringBuilder sb) throws IOException
	{
		Map<String, String[]> q = new HashMap<>();
		String file = read("stocks.txt");
		for (String line : file == null ? new String[0] : file.split("\n"))
			if (!line.startsWith("#") && line.contains("|"))
				q.put(line.split("\\|")[0].trim(), line.trim().split("\\|"));
		long now = System.currentTimeMillis() / 1000;
		sb.append("<channel id=\"").append(id).append("\" token=\"").append(id).append('.').append(now).append("\" exact=\"1\">");
		int n = 0;
		for (String sym : noItems ? new String[0] : symbols.split(","))
		{
			sym = sym.trim();
			if (sym.isEmpty())
				continue;
			String[] s = q.get(sym);
			n++;
			if (s == null)
			{
				sb.append("<item id=\"").append(esc(sym)).append("\"><title>Unknown (").append(esc(sym)).append(") 0 0</title></item>");
				continue;
			}
			String[] labels = { "Last:", "Open:", "Change:", "Percent:", "High:", "Low:", "Volume:" };
			StringBuilder d = new StringBuilder();
			for (int i = 0; i < labels.length; i++)
				d.append(i > 0 ? "<br/>" : "").append(labels[i]).append(" <b>").append(s[i + 2]).append("</b>");
			sb.append("<item id=\"").append(esc(sym)).append("\" t=\"").append(now).append("\"><title>").append(esc(s[1] + " (" + sym + ") " + s[2] + " " + s[4]))
					.append("</title><description>").append(esc(d.toString())).append("</description>");
			// an optional tenth field: related news, "URL Title"
			if (s.length > 9 && s[9].contains(" "))
				sb.append("<enclosure t=\"fs\" u=\"").append(esc(s[9].substring(0, s[9].indexOf(' ')))).append("\">").append(esc(s[9].substring(s[9].indexOf(' ') + 1))).append("</enclosure>");
			sb.append("</item>");
		}
		sb.append("</channel>");
		return n;
	}

	private String search(Map<String, String> p) throws Exception
	{
		String key = p.getOrDefault("key", "").trim().toLowerCase();
		if (key.isEmpty())
			return doc("freenews", "<error>Please enter a search term</error>");
		int max = p.getOrDefault("maxitems", "").matches("\\d+") ? Integer.parseInt(p.get("maxitems")) : 200;
		List<Element> hits = new ArrayList<>();
		for (Element f : all(xml("catalog.xml"), "feed"))
		{
			Element src = f.hasAttribute("symbols") ? null : xml("feeds/" + f.getAttribute("id") + ".xml");
			for (Element it : src == null ? new ArrayList<Element>() : kids(src, "item"))
				if ((text(it, "title") + " " + text(it, "description").replaceAll("<[^>]*>", " ")).toLowerCase().contains(key))
					hits.add(it);
		}
		hits.sort((a, b) -> Long.compare(time(b), time(a)));
		StringBuilder sb = new StringBuilder("<channel id=\"100\">");
		for (Element it : hits.subList(0, Math.min(max, hits.size())))
		{
			it.setAttribute("id", "SR" + it.getAttribute("id"));
			if (!it.hasAttribute("t"))
				it.setAttribute("t", String.valueOf(time(it)));
			write(it, sb);
		}
		return doc("freenews", sb.append("</channel>"));
	}

	private String browser(Map<String, String> p) throws Exception
	{
		User u = user(p);
		Element cat = catalog(u);
		StringBuilder sb = new StringBuilder();
		String root = p.get("root");
		for (Element b : root == null ? kids(cat, "bookmark") : all(cat, "bookmark"))
		{
			if (root == null || text(b, "title").equals(root.trim()))
			{
				tree(b, u, true, sb, null);
				if (root != null)
					break;
			}
		}
		if (root != null && sb.length() == 0)
			sb.append("<error>Unknown category ").append(esc(root)).append("</error>");
		return doc("catalog", sb);
	}

	/**
	 * Full story for a URL (content?url=) or a story id (GET /story/ID): data/stories/ID.html. A paid
	 * item's story is given only to a signed-in client (its auth token, or the wl=1 the client sends
	 * once this server has signed it in).
	 */
	private String content(String url, Map<String, String> p) throws Exception
	{
		String id = url.replaceFirst("^.*/story/", "").replaceFirst("[?#].*$", "");
		String body = url.contains("/") && !url.contains("/story/") ? null : read("stories/" + id + ".html");
		if (body == null)
			return "FULL_STORY_ERROR: no story for " + url;
		for (Element f : all(xml("catalog.xml"), "feed"))
		{
			Element src = xml("feeds/" + f.getAttribute("id") + ".xml");
			for (Element it : src == null ? new ArrayList<Element>() : kids(src, "item"))
				if (it.getAttribute("id").equals(id) && it.getAttribute("paid").equals("1")
						&& !"1".equals(p.get("wl")) && !authTokens.contains(p.getOrDefault("auth_t", "")))
					return "FULL_STORY_ERROR: subscription required";
		}
		return body;
	}

	// ---------------------------------------------------------------- accounts

	private String newUser(Map<String, String> p) throws IOException
	{
		String unique = p.getOrDefault("unique", "");
		String[] acc = unique.isEmpty() || "1".equals(p.get("recreate")) ? null : devices.get(unique);
		boolean dup = acc != null;
		if (acc == null)
		{
			acc = new String[] { "u" + (1001 + issued++), UUID.randomUUID().toString().substring(0, 8) };
			devices.put(unique.isEmpty() ? acc[0] : unique, acc);
			Files.writeString(new File(state, "users.txt").toPath(), acc[0] + " " + acc[1] + " " + (unique.isEmpty() ? acc[0] : unique) + "\n",
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return doc("account", "<username dup=\"" + (dup ? 1 : 0) + "\">" + acc[0] + "</username><password>" + acc[1] + "</password>");
	}

	/** Sign-in: refused unless data/users.txt holds the user with that password. */
	private String auth(Map<String, String> p) throws IOException
	{
		String file = read("users.txt");
		String user = p.getOrDefault("user", "").trim();
		for (String line : file == null ? new String[0] : file.split("\n"))
		{
			String[] f = line.trim().split("\\s+");
			if (!line.trim().startsWith("#") && f.length >= 2 && !user.isEmpty() && f[0].equals(user) && f[1].equals(p.getOrDefault("pw", "")))
			{
				String token = "at" + UUID.randomUUID().toString().replace("-", "");
				authTokens.add(token);
				return doc("auth", "<token>" + token + "</token>");
			}
		}
		return doc("auth", "<error>Invalid user name or password</error>");
	}

	// ---------------------------------------------------------------- sharing, push, ads, video, shortener

	private String pushreg(Map<String, String> p)
	{
		String pin = p.getOrDefault("pin", "");
		if (pin.isEmpty())
			return doc("push", "<error>Missing registration id</error>");
		return doc("push", "<message>" + ("delete".equals(p.get("action")) ? "unregistered" : "registered") + "</message>");
	}

	private String twitter(Map<String, String> p)
	{
		if (p.getOrDefault("duser", "").isEmpty())
			return doc("share", "<error>No Twitter account is set up</error>");
		if ("1".equals(p.get("test")))
			return doc("share", p.getOrDefault("dpw", "").isEmpty() ? "<error>Invalid Twitter password</error>" : "<message>Verified</message>");
		if (p.getOrDefault("message", "").trim().isEmpty())
			return doc("share", "<error>The message is empty</error>");
		return doc("share", "<message>Sent to Twitter as " + esc(p.get("duser")) + "</message>");
	}

	private String delicious(Map<String, String> p)
	{
		if (p.getOrDefault("duser", "").isEmpty() || p.getOrDefault("dpw", "").isEmpty())
			return doc("share", "<error>Invalid Delicious user name or password</error>");
		if ("1".equals(p.get("test")))
			return doc("share", "<message>Verified</message>");
		if (p.getOrDefault("url", "").isEmpty())
			return doc("share", "<error>No link to save</error>");
		return doc("share", "<message>Saved to Delicious</message>");
	}

	private String facebook(Map<String, String> p)
	{
		if ("1".equals(p.get("perms")))
			return doc("fb", "<facebookauth url=\"" + base + "/facebook/connect\"/>");
		if ("1".equals(p.get("key")))
		{
			if (fbGrants == 0)
				return doc("fb", "<error>Facebook did not grant access</error>");
			fbGrants--;
			String session = "fb" + UUID.randomUUID().toString().replace("-", "");
			fbSessions.add(session);
			return doc("fb", "<message>" + session + "</message>");
		}
		if (!fbSessions.contains(p.getOrDefault("sess", "")))
			return doc("fb", "<error>Not connected to Facebook</error>");
		return doc("fb", "<message>Posted to Facebook</message>");
	}

	/** Hands out the ads of data/ads.xml in turn (one per answer); noad=1 reports count views and clicks. */
	private String ads(Map<String, String> p) throws Exception
	{
		Element ads = xml("ads.xml");
		if ("1".equals(p.get("noad")))
		{
			String kind = p.getOrDefault("type", "").split(",")[0];
			String report = p.getOrDefault("report", "");
			adCounts.merge(kind + ":" + report, 1, Integer::sum);
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ads report=\"" + esc(report) + "\" views=\"" + adCounts.getOrDefault("view:" + report, 0)
					+ "\" clicks=\"" + adCounts.getOrDefault("click:" + report, 0) + "\"/>";
		}
		List<Element> list = kids(ads, "ad");
		if (list.isEmpty())
			return doc("ads", "<error>No ads</error>");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ads ttl=\"" + esc(ads.getAttribute("ttl")) + "\">");
		write(list.get(adTurn++ % list.size()), sb);
		return sb.append("</ads>").toString();
	}

	/** Media location for the id in the video URL and the client's bandwidth, from data/videos.txt. */
	private String video(Map<String, String> p) throws IOException
	{
		String file = read("videos.txt"), id = p.getOrDefault("id", ""), found = null;
		for (String line : file == null ? new String[0] : file.split("\n"))
		{
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && f[0].equals(id) && (f[1].equals(p.get("bw")) || (f[1].equals("*") && found == null)))
				found = f[2];
		}
		return doc("video", found == null ? "<error>This video is not available</error>" : "<media location=\"" + esc(found) + "\"/>");
	}

	/** bit.ly-shaped answer (reached through the JVM's HTTP proxy setting); short links redirect via /s/N. */
	private String shorten(String longUrl)
	{
		// Unlike the real bit.ly service, which needs an account login and API key, this answer
		// checks no credential. Its hash is the URL's 1-based position in shortUrls: the first
		// distinct URL gets "1" and a repeated URL keeps its number. The shortUrl it returns
		// points at this server's /s/N redirect, not at a bit.ly address.
		if (longUrl.isEmpty())
			return "{\"errorCode\":203,\"errorMessage\":\"MISSING_ARG_LONGURL\",\"statusCode\":\"ERROR\"}";
		if (!shortUrls.contains(longUrl))
			shortUrls.add(longUrl);
		String n = String.valueOf(shortUrls.indexOf(longUrl) + 1);
		String key = longUrl.replace("\\", "\\\\").replace("\"", "\\\"");
		return "{\"errorCode\":0,\"errorMessage\":\"\",\"results\":{\"" + key + "\":{\"hash\":\"" + n + "\",\"shortUrl\":\"" + base + "/s/" + n
				+ "\",\"userHash\":\"" + n + "\"}},\"statusCode\":\"OK\"}";
	}

	private static String imageName(String url)
	{
		String name = url.startsWith("icon://") ? url.substring(7) : url.replaceFirst("[?#].*$", "").replaceFirst("^.*/", "");
		return name.contains(".") ? name : name + ".png";
	}
}
