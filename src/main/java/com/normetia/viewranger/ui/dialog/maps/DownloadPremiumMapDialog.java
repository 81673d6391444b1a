/*
 * Shows a MaterialDialog that downloads a premium map. It first requests a download-start
 * response, then asks for confirmation when the download costs credits or when a local file with
 * the same name exists. It then runs a MapDownloadTask in a TaskQueue and turns the queue's
 * progress into a progress bar, an error dialog or a finished view with a map preview. The usual
 * path is showDetailsAndAllowDownloading, then askForConfirmation or warnAboutOverwrite, then
 * doDownload, then showCompleteDialog or showErrorDialog; download() goes straight to doDownload
 * without a start response. The lazily created dialog and its views, the running queue and the
 * downloaded map are shared state, and every UI step runs on the main thread.
 */
package com.normetia.viewranger.ui.dialog.maps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.rxrunner.TaskUiHints;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.network.compatibility.http.HttpService;
import com.normetia.viewranger.notifications.TaskNotificationService;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.tasks.MapDownloadTask;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.FileUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utilsandroid.VRLogger;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Dialog for downloading premium maps: shows the credit cost of the download,
 * asks for confirmation and then downloads the map.
*/
public class DownloadPremiumMapDialog {
    /**
     * Left null when the map constructor returns early for a missing country id; in that case
     * mStartUrl also stays null.
     */
    private Context mContext;
    /**
     * Set by doDownload before the runner starts, so the dialog's cancel listener can cancel a
     * running download; it is never cleared afterwards.
     */
    private Task mRunningTaskQueue = null;
    private String mStartUrl;
    /**
     * Created anew by each doDownload call; the result map part and the fallback error message are
     * read from it when the queue finishes.
     */
    private MapDownloadTask mDownloadMapTask = null;
    private Runnable mRunOnSuccess = null;
    private Runnable mRunOnError = null;
    private Runnable mRunOnDismiss = null;
    /**
     * The map constructor sets 2, and only that value lets the finished dialog offer the button
     * that opens the map; the other constructor takes it from the caller.
     */
    private int mType = 0;
    /**
     * Only set by the map constructor; when present, showCompleteDialog records the local file
     * name of the result on it.
     */
    private PremiumMapApiModel.AvailableMapInfo mAvailableMap = null;

    /**
     * Built once by createDialog; showErrorDialog sets it back to null, which also makes pending
     * network and file-search results drop themselves.
     */
    MaterialDialog mDialog = null;

    /**
     * The views are found in the inflated layout by createDialog and stay null until then, so
     * helpers without null checks must only run after a dialog was built.
     */
    TextView mMessageText;
    TextView mCreditsView;
    TextView mTitleText;
    ProgressWheel mProgressWheel;
    ProgressBar mProgressBar;

    UrlImageView mMapView;

    //this first part checks if map returned after download has been run, the next ensures the task will be run and its map part claimed
    private boolean mCheckForMap = false;
    /**
     * When false, a successful finish still runs the success runnable but dismisses the dialog
     * instead of showing the finished view.
     */
    private boolean mShowSuccess = true;
    /**
     * When true and an existing non-zip file matches the server file name, that map is reported as
     * downloaded and no download or overwrite prompt happens.
     */
    private boolean mDontOverwriteAndClaimSuccess = false;

    /**
     * Filled either from the matching existing file or from the task's map part when the queue
     * finishes; it stays null until then.
     */
    private VRMapPart mDownloadedMap = null;

    /**
     * Read only when a download completes, so it must be set before that happens to take effect.
     */
    public void setShowSuccess(boolean show) {
        mShowSuccess = show;
    }

    /**
     * Builds the start URL from the map's country id, scale, layer id and multi-part id, turning
     * the boxed ids into strings and passing null when an id is null. A null map throws. A map
     * without a country id only shows a toast and returns, so canDownload then reports false and
     * showDetailsAndAllowDownloading throws.
     */
    public DownloadPremiumMapDialog(Context context, PremiumMapApiModel.AvailableMapInfo map) {
        if (map == null) {
            throw new UnsupportedOperationException("map is null");
        }
        if(map.countryId == null) {
            Toast.makeText(context,"Error: map doesn't have a country id: "+map.getNameToDisplay(),Toast.LENGTH_SHORT).show();
            return;
        }

        // The country id is narrowed to a short by the cast, so values outside the short range
        // wrap around before they go into the URL.
        mStartUrl = HttpDownloadService.getInstance().getDownloadStartRequestUrl((short)map.countryId.intValue(), map.scale,
                map.layerId == null ? null : "" + map.layerId, map.multiPartId == null ? null : "" + map.multiPartId, 2, null, true);

        mContext = context;
        mAvailableMap = map;
        mType = 2;

        // These checks run after the fields are assigned, so a failure throws from a half-filled
        // object that callers never receive.
        if (mStartUrl == null) {
            throw new UnsupportedOperationException("startUrl is null");
        }
        if (mContext == null) {
            throw new UnsupportedOperationException("context is null");
        }
    }

