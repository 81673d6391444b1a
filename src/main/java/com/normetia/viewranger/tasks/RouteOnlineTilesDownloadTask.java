/*
 * Decides whether a route needs online map tiles and, if it does, fetches them for a header-sized
 * view of the route. It measures the screen width and the header image height in
 * density-independent pixels. It then asks for the best premium local map for the route's overlay
 * and bounds, and stops if one is found. Otherwise it picks an online map for the bounds and
 * derives a zoom from an enlarged copy of the bounds through a MapDrawer. It turns the bounds into
 * a tile rectangle at that zoom and passes it to the provider's tile loader.
 */
package com.normetia.viewranger.tasks;

import com.normetia.rxrunner.Task;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.InternalMapUtils;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.map_new.utils.MapSelectUtils;
import com.normetia.viewranger.map_new.utils.MapShowObjectsUtils;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import rx.Observable;

/**
 *
 * Downloads online map tiles covering the given route, unless a premium local map already covers it.
 * It is done silently in the background.
 *
 */

public class RouteOnlineTilesDownloadTask extends Task {

    private final VRRoute route;

    public RouteOnlineTilesDownloadTask(final String uniqueKey, VRRoute route) {
        super(uniqueKey, 1);
        this.route = route;
    }

    @Override public Observable<Boolean> execute() throws Exception {

        float pixelsPerDIP = ScreenUtils.getDensity();
        int screenWidthInDip = ScreenUtils.getScreenWidthInDip(VRApplication.getAppContext());

        // The dimension resource is in pixels, so dividing by the density gives dip; e.g. 300 px
        // at density 2.0 gives a height of 150.
        int height = Math.round(VRApplication.getAppContext().getResources().getDimension(R.dimen.localroute_header_image_height) / pixelsPerDIP);

        final VRCoordinateRect bounds = route.getCoordinateBounds();

        // Blocks until the route's overlay is emitted and takes the first one; the premium map
        // search below is made for that overlay.
        Overlay selectedOverlay = MapShowObjectsUtils.getOverlayForVRObject(route, false, 0).toBlocking().first();
        boolean isMapAvailable = MapSelectUtils.findBestPremiumLocalMapForOverlay(selectedOverlay, bounds, screenWidthInDip, height, false)
                .toBlocking().first() != null;

        // A non-null result from the blocking search means a local map covers the bounds, so
        // nothing is downloaded.
        if (isMapAvailable) return null;

        final int mapId = MapSelectUtils.maybeFindBestOnlineMapForBounds(bounds);

        OnlineTileProvider provider = new OnlineTileProvider(mapId);

        MapDrawer mapDrawer = new MapDrawer(provider, new SimpleOverlayProvider());

        // The bounds are scaled by 1.2 and 1.4 before fitting, so the chosen zoom leaves room
        // around the route; the adjusted zoom is truncated to an int and is used for both the tile
        // rectangle and the provider step.
        final int zoom = (int) mapDrawer.adjustZoom(InternalMapUtils.getZoomForBounds(
                mapDrawer, bounds.multiply(1.2f, 1.4f), screenWidthInDip, height, pixelsPerDIP));
        final VRRectangle tileRect = InternalMapUtils.getTilesRectForBounds(bounds, mapDrawer, zoom, screenWidthInDip, height, pixelsPerDIP);

        // -1 -1 and +2 to ensure we always have a border around tiles
        int step = provider.getStepForZoom(zoom);
        // Load errors are turned into a false result so they never reach the subscriber; e.g. a
        // tile rectangle with left 10 and width 3 is loaded from column 9 over 5 columns.
        provider.loadTiles(tileRect.left - 1, tileRect.bottom - 1,
                tileRect.width() + 2, tileRect.height() + 2, step, cancelIndicator)
                .onErrorResumeNext(error -> Observable.just(false))
                .subscribe();

        // Both branches return null, so the outcome is not reported through the return value.
        return null;
    }
}
