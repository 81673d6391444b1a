/*
 * Pager for the selected-object popup that shows one page per visible map object and builds each
 * page view from the object's type, reusing recycled views of the same class. The list of objects
 * starts empty and is filled only by refreshControlForReuse, which takes it from the main events
 * handler's internal actions. The content adapter and onPageSelected both read that list by index,
 * so it must be replaced before the pager is told its data changed. When a page becomes current,
 * the object and its index go to the MidViewEvents listener, and the top title is set from the
 * object's type.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.VRAutoResizedViewPager;
import com.normetia.viewranger.android.map.ui.VRPopupMidViewControl;
import com.normetia.viewranger.android.map.ui.routepoints.VRWaypointMidViewItem;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import java.util.ArrayList;
import java.util.List;

public class VRSelectedObjectMidViewControl extends VRPopupMidViewControl implements
        VRAutoResizedViewPager.VRPageChangeListener {

    private VRSelectedObjPopup.VRSelectedObjPopupEventListener mMainEventsHandler;
    private VRWaypointMidViewItem.EventsHandler mWaypointsEventHandler;
    private MidViewEvents mMyEventsHandler;
    /**
     * Starts empty, so the pager has zero pages until refreshControlForReuse swaps in the visible
     * objects.
     */
    private List<VRBaseObject> mObjects = new ArrayList<VRBaseObject>();

    public interface MidViewEvents {
        void objectWasSelected(VRBaseObject object, int position, boolean userTriggered);
    }

    public VRSelectedObjectMidViewControl(Context context,
            final VRSelectedObjPopup.VRSelectedObjPopupEventListener eventsHandler,
            final MidViewEvents midViewEvents,
            final VRWaypointMidViewItem.EventsHandler waypointsEventHandler) {
        super(context);

        mMainEventsHandler = eventsHandler;
        mWaypointsEventHandler = waypointsEventHandler;
        mMyEventsHandler = midViewEvents;

        int textSize = getResources().getInteger(R.integer.vr_selected_obj_text_size);
        int textColor = getResources().getColor(R.color.vr_selected_obj_subtitle_color);
        // The bitmap cache comes from eventsHandler.internalActions, so the constructor needs a
        // non-null eventsHandler.
        super.initContent(textSize, textColor, new MyContentProider(),
                eventsHandler.internalActions.getBitmapCache());

        // Registers this control so that page changes reach onPageSelected, which keeps the title
        // in step with the current object.
        setPageChangeListener(this);

        TextView title = getTitleTextView();
        title.setTextColor(getResources().getColor(R.color.vr_selected_obj_subtitle_color));
        title.setTextSize(textSize);
        // The title stays empty until a page is selected and refreshTopTitle fills it in.
        title.setText("");
        setBtnPlayerVisibility(View.GONE);
        setCountLabelVisibility(View.GONE);
    }

    /**
     * To be called when the control is being reused to show different objects
     */
    public void refreshControlForReuse(final int objScrollToPosition) {
        // The list must be replaced first: the adapter's count and pages are read from mObjects
        // during notifyDataSetChanged, and the scroll needs the new count.
        mObjects = mMainEventsHandler.internalActions.getVisibleObjects();
        mViewPager.notifyDataSetChanged();
        setCurrentPageExternally(objScrollToPosition);
    }

    private class MyContentProider implements VRAutoResizedViewPager.ContentAdapter {

        @Override
        public int getTotalCount() {
            return mObjects.size();
        }

        @Override
        public View getViewForPosition(final int position, View reusableItemOrNull) {
            VRBaseObject object = null;
            try {
                // Any exception from get, such as an index past the end of a shrunken list, leaves
                // object null, so no page view is returned.
                object = mObjects.get(position);
            } catch (Exception e) {
            }
            if (object == null) {
                return null;
            }

            // A user marker point that belongs to a route is shown as a waypoint item; any other
            // object goes through getMidViewForObject.
            if (object instanceof VRUserMarkerPoint && object.getRoute() != null) {
                // maybe a waypoint
                VRWaypointMidViewItem midViewItem = null;
                // A recycled view is reused only when it is already a waypoint item; otherwise a
                // new one is created.
                if (reusableItemOrNull != null
                        && reusableItemOrNull instanceof VRWaypointMidViewItem) {
                    midViewItem = (VRWaypointMidViewItem) reusableItemOrNull;
                }
                if (midViewItem == null) {
                    midViewItem = new VRWaypointMidViewItem(getContext(),
                            mWaypointsEventHandler);
                }
                midViewItem.loadInfo((VRUserMarkerPoint) object, position);
                return midViewItem;
            } else {
                // Returns null for object types that getMidViewForObject does not handle, so such
                // objects get no page view.
                final VRMidViewBaseItem midViewItem = getMidViewForObject(getContext(), object,
                        mMainEventsHandler, reusableItemOrNull);
                if (midViewItem == null) {
                    return null;
                }
                midViewItem.loadInfo(object, position);
                return midViewItem;
            }
        }
    }

    /**
     * Choose a suitable Mid-view control for this object, reusing the given
     * view if it is of the right type.
     */
    public static VRMidViewBaseItem getMidViewForObject(final Context context,
            VRBaseObject object,
            final VRSelectedObjPopup.VRSelectedObjPopupEventListener eventsHandler,
            View reusableItemOrNull) {
        // The branches are tested in order. A search-result user marker point is matched before
        // the plain POI test, so it gets the search-result view even without a route. A point with
        // a route that is not a search result only matches if it is also a VRMapAnnotation. Each
        // branch reuses the recycled view only if it has that branch's class.
        VRMidViewBaseItem midViewItem = null;
        if (object instanceof VRRoute) {
            if (reusableItemOrNull != null
                    && reusableItemOrNull instanceof VRMidViewRoute) {
                midViewItem = (VRMidViewRoute) reusableItemOrNull;
            }
            if (midViewItem == null) {
                midViewItem = new VRMidViewRoute(context, eventsHandler);
            }
        } else if (object instanceof VRTrack) {
            if (reusableItemOrNull != null
                    && reusableItemOrNull instanceof VRMidViewTrack) {
                midViewItem = (VRMidViewTrack) reusableItemOrNull;
            }
            if (midViewItem == null) {
                midViewItem = new VRMidViewTrack(context, eventsHandler);
            }
        } else if (object instanceof VRBuddy) {
            if (reusableItemOrNull != null
                    && reusableItemOrNull instanceof VRMidViewBuddy) {
                midViewItem = (VRMidViewBuddy) reusableItemOrNull;
            }
            if (midViewItem == null) {
                midViewItem = new VRMidViewBuddy(context, eventsHandler);
            }
        } else if (object instanceof VRUserMarkerPoint
                && ((VRUserMarkerPoint) object).isASearchResult()) {
            if (reusableItemOrNull != null
                    && reusableItemOrNull instanceof VRMidViewPOISearchResult) {
                midViewItem = (VRMidViewPOISearchResult) reusableItemOrNull;
            }
            if (midViewItem == null) {
                midViewItem = new VRMidViewPOISearchResult(context, eventsHandler);
            }
        } else if (object instanceof VRUserMarkerPoint
                && VRObjectEditor.getRoute(object) == null) {
            if (reusableItemOrNull != null
                    && reusableItemOrNull instanceof VRMidViewPOI) {
                midViewItem = (VRMidViewPOI) reusableItemOrNull;
            }
            if (midViewItem == null) {
                midViewItem = new VRMidViewPOI(context, eventsHandler);
            }
        } else if (object instanceof VRMapAnnotation) {
            if (reusableItemOrNull != null
                    && reusableItemOrNull instanceof VRMidViewMapAnnotation) {
                midViewItem = (VRMidViewMapAnnotation) reusableItemOrNull;
            }
            if (midViewItem == null) {
                midViewItem = new VRMidViewMapAnnotation(context, eventsHandler);
            }
        }
        // Null when no branch matched.
        return midViewItem;
    }

    @Override
    public void onPageSelected(int newPage, boolean userTriggered) {
        VRBaseObject object = null;
        try {
            // The same guard as the adapter: a bad index is swallowed and the page change is
            // ignored.
            object = mObjects.get(newPage);
        } catch (Exception e) {
        }
        if (object == null) {
            return;
        }

        // The listener is optional. It is called before the title changes and receives whether the
        // user caused the change.
        if (mMyEventsHandler != null) {
            mMyEventsHandler.objectWasSelected(object, newPage, userTriggered);
        }
        refreshTopTitle(object);

    }

    private void refreshTopTitle(VRBaseObject object) {
        if (object == null) {
            return;
        }
        // Objects matching no branch, such as a route waypoint, get an empty title. The
        // search-result test here checks VRMarker, while getMidViewForObject checks
        // VRUserMarkerPoint.
        String title = "";
        if (object instanceof VRRoute) {
            title = getResources().getString(R.string.plot_route_placeholder);
        } else if (object instanceof VRTrack) {
            title = getResources().getString(R.string.tracks_track_title);
        } else if (object instanceof VRBuddy) {
            title = getResources().getString(R.string.BuddyBeacon_title);
        } else if (object instanceof VRMarker && ((VRMarker) object).isASearchResult()) {
            title = getResources().getString(R.string.search_results_POI);
        } else if (object instanceof VRUserMarkerPoint
                && VRObjectEditor.getRoute(object) == null) {
            title = getResources().getString(R.string.POI_topBar_namePOI_predefined);
        }

        TextView titleView = getTitleTextView();
        if (titleView != null) {
            titleView.setText(title);
        }
    }

}