    /**
     * Takes a ready start URL and download type. mAvailableMap stays null, so no local file name
     * is recorded on completion.
     */
    public DownloadPremiumMapDialog(Context context, String url, int downloadType) {

        mStartUrl = url;
        mContext = context;
        mType = downloadType;

        if (mStartUrl == null) {
            throw new UnsupportedOperationException("startUrl is null");
        }
        if (mContext == null) {
            throw new UnsupportedOperationException("context is null");
        }
    }

    public void setOnSuccessRunnable(Runnable run) {
        mRunOnSuccess = run;
    }

    public void setOnDialogDismissRunnable(Runnable run) {
        mRunOnDismiss = run;
    }

    public void setOnErrorRunnable(Runnable run) {
        mRunOnError = run;
    }

    public VRMapPart getDownloadedMap() {
        return mDownloadedMap;
    }

    /**
     * This is false only when the map constructor returned early, because both constructors
     * otherwise throw on a null URL.
     */
    public boolean canDownload() {
        return mStartUrl != null;
    }

    /**
     * Creates the dialog with a spinning wheel, fetches the start URL on the network scheduler and
     * handles the response on the main thread. An error response becomes an error dialog. A credit
     * cost leads to the confirmation step. Otherwise a file search decides between an overwrite
     * warning, reuse of an existing map or a direct download.
     */
    public void showDetailsAndAllowDownloading() {
        if (mStartUrl == null) {
            throw new UnsupportedOperationException("startUrl is null");
        }

        createDialog();

        dialogShowIndeterminateProgress();

        Observable.from(HttpService.getInstance().doURLGet(mStartUrl, 5))
                .subscribeOn(VRSchedulers.network())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<VRWebServiceResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The exception text is appended after a blank line to the generic
                        // unknown-error message; without a context the dialog can only be
                        // dismissed.
                        if(mContext != null) {
                            showErrorDialog(mContext.getString(R.string.errorcontent_unknownError)+"\n\n"+e, null);
                        } else {
                            if(mDialog != null) {
                                mDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onNext(final VRWebServiceResponse response) {
                        // If the user cancelled or an error dialog replaced this one while the
                        // request was in flight, the response is ignored and nothing further
                        // happens.
                        if (mDialog == null || mDialog.isCancelled()) {
                            return;
                        }

                        if (response.isError()) {
                            // For these two error codes the error dialog gets an action: a
                            // deep-link intent resolved from the response's error URL when one is
                            // given, otherwise an intent for topping up credits. A failed
                            // deep-link lookup falls back to the plain error dialog.
                            if(response.getErrorCode() == 1002L || response.getErrorCode() == 1001L) {
                                if(response.getErrorUrl() != null) {
                                    IntentHelper.getDeepLinkIntent(mContext, response.getErrorUrl(), false, Analytics.SourceAction.MainMap, false)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Action1<Intent>() {
                                                @Override
                                                public void call(final Intent intent) {
                                                    if(intent != null) {
                                                        showErrorDialog(response.getErrorText(), intent);
                                                    }
                                                }
                                            }, new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    showErrorDialog(response.getErrorText(), null);
                                                }
                                            });
                                } else {
                                    Intent intent = IntentHelper.getTopupCreditsIntent(mContext, null);
                                    showErrorDialog(response.getErrorText(), intent);
                                }
                            } else {
                                showErrorDialog(response.getErrorText(), null);
                            }
                            return;
                        }

                        //ask for confirmation only when the download costs credits
                        boolean doAsk = false;
                        // The cost counts only when it parses to a non-zero number; for example
                        // "0" or "0.00" skips confirmation and keeps the credits view hidden.
                        if(response.getCreditUse() != null && MiscUtils.parseSafeDouble(response.getCreditUse()) != 0) {
                            mCreditsView.setVisibility(View.VISIBLE);
                            doAsk = true;
                        }

                        VRLogger.logd("NEWMAP","trying to download new map");
                        //to keep map that would already exist we check if filename (in headers is the same as existing - it means you already have this version
                        if(!doAsk && response != null && response.getFileName() != null) {
                            VRLogger.logd("NEWMAP","filename "+response.getFileName());
                            // The search runs on the disk scheduler; its result is handled on the
                            // main thread, and dropped if the dialog was cancelled meanwhile.
                            VRAppFolderManager.findFiles(response.getFileName(),true, false, VRAppFolder.subpathsToExcludeForStoreDownloading())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<File[]>() {
                                        @Override
                                        public void call(File[] filesAll) {
                                            if (mDialog == null || mDialog.isCancelled()) {
                                                return;
                                            }
                                            boolean showOverwriteConfirmation = false;
                                            if (filesAll != null && filesAll.length > 0) {
                                                // Only the first match is examined. A matching .zip
                                                // file is deleted and the download goes ahead
                                                // without a prompt, while any other match either
                                                // triggers the overwrite warning or is reused as the
                                                // result.
                                                if(filesAll[0].getName().toLowerCase().endsWith(".zip")) {
                                                    filesAll[0].delete();
                                                } else {
                                                    VRLogger.logd("NEWMAP", "found "+filesAll.length+" existing " + filesAll[0].getAbsolutePath());
                                                    if (mDontOverwriteAndClaimSuccess) {
                                                        //do not overwrite and show success to user
                                                        mDownloadedMap = VRApplication.getApp().getMapController().getMapByFilenameBlocking(filesAll[0].getAbsolutePath());
                                                        showCompleteDialog(mDownloadedMap);
                                                        return;
                                                    } else {
                                                        showOverwriteConfirmation = true;
                                                    }
                                                }
                                            }

                                            if(showOverwriteConfirmation) {
                                                warnAboutOverwrite(response);
                                            } else {
                                                doDownload(response);
                                            }
                                        }
                                    });
                            // Returning here leaves the next step to the asynchronous search
                            // result above, so the code below only handles paid downloads or
                            // responses without a file name.
                            return;
                        }

