/*
 * Runs the draggable route-search popup. It keeps the index of the shown route in the search
 * controller's results and builds a VRMidViewControl for the middle-height state through the
 * adapter callback. The nested EventListener links both ways: the constructor stores the popup in
 * it, and page views call it for info, download and the bitmap cache. It in turn calls the map
 * hooks that the caller implements. While attached, the popup is the controller's events listener
 * and hides on cleared results or a new search. Detaching unregisters it, recycles the shared
 * cache and drops view drawables.
 */
package com.normetia.viewranger.android.map.ui.routesearch;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VRTipsShown;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.controls.VRPopup;
import com.normetia.viewranger.android.controls.VRPopupDragable;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.tip.VRTipsRouteSearch;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.utils.MiscUtils;

public class VRRouteSearchPopup extends VRPopupDragable implements VRPopup, VRPopupDragable.PopupAdapter, VRRouteSearchController.EventsListenerMy {

    private EventListener mEventHandler = null;

    /**
     * Starts at the index of initialRoute. It is updated by EventListener.willShowAnotherRoute,
     * and by goToRoute when no content view exists yet.
     */
    private int mCurrentPosition = -1;
    private VRRouteSearchController mSearchController = null;

    public VRRouteSearchPopup(Activity activity,
                              VRPopupManager popupManager,
                              EventListener eventsListener,
                              VRRouteSearchController searchController,
                              VRRouteSearchItem initialRoute) {
        super(activity, popupManager);

        mSearchController = searchController;
        mEventHandler = eventsListener;
        // The back-reference must be in place before content views are built, because
        // VRMidViewItem calls getCache, which reads mPopup.mBitmapCache.
        mEventHandler.mPopup = this;
        mCurrentPosition = mSearchController.indexOf(initialRoute);

        setPopupContentAdapter(this);

        setColorAndBorders(getResources().getColor(R.color.popup_outer_border_color), getResources().getColor(R.color.popup_inner_border_color));

        // The tip hook is installed only if the tip has not been shown. mTriedToShowTips limits
        // this popup to one attempt, the 250 ms delay lets it settle, and the attempt is skipped
        // if the popup was detached in the meantime.
        if (!VRTipsShown.shared().hasBeenShown(TIP_ID)) {
            setOnPopupStoppedMoving(new Runnable() {
                public void run() {
                    if (!mTriedToShowTips) {
                        mTriedToShowTips = true;

                        postDelayed(new Runnable() {
                            public void run() {
                                if (!mDetachedFromWindow)
                                    showTipIfShould();
                            }
                        }, 250);
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration happens on each attach, and the detach path clears it only if the
        // controller still points at this popup, so a newer popup's registration survives.
        mSearchController.setEventsListener(this);
        mDetachedFromWindow = false;
    }

    private static final int TIP_ID = 2;
    private boolean mTriedToShowTips = false;
    private boolean mDetachedFromWindow = false;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mDetachedFromWindow = true;
        mSearchController.clearEventsListenerIfItsMe(this);
        // After this, bitmaps from the shared cache must not be used by this popup's views.
        mBitmapCache.clearAndRecycle();
        MiscUtils.nullViewDrawablesRecursive(this);
    }

    /**
     * If the item already has a local route, it is removed from the results, the map is reloaded
     * and fitted to the route, and the popup closes. If not, a purchase URL opens the in-app
     * store. With neither, nothing happens.
     */
    private void downloadRoute(VRRouteSearchItem result) {
        if (result != null) {

            if (result.getRoute() != null) {
                mSearchController.getRouteSearchList().remove(result); // the local route shows instead
                if (mEventHandler != null) mEventHandler.reloadObjects();
                if (mEventHandler != null) mEventHandler.panAndZoomToBounds(result.getRoute());
                if (mEventHandler != null) mEventHandler.resultsChangedDoRefresh();
                hideMe();
            } else if (result.getPurchaseURL() != null) {
                this.getContext().startActivity(VRIntentBuilder.getInAppStoreUrlIntent(getContext(),
                        VRMapDocument.getDocument().getCountry(),
                        result.getCenterPoint(),
                        result.getPurchaseURL(),
                        true));
            }
        }
    }

    /**
     * Opens the in-app store page for the route's info URL, centred on the route's centre point.
     */
    private void showRouteInfo(VRRouteSearchItem result) {
        this.getContext().startActivity(VRIntentBuilder.getInAppStoreUrlIntent(getContext(),
                VRMapDocument.getDocument().getCountry(),
                result.getCenterPoint(),
                result.getInfoURL(),
                true));
    }

    public void listenerWillBeRemoved() {
        hide(mPopupManager);
    }

    @Override
    public void resultsCleared() {
        hide(mPopupManager);
    }

    @Override
    public void newShearchRequested() {
        hide(mPopupManager);
    }

    /**
     * Refreshes the map, tells whichever content view is showing that its data changed, and
     * re-centres on the stored position if the controller still returns an item for it.
     */
    public void filterApplied() {
        if (mEventHandler != null) mEventHandler.resultsChangedDoRefresh();

        View view = this.getContentView();
        if (view != null) {
            if (view instanceof VRMidViewControl) {
                ((VRMidViewControl) view).contentsChanged();
            } else if (view instanceof VRFullViewControl) {
                ((VRFullViewControl) view).contentsChanged();
            }

            VRRouteSearchItem current = mSearchController.get(mCurrentPosition);
            if (current != null)
                if (mEventHandler != null) mEventHandler.centerOnRoute(current);
        }
    }

    /**
     * With no content view yet, the index is stored for the next getContentFor_MidHeight. With a
     * mid view, the control changes page itself; a full view ignores the request.
     */
    public void goToRoute(VRRouteSearchItem obj) {
        if (obj == null) return;
        int idx = mSearchController.indexOf(obj);
        View part = this.getContentView();
        if (part == null) {
            mCurrentPosition = idx;
        } else if (part instanceof VRMidViewControl) {
            ((VRMidViewControl) part).setCurrentPageExternally(idx);
        }
    }

    VRFullViewControl mFullControl = null;
    VRMidViewControl mMidControl = null;

    public void hideMe() {
        VRRouteSearchPopup.this.hide(mPopupManager);
    }

    @Override
    public View getContentFor_MidHeight(Context context, boolean fromTouch) {
        mMidControl = new VRMidViewControl(this.getContext(),
                mEventHandler);
        mMidControl.resetDataAndPosition(mSearchController, mCurrentPosition);
        try {
            // Centring happens only when an earlier mid view was at a different index, e.g. last 3
            // and now 5 centres on item 5; the first build, at -1, does not. Any exception is
            // swallowed so a content view is always returned.
            boolean positionChanged = mLastPositionInMidView != -1 && mLastPositionInMidView != mCurrentPosition;
            mLastPositionInMidView = mCurrentPosition;
            VRRouteSearchItem item = mSearchController.get(mCurrentPosition);
            if (positionChanged && mEventHandler != null && item != null)
                mEventHandler.centerOnRoute(item);
        } catch (Exception e) {
        }

        return mMidControl;
    }

    private int mLastPositionInMidView = -1;

    private VRBitmapCache mBitmapCache = new VRBitmapCache();

    /**
     * willShowAnotherRoute records the new position in the popup and centres the map only for
     * touch-driven page changes.
     */
    public static abstract class EventListener {
        VRRouteSearchPopup mPopup = null;

        protected void willShowAnotherRoute(int position, boolean byTouch) {
            if (mPopup != null) {
                mPopup.mCurrentPosition = position;
                if (byTouch) {
                    VRRouteSearchItem r = mPopup.mSearchController.get(position);
                    if (r != null) centerOnRoute(r);
                }
            }
        }

        public void showRouteInfo(VRRouteSearchItem item) {
            if (mPopup != null) mPopup.showRouteInfo(item);
        }

        public void downloadRoute(VRRouteSearchItem item) {
            if (mPopup != null) mPopup.downloadRoute(item);
        }

        public void hidePopup() {
            if (mPopup != null) mPopup.hideMe();
        }

        public VRBitmapCache getCache() {
            return mPopup.mBitmapCache;
        }

        public abstract void centerOnRoute(VRRouteSearchItem obj);

        public abstract void panAndZoomToBounds(VRRoute route);

        public abstract void reloadObjects();

        public abstract void resultsChangedDoRefresh();

        public abstract void lockOrientation(boolean lock);
    }

    private void showTipIfShould() {
        if (isInMidHeightState() && !VRTipsShown.shared().hasBeenShown(TIP_ID)) {
            // Orientation is locked while the tip is visible and unlocked by the tip's completion
            // runnable. The tip is marked shown before it is displayed, so it is not offered
            // again.
            mEventHandler.lockOrientation(true);
            VRTipsShown.shared().saveAsShown(TIP_ID);
            VRTipsRouteSearch tip = new VRTipsRouteSearch();
            tip.showTip(getContext(), getViewforTip(), getRectForTipAboutContent(), new Runnable() {
                @Override
                public void run() {
                    mEventHandler.lockOrientation(false);
                }
            });
        }
    }
}
