/*
 * Builds web service URLs, sends each as a request through HttpAuth's authenticated call on
 * HttpExecutor, and parses the XML answer with a SAX handler into a VRWebServiceResponse. Most
 * request methods only assemble a URL, often with the device id from appendImei, and hand it with
 * a request type to submit, which returns a Future. AsyncRequest can then wait on that Future in
 * the background and give one result to a handler. doGet turns exceptions into error responses and
 * repeats a request once after reopening the session.
 */
package com.normetia.viewranger.net;

import android.os.AsyncTask;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.VRCountry;
import com.normetia.viewranger.network.compatibility.http.HttpAccountService;
import com.normetia.viewranger.network.compatibility.http.HttpAuth;
import com.normetia.viewranger.network.compatibility.http.HttpBaseService;
import com.normetia.viewranger.network.compatibility.http.HttpBuddyService;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.network.compatibility.http.HttpExecutor;
import com.normetia.viewranger.network.compatibility.http.HttpMapService;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.osito.androidpromise.deferred.Deferred;
import org.osito.androidpromise.deferred.Promise;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The older UI's interface to the XML web service: the same requests as the services in
 * network.compatibility.http (whose URLs it reuses where they hand them out), answered in this
 * package's VRWebServiceResponse through this package's VRWebServiceResponseHandler. The session
 * is HttpAuth's, shared with those services.
 */
public class VRHttpInterface
{
	/**
	 * Same value as HttpAccountService's constant, so callers of either layer pass the same action
	 * to the account request.
	 */
	public static final int VALIDATE_ACTION_NONE = HttpAccountService.VALIDATE_ACTION_NONE;

	/**
	 * Created by the first getInstance() call, under the class lock.
	 */
	private static VRHttpInterface sInstance;
	/**
	 * Built once by getHttpClient() and kept for the life of the process.
	 */
	private static HttpClient sHttpClient;

	/**
	 * The screen size the map prompt asks for, as HttpMapService sends it.
	 */
	public static class ScreenSpecs extends HttpMapService.ScreenSpecs
	{
	}

	public interface WebCallResultHandler
	{
		/**
		 * Called on a background thread with a non-null response; on failure, an error response.
		 */
		void onResultFromBackThread(VRWebServiceResponse result);
	}

	/**
	 * Waits for a request in the background and hands its response to the handler, once.
	 */
	public static class AsyncRequest
	{
		/**
		 * The task's Integer result is not used; what matters is that send is called from it.
		 */
		private final AsyncTask<Integer, Integer, Integer> task;

		public AsyncRequest(final Future<VRWebServiceResponse> request, final WebCallResultHandler handler)
		{
			task = new AsyncTask<Integer, Integer, Integer>()
			{
				// Makes send report only once: doInBackground and onCancelled can both reach send,
				// and send is synchronized so the check and set happen together across threads.
				private boolean sentResultOnce = false;

				@Override
				protected Integer doInBackground(Integer... args)
				{
					VRWebServiceResponse response = null;
					String errorText = null;
					try
					{
						// Blocks this background thread until the Future completes; a null Future
						// gives a null response, which send turns into an error.
						response = request != null ? request.get() : null;
					}
					catch (CancellationException e)
					{
						errorText = "cancelled";
					}
					catch (InterruptedException | ExecutionException e)
					{
						// Leaves both response and errorText null, so send reports the generic
						// communication-failed text.
						VRDebug.logException(e);
					}
					send(response, errorText);
					return 0;
				}

				@Override
				protected void onCancelled()
				{
					super.onCancelled();
					// Reports a cancellation that came before doInBackground sent anything; if it
					// already sent, the flag makes this call do nothing.
					send(null, "cancelled");
				}

				private synchronized void send(VRWebServiceResponse result, String errorText)
				{
					if (sentResultOnce)
						return;
					sentResultOnce = true;
					if (result == null)
					{
						// A missing response becomes an error response with request type -1, so
						// the handler is never given null.
						result = new VRWebServiceResponse(-1);
						result.setError();
					}
					// A text is filled in only when none is set, so the response's own error text
					// is kept; a cancellation gives "cancelled", any other missing text the
					// localized communication error.
					if (result.isError() && result.getErrorText() == null)
					{
						result.setErrorText(errorText != null ? errorText
								: VRStringTable.loadResourceString(R.string.error_internet_communication_failed));
					}
					if (handler != null)
					{
						handler.onResultFromBackThread(result);
					}
				}
			};
		}

