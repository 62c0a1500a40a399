/*
 * Base for HTTP requests to the MPP servers, run as a Runnable. run calls Process up to
 * mRetryCount + 1 times. Process builds the URL and parameter string through the overridable
 * ConstructURL and ConstructPOST, calls doRequest, and hands a non-empty 200 response to the
 * subclass's ProcessResponse. onStart and onFinished report each attempt to the optional
 * ISupportProgress. doRequest stores the body in data and the status in mResponseCode, and when
 * diagnostics are enabled it adds to static usage totals shared by all requests.
 */
package com.handmark.mpp.server;

import android.content.Context;
import android.os.Build;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public abstract class MppServerBase implements Runnable
{
	/**
	 * Both timeouts are in milliseconds, so 60000 is 60 seconds; setConnectTimeout and
	 * setReadTimeout can override them per request.
	 */
	private static final	int		HTTP_READ_TIMEOUT		= 60000;
	private static final	int		HTTP_CONNECT_TIMEOUT	= 60000;

	/**
	 * Compared with the diagnostics environment setting in the endpoint getters; any other value
	 * keeps the configured production server.
	 */
	public static final		int		ENV_PROD		= 0;
	public static final		int		ENV_QA			= 1;
	public static final		int		ENV_SIT			= 2;

	private static final	String	qa_baseurl		=	"http://staging1.example:80";
	private static final	String	sit_baseurl		=	"http://staging2.example:80";

	protected static final	String	VER				= "v";

	protected static final String EPW				= "epw";
	protected static final String PW				= "pw";
	protected static final String AUTH_T			= "auth_t";
	protected static final String AMP				= "&amp";
	protected static final String AND				= "&";
	protected static final String EQUALS			= "=";
	protected static final String ANDROID			= "and";
	protected static final String WL				= "wl";
	protected static final String PL				= "pl";
	protected static final String DEVICE			= "device";
	protected static final String BRANDING			= "mpp-branding";
	protected static final String PHN				= "phn";
	protected static final String CLIENT			= "mpp-client";
	protected static final String USER				= "user";
	protected static final String DIST				= "dist";
	protected static final String TABLET			= "tablet";
	protected static final String FORMAT			= "fmt";
	protected static final String USERAGENT			= "ua";
	protected static final String SLASH				= "/";
	protected static final String LOCALE			= "l";
	protected static final String PV				= "pv";
	protected static final String QUESTION_MARK		= "?";
	protected static final String BR				= "br";
	protected static final String LINK				= "link";

	protected static final String SERVER			= "mpp-baseurl";			// used to call the MPP servers -- production only
	protected static final String SERVER_SECURE		= "mpp-baseurlSecure";		// used to call the MPP servers -- production only
	/**
	 * Charset name passed to URLEncoder by addParam.
	 */
	protected static final String UTF8				= "UTF8";

	private static final	String	CONTENT_TYPE	= "Content-Type";
	private static final	String	ACCEPT_ENCODING	= "Accept-Encoding";
	private static final	String	GZIP			= "gzip";
	private static final	String	GET				= "GET";
	private static final	String	POST			= "POST";
	private static final	String	KB_LABEL		= " kb";

	/**
	 * Path segment placed after the client segment in ConstructURL; MppSearch sets "search?", so
	 * the parameters that follow read "search?&device=...".
	 */
	protected String SERVLET = "";

	protected ISupportProgress 	mProgress = null;
	protected	int				mReadTimeOut = HTTP_READ_TIMEOUT;
	protected	int				mConnectTimeOut = HTTP_CONNECT_TIMEOUT;
	/**
	 * Extra attempts after the first; only timeouts are retried, see run.
	 */
	protected	int				mRetryCount = 0;
	public	boolean				mUseSecureConnection = false;
	protected int				mResponseCode = 0;
	/**
	 * Static, so the byte total and request log are shared by every request instance until
	 * clearSessionUsage.
	 */
	protected static long		totalSessionBytes = 0;
	protected static ArrayList<String>	requestList = new ArrayList<String>();
	protected	int				mTotalBytes = 0;
	protected	boolean			mDo_post = true; 			// true for post; false for get
	protected	boolean			mAppendClient = true;		// append client string
	/**
	 * When non-empty, ConstructURL returns this as is instead of building a URL; doRequest
	 * overwrites it with the URL actually used.
	 */
	protected	String			mUrl = null;
	protected	String			mPostParams = null;
	/**
	 * Sent as the Content-Type header on GET as well as POST requests.
	 */
	protected	String			mContentType = "application/x-www-form-urlencoded;charset=utf-8";
	/**
	 * Cleared by onStart before each attempt and set by any failure path in Process or by subclass
	 * parsing.
	 */
	protected	boolean			isError				= false;
	protected	String			mResponse			= null;

	public MppServerBase()
	{
		super();
		initialze_proxy();
	}

	public MppServerBase(ISupportProgress iProgress)
	{
		super();
		initialze_proxy();
		mProgress = iProgress;
	}

	/**
	 * Takes a ready URL and parameter string; an empty post selects GET, where ConstructPOST still
	 * builds the default parameters and doRequest appends them to this URL.
	 */
	public MppServerBase(String url, String post)
	{
		mUrl = url;
		if (post != null && post.length() > 0)
		{
			mPostParams = post;
			mDo_post = true;
		}
		else
		{
			mDo_post = false;
		}
	}

	/**
	 * Appends "&key=value" with the value URL-encoded, so key q and value "a b" give "&q=a+b";
	 * every parameter, the first included, starts with "&". If encoding fails, "&key=" is still
	 * written with no value.
	 */
	public void addParam(StringBuilder sb, String key, String value)
	{
		sb.append(AND);
		sb.append(key);
		sb.append(EQUALS);
		try
		{
			sb.append(URLEncoder.encode(value, UTF8));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * One chunk read by doRequest: the 8192-byte array and how many of its bytes are valid.
	 */
	private class Buffer
	{
		public byte[] buffer = null;
		public int bytes = 0;
	}

	public void setProgress(ISupportProgress iProgress)
	{
		mProgress = iProgress;
	}

	public boolean isResponeError()
	{
		return isError;
	}

	/**
	 * Never returns null; an unset response reads as an empty string.
	 */
	public String getResponeString()
	{
		return (mResponse != null ? mResponse : "");
	}

	public void setResponeString(StringBuilder str)
	{
		if (str != null)
			mResponse = str.toString();
	}

	public void setErrorResponse(StringBuilder msg)
	{
		if (msg != null)
			mResponse = msg.toString();
		isError = true;
	}

	public void setErrorResponse(String msg)
	{
		mResponse = msg;
		isError = true;
	}

	public void setRetryCount(int retry)
	{
		mRetryCount = retry;
	}
	public void setConnectTimeout(int timeout)
	{
		mConnectTimeOut = timeout;
	}
	public void setReadTimeout(int timeout)
	{
		mReadTimeOut = timeout;
	}
	public int getResponseCode()
	{
		return mResponseCode;
	}

	public static void clearSessionUsage()
	{
		totalSessionBytes = 0;
		requestList.clear();
	}

	/**
	 * Builds CSV text with a header row and one line per logged request, in the field order
	 * doRequest writes; with no requests it returns "No Usage".
	 */
	public static String getSessionUsageDetailed()
	{
		String s = "No Usage";
		if (requestList != null && requestList.size() != 0)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Request time").append(",");
			sb.append("Response size").append(",");
			sb.append("Request duration").append(",");
			sb.append("Request type").append('\n');
			for (String responseDetails : requestList)
			{
				sb.append(responseDetails).append('\n');
			}
			s = sb.toString();
		}
		return s;
	}

	public static String getSessionUsage()
	{
		// Integer division truncates, so 1536 bytes shows as "1 kb".
		return (totalSessionBytes / 1024) + KB_LABEL;
	}

	public int getTotalBytes()
	{
		return mTotalBytes;
	}

	protected void initialze_proxy()
	{
	}

	/**
	 * Rebuilds mUrl and mPostParams from the Construct methods, stores them, and returns their
	 * concatenation; hashCode is derived from this string.
	 */
	public String key()
	{
		StringBuilder sb = new StringBuilder();

		mUrl = ConstructURL();
		mPostParams = ConstructPOST();

		sb.append(mUrl);
		sb.append(mPostParams);

		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		return key().hashCode();
	}

	@Override
	public boolean equals(Object req)
	{
		boolean bFound = false;

		if (!(req instanceof MppServerBase))
		{
			bFound = false;
		}
		else
		{
			MppServerBase request = (MppServerBase) req;
			boolean bUrlEquals = false;
			if (request.mUrl != null && mUrl != null)
			{
				bUrlEquals = request.mUrl.equals(mUrl);
			}
			else
			{
				bUrlEquals = (request.mUrl == mUrl) ? true : false;
			}
			boolean bPostEquals = false;
			if (request.mPostParams != null && mPostParams != null)
			{
				bPostEquals = request.mPostParams.equals(mPostParams);
			}
			else
			{
				bPostEquals = (request.mPostParams == mPostParams) ? true : false;
			}

			bFound = (bUrlEquals && bPostEquals);
		}

		return bFound;
	}

	@Override
	public void run()
	{
		try
		{
			// mRetryCount of 2 allows up to 3 attempts. Only a client timeout leads to another
			// attempt. Any other failure calls ProcessFailure once and stops, as does a timeout on
			// the last attempt.
			int tries = mRetryCount + 1;

			while (tries > 0)
			{
				if (Process(mDo_post))
				{
					break;
				}
				else
				{
					if (mResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
					{
						Diagnostics.i(TAG(), "Trying request again...");
					}
					else
					{
						ProcessFailure();
						return;
					}
				}
				--tries;
			}
			if (tries == 0)
			{
				ProcessFailure();
			}
		}
		catch (EOFException e)
		{
			Diagnostics.e(TAG(), e);
		}
	}

	protected abstract String TAG();

	public int getCallId()
	{
		return 0;
	}

	/**
	 * Default ignores the body and returns false; subclasses parse data here, and Process does not
	 * use the returned value.
	 */
	public boolean ProcessResponse() throws EOFException
	{
		return false;
	}

	public void ProcessFailure()
	{
	}

	/**
	 * Starts from the configured secure server; with diagnostics enabled, the environment setting
	 * swaps in the QA or SIT base with "http:" changed to "https:".
	 */
	public static String getSecureServerEndpoint()
	{
		String server = Configuration.getProperty(SERVER_SECURE);

		if (Diagnostics.getInstance().isEnabled())
		{
			int environment = AppSettings.getInstance().getDiagnosticsEnvironment();

			switch (environment)
			{
				default:
					// nothing to do
					break;

				case ENV_QA:
					server = qa_baseurl.replace("http:", "https:");
					break;

				case ENV_SIT:
					server = sit_baseurl.replace("http:", "https:");
					break;
			}
		}

		return server;
	}

	/**
	 * Same selection as getSecureServerEndpoint, but keeps the plain http scheme.
	 */
	public static String getServerEndpoint()
	{
		String server = Configuration.getProperty(SERVER);

		if (Diagnostics.getInstance().isEnabled())
		{
			int environment = AppSettings.getInstance().getDiagnosticsEnvironment();

			switch (environment)
			{
				default:
					// nothing to do
					break;

				case ENV_QA:
					server = qa_baseurl;
					break;

				case ENV_SIT:
					server = sit_baseurl;
					break;
			}
		}

		return server;
	}

	/**
	 * Builds only when mUrl is empty: server, client segment, SERVLET, then device, version,
	 * optional branding and tablet flag, platform, user, distribution and phone number.
	 */
	protected String ConstructURL()
	{
		String strURL = mUrl;
		if (mUrl == null || mUrl.length() == 0)
		{
			StringBuilder strBuilder = new StringBuilder();
			if (mUseSecureConnection)
			{
				strBuilder.append(getSecureServerEndpoint());
			}
			else
			{
				strBuilder.append(getServerEndpoint());
			}

			if (mAppendClient)
			{
				// A slash is added only when missing, so a base already ending in "/" does not get
				// "//".
				if (!strBuilder.toString().endsWith("/"))
				{
					strBuilder.append(SLASH);
				}
				strBuilder.append(Configuration.getProperty(CLIENT));
			}
			// Platform is "and", or "and_" followed by the carrier when carrier detection is on.
			StringBuilder platform = new StringBuilder();
			platform.append(ANDROID);
			if (Configuration.carrier_detect())
			{
				platform.append("_");
				platform.append(AppSettings.getInstance().getCarrier());
			}

			if (!strBuilder.toString().endsWith("/"))
			{
				strBuilder.append(SLASH);
			}
			strBuilder.append(SERVLET);
			addParam(strBuilder, DEVICE, Build.MODEL);
			addParam(strBuilder, VER, Configuration.getMppVersion());

			String br = Configuration.getProperty(BRANDING);
			if (br.length() > 0)
				addParam(strBuilder, BR, br);

			if (Configuration.isTabletLayout())
				addParam(strBuilder, TABLET, "1");
			addParam(strBuilder, PL, platform.toString());
			addParam(strBuilder, USER, AppSettings.getInstance().getUser());
			addParam(strBuilder, DIST, AppSettings.getInstance().getDistribution());
			addParam(strBuilder, PHN, Configuration.getPhoneNumber());

			strURL = strBuilder.toString();
		}

		return strURL;
	}

	/**
	 * Builds pv, l and, when a subscribe URL is configured, wl, but only when mPostParams is
	 * empty; a stored string is returned unchanged.
	 */
	protected String ConstructPOST()
	{
		String strPost = mPostParams;

		if (mPostParams == null || mPostParams.length() == 0)
		{
			StringBuilder strBuilder = new StringBuilder();
			addParam(strBuilder, PV, Configuration.getPlatformVersion());
			addParam(strBuilder, LOCALE, Configuration.getEdition());
			if (Configuration.userRegistrationSubscribeURL().length() > 0)
			{
				addParam(strBuilder, WL, AppSettings.getInstance().getAuthWL());
			}
			strPost = strBuilder.toString();
		}
		return strPost;
	}

	public boolean Process(boolean do_post) throws EOFException
	{
		boolean bReturn = true;

		try
		{
			// Resets mTotalBytes and isError for this attempt before the request is built.
			onStart();
			String url = ConstructURL();
			String post_params = ConstructPOST();

			mTotalBytes = doRequest(url, do_post, post_params);
			Diagnostics.d(TAG(), "bytes returned=" + mTotalBytes);

			// A non-200 status returns 0 bytes, so nothing is parsed, and Process returns
			// false.
			if (mResponseCode != HttpURLConnection.HTTP_OK)
			{
				bReturn = false;
				isError = true;
			}
			else if (mTotalBytes > 0)
			{
				// An EOFException from ProcessResponse is an IOException, so it lands in the
				// IOException branch below and is reported as HTTP_UNAVAILABLE.
				ProcessResponse();
			}
		}
		catch (SocketTimeoutException e)
		{
			bReturn = false;
			// Timeouts map to HTTP_CLIENT_TIMEOUT, the only code run retries on.
			mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT");
			bReturn = false;
			isError = true;
		}
		catch (MalformedURLException e)
		{
			bReturn = false;
			isError = true;
			e.printStackTrace();
			mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR");
		}
		catch (IOException e)
		{
			bReturn = false;
			isError = true;
			mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE;
			Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE");
			Diagnostics.w(TAG(), e);

			// set status message
			Context ctx = Configuration.getApplicationContext();

			// The message is set only when an application context exists; otherwise mResponse
			// keeps its earlier value.
			if (ctx != null)
			{
				mResponse = ctx.getString(R.string.networkunavailable);
			}
		}
		catch (OutOfMemoryError e)
		{
			bReturn = false;
			isError = true;
			Diagnostics.e(TAG(), e);
		}
		catch (Exception e)
		{
			bReturn = false;
			isError = true;
			Diagnostics.e(TAG(), e);
		}

		// Runs after every attempt, successful or not, with the real status or the code mapped
		// from the exception.
		onFinished(mResponseCode);

		return bReturn;
	}

	/**
	 * Body of the last non-empty 200 response; an empty or failed response leaves the previous
	 * array in place, which is why Process parses only when mTotalBytes is positive.
	 */
	public byte[]			data;


	public int doRequest(String strURL, boolean do_post, String post_params) throws MalformedURLException,
	IOException
	{
		URLConnection 		connection;
		HttpURLConnection	httpConnection ;
		List<Buffer>		buffers;
		Buffer				buf;
		int					totalSize = 0;
		long				requestDuration = 0;
		long				requestStartTime = System.currentTimeMillis();

		Diagnostics.d(TAG(), strURL);
		// The URL and parameters used are stored back, so equals later compares what was last
		// sent.
		mUrl = strURL;
		if (post_params != null)
		{
			Diagnostics.d(TAG(), post_params);
			mPostParams = post_params;
		}

		URL url;
		// POST, or a missing parameter string, uses the URL alone; a GET appends the parameters,
		// so "...&tablet=1" followed by "&pv=2" gives "...&tablet=1&pv=2".
		if (do_post || post_params == null)
		{
			url = new URL(strURL);
		}
		else
		{
			url = new URL(strURL + post_params);
		}

		connection = url.openConnection();

		try
		{
			httpConnection = (HttpURLConnection) connection;
			httpConnection.setConnectTimeout(mConnectTimeOut);
			httpConnection.setReadTimeout(mReadTimeOut);
			httpConnection.setDoInput(true);
			// POST is used only when requested and there is a body to write; do_post with null
			// parameters falls back to GET.
			httpConnection.setDoOutput(do_post && post_params != null);
			httpConnection.setUseCaches(false);
			httpConnection.setRequestMethod((do_post && post_params != null) ? POST : GET);

			httpConnection.setRequestProperty(CONTENT_TYPE, mContentType);
			httpConnection.setRequestProperty(ACCEPT_ENCODING, GZIP);

			if (do_post && post_params != null)
			{
				// The body is encoded with the platform default charset by getBytes.
				httpConnection.getOutputStream().write(post_params.getBytes());
			}

			mResponseCode = httpConnection.getResponseCode();
			// Non-200 responses are not read, so the method returns 0 and data is left as it was.
			if (mResponseCode == HttpURLConnection.HTTP_OK)
			{
				BufferedInputStream in = null;
				byte[] buffer;
				int length = 8192;

				try
				{
					in = new BufferedInputStream(httpConnection.getInputStream(), 8192);
					buffers = new ArrayList<Buffer>();

					while (length != -1)
					{
						// Each read gets a fresh array so stored chunks are not overwritten;
						// zero-byte reads are skipped and -1 ends the loop.
						buffer = new byte[8192];
						length = in.read(buffer, 0, 8192);
						if (length > 0)
						{
							buf = new Buffer();
							buf.buffer = buffer;
							buf.bytes = length;
							totalSize += length;

							buffers.add(buf);
						}
					}
				}
				finally
				{
					if (in != null)
					{
						in.close();
					}
				}

				// Covers connect, send and the full body read; it stays 0 for non-200 responses.
				requestDuration = (System.currentTimeMillis() - requestStartTime);

				// Chunks are copied in order into one array sized to the total, so reads of 8192
				// and 100 bytes give an 8292-byte data; each chunk array is dropped once copied.
				if (totalSize > 0)
				{
					data = new byte[totalSize];
					{
						int offset = 0;
						for (int ib = 0; ib < buffers.size(); ib++)
						{
							buf = buffers.get(ib);
							for (int i = 0; i < buf.bytes && offset < totalSize; ++i, ++offset)
							{
								data[offset] = buf.buffer[i];
							}
							buf.buffer = null;
						}
					}
				}
			}
		}
		finally
		{
			((HttpURLConnection) connection).disconnect();
		}

		// Each logged line is the time in milliseconds, size in bytes, duration in milliseconds,
		// then the servlet or, if none is set, the full URL.
		if (Diagnostics.getInstance().isEnabled(6))
		{
			totalSessionBytes += totalSize;
			StringBuilder sb = new StringBuilder();
			sb.append(System.currentTimeMillis()).append(",");
			sb.append(totalSize).append(",");
			sb.append(requestDuration).append(",");
			if (SERVLET != null && SERVLET.length() != 0)
			{
				sb.append(SERVLET);
			}
			else
			{
				sb.append(strURL);
			}

			requestList.add(sb.toString());
		}

		return totalSize;
	}

	/**
	 * Exceptions from the progress callback are printed and swallowed here and in onFinished, so
	 * the request goes ahead regardless.
	 */
	protected void onStart()
	{
		try
		{
			mTotalBytes  = 0;
			isError = false;
			if (mProgress != null)
			{
				mProgress.onStartProgress(this);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void onFinished(int completionCode)
	{
		try
		{
			if (mProgress != null)
			{
				mProgress.onFinishedProgress(this, completionCode);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
