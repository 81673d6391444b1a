/*
 * Downloads a map file through a chain of web-service requests, each blocking on get(): a start
 * response (fetched here, or supplied via setStartResponse), an accept request that yields the map
 * URL, the file download itself, then either a reject request or a complete request. Error codes
 * and cancellation are checked between steps, and failures are reported through error() and not
 * thrown. After a good download the map is registered and follow-up tasks are queued on the parent
 * TaskQueue: tile tasks for VRC files, an unzip task for ZIP files. The file-size progress
 * reported by the downloader is shown in the task title. Any exception deletes the partly written
 * file and is rethrown.
 */
package com.normetia.viewranger.tasks;

import android.text.format.Formatter;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.network.compatibility.http.HttpService;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import java.io.File;
import java.io.IOException;

import rx.Observable;

public class MapDownloadTask extends Task implements VRProgressHandler {
    private String startUrl;
    /**
     * When false, a downloaded VRC map does not queue height-tile and label-tile tasks.
     */
    private boolean queueLabels = true;
    /**
     * Set only when a VRC file has been added to the map controller; it stays null for ZIP and
     * other files and on failure.
     */
    public VRMapPart mapPart = null;
    /**
     * If set before execute, the initial GET is skipped; execute also stores the response it
     * fetches here, so a later run reuses it.
     */
    private VRWebServiceResponse mStartUrlResponse = null;

    /**
     * Filled only when the start response carries one of the credit error codes 1001, 1002 or
     * 1006, from that response's error URL.
     */
    public String storeUrl;
    /**
     * Copied from the start response on the success path, before any download starts.
     */
    public String creditsLeft;

    public MapDownloadTask(String id, String startUrl, boolean paying) {
        // The second argument to the base class is 5 for a paying download and 4 otherwise.
        super(id, (paying ? 3 : 2) + 2);
        // With no id given, the start URL doubles as the task id.
        if (id == null) {
            setId(startUrl);
        }
        this.startUrl = startUrl;

        // Paying downloads get weight 7 and free ones weight 9.
        this.progressWeight = paying ? 7 : 9;
        this.title = VRApplication.getAppContext().getResources().getString(R.string.download_progress_map);
        // The same indicator is handed to the download service, so a cancel can stop the transfer
        // mid-stream.
        cancelIndicator = new CancelIndicator();
    }

    public MapDownloadTask(String id, String startUrl, boolean paying, boolean requiresPhoneRegistration, boolean queueLabels) {
        this(id, startUrl, paying);
        this.queueLabels = queueLabels;
    }

    public void setStartResponse(VRWebServiceResponse response) {
        mStartUrlResponse = response;
    }