		/**
		 * An AsyncTask can be executed only once, so start must be called at most once per
		 * AsyncRequest.
		 */
		public void start()
		{
			task.execute(0);
		}
	}

	public static synchronized VRHttpInterface getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new VRHttpInterface();
		}
		return sInstance;
	}

	public static int versionToUrlVersion(String version)
	{
		return HttpBaseService.versionToUrlVersion(version);
	}

	/**
	 * The session is gone or the user changed: the next request opens a new one.
	 */
	public void requestNewSessionOnNextRequest()
	{
		HttpAuth.getInstance().requestAuth();
	}

	/**
	 * An Apache HTTP client for the Volley requests of the older screens.
	 */
	public synchronized HttpClient getHttpClient()
	{
		// A thread-safe connection manager lets concurrent requests share this one client.
		if (sHttpClient == null)
		{
			BasicHttpParams params = new BasicHttpParams();
			// This client is created only to lend its scheme registry to the connection manager
			// built on the next line.
			DefaultHttpClient base = new DefaultHttpClient(params);
			sHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, base.getConnectionManager().getSchemeRegistry()), params);
		}
		return sHttpClient;
	}

	// ---- generic requests ----

	/**
	 * Blocks until the response is fetched and parsed; not for the main thread.
	 */
	public VRWebServiceResponse doGetOnCallingThread(String url, int requestType)
	{
		// Retry is on: an answer with code 101 reopens the session and the request is made once
		// more.
		return doGet(url, requestType, true);
	}

	public Future<VRWebServiceResponse> doURLGet(final String url, final int requestType)
	{
		return submit(url, requestType);
	}

	/**
	 * Fetches a store link (answer RESULT 1/2); the promise is resolved with the response.
	 */
	public Promise<VRWebServiceResponse> makeBoolURLCheckRequest(final String url)
	{
		final Deferred<VRWebServiceResponse> deferred = Deferred.newDeferred();
		// Runs off the calling thread; the deferred is resolved with doGet's response, error
		// responses included.
		HttpExecutor.get().submit(new Runnable()
		{
			@Override
			public void run()
			{
				deferred.resolve(doGet(url, 41, true));
			}
		});
		return deferred;
	}

	// ---- buddy beacon ----

	public String buildSubmitBuddyBeaconRequest(double lat, double lon, double alt, int heading, double speed, long positionTime,
	                                            String sharedPin, Collection<VRBuddy> buddies, boolean prefsSendOnly)
	{
		return HttpBuddyService.getInstance().buildSubmitBuddyBeaconRequest(lat, lon, alt, heading, speed, positionTime, sharedPin, buddies, prefsSendOnly);
	}

	public Future<VRWebServiceResponse> makeSubmitBuddyBeaconRequest(double lat, double lon, double alt, int heading, double speed, long positionTime,
	                                                                 String sharedPin, Collection<VRBuddy> buddies, boolean prefsSendOnly)
	{
		String url = buildSubmitBuddyBeaconRequest(lat, lon, alt, heading, speed, positionTime, sharedPin, buddies, prefsSendOnly);
		// A null URL from the buddy service means there is nothing to send: the caller gets a null
		// Future, not an error response, and must check for it.
		return url == null ? null : submit(url, 17);
	}

	// ---- routes ----

	/**
	 * The publisher, description and ownership of routes of a search result.
	 */
	public Future<VRWebServiceResponse> makeRouteExtraInfoRequest(List<String> routeIds)
	{
		// Ids are URL-encoded one by one and joined with plain commas. Example: ids "a b" and "c"
		// give ids=a+b,c followed by &imei= and the device id.
		StringBuilder sb = new StringBuilder(VRConfigure.getWebServiceBaseUrl());
		sb.append("routeExtraInfo.php?ids=");
		for (int i = 0; i < routeIds.size(); i++)
		{
			if (i > 0)
				sb.append(',');
			sb.append(encode(routeIds.get(i)));
		}
		// Without a device id the imei parameter is left out entirely.
		appendImei(sb, "&imei=");
		return submit(sb.toString(), 35);
	}

	public Future<VRWebServiceResponse> makeDownloadRouteRequest(String routeId)
	{
		return submit(routeUrl("routestart.php?", routeId), 10);
	}

	public Future<VRWebServiceResponse> makeAcceptDownloadRouteRequest(String routeId)
	{
		return submit(routeUrl("routeaccept.php?", routeId), 11);
	}

	public Future<VRWebServiceResponse> makeCompleteDownloadRouteRequest(String routeId)
	{
		return submit(routeUrl("routecomplete.php?", routeId), 12);
	}

	/**
	 * Shared by the three route download steps, which differ only in script and request type; the
	 * int cast makes the country print as a decimal number.
	 */
	private String routeUrl(String script, String routeId)
	{
		StringBuilder sb = new StringBuilder(VRConfigure.getWebServiceBaseUrl());
		sb.append(script).append("rtid=").append(encode(routeId));
		sb.append("&country=").append((int) VRCountry.countryForRouteDownloads());
		appendImei(sb, "&imei=");
		return sb.toString();
	}

	// ---- maps ----

	public Future<VRWebServiceResponse> makeDownloadStartRequest(short country, int scale, String layerIdOrName, int downloadMode,
	                                                             VRRectangle visibleRect, boolean supressAlertMessage)
	{
		// HttpDownloadService builds the URL; when it returns null no request is made and the
		// caller gets a null Future.
		String url = HttpDownloadService.getInstance().getDownloadStartRequestUrl(country, scale, layerIdOrName, null, downloadMode, visibleRect, supressAlertMessage);
		return url == null ? null : submit(url, 5);
	}

	public Future<VRWebServiceResponse> makeDownloadAcceptRequest()
	{
		StringBuilder sb = new StringBuilder(VRConfigure.getWebServiceMapAcceptBaseUrl());
		// imei= is appended straight after the base URL, with no separator added; with no device
		// id the bare base URL is requested.
		appendImei(sb, "imei=");
		return submit(sb.toString(), 6);
	}

	public Future<VRWebServiceResponse> makeDownloadRejectRequest()
	{
		StringBuilder sb = new StringBuilder(VRConfigure.getWebServiceMapRejectBaseUrl());
		appendImei(sb, "imei=");
		return submit(sb.toString(), 7);
	}

	public Future<VRWebServiceResponse> makeDownloadCompleteRequest()
	{
		StringBuilder sb = new StringBuilder(VRConfigure.getWebServiceMapCompleteBaseUrl());
		appendImei(sb, "imei=");
		return submit(sb.toString(), 9);
	}

	/**
	 * Downloads the file through HttpDownloadService; the answer carries its error, if any.
	 */
	public Future<VRWebServiceResponse> makeDownloadGetRequest(String fileDownloadUrl, String filePath, int fileSize,
	                                                           boolean failOnAuthFail, VRProgressHandler caller)
	{
		// The download starts here at once; the returned Future only waits for it and converts the
		// other package's response type into this package's.
		final Future<com.normetia.viewranger.network.compatibility.VRWebServiceResponse> download =
				HttpDownloadService.getInstance().makeDownloadGetRequest(fileDownloadUrl, filePath, fileSize, failOnAuthFail, caller, null);
		return HttpExecutor.get().submit(new Callable<VRWebServiceResponse>()
		{
			@Override
			public VRWebServiceResponse call() throws Exception
			{
				com.normetia.viewranger.network.compatibility.VRWebServiceResponse result = download.get();
				if (result == null)
				{
					// cancelled
					return null;
				}
				// Only the auth state and the error fields are carried over; nothing else from the
				// download's response reaches the caller.
				VRWebServiceResponse response = new VRWebServiceResponse(8);
				response.setAuthOk(result.isAuthOk());
				if (result.isError())
				{
					response.setError();
					response.setErrorText(result.getErrorText());
					response.setErrorCode(result.getErrorCode());
				}
				return response;
			}
		});
	}

	public Future<VRWebServiceResponse> makeGazetteerDownloadRequest(short country)
	{
		StringBuilder sb = new StringBuilder(VRConfigure.getWebServiceBaseUrl());
		sb.append("getGazetteer.php?country=").append(country);
		if (country == 17)
		{
			sb.append("&version=2");
		}
		return submit(sb.toString(), 31);
	}

	/**
	 * Asks the activation service for the licence key of a voucher or serial number (the key is
	 * checked by VRLicenseManager as any other).
	 */
	public Future<VRWebServiceResponse> makeLicenseKeyRequest(String serialNumber)
	{
		StringBuilder sb = new StringBuilder(VRConfigure.getWebServiceActivationBaseUrl());
		appendImei(sb, "imeinum=");
		// The ampersand opens this part, so with no device id the query goes on with &partid right
		// after the base URL.
		sb.append("&partid=AUGM&serialnum=").append(encode(serialNumber));
		return submit(sb.toString(), 0);
	}

	// ---- map prompt ----

	public Future<VRWebServiceResponse> mapPromptCountryOptions(HttpMapService.ScreenSpecs specs)
	{
		return mapPromptCountryOptions(null, specs);
	}

	public Future<VRWebServiceResponse> mapPromptCountryOptions(Integer countryId, HttpMapService.ScreenSpecs specs)
	{
		StringBuilder sb = new StringBuilder(VRConfigure.getWebServiceBaseUrl());
		sb.append("mapPromptOptions.php?&os=android");
		// Null and negative ids both leave country_id out of the URL.
		if (countryId != null && countryId >= 0)
		{
			sb.append("&country_id=").append(countryId);
		}
		sb.append("&trial=").append(VRConfigure.isTrial() ? "1" : "0");
		appendImei(sb, "&imei=");
		sb.append("&version=").append(versionToUrlVersion(VRConfigure.getVersion()));
		sb.append("&appstore=").append(VRConfigure.getAppStoreFlag());
		if (specs != null)
		{
			sb.append("&scrWidth=").append(specs.widthPixels);
			sb.append("&scrHeight=").append(specs.heightPixels);
			// Screen size in hundredths of an inch, truncated: 4.5 inches sends 450.
			sb.append("&scrInches=").append((int) (specs.inches * 100));
		}
		sb.append("&skipLogin=1");
		return submit(sb.toString(), 38);
	}

	public Future<VRWebServiceResponse> mapPromptOtherCountriesList()
	{
		return submit(VRConfigure.getWebServiceBaseUrl() + "mapPromptCountryList.php", 39);
	}

	public Future<VRWebServiceResponse> mapPromptTopupOptions(short countryId)
	{
		StringBuilder sb = new StringBuilder(VRConfigure.getWebServiceBaseUrl());
		sb.append("mapPromptTokenList.php?&os=android&country_id=").append(countryId);
		sb.append("&appstore=").append(VRConfigure.getAppStoreFlag());
		appendImei(sb, "&imei=");
		return submit(sb.toString(), 40);
	}

	// ---- account ----

	/**
	 * @param imei the device id the caller read; the request carries DeviceIdUtils' id, the same
	 *             one the licence keys are checked against
	 */
	public Future<VRWebServiceResponse> makeValidateAccountRequest(String emailOrUsername, String password, String imei,
	                                                               int action, String option, String deviceName)
	{
		return submit(HttpAccountService.getInstance().getValidateAccountUrl(emailOrUsername, password, false, action, option, deviceName), 26);
	}

	public Future<VRWebServiceResponse> makeCreateNewUserRequest(String email, String password, String oldAccountUserName, String deviceName)
	{
		return submit(HttpAccountService.getInstance().getCreateNewUserUrl(email, password, oldAccountUserName, deviceName), 13);
	}

	public Future<VRWebServiceResponse> makeChangePasswordRequest(String emailOrUsername, String oldPassword, String newPassword)
	{
		return submit(HttpAccountService.getInstance().getChangePasswordUrl(emailOrUsername, oldPassword, newPassword), 14);
	}

	public Future<VRWebServiceResponse> makeResendPasswordRequest(String username, String email)
	{
		return submit(HttpAccountService.getInstance().getResendPasswordUrl(username, email), 15);
	}

	// ---- plumbing ----

	private static void appendImei(StringBuilder sb, String name)
	{
		// The device id may be null; then the whole name=value pair is omitted rather than sent
		// empty.
		String deviceId = DeviceIdUtils.getDeviceId();
		if (deviceId != null)
		{
			sb.append(name).append(encode(deviceId));
		}
	}

	private static String encode(String value)
	{
		try
		{
			// A null value gives an empty parameter, e.g. rtid= with nothing after it, rather than
			// the text "null".
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	private Future<VRWebServiceResponse> submit(final String url, final int requestType)
	{
		// Each submitted URL runs doGet on HttpExecutor with retry on; the Future's get() returns
		// the parsed or error response.
		return HttpExecutor.get().submit(new Callable<VRWebServiceResponse>()
		{
			@Override
			public VRWebServiceResponse call() throws Exception
			{
				return doGet(url, requestType, true);
			}
		});
	}

	/**
	 * Never throws: network, session and parse failures come back as error responses. An answer
	 * that the session is gone (code 101) opens a new session and tries once more.
	 */
	private VRWebServiceResponse doGet(String url, int requestType, boolean retryOnAuthFailure)
	{
		VRWebServiceResponse result;
		try
		{
			// An account request's user name and password hash go in a POST body, as HttpAccountService sends them.
			Request request = HttpAccountService.newRequestBuilder(url).addHeader("Accept-Encoding", "gzip").build();
			// Session handling lies with HttpAuth; failures there surface as the AuthException
			// caught below.
			Response response = HttpAuth.getInstance().doAuthenticatedCall(request);
			try
			{
				InputStream in = response.body().byteStream();
				String encoding = response.header("Content-Encoding");
				// Because the request sets Accept-Encoding itself, OkHttp leaves the body
				// compressed; without this step the parser would read gzip bytes.
				if (encoding != null && encoding.contains("gzip"))
				{
					in = new GZIPInputStream(in);
				}
				VRWebServiceResponseHandler handler = new VRWebServiceResponseHandler(requestType, url);
				// The body is decoded as UTF-8 whatever charset the response declares.
				newReader(handler).parse(new InputSource(new BufferedReader(new InputStreamReader(in, "UTF-8"))));
				result = handler.getParsedData();
			}
			finally
			{
				// Closing in finally releases the connection even when parsing throws.
				response.close();
			}
		}
		catch (HttpBaseService.AuthException e)
		{
			// Each catch returns at once, so the retry on code 101 below is only reached for a
			// parsed answer.
			result = new VRWebServiceResponse(requestType);
			result.setError();
			// The exception may carry the failed answer; only then is its error text used,
			// otherwise the text stays null.
			if (e.result != null)
				result.setErrorText(e.result.getErrorText());
			return result;
		}
		catch (ExposedException e)
		{
			result = new VRWebServiceResponse(requestType);
			result.setError();
			result.setErrorText(e.getMessage());
			return result;
		}
		catch (IOException e)
		{
			VRDebug.logWarning(10, "IO Exception in web services: " + e.toString());
			result = new VRWebServiceResponse(requestType);
			result.setError();
			// Flags the response as a connection failure as well as an error, so it can be told
			// apart from an error the server sent.
			result.setConnectionFailed();
			result.setErrorText(VRStringTable.loadResourceString(R.string.error_networkUnreachable));
			if (e instanceof SocketTimeoutException)
			{
				// After a timeout the next request opens a new session.
				HttpAuth.getInstance().requestAuth();
			}
			return result;
		}
		catch (InterruptedException e)
		{
			// An interruption gives an error with no text; if the response goes through
			// AsyncRequest, send fills in the generic text.
			result = new VRWebServiceResponse(requestType);
			result.setError();
			return result;
		}
		catch (Exception e)
		{
			VRDebug.logWarning(10, "Web service parsing exception:" + e.toString());
			result = new VRWebServiceResponse(requestType);
			result.setError();
			result.setErrorText(VRStringTable.loadResourceString(R.string.error_internet_communication_failed));
			return result;
		}

		// Code 101 reopens the session and repeats the request with retry off, so a second 101 is
		// returned as is. Example: expired session, answer 101, requestAuth, doGet again, parsed
		// answer returned.
		if (result != null && result.isError() && result.getErrorCode() == 101 && retryOnAuthFailure)
		{
			HttpAuth.getInstance().requestAuth();
			return doGet(url, requestType, false);
		}
		return result;
	}

	private static XMLReader newReader(VRWebServiceResponseHandler handler) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(true); // as Android's parser is by default: the handler reads localName
		SAXParser parser = factory.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		try
		{
			// External entities are turned off so the answer cannot pull in outside resources; a
			// parser without these features still parses, just without the setting.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			// features not supported by this parser
		}
		// The handler receives both the content events and the parse errors; the response is read
		// from it after parse returns.
		reader.setContentHandler(handler);
		reader.setErrorHandler(handler);
		return reader;
	}
}
