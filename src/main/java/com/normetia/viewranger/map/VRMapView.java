/*
 * Keeps the live map view state in my_state (centre, scale, cursor point, cursor mode, rotation,
 * download grid) and turns touch, key, zoom, GPS, compass and buddy events into changes of that
 * state. After a change it asks for a redraw through the draw request handler, and it loads map
 * parts in the background through mUpdateMapsTask. doDraw copies my_state into mDrawState and
 * draws map parts, download grid, overlay providers, objects, GPS crosshair and placement marker
 * from that copy. Changes are published through PublishSubjects for position, zoom, cursor mode,
 * selection, selection text, dragging and clicks. listenersRegister subscribes to GPS, GPS
 * connection and track recording events, and listenersDeregister releases those subscriptions and
 * the compass subscription.
 */
package com.normetia.viewranger.map;

import android.app.Activity;
import android.os.Handler;
import android.text.Spanned;

import com.normetia.util.VRDebug;
import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRBackgroundTaskRunner;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.map.VRScaleBarView;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.CompassProvider;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map_new.NiceLocations;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.ObjectsPersistenceController;
import com.normetia.viewranger.overlay.RecordTrackObservable;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.UpdateFrequencyLimiter;
import com.normetia.viewranger.utils.rx.AppVisibleFilter;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Receives buddiesUpdated once listenersRegister has added this view to VRBeaconListeners; the
 * constructor also stores each new instance in sInstance.
 */
public class VRMapView implements VRBeaconListeners.VRBuddyListener {
    /**
     * Static, so it is shared by every instance; it stays null until setEmptyRoutePrompt is
     * called, and until then an empty route shows a null selection text.
     */
    private static String sEmptyRoutePrompt;
    /**
     * Drag state: 0 means no touch, 1 means touched but not yet moved past the swipe threshold,
     * and 2 means dragging; handleTouchDragOrEnd returns true only in state 2.
     */
    private int mIsDragging = 0;
    /**
     * While true, zoom() asks the controller's chooseBetterScaleAndZoom for the new scale instead
     * of only halving or doubling within the 1/4 to 256 times limits.
     */
    private boolean my_auto_scale=true;
    /**
     * Stays null until setDrawRequestHandler is called; while it is null, requestDraw does
     * nothing.
     */
    private VRMapDrawRequestHandler mDrawRequestHandler = null;
    /**
     * Set by the first non-null GPS update; doDraw and changeOrientation read mLastPosition only
     * after checking this flag.
     */
    private boolean mHasGPSPosition = false;
    
    private VRGPSPosition mLastPosition = null;
    private VRUserMarkerPoint my_pointer_start_object = null;
    private String mSelectionText = null;
    private VRBaseObject mSelectionTextObject = null;
	/**
	 * my_state is the live state that every event changes, and mDrawState is a copy that doDraw
	 * refreshes at its start, so each drawing step in one frame reads the same values.
	 */
	private VRMapViewState my_state;
	private VRMapViewState mDrawState;
	private VRMapController mMapController = null;
	private ScaleBar mScaleBar = null;
	private String mCursorComment = null;
	private BuddyManager mBeaconManager = null;
	private RotationListener mRotationListener = null;
	/**
	 * Objects found under the finger at touch start; on a release without panning they decide
	 * whether a single object, several objects or the empty map was clicked.
	 */
	private VRBaseObject[] mObjectsUnderCursor = null;
	/**
	 * In the placement modes (MOVE_POI, CREATE_ROUTE), true makes drags pan the map instead of
	 * moving markers.
	 */
	private boolean mCursorIsPanningMode = false;
	private boolean mIsMultiTouchScaling = false;
	private SOMREditor mOnlineMapSelectionManager = null;
	/**
	 * Set to 1 once a drag in ONLINE_MAP_SELECT passes the swipe threshold; doDraw passes that
	 * state to drawDownloadGrid while an online layer is in use.
	 */
	private int my_grid_selection_click_status =0;
	
	/**
	 * Set by recalculateDownloadGrid and cleared by the next doDraw after it has been passed to
	 * drawDownloadGrid, so the forced redraw happens once.
	 */
	private boolean mForceGridRedraw = false;
    private boolean mCrosshairEnabled = true;
    
    /**
     * Converts dip to pixels for the 8 dip limit in isOutsideMaxOnlineSelectionZoom.
     */
    private double mPixelsToDIPScaleFactor = 1;
    private Activity mActivity;
    /**
     * Map position of the touch that started the current drag; doDraw does not use it, but pans
     * and swipe thresholds measure from it.
     */
    private VRIntegerPoint touchStart_downMapPt;
    
    /**
     * Told the scale and the size of a pixel at the centre whenever the scale bar must be redrawn.
     */
    public interface ScaleBar {
        void recalculateBarLength(double scaleFactor, double pixelsAtCentre);
    }

    public interface RotationListener {
    	void rotationAngleChanged(double angle);

		/**
		 * handleTouchDragOrEnd uses this to narrow the visible map rect to the part the user sees
		 * before deciding whether a dragged cursor is near an edge.
		 */
		VRRectangle getRectVisibleToUser(VRRectangle mapRectVisible);
    }
    
    public VRMapView () {
    }

    /**
     * Both states are built separately from the same controller and selection editor, so the draw
     * copy never shares an object with the live state.
     */
    public VRMapView (Activity activity, 
    		VRMapController mapHolder,
			VRScaleBarView scaleBar,
			SOMREditor onlineMapSelectionManager, 
			double pixelsToDIPScaleFactor) 
    {
    	mActivity = activity;
    	mOnlineMapSelectionManager = onlineMapSelectionManager;
    	my_state = new VRMapViewState(mapHolder, mOnlineMapSelectionManager);
    	mDrawState = new VRMapViewState(mapHolder, mOnlineMapSelectionManager);
		mMapController = mapHolder;
		mScaleBar = scaleBar;
		touchStart_downMapPt = new VRIntegerPoint(my_state.getCenterPoint());
		// Seeds the controller's chosen scale from the state's initial scale, so the two start out
		// in step.
		mMapController.setCurrentScale(my_state.getScaleFactor());
		mBeaconManager = BuddyManager.getInstance();
		mPixelsToDIPScaleFactor = pixelsToDIPScaleFactor;
		// android.os.Handler() binds to the looper of the constructing thread; the Timer tasks
		// below post through these handlers so their work runs on that thread and not on the
		// Timer's own thread.
		toDisconnectHandler = new Handler();
		toReDrawHandler = new Handler();
		mapHolder.setUpdateMapTilesHandler(new VRMapController.VRUpdateMapTilesHandler() {
		});
		// sInstance always points at the most recently constructed view, and getVRMapView returns
		// it.
		sInstance = this;
    }
    
    /**
     * Holds the subscriptions made by listenersRegister; listenersDeregister unsubscribes and
     * removes each while locked on this set, so calling it twice is harmless.
     */
    Set<Subscription> mSubscriptions = new HashSet<>();
    public void listenersRegister()
    {
    	VRBeaconListeners.getInstance().addBuddyListener(this);
    	
    	// Passive GPS positions; null positions are skipped here, and onGpsPositionUpdate ignores
    	// null too.
    	Subscription gpsSubscription = VRLocationProvider.getGpsInstance().getPassiveGpsLocationObservable(true).subscribe(new Action1<VRGPSPosition>() {
			@Override
			public void call(VRGPSPosition gpsPosition) {
				if (gpsPosition != null) {
					VRMapView.this.onGpsPositionUpdate(gpsPosition);
				}
			}
		});
    	mSubscriptions.add(gpsSubscription);
    	
    	// Only the transition to disconnected is acted on; reconnection is shown by the next
    	// position update.
    	Subscription gpsConnectedSubscription = VRLocationProvider.getGpsInstance().getConnectedObservable(true).subscribe(new Action1<Boolean>() {
			@Override
			public void call(Boolean isConnected) {
				if (!isConnected) {
					VRMapView.this.onGPSDisconnected();
				}
			}
		});
    	mSubscriptions.add(gpsConnectedSubscription);
    	
    	Subscription recordTrackSub = RecordTrackObservable.getObservable(true).subscribe(new Action1<RecordTrackObservable.TrackEvent>() {
			@Override
			public void call(RecordTrackObservable.TrackEvent trackEvent) {
				// Only Init events cause a redraw; other track events are ignored here.
				if (trackEvent.type == RecordTrackObservable.TrackEvent.EventType.Init) {
					requestDraw();
				}
			}
		});
    	mSubscriptions.add(recordTrackSub);
    	
    	// Seeds the view with the most recent fix at once, so the GPS crosshair can be drawn
    	// before the next live update arrives.
    	VRLocationProvider gpsInstance = VRLocationProvider.getGpsInstance(VRApplication.getAppContext());
		VRGPSPosition lastPos = new VRGPSPosition(gpsInstance.getRecentGpsPosition(-1L));
		onGpsPositionUpdate(lastPos);
    }
    
    public void listenersDeregister()
    {
    	VRBeaconListeners.getInstance().removeBuddyListener(this);
    	// Removing through the iterator empties the set, so a later listenersRegister starts from
    	// a clean set.
    	synchronized (mSubscriptions) {
    		Iterator<Subscription> iterator = mSubscriptions.iterator();
    		while (iterator.hasNext()) {
    			Subscription next = iterator.next();
    			next.unsubscribe();
    			iterator.remove();
    		}
		}
    	// The compass subscription is kept outside mSubscriptions because updateRotationAngle
    	// creates it on demand, and it recreates it later when it finds it unsubscribed.
    	if (mCompassRotationSubscription != null) {
    		mCompassRotationSubscription.unsubscribe();
    	}
    }
    
    /** The selection text shown while the route being created has no point yet. */
    public static void setEmptyRoutePrompt(String prompt) {
    	sEmptyRoutePrompt = prompt;
    }

    public void setScaleBar(ScaleBar scalebar) {
    	mScaleBar = scalebar;
    	// Recalculates at once so a newly attached bar matches the current scale.
    	recalculateBarLength();
    }
    
    public void recalculateBarLength() {
    	if (mScaleBar != null) {
			double userScaleFactor = my_state.getUserScaleFactor();
			// A user scale of zero is treated as 1 to avoid dividing by zero; for example scale
			// factor 4000 with user scale 2 passes 2000 to the bar.
			if (userScaleFactor == 0) userScaleFactor = 1;
			mScaleBar.recalculateBarLength(1.0 * my_state.getScaleFactor() / userScaleFactor, my_state.getPixelSizeMetresAtCentre());
    	}
    }
    
    public void setRotationListener(RotationListener listener) {
    	mRotationListener = listener;
    }

    /**
     * Sets an initial scale factor and center pt if none is set yet, from the map controller's
     * defaults or, for online maps, a location for the current locale.
     * Called after maps have been loaded.  Needs map controller to calculate initial values
     * @return true if the map is valid for the current location
     */
    public boolean checkMapAtStartup() 
    {
    	VRMapController mc = mMapController;
    	// A scale factor of zero or less means no view has been set yet, so defaults are chosen
    	// here; otherwise the code only checks that loaded maps cover the view.
    	if (my_state.getScaleFactor() <= 0) {
    		short country = MapSettings.getInstance().getCountry();
    		int defaultScale = -1;
    		VRIntegerPoint defaultCentre = new VRIntegerPoint(0, 0);
    		// For offline maps chooseDefaultValues fills defaultCentre and returns the default
    		// scale in element 0 and the country in element 1.
    		if (!mc.isUsingOnlineMapLayer()) {
    			int[] defaults = mc.chooseDefaultValues(country, -1, defaultCentre);
    			defaultScale = defaults[0];
    			country = (short) defaults[1];
    		}
    		if (defaultScale > 0) {
    			mc.setCurrentScale(defaultScale);
    			// The state gets twice the controller's default scale, so the first view is one
    			// doubling step above the controller scale.
    			my_state.setCenterPointAndScale(defaultCentre, defaultScale * 2, mc.getCurrentScale());
    			MapSettings.getInstance().setCountry(country);
    			recalculateBarLength();
    			return true;
    		}
    		if (mc.isUsingOnlineMapLayer()) {
    			int minimumScale = mc.getOnlineMapLayer().getMinimumScale();
    			// The start scale is 5000, held within the layer's range; for example with max
    			// 2000 it becomes 2000, and with min 8000 it becomes 8000.
    			int startScale = Math.max(Math.min(5000, mc.getOnlineMapLayer().getMaximumScale()), minimumScale);
    			VRCoordinate niceLocation = NiceLocations.getNiceLocationForCurrentLocale();
    			my_state.setCenterPointAndScale(niceLocation.getEN(country).asIntegerPoint(), startScale,
    					mc.getCurrentScale());
    			// The controller takes whatever scale the state ended with, so both stay equal.
    			mc.setCurrentScale(my_state.getScaleFactor());
    			recalculateBarLength();
    			return true;
    		}
    		return false;
    	}
    	//If no maps visible then the map is not valid here.
    	if (mc.getCount() > 0 && !mc.isUsingOnlineMapLayer()) {
    		VRRectangle visRect = new VRRectangle();
    		visRect.setRect(my_state.getVisibleRect());
    		VRIntegerPoint pt1 = new VRIntegerPoint(visRect.right, visRect.bottom);
    		VRIntegerPoint pt2 = new VRIntegerPoint(visRect.left, visRect.top);
    		// The bottom-right and top-left display corners are converted to map units;
    		// normalizeRect then orders the bounds whichever way the conversion maps the axes.
    		my_state.displayToMap(pt1, false);
    		my_state.displayToMap(pt2, false);
    		VRRectangle mapBounds = new VRRectangle(pt2.x, pt2.y, pt1.x, pt1.y);
    		mapBounds.normalizeRect();
			return mc.anyPartsVisible(mapBounds);
    	}
    	return false;
    }

