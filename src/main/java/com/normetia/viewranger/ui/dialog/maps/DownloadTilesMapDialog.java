/*
 * Checks which tiles of a premium map the account owns but the device lacks, then downloads them
 * inside one dialog. showDialog asks the maps service for the account's tiles, and
 * missingTilesFound and getMissingTiles compare each tile with the installed premium map parts.
 * The shared counters TotalTiles, availableTiles and missingTilesize carry those results into
 * doDownload and its progress handler. doDownload queues one MapDownloadTask per missing tile and
 * moves the same dialog through its progress, finished and error states. createDialog must run
 * before any dialog... method, since those methods write to the views it looks up.
 */
package com.normetia.viewranger.ui.dialog.maps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.network.api.PremiumMapsService;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.network.api.models.maps.PremiumTilesApiModel;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.notifications.TaskNotificationService;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.tasks.MapDownloadTask;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class DownloadTilesMapDialog {
    private Runnable mRunOnError = null;
    private MapDownloadTask tileTask = null;
    private Context mContext;
    private PremiumMapApiModel.MapTilesInfo mMap;
    /**
     * Built once by createDialog and reused by every later screen, including the download
     * progress; showErrorDialog shows a separate dialog in its place.
     */
    MaterialDialog mDialog = null;
    TextView mTitleText;
    TextView mMessageView;
    LinearLayout mAllTiles;
    TextView mProgressText;
    ProgressBar mProgressBar;
    ProgressBar mInitProgressBar;

    TableLayout mMissingTilesInfo;
    TextView tilesmissingCount;

    TextView tilesmissingSize;
    TextView deviceAvailableSpace;

    /**
     * Bytes still to download, total tiles reported by the service, and tiles already covered on
     * the device: missingTilesFound sets all three, and doDownload and its progress handler read
     * them for the counts shown.
     */
    long missingTilesize=0;
    int availableTiles = 0;
    int TotalTiles = 0;

    /**
     * Set by doDownload and read by the cancel listener, so cancelling before any download starts
     * only closes the dialog.
     */
    private Task mRunningTaskQueue = null;


    ArrayList<VRRectangle> missingTiles= new ArrayList<VRRectangle>();

    public DownloadTilesMapDialog (Context context, PremiumMapApiModel.MapTilesInfo info){
        mContext = context;
        mMap = info;
    }

    /**
     * The service call runs on the network scheduler and its result is handled on the main thread
     * after a two-second delay, while the checking view set by dialogShowInitMsg stays up.
     */
    public void showDialog() {
        createDialog();
        dialogShowInitMsg();
        PremiumMapsService.getService()
                .getMyTiles(mMap.countryId, mMap.scale)
                .subscribeOn(VRSchedulers.network())
                .delay(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PremiumTilesApiModel>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the checking dialog is dismissed and the error dialog shows
                        // the unknown-error text followed by the exception.
                        mDialog.dismiss();
                        showErrorDialog(mContext.getString(R.string.errorcontent_unknownError) + "\n\n" + e, null);
                    }

                    @Override
                    public void onNext(PremiumTilesApiModel premiumMapsApiModel) {

                        // A reply that arrives after the user pressed Cancel is ignored, because
                        // the negative button cancels mDialog.
                        if (mDialog != null && !mDialog.isCancelled()){
                            if (missingTilesFound(premiumMapsApiModel)){
                                String sizeStr = null;
                                // sizeStr stays null when the reply shows zero or fewer bytes left
                                // to fetch.
                                if(missingTilesize>0) sizeStr = Formatter.formatShortFileSize(mContext, missingTilesize);
                                // The count shown is total minus covered, for example 10 tiles
                                // with 4 covered shows 6.
                                dialogTilefoundMsg(sizeStr,TotalTiles-availableTiles);
                                mDialog.setActionButton(DialogAction.POSITIVE,R.string.map_download_confirm_submit);
                                // The click handler reads this field when clicked, not when the
                                // listener is set. It is empty when getMissingTiles finds nothing
                                // uncovered.
                                missingTiles = getMissingTiles(premiumMapsApiModel);
                                mDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        doDownload(missingTiles);
                                    }
                                });

                            } else {
                                dialogAllTilesMsg();

                                // Nothing is missing, so OK takes the place of the download button
                                // and Cancel is hidden, leaving one button.
                                mDialog.setActionButton(DialogAction.POSITIVE, R.string.dialog_button_ok);
                                mDialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.GONE);

                            }
                        }
                    }
                });


    }

    private void doDownload(List<VRRectangle> missingTiles) {
        // mDialog already exists here, so createDialog returns early and the same dialog switches
        // to the download view; the button that started the download is hidden.
        createDialog();
        mDialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);
        String sizeStr = null;
        if(missingTilesize>0) sizeStr = Formatter.formatShortFileSize(mContext, missingTilesize);
        // The first status shows zero progress and no tile text until the queue reports.
        dialogShowDownloadStatus(sizeStr,TotalTiles-availableTiles,0,"");

        // One queue holds every tile task, so progress, cancel, errors and the notification all
        // refer to the whole set.
        final TaskQueue taskQueue = new TaskQueue("Tiles-download");

        for (VRRectangle tile: missingTiles) {

            // Each tile is a one-point rectangle from getMissingTiles and gets its own request
            // URL; the country id is narrowed to short for this call.
            String requestUrl = HttpDownloadService.getInstance().getDownloadStartRequestUrl((short) mMap.countryId, mMap.scale, "" + mMap.layerId, null, 0, tile, true);
            // After the loop, tileTask is the last queued task. The final success or error
            // decision reads the whole queue, so a failed earlier tile counts too.
            tileTask = new MapDownloadTask(null,requestUrl,false);
            taskQueue.add(tileTask);
            mRunningTaskQueue = taskQueue;
        }


        // Progress events are handled on the main thread because the handler updates views.
        taskQueue.getProgressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<TaskProgress>() {
            @Override
            public void call(TaskProgress taskProgress) {

                if (mContext instanceof Activity && ((Activity)mContext).isFinishing()) {
                    // Swallow the progress event; it's too late to use this context to modify UI
                    return;
                }

                String progressMsg = taskProgress.title;

                if (taskProgress.currentTask instanceof MapDownloadTask) {
                    // The tile number is one plus the finished MapDownloadTasks other than the
                    // current one: with two done and the third running it is 3.
                    int downloadsStarted = 1;
                    // This is one of our download tasks, so we will use specialised text
                    List<Task> finishedTasks = taskQueue.getFinishedTasks();
                    // Iterating while holding the list's monitor keeps the loop in step with any
                    // code that changes the list under the same lock.
                    synchronized (finishedTasks) {
                        for (Task task: finishedTasks) {
                            // Don't count this one
                            if (task instanceof MapDownloadTask && task != taskProgress.currentTask) {
                                downloadsStarted++;
                            }
                        }
                    }
                    String progressMessage = mContext.getString(R.string.my_maps_details_tile_collection_downloading_tile_x_of_y);
                    // The placeholders are replaced by hand rather than through String.format:
                    // %1$d becomes the tile number and %2$d the missing total, giving 3 and 6 for
                    // the third of six tiles.
                    progressMsg = progressMessage.replace("%2$d", ""+ (TotalTiles-availableTiles)).replace("%1$d", "" + downloadsStarted);

                }
                // Unlike the earlier calls, the size here is formatted even when missingTilesize
                // is zero or negative.
                String sizeStr = Formatter.formatShortFileSize(mContext, missingTilesize);
                // taskProgress.progress is treated as a fraction; dialogShowDownloadStatus scales
                // it to the bar's 0 to 100.
                dialogShowDownloadStatus(sizeStr,TotalTiles-availableTiles,taskProgress.progress,progressMsg);





                // A finished queue leads to one of three outcomes: cancelled closes the dialog,
                // success switches it to the finished view with a Close button, and anything else
                // replaces it with an error dialog carrying the queue's message.
                if (taskProgress.finished) {
                    if (taskProgress.cancelled) {
                        // Cancelled - dismiss any dialog
                        if (mDialog != null && mDialog.isShowing()) {

                            mDialog.dismiss();

                        }
                    }else if(tileTask != null && !taskQueue.isError()){

                        showCompleteDialog();
                        mDialog.setActionButton(DialogAction.NEGATIVE, R.string.dialog_button_close);
                    } else{
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        showErrorDialog(taskQueue.getErrorMessage(),null);
                    }
                }
            }
        });
        // The queue is started after its progress subscriber is attached, and the notification is
        // tied to the same queue.
        TaskRunner.getInstance().run(taskQueue);
        TaskNotificationService.showForTask(mContext,taskQueue);
    }

    /**
     * Only non-hybrid parts with the same country and a scale equal to mMap.scale/1000 count
     * (50000 matches 50). Results are added to availableTiles rather than replacing it. A tile
     * covered by two matching parts is counted once.
     */
    private boolean missingTilesFound(PremiumTilesApiModel tile){
        List<VRMapPart> list =  VRApplication.getApp().getMapController().getPremiumMapList();
        long downloadedZize=0;
        // With no premium map list nothing counts as covered, so every reported tile is missing.
        if (list!=null){
            for(PremiumTilesApiModel.TilesItem item:tile.getTiles()){
                for (VRMapPart map: list) {
                    if (!map.isHybridOnlineMap()&& map.getCountry() == mMap.countryId && map.getScale() == (mMap.scale/1000)) {
                        if (map.isPointCovered(new VRIntegerPoint(item.x,item.y))){
                            downloadedZize += item.filesize;
                            availableTiles++;
                            break;
                        }
                    }
                }
            }
        }

        // The total comes from the reply's item count, not from the length of the tile list, and
        // the missing size is the reply's total size minus the sizes of covered tiles: 50 MB total
        // with 20 MB covered leaves 30 MB.
        TotalTiles = tile.getTotal_items();
        missingTilesize = tile.totalFilesize()- downloadedZize;
        return  TotalTiles > availableTiles;
    }

    /**
     * Each uncovered tile becomes a one-point rectangle (x,y,x,y). The method returns an empty
     * list when no tile is uncovered.
     */
    private ArrayList<VRRectangle> getMissingTiles(PremiumTilesApiModel tile){
        ArrayList<VRRectangle> missingTiles= new ArrayList<VRRectangle>();
        List<VRMapPart> list =  VRApplication.getApp().getMapController().getPremiumMapList();
        // With nothing covered, every tile is listed without looking at the map parts, so the part
        // list is not read in this case.
        if(availableTiles==0){
            for(PremiumTilesApiModel.TilesItem item:tile.getTiles()){
                missingTiles.add(new VRRectangle(item.x,item.y,item.x,item.y));
            }
        }else{

        for(PremiumTilesApiModel.TilesItem item:tile.getTiles()){
            // A tile is missing unless at least one matching part covers its point; the scan goes
            // on over all parts rather than stopping at the first hit.
            boolean missing = true;
          for (VRMapPart map: list) {
                if (!map.isHybridOnlineMap()&& map.getCountry() == mMap.countryId && map.getScale() == (mMap.scale/1000)) {
                        if (map.isPointCovered(new VRIntegerPoint(item.x,item.y))) missing = false;
                }
          }
          if (missing) missingTiles.add(new VRRectangle(item.x,item.y,item.x,item.y));
        }

        }
        return  missingTiles;
    }

    private void createDialog() {
        // Later calls reuse the existing dialog and views, which is what lets doDownload turn the
        // checking dialog into the progress dialog.
        if (mDialog != null) {
            return;
        }

        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_download_tiles_map, null, false);
        mTitleText = (TextView) v.findViewById(R.id.title);
        mMessageView = (TextView) v.findViewById(R.id.messageview);
        mAllTiles =(LinearLayout) v.findViewById(R.id.allTilesLayout);
        mProgressText = (TextView) v.findViewById(R.id.progresstext);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        mInitProgressBar =(ProgressBar) v.findViewById(R.id.init_progress_bar);

        mMissingTilesInfo = (TableLayout) v.findViewById(R.id.missingTilesLayout);
        tilesmissingCount = (TextView) v.findViewById(R.id.tilesmissing);
        tilesmissingSize = (TextView) v.findViewById(R.id.tilesmissingSize);
        deviceAvailableSpace =(TextView) v.findViewById(R.id.deviceAvailableSpace);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.customView(v,false);
        builder.cancelable(true);
        builder.negativeText(R.string.dialog_button_cancel);
        // Cancel calls cancel() on the dialog, which fires the cancel listener below and stops any
        // running tile queue; it also makes isCancelled true for the check in showDialog.
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                dialog.cancel();
            }
        });
        builder.cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mRunningTaskQueue != null) {
                    mRunningTaskQueue.cancel();
                }
            }
        });
        // This call overrides the earlier cancelable(true), so only the Cancel button cancels the
        // dialog.
        builder.cancelable(false);
        mDialog = builder.show();
    }

    /**
     * Checking view: only the title, message and indeterminate bar are visible.
     */
    private void dialogShowInitMsg(){
        mTitleText.setText(mContext.getResources().getString(R.string.my_maps_details_tile_collection_checking_account_tiles));
        mMessageView.setText(mContext.getResources().getString(R.string.my_maps_details_tile_collection_checking_account_tiles_message));
        mMessageView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mInitProgressBar.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.GONE);
        mAllTiles.setVisibility(View.GONE);
        mMissingTilesInfo.setVisibility(View.GONE);


    }
    /**
     * size may be null, as showDialog passes it; free space is read from the main maps folder each
     * time this view is shown.
     */
    private void dialogTilefoundMsg(String size ,int count){
        mTitleText.setText(mContext.getResources().getString(R.string.my_maps_details_tile_collection_missing_tiles_found));
        mMessageView.setText(mContext.getResources().getString(R.string.my_maps_details_tile_collection_missing_tiles_found_message));
        mMessageView.setVisibility(View.VISIBLE);

        mProgressBar.setVisibility(View.GONE);
        mProgressText.setVisibility(View.GONE);
        mInitProgressBar.setVisibility(View.GONE);
        mAllTiles.setVisibility(View.GONE);
        mMissingTilesInfo.setVisibility(View.VISIBLE);

        tilesmissingCount.setText(Integer.toString(count));
        tilesmissingSize.setText(size);
        File f=new File(VRAppFolderManager.getMainMaps().getPath());
        long freeSpace = f.getFreeSpace();
        deviceAvailableSpace.setText(Formatter.formatShortFileSize(mContext,freeSpace));

    }

    private void dialogAllTilesMsg(){
        mTitleText.setText(mContext.getString(R.string.my_maps_details_tile_collection_all_done));
        mMessageView.setText(mContext.getString(R.string.my_maps_details_tile_collection_all_done_message));
        mMessageView.setVisibility(View.VISIBLE);
        mAllTiles.setVisibility(View.VISIBLE);

        mProgressBar.setVisibility(View.GONE);
        mProgressText.setVisibility(View.GONE);
        mInitProgressBar.setVisibility(View.GONE);
        mMissingTilesInfo.setVisibility(View.GONE);

    }
    /**
     * progress is a fraction: 0.42 gives 42 on a bar whose maximum is 100, and the cast drops any
     * remainder.
     */
    private  void dialogShowDownloadStatus(String size ,int count, float progress, String progressMsg) {
        mTitleText.setText(R.string.my_maps_details_tile_collection_downloading_tiles);
        mAllTiles.setVisibility(View.GONE);
        mMessageView.setVisibility(View.GONE);
        mMissingTilesInfo.setVisibility(View.VISIBLE);
        tilesmissingCount.setText(Integer.toString(count));
        tilesmissingSize.setText(size);
        File f=new File(VRAppFolderManager.getMainMaps().getPath());
        long freeSpace = f.getFreeSpace();
        deviceAvailableSpace.setText(Formatter.formatShortFileSize(mContext,freeSpace));
        mInitProgressBar.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setMax(100);
        mProgressBar.setProgress((int) (progress * 100));
        mProgressText.setVisibility(View.VISIBLE);
        mProgressText.setText(progressMsg);
    }

    /**
     * Leaves only the finished title visible; doDownload sets the Close button after calling this.
     */
    private void showCompleteDialog(){
        mTitleText.setText(R.string.downloadDialog_finished);
        mAllTiles.setVisibility(View.GONE);
        mMessageView.setVisibility(View.GONE);
        mMissingTilesInfo.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mProgressText.setVisibility(View.GONE);
        mInitProgressBar.setVisibility(View.GONE);

    }

    /**
     * The current dialog is dismissed and a separate one shows the download-error text, then a
     * blank line and the given detail when it is not null. OK appears only with a recover intent,
     * which it starts; Close just dismisses.
     */
    private void showErrorDialog(String error, final Intent recoverIntent) {
        if (mRunOnError != null) {
            mRunOnError.run();
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.content(mContext.getString(R.string.downloadDialog_error_map) + (error != null ? ("\n\n" + error) : ""));
        builder.neutralText(R.string.dialog_button_close);
        if (recoverIntent != null) {
            builder.positiveText(R.string.dialog_button_ok);
        }
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                if (recoverIntent != null) {
                    mContext.startActivity(recoverIntent);
                }
                super.onPositive(dialog);
            }
            @Override
            public void onNeutral(MaterialDialog dialog) {
                super.onNeutral(dialog);
                // No need to do anything
            }
        });
        builder.show();
    }
}
