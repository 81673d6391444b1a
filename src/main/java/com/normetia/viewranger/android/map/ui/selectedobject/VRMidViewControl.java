/*
 * Hosts a swipeable pager of detail cards for the visible map objects, with a title above that
 * names the kind of the current object. The object list comes from the popup listener's internal
 * actions. The nested adapter gives the pager its count and builds or reuses a card for each
 * position through getMidViewForObject. When a page is selected, the control reports the object to
 * its own listener and then updates the title.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.VRAutoResizedViewPager;
import com.normetia.viewranger.android.map.ui.VRPopupMidViewControl;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import java.util.ArrayList;
import java.util.List;

class VRMidViewControl extends VRPopupMidViewControl implements VRAutoResizedViewPager.VRPageChangeListener {
	
	/**
	 * Backing list for the pager; refreshControlForReuse replaces it as a whole.
	 */
	private List<VRBaseObject> mObjects = new ArrayList<VRBaseObject>();
    private VRSelectedObjPopup.VRSelectedObjPopupEventListener mMainEventsHandler;
    private MidViewEvents mMyEventsHandler;
    
	public interface MidViewEvents
    {
        public void objectWasSelected(VRBaseObject obj, int position, boolean byScrolling);
    }
    
    /**
     * Order matters: the list is swapped first, then the pager is told the data changed so its
     * count matches the new list, and only then is the page moved, so currentPostion refers to the
     * new list.
     */
    public void refreshControlForReuse(int currentPostion) {
        mObjects = mMainEventsHandler.internalActions.getVisibleObjects();
        mViewPager.notifyDataSetChanged();
        this.setCurrentPageExternally(currentPostion);
    }
    
    /**
     * Chooses the card class by object type and reuses convertView only when it is already that
     * class; otherwise it builds a new card. The search-result test comes before the plain-marker
     * test, so a search-result marker gets the search-result card. Returns null for any object no
     * branch accepts, such as a user marker point for which VRObjectEditor.getRoute returns a
     * route.
     */
    public static VRMidViewBaseItem getMidViewForObject(Context context, VRBaseObject object, 
            VRSelectedObjPopup.VRSelectedObjPopupEventListener eventHandler, View convertView) {
        
        VRMidViewBaseItem view = null;
        
        if (object instanceof VRRoute) {
            if (convertView != null && convertView instanceof VRMidViewRoute)
                view = (VRMidViewRoute)convertView;
            if (view == null)
                view = new VRMidViewRoute(context, eventHandler);
            
        } else if (object instanceof VRTrack) {
            if (convertView != null && convertView instanceof VRMidViewTrack)
                view = (VRMidViewTrack)convertView;
            if (view == null)
               view = new VRMidViewTrack(context, eventHandler);
        } else if (object instanceof VRBuddy) {
            if (convertView != null && convertView instanceof VRMidViewBuddy)
                view = (VRMidViewBuddy)convertView;
            if (view == null)
               view = new VRMidViewBuddy(context, eventHandler);
        } else if (object instanceof VRUserMarkerPoint && ((VRUserMarkerPoint) object).isASearchResult()) {
            if (convertView != null && convertView instanceof VRMidViewPOISearchResult)
                view = (VRMidViewPOISearchResult)convertView;
            if (view == null)
               view = new VRMidViewPOISearchResult(context, eventHandler);
        } else if (object instanceof VRUserMarkerPoint && VRObjectEditor.getRoute(object) == null) {
            if (convertView != null && convertView instanceof VRMidViewPOI)
                view = (VRMidViewPOI)convertView;
            if (view == null)
               view = new VRMidViewPOI(context, eventHandler);
        }
        
        return view;
    }
    
    public VRMidViewControl(Context context, VRSelectedObjPopup.VRSelectedObjPopupEventListener eventHandler, MidViewEvents controlEventsHandle) {
        super(context);
        mMainEventsHandler = eventHandler;
        mMyEventsHandler = controlEventsHandle;
        
        int txt_size = getResources().getInteger(R.integer.vr_selected_obj_text_size);
        int current_count_color = getResources().getColor(R.color.vr_selected_obj_subtitle_color);
        
        // The bitmap cache is read from the popup listener once here and handed to the base
        // control together with the adapter.
        super.initContent(txt_size, current_count_color, new MyContentProider(), eventHandler.internalActions.getBitmapCache());
        // The control listens to its own pager, so onPageSelected below receives page changes.
        this.setPageChangeListener(this);
        
        TextView title = getTitleTextView();
        title.setTextColor(getResources().getColor(R.color.vr_selected_obj_subtitle_color));
        title.setTextSize(txt_size);
        title.setText("");
        
        // The base control's player button and page count label are hidden for this view.
        setBtnPlayerVisibility(View.GONE);
        setCountLabelVisibility(View.GONE);
    }
    
    private class MyContentProider implements VRAutoResizedViewPager.ContentAdapter {

        /**
         * An index outside the list is caught and yields a null view, as does an object type with
         * no matching card.
         */
        public View getViewForPosition(int position, View convertView) {
            VRBaseObject obj = null;
            try { 
                obj = mObjects.get(position);
            } catch (Exception e){
                
            }
            
            if (obj == null)
                return null;
            
            VRMidViewBaseItem view = getMidViewForObject(getContext(), obj, mMainEventsHandler, convertView);
            
            if (view != null)
                view.loadInfo(obj, position);
            
            return view;
        }
        
        public int getTotalCount() {
            return mObjects.size();
        }
    }
    
    @Override
    public void onPageSelected(int position, boolean byScrolling) {
        VRBaseObject object = null;
        try {
            object = mObjects.get(position);
        } catch (Exception e) {
            
        }
        
        if (object != null) {
            if (mMyEventsHandler != null)
                mMyEventsHandler.objectWasSelected(object, position, byScrolling);
            refreshTopTitle(object);
        }
    }
    
    /**
     * Maps the object type to a title string, testing search results before plain markers; an
     * object that matches no branch sets an empty title.
     */
    private void refreshTopTitle(VRBaseObject object) {
        if (object == null)
            return;
        
        String title = "";
        
        if (object instanceof VRRoute) {
            title = getResources().getString(R.string.q_route);
        } else if (object instanceof VRTrack) {
            title = getResources().getString(R.string.q_track);
        } else if (object instanceof VRBuddy) {
            title = getResources().getString(R.string.q_buddy_beacon_title);
        } else if (object instanceof VRMarker && ((VRMarker) object).isASearchResult()) {
            title = getResources().getString(R.string.q_poi_search_results);
        } else if (object instanceof VRUserMarkerPoint && VRObjectEditor.getRoute(object) == null) {
            title = getResources().getString(R.string.q_poi);
        }
        
        TextView txt = getTitleTextView();
        if (txt != null)
            txt.setText(title);
    }
    
} // End of VRMidViewControl
