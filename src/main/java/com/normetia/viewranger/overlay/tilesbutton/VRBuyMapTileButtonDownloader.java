/*
 * Downloads the tiles of a purchased area for one button. It builds a start-request URL from the
 * button's map layer and original rectangle, queues a MapDownloadTask, and watches the queue's
 * progress on the main thread. Each progress event updates the button's progress, the shared
 * credit and the button's state. When the task finishes, label and height tile tasks are scheduled
 * on a shared background runner, and the chosen scale is saved. Results go through updateUi, which
 * dispatches on a response string. cancelDownload stops the queue, sends a reject request, and
 * refunds the price to the credit.
 */
package com.normetia.viewranger.overlay.tilesbutton;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VRBuyMapTileManager;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.tasks.HeightTilesDownloadTask;
import com.normetia.viewranger.tasks.LabelTilesDownloadTask;
import com.normetia.viewranger.tasks.MapDownloadTask;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.utils.exceptions.ExposedException;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VRBuyMapTileButtonDownloader {

    private MapDownloadTask tileTask;
    private TaskQueue taskQueue;
    /**
     * True from the first credit report of a download until a download finishes. While it is true,
     * VRBuyMapTileButton.setDataFromApi keeps the locally held balance.
     */
    private static boolean sVirtualCredits;
    /**
     * Makes the task's credit apply only once per download, since later progress events still
     * carry creditsLeft.
     */
    private boolean onceUpdatedCredit;
    private VRBuyMapTileButton mButton;

    public VRBuyMapTileButtonDownloader(VRBuyMapTileButton button) {
        mButton = button;
    }

    private OnCreditsListener mListener;
    /**
     * Set by cancelDownload. After that, progress and result handling stop for this downloader,
     * but maps are still redrawn.
     */
    private boolean mCanceled;
    private static TaskRunner backgroundRunner = null;

    /**
     * Created on first use, then shared by every downloader for follow-up tile tasks.
     */
    public static TaskRunner getBackgroundRunner() {
        if (backgroundRunner == null) {
            backgroundRunner = new TaskRunner();
        }
        return backgroundRunner;
    }

    public static boolean isVirtualCredits() {
        return sVirtualCredits;
    }

    /**
     * Sends the reject request off the main thread. The response is not used, and any exception is
     * only printed.
     */
    class CancelDownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                VRWebServiceResponse response = HttpDownloadService
                        .getInstance().makeDownloadRejectRequest().get();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }


    public void downloadTiles(final VRBuyMapTileButtonDownloader.OnCreditsListener listener, final Context context) {
        // A button in CHECKING_CREDITS keeps that state; every other state becomes DOWNLOADING.
        if (mButton.getState() != VRBuyMapTileButton.STATE.CHECKING_CREDITS) {//we should be downloading
            mButton.setState(VRBuyMapTileButton.STATE.DOWNLOADING);
        }
        mListener = listener;
        mButton.setProgress(0);
        final VRMapSearchItem mapLayer = mButton.getMapLayer();
        String url = HttpDownloadService.getInstance().getDownloadStartRequestUrl(mapLayer.getCountry(), mapLayer.getScale(), mapLayer.getId(), null, 0, mButton.getPositionOriginal(), true);
        tileTask = new MapDownloadTask(null, url, false, false, false);
        taskQueue = new TaskQueue("Tile-button-download");
        taskQueue.add(tileTask);
        onceUpdatedCredit = true;

        taskQueue.getProgressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<TaskProgress>() {
            @Override
            public void call(TaskProgress taskProgress) {
                // The task's error message is used as the response key for updateUi, so any
                // message that is not a known key falls to its default branch.
                if (tileTask.isError()) {
                    updateUi(tileTask.getErrorMessage(), context);
                    return;
                }
                if (tileTask.creditsLeft != null && onceUpdatedCredit) {
                    onceUpdatedCredit = false;
                    String credits = tileTask.creditsLeft;
                    // Unparseable credits leave 0, which does not count as needing credits.
                    // Example: "-2" triggers needscredits and sets the credit to -2, while "abc"
                    // sets it to 0.
                    float creditsAsFloat = 0;
                    try {
                        creditsAsFloat = Float.parseFloat(credits);
                    } catch (Exception e) {

                    }
                    if (creditsAsFloat < 0) {
                        updateUi("needscredits", context);
                    }
                    sVirtualCredits = true;
                    VRBuyMapTileButton.setCredit(creditsAsFloat);
                }
                if (!mCanceled && !taskProgress.cancelled) {
                    // The progress fraction is scaled to a percentage, for example 0.42 becomes
                    // 42.
                    mButton.setProgress((int) (taskProgress.progress * 100));
                    if (VRMapView.getVRMapView() != null)
                        VRMapView.getVRMapView().requestDraw();
                }
                if (taskProgress.finished && !taskProgress.cancelled) {
                    // INVISIBLE hides the finished button. Label and height tiles are fetched only
                    // when the task produced a map part.
                    mButton.setState(VRBuyMapTileButton.STATE.INVISIBLE);
                    if (tileTask.getMapPart() != null) {
                        if (VECompatibilityCheck.isVirtualEyeSupported(VRApplication.getAppContext())) {
                            getBackgroundRunner().run(new LabelTilesDownloadTask(null, tileTask.getMapPart()));
                        }
                        getBackgroundRunner().run(new HeightTilesDownloadTask(null, tileTask.getMapPart()));
                    }
                    updateUi("success", context);
                    final VRMapSearchItem mapLayer = mButton.getMapLayer();
                    if (mapLayer != null) {
                        AppSettings.getInstance().persistGeneralPref("preferred_map_buy_scale", "" + mapLayer.getScale());
                    }
                    // Cleared so that the next API data sets the credit again.
                    sVirtualCredits = false;
                }
            }
        });
        TaskRunner.getInstance().run(taskQueue);
    }

    /**
     * Needs downloadTiles to have run first. The price is refunded to the shared credit, for
     * example 2 + 3 = 5. The BUY_ME set here becomes OWNED if the button was already owned.
     */
    public void cancelDownload() {
        taskQueue.cancel();
        new CancelDownloadTask().execute();
        VRBuyMapTileButton.setCredit(VRBuyMapTileButton.getCredit() + mButton.getPrice());
        mCanceled = true;
        mButton.setState(VRBuyMapTileButton.STATE.BUY_ME);
    }


    /**
     * Without a map view nothing happens, not even a state change. After a cancel, only the maps
     * are refreshed and redrawn.
     */
    private void updateUi(String response, Context context) {
        VRMapView mapView = VRMapView.getVRMapView();
        if (mapView == null) {
            return;
        }

        if (!mCanceled) {
            if (mButton.getTrial() != null) {
                VRBuyMapTileManager.refreshCachedButtonsApiData();
            }
            switch (response) {
                case "success":
                    VRBuyMapTileManager.refreshCachedButtonsUi();
                    // Zooms only when the tile is visible and the chosen scale times 1000 exceeds
                    // the layer scale. Example: chosen 50 gives 50000 > 25000, so the map pans to
                    // the tile and the chosen scale becomes 25000 / 1000.
                    if (mapView.getVisibleArea().intersects(mButton.getPositionOriginal())
                            && mButton.getMapLayer() != null
                            && 1000 * mapView.getChosenScale() > mButton.getMapLayer()
                            .getScale()) {
                        mapView.panAndZoomToShow(mButton.getPositionOriginal(), true, false);
                        mapView.setChosenScale(mButton.getMapLayer().getScale() / 1000);

                        VRBuyMapTileManager.refreshCachedButtonsUi();
                        mapView.chosenScaleChanged();
                    }

                    break;
                case "needscredits":
                    // With a listener and a store URL, the listener handles the shortfall;
                    // otherwise the button just shows NEED_CREDIT.
                    if (mListener != null && tileTask.storeUrl != null) {
                        mListener.needsCredits(mButton, tileTask.storeUrl);
                    } else {
                        mButton.setState(VRBuyMapTileButton.STATE.NEED_CREDIT);
                    }
                    break;
                case "error":
                    mButton.setState(VRBuyMapTileButton.STATE.ERROR_CHECKING);
                    // The price is refunded only when the credit was reduced locally during this
                    // download.
                    if (sVirtualCredits) {
                        VRBuyMapTileButton.setCredit(VRBuyMapTileButton.getCredit() + mButton.getPrice());
                    }
                    break;

                default:
                    mButton.setState(VRBuyMapTileButton.STATE.ERROR_CHECKING);
                    // The error dialog needs an Activity; with any other context only the state
                    // changes.
                    if (context != null && context instanceof Activity) {
                        UnknownErrorDetailsDialog.show((Activity) context, new ExposedException(response), (short) -1, true);
                    }
                    break;
            }
        }

        // Runs in every case where a map view exists, including after a cancel.
        mapView.updateMaps();
        mapView.requestDraw();
    }

    public interface OnCreditsListener {
        void needsCredits(VRBuyMapTileButton mapTileButton, String url);
    }
}