    @Override
    public Observable<Boolean> execute() throws Exception {
        String to = VRAppFolderManager.getMapDownloadFolder();
        String filePath = null;
        int fileSize;
        try {
            HttpDownloadService service = HttpDownloadService.getInstance();

            VRWebServiceResponse page = mStartUrlResponse;
            if (page == null) {
                // The second argument is passed as given; get() blocks until the response arrives.
                page = HttpService.getInstance().doURLGet(startUrl, 5).get();
                mStartUrlResponse = page;
            }

            // A non-negative error code means failure and a negative one means success. For
            // example, 1000 reports the server's own text, the credit codes report "needscredits",
            // and any other code such as 0 reports "error".
            if (page.getErrorCode() >= 0) {
                if (page.getErrorCode() == 1001 || page.getErrorCode() == 1002 || page.getErrorCode() == 1006) {
                    this.storeUrl = page.getErrorUrl();
                    error("needscredits");
                } else if (page.getErrorCode() == 1000) {
                    error(page.getErrorText());
                } else {
                    error("error");
                }
            } else {
                // XXX get filename
                String localFilename = page.getFileName();
                // Rejects a server-supplied name that would resolve outside the download folder,
                // for example "../x.vrc", before anything is written.
                if (localFilename != null && !isInsideFolder(to, localFilename)) {
                    error("error");
                    return null;
                }
                // filePath is assigned only here, so the catch block deletes nothing for failures
                // before this point.
                filePath = to + File.separator + localFilename;
                fileSize = page.getFileSize();
                creditsLeft = page.getCreditLeft();

                page.getCreditUse();

                // A cancel before the accept step leads to a reject request instead (the else
                // branch below).
                boolean shouldCancel = (cancelIndicator != null && cancelIndicator.isCancelled());
                if (!shouldCancel) {
                    VRWebServiceResponse page2 = service.makeDownloadAcceptRequest().get();

                    if (page2.isError()) {
                        error(page2.getErrorText());
                    } else {
                        String url = page2.getMapUrl();

                        // download map
                        VRWebServiceResponse page3 = service.makeDownloadGetRequest(url, filePath, fileSize, true, this, cancelIndicator).get();

                        // After a cancelled download the task returns at once, sending neither
                        // reject nor complete.
                        if (cancelIndicator != null && cancelIndicator.isCancelled()) {
                            return null;
                        }

                        // A null or failed download sends a reject request and reports the
                        // download's error text, or null when there was no response at all.
                        if (page3 == null || page3.isError()) {
                            // reject
                            VRWebServiceResponse page4 = service.makeDownloadRejectRequest().get();
                            error(page3 == null ? null : page3.getErrorText());

                        } else {
                            String filename = page3.getFileName();
                            // A missing filename in the download response sends a reject request
                            // but reports no error.
                            if (filename == null) {
                                // reject
                                VRWebServiceResponse page5 = service.makeDownloadRejectRequest().get();
                            } else {

                                // An existing copy found by the file search takes precedence, and
                                // its first match gives the location. Otherwise the file is
                                // expected directly in the download folder.
                                File[] findFiles = VRAppFolderManager.findFilesBlocking(localFilename, true, false, VRAppFolder.subpathsToExcludeForStoreDownloading());

                                String location = null;
                                if (findFiles != null && findFiles.length > 0)
                                    location = findFiles[0].getPath();
                                if (location == null) {
                                    location = to + File.separator + localFilename;
                                }

                                if (localFilename == null) {
                                    error("no filename received");
                                } else {
                                    // Extensions are matched case-insensitively. "x.vrc" registers
                                    // a map part, "x.zip" queues an unzip of the file at location,
                                    // and any other extension does neither but still completes.
                                    if (localFilename.toUpperCase().endsWith("VRC")) {
                                        final VRMapPart mapPart = ((VRApplication) VRApplication.getAppContext()).getMapController().addedMap(location);
                                        this.mapPart = mapPart;
                                        // The parent must be a TaskQueue. The tile tasks are
                                        // queued as expected tasks of that queue.
                                        if (queueLabels) {
                                            ((TaskQueue) parent).addExpectedTask(new HeightTilesDownloadTask(null, mapPart));
                                            // Label tiles are queued only on devices that pass the
                                            // VirtualEye check.
                                            if (VECompatibilityCheck.isVirtualEyeSupported(VRApplication.getAppContext()))
                                                ((TaskQueue) parent).addExpectedTask(new LabelTilesDownloadTask(null, this.mapPart));
                                        }
                                    } else if (localFilename.toUpperCase().endsWith("ZIP")) {
                                        ((TaskQueue) parent).addExpectedTask(new UnzipTask(null, new File(location), true, this));
                                    }

                                    // The complete request is sent for every file with a name, and
                                    // its license key is always passed to the license manager.
                                    VRWebServiceResponse page7 = service.makeDownloadCompleteRequest().get();

                                    String licenseKey = page7.getLicenseKey();
                                    VRLicenseManager.getInstance().addLicenseKey(licenseKey);

                                    // The local mapPart is out of scope here, so this reads the
                                    // field. Licenses are reread only for a newly added VRC map
                                    // that is not yet licensed.
                                    if (mapPart != null && !mapPart.isLicensed()) {
                                        VRApplication.getApp().getMapController().readAndApplyLicenses();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    VRWebServiceResponse pageReject = service.makeDownloadRejectRequest().get();
                }
            }
            // Every path returns null. Outcomes reach callers through error(), storeUrl,
            // creditsLeft and mapPart.
            return null;
        } catch (Exception e) {
            // Only the file at filePath is removed, and the original exception is rethrown
            // unchanged.
            if (filePath != null) {
                File file = new File(filePath);
                file.delete();
            }
            throw e;
        }
    }

    /**
     * Canonicalises both paths, resolving ".." and links, and compares them as prefixes. A
     * separator is appended to the base so that a base of "/maps" does not accept "/maps2/a". For
     * example, base "/data/maps" with name "../x" gives "/data/x" and returns false. IOException
     * from canonicalisation propagates to execute's catch.
     */
    private static boolean isInsideFolder(String folder, String name) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getPath().startsWith(basePath);
    }

    @Override
    public void reportProgress(int progress, int maxProgress) {
        // The limits are reset on every report because the total size is known only to the
        // downloader.
        setProgressLimits(0, maxProgress);
        updateProgress(this, (float) progress, null);
    }

    @Override
    protected void updateProgress(Task task, float progress, String message) {
        // Progress is clamped to the upper limit so the title never shows more bytes done than the
        // total.
        String progressStr = Formatter.formatFileSize(VRApplication.getAppContext(), Math.min((long) progress, (long) max));
        String maxStr = Formatter.formatFileSize(VRApplication.getAppContext(), (long) max);
        title = VRApplication.getAppContext().getResources().getString(R.string.download_progress_map) + "\n" + progressStr + " / " + maxStr;
        // The size text lives in the title, so no message is passed on.
        super.updateProgress(task, progress, null);
    }

    public VRMapPart getMapPart() {
        return mapPart;
    }
}