                        if (doAsk) {
                            askForConfirmation(response);
                        } else {
                            doDownload(response);
                        }
                    }
                });
    }

    /**
     * Builds the confirmation text from the file size and the credit cost, checks free space and
     * fills in the credits view. Only when enough space is reported does it add a submit button
     * that starts the download. With too little space the message shows the error alone and the
     * user can only cancel.
     */
    private void askForConfirmation(final VRWebServiceResponse response) {
        StringBuffer text = new StringBuffer();

        mTitleText.setText(R.string.map_download_title);

        int size = response.getFileSize();
        String filename = response.getFileName();

        // A negative size means the size is unknown, so the size line is left out; the "%@"
        // placeholder in the resource string is replaced by the formatted size.
        if(size >= 0) {
            String filesize = Formatter.formatShortFileSize(VRApplication.getAppContext(), size);
            text.append(mContext.getString(R.string.map_download_confirm_size).replaceFirst("%@",filesize)+"\n\n");
        }

        String err = null;

        //ensure there is enough space - on server it's zip file, on device real amount used
        if(filename != null && filename.toUpperCase().endsWith("ZIP")) {
            size *= 2;
        }

        long availableSpaceOnStorageMB = FileUtils.getAvailableSpaceOnExternalStorage();
        // Integer division truncates to whole mebibytes, so 629,145,600 bytes gives 600. An equal
        // value already counts as too little space. An unknown negative size gives zero and fails
        // only when the reported space is zero or less.
        int validDataSizeMB = size / (1024 * 1024);

        if (validDataSizeMB >= availableSpaceOnStorageMB) {
            err = mContext.getString(R.string.maps_purchase_download_error_space);
        }

        // A missing cost is shown as "0", although that case never reaches here from the response
        // handler.
        text.append(mContext.getString(R.string.map_download_confirm_cost).replaceFirst("%@", (response.getCreditUse() != null ? response.getCreditUse() : "0")));

        // Shows the credit-left value plus the cost: for a credit-left of "8.5" and a cost of
        // "1.5" the view reads 10.00. A parse failure leaves the view text unchanged.
        if(response.getCreditLeft() != null && response.getCreditUse() != null) {
            try {
                double curCredits = Double.parseDouble(response.getCreditLeft());
                double downloadCost = Double.parseDouble(response.getCreditUse());
                curCredits += downloadCost;
                String creditsStr = mContext.getString(R.string.account_options_credits);
                mCreditsView.setText(creditsStr.replace("%@", formatCredits(curCredits)));
            } catch(Exception e) {

            }
        }

        if (err != null) {
            dialogShowMessage(err);
        } else {
            dialogShowMessage(text.toString());

            // Confirming switches the credits view to the credit-left value alone, for example
            // 8.50, or shows the raw string if it does not parse, and then starts the download
            // with this response.
            mDialog.setActionButton(DialogAction.POSITIVE, R.string.map_download_confirm_submit);
            mDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (response.getCreditLeft() != null) {
                        String creditsstr = response.getCreditLeft();
                        try {
                            creditsstr = formatCredits(Double.parseDouble(creditsstr));
                        } catch (Exception ignored) {
                        }

                        String creditsString = mContext.getString(R.string.account_options_credits);
                        mCreditsView.setText(creditsString.replace("%@", creditsstr));
                    }
                    doDownload(response);
                }
            });
        }
    }

    /**
     * Always shows two decimals, so 3 becomes "3.00" and 2.5 becomes "2.50", using the default
     * locale's decimal separator and DecimalFormat's half-even rounding.
     */
    private String formatCredits(double curCredits) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(curCredits);
    }

    /**
     * Asks before replacing a map file that already exists on the device. Cancel cancels the
     * dialog, which also stops the download if it was confirmed and is running in this dialog.
     */
    public void warnAboutOverwrite(final VRWebServiceResponse response) {
        mTitleText.setText(R.string.map_download_title);

        dialogShowMessage(mContext.getString(R.string.map_download_overwrite_confirmation));
        // The submit button reuses the same start response, so the download starts without a
        // second request to the server.
        mDialog.setActionButton(DialogAction.POSITIVE, R.string.map_download_confirm_submit);
        mDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDownload(response);
            }
        });
        // Replacing the click listener bypasses the builder's negative callback; calling cancel
        // directly still fires the cancel listener and dismisses the dialog.
        mDialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });
    }

    /**
     * Skips the start request and the credit and overwrite checks. Posting to the main thread lets
     * callers use this from any thread, and the task then gets no start response and is not
     * treated as a zip.
     */
    public void download() {

        Observable.just(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        doDownload(null);
                    }
                });
    }

    /**
     * Reuses or creates the dialog, builds a one-task queue keyed by the start URL and mirrors its
     * progress into the dialog on the main thread. When the queue finishes, it routes to
     * dismissal, the error dialog or the finished view. Hiding the positive button stops a second
     * confirmation from starting another download.
     */
    private void doDownload(final VRWebServiceResponse startResponse) {
        createDialog();

        mTitleText.setText(R.string.map_download_title);

        dialogShowMessage("");
        mDialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);

        // The check ignores case, so "Map.ZIP" counts as a zip while "map.pdf" or a missing file
        // name does not.
        boolean asZip = false;
        //just in case pdf or jpg we shouldn't treat as zip one
        if(startResponse != null && startResponse.getFileName() != null) {
            String lowerName = startResponse.getFileName().toLowerCase();
            if(lowerName.endsWith(".zip")) {
                asZip = true;
            }
        }
        mDownloadMapTask = new MapDownloadTask(null, mStartUrl, asZip);
        if (startResponse != null) {
            mDownloadMapTask.setStartResponse(startResponse);
        }

        final TaskQueue taskQueue = new TaskQueue(mStartUrl);
        taskQueue.add(mDownloadMapTask);

        TaskUiHints hints = new TaskUiHints();
        // The queue's own error messages are turned off because failures are shown by
        // showErrorDialog from the progress handler below.
        hints.showCancelButton = true;
        hints.showErrorMessages = false;
        taskQueue.setUiHints(hints);

        // Stored before the runner starts so that cancelling the dialog at any point after this
        // can reach the queue.
        mRunningTaskQueue = taskQueue;

        taskQueue.getProgressObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TaskProgress>() {
                    @Override
                    public void call(final TaskProgress progress) {
                        // The progress fraction is scaled to a 0 to 100 bar and truncated, so
                        // 0.456 shows as 45, with the task title as the message.
                        dialogShowProgress((int) (progress.progress * 100), 100, progress.title);

                        if (progress.finished) {
                            // Once the hosting activity is finishing, the finished event is
                            // dropped entirely, including the success and error runnables.
                            if (mContext == null || (mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
                                return;
                            }

                            if (mDownloadMapTask != null) {
                                mDownloadedMap = mDownloadMapTask.getMapPart();
                            }
                            // With mCheckForMap false, every finish that is neither cancelled nor
                            // errored counts as success, even without a map part. With it true, a
                            // missing part becomes an error that uses the task's message.
                            if (progress.cancelled) {
                                //task cancelled by the user
                                mDialog.dismiss();
                                if (mRunOnError != null) {
                                    mRunOnError.run();
                                }
                            } else if (taskQueue.isError()) {
                                showErrorDialog(taskQueue.getErrorMessage(), null);
                            } else if (mCheckForMap && mDownloadMapTask != null && mDownloadMapTask.getMapPart() != null) {
                                showCompleteDialog(mDownloadMapTask.getMapPart());
                            } else if (!mCheckForMap) {
                                showCompleteDialog(mDownloadMapTask.getMapPart());
                            } else {
                                showErrorDialog(mDownloadMapTask == null ? null : mDownloadMapTask.getErrorMessage(), null);
                            }
                        }
                    }
                });
        TaskRunner.getInstance().run(taskQueue);

        // The queue is handed to the notification service after it has started.
        TaskNotificationService.showForTask(mContext, taskQueue);
    }

    /**
     * Finishes the flow. It records the result file name on the available-map info, runs the
     * success runnable, and then either dismisses the dialog or turns it into a finished view with
     * a close button, an optional open-map button and a preview.
     */
    private void showCompleteDialog(final VRMapPart resultMap) {
        if(resultMap != null && mAvailableMap != null) {
            mAvailableMap.setLocalFileName(resultMap.getFilename());
        }

        // This only returns early when neither a task ran nor an existing map was reused; in that
        // case even the success runnable is skipped.
        if(mDownloadMapTask == null && mDownloadedMap == null) {
            return;
        }

        if (mRunOnSuccess != null) {
            mRunOnSuccess.run();
        }

        if (!mShowSuccess) {
            mDialog.dismiss();
            return;
        }

        mTitleText.setText(R.string.downloadDialog_finished);
        mCreditsView.setVisibility(View.GONE);

        mDialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.GONE);

        mDialog.setActionButton(DialogAction.POSITIVE, R.string.dialog_button_close);
        mDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });

        // Offered only for type 2 downloads whose map came from the task. The button builds a
        // MainActivity intent that switches to the premium map by file name and to the Map tab.
        if(mDownloadMapTask != null && mDownloadMapTask.getMapPart() != null && mType == 2) {
            mDialog.setActionButton(DialogAction.NEUTRAL, R.string.map_download_use);
            mDialog.getActionButton(DialogAction.NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mDownloadMapTask != null && mDownloadMapTask.getMapPart() != null) {
                        String filename = mDownloadMapTask.getMapPart().getFilename();
                        Intent switchIntent = MainActivity.createIntent(mContext);
                        MainMap.IntentBuilder.switchToPremium(switchIntent, filename, false, false);
                        MainActivity.IntentBuilder.switchTab(switchIntent, MainActivity.Tab.Map);
                        mContext.startActivity(switchIntent);
                    }
                }
            });
        }

        // A preview needs a known map; without one the message and progress bar are simply hidden.
        if(mDownloadedMap != null) {
            showMap(mDownloadedMap);
        } else {
            mMessageText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the error runnable first, even when the activity is finishing, then replaces the
     * download dialog with a separate error dialog. That dialog offers OK only when an intent is
     * supplied and runs the dismiss runnable when it closes.
     */
    private void showErrorDialog(String reason, final Intent intent) {
        if (mRunOnError != null) {
            mRunOnError.run();
        }

        if (mContext == null || (mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
            return;
        }

        // mDialog is cleared before dismissing, so the old dialog's dismiss listener returns early
        // and the dismiss runnable runs once, from the error dialog below.
        if (mDialog != null && mDialog.isShowing()) {
            Dialog d = mDialog;
            mDialog = null;
            d.dismiss();
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);

        // The reason follows the generic message after a blank line, and a null or empty reason
        // leaves only the generic text.
        String content = mContext.getString(R.string.downloadDialog_error_map) + (reason != null && !reason.isEmpty() ? "\n\n" + reason : "");
        builder.content(content);

        builder.neutralText(R.string.dialog_button_close);
        if (intent != null) {
            builder.positiveText(R.string.dialog_button_ok);
        }

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // The supplied intent, such as the deep link or top-up screen, is only started
                // when the user presses OK.
                if (intent != null) {
                    mContext.startActivity(intent);
                }
                super.onPositive(dialog);
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                super.onNeutral(dialog);
            }
        });

        builder.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mRunOnDismiss != null) {
                    mRunOnDismiss.run();
                }
            }
        });

        builder.show();
    }

    /**
     * Inflates the layout and builds the dialog only when none exists, so repeated calls reuse it.
     * It returns silently without a context and leaves the views null. Cancelling cancels the
     * running queue, and dismissing runs the dismiss runnable unless the dialog was already
     * detached by showErrorDialog.
     */
    private void createDialog() {
        if (mDialog == null) {
            if (mContext == null) {
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View customView = inflater.inflate(R.layout.dialog_download_premium_map, null, false);
            mMessageText = (TextView) customView.findViewById(R.id.text);
            mCreditsView = (TextView) customView.findViewById(R.id.creditsview);
            mTitleText = (TextView) customView.findViewById(R.id.title);
            mProgressWheel = (ProgressWheel) customView.findViewById(R.id.progress_round);
            mProgressBar = (ProgressBar) customView.findViewById(R.id.progress_bar);

            mMapView = (UrlImageView)customView.findViewById(R.id.map);

            MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
            builder.customView(customView, false);
            builder.cancelable(true);

            builder.negativeText(R.string.dialog_button_cancel);
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog dialog) {
                    super.onNegative(dialog);
                    // Cancelling here is what fires the cancel listener below, which stops a
                    // running download.
                    dialog.cancel();
                }
            });

            builder.cancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Task taskToCancel = mRunningTaskQueue;
                    if (taskToCancel != null) {
                        taskToCancel.cancel();
                    }
                }
            });

            builder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mDialog == null) {
                        return;
                    }

                    if (mRunOnDismiss != null) {
                        mRunOnDismiss.run();
                    }
                }
            });

            // This later call overrides the earlier cancelable(true), so back presses and outside
            // taps do not close the dialog; only the Cancel button cancels it.
            builder.cancelable(false);
            mDialog = builder.show();
        }
    }

    /**
     * Hides both progress indicators and shows plain text; unlike the indeterminate helper it
     * assumes the views exist.
     */
    private void dialogShowMessage(String message) {
        mProgressBar.setVisibility(View.GONE);

        mProgressWheel.stopSpinning();
        mProgressWheel.setVisibility(View.GONE);

        mMessageText.setVisibility(View.VISIBLE);
        mMessageText.setText(message);
    }

    /**
     * Each view is null-checked because it runs right after createDialog, which may have returned
     * without building anything.
     */
    private void dialogShowIndeterminateProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mProgressWheel != null) {
            mProgressWheel.setVisibility(View.VISIBLE);
        }
        if (mMessageText != null) {
            mMessageText.setVisibility(View.GONE);
        }
        if (mProgressWheel != null) {
            mProgressWheel.spin();
        }
    }

    /**
     * Switches from the spinning wheel to the determinate bar, with the task title as the message.
     */
    private void dialogShowProgress(int curValue, int maxValue, String message) {
        mProgressBar.setVisibility(View.VISIBLE);

        mProgressWheel.stopSpinning();
        mProgressWheel.setVisibility(View.GONE);

        mMessageText.setVisibility(View.VISIBLE);
        mMessageText.setText(message);

        mProgressBar.setMax(maxValue);
        mProgressBar.setProgress(curValue);
    }

    /**
     * Hides the other content and, on API 16 and up, loads a locally rendered preview sized to the
     * view. Older versions show no preview. An encoding failure hides the map view.
     */
    private void showMap(VRMapPart map) {

        mMessageText.setVisibility(View.GONE);
        mProgressWheel.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);

        if(Build.VERSION.SDK_INT >= 16) {
            try {
                // The file name is URL-encoded twice, so "a b.vrc" becomes "a+b.vrc" and then
                // "a%2Bb.vrc".
                final String encodedFilename = URLEncoder.encode(URLEncoder.encode(map.getFilename(), "utf-8"), "utf-8");
                mMapView.setVisibility(View.VISIBLE);
                mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= 16) {
                            mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        int w = mMapView.getWidth();
                        int h = mMapView.getHeight();
                        String url = "localrender://mappreview_vrc/" + w + "/" + h + "/" + encodedFilename;
                        mMapView.setImageUrl(url);
                    }
                });
            } catch(Exception e) {
                mMapView.setVisibility(View.GONE);
            }
        }
    }

}
