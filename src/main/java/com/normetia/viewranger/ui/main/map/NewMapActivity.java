/*
 * Shows an interactive map for one online layer with a fixed two-point path overlay, and offers
 * toolbar items that step the zoom or clear the tile cache. onCreate inflates the layout, builds
 * the path and requests a tile provider asynchronously. When the provider arrives on the main
 * thread, setup builds a MapDrawer, stacks the overlay providers and attaches the drawer to the
 * map view; if no provider arrives, the activity finishes instead. Separately, once
 * ViewHelper.getOnceTreeObservable emits for the map view, routes are loaded and the view is
 * fitted to the path. onOptionsItemSelected does nothing until setup has stored tileProvider.
 */
package com.normetia.viewranger.ui.main.map;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.InteractiveMapView;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MultiOverlayProvider;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map.TilesCache;
import com.normetia.viewranger.map.VROnlineMapLayer;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map.overlays.PathOverlay;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.overlays.DBPOIsMapOverlayProvider;
import com.normetia.viewranger.map_new.overlays.DBRoutesMapOverlayProvider;
import com.normetia.viewranger.map_new.overlays.DBTracksMapOverlayProvider;
import com.normetia.viewranger.map_new.overlays.GPSOverlay;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.tiles.TilesMemoryCache;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.ViewHelper;
import com.normetia.viewranger.utils.FileUtils;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class NewMapActivity extends BaseActivity {
  private InteractiveMapView mapView;
  /**
   * The delete-cache action clears this only when it is non-null.
   */
  private TilesCache secondaryCache;
  /**
   * Set in setup once the asynchronous lookup succeeds; it stays null before that, which
   * onOptionsItemSelected checks first.
   */
  private ITileProvider tileProvider;

  DBPOIsMapOverlayProvider mPoisProvider = null;
  DBTracksMapOverlayProvider mTracksProvider = null;
  DBRoutesMapOverlayProvider mRoutesProvider = null;

  SimpleOverlayProvider mSimpleOverlayProviderBelow = null;
  SimpleOverlayProvider mSimpleOverlayProviderTop = null;
  GPSOverlay mGpsOverlay = null;

  /**
   * Collects every provider added in setupOverlayProvider and becomes the drawer's final overlay
   * provider.
   */
  MultiOverlayProvider mOverlayProviders;

  /**
   * Holds the path overlay; it is first set on the drawer directly, then wrapped inside
   * mOverlayProviders.
   */
  SimpleOverlayProvider mOverlayProvider;

  private PathOverlay line;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_newmap);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    mapView = (InteractiveMapView)findViewById(R.id.map);

    mOverlayProvider = new SimpleOverlayProvider();

    line = new PathOverlay();
    // Math.max(3, 6) is 6, so the stroke width is 6.
    line.setStrokeWidth(Math.max(3, 6));
    line.addPoint(new VRLatLonCoordinate(52.219201, 0.131990));
    // The offsets are float literals, so 0.01f widens to a double slightly below 0.01 before it is
    // added.
    line.addPoint(new VRLatLonCoordinate(52.219201 + 0.01f, 0.131990 + 0.01f));

    mOverlayProvider.addOverlay(line);

    // The lookup is asynchronous; observeOn delivers the result on the main thread because setup
    // and Toast touch views.
    OnlineMaps.getTileProviderForLayerId(958).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<ITileProvider>() {
      @Override public void call(ITileProvider iTileProvider) {

        // With no provider there is nothing to draw tiles from, so the activity shows a toast and
        // closes.
        if (iTileProvider == null) {
          Toast.makeText(NewMapActivity.this, "No sub found", Toast.LENGTH_SHORT).show();
          finish();
          return;
        }

        setup(iTileProvider);
      }
    });


    // Runs independently of the tile-provider request, so the fit here may happen before or after
    // setup; it waits for the route load to emit.
    ViewHelper.getOnceTreeObservable(mapView).subscribe(new Action1<Void>() {
      @Override public void call(Void aVoid) {
        RoutesPersistenceController.loadAllRoutes().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<VRRoute>>() {
          @Override public void call(List<VRRoute> vrRoutes) {

            mapView.fit(line);

          }
        });
      }
    });
  }

  private void setup(ITileProvider iTileProvider) {
    this.tileProvider = iTileProvider;
    // The empty SimpleOverlayProvider passed here is replaced on the next line and again at the
    // end of setupOverlayProvider, so only mOverlayProviders stays in effect.
    MapDrawer mapDrawer = new MapDrawer(iTileProvider, new SimpleOverlayProvider(), 200,
        TilesMemoryCache.getInstance().getCache(1));

    mapDrawer.setOverlayProvider(mOverlayProvider);
    setupOverlayProvider(mapDrawer);

    mapView.setMapDrawer(mapDrawer);


    mapView.fit(line);

    // Single taps are not consumed, every touch event is; tapped overlays only trigger a toast
    // with their count.
    mapView.setListener(new InteractiveMapView.OnMapTouch() {
      @Override public boolean onSingleTap(MotionEvent e) {
        return false;
      }

      @Override public boolean onTouchEvent(MotionEvent event) {
        return true;
      }

      @Override public void onOverlaysSelected(List<Overlay> tappedOverlays) {
        Toast.makeText(NewMapActivity.this, "clicked: " + tappedOverlays.size(), Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void setupOverlayProvider(MapDrawer mapDrawer) {
        //Overlay providers list
        mOverlayProviders = new MultiOverlayProvider();


        // Providers are added in this order: the empty below layer, the path, routes, tracks,
        // POIs, then the top layer that holds the GPS overlay.
        mSimpleOverlayProviderBelow = new SimpleOverlayProvider();
        mOverlayProviders.addOverlayProvider(mSimpleOverlayProviderBelow);
        mOverlayProviders.addOverlayProvider(mOverlayProvider);

        // The database providers take the drawer, so they can only be created once the MapDrawer
        // exists.
        mRoutesProvider = new DBRoutesMapOverlayProvider(mapDrawer);
        mOverlayProviders.addOverlayProvider(mRoutesProvider);

        mTracksProvider = new DBTracksMapOverlayProvider(mapDrawer);
        mOverlayProviders.addOverlayProvider(mTracksProvider);

        mPoisProvider = new DBPOIsMapOverlayProvider(mapDrawer);
        mOverlayProviders.addOverlayProvider(mPoisProvider);


        mSimpleOverlayProviderTop = new SimpleOverlayProvider();
        mOverlayProviders.addOverlayProvider(mSimpleOverlayProviderTop);

        mGpsOverlay = new GPSOverlay(null, mapDrawer);
        // Location updates start here, and the returned subscription is passed to
        // registerSubscription from BaseActivity.
        registerSubscription(mGpsOverlay.enableAutomaticLocationUpdates());

        mSimpleOverlayProviderTop.addOverlay(mGpsOverlay);


        // Replaces the single path provider set earlier in setup with the combined one.
        mapDrawer.setOverlayProvider(mOverlayProviders);

    }


@Override public boolean onPrepareOptionsMenu(Menu menu) {
  // The menu is rebuilt from scratch on every prepare, so repeated calls do not duplicate items.
  menu.clear();


  // Item IDs 1 to 4 are the values switched on in onOptionsItemSelected; item 3 ("c") has no case
  // and only returns true.
  MenuItem itemPlus =  menu.add(1, 1, 1, "+");
  MenuItemCompat.setShowAsAction(itemPlus, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
  MenuItem itemMinus = menu.add(1, 2, 2, "-");
  MenuItemCompat.setShowAsAction(itemMinus, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
  MenuItemCompat.setShowAsAction(menu.add(1, 3, 3, "c"), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
  MenuItemCompat.setShowAsAction(menu.add(1, 4, 4, "d"), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);



  return super.onPrepareOptionsMenu(menu);
}

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    // Before setup there is no provider to convert between zoom and steps, so every item is
    // consumed without effect.
    if (tileProvider == null) {
      return true;
    }
    // Zoom moves in the provider's discrete steps: the current zoom maps to a step, the
    // neighbouring step maps back to a zoom, and the title shows that new step.
    int step = tileProvider.getStepForZoom(mapView.getZoom());
    switch (item.getItemId()) {
      case 1:// lower
        mapView.setZoom(tileProvider.getZoomForStep(tileProvider.getLowerStep(step)));
        setTitle("" + tileProvider.getLowerStep(step));
        break;
      case 2:// upper
        mapView.setZoom(tileProvider.getZoomForStep(tileProvider.getUpperStep(step)));
        setTitle("" + tileProvider.getUpperStep(step));
        break;
      case 4:// delete cache
        // The on-disk cache directory is deleted and recreated empty, then the drawer's cache and
        // any secondary cache are cleared and refresh(true) redraws the map.
        FileUtils.deleteRecursive(VROnlineMapLayer.getCacheDir(), 20);
        VROnlineMapLayer.getCacheDir().mkdir();
        mapView.getMapDrawer().clearCache();
        if (secondaryCache != null) {
          secondaryCache.clear();
        }
        mapView.refresh(true);
        break;
    }
    return true;
  }
}
