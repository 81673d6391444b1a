/*
 * Shows the route being navigated on a map with panning off, and finishes at once if the current
 * navigation object is not a route. Dragging on the map becomes a fake GPS location given to the
 * app's GPS holder. After each drag the screen reads the navigator's target index and bearing
 * coordinate and moves coloured markers to match. It also asks VEArrowNavigation for arrow data
 * along the route and places four arrow overlays from it.
 */
package com.normetia.viewranger.navigation;

import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.InteractiveMapView;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map.overlays.MarkerOverlay;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map_new.overlays.RouteOverlay2;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.map_new.utils.MapShowObjectsUtils;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.ViewHelper;
import com.normetia.viewranger.virtualEye.main.VEArrowNavigation;
import com.normetia.viewranger.virtualEye.main.opengl.Arrow;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class NavigationActivity extends BaseActivity {
   
   private InteractiveMapView mapView;
   
   private OnlineTileProvider tileProvider;
   private SimpleOverlayProvider overlayProvider;
   
   /**
    * Route points in route order.
    */
   private ArrayList<VRUserMarkerPoint> routePoints;
   /**
    * Coordinates of routePoints in the same order, so a navigator target index selects its point.
    */
   private ArrayList<VRCoordinate> routePositions;
   
   private MarkerOverlay positionOverlay;
   private RouteOverlay2 routeLineOverlay;
   private VRRoute route;
   
   /**
    * Called when the activity is first created.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_navigation);
      // Tiles come from the configured default online source.
      tileProvider = new OnlineTileProvider(VRConfigure.getOnlineMapDefaultSourceId());
      overlayProvider = new SimpleOverlayProvider();
      mapView = (InteractiveMapView) findViewById(R.id.map);
      // Without a map view in the layout, nothing further is set up.
      if (mapView == null) return;
      
      findViewById(R.id.reset_follow).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
         
         }
      });
      
      // Drags are not used to move the map; the touch listener set in debugArrows turns them into
      // positions.
      mapView.setPanEnabled(false);
      
      MapDrawer mapDrawer = new MapDrawer(tileProvider, overlayProvider);
      
      mapView.setMapDrawer(mapDrawer);
      
      VRBaseObject object = NavigatorController.getInstance().getCurrentNaviObject();
      if (object instanceof VRRoute) {
         route = (VRRoute) object;
      } else {
         // The screen tries out route navigation only; a waypoint or nothing navigated closes it.
         finish();
         return;
      }
      
      
      // The route line only; the markers below show the points.
      routeLineOverlay = (RouteOverlay2) MapShowObjectsUtils.getOverlayForVRObject(route, false, 0).toBlocking().first();
      overlayProvider.addOverlay(routeLineOverlay);
      
      // The route needs at least one point, because routePoints.get(0) is read below and in
      // debugArrows.
      routePoints = new ArrayList<VRUserMarkerPoint>(route.getRouteArrayBlocking());
      
      
      routePositions = new ArrayList<>();
      for (VRUserMarkerPoint routePoint : routePoints) {
         routePositions.add(routePoint.getCoordinate());
      }
      
      
      // The user-position marker starts on the first route point until the first drag moves it.
      positionOverlay = new MarkerOverlay(routePoints.get(0).getCoordinate().asLatLon());
      
      overlayProvider.addOverlay(positionOverlay);
      
      
      // Fitting to bounds needs the map's size, so it waits for the view tree's next pass.
      ViewHelper.getOnceTreeObservable(mapView).subscribe(new Action1<Void>() {
         @Override
         public void call(Void aVoid) {
            mapView.moveToBounds(route.getCoordinateBounds());
         }
      });
      
      
      debugArrows();
   }
   
   private void debugArrows() {
      // This navigator is used only for the first bearing position; the listener fetches the
      // current one on each move.
      INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> navigator = NavigatorController.getInstance().getCurrentNavigator();
      
      // Colours are ARGB: red marks the target point, blue, green and yellow the next markers,
      // each a little smaller.
      final MarkerOverlay targetOverlay = new MarkerOverlay(routePoints.get(0).getCoordinate().asLatLon());
      targetOverlay.setColor(0xFFFF0000);
      targetOverlay.setSize(ScreenUtils.dp(5.0F));
      
      overlayProvider.addOverlay(targetOverlay);
      
      final MarkerOverlay littleTarget = new MarkerOverlay(routePoints.get(0).getCoordinate().asLatLon());
      littleTarget.setColor(0xFF0000FF);
      littleTarget.setSize(ScreenUtils.dp(4.0F));
      
      overlayProvider.addOverlay(littleTarget);
      
      final MarkerOverlay measurePoint = new MarkerOverlay(routePoints.get(0).getCoordinate().asLatLon());
      measurePoint.setColor(0xFF00FF00);
      measurePoint.setSize(ScreenUtils.dp(3.0F));
      
      overlayProvider.addOverlay(measurePoint);
      
      final MarkerOverlay bearingOverlay = new MarkerOverlay(navigator.getBearingCoordinate());
      bearingOverlay.setColor(0xFFFFFF00);
      bearingOverlay.setSize(ScreenUtils.dp(2.0F));
      
      overlayProvider.addOverlay(bearingOverlay);
      
      
      // Four arrow overlays, one for each of the first four entries of the arrow data.
      final NavArrowOverlay arrow1Overlay = new NavArrowOverlay(routePoints.get(0).getCoordinate());
      arrow1Overlay.setColor(0xFF00FFFF);
      arrow1Overlay.setSize(ScreenUtils.dp(3.0F));
      
      overlayProvider.addOverlay(arrow1Overlay);
      
      final NavArrowOverlay arrow2Overlay = new NavArrowOverlay(routePoints.get(0).getCoordinate());
      arrow2Overlay.setColor(0xFFFFFF00);
      arrow2Overlay.setSize(ScreenUtils.dp(3.0F));
      
      overlayProvider.addOverlay(arrow2Overlay);
      
      final NavArrowOverlay arrow3Overlay = new NavArrowOverlay(routePoints.get(0).getCoordinate());
      arrow3Overlay.setColor(0xFF00FF00);
      arrow3Overlay.setSize(ScreenUtils.dp(3.0F));
      
      overlayProvider.addOverlay(arrow3Overlay);
      
      final NavArrowOverlay arrow4Overlay = new NavArrowOverlay(routePoints.get(0).getCoordinate());
      arrow4Overlay.setColor(0xFFFF00FF);
      arrow4Overlay.setSize(ScreenUtils.dp(3.0F));
      
      overlayProvider.addOverlay(arrow4Overlay);
      
      
      mapView.setListener(new InteractiveMapView.OnMapTouch() {
         @Override
         public void onOverlaysSelected(List<Overlay> overlays) {
         }
         
         @Override
         public boolean onTouchEvent(MotionEvent event) {
            // Only drag moves are handled; every other action is consumed with no effect.
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
               return true;
            }
            // Fetched again on each move, so a navigator replaced in the meantime is picked up.
            INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> navigator = NavigatorController.getInstance().getCurrentNavigator();
            // The screen y is flipped because getPositionFromScreen measures y from the bottom of
            // the map.
            VRCoordinate coordinate = mapView.getPositionFromScreen(event.getX(), mapView.getHeight() - event.getY());
            // A "gps" Location with 1 m accuracy carries the dragged point.
            Location location = new Location("gps");
            location.setAccuracy(1);
            location.setLatitude(coordinate.getLatitude());
            location.setLongitude(coordinate.getLongitude());
            // Passed to the GPS holder as a location update before the navigator is read below.
            VRApplication.getApp().getGPSHolder().onLocationChanged(location);
            bearingOverlay.setPosition(navigator.getBearingCoordinate());
            positionOverlay.setPosition(coordinate);
            // A negative target index is clamped, so -1 shows the first route point,
            // routePositions.get(0).
            int index = Math.max(navigator.getTargetIndex(), 0);
            targetOverlay.setPosition(routePositions.get(index));
            
            // The result must hold at least four entries, since entries 0 to 3 are read below.
            ArrayList<Arrow.ArrowData> arrowData = VEArrowNavigation.calculateArrowsForRoute(coordinate, index, route);
            arrow1Overlay.setPosition(arrowData.get(0).positionCoord);
            arrow1Overlay.setVisible(arrowData.get(0).visible);
            // Each arrow points from its own position toward its target coordinate.
            arrow1Overlay.bearing = arrowData.get(0).positionCoord.getBearingTo(arrowData.get(0).targetCoord);
            arrow2Overlay.setPosition(arrowData.get(1).positionCoord);
            arrow2Overlay.setVisible(arrowData.get(1).visible);
            arrow2Overlay.bearing = arrowData.get(1).positionCoord.getBearingTo(arrowData.get(1).targetCoord);
            arrow3Overlay.setPosition(arrowData.get(2).positionCoord);
            arrow3Overlay.setVisible(arrowData.get(2).visible);
            arrow3Overlay.bearing = arrowData.get(2).positionCoord.getBearingTo(arrowData.get(2).targetCoord);
            arrow4Overlay.setPosition(arrowData.get(3).positionCoord);
            arrow4Overlay.setVisible(arrowData.get(3).visible);
            arrow4Overlay.bearing = arrowData.get(3).positionCoord.getBearingTo(arrowData.get(3).targetCoord);
            // Redraws the map with all moved overlays.
            mapView.postInvalidate();
            return true;
         }
         
         @Override
         public boolean onSingleTap(MotionEvent event) {
            // Single taps are not handled.
            return false;
         }
      });
   }
   
   
}