	public int getScaleFactor() {
		return my_state.getScaleFactor();
	}
	public VRRectangle getVisibleArea() {
		// Returns a copy so callers can change it without moving the view.
		return new VRRectangle(my_state.getVisibleRectMap());
	}
	
	public VRCoordinateRect getVisibleAreaAsCoordinate() {
		return VRCoordinateRect.fromENBounds(getVisibleArea(),
				MapSettings.getInstance().getCountry());
	}

	/**
	 * Keeps the point within the current pan bounds of the map.
	 */
	public void constrainPoint(VRIntegerPoint pt) {
		VRMapController mc = mMapController;
		// If the controller has no pan bounds (getCurrentPanBounds returns false), the point is
		// left unchanged.
		VRRectangle bounds = new VRRectangle(0, 0, 0, 0);
		if (mc != null && mc.getCurrentPanBounds(bounds)) {
			// Each axis is clamped separately; for example with bounds 0..1000 the point (-5,
			// 1200) becomes (0, 1000).
			if (pt.x < bounds.left) pt.x = bounds.left;
			else if (pt.x > bounds.right) pt.x = bounds.right;
			if (pt.y < bounds.top) pt.y = bounds.top;
			else if (pt.y > bounds.bottom) pt.y = bounds.bottom;
			if (pt.x < bounds.left) pt.x = bounds.left; //check again after add top etc.
			else if (pt.x > bounds.right) pt.x = bounds.right;
			if (pt.y < bounds.top) pt.y = bounds.top;
			else if (pt.y > bounds.bottom) pt.y = bounds.bottom;
		}
	}

	public void zoom(boolean zoomIn) 
	{
		boolean moveCentreToCursor = false;
		boolean zoomedToScale = false;
		VRMapController mc = mMapController;
		// The auto-scale path runs only when no single map part is fixed; otherwise the else
		// branch halves or doubles within fixed limits.
		if (mc != null && my_auto_scale && mc.getSingleMapPart() == null) {
			if (zoomIn) 
			{
				// Zooming in moves the centre to the cursor except in ONLINE_MAP_SELECT, and in
				// PAN_IMAGE only when the download grid is shown.
				moveCentreToCursor = my_state.getCursorMode() != VRMapCursorMode.ONLINE_MAP_SELECT
						&& (my_state.getCursorMode() != VRMapCursorMode.PAN_IMAGE || my_state.isShowingDownloadGrid());
				// For example 4000 halves to 2000; a scale of 1 halves to 0 and is clamped back to
				// 1 before the controller adjusts it.
				int newScale = my_state.getScaleFactor() / 2;
				if (newScale < 1) newScale = 1;
				newScale = mc.chooseBetterScaleAndZoom(zoomIn, newScale,
							my_state.getVisibleRect(), my_state.getCenterPoint());
				if (moveCentreToCursor) {
					// In placement modes the zoom centres on the selected object, unless that
					// object is a route with no points, in which case it centres on the cursor.
					if (my_state.getCursorMode() == VRMapCursorMode.MOVE_POI || my_state.getCursorMode() == VRMapCursorMode.CREATE_ROUTE) {
						if(getSelectedObject()!=null && 
								(!(getSelectedObject() instanceof VRRoute) || ((VRRoute)getSelectedObject()).count()>0))
						{
							my_state.setCenterPointAndScale(getSelectedObject()
									.getCenterPoint(), newScale, mc.getCurrentScale());							
						}
						else								
						{
							my_state.setCenterPointAndScale(my_state.getCursorPoint(), newScale, mc.getCurrentScale());
						}
					} else
						my_state.setCenterPointAndScale(my_state.getCursorPoint(), newScale, mc.getCurrentScale());
				}
				else
				{
					my_state.setScaleFactor(newScale, mc.getCurrentScale());
				}
				zoomedToScale = true;
			} else {
				int currentScale = mc.getCurrentScale();
				int ourScale = my_state.getScaleFactor();
				int newScale;
				// Zooming out from below the controller scale doubles the state scale, but snaps
				// to the controller scale when the result is within a quarter of it: 1500 against
				// 3500 gives 3000, which is 500 away and less than 750, so the scale becomes 3500;
				// 1000 against 3500 gives 2000, 1500 away, so 2000 is kept.
				if (ourScale < currentScale) {
					int chosenScale = ourScale * 2;
					if (Math.abs(chosenScale - currentScale) >= (chosenScale / 4)) {
						newScale = chosenScale;
					} else newScale = currentScale;
				} else newScale = my_state.getScaleFactor() * 2;
				newScale = mc.chooseBetterScaleAndZoom(zoomIn,  newScale,
								my_state.getVisibleRect(), my_state.getCenterPoint());
				//Never zoom beyond 256x the current scale displayed
				if (!mc.isUsingOnlineMapLayer() && newScale > 256 * mc.getCurrentScale()) {
					newScale = 256 * mc.getCurrentScale();
				}
				// This return leaves the method before the scale changes and before the zoom event
				// is emitted.
				if(my_state.getCursorMode() == VRMapCursorMode.ONLINE_MAP_SELECT && isOutsideMaxOnlineSelectionZoom())
					return;
				
				my_state.setScaleFactor(newScale, mc.getCurrentScale());
				zoomedToScale = true;
			}
		} else {
			// Fixed-scale path: zooming in is allowed while the state scale is at least a quarter
			// of the controller scale; for example with controller 2000 it halves 500 to 250 and
			// then stops, because 250 is below 500.
			int currentScale = mc.getCurrentScale();
			if (zoomIn && my_state.getScaleFactor() >= currentScale / 4) {
				moveCentreToCursor = my_state.getCursorMode() != VRMapCursorMode.PAN_IMAGE
						|| my_state.isShowingDownloadGrid();
				int newScale = my_state.getScaleFactor() / 2;
				if (newScale <= 0) newScale = 1;
				if (moveCentreToCursor) {
					if (my_state.getCursorMode() == VRMapCursorMode.MOVE_POI || my_state.getCursorMode() == VRMapCursorMode.CREATE_ROUTE) {
						if(getSelectedObject()!=null)
							my_state.setCenterPointAndScale(getSelectedObject().getCenterPoint(), newScale, mc.getCurrentScale());
						else
							my_state.setCenterPointAndScale(my_state.getCursorPoint(), newScale, mc.getCurrentScale());
					}
					else
						my_state.setCenterPointAndScale(my_state.getCursorPoint(), newScale, mc.getCurrentScale());
				}
				else my_state.setScaleFactor(newScale, mc.getCurrentScale());
				zoomedToScale = true;
			} else if (!zoomIn && my_state.getScaleFactor() < currentScale * 256) {
				int newScale;
				int ourScale = my_state.getScaleFactor();
				if (ourScale < currentScale) {
					int chosenScale = ourScale * 2;
					if (Math.abs(chosenScale - currentScale) >= (chosenScale / 4)) {
						newScale = chosenScale;
					} else newScale = currentScale;
				} else newScale = my_state.getScaleFactor() * 2;
				if (newScale <= 0) newScale = 1;
				my_state.setScaleFactor(newScale, mc.getCurrentScale());
				zoomedToScale = true;
			}
		}
		if (zoomedToScale) 
		{
			// After a zoom out, each recursive zoom(true) call brings the view back in until the
			// online selection grid is larger than the 8 dip limit again; each of these calls
			// emits its own zoom event.
			if(!zoomIn)
			{
				//Zoom back in while the online selection grid would be too small to use
				while(isOutsideMaxOnlineSelectionZoom())
				{
					zoom(!zoomIn);
				}
			}
			recalculateBarLength();
			updateMaps();			
		}
		
		// Emitted even when no zoom happened, so listeners can refresh zoom buttons.
		mZoomObservable.onNext(this);
	}
	
	public boolean isOutsideMaxOnlineSelectionZoom()
	{
		// Only relevant while the online download grid is shown over an online layer; otherwise
		// this returns false.
		if(!isShowingOnlineMapDownloadGrid() || !isUsingOnlineMapLayer()) 
			return false;
		
		// Measures one tile of the selection grid's minimum layer on screen by converting the
		// centre and the centre plus one tile size to display points and comparing their x values.
		int maxCurrentScaleBeforeGridChange=mMapController.getOnlineMapLayer().getTileSizeForLayer(
				mOnlineMapSelectionManager.getSelectionGridMinimumLayer()); 
		VRIntegerPoint siz = new VRIntegerPoint(my_state.getCenterPoint());
		VRIntegerPoint mendpt = new VRIntegerPoint(siz.x + maxCurrentScaleBeforeGridChange,
				siz.y + maxCurrentScaleBeforeGridChange);
		my_state.mapToDisplay(siz);
		my_state.mapToDisplay(mendpt);
		// With a factor of 2 the limit is (int)(16 + 0.5) = 16 pixels; a tile 16 pixels wide or
		// less counts as too small.
		int dba=(int)(8 * mPixelsToDIPScaleFactor +0.5);
		if(Math.abs(siz.x-mendpt.x)<=dba)
			return true;
		return false;
	}
	
	
    public boolean zoom(float zoomFactor) 
    {
		// A factor below 1 shrinks the scale factor, which zooms in; for example 4000 × 0.8 gives
		// 3200. Unlike zoom(boolean), this version returns whether the scale changed and has no
		// loop for the grid size.
		boolean isZoom=zoomFactor<1?true:false;
		boolean moveCentreToCursor = false;
		boolean zoomedToScale = false;
		VRMapController mc = mMapController;
		if (mc != null && my_auto_scale && mc.getSingleMapPart() == null) {
			if (isZoom) 
			{
				// In this auto-scale pinch path the centre follows the cursor only while the
				// download grid is shown.
				moveCentreToCursor = my_state.isShowingDownloadGrid();
				int newScale =(int)( my_state.getScaleFactor() *zoomFactor);
				if (newScale < 1) newScale = 1;
				newScale = mc.chooseBetterScaleAndZoom(isZoom, newScale,
							my_state.getVisibleRect(), my_state.getCenterPoint());
				if (moveCentreToCursor) {
					my_state.setCenterPointAndScale(my_state.getCursorPoint(), newScale, mc.getCurrentScale());
				}
				else
				{
					my_state.setScaleFactor(newScale, mc.getCurrentScale());
				}
				zoomedToScale = true;
			} 
			else 
			{
				int currentScale = mc.getCurrentScale();
				int ourScale = my_state.getScaleFactor();
				int newScale;
				if (ourScale < currentScale) {
					// Same quarter snapping rule as the stepped zoom: 2000 × 1.5 = 3000 against
					// controller 3200 is 200 away, less than 750, so 3200 is used.
					int chosenScale =(int) (ourScale * zoomFactor);
					if (Math.abs(chosenScale - currentScale) >= (chosenScale / 4)) {
						newScale = chosenScale;
					} else newScale = currentScale;
				} else newScale = (int)( my_state.getScaleFactor() * zoomFactor);
				newScale = mc.chooseBetterScaleAndZoom(isZoom,  newScale,
								my_state.getVisibleRect(), my_state.getCenterPoint());
				//Never zoom beyond 256x the current scale displayed
				if (!mc.isUsingOnlineMapLayer() && newScale > 256 * mc.getCurrentScale()) {
					newScale = 256 * mc.getCurrentScale();
				}
				my_state.setScaleFactor(newScale, mc.getCurrentScale());
				zoomedToScale = true;
			}
		} 
		else 
		{
			int currentScale = mc.getCurrentScale();
			if (isZoom && my_state.getScaleFactor() >= currentScale / 4) 
			{
				// In the fixed-scale path the centre also stays put while a placement mode is in
				// its panning submode.
				moveCentreToCursor = (my_state.getCursorMode() != VRMapCursorMode.PAN_IMAGE && !isPlacementModePanning()) ||
						my_state.isShowingDownloadGrid();
				int newScale = (int)(my_state.getScaleFactor()* zoomFactor);
				if (newScale <= 0) newScale = 1;
				if (moveCentreToCursor) {
					my_state.setCenterPointAndScale(my_state.getCursorPoint(), newScale, mc.getCurrentScale());
				}
				else my_state.setScaleFactor(newScale, mc.getCurrentScale());
				zoomedToScale = true;
			} 
			else if (!isZoom && my_state.getScaleFactor() < currentScale * 256) {
				int newScale;
				int ourScale = my_state.getScaleFactor();
				if (ourScale < currentScale) {
					int chosenScale = (int)(ourScale * zoomFactor);
					if (Math.abs(chosenScale - currentScale) >= (chosenScale / 4)) {
						newScale = chosenScale;
					} else newScale = currentScale;
				} else newScale = (int)(my_state.getScaleFactor()* zoomFactor);
				if (newScale <= 0) newScale = 1;
				my_state.setScaleFactor(newScale, mc.getCurrentScale());
				zoomedToScale = true;
			}
		}
		if (zoomedToScale) 
		{
			recalculateBarLength();
			updateMaps();			
		}
		
		mZoomObservable.onNext(this);
		return zoomedToScale;
	}


