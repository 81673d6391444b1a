/*
 * Lets a developer pick the forced GPS position on a map. The map opens at the position stored in
 * DebugSettings. Each touch moves a marker to the map centre and saves that centre back as the new
 * forced position. The layout callback and the touch listener share one MarkerOverlay, so both
 * move the same marker.
 */
package com.normetia.viewranger.ui.settings.dev;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.map.InteractiveMapView;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map.overlays.MarkerOverlay;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map_new.NiceLocations;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.ui.utils.ViewHelper;

import java.util.List;
import java.util.Locale;

import rx.functions.Action1;

public class DebugMapGPSActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final InteractiveMapView mapView = new InteractiveMapView(this, null);
        setContentView(mapView);

        OnlineTileProvider tileProvider = new OnlineTileProvider(VRConfigure.getOnlineMapDefaultSourceId());
        SimpleOverlayProvider overlayProvider = new SimpleOverlayProvider();


        mapView.setMapDrawer(new MapDrawer(tileProvider, overlayProvider));

        // Starts at 0,0 and is moved to the stored position once the view-tree callback below
        // runs.
        final MarkerOverlay marker = new MarkerOverlay(0.0, 0.0);
        overlayProvider.addOverlay(marker);


        // Positioning happens in the callback of ViewHelper's once-per-tree observable rather than
        // directly in onCreate.
        ViewHelper.getOnceTreeObservable(mapView).subscribe(new Action1<Void>() {
            @Override
            public void call(Void unused) {
                String forcedLocation = DebugSettings.getInstance().getForceGPSLocation();

                VRLatLonCoordinate coord;
                // The stored value has one of two forms. A language_country pair such as "en_GB"
                // is resolved through NiceLocations to a preset coordinate; "lat,lon" such as
                // "51.5,-0.1" is parsed directly. Only the first two parts of either split are
                // read.
                if (forcedLocation.contains("_")) {
                    String[] split = forcedLocation.split("_");
                    VRCoordinate location = NiceLocations.getNiceLocation(new Locale(split[0],split[1]));
                    coord = new VRLatLonCoordinate(location.getLatitude(), location.getLongitude());
                } else {
                    String[] split = forcedLocation.split(",");
                    coord = new VRLatLonCoordinate(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
                }
                // The view is set from a rect built around the single coordinate and multiplied by
                // 2.0 on both axes.
                mapView.moveToBounds(new VRCoordinateRect(coord).multiply(2.0, 2.0));
                marker.setPosition(coord);
            }
        });

        mapView.setListener(new InteractiveMapView.OnMapTouch() {

            @Override
            public void onOverlaysSelected(List<Overlay> list) {

            }

            @Override
            public boolean onSingleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Uses the map centre, not the touch point, so the marker follows whatever the map
                // shows as it is dragged; returning true marks the touch as handled.
                VRCoordinate positionOnScreen = mapView.getCenterCoordinate();
                marker.setPosition(positionOnScreen);

                // Saved in the "lat,lon" form the parser above reads, for example "51.5,-0.1", so
                // the choice is restored when the screen next opens.
                DebugSettings.getInstance().setForceGPSLocation(positionOnScreen.getLatitude() + "," + positionOnScreen.getLongitude());
                return true;
            }
        });

    }
}
