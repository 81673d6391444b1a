/*
 * Issues HTTP GET and POST requests through an OkHttp client, authenticating first when needed,
 * and parses each XML response body with SAX into a VRWebServiceResponse. Every doGet and doPost
 * overload ends in doExecute, which calls doAuthenticatedCall, optionally copies the body to a
 * file, un-gzips it and feeds it to the handler. Network, parse and interruption failures come
 * back as error responses instead of exceptions, and error code 101 triggers one re-authentication
 * and retry. The SAX parser built in the constructor is shared by all doExecute calls on one
 * instance. getStringFromUrl returns raw text through an Rx Observable, and parseFile parses a
 * saved file with its own parser.
 */
package com.normetia.viewranger.network.compatibility.http;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.network.compatibility.LegacyAPIResponse;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponseHandler;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import rx.Observable;
import rx.Subscriber;

/**
 * This class is used to make web service requests off the main thread
 *    
 */

public class HttpBaseService
{
    /**
     * Created once in the constructor and reused by every doExecute call; it stays null if parser
     * creation fails, because those exceptions are only printed.
     */
    private SAXParser mSAXParser;
    
    /**
     * Formats numbers for request URLs. The UK locale gives a dot decimal separator, grouping is
     * off and at most 6 decimals are kept, so 12345.1234567 becomes "12345.123457" rather than
     * "12,345.123457".
     */
    protected final NumberFormat mWebDecimalFormat;
    