	public void handleUserMoveTo(int x, int y) 
	{
		VRIntegerPoint vp = new VRIntegerPoint(x, y);
		// Moving to a chosen point ends GPS tracking, because tracking would pull the view back to
		// the fix.
		if(my_state.getCursorMode() == VRMapCursorMode.TRACK_GPS)
			my_state.setCursorMode(VRMapCursorMode.PAN_IMAGE);
		if ((my_state.getCursorMode() == VRMapCursorMode.MOVE_POI) 
				||(my_state.getCursorMode() == VRMapCursorMode.CREATE_ROUTE)) 
		{
			VRBaseObject object = getSelectedObject();
			// Objects whose type value is 7 are handled as VRUserMarkerPoint; in placement modes
			// the selected one is moved by its offset to the target point.
			if (object != null && object.getTypeValue() == 7) 
			{
				VRUserMarkerPoint pt = (VRUserMarkerPoint)object;
				VRIntegerPoint offset = VRIntegerPoint.subtract(vp, pt.getCenterPoint()); 
				VRObjectEditor.moveObjectBy(pt, offset, false);
			}
		}
		//centre screen on this point
		setCenterAndScale(vp, getScaleFactor(), true);
		// setCenterAndScale does not load parts, so updateMaps follows; the forced draw also
		// clears loaded online tiles.
		updateMaps();
		requestDraw(true);
	}
	
	public VRRectangle getVisibleRect() {
		return new VRRectangle(my_state.getVisibleRect());
	}
	
	public void setVisibleImageRect(VRRectangle visRect, VRRectangle imageRect) {
		my_state.setVisibleImageRect(visRect, imageRect);
		// The visible size has changed, so parts for the new area are loaded.
		updateMaps();
	}
	
	public int getMapCursorMode() {
		return my_state.getCursorMode();
	}
	public VRMapController getMapController() {
		return mMapController;
	}
	public VRMapViewState getMapViewState() {
		return my_state;
	}
	
	public void setMapCursorMode(int cursorMode) {
		setMapCursorMode(cursorMode, true);
		// The rotation depends on the cursor mode, so it is recalculated after every mode change
		// made through this method.
		updateRotationAngle();
	}
	public void setMapCursorMode(int cursorMode, boolean requestDraw) {
		// Setting the current mode again does nothing and emits nothing.
		if (my_state.getCursorMode() == cursorMode) return;
		VRMapController mc = mMapController;
		// When the controller has a single map part fixed, any requested mode is replaced by mode
		// 0.
		if (mc.getSingleMapPart() != null) cursorMode = 0;
        mCursorComment = null; //will be set by update call from GPS object.
        int oldCursorMode = my_state.getCursorMode();
        my_state.setCursorMode(cursorMode);
        updateSelectionText(true);
        
        if (cursorMode == VRMapCursorMode.MOVE_POI) 
    	{
        	getSelectedObject();
    	}
		else if (cursorMode == VRMapCursorMode.CREATE_ROUTE)
    	{
    		// CREATE_ROUTE needs a selected route; without one the mode falls back to PAN_IMAGE
    		// and the selection text is recomputed.
    		if (getCurrentRoute() == null)
    		{
    			my_state.setCursorMode(VRMapCursorMode.PAN_IMAGE);     
    			updateSelectionText(true);
    		}
    	}
        else if (cursorMode == VRMapCursorMode.WATCH_BEACON) 
        {
        	if (mBeaconManager != null) {
            	// Fits the view to the enabled and valid buddies, skipped when their bounds are
            	// null or zero.
            	VRRectangle buddyR = mBeaconManager.getBoundsOfEnabledAndValid();
        		if(buddyR!=null && !buddyR.isRectZero())
        			panAndZoomToShow(mBeaconManager.getBoundsOfEnabledAndValid(),true, false);
            }
        }
        
        // Placement modes force the overlay to be shown and always start in the placing submode,
        // not the panning one.
        if(cursorMode==VRMapCursorMode.CREATE_ROUTE || cursorMode==VRMapCursorMode.MOVE_POI)
        {
        	UserSettings.getInstance().setHideOverlay(false);
            setCursorModePlacing();
        }
        else if(cursorMode==VRMapCursorMode.ONLINE_MAP_SELECT && oldCursorMode!=cursorMode)
        	setCursorModePlacing();
        
		// Emits the state's mode, which can differ from the requested one after the fallbacks
		// above.
		mCursorModeObservable.onNext(this.my_state.getCursorMode());
        notifyPositionListener();
        if (requestDraw) requestDraw();
	}

    public void setIsMultiTouchScaling(boolean isMultiTouchScaling) 
    {
    	mIsMultiTouchScaling = isMultiTouchScaling;
    	// A pinch cancels any single-finger drag and tells dragging observers that it ended.
    	if (mIsMultiTouchScaling) 
    	{
    	    mIsDragging = 0; 
    	    mDraggingObservable.onNext(false);
    	}
    }
    public boolean isMultiTouchScaling() {
    	return mIsMultiTouchScaling;
    }

    /**
     * True while the gesture has only ever had one finger; a release counts as a click only while
     * this holds.
     */
    private boolean touchHadOnlyOne = false;
    public static class TouchEventPoint {
    	public VRIntegerPoint point = new VRIntegerPoint();
    	public int id = 0;
		public void copy(TouchEventPoint downPt) {
			id = downPt.id;
			point.set(downPt.point);
		}
    }
    /**
     * Remembers whether the previous move had two fingers, so going back to one finger rebases the
     * drag origin instead of jumping the map.
     */
    private boolean lastDragHadTwoTouches = false;
    
    /**
     * Set once doDragPan has moved the map in this gesture; a release then emits panning finished
     * instead of a click.
     */
    private boolean hasEverPanned = false;

	//Store these here to save creation/instantiation overheads
	private TouchEventPoint touchStart_downPt = new TouchEventPoint();
    private double touchStart_maxTraveledDistance = 0;
    
    public static enum ClickEvent {
		touchDownCompletedWithNoSelection,
		mapLongClicked,
		objectLongClicked
    };
    /**
     * Called when a map is first touched by the user.  Identifies an object to drag, and
     * sets the pt which is under the cursor.
     * @return returns true if a point object was grabbed or selected for dragging
     */
    public boolean handleTouchStart(long time, TouchEventPoint pt, TouchEventPoint secondTouchPt, VRAndroidObjectDrawer objectDrawer) {
    	// Every touch start resets the per-gesture flags, so nothing carries over from the
    	// previous gesture.
    	lastDragHadTwoTouches = false;
    	hasEverPanned = false;
		mObjectsUnderCursor = null;
    	touchStart_maxTraveledDistance = 0;
    	touchStart_downPt.copy(pt);
    	boolean objectGrabbed = true;
    	touchHadOnlyOne = secondTouchPt == null;
    	// The scale factor squared, compared with squared map distances; for scale 100 it is
    	// 10000, so area * 2 is about 141 map units as a plain distance.
    	double area = (double) my_state.getScaleFactor() * (double) my_state.getScaleFactor();
    	VRIntegerPoint vp = new VRIntegerPoint();
    	vp.set(pt.point);
        // The touch is converted to map units and kept as both the drag origin and the start point
        // of an online selection.
        my_state.displayToMap(vp, true);
        touchStart_downMapPt = vp;
        my_state.setOnlineSelectionStartPoint(vp);
    	mIsDragging = 1;
    	my_grid_selection_click_status=0;

    	int mc = my_state.getCursorMode();
    	VRMapViewState mapState = my_state;
        // Touches outside the visible map rect are ignored except in CREATE_ROUTE, MOVE_POI and
        // PAN_IMAGE, and any drag is cancelled.
        if (!mapState.getVisibleRectMap().isPointInRect(vp) && mc != VRMapCursorMode.CREATE_ROUTE 
        		&& mc != VRMapCursorMode.MOVE_POI && mc != VRMapCursorMode.PAN_IMAGE) 
        {
        	mIsDragging = 0;
        	mDraggingObservable.onNext(false);
        	return false;
        }
    	// In these modes a touch near a selected, movable type-7 marker grabs it for dragging; any
    	// other touch records the objects under the finger for click handling on release and
    	// returns false.
    	if (mc == VRMapCursorMode.SELECT_POI || mc == VRMapCursorMode.PAN_IMAGE || mc == VRMapCursorMode.TRACK_GPS)
    	{
    		mapState.setCursorPoint(vp);
    		VRMarker m = getSelection();
    		if (m != null && m.getCenterPoint().distanceSqd(touchStart_downMapPt) < area * 2
    				&& VRObjectEditor.canMoveWithCursor(m) &&
    				m.getTypeValue()==7) {
    			my_pointer_start_object = (VRUserMarkerPoint)m;
    		}
    		else
    		{
    			if(!UserSettings.getInstance().shouldHideOverlay()) // if we're showing the overlay...
	            	mObjectsUnderCursor = VRObjectEditor.findAtCursor(mapState, 
	            			false, mBeaconManager, objectDrawer, mOverlayProviders, false, getSelectedObject());
    			else
    				mObjectsUnderCursor = null;
    			objectGrabbed = false;
    		}
    		updateSelectionText(false); //no message box
    		requestDraw();
        	notifyPositionListener();
        	return objectGrabbed;
    	} 
    	else if(mc == VRMapCursorMode.MOVE_POI)
    	{
    		mapState.setCursorPoint(vp);
    		if (!mCursorIsPanningMode) {
	    		VRBaseObject last = this.getSelection();
	    		VRBaseObject newMarker = null;
	    		// If the selection belongs to a route, the first marker of that same route found
	    		// under the finger is kept as a candidate to switch to.
	    		if (VRObjectEditor.getRoute(last) != null) {
		    		VRBaseObject[] mHits = VRObjectEditor.findAtCursor(my_state, 
		            			false, mBeaconManager, objectDrawer, mOverlayProviders, false, getSelectedObject());
		    		if(mHits!=null && mHits.length>0)
		    		{
		    			for(int i =0; i<mHits.length; i++)
		    			{
		    				if(mHits[i].isAMarker() && VRObjectEditor.getRoute(mHits[i]) == VRObjectEditor.getRoute(last))
		    				{
		    					newMarker = (VRMarker)mHits[i];
		    					break;
		    				}
		    			}
		    		}
	    		}
	    		//convert display click point to map point within cursor circle
	    		int markerRad = objectDrawer.getPlacementMarkerOffset() + objectDrawer.getPlacementMarkerWidth() / 2; 
	    		VRIntegerPoint checkPt = new VRIntegerPoint(vp);
	    		mapState.mapToDisplay(checkPt, false);
	    		checkPt.offset(-markerRad, -markerRad);
	    		mapState.displayToMap(checkPt, true);
	    		if (last != null) {
	    			boolean selectedNewMarker = false;
	    			// The candidate is selected only when the current selection is more than twice
	    			// the scale factor away (squared distance above area * 4); otherwise the
	    			// current marker jumps under the placement marker and is grabbed.
	    			if (last.getCenterPoint().distanceSqd(checkPt) > area * 4 && newMarker != null) {
	    				select(newMarker);
	    				last = newMarker;
	    				selectedNewMarker = true;
	    			}
	    			if (!selectedNewMarker && VRObjectEditor.canMoveWithCursor(last)) {
	    				VRUserMarkerPoint startPt = (VRUserMarkerPoint) last;
	    				my_pointer_start_object = startPt;
	    				VRObjectEditor.moveObjectBy(startPt,
	    						VRIntegerPoint.subtract(checkPt, startPt.getCenterPoint()), false);
	    			} else {
	    				objectGrabbed = selectedNewMarker;
	    			}
	    		} else {
	    			objectGrabbed = false;
	    		}
    		} else {
    			objectGrabbed = false;
    		}
            updateSelectionText(false);
            requestDraw();
        	notifyPositionListener();
        	return objectGrabbed;
    	}
    	else if(mc == 6)
    	{
    		mapState.setCursorPoint(vp);
    		if (!mCursorIsPanningMode) {
	    		VRMarker last = this.getSelection();
	    		VRMarker newMarker = null;
	    		if (VRObjectEditor.getRoute(last) != null) {
		    		VRBaseObject[] mHits = VRObjectEditor.findAtCursor(my_state, 
		            			false, mBeaconManager, objectDrawer, mOverlayProviders, false, getSelectedObject());
		    		if(mHits!=null && mHits.length>0)
		    		{
		    			for(int i =0; i<mHits.length; i++)
		    			{
		    				if(mHits[i].isAMarker() && VRObjectEditor.getRoute(mHits[i]) == VRObjectEditor.getRoute(last))
		    				{
		    					newMarker = (VRMarker)mHits[i];
		    					break;
		    				}
		    			}
		    		}
	    		}
	    		//convert display click point to map point within cursor circle
	    		int markerRad = objectDrawer.getPlacementMarkerOffset() + objectDrawer.getPlacementMarkerWidth() / 2; 
	    		VRIntegerPoint checkPt = new VRIntegerPoint(vp);
	    		mapState.mapToDisplay(checkPt, false);
	    		checkPt.offset(-markerRad, -markerRad);
	    		mapState.displayToMap(checkPt, true);
	    		// Near means a squared distance below area * 4, that is within twice the scale
	    		// factor.
	    		if (last != null && last.getCenterPoint().distanceSqd(checkPt) < area * 4
	    				&& VRObjectEditor.canMoveWithCursor(last) && last.getTypeValue() == 7)
	    		{
	    			my_pointer_start_object = (VRUserMarkerPoint)last;
	    		}
	    		else if (last != null && newMarker != null)
	    		{
	    			select(newMarker);
	    			my_pointer_start_object = null;
	    		}
	    		else
	    		{
	    			addPointToRoute(checkPt);
	    			VRMarker added = getSelection();
	    			if (added != null && VRObjectEditor.canMoveWithCursor(added)
	    					&& added.getTypeValue() == 7) {
	    				my_pointer_start_object = (VRUserMarkerPoint)added;
	    			} else {
	    				objectGrabbed = false;
	    			}
	    		}
    		} else {
    			objectGrabbed = false;
    		}
    		//update selection information
            updateSelectionText(false);
            requestDraw(); //to show point and maybe the new point
        	notifyPositionListener();
        	return objectGrabbed;
    	}
    	else if(mc == 9)
    	{
    		// In cursor mode 9 the touch only moves the cursor and redraws, and false is returned.
    		mapState.setCursorPoint(vp);
    		requestDraw();
    		notifyPositionListener();
    	}
        return false;
    }

