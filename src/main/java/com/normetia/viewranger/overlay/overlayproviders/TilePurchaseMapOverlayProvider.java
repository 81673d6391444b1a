/*
 * Draws a grid of tile-purchase buttons over the map and handles buying and downloading when a
 * button is tapped. After each map draw, a lazily created VRBuyMapTileManager draws the grid, and
 * the buttons it returns become the selectable objects. When the download grid is showing, the
 * list is emptied instead. A tap acts on the button according to its state. When credits are
 * short, needsCredits sends a logged-in user to the shop, through a deep link when one is given,
 * or shows a login dialog. Coming back from the shop with the matching request code refreshes the
 * maps and resumes the download.
 */
package com.normetia.viewranger.overlay.overlayproviders;

import android.content.Intent;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRBuyMapTileManager;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButton;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButtonDownloader;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.shop.ShopActivity;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.utilsandroid.VRLogger;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TilePurchaseMapOverlayProvider extends AbstractMapOverlayProvider implements VRBuyMapTileButtonDownloader.OnCreditsListener {
    private VRMapView mMapView;
    /**
     * Replaced by the collection that drawBackgroundGrid returns, so it holds the buttons of the
     * last drawn grid.
     */
    private Collection<VRBaseObject> mObjects = new ConcurrentLinkedQueue<>();
    private BaseActivity mActivity;
    /**
     * Created on the first onAfterMapDraw, not in the constructor.
     */
    private VRBuyMapTileManager mBuyMapTileManager = null;

    public TilePurchaseMapOverlayProvider(BaseActivity activity, VRMapView mapView) {
        mMapView = mapView;
        mActivity = activity;
    }

    @Override
    public Collection<VRBaseObject> getSelectableObjects() {
        return mObjects;
    }

    @Override
    public void onObjectSelected(VRBaseObject selectedObject) {
        // Buttons not in the last drawn grid are ignored, so a tap on a stale button does nothing.
        if (selectedObject instanceof VRBuyMapTileButton && mObjects.contains(selectedObject)) {
            VRBuyMapTileButton buyObject = (VRBuyMapTileButton) selectedObject;

            // States not listed here, such as WAITING_FOR_CHECK and CHECKING_CREDITS, are left
            // unchanged.
            switch (buyObject.getState()) {
                case ERROR_CHECKING:
                    buyObject.setState(VRBuyMapTileButton.STATE.WAITING_FOR_CHECK);
                    VRMapView.sInstance.requestDraw(); //Trigger another check
                    break;
                case NEED_CREDIT:
                    buyObject.setState(VRBuyMapTileButton.STATE.CHECKING_CREDITS);
                    // Passing this as the listener lets the downloader call needsCredits; BUY_ME
                    // and OWNED pass no listener.
                    buyObject.downloadTiles(this, mActivity);
                    break;
                case BUY_ME:
                case OWNED:
                    buyObject.downloadTiles(null, mActivity);
                    break;
                case DOWNLOADING:
                    buyObject.cancelDownload();
                    break;
            }
        }
    }

    @Override
    public void updateObjects(VRCoordinateRect vrCoordinateRect, boolean bCompletingUpdate) {
        // The rectangle and flag play no part here; the refresh is a static call on the manager's
        // cached buttons.
        VRBuyMapTileManager.refreshCachedButtonsUi();
    }

    @Override
    public void onAfterMapDraw(VRAndroidObjectDrawer objectDrawer, VRMapViewState mapViewState, VRMapController controller) {
        if (mBuyMapTileManager == null) {
            mBuyMapTileManager = new VRBuyMapTileManager();
        }

        // While the download grid is shown, the purchase grid is not drawn and no buttons stay
        // selectable.
        if(mMapView.isDownloadGridShowing()) {
            mObjects.clear();
            return;
        }

        //Draw the tile purchase grid
        updateObjects(null,false);
        Collection<VRBaseObject> objects = mBuyMapTileManager.drawBackgroundGrid(objectDrawer.getCanvas(), mapViewState, controller);
        // A null result empties the current list in place; otherwise the returned collection
        // replaces it.
        if (objects == null) {
            mObjects.clear();
        } else {
            mObjects = objects;
        }
    }

    @Override
    public void needsCredits(final VRBuyMapTileButton button, String deepLink) {
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            // The handler is installed before any shop activity starts, so the result for that
            // launch reaches it.
            mActivity.setResultHandler(new BaseActivity.VRActivityResultHandler() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                    // 8260 is the request code passed to each startActivityForResult call in this
                    // method; the handler returns true whatever the code.
                    if (requestCode == 8260) {
                        // back from the shop, refresh the maps and resume the download
                        VRMapView mapView = VRMapView.getVRMapView();
                        mapView.updateMaps();
                        mapView.recalculateDownloadGrid();
                        mapView.requestDraw();
                        // The button goes straight to DOWNLOADING and restarts its download with
                        // no listener or activity.
                        button.setState(VRBuyMapTileButton.STATE.DOWNLOADING);
                        button.downloadTiles(null, null);
                    }
                    return true;
                }
            });

            if (deepLink != null) {
                // The deep-link intent arrives asynchronously and is handled on the main thread; a
                // null intent opens nothing.
                IntentHelper.getDeepLinkIntent(mActivity, deepLink,false, Analytics.SourceAction.MainMap,false)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Intent>() {
                            @Override
                            public void call(Intent intent) {
                                if (intent != null) {
                                    mActivity.startActivityForResult(intent, 8260);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                VRLogger.dumpStackTrace(throwable);

                                // fall back to the credits shop if the deep link fails
                                Intent intent = ShopActivity.createIntentForCredits(mActivity);
                                mActivity.startActivityForResult(intent, 8260);

                            }
                        });
            } else {
                Intent credits = ShopActivity.createIntentForCredits(mActivity);
                mActivity.startActivityForResult(credits, 8260);
            }
            
        } else {
            // Without a logged-in user the login dialog is used instead of the shop; both
            // callbacks restart the download with the activity.
            FeatureNeedsLoginDialog.showOrRun(mActivity, 0, new Runnable() {
                @Override
                public void run() {
                    button.setState(VRBuyMapTileButton.STATE.DOWNLOADING);
                    button.downloadTiles(null, mActivity);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    button.setState(VRBuyMapTileButton.STATE.DOWNLOADING);
                    button.downloadTiles(null, mActivity);
                }
            });
        }
    }
}