    public HttpBaseService()
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(true); // as Android's parser is by default: the handlers read localName
            mSAXParser = factory.newSAXParser();
            // Applied before any parse, so responses cannot make the parser load external
            // entities.
            disableExternalEntities(mSAXParser);
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }        
    
        
        // set up decimal format object to format numbers with max 6 dp
        mWebDecimalFormat = DecimalFormat.getNumberInstance(Locale.UK);
        mWebDecimalFormat.setGroupingUsed(false);
        mWebDecimalFormat.setMaximumFractionDigits(6);
    }

    /**
     * Stops the parser from resolving external entities; keeps the parser's defaults if it
     * does not support these features.
     */
    private static void disableExternalEntities(SAXParser parser)
    {
        try
        {
            // The two feature URIs are the standard SAX switches for external general and
            // parameter entities; a parser that rejects either keeps its defaults.
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e)
        {
            // features not supported by this parser
        }
    }

    /**
     * Requests made without an explicit client all go through this shared provider client.
     */
    public OkHttpClient getOkClient()
    {
        return OkHttpClientProvider.getOkHttpClient();
    }

    protected SAXParser getParser()
    {
        return mSAXParser;
    }

    /**
     * Packs a dotted version into one int, weighting major by 1,000,000, minor by 1,000 and patch
     * by 1: "1.3.2" gives 1003002, and tokens after the third are ignored. Parsing stops at the
     * first bad part and keeps what was added so far, so "1.x.2" gives 1000000 with a warning,
     * "1.3" gives 1003000 and "" gives 0.
     */
    public static int versionToUrlVersion(String version)
    {
        int urlVersion = 0;
        StringTokenizer st = new StringTokenizer(version, ".");
        try
        {
            String tmp = st.nextToken();
            if (tmp != null)
            {
                urlVersion += 1000000 * Integer.parseInt(tmp);
            }
            tmp = st.nextToken();
            if (tmp != null)
            {
                urlVersion += 1000 * Integer.parseInt(tmp);
            }
            tmp = st.nextToken();
            if (tmp != null)
            {
                urlVersion += Integer.parseInt(tmp);
            }
        }
        catch (NumberFormatException e)
        {
            VRDebug.logWarning(10, "Attempt to parse invalid version string: " + version);
        }
        catch (NoSuchElementException e)
        {
            // Do nothing. If the version string is too short - 
            // eg "1.3" instead of "1.3.0", still return the best 
            // version value we have managed to parse.
        }
        return urlVersion;
    }

    /**
     * Blocks the calling thread for the whole request; this class does no thread switching of its
     * own here.
     */
    public VRWebServiceResponse doGetOnCallingThread(String url, int requestType)
    {
        return doGet(url, requestType);
    }

    protected VRWebServiceResponse doGet(String url, int requestType)
    {
        return doGet(url, requestType, false, null);
    }

    protected VRWebServiceResponse doGet(String url, int requestType, boolean saveToFile, String saveFilename)
    {
        return doGet(url, getOkClient(), requestType, saveToFile, saveFilename);
    }

    /**
     * Builds a plain GET with no extra headers and allows one retry on lost authentication.
     */
    protected VRWebServiceResponse doGet(String url, OkHttpClient okHttpClient, int requestType, boolean saveToFile, String saveFilename)
    {
        Request request = new Request.Builder().url(url).build();
        return doExecute(request, okHttpClient, url, requestType, saveToFile, saveFilename, true);
    }

    protected VRWebServiceResponse doPost(String url, OkHttpClient okHttpClient, int requestType, RequestBody requestBody)
    {
        return doPost(url, okHttpClient, requestType, requestBody, false, null);
    }

    /**
     * Holds the instance lock for the whole request, so concurrent posts through one instance run
     * one after another.
     */
    private synchronized VRWebServiceResponse doPost(String url, OkHttpClient okHttpClient, int requestType, RequestBody requestBody, boolean saveToFile, String saveFilename)
    {
        Request request = new Request.Builder().url(url).post(requestBody).build();
        return doExecute(request, okHttpClient, url, requestType, saveToFile, saveFilename, true);
    }

    /**
     * Core request path: authenticate and execute, stream or save the body, then SAX-parse it.
     * retryOnAuthFailure is true on the first attempt and false on the retry, so the recursion at
     * the end runs at most once.
     */
    private VRWebServiceResponse doExecute(Request request, OkHttpClient okClient, String url, int requestType, boolean saveToFile, String saveFilename, boolean retryOnAuthFailure)
    {
        Response response;
        VRWebServiceResponse returnData = null;
        try
        {
            final InputStream is;
            // Thread.interrupted clears the flag as it checks it. Throwing here lands in the
            // InterruptedException catch while returnData is still null, so an interrupted request
            // returns null.
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }
            try
            {
                // Authentication failures and exposed errors return an error response at once;
                // these early returns skip the code-101 retry check at the end.
                response = doAuthenticatedCall(request, okClient);
            }
            catch(HttpBaseService.AuthException e)
            {
                returnData = new VRWebServiceResponse(requestType);
                returnData.setError();
                // AuthException built from a message alone has no result, so no error text is set
                // in that case.
                if (e.result != null)
                    returnData.setErrorText(e.result.getErrorText());
                return returnData;
            }
            catch(ExposedException e)
            {
                returnData = new VRWebServiceResponse(requestType);
                returnData.setError();
                returnData.setErrorText(e.getErrorMessage(VRApplication.getAppContext()));
                return returnData;
            }

            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }

            BufferedReader reader;
            // When saving, the body is first written whole to saveFilename, un-gzipped if the
            // header says so, and the file is then reopened as UTF-8 for parsing, so the file
            // holds the decompressed XML.
            if (saveToFile)
            {
                InputStream in = response.body().byteStream();
                String encoding = response.header("Content-Encoding");
                if (encoding != null && encoding.contains("gzip"))
                {
                    in = new GZIPInputStream(in);
                }

                BufferedInputStream bis = new BufferedInputStream(in, 4096);
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(saveFilename ));

                // Copies in 2048-byte chunks until read reports -1 at end of stream.
                byte[] buffer = new byte[1024 * 2];
                int readLen = bis.read(buffer);
                while (readLen > -1)
                {
                    bos.write(buffer, 0, readLen);
                    readLen = bis.read(buffer);
                }
                bis.close();
                bos.close();

                reader = new BufferedReader(new InputStreamReader(new FileInputStream(saveFilename), "UTF-8"));
            }
            else
            {
                is = response.body().byteStream();
                String contentEncoding = response.header("Content-Encoding");
                // gzip is detected from the Content-Encoding header; if the header is absent the
                // stream is read as it arrives.
                final InputStream decompressed = contentEncoding != null && contentEncoding.contains("gzip") ? new GZIPInputStream(is) : is;
                // The stream is wrapped for debug logging under the "httpdebug" tag before
                // decoding as UTF-8.
                final InputStream loggingInputStream = VRDebug.createLoggingInputStream(decompressed, "httpdebug");
                reader = new BufferedReader(new InputStreamReader(loggingInputStream, "UTF-8"));
            }

            // The handler is keyed by requestType and url, and its getParsedData holds the result
            // only after parse has returned.
            VRWebServiceResponseHandler handler = new VRWebServiceResponseHandler(requestType, url);
            mSAXParser.parse(new InputSource(reader), handler);
            reader.close();
            returnData = handler.getParsedData();

            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }
        }
        catch (UnknownHostException e)
        {
            // This catch sits above IOException because UnknownHostException is a subclass; listed
            // after it, this case would never be reached.
            VRDebug.logWarning(10, "Exception in web services: "
                    + e.toString());
            returnData = new VRWebServiceResponse(requestType);
            returnData.setError();
            returnData.setConnectionFailed();
            returnData.setErrorText(VRStringTable
                    .loadResourceString(R.string.error_cannot_create_session));
            returnData.setRequestUrl(url);
            returnData.setErrorDetails(e.getMessage());
        }
        catch (IOException e)
        {
            VRDebug.logWarning(10, "IO Exception in web services: "
                    + e.toString());
            returnData = new VRWebServiceResponse(requestType);
            returnData.setError();
            returnData.setConnectionFailed();
            returnData.setRequestUrl(url);
            returnData.setErrorText(VRStringTable
                    .loadResourceString(R.string.error_networkUnreachable));
            returnData.setErrorDetails(e.getMessage());

            // Specific handling of session timeouts
            if ( e instanceof SocketTimeoutException )
            {
                // A socket timeout is treated as a possibly expired session, so re-authentication
                // is requested; this call still returns the error response.
                HttpAuth.getInstance().requestAuth();
            }
        }
        catch (InterruptedException e)
        {
            // returnData is non-null only when the interrupt was noticed after parsing; then the
            // parsed data is returned with the url and details added.
            if (returnData != null)
            {
                returnData.setRequestUrl(url);
                returnData.setErrorDetails(e.getMessage());
            }
        }
        catch (SAXException e)
        {
            VRDebug.logWarning(10, "Web service parsing exception:" + e.toString());
            returnData = new VRWebServiceResponse(requestType);
            returnData.setError();
            returnData.setRequestUrl(url);
            returnData.setErrorText(VRStringTable
                    .loadResourceString(R.string.error_internet_communication_failed));
            returnData.setErrorDetails(e.getMessage());
        }

        // Error code 101 from the parsed response means authentication was lost. After requesting
        // re-authentication the same Request is sent again with retries disabled, so at most two
        // attempts are made.
        if ((returnData != null) && (returnData.isError()) &&
                (returnData.getErrorCode() == 101) && (retryOnAuthFailure))
        {
            // Lost authentication, request re-authentication
            HttpAuth.getInstance().requestAuth();
            // Retry once only, without further retries on auth failure
            return doExecute(request, okClient, url, requestType, saveToFile, saveFilename, false);
        }

        return returnData;
    }

    /**
     * Nothing runs until subscription, and the work then runs on the network scheduler. It
     * authenticates first if needed, then emits the whole body as one UTF-8 string. Failures
     * before reading reach onError; read failures are swallowed inside the inner try, so whatever
     * text was read so far is emitted.
     */
    public synchronized Observable<String> getStringFromUrl(final String url)
    {
        return Observable.create(new Observable.OnSubscribe<String>()
        {
            @Override
            public void call(Subscriber<? super String> subscriber)
            {
                try
                {
                    if (!HttpAuth.getInstance().isAuthenticated())
                    {
                        LegacyAPIResponse authResponse = HttpAuth.getInstance().doAuthRequestBlocking();
                        if (authResponse.isError())
                        {
                            throw new AuthException(authResponse);
                        }
                    }

                    // Because Accept-Encoding is set by hand, OkHttp leaves the body compressed,
                    // so it is un-gzipped below from the Content-Encoding header.
                    Request request = new Request.Builder()
                            .url(url)
                            .addHeader("Accept-Encoding", "gzip")
                            .build();

                    Response response = getOkClient().newCall(request).execute();

                    InputStream inputStream = response.body().byteStream();
                    String encoding = response.header("Content-Encoding");
                    InputStream decompressed = encoding != null && encoding.contains("gzip" ) ? new GZIPInputStream(inputStream) : inputStream;
                    inputStream = VRDebug.createLoggingInputStream(decompressed, "httpdebug");

                    final StringBuilder sb = new StringBuilder();
                    try
                    {
                        final InputStreamReader isReader = new InputStreamReader(inputStream, "UTF-8");
                        final char[] charBuffer = new char[512];
                        int charsRead;
                        // read returns -1 at end of stream, which ends the loop; a 0-char read
                        // just continues.
                        while ((charsRead = isReader.read(charBuffer, 0, charBuffer.length)) >= 0)
                        {
                            sb.append(charBuffer, 0, charsRead);
                        }
                    }
                    catch (Exception e) {}

                    subscriber.onNext(sb.toString());
                    subscriber.onCompleted();
                }
                catch (Exception e)
                {
                    subscriber.onError(e);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(VRSchedulers.network());
    }

    /**
     * Parses a file as if it was an API response
     */
    public static VRWebServiceResponse parseFile(String filename, int requestType)
    {
        // A null filename returns null without creating a parser.
        if (filename == null)
            return null;

        VRWebServiceResponse returnData = null;
        try
        {
            // A new parser per call, set up like the constructor's, since this static method has
            // no instance parser to use.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            disableExternalEntities(saxParser);

            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));

            // No request url exists for a file, so the handler gets an empty one.
            VRWebServiceResponseHandler handler = new VRWebServiceResponseHandler(requestType, "");
            saxParser.parse(new InputSource(reader), handler);
            reader.close();
            returnData = handler.getParsedData();

            // returnData already holds the parsed data here, so the interrupt catch can mark it as
            // an error.
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }
        }
        catch (IOException e)
        {
            returnData = new VRWebServiceResponse(requestType);
            returnData.setError();
            returnData.setConnectionFailed();
        }
        catch (InterruptedException e)
        {
            returnData.setError();
        }
        catch (SAXException e)
        {
            returnData = new VRWebServiceResponse(requestType);
            returnData.setError();
            returnData.setErrorText(VRStringTable.loadResourceString(R.string.error_internet_communication_failed));
        }
        catch (Exception e)
        {
            // Catch-all, returns a general error
            returnData = new VRWebServiceResponse(requestType);
            // Also covers parser configuration failures and any runtime errors from parsing.
            returnData.setError();
        }
        
        return returnData;
    }

    /**
     * Runs a blocking auth request first when HttpAuth reports no session. A null auth response is
     * treated as success, and an error one is thrown inside AuthException. The request then runs
     * synchronously and the caller receives the open Response.
     */
    public Response doAuthenticatedCall(Request request, OkHttpClient authenticatedClient) throws InterruptedException, ExposedException, IOException, HttpBaseService.AuthException
    {
        if (!HttpAuth.getInstance().isAuthenticated())
        {
            LegacyAPIResponse authResponse = HttpAuth.getInstance().doAuthRequestBlocking();
            if (authResponse != null && authResponse.isError())
            {
                throw new HttpBaseService.AuthException(authResponse);
            }
        }

        return authenticatedClient.newCall(request).execute();
    }

    /**
     * Same as the two-argument form, using the shared provider client.
     */
    public Response doAuthenticatedCall(Request request) throws InterruptedException, ExposedException, IOException, AuthException
    {
        return doAuthenticatedCall(request, getOkClient());
    }

    /**
     * Carries the failed auth response, if any, so callers can read its error text or code.
     */
    public static class AuthException extends Exception
    {
        /**
         * Null when built from a message alone; doExecute checks for that before using it.
         */
        public LegacyAPIResponse result;

        public AuthException(String message)
        {
            super(message);
        }

        public AuthException(String message, long errorCode)
        {
            super(message);
            // Builds a fresh response holding only the given error code.
            result = new LegacyAPIResponse();
            result.setErrorCode(errorCode);
        }

        public AuthException(LegacyAPIResponse errorResponse)
        {
            // No message is passed, so getMessage returns null; details live in result.
            this.result = errorResponse;
        }
    }
}