    /**
     * Emits true when a drag passes the swipe threshold and false when it ends or is cancelled.
     */
    PublishSubject<Boolean> mDraggingObservable = PublishSubject.create();
    
    public boolean isShowingOnlineMapDownloadGrid()
    {
    	// True when the grid is shown over an online layer, or over a hybrid layer while a saved
    	// map is being edited.
    	if((isUsingOnlineMapLayer() || (isHybridOnlineLayer() && mOnlineMapSelectionManager.getSavedMapEditor()!=null)) && isDownloadGridShowing())
    		return true;
    	return false;
    }
    
    /**
     * Called for each move and for the release of a gesture; it returns true while a drag is in
     * progress and false after a release, because a release resets mIsDragging to 0.
     */
    public boolean handleTouchDragOrEnd(long time, TouchEventPoint pt1InfoFor1st, TouchEventPoint pt2InfoFor2nd, boolean touchReleased, boolean controlBarsShown, VRMapDrawer drawer) 
    {
		boolean multiTouch = pt2InfoFor2nd != null;
		if (multiTouch) {
			touchHadOnlyOne = false;
			// The pointers are reordered so pt1 is always the finger that started the gesture.
			if (pt2InfoFor2nd.id == touchStart_downPt.id) {
				//Ensure pt1 is the down touch and pt2 is the new one.
				TouchEventPoint tmp = pt1InfoFor1st;
				pt1InfoFor1st = pt2InfoFor2nd;
				pt2InfoFor2nd = tmp;
			}
		}
		boolean needsRecentre = false;
	    boolean changed = false;
	    // With one finger, if the previous event had two or a different finger is now first, the
	    // drag origin is rebased to this finger so the map does not jump.
	    if (!multiTouch && (multiTouch != lastDragHadTwoTouches ||
	    		touchStart_downPt.id != pt1InfoFor1st.id)) {
	    	touchStart_downPt.copy(pt1InfoFor1st);
	    	touchStart_downMapPt.set(pt1InfoFor1st.point);
	    	my_state.displayToMap(touchStart_downMapPt, true);
	    	touchStart_maxTraveledDistance = 0;
	    }
	    lastDragHadTwoTouches = multiTouch;
	    if (mIsDragging != 0) 
	    {
	    	// The swipe threshold grows with density: scale 10 with dpF(1) = 2 gives 200 in
	    	// squared map units.
	    	double area = Math.pow(my_state.getScaleFactor(), 2);
	    	area *= ScreenUtils.dpF(1);
	    	VRIntegerPoint vp = new VRIntegerPoint(pt1InfoFor1st.point);
	    	my_state.displayToMap(vp, true);
	    	int cursorMode = my_state.getCursorMode();
	    	boolean panMap = false;
	    	switch (cursorMode) {
	    		case VRMapCursorMode.PAN_IMAGE:
	    		case VRMapCursorMode.WATCH_BEACON:
	    		case VRMapCursorMode.BROWSE_POI:
	    			panMap = true;
	    			break;
	    		case VRMapCursorMode.TRACK_GPS:
	    			// A drag in TRACK_GPS drops the GPS comment; the switch to PAN_IMAGE happens
	    			// below once the threshold is passed.
	    			mCursorComment = null;
	    			panMap = true;
	    			break;
	    		case VRMapCursorMode.SELECT_POI:
	    		case VRMapCursorMode.MOVE_POI:
	    		case VRMapCursorMode.CREATE_ROUTE:
		        	// In the panning submode a placement drag pans the map like PAN_IMAGE does.
		        	if (mCursorIsPanningMode) {
		        		changed = doDragPan(vp, area);
		        		break;
		        	}
	                // A marker drag begins only after the finger has moved past the threshold, so
	                // a small wobble does not move the marker.
	                if (mIsDragging == 1) {
			    		if (touchStart_downMapPt.distanceSqd(vp) >= area) { //Swipe area size in screen pixels.
		    				mIsDragging = 2;
		    				mDraggingObservable.onNext(true);
			    		}
	                }
	                if (mIsDragging == 2) {
	                	// The offset is measured from the previous cursor point, so the marker
	                	// moves step by step with each event.
	                	VRIntegerPoint offset = VRIntegerPoint.subtract(vp,
	                			my_state.getCursorPoint());
	                    my_state.setCursorPoint(vp);
	        			//Check if user is dragging an overlay marker (e.g. route vertex):
	                    VRUserMarkerPoint ptr = my_pointer_start_object;
	            		if (ptr != null) {
							VRObjectEditor.moveObjectBy(ptr, offset, false);
							// Moving a point can change the navigated route, so the active
							// navigator recalculates.
							INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> nav = NavigatorController.getInstance().getCurrentNavigator();
							if(nav != null)
								nav.recalculate();
							//keep centre screen as static unless the marker nears the edge
							needsRecentre = true;
	            		}
	                }
	                break;
	    		case VRMapCursorMode.ONLINE_MAP_SELECT:
		        	if (mCursorIsPanningMode) {
		        		changed = doDragPan(vp, area);
		        		break;
		        	}
		    		my_state.setCursorPoint(vp);
		    		
		    		// On release a click status of 1 goes back to 0, ending the grid drag.
		    		if (touchReleased)
		    		{
		    			if(mOnlineMapSelectionManager!=null && my_grid_selection_click_status==1)
		    				my_grid_selection_click_status=0;
		    			else
		    			{
		    				if(mOnlineMapSelectionManager!=null && my_grid_selection_click_status==0)
		    				{
		    					my_grid_selection_click_status=0;
		    				}
		    			}
		    		}
		    		else if (mIsDragging == 1) 
		    		{
			    		// Below the threshold the case ends at once, with no recentring.
			    		if (touchStart_downMapPt.distanceSqd(vp) < area) { //Swipe area size in screen pixels.
			    			break;
			    		}
	    				mIsDragging = 2;
	    				mDraggingObservable.onNext(true);
	    				my_grid_selection_click_status=1;
		    		}
		    		my_state.setCenterPoint(my_state.getCenterPoint());
		    		// The edge recentring below keeps the selection cursor away from the screen
		    		// edges while the grid is dragged.
		    		needsRecentre = true;
		            break;
	    		default:
	    			break;
	    	}

	        if (panMap && !multiTouch) 
	        {
	            // The first movement past the threshold in TRACK_GPS, WATCH_BEACON or BROWSE_POI
	            // switches to PAN_IMAGE; setMapCursorMode does nothing if the mode is already
	            // PAN_IMAGE.
	            if (mIsDragging == 1 &&
	            	touchStart_downMapPt.distanceSqd(vp) > area) {
	    			setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
	            }
	            // The map moves only while the finger is down; the release event itself never
	            // pans.
	            if (!touchReleased) {
					changed = doDragPan(vp, area);
	    		}
	            if (changed) {
	    			hasEverPanned = true;                						
	    		}
                    
				// A release without any panning and with only one finger is a click: several
				// objects emit the multiple-objects event, one object is clicked, and none emits a
				// map click, toggles full screen when nothing is selected and the control bars
				// show, then clears the selection.
				if (touchReleased && !hasEverPanned && touchHadOnlyOne) {
					touchStart_maxTraveledDistance = Math.max(
							touchStart_downMapPt.distanceSqd(vp), touchStart_maxTraveledDistance);
					if (mObjectsUnderCursor != null && mObjectsUnderCursor.length > 1) {
						mMultipleObjectsClickedObservable.onNext(mObjectsUnderCursor);
					} else if (mObjectsUnderCursor != null && mObjectsUnderCursor.length == 1) {
						objectClicked(mObjectsUnderCursor[0]);
					} else {
						mMapClickedObserable.onNext(ClickEvent.touchDownCompletedWithNoSelection);
						if(mSelectedObject == null && controlBarsShown)
						{
							UserSettings.getInstance().setMapFullScreenMode(
									!MapLockState.getInstance().isFullScreen());
							MapLockState.getInstance().setFullScreen(
									!MapLockState.getInstance().isFullScreen());
						}
						unselect();
                    }
                } 
                else if (touchReleased && hasEverPanned) {
            		// A release after panning reports that panning finished.
            		mPanningFinishedObservable.onNext(null);
            	}
	        }
	        // If the cursor is closer than one eighth of the visible width or height to an edge,
	        // the centre moves by the shortfall: width 8000 gives 1000, so a cursor 300 from the
	        // left edge moves the centre 700 left.
	        if (needsRecentre) {
	        	//pan when dragged near edge:
	    		VRRectangle expandedBounds = my_state.getVisibleRectMap();
	    		VRIntegerPoint centr = my_state.getCenterPoint();
	    		VRIntegerPoint pt_where_near_edge = my_state.getCursorPoint();
	    		if (mRotationListener != null) {
	    			expandedBounds = mRotationListener.getRectVisibleToUser(expandedBounds);
	    		}
	    		int fraction_reqd = expandedBounds.width() / 8;
	    		int dist_from_edge = pt_where_near_edge.x - expandedBounds.left;
	    		if (dist_from_edge < 0) dist_from_edge = 0;
	    		if (dist_from_edge < fraction_reqd) {
	    			centr.x -= fraction_reqd - dist_from_edge;
	    			changed = true;
	    		}
	    		dist_from_edge = expandedBounds.right - pt_where_near_edge.x;
	    		if (dist_from_edge < 0) dist_from_edge = 0;
	    		if (dist_from_edge < fraction_reqd) {
	    			centr.x += fraction_reqd - dist_from_edge;
	    			changed = true;
	    		}
	    		fraction_reqd = expandedBounds.height() / 8;
	    		dist_from_edge = pt_where_near_edge.y - expandedBounds.top;
	    		if (dist_from_edge < 0) dist_from_edge = 0;
	    		if (dist_from_edge < fraction_reqd) {
	    			centr.y -= fraction_reqd - dist_from_edge;
	    			changed = true;
	    		}
	    		dist_from_edge = expandedBounds.bottom - pt_where_near_edge.y;
	    		if (dist_from_edge < 0) dist_from_edge = 0;
	    		if (dist_from_edge < fraction_reqd) {
	    			centr.y += fraction_reqd - dist_from_edge;
	    			changed = true;
	    		}
	    		if (changed) {
	    			my_state.setCenterPoint(centr);
	    		}
            }
            // When nothing moved, the selection text is refreshed through the rate limiter.
            if (!changed) updateSelectionText(false);
	        if (touchReleased) {
				// The release ends the drag state and tells dragging observers.
				mIsDragging = 0;
				mDraggingObservable.onNext(false);
	        }
	        // A moved centre also needs parts loaded for the new area; if only the cursor moved, a
	        // redraw is enough.
	        if (changed) {
	        	notifyPositionListener();
	            requestDraw();
	            updateMaps();
	        } else if (needsRecentre) {
	        	notifyPositionListener();
	            requestDraw();
	        }
	    }
        return mIsDragging == 2;
    }

	public void objectClicked(VRBaseObject object) {
		// A null object clears the selection; otherwise the object is selected and every overlay
		// provider's onObjectSelected is called with it.
		if (object == null) {
			unselect();
		} else {
			select(object);
			for (AbstractMapOverlayProvider op : mOverlayProviders) {
				op.onObjectSelected(object);
			}
			select(object);
		}
	}

	private boolean doDragPan(VRIntegerPoint vp, double area) {
		// Returns false without moving while the finger is still within the swipe threshold of its
		// start.
		if (mIsDragging == 1) {
    		if (touchStart_downMapPt.distanceSqd(vp) < area) { //Swipe area size in screen pixels.
    			return false;
    		}
			mIsDragging = 2;
			mDraggingObservable.onNext(true);
		}
		// Moves the centre so the map point first touched stays under the finger: down at
		// (100,100), finger now over (130,90), centre (500,500) becomes (470,510) before clamping
		// to the pan bounds.
		VRIntegerPoint distFromDown = VRIntegerPoint.subtract(vp, touchStart_downMapPt);
		VRIntegerPoint centr = VRIntegerPoint.subtract(my_state.getCenterPoint(),
				distFromDown);

		constrainPoint(centr);

		my_state.setCenterPoint(centr);
		my_state.setCursorPoint(vp);
		return true;
	}

