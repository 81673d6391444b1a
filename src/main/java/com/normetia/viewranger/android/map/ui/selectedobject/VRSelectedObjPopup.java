/*
 * Shows a draggable popup that pages through the objects visible on the map, one of which is
 * selected. The object list comes from the listener's loadVisibleObjectsFromDB and is reloaded
 * only while mVisibleObjectsHasChanged is set. The constructor puts onHidePopup and
 * internalActions into the listener, so page views can close this popup and read its shared list
 * and bitmap cache. getContentFor_MidHeight creates one mid view, reuses it on later calls, points
 * it at the selected object's index, and hides the popup when that index or the list is missing.
 * On detach the map is refreshed if the list is still flagged as changed, and cached bitmaps and
 * view drawables are released.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRPopupDragable;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.map.ui.routepoints.VRWaypointMidViewItem;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VRSelectedObjPopup extends VRPopupDragable implements VRPopupDragable.PopupAdapter
{
	/**
	 * Can become null when a reload returns no objects.
	 */
	private VRBaseObject						mSelectedObj					= null;
	private VRSelectedObjPopupEventListener		mEventHandler					 = null;
	/**
	 * A reload replaces this list rather than clearing it, so a list handed out earlier by
	 * getVisibleObjects keeps its old contents.
	 */
	private List<VRBaseObject>					mVisibleObjects					 = new ArrayList<VRBaseObject>();
	/**
	 * Private, and set to true only in the constructor; a reload or a change to state 2 clears it.
	 */
	private boolean								mVisibleObjectsHasChanged		 = false;
	/**
	 * Shared with page views through internalActions; cleared and recycled on detach.
	 */
	private VRBitmapCache           mBitmapCache                                   = new VRBitmapCache();
	private VRSelectedObjectMidViewControl				mLastMidView					= null;
	private VRWaypointMidViewItem.EventsHandler	mEventHandlerWaypoints	= null;

	/**
	 * The popup writes onHidePopup and internalActions into this listener in its constructor. A
	 * second popup built with the same listener overwrites both fields.
	 */
	public static abstract class VRSelectedObjPopupEventListener
	{
		Runnable onHidePopup = null;
		public InternalHandler internalActions = null;

		/**
		 * Does nothing until a popup has been constructed with this listener.
		 */
		public void hidePopup() {
			if (onHidePopup != null) {
				onHidePopup.run();
			}
		}

		public abstract void routeZoomAndSelectWaypoint(VRRoute route, int waypointIndex);
		public abstract void routeExtendRoute(VRRoute route);
		public abstract void routeShowDetails(VRRoute route);
		public abstract void poiManualLocation(VRUserMarkerPoint poi);
		public abstract void poiMovePoint(VRUserMarkerPoint poi);
		public abstract void navigateTo(VRBaseObject selectedObj);
		public abstract void showEditActivity(VRBaseObject selectedObj);
		public abstract void focusOnObject(VRBaseObject obj, boolean switchProfileIfOnOverview);
		public abstract void trackRouteFromTrack(VRTrack t);
		public abstract void trackRemoveSpikes(VRTrack t);
		public abstract void showObjectDetails(VRBaseObject selectedObj);
		public abstract void deleteItem(VRBaseObject obj);
		public abstract void trackUploadAgain(VRTrack t);
		public abstract void trackDownloadAgain(VRTrack t);
		public abstract void resetRouteTrackSyn();
		public abstract void pandAndZoomToBoundsOf(VRBaseObject obj);
		public abstract void exportToGPX(VRBaseObject obj);
		public abstract void buddyWatchOnOff(VRBuddy buddy, boolean watchOnOff);
		public abstract void buddyLocateNow(VRBuddy buddy);
		@Deprecated
		public abstract VRRouteSearchItem getSearchResultOfLocalRoute(VRRoute r);
		@Deprecated
		public abstract void setHidden(VRBaseObject obj, boolean hidden);
		public abstract Collection<VRBaseObject> loadVisibleObjectsFromDB(boolean loadForCurrentProfile);
		public abstract void updateVisibleObjectsOnMap();
	}

	public interface InternalHandler {
		List<VRBaseObject> getVisibleObjects();
		VRBitmapCache getBitmapCache();
	}
	
	/**
	 * The listener must be set before the reload, because the reload returns early while
	 * mEventHandler is null, and eventsHandler must not be null because its fields are written
	 * below. The map is not updated during this first load.
	 */
	public VRSelectedObjPopup(Activity activity, VRPopupManager popupManager, VRBaseObject selectedObj, VRSelectedObjPopupEventListener eventsHandler, VRWaypointMidViewItem.EventsHandler eventsHandlerWaypoints) {
		super(activity, popupManager);
		mEventHandler = eventsHandler; // !!! Should be assigned before recalc
		mEventHandlerWaypoints = eventsHandlerWaypoints;
		mVisibleObjectsHasChanged = true;
		reloadVisibleObjectsIfShould(false);
		// Swaps the given object for its matching instance in the list. If there is no match, the
		// object itself is appended, so its index is the last one.
		mSelectedObj = getSameObjectInList(selectedObj);
		if (mSelectedObj == null) {
			// selectedObj does not exist in list!
			mSelectedObj = selectedObj;
			if (mVisibleObjects != null) {
				mVisibleObjects.add(mSelectedObj);
			}
		}
		eventsHandler.onHidePopup = new Runnable()
		{
			@Override
			public void run() {
				hideMe();
			}
		};
		eventsHandler.internalActions = new InternalHandler() {
			@Override
			public List<VRBaseObject> getVisibleObjects() {
				reloadVisibleObjectsIfShould(true);
				return mVisibleObjects;
			}

			@Override
			public VRBitmapCache getBitmapCache() {
				return mBitmapCache;
			}
		};
		setColorAndBorders(
			getResources().getColor(R.color.vr_selected_obj_popup_border1),
			getResources().getColor(R.color.vr_selected_obj_popup_border2)
		);
		this.setPopupContentAdapter(this);
	}

	public VRBaseObject getSelectedObj() {
		return mSelectedObj;
	}

	void setSelectedObj(VRBaseObject obj) {
		mSelectedObj = obj;
	}

	/**
	 * Will reload objects only if visible objects has changed.
	 * <b>Should be called only from UI Thread!!!</b>
	 */
	private void reloadVisibleObjectsIfShould(boolean updateOnMap) {
		if (mVisibleObjectsHasChanged && mEventHandler != null) {
			// Update visible objects
			mVisibleObjectsHasChanged = false;
			mVisibleObjects = new ArrayList<VRBaseObject>();
			Collection<VRBaseObject> objs = mEventHandler.loadVisibleObjectsFromDB(true);
			if (objs != null) {
				mVisibleObjects.addAll(objs);
			}
			if (mSelectedObj != null) {
				if (!mVisibleObjects.contains(mSelectedObj)) {
					// Current selected object has been removed / deleted from db, select first one from list!
					if (!mVisibleObjects.isEmpty()) {
						mSelectedObj = mVisibleObjects.get(0);
					} else {
						mSelectedObj = null;
					}
				}
			}
			// Update map
			if (updateOnMap) {
				mEventHandler.updateVisibleObjectsOnMap();
			}
		}
	}

	public void hideMe() {
		this.hide(mPopupManager);
	}

	/**
	 * Returns obj if the list contains it by equals. Otherwise it returns the first entry that
	 * matches, or null if none does. Two buddies match only by name, and a buddy pair whose names
	 * differ skips the type and id test. Any other pair matches when both the type value and the
	 * POI id are equal.
	 */
	private VRBaseObject getSameObjectInList(VRBaseObject obj) {
		if (obj == null) {
			return obj;
		}
		if (!mVisibleObjects.contains(obj)) {
			for (int i = 0, c = mVisibleObjects.size(); i < c; i++) {
				VRBaseObject objInList = mVisibleObjects.get(i);
				if (objInList instanceof VRBuddy && obj instanceof VRBuddy) {
					// Buddies are compared by name
					if (objInList.getName().equals(obj.getName())) {
						return objInList;
					} else {
						continue;
					}
				}
				if (objInList.getTypeValue() == obj.getTypeValue() && objInList.getPOIID() == obj.getPOIID()) {
					return objInList;
				}
			}
			// Not found in list
			obj = null;
		}
		return obj;
	}

	/**
	 * On state 2, pending list changes are discarded. On state 1 with pending changes, the popup
	 * hides, and the map update then happens in onDetachedFromWindow.
	 */
	@Override
	protected void stateWillChange(int newState) {
		super.stateWillChange(newState);
		if (newState == 2) {
			mVisibleObjectsHasChanged = false;
		} else if (newState == 1) {
			if (mVisibleObjectsHasChanged) {
				hideMe(); // State will change - will update on detach view
			}
		}
	}
	
	/**
	 * Reloads the list if needed and updates the map. An index of -1, meaning no selection or a
	 * selection missing from the list, hides the popup, yet the view is still refreshed with -1
	 * and returned.
	 */
	@Override
	public View getContentFor_MidHeight(Context context, boolean isMaximized) {
		reloadVisibleObjectsIfShould(true);
		if (mLastMidView == null) {
			mLastMidView = new VRSelectedObjectMidViewControl(
				this.getContext(),
				mEventHandler,
				new VRSelectedObjectMidViewControl.MidViewEvents()
				{
					@Override
					public void objectWasSelected(VRBaseObject selectedObj, int index, boolean changedPageWithUser) {
						if (selectedObj == null) {
							return;
						}
						setSelectedObj(selectedObj);
						// Only page changes made by the user move the map focus; other selection
						// changes just record the object.
						if (changedPageWithUser) {
							// Focus ...
							if (mEventHandler != null) {
								VRBaseObject baseObject = selectedObj;
								// if object is route, check if is hidden and if yes try to find route
								if (baseObject instanceof VRRoute) {
									VRRoute route = baseObject.getRoute();
									if (route.isHidden()) {
										// A hidden route is replaced by the listener's search
										// result for it when there is one, so the focus goes to an
										// object the map shows.
										VRBaseObject objInList = mEventHandler.getSearchResultOfLocalRoute(route);
										if (objInList != null) {
											baseObject = objInList;
										}
									}
								}
								mEventHandler.focusOnObject(baseObject, true);
							}
						}
					}
				},
				mEventHandlerWaypoints
			);
		}
		int idx = -1;
		if (mSelectedObj != null) {
			idx = mVisibleObjects.indexOf(getSelectedObj());
		}
		if (idx < 0) {
			hideMe();
		}
		mLastMidView.refreshControlForReuse(idx);
		// Visible objects is empty - close popup
		if (mVisibleObjects.isEmpty()) {
			hideMe();
		}
		return mLastMidView;
	}

	/**
	 * True only when the content view is the mid view control and its current page equals the list
	 * index of the matching object.
	 */
	public boolean isObjectAlreadyVisible(VRBaseObject obj) {
		View v = getContentView();
		if (v == null) {
			return false;
		}
		if (v instanceof VRSelectedObjectMidViewControl) {
			VRBaseObject objInList = getSameObjectInList(obj);
			if (objInList == null) {
				return false;
			}
			int idx = mVisibleObjects.indexOf(objInList);
			if (idx == -1) {
				return false;
			}
			VRSelectedObjectMidViewControl midViewControl = (VRSelectedObjectMidViewControl)v;
			return midViewControl.getCurrentPage() == idx;
		}
		return false;
	}

	/**
	 * Returns true whenever a content view exists and the object matches a list entry. The page
	 * changes and the popup moves to mid height and becomes visible only when that view is the mid
	 * view control.
	 */
	public boolean goToObjectIfPossible(VRBaseObject obj) {
		View v = getContentView();
		if (v == null) {
			return false;
		}
		VRBaseObject objInList = getSameObjectInList(obj);
		if (objInList == null) {
			return false;
		}
		// get index
		int idx = mVisibleObjects.indexOf(objInList);
		if (v instanceof VRSelectedObjectMidViewControl) {
			VRSelectedObjectMidViewControl midViewControl = (VRSelectedObjectMidViewControl)v;
			midViewControl.setCurrentPageExternally(idx);
			// if in popup min height, set mid
			this.gotoMidheight();
			// make sure popup is displayed
			this.setVisibility(VISIBLE);
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pending changes that were never reloaded are pushed to the map here before the popup
		// goes away.
		if (mVisibleObjectsHasChanged && mEventHandler != null) {
			mEventHandler.updateVisibleObjectsOnMap();
		}
		mBitmapCache.clearAndRecycle();
		// Clear views in popup
		MiscUtils.nullViewDrawablesRecursive(this);
	}

	@Override
	protected boolean autoDisableAnimationsIfShould() {
		return true;
	}

}
