/*
 * Builds the query URLs for a map download session and runs its steps as tasks on the shared
 * single-thread HttpExecutor, each returning a Future. getDownloadStartRequestUrl only produces
 * the start URL. The accept, reject and complete requests each GET a fixed base URL plus the
 * encoded device id. makeDownloadGetRequest streams a file to disk with progress reports and
 * cancellation. It writes to filePath plus ".DOWNLOAD" and renames that file to filePath only
 * after the loop ends and the output stream closes without error, so filePath is only ever written
 * by the rename. Because all tasks share one thread, a long download delays any accept, complete
 * or gazetteer request queued after it.
 */
package com.normetia.viewranger.network.compatibility.http;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.compatibility.LegacyAPIResponse;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import okhttp3.Request;
import okhttp3.Response;

public class HttpDownloadService extends HttpBaseService {

    private static HttpDownloadService sInstance;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static HttpDownloadService getInstance() {
        if (sInstance == null) {
            sInstance = new HttpDownloadService();
        }
        return sInstance;
    }

    /**
     * Returns the start URL without sending it, or null if UTF-8 encoding fails. downloadMode 1
     * describes the area as a bounding box, and any other mode describes it as the centre point of
     * visibleRect.
     */
    public String getDownloadStartRequestUrl(short country, int scale, String layerIdOrName, String part,
            int downloadMode, VRRectangle visibleRect, boolean supressAlertMessage) {

        // Demo mode is sent as tr=1, otherwise tr=0.
        int trial = UserSettings.getInstance().getIsDemoMode() ? 1 : 0;

        try {
            StringBuilder sb = new StringBuilder();

            if (downloadMode == 1) {
                boolean hasDynamicRect = visibleRect != null;
                sb.append(VRConfigure.getWebServiceMapStartBaseUrl());
                sb.append("left=");
                // Each edge is pulled 10 units inward, and the query's bottom and top take the
                // rectangle's top and bottom. With left 100 and right 500 the URL carries left=110
                // and right=490. A null rectangle sends 0 for all four edges.
                sb.append(hasDynamicRect ? mWebDecimalFormat.format(visibleRect.left + 10) : 0);
                sb.append("&right=");
                sb.append(hasDynamicRect ? mWebDecimalFormat.format(visibleRect.right - 10) : 0);
                sb.append("&bottom=");
                sb.append(hasDynamicRect ? mWebDecimalFormat.format(visibleRect.top + 10) : 0);
                sb.append("&top=");
                sb.append(hasDynamicRect ? mWebDecimalFormat.format(visibleRect.bottom - 10) : 0);
            } else {
                // A null rectangle falls back to a default-constructed point instead of a centre.
                VRIntegerPoint downloadCenter = visibleRect != null ? visibleRect.getCenterPoint() : new VRIntegerPoint();
                sb.append(VRConfigure.getWebServiceMapStartBaseUrl());
                sb.append("x=");
                sb.append(mWebDecimalFormat.format(downloadCenter.x));
                sb.append("&y=");
                sb.append(mWebDecimalFormat.format(downloadCenter.y));
            }

            sb.append("&country=");
            sb.append(country);
            sb.append("&scale=");
            sb.append(scale);

            // Only one of layer, part or default=1 is sent. A non-null layer wins over part, and
            // default=1 is used only when both are null. The layer value is URL-encoded, while
            // part is appended as given.
            if (layerIdOrName != null) {
                sb.append("&layer=");
                sb.append(URLEncoder.encode(layerIdOrName, "UTF-8"));
            } else if (part != null) {
                sb.append("&part=");
                sb.append(part);
            } else {
                sb.append("&default=1");
            }

            sb.append("&tr=");
            sb.append(trial);

            if (DeviceIdUtils.getDeviceId() != null) {
                sb.append("&imei=");
                sb.append(URLEncoder.encode(DeviceIdUtils.getDeviceId(), "UTF-8"));
            }
            sb.append("&os=android");

            sb.append("&appst=");
            sb.append(VRConfigure.getAppStoreFlag());

            sb.append("&vsn=");
            sb.append(HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()));

            // The raw setting is tri-state: true sends iapa=1, false sends iapa=0, and null leaves
            // the parameter out.
            Boolean iapAvailable = UserSettings.getInstance().isInAppBillingAvailableRaw();
            if (iapAvailable != null) {
                sb.append("&iapa=");
                if (iapAvailable) {
                    sb.append("1");
                } else {
                    sb.append("0");
                }
            }

            if (supressAlertMessage) {
                sb.append("&omitalert=1");
            }

            sb.append("&hasMapShop2019=1");
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Queues a GET of the accept URL with doGet code 6. The device id, when known, is appended
     * right after the base URL with no separator added here. If encoding fails, this returns null
     * instead of a Future, so callers must check.
     */
    public Future<VRWebServiceResponse> makeDownloadAcceptRequest() {
        try {
            StringBuffer webservice = new StringBuffer();
            webservice.append(VRConfigure.getWebServiceMapAcceptBaseUrl());
            if (DeviceIdUtils.getDeviceId() != null) {
                webservice.append("imei=");
                webservice.append(URLEncoder.encode(DeviceIdUtils.getDeviceId(), "UTF-8"));
            }
            String url = webservice.toString();

            Callable<VRWebServiceResponse> task = new Callable<VRWebServiceResponse>() {
                public VRWebServiceResponse call() throws Exception {
                    return doGet(url, 6);
                }
            };
            return HttpExecutor.get().submit(task);
        } catch (UnsupportedEncodingException e) {
            VRDebug.logWarning(10, "Encoding error in web services: " + e.toString());
            return null;
        }
    }

    /**
     * Same as makeDownloadAcceptRequest, but against the reject URL with doGet code 7.
     */
    public Future<VRWebServiceResponse> makeDownloadRejectRequest() {
        try {
            StringBuffer webservice = new StringBuffer();
            webservice.append(VRConfigure.getWebServiceMapRejectBaseUrl());
            if (DeviceIdUtils.getDeviceId() != null) {
                webservice.append("imei=");
                webservice.append(URLEncoder.encode(DeviceIdUtils.getDeviceId(), "UTF-8"));
            }
            String url = webservice.toString();

            Callable<VRWebServiceResponse> task = new Callable<VRWebServiceResponse>() {
                public VRWebServiceResponse call() throws Exception {
                    return doGet(url, 7);
                }
            };
            return HttpExecutor.get().submit(task);
        } catch (UnsupportedEncodingException e) {
            VRDebug.logWarning(10, "Encoding error in web services: " + e.toString());
            return null;
        }
    }

    /**
     * Queues a download of fileDownloadUrl to filePath. On success the result holds the file name
     * and size; on failure it holds error text, details and the URL; if cancelled it is null.
     * fileSize is used only as the total in progress reports.
     */
    public Future<VRWebServiceResponse> makeDownloadGetRequest(
            final String fileDownloadUrl, final String filePath, final int fileSize,
            final boolean failOnAuthFail,
            final VRProgressHandler caller,
            final CancelIndicator cancelIndicator) {

        Callable<VRWebServiceResponse> task = new Callable<VRWebServiceResponse>() {
            public VRWebServiceResponse call() throws Exception {
                VRWebServiceResponse response = null;
                // The temporary name keeps incomplete data away from filePath; missing parent
                // directories are created first.
                File file = new File(filePath + ".DOWNLOAD");
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                boolean cancelled = false;
                String errorStr = null;
                BufferedOutputStream fileOut = null;
                boolean downloadSuccessful = false;
                try {
                    // Cancellation is polled before auth, after the response arrives and after
                    // each chunk. Thread.interrupted also clears the thread's interrupt flag.
                    if (Thread.interrupted() || (cancelIndicator != null && cancelIndicator.isCancelled())) {
                        throw new InterruptedException();
                    }

                    // When not yet authenticated, a blocking auth request runs on this executor
                    // thread. An auth error aborts only if failOnAuthFail is set; otherwise the
                    // download goes ahead anyway.
                    if (!HttpAuth.getInstance().isAuthenticated()) {

                        LegacyAPIResponse tokenAuthResponse = HttpAuth.getInstance()
                                .doAuthRequestBlocking();
                        if (failOnAuthFail && tokenAuthResponse.isError()) {

                            response =
                                    new VRWebServiceResponse(8);
                            response.setAuthOk(false);
                            response.setError();
                            response.setErrorText(
                                    tokenAuthResponse.getErrorText());

                            // Returning here still runs the finally block, which deletes any
                            // leftover temporary file because downloadSuccessful is false.
                            return response;
                        }
                    }

                    Request mapRequest = new Request.Builder().url(fileDownloadUrl).build();
                    Response okResponse = getOkClient().newCall(mapRequest).execute();

                    if (Thread.interrupted() || (cancelIndicator != null && cancelIndicator.isCancelled())) {
                        throw new InterruptedException();
                    }

                    int result = okResponse.code();
                    // Any status below 400 is treated as a file body. A status of 400 or above
                    // writes nothing and records an error such as "http status 404".
                    if (result < 400) {
                        // Reads and writes both use 64 KiB (1048576 / 16 bytes) blocks.
                        BufferedInputStream in = new BufferedInputStream(okResponse.body().byteStream(), 1048576 / 16);
                        fileOut = new BufferedOutputStream(new FileOutputStream(file));
                        int progressData = 0;
                        // Starting at 0 makes the first chunk report progress at once. After that
                        // a report is made every 100 reads, so reports follow reads 1, 101 and
                        // 201.
                        int inputLimiter = 0;

                        byte[] buffer = new byte[1048576 / 16];

                        int read;
                        while (true) {
                            read = in.read(buffer);
                            if (read < 0) {
                                break;
                            }

                            progressData += read;
                            inputLimiter--;
                            if (caller != null && inputLimiter <= 0) {
                                caller.reportProgress(progressData, fileSize);
                                inputLimiter = 100;
                            }
                            fileOut.write(buffer, 0, read);

                            if (Thread.interrupted() || (cancelIndicator != null && cancelIndicator.isCancelled())) {
                                throw new InterruptedException();
                            }
                        }

                        // flushed by finally clause below
                        in.close();

                        // Download has definitely succeeded
                        downloadSuccessful = true;
                    } else {

                        downloadSuccessful = false;
                        errorStr = "http status " + result;
                    }

                } catch (IOException e) {
                    // IO failures are logged with the temporary file's path and leave
                    // downloadSuccessful false.
                    VRDebug.logWarning(10, "Error downloading map file (" + file.getAbsolutePath() + "): " + e.toString());

                    errorStr = e.getMessage();
                } catch (InterruptedException e) {
                    // Only this path marks the task cancelled, which later makes it return null
                    // instead of an error response.
                    cancelled = true;
                    errorStr = e.getMessage();
                } catch (Exception e) {
                    // Any other exception is reported as an ordinary download error, not as a
                    // cancellation.
                    errorStr = e.getMessage();
                } finally {

                    try {
                        if (fileOut != null) {
                            // Closing flushes the last buffered bytes to disk, so success is only
                            // final once this returns.
                            fileOut.close();
                        }

                        // When file download failed, delete it
                        if (!downloadSuccessful) {
                            file.delete();
                        }
                    } catch (IOException e) {
                        // A failed close may have lost the last buffered bytes
                        if (downloadSuccessful) {
                            errorStr = e.getMessage();
                        }
                        // A close failure downgrades the result. The delete just above is then
                        // skipped, so the failure branch below removes the temporary file.
                        downloadSuccessful = false;
                    }


                }

                // A cancelled download yields no response
                if (!cancelled) {
                    // Response code 8 is passed to VRWebServiceResponse for both success and
                    // failure.
                    response = new VRWebServiceResponse(8);
                    if (downloadSuccessful) {
                        response.setAuthOk(downloadSuccessful);
                        response.setFileName(filePath);

                        // Any existing file at filePath is removed first so the rename can take
                        // its place. The reported size is read back from filePath after the rename
                        // and cast to int.
                        File f = new File(filePath);
                        if (f.exists()) {
                            // TODO: I don't know if this fails, probably it should be checked
                            f.delete();
                        }

                        file.renameTo(new File(filePath));
                        response.setFileSize((int) new File(filePath)
                                .length());
                    } else {
                        file.delete();
                        // The user-facing text is a generic localized message; the raw cause goes
                        // into the details, and the URL is kept alongside.
                        response.setErrorText(VRApplication.getAppContext()
                                .getString(R.string.error_internet_communication_failed));
                        response.setErrorDetails(errorStr);
                        response.setRequestUrl(fileDownloadUrl);
                    }
                } else {
                    // A cancelled task leaves no temporary file and resolves to null.
                    file.delete();
                }

                return response;
            }
        };
        return HttpExecutor.get().submit(task);
    }

    /**
     * Same as makeDownloadAcceptRequest, but against the complete URL with doGet code 9.
     */
    public Future<VRWebServiceResponse> makeDownloadCompleteRequest() {
        try {
            StringBuffer webservice = new StringBuffer();
            webservice.append(VRConfigure.getWebServiceMapCompleteBaseUrl());
            if (DeviceIdUtils.getDeviceId() != null) {
                webservice.append("imei=");
                webservice.append(URLEncoder.encode(DeviceIdUtils.getDeviceId(), "UTF-8"));
            }
            String url = webservice.toString();

            Callable<VRWebServiceResponse> task = new Callable<VRWebServiceResponse>() {
                public VRWebServiceResponse call() throws Exception {
                    return doGet(url, 9);
                }
            };
            return HttpExecutor.get().submit(task);
        } catch (UnsupportedEncodingException e) {
            VRDebug.logWarning(10, "Encoding error in web services: " + e.toString());
            return null;
        }
    }

    /**
     * Queues a GET of getGazetteer.php for one country with doGet code 31; country 17 also sends
     * version=2. Unlike the session requests above, it adds no device id.
     */
    public Future<VRWebServiceResponse> makeGazetteerDownloadRequest(short country) {
        StringBuilder sb = new StringBuilder();
        sb.append(VRConfigure.getWebServiceBaseUrl());
        sb.append("getGazetteer.php?");
        sb.append("country=");
        sb.append(country);

        if (country == 17)
        {
            sb.append("&version=2");
        }

        final String url = sb.toString();

        Callable<VRWebServiceResponse> task = new Callable<VRWebServiceResponse>() {
            public VRWebServiceResponse call() throws Exception {
                return doGet(url, 31);
            }
        };
        return HttpExecutor.get().submit(task);
    }

}