    public VRIntegerPoint getCenterPoint() 
    {
        // Returns a copy so callers cannot move the view by changing it.
        return new VRIntegerPoint(my_state.getCenterPoint());
    }
    public VRCoordinate getCenterCoordinate() 
    {
		return new VRENCoordinate(my_state.getCenterPoint(), MapSettings.getInstance().getCountry());
    }

    /**
     * Sets the centre point and scale factor, optionally moving the cursor to the centre too.
     */
    public void setCenterAndScale(VRIntegerPoint position, int newScale, boolean updateCursor) {
    	// Does not load map parts; callers that need them call updateMaps themselves, as
    	// handleUserMoveTo does.
    	VRMapController mc = mMapController;
        my_state.setCenterPointAndScale(position, newScale, mc.getCurrentScale());
        if (updateCursor) {
            my_state.setCursorPoint(position);
        }
        requestDraw();
        recalculateBarLength();
    }
    public void setCenterAndScale(VRCoordinate position, int newScale, boolean updateCursor) {
        // The coordinate is converted to easting and northing in the current country's grid.
        setCenterAndScale(position.getEN(MapSettings.getInstance().getCountry()).asIntegerPoint(),
        		newScale, updateCursor);
    }
    public void setCenterPoint(VRIntegerPoint center, boolean updateCursor) {
        // No pan-bounds clamping and no part loading happen here, only notification and a redraw.
        my_state.setCenterPoint(center);
        if (updateCursor) {
            my_state.setCursorPoint(center);
        }
        notifyPositionListener();
        requestDraw();
    }
	public void setCenterPointDirectly(VRIntegerPoint position) {
		// Changes the centre with no redraw, notification or part loading.
		my_state.setCenterPoint(position);
	}
    public void setScaleFactor(int newScale) {
        // A scale of zero or less is clamped to 1.
        if (newScale <= 0) newScale = 1;
        my_state.setScaleFactor(newScale, mMapController.getCurrentScale());
        recalculateBarLength();
        requestDraw();
    }

    public void setChosenScale(int chosenScale) {
		// Only the controller's scale changes; chosenScaleChanged brings the view's scale into
		// line afterwards.
		mMapController.setCurrentScale(chosenScale);
	}
	public int getChosenScale() {
		return mMapController.getCurrentScale();
	}

	public void setStateRotationAngle(float f) {
    	my_state.setRotationAngle(f);
    }

    public float getStateRotationAngle() {
		return my_state.getRotationAngle();
    }

    public void chosenScaleChanged()
    {
    	VRMapController mc = mMapController;
    	if (mc != null) {
	        int newScale = mc.getCurrentScale();
	        if (newScale > 0) {
	            int ourScale = my_state.getScaleFactor();
	            //Zoom into the point to give a valid scale factor
	            int mult;
	            // Doubles the controller scale while the double still fits within the current view
	            // scale, at most 9 times: controller 1000 with view 5000 gives 2000, then 4000,
	            // and stops since 8000 > 5000. A view scale below the controller scale takes the
	            // controller scale.
	            for (mult = 0; (mult < 9) && (newScale * 2) <= ourScale; mult++) {
	                newScale *= 2;
	            }
	            setScaleFactor(newScale);
	        }
    	}
    }
    
    public Spanned getMapCopyright() 
    {
    	VRIntegerPoint centerPoint = getCenterPoint();
    	return mMapController.getCurrentCopyright(centerPoint);
    }

    public String getOpenStreetCopyright() {
    	if(getMapCopyright()==null)
    		return null;
    	String okStreetString = getMapCopyright().toString();
    	if (okStreetString.contains("OpenStreetMap")) {
            return okStreetString;
        }
		return null;
	}
    
    
    public void setDrawRequestHandler(VRMapDrawRequestHandler handler) {
        mDrawRequestHandler = handler;
        // The controller is given the same handler, so both request draws through one place.
        mMapController.setDrawRequestHandler(mDrawRequestHandler);
    }

    public VRMapViewState doDraw(VRAndroidObjectDrawer objectDrawer) 
    {
		UserSettings us = UserSettings.getInstance();
    	VRMapController mc = mMapController;
        short country = MapSettings.getInstance().getCountry();
		// The selected object is read once, so the object pass and the placement marker both use
		// the same selection.
		VRBaseObject bObj=getSelectedObject();
        
    	// The snapshot is taken first; everything drawn after this line reads mDrawState, and the
    	// method returns it. Later steps draw over earlier ones.
    	mDrawState.cloneMapState(my_state);
        mc.drawParts(mDrawState, objectDrawer);
        
		// The grid is drawn in the dragged style only while an online layer is used and a grid
		// drag is active (status 1).
		objectDrawer.drawDownloadGrid(
				mDrawState, 
				mDrawState.isShowingDownloadGrid(), 
				mc, 
				mOnlineMapSelectionManager,
				mc.isUsingOnlineMapLayer() &&  my_grid_selection_click_status==1,
				mOnlineMapSelectionManager.getSavedMapEditor() == null,
				mForceGridRedraw,
				mc.isUsingHybridMapLayer() && 
					mOnlineMapSelectionManager.getSavedMapEditor() == null);
        
        for (AbstractMapOverlayProvider provider : mOverlayProviders) {
        	provider.onAfterMapDraw(objectDrawer, mDrawState, mc);
        }
        // The forced grid redraw is used once and then cleared.
        mForceGridRedraw = false;
    	 if(!us.shouldHideOverlay())
	        VRObjectEditor.drawObjects(mDrawState,
	        		objectDrawer, 
	        		bObj,
	        		false);

		for (AbstractMapOverlayProvider provider : mOverlayProviders) {
			provider.drawObjectsFirst(this, objectDrawer, mDrawState);
		}

		for (AbstractMapOverlayProvider provider : mOverlayProviders) {
			provider.drawObjectsSecond(this, objectDrawer, mDrawState);
		}

		// The crosshair is drawn while the fix is valid or under 15 s old; prepareTimerReDraw
		// schedules a redraw at that same 15 s mark, so a stale crosshair disappears without
		// further GPS events.
		if (mHasGPSPosition && ((mLastPosition.isValid() || mLastPosition.getTimeSinceReading()<15000))) {
			VRIntegerPoint vp = new VRIntegerPoint(mLastPosition.easting(country), 
					mLastPosition.northing(country));
			int headingVectorPixels = -1;
			if(mLastPosition.speedInKph() > 0)
			{
				// The heading vector length: with time 600, speed 36 kph, scale factor 2 and pixel
				// size 0.5 m, 600 × 36 / 3600 = 6, × 10 = 60, / 2 = 30, / 0.5 = 60 pixels. It
				// stays -1 when the speed is zero or less.
				double d = us.getHeadingVectorTime() * mLastPosition.speedInKph() / 3600 * 10 / getScaleFactor();
				if(mDrawState.getPixelSizeMetresAtCentre() != 0)
				{
					d /= mDrawState.getPixelSizeMetresAtCentre();
				}
				headingVectorPixels = (int)d;
				System.out.println("flotest: arrowtest: speed: "+mLastPosition.speedInKph()+"; scaleFactor: "+getScaleFactor()+"; headingVectorTime: "+us.getHeadingVectorTime()+"; pixelSize: "+mDrawState.getPixelSizeMetresAtCentre()+"; dist: "+d+"; len: "+headingVectorPixels);
			}
			objectDrawer.drawGPSCrossHair(mDrawState, vp, 
					mLastPosition.isValid() || mLastPosition.getTimeSinceReading()<15000, 
					mLastPosition.isAccurate(), true, 
					(int)mLastPosition.heading(), headingVectorPixels, UserSettings.getInstance().showHudCompass(), mLastRotationAngle);
		}
        if (mCrosshairEnabled) {
        	objectDrawer.drawCrossHair(mDrawState);
        }
        
    	// The placement marker is drawn for a selected type-7 object in SELECT_POI, MOVE_POI and
    	// CREATE_ROUTE.
    	if ((mDrawState.getCursorMode() == VRMapCursorMode.SELECT_POI ||
    			mDrawState.getCursorMode() == VRMapCursorMode.MOVE_POI ||
    			mDrawState.getCursorMode() == VRMapCursorMode.CREATE_ROUTE) && 
    			bObj!=null&& bObj.getTypeValue()==7)
        {
        	objectDrawer.drawPlacementMarker(mDrawState, (VRUserMarkerPoint)bObj);
        }
        
        // DEBUG_POINTS is static, so points set by any code appear on every view, each in its own
        // colour.
        if (DEBUG_POINTS != null) {
        	for (VRDebugPoint debugPt : DEBUG_POINTS) {
        		objectDrawer.drawDebugDotOnMap(mDrawState, debugPt, debugPt.Color);
        	}
        }
    	return mDrawState;
    }
    

	public static class VRDebugPoint extends VRIntegerPoint {
		public int Color;
	}
	public static VRDebugPoint[] DEBUG_POINTS = null;
	
	public void onGPSDisconnected()
	{
		// Tracking ends because there is no fix left to follow.
		if(getMapCursorMode() == VRMapCursorMode.TRACK_GPS)
			setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
		
		// Marking the last fix invalid leaves only the 15 s age test in doDraw, so the crosshair
		// is drawn until the timer redraw below.
		if(mLastPosition!=null)
			mLastPosition.setValid(false);
		// just force a redraw so that maps reflect the last-known position.	
		requestDraw();
		updateRotationAngle();
		prepareTimerReDraw();
	}
	
	public boolean lastGPSExistsInCountryBounds(short country)
	{
		if(mLastPosition == null)
			return false;
		
		// The check uses the WGS84 latitude and longitude of the last fix, not its grid values.
		return VRCoordConvertor.getConvertor().isPointInBounds(mLastPosition.Wgs84Latitude(), mLastPosition.Wgs84Longitude(), country);
	}
	
    /**
     * New position & heading
     * 
     * @param position the new position
     */
	public void onGpsPositionUpdate(VRGPSPosition position) 
	{
		if(position!=null)
		{
			// A new fix cancels the pending stale-crosshair redraw.
			cancelTimerReDraw();
	        mHasGPSPosition = true;
	        mLastPosition = position;
			// In tracking mode the view follows the fix only when it is valid and has moved more
			// than 1/50 of the view width; otherwise only listeners are told and a redraw is
			// requested.
			if(my_state.getCursorMode() == VRMapCursorMode.TRACK_GPS)
         	{
        		boolean commentSame = mCursorComment == null ? mLastPosition.getComment() == null : 
        			(mLastPosition.getComment() != null && mCursorComment.equals(mLastPosition.getComment()));
        		if (!commentSame) {
    				mCursorComment = mLastPosition.getComment();
    			}
        		short country = MapSettings.getInstance().getCountry();
        		boolean posChanged = false;
        		if (mLastPosition.isValid()) {
        			posChanged = updateScreenToCentre(mLastPosition.easting(country), mLastPosition.northing(country));
        		}
                if (posChanged) {
                	updateMaps();
                } else {
                	notifyPositionListener();
                	requestDraw();
                }
        	}
			else
			{
				requestDraw(); // to redraw displayed position if it has moved.
			}
			
			updateRotationAngle();
			// With single-fix mode on, an accurate valid fix schedules a GPS disconnect after 5 s;
			// any other fix cancels a pending disconnect.
			if (mLastPosition.isValid() && mLastPosition.isAccurate() && UserSettings.getInstance().getGpsSingleFix()) {
				disconnectGpsAfterAccurateWindows();
			} else {
				cancelAccurateWindows();
			}
		}
	}
	
	private void cancelTimerReDraw()
	{
		if(reDrawTimer != null)
		{
			// The field is cleared before cancel, so a timer is never cancelled twice or reused.
			Timer timerToClose = reDrawTimer;
			reDrawTimer = null;
			timerToClose.cancel();
		}
	}
	
	private void prepareTimerReDraw()
	{
		// At most one redraw timer is pending; a new call replaces the old one.
		if(reDrawTimer != null)
		{
			Timer timerToClose = reDrawTimer;
			reDrawTimer = null;
			timerToClose.cancel();
		}
		Timer newDisconnectTimer = new Timer();
		newDisconnectTimer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				// The Timer runs on its own thread, so the redraw is posted to the handler made in
				// the constructor.
				toReDrawHandler.post(new Runnable() {
					public void run() {
						requestDraw();// force a re-draw of the cross-hair   
					}
					});
			}
		}
		, 15000);
		reDrawTimer = newDisconnectTimer;
	}
	
	
	private Handler toDisconnectHandler = null;
	private Timer disconnectTimer = null;
	private Handler toReDrawHandler = null;
	private Timer reDrawTimer = null;
	
	private void cancelAccurateWindows()
	{
		if(disconnectTimer != null)
		{
			Timer timerToClose = disconnectTimer;
			disconnectTimer = null;
			timerToClose.cancel();
		}
	}
	
	private void disconnectGpsAfterAccurateWindows()
	{
		// Only one disconnect timer is scheduled, and only while no other part of the app needs
		// the GPS; later accurate fixes do not restart it.
		if(disconnectTimer == null && !VRApplication.getGps().isGPSNeeded())
		{
			Timer newDisconnectTimer = new Timer();
			newDisconnectTimer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					toDisconnectHandler.post(new Runnable() {
						public void run() {
							// The disconnect happens on the handler's thread, and only if the GPS
							// is still not needed by then.
							VRApplication.getGps().disconnectGPSIfNotNeeded();
						}
						});
				}
			}
			, 5000);
			disconnectTimer = newDisconnectTimer;
		}
	}
	
	/**
	 * NaN until a GPS heading has been accepted; reset to 0 whenever rotation is not allowed.
	 */
	private float mLastValidRotationAngle = Float.NaN;
    /**
     * The last angle accepted by changeOrientation; doDraw passes it to the GPS crosshair.
     */
    public float mLastRotationAngle = 0;
	
	private void updateRotationAngle()
	{
		float oldRot = mLastValidRotationAngle;
		// Auto rotation is allowed only in TRACK_GPS, PAN_IMAGE, SELECT_POI and WATCH_BEACON, and
		// never while the download grid shows.
		boolean allowedInPlacementMode = my_state.getCursorMode() == VRMapCursorMode.TRACK_GPS
				|| my_state.getCursorMode() == VRMapCursorMode.PAN_IMAGE
				|| my_state.getCursorMode() == VRMapCursorMode.SELECT_POI
				|| my_state.getCursorMode() == VRMapCursorMode.WATCH_BEACON;
		if (isDownloadGridShowing()) allowedInPlacementMode = false;
		int rotMode = UserSettings.getInstance().getMapAutorotate();
		float newRot = 0;
		// Rotation mode 2 follows the compass and needs no fix; any other positive mode follows
		// the GPS course and needs a valid fix.
		if(allowedInPlacementMode && rotMode > 0 && 
			((mLastPosition != null && mLastPosition.isValid())
					|| rotMode == 2))
		{
			float lastValidRot = 0;
			if (!Float.isNaN(mLastValidRotationAngle)) {
				lastValidRot = mLastValidRotationAngle;
			}
			if (rotMode == 2) {
				//Compass mode:
				if (mCompassRotationSubscription == null ||
						mCompassRotationSubscription.isUnsubscribed()) {
					// Created once and reused; settings changes are mapped to null, which triggers
					// a recompute without changing the stored compass angle. Events arrive only
					// while the app is visible and on the main thread, and each one calls this
					// method again.
					mCompassRotationSubscription = 
						CompassProvider.getInstance()
						.getOrientationObservable()
						.mergeWith(UserSettings.getInstance().getSettingsObservable().map(
		    					new Func1<String,Double>() {
									@Override
									public Double call(String setting) {
										return null; // force a refresh
									}
								}
		    				))
						.compose(new AppVisibleFilter<Double>())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Double>() {
		        		@Override
		        		public void call(Double orientation) {
		        			if (orientation != null) {
		        				if (mActivity != null) {	
		        					// The compass reading is corrected for screen orientation when
		        					// an activity is known.
		        					orientation = CompassProvider.correctForScreenOrientation(mActivity, orientation);
		        				}
		        				mCompassRotationAngle = orientation.floatValue();
		        			}
		        			updateRotationAngle();
		        		}
		        	});
				}
				// Until the first compass reading arrives, the angle stays 0.
				if (!Float.isNaN(mCompassRotationAngle)) {
					newRot = mCompassRotationAngle;
				}
			} else {
				if(mHasGPSPosition && 
						mLastPosition.isAccurate() && mLastPosition.courseDataValid())
				{
					double minSpeed = UserSettings.getInstance().getGPSMinimumStationarySpeed();
					// we don't want to rotate tiles if the distances we're looking at are marginal
					if(Math.max(3, minSpeed) < mLastPosition.speedInKph())
					{
						// The heading is negated, so the map turns the opposite way to the course.
						lastValidRot = -(float)mLastPosition.heading();
						mLastValidRotationAngle = lastValidRot;
					}
				}
				newRot = lastValidRot;
			}
		}
		else
		{
			mLastValidRotationAngle = 0;
		}
		// Leaving compass mode ends the compass subscription and forgets its angle.
		if (rotMode != 2 && mCompassRotationSubscription != null && !mCompassRotationSubscription.isUnsubscribed()) {
			mCompassRotationSubscription.unsubscribe();
			mCompassRotationAngle = Float.NaN;
		}
		// With rotation on, changes under 0.1 are not passed on; with rotation off the listener is
		// always called, with 0.
		if(Math.abs(oldRot - newRot)<0.1F && rotMode > 0)
			return; // no effective change
		if(mRotationListener!=null)
    	{
        	mRotationListener.rotationAngleChanged(newRot);
    	}
	}

	private Subscription mCompassRotationSubscription = null;
    private float mCompassRotationAngle = Float.NaN;
    
	private boolean updateScreenToCentre(int x, int y) {
    	//Check if moved more than 1/50th screen width:
    	VRIntegerPoint centre = my_state.getVisibleRectMap().getCenterPoint();
    	int tolerance = my_state.getVisibleRectMap().width() / 50;
    	int dx = Math.abs(centre.x-x);
    	int dy = Math.abs(centre.y-y);
    	if (dx > tolerance || dy > tolerance) {
    		VRIntegerPoint pt = new VRIntegerPoint(x, y);
            my_state.setCenterPoint(pt);
            my_state.setCursorPoint(pt);
            notifyPositionListener();
    		return true;
    	} 
    	return false;

	}

	/**
	 * Called when the user wishes to see a co-ordinate rectangle (e.g. to see the downloaded area on a map)
	 * Sets the scale factor to show this and centres on the centre pt of rect.
	 * @param rect
	 * @param allowAutoscale whether the scale may be chosen automatically
	 */
	public void panAndZoomToShow(VRRectangle rect, boolean allowAutoscale, boolean checkForZoomingOut) 
	{
    	// The user's scale correction for the current map kind enlarges or shrinks the rect before
    	// any scale is chosen.
    	VRMapController mc = mMapController;
    	double autoZoomFactor;
    	if (mc.isUsingOnlineMapLayer()) {
    		autoZoomFactor = UserSettings.getInstance().getUserOnlineMapScaleCorrection();
    	} else {
    		autoZoomFactor = UserSettings.getInstance().getUserPremiumMapScaleCorrection();
    	}
    	if (autoZoomFactor != 1.0) {
    		rect = rect.multiply(autoZoomFactor, autoZoomFactor);
    	}

    	// Showing an area ends tracking; the mode is set directly and emitted, without the
    	// rotation update that setMapCursorMode would do.
    	if(my_state.getCursorMode() == VRMapCursorMode.TRACK_GPS)
     	{
        	mCursorComment=null;
    		if(my_state.getCursorMode() == VRMapCursorMode.TRACK_GPS)
    		{
    			//automatically disable GPS lock once the map is moved here.
    			my_state.setCursorMode(VRMapCursorMode.PAN_IMAGE);
    			mCursorModeObservable.onNext(VRMapCursorMode.PAN_IMAGE);
    		}
     	}

        VRRectangle pageRect = my_state.getVisibleRectMap();
		//In most cases, we just want to bring the scale and page centre
        //point into range using the current visible screen rect
        double coverWidth = rect.width();
        coverWidth /= pageRect.width();
        double coverHeight = rect.height();
        coverHeight /= pageRect.height();
        double desiredZoomFactor = Math.max(coverWidth, coverHeight);

        int currentScale = mc.getCurrentScale();
        int ourScale = my_state.getScaleFactor();
        if (desiredZoomFactor > 0.0) {
			// zoomTo is the view scale times that factor, and the controller scale is halved
			// (shrinking area with checkForZoomingOut) or doubled until it passes zoomTo, at most
			// 9 steps: view 1000 with factor 1.5 gives 1500, so controller 1000 becomes 2000.
			int zoomTo = (int) (ourScale * desiredZoomFactor);
        	if ((desiredZoomFactor < 1.0)&&(checkForZoomingOut))
        	{
        		for (int i = 0; i < 9 && zoomTo < currentScale; i++) {
        			currentScale /= 2;
        		}
        	}
        	else
        	{
        		for (int i = 0; i < 9 && zoomTo > currentScale; i++) {
        			currentScale *= 2;
        		}
        	}
        } else if (ourScale != currentScale) {
        	// An empty rect only doubles the controller scale, and only when the view and
        	// controller scales differ.
        	currentScale = mc.getCurrentScale() * 2;
        }
        int newScale = currentScale;
                    
        // Choose the scale factor which will show the highest scale factor higher than the min/max
        //frame scale. 
        VRRectangle currentVisibleRect = my_state.getVisibleRect();
        if (my_auto_scale && allowAutoscale && !currentVisibleRect.isRectEmpty()) 
        {
             // Minimum scale so the rect fits: the rect size × 10 divided by the visible display
             // size, the larger of width and height; for example width 50000 over 1000 pixels
             // gives 500.
             int minimumSizeScale = Math.abs(rect.width() * 10 / currentVisibleRect.width());
             int minimumSizeScale2 = Math.abs(rect.height() * 10 / currentVisibleRect.height());
             minimumSizeScale = Math.max(minimumSizeScale, minimumSizeScale2);
             
             boolean isCentrePt = rect.left==rect.right && rect.top==rect.bottom;
             // For online layers after a geographic bound change or for a single point, the scale
             // starts at the layer maximum and steps down with getNextScaleHere, 9 times for a
             // point and 3 otherwise, less the user correction; the change flag is then cleared.
             if(mc.isUsingOnlineMapLayer() && (mc.isGeographicBoundChange() || isCentrePt))
             {
            	 minimumSizeScale = mc.getOnlineMapLayer().getMaximumScale();
            	 int loopMax=isCentrePt?9:3;
            	 for(int dd=0; dd<loopMax-UserSettings.getInstance().getUserOnlineMapScaleCorrection(); dd++)
                	 minimumSizeScale = mc.getNextScaleHere(currentVisibleRect, rect.getCenterPoint(), minimumSizeScale, true);
            	 VRApplication.getApp().getMapController().setGeographicBoundChange(false);
             }

             // A positive scale from the controller wins; otherwise the candidate doubles until it
             // reaches the minimum size, capped at 1000000000.
             int chosenScale = mc.chooseAndSetMinimumScale(currentVisibleRect,
     				rect.getCenterPoint(), minimumSizeScale);
             if (chosenScale > 0) {
            	 newScale = chosenScale;
             } else if (newScale > 0) {
             	//Extend the new scale until it reaches the minimum size scale.
                 while ((newScale < minimumSizeScale) && (newScale < 1000000000)) {
                     newScale *= 2;
                 }
             } else
            	 newScale = minimumSizeScale;
        }
        if (newScale <= 0) 
        	newScale = 1;
		my_state.setCenterPointAndScale(rect.getCenterPoint(), newScale, mc.getCurrentScale());
        
		// The cursor moves to the new centre, so selection text and placement follow it.
		my_state.setCursorPoint(my_state.getCenterPoint());
		updateMaps();
        updateSelectionText(true);
    	notifyPositionListener();
    	
    	recalculateBarLength();
	}

	public void selectionChanged() {
		selectionChanged(false);
	}
	private void selectionChanged(boolean newMapOnly) {
    	if (newMapOnly) 
    	{// force a redraw for map change
			// Clearing the cached text object forces updateSelectionText to rebuild the text even
			// for the same object.
			mSelectionTextObject = null;
    	}

    	updateSelectionText(true);
        requestDraw();
	}

    /**
     * Throttled recomputes go through this limiter, whose trigger recomputes immediately.
     */
    UpdateFrequencyLimiter updateSelectionTextLimiter =
			new UpdateFrequencyLimiter(500, null, false) {
		@Override
		public void trigger() {
			updateSelectionText(true);
		}
	};
    private void updateSelectionText(boolean instantly) {
		// Non-instant calls only signal the limiter, which calls trigger later.
		if(!instantly) //limit how often the selection text is recalculated
		{
			updateSelectionTextLimiter.inputSignal();
			return;
		}

        VRMapController mc = mMapController;
    	VRBaseObject hit = null;
    	// With a single map part fixed there is never a hit, so the text clears.
    	if (mc.getSingleMapPart() == null) {
    		int cursorMode = my_state.getCursorMode();
    		if (cursorMode == VRMapCursorMode.SELECT_POI) {
    			VRBaseObject[] objs = VRObjectEditor.findAtCursor(my_state, 
	            			mc.getSingleMapPart()!=null, mBeaconManager, null, mOverlayProviders, false, getSelectedObject());
    			if(objs!=null && objs.length>0)
    				hit = objs[0];
    		} else if (cursorMode == VRMapCursorMode.BROWSE_POI || cursorMode == VRMapCursorMode.PAN_IMAGE || cursorMode == VRMapCursorMode.CREATE_ROUTE || cursorMode == VRMapCursorMode.MOVE_POI) {
    			hit = getSelectedObject();
    		}
    	}
    	// The text is rebuilt when the hit object changes, or always for a track or route member,
    	// since their text depends on the cursor point or the route length.
    	if (hit != mSelectionTextObject || (hit != null && hit.getTypeValue() == 9) || (hit != null && hit.getRoute() != null)) 
    	{
    		mSelectionText = null;
        	mSelectionTextObject = hit;
        	if (hit != null) {
        		VRRoute route = hit.getRoute();
        		// A type-9 hit is handled as a VRTrack and shows the name and time of the point
        		// closest to the cursor.
        		if (hit.getTypeValue() == 9 && my_state.getCursorMode() == VRMapCursorMode.SELECT_POI) {
                    VRTrack t = (VRTrack)hit;
                    String s = t.getNameAndTimeClosestPoint(getCursorPoint());
                    mSelectionText = s;
        		} else if (route != null && (my_state.getCursorMode() == VRMapCursorMode.CREATE_ROUTE || my_state.getCursorMode() == VRMapCursorMode.MOVE_POI)) {
        			// An empty route shows the empty-route prompt.
        			if (route.getRouteArrayBlocking().isEmpty()) {
        				mSelectionText = sEmptyRoutePrompt;
        			} else {
	        			// Otherwise the text is the name and a space, if there is a name, then the
	        			// formatted route length in square brackets.
	        			double dist = route.getStats().getLengthBlocking();
	        			StringBuffer sb = new StringBuffer();
	        			if(hit.getName()!=null)
	        			{
	        				sb.append(hit.getName()!=null?hit.getName():"");
	            			sb.append(' ');
	        			}
	        			sb.append('[');
	            		sb.append(DistanceFormatter.writeLengthToString(
	            				VRApplication.getAppContext(), dist,
	            				UserSettings.getInstance().getLengthType(), true));
	        			sb.append(']');
	        			mSelectionText =  sb.toString();		
        			}
                } else if (hit.getTypeValue() != 11 && hit.getName() != null) {
					mSelectionText = hit.getName();
        		} 
        		
    			if (VRDebug.showLastModifiedInSelectionText() && hit.getLastModifiedTime() > 0) {
					Date lastModified = new Date(hit.getLastModifiedTime());
					mSelectionText = mSelectionText + " " + lastModified.toString();
				}
        		
        	}
    		// In PAN_IMAGE the text is cleared for every user marker point, route, track and route
    		// search item.
    		if (my_state.getCursorMode() == VRMapCursorMode.PAN_IMAGE) {
    			boolean selIsPhoto = hit instanceof VRUserMarkerPoint
    					&& hit.getRoute() != null;
    			selIsPhoto = selIsPhoto || hit instanceof VRRouteSearchItem
    					|| hit instanceof VRRoute || hit instanceof VRTrack
    					|| (hit instanceof VRUserMarkerPoint 
    							&& ((VRUserMarkerPoint)hit).isInSearchSet())
    					|| (hit instanceof VRUserMarkerPoint 
    							&& hit.getRoute() == null);
            	if (selIsPhoto) mSelectionText = null;
            }
    		// Only rebuilt texts are emitted; an unchanged hit emits nothing.
    		mSelectionTextObservable.onNext(mSelectionText);
    	}
	}
    
    /**
     * Adds the specified point to the currently selected route and selects the new point.
     */
    private void addPointToRoute(VRIntegerPoint pt) 
    {
    	// Without a current route nothing is added; the new point is selected when the editor
    	// returns one.
    	VRRoute route = getCurrentRoute() ;
    	if (route != null) 
    	{
    		VRUserMarkerPoint pm = VRObjectEditor.addPointToRoute(route, pt);
    		if(pm!=null)
    			select(pm);
    		requestDraw();
    	}
    }

    public VRIntegerPoint getMapCentre(boolean forTitleBarOrOnLastGPS)
    {
    	VRMapController mc = mMapController;
    	VRIntegerPoint centre = new VRIntegerPoint(my_state.getCenterPoint());
    	// For the title bar with a single part fixed, the part's geographic centre is used; in
    	// tracking mode with a valid fix, the fix is used; otherwise the view centre. The result
    	// is always a new point.
    	if (forTitleBarOrOnLastGPS && mc != null && mc.getSingleMapPart() != null) {
    		centre.set(mc.getGeoBounds().getCenterPoint());
    	} else if (my_state.getCursorMode() == VRMapCursorMode.TRACK_GPS) {
    		if (mLastPosition != null && mLastPosition.isValid()) {
        		short country = MapSettings.getInstance().getCountry();
    			centre.set(mLastPosition.easting(country), mLastPosition.northing(country));
    		} 
    	}
    	return centre;
    }
    
    /** Used to re-draw screen when the position/heading changes.
     * 
     */
    private void notifyPositionListener() {
    	// Listeners receive the view itself and read whatever state they need from it.
    	mPositionObservable.onNext(this);
    }
    
    
    /**
     * These PublishSubjects replay nothing, so a subscriber sees only events sent after it
     * subscribes.
     */
    PublishSubject<VRMapView> mPositionObservable = PublishSubject.create();
    PublishSubject<Void> mPanningFinishedObservable = PublishSubject.create();
    PublishSubject<VRMapView> mZoomObservable = PublishSubject.create();
    PublishSubject<VRBaseObject> mObjectSelectedObservable = PublishSubject.create();
    PublishSubject<VRBaseObject[]> mMultipleObjectsClickedObservable = PublishSubject.create();
    PublishSubject<Integer> mCursorModeObservable = PublishSubject.create();
    PublishSubject<Boolean> mCursorPanningModeObservable = PublishSubject.create();
    PublishSubject<String> mSelectionTextObservable = PublishSubject.create();
    PublishSubject<ClickEvent> mMapClickedObserable = PublishSubject.create();
    
    public Observable<VRMapView> getPositionObservable() {
        return mPositionObservable;
    }
    public Observable<VRBaseObject> getObjectSelectedObservable() {
    	return mObjectSelectedObservable.asObservable();
    }
    public Observable<VRMapView> getZoomObservable() {
    	return mZoomObservable;
    }
    public Observable<Void> getPanningFinishedObservable() {
    	return mPanningFinishedObservable;
    }
    public Observable<Integer> getCursorModeObservable() {
    	return mCursorModeObservable.asObservable();
    }
    public Observable<VRBaseObject[]> getMultipleObjectsClickedObservable() {
		return mMultipleObjectsClickedObservable.asObservable();
    }
    public Observable<Boolean> getCursorPanningModeObservable() {
		return mCursorPanningModeObservable.asObservable();
    }
    public Observable<Boolean> getDraggingModeObservable() {
		return mDraggingObservable.asObservable();
    }

	public boolean isMapDragging() {
		return mIsDragging != 0;
	}

	public Observable<String> getSelectionTextObservable(boolean reemitLast) {
		if (reemitLast) {
			// With reemitLast, the current text (null outside CREATE_ROUTE) is sent first,
			// followed by later changes.
			return Observable.just(getSelectionText()).mergeWith(mSelectionTextObservable);
		} else {
			return mSelectionTextObservable;
		}
	}

	private Subscription mMapViewListenerSubscription = null;

	/**
	 * Hands cursor mode, selection text and selection changes to one listener; null removes it.
	 */
	public void setMapViewListener(final VRMapViewListener listener) {
		// Any previous listener's subscriptions are ended first, so at most one listener is
		// attached.
		if (mMapViewListenerSubscription != null) {
			mMapViewListenerSubscription.unsubscribe();
			mMapViewListenerSubscription = null;
		}
		if (listener == null) {
			return;
		}
		CompositeSubscription subscriptions = new CompositeSubscription();
		subscriptions.add(getCursorModeObservable().subscribe(new Action1<Integer>() {
			@Override
			public void call(Integer cursorMode) {
				listener.cursorModeChanged(cursorMode);
			}
		}));
		// The selection text is subscribed without replay, so the listener gets only future texts.
		subscriptions.add(getSelectionTextObservable(false).subscribe(new Action1<String>() {
			@Override
			public void call(String state) {
				listener.onMapStateChanged(state);
			}
		}));
		subscriptions.add(getObjectSelectedObservable().subscribe(new Action1<VRBaseObject>() {
			@Override
			public void call(VRBaseObject object) {
				listener.objectSelected(object);
			}
		}));
		mMapViewListenerSubscription = subscriptions;
	}

	/**
	 * Starts empty; setOverlayProviders replaces it with a list copy in the caller's order, which
	 * is the order providers are asked to draw and update. A null argument leaves an empty list.
	 */
	private Collection<AbstractMapOverlayProvider> mOverlayProviders = new TreeSet<>();
	public void setOverlayProviders(Collection<AbstractMapOverlayProvider> providers) {
		if (providers == null) {
			mOverlayProviders = new ArrayList<>();
		} else {
			mOverlayProviders = new ArrayList<>(providers);
		}
		requestDraw();
		// The new providers are forced to load objects for the current draw area.
		updateOverlayObjects(true);
	}

	public String getSelectionText() {
		String ret = null;
		// The computed selection text is exposed only in CREATE_ROUTE; other modes get null.
		if (my_state.getCursorMode() == VRMapCursorMode.CREATE_ROUTE) {
			ret = mSelectionText;
		}
		return ret;
	}

	public void moveTo(int x, int y) {
    	int cursorMode = my_state.getCursorMode();
		// Moving the map by hand ends GPS tracking and buddy watching.
		if(cursorMode == VRMapCursorMode.TRACK_GPS || cursorMode == VRMapCursorMode.WATCH_BEACON)
    	{
        	mCursorComment=null;
			my_state.setCursorMode(VRMapCursorMode.PAN_IMAGE);
			mCursorModeObservable.onNext(VRMapCursorMode.PAN_IMAGE);
    	}
    	VRIntegerPoint vp= new VRIntegerPoint(x, y);
        my_state.setCenterPoint(vp);
        my_state.setCursorPoint(vp);
		// No redraw is requested here; the background map update requests one after it has loaded
		// parts.
		updateMaps();
    }
    
    /**
     * Key pan: moves the centre by dx and dy tenths of the visible area (halves with bigSteps);
     * +dy pans north.
     */
    public void pan(int dx, int dy, boolean bigSteps) {
        VRRectangle visible = getVisibleArea();
        // For example with visible width 10000, dx = 1 moves 1000 with small steps and 5000 with
        // big steps; the result is clamped to the pan bounds.
        int divisor = bigSteps ? 2 : 10;
        VRIntegerPoint centre = getCenterPoint();
        centre.x += dx * visible.width() / divisor;
        centre.y += dy * visible.height() / divisor;
        constrainPoint(centre);
        setCenterPoint(centre, true);
        updateMaps();
    }

    public void moveCursorTo(int x, int y) {
    	VRIntegerPoint pt = new VRIntegerPoint(x, y);
        my_state.setCursorPoint(pt);
    }
	public boolean canShowDownloadGrid() 
	{
    	VRIntegerPoint vp = getCursorPoint();
    	VRMapController mc=mMapController;
    	boolean ret=false;
    	// Online layers need pre-caching support; offline maps need a layer with a download grid
    	// at the cursor, found by a blocking search.
    	if(isUsingOnlineMapLayer())
    		ret=canPreCacheOnlineMap();
    	else
    	{
        	short country=MapSettings.getInstance().getCountry();
        	ret=VRMapSearchController.getAvailableLayersWithDownloadGridBlocking(
        			country, vp, true, null, true, mc) != null;
    	}
		return ret;
	}
	
	public boolean isDownloadGridShowing() {
		return my_state.isShowingDownloadGrid();
	}

    public void editExistingOnlineMapSelection(long objectId) {
    	if (isUsingOnlineMapLayer()) {
			// Does nothing unless an online layer is in use and its layer is cached; the grid is
			// shown only if the editor accepts the object.
			if (OnlineMaps.getCachedLayer(mMapController.getOnlineMapSource()) == null) {
				return;
            }
			if(mOnlineMapSelectionManager.editExistingSelection(objectId))
			{
				setShowDownloadGrid(true);
			}
    	}
	}
	
    public void setShowDownloadGrid(boolean show) {
        my_state.setShowDownloadGrid(show);
		// On online layers showing or hiding the grid also returns to PAN_IMAGE, without a redraw.
		if (mMapController.isUsingOnlineMapLayer()) 
			setMapCursorMode(VRMapCursorMode.PAN_IMAGE, false);
    }
    
    public VRIntegerPoint getCursorPoint() {
    	return new VRIntegerPoint(my_state.getCursorPoint());
    }
    
    public void recalculateDownloadGrid() 
    {
    	my_state.recalculateDownloadGrid();
    	// The next doDraw redraws the grid in full.
    	mForceGridRedraw=true;
    }

    public VRRectangle switchToOnlineMap(int mapLayer) {
    	unselect();
        // Keep centre point and approx selection size rect
        VRRectangle selRect = new VRRectangle(my_state.getVisibleRectMap());
        
        VRDoublePoint selLT = VRUnits.convertENtoLatLong(selRect.left, selRect.top);
        VRDoublePoint selBR = VRUnits.convertENtoLatLong(selRect.right, selRect.bottom);
        VRRectangle bnds2 = mMapController.setUseOnlineMapLayer(mapLayer, true, selRect);
    	
		// If the controller supplies bounds for the new layer, the view pans and zooms to them and
		// they are returned; otherwise the saved corners are converted back and returned without
		// moving the view.
		if (bnds2 != null && !bnds2.isRectEmpty()) {
            selRect.setRect(bnds2);
            panAndZoomToShow(bnds2, true, true);
        } else {
            VRDoublePoint selE = VRUnits.convertLatLongToEN(selLT.x, selLT.y);
            selRect.left = (int)selE.x;
            selRect.top =  (int)selE.y;
            selE = VRUnits.convertLatLongToEN(selBR.x, selBR.y);
            selRect.right =  (int)selE.x;
            selRect.bottom = (int)selE.y;
        }
        return selRect;
    }
    /** The user's scale correction for the kind of map shown, online or premium */
    public double getUserScaleCorrectionFactor() {
        return isUsingOnlineMapLayer() ? UserSettings.getInstance().getUserOnlineMapScaleCorrection()
                : UserSettings.getInstance().getUserPremiumMapScaleCorrection();
    }

    public boolean isUsingOnlineMapLayer() {
    	return mMapController.isUsingOnlineMapLayer();
    }
	public String getOnlineMapLayerName() {
		if (mMapController.getOnlineMapLayer() != null) {
			return mMapController.getOnlineMapLayer().getName();
		} else return null;
	}
    public boolean isHybridOnlineLayer()
    {
    	return mMapController.isUsingHybridMapLayer();
    }
    public int getOnlineMapLayerId() {
    	if (mMapController.getOnlineMapLayer() != null) {
			// Returns 0 when no online layer is set.
			return mMapController.getOnlineMapLayer().getDisplaySource();
		} else return 0;
    }
    
	/**
	 * @return true if the online map layer in use supports pre-caching its tiles.
	 */
	public boolean canPreCacheOnlineMap() 
	{
		if (isUsingOnlineMapLayer()) {
			return mMapController.getOnlineMapLayer()
						.canPreCacheTiles();
		}
    	return false;
    }
	public String getCursorComment() {
		return mCursorComment;
	}
	
	public void centerOnLastGps() {
		boolean centredLast = false;
    	// A valid fix centres the view if it has moved past the 1/50 width tolerance, and
    	// otherwise just notifies listeners.
    	if (mLastPosition != null && mLastPosition.isValid()) {
			mCursorComment = mLastPosition.getComment();
    		short country = MapSettings.getInstance().getCountry();
    		centredLast = true;
			boolean posChanged = updateScreenToCentre(
        			mLastPosition.easting(country), mLastPosition.northing(country));
			if (posChanged) {
				updateMaps();
			} else {
				notifyPositionListener();
			}
    	}
    	// With no valid fix while tracking, the cursor comment shows the calculating-position
    	// message.
    	if (!centredLast && my_state.getCursorMode() == VRMapCursorMode.TRACK_GPS) {
    		mCursorComment = VRApplication.getAppContext().getString(com.normetia.viewranger.android.R.string.GPS_calculating_position);
    		notifyPositionListener();
    	}
	}
	public void centerOnLastGPSWithRectSized( int dim) 
	{//show rectangle around what gps location
		if(mLastPosition!=null)
		{
			short country = MapSettings.getInstance().getCountry();
			VRRectangle rect= getVisibleRect();
			// The square of side dim has the fix at its left and top edge, not at its centre;
			// auto-scaling is off for this fit.
			rect.left=mLastPosition.easting(country);
			rect.top = mLastPosition.northing(country);
			rect.right=rect.left+dim;
			rect.bottom=rect.top+dim;
			panAndZoomToShow(rect, false, false);
		}
	}

    @Override
    public void buddiesUpdated() {
    	// While watching buddies, every update refits the view to the enabled and valid ones.
    	if(my_state.getCursorMode() == VRMapCursorMode.WATCH_BEACON &&  mBeaconManager != null) {
        	VRRectangle buddyR = mBeaconManager.getBoundsOfEnabledAndValid();
    		if(buddyR!=null && !buddyR.isRectZero())
    			panAndZoomToShow(mBeaconManager.getBoundsOfEnabledAndValid(),true, false);
        }
    	// A selected type-11 object has its cached text object cleared so its text is rebuilt;
    	// otherwise only a redraw happens.
    	if(getSelectedObject()!=null && getSelectedObject().getTypeValue()==11)
    	{
    		mSelectionTextObject = null;
        	selectionChanged();
    	}
    	else
    		requestDraw();
    }
    
    public boolean isPlacementModePanning() {
    	// The panning and placing submodes only apply in MOVE_POI and CREATE_ROUTE.
    	return mCursorIsPanningMode && (my_state.getCursorMode() == VRMapCursorMode.MOVE_POI ||
    									 my_state.getCursorMode() == VRMapCursorMode.CREATE_ROUTE);
    }
    public boolean isPlacementModePlacing() {
    	return !mCursorIsPanningMode && (my_state.getCursorMode() == VRMapCursorMode.MOVE_POI ||
				 my_state.getCursorMode() == VRMapCursorMode.CREATE_ROUTE);
    }
    public void setCursorModePanning() {
    	mCursorIsPanningMode = true;
    	mCursorPanningModeObservable.onNext(true);
    }
    public void setCursorModePlacing() {
    	mCursorIsPanningMode = false;
    	mCursorPanningModeObservable.onNext(false);
    }
    public boolean isCursorModePanning() {
		return mCursorIsPanningMode;
	}
	public boolean isDownloadAreaSet() {
		return my_state.isDownloadAreaSet();
	}
	public void setDownloadArea(boolean areaShown) {
		setDownloadArea(areaShown, true);
	}
	public void setDownloadArea(boolean areaShown, boolean redraw) {
		my_state.setDownloadArea(areaShown);
		// A redraw here is forced, which also clears loaded online tiles.
		if (redraw) requestDraw(true);
	}
	
	public SOMREditor getOnlineMapSelectionManager()
	{
		// Returns null unless the online download grid is showing.
		if(isShowingOnlineMapDownloadGrid())
			return mOnlineMapSelectionManager;
		else
			return null;
	}

	public void clearOnlineMapSelection(boolean startFresh) {
    	mOnlineMapSelectionManager.clearSelection();
    	// With startFresh the editor's editing session also ends.
    	if (startFresh) {
    		mOnlineMapSelectionManager.finishEditing();
    	}
        requestDraw();  		
	}
	
	/**
	 * Volatile so a selection made on one thread is seen by the others, such as drawing.
	 */
	private volatile VRBaseObject mSelectedObject = null;
	public VRBaseObject getSelectedObject() {
		return mSelectedObject;
	}
	public void select(VRBaseObject newSelection) {
		// True when the selection moves between null and an object, to a different object, or to
		// an object on a different route; the text is always refreshed, but the event fires only
		// on a change.
		boolean changed = (newSelection != null || mSelectedObject != null)
				&& ((newSelection == null && mSelectedObject != null)
						|| (newSelection != null && mSelectedObject == null)
						|| (newSelection != null && mSelectedObject != null && newSelection != mSelectedObject)
						|| (mSelectedObject.getRoute() != null && newSelection.getRoute() != null
								&& mSelectedObject.getRoute() != newSelection.getRoute()));
		mSelectedObject = newSelection;
		
		selectionChanged();
		
		if (changed) {
			mObjectSelectedObservable.onNext(getSelectedObject());
		}
	}
	
	public void unselect() {
		// Always emits null, even when nothing was selected.
		mSelectedObject = null;
		selectionChanged();
		mObjectSelectedObservable.onNext(null);
	}

	public void reloadSelected() {
		VRMarker selectedMarker = getSelection();
		if (selectedMarker == null) {
			return;
		}
		// Reloads the selected marker by id and selects the loaded object on the main thread; a
		// null result keeps the current selection.
		ObjectsPersistenceController.loadObject(selectedMarker.getBaseObjectId())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<VRBaseObject>() {
					@Override
					public void call(VRBaseObject baseObject) {
						if (baseObject != null) {
							select(baseObject);
						}
					}
				});
	}
	
	public VRMarker getSelection() {
		VRMarker marker = null;
		// Only marker selections are returned; other objects give null.
		if (mSelectedObject != null && mSelectedObject.isAMarker()) {
			marker = (VRMarker)mSelectedObject;
		}
		return marker;
	}
    public VRRoute getCurrentRoute() {
    	return VRObjectEditor.getRoute(mSelectedObject);
    }

	public void pandAndZoomToBoundsOf(VRBaseObject obj) {
		panAndZoomToBounds(new VRRectangle(obj.getBounds()));
	}
	public void panAndZoomToBounds(VRRectangle bounds) {
		// Adds a 20% margin; auto-scaling applies only while the scale is not locked.
		panAndZoomToShow(bounds.multiply(1.2,1.2), !UserSettings.getInstance().getScaleIsLocked(), false); // scale up by 20%
		requestDraw();
	}
	
	public void panAndZoomToBounds(VRCoordinateRect coordRect, boolean shouldExtend, boolean shouldZoomOut) {
		VRRectangle bounds = null;
		if (shouldExtend) {
			// shouldExtend adds a 20% margin; shouldZoomOut is passed as allowAutoscale, and the
			// controller scale may also halve.
			bounds = coordRect.multiply(1.2, 1.2).getENRect(MapSettings.getInstance().getCountry());
		} else {
			bounds = coordRect.getENRect(MapSettings.getInstance().getCountry());
		}
		panAndZoomToShow(bounds, shouldZoomOut, true);
		requestDraw();
	}
    
	/**
	 * Centres the map on the object, keeping the size of the currently visible area.
	 */
    public void centerMapOnObj(VRBaseObject obj) {
		// The new area keeps the size of getVisibleRect and is shown without auto-scaling; null
		// objects or centres do nothing.
		if (obj == null) return;
        VRRectangle ref = getVisibleRect();
		VRIntegerPoint centerPt = obj.getCenterPoint();
		if (centerPt == null) return;
    	VRRectangle newARect = new VRRectangle(centerPt, ref.width(), ref.height());
    	panAndZoomToShow(newARect, false, false);
	}
    
    /**
     * Runs in the background: loads parts for the draw rect at the current scale, refreshes
     * overlay objects, refreshes the selection text through the limiter and requests a redraw.
     */
    private VRBackgroundTaskRunner mUpdateMapsTask = new VRBackgroundTaskRunner(100L) {
		@Override
		public void runTask() {
			mMapController.loadPartsForRect(
					my_state.getMapDrawRect(),
					my_state.getScaleFactor());
			updateOverlayObjects(false);
			updateSelectionText(false);
			requestDraw();
		}
	};
    
    public void updateMaps() {
    	mUpdateMapsTask.execute();
    }

	public void requestDraw() {
		requestDraw(false);
	}
    
    public void requestDraw(boolean forceUpdate) {
		// A forced draw over an online layer clears all loaded tiles, so they are loaded again.
		if (forceUpdate && isUsingOnlineMapLayer()) {
			VROnlineMapLayer onlineMapLayer = mMapController.getOnlineMapLayer();
			if (onlineMapLayer != null) {
				onlineMapLayer.clearAllLoadedTiles();
			}
		}
    	if (mDrawRequestHandler != null) 
    	{
        	mDrawRequestHandler.requestDraw();
    	}
	}
	
	/**
	 * @return the centre of the object shown in the selection text, or else the map centre
	 */
	public VRIntegerPoint getPositionToShowInTitlebar() {
    	// Uses the object last shown in the selection text, so after a selection change this
    	// reflects the new object once the text is rebuilt.
    	if (mSelectionTextObject  != null) {
    		//When a selection present, show that in the text box:
    		return mSelectionTextObject.getCenterPoint();
    	}
		return getMapCentre(false);
	}
	public VRCoordinate getCoordinateToShowInTitleBar() {
		VRIntegerPoint pt = getPositionToShowInTitlebar();
		// Returns null when the selection text object has no centre point.
		if (pt == null) return null;
		return new VRENCoordinate(pt.x, pt.y, MapSettings.getInstance().getCountry());
	}
	
    public void updateOverlayObjects(boolean force) {
		// Providers get the draw rect as a coordinate rect; force is true after providers change
		// and false from the background map update.
		VRCoordinateRect bounds = new VRCoordinateRect(my_state.getMapDrawRect(), MapSettings.getInstance().getCountry());
		for (AbstractMapOverlayProvider provider: mOverlayProviders) {
			provider.updateObjects(bounds, force);
		}
	}

	public void setCrosshairEnabled(boolean crosshairEnabled) {
		mCrosshairEnabled = crosshairEnabled;
	}

	public void changeOrientation(float difference) {
		float rotationAngle = 0;
		// With auto rotation on, the difference is added to the last valid rotation; for example
		// difference 10 with base -30 gives -20.
		if(UserSettings.getInstance().getMapAutorotate()>0 && mLastValidRotationAngle != Integer.MAX_VALUE
				&& !Float.isNaN(mLastValidRotationAngle))
			rotationAngle = mLastValidRotationAngle;
		float newAngle = difference+rotationAngle;
		// Changes of 2 or less are ignored; a larger one is stored, but it is redrawn only when
		// the HUD compass is shown and the GPS fix is valid or under 15 s old.
		if (Math.abs(newAngle - mLastRotationAngle) > 2) {
			mLastRotationAngle = newAngle;
			boolean isShowCompass = false;
			if (UserSettings.getInstance().showHudCompass()
					&& mHasGPSPosition && (mLastPosition.isValid() || mLastPosition.getTimeSinceReading()<15000)) {
				isShowCompass = true;
			}
			if (isShowCompass) {
				requestDraw();
			}
		}
	}

	public void notifyPanningFinished() {
		// Lets callers report the end of panning that did not come through the touch handlers.
		mPanningFinishedObservable.onNext(null);
	}

	/**
	 * Holds the view most recently constructed, not necessarily one that is still shown.
	 */
	public static VRMapView sInstance;
	public static VRMapView getVRMapView()
	{
		return sInstance;
	}

	public boolean canShowContext()
	{
		// This view places no restriction on showing a context.
		return true;
	}
	public static long LONG_CLICK_TIME_NEEDED=900;
}
