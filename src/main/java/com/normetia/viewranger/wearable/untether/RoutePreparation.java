/*
 * Builds an UntetheredRoute for one watch as a fixed chain of RxJava steps: find the device by id,
 * load the route and its waypoints, gather image tags and marker icons, pick a high-resolution
 * tile provider, derive its map details, then compute the tiles to send. Each step stores its
 * result in a field, and the next step reads that field rather than its input, so the steps must
 * run in the order prepare chains them. Tile selection is done by TileDiscovery. Past 1500 tiles,
 * the resolution is coarsened or the chain fails with RouteTooBigThrowable.
 */
package com.normetia.viewranger.wearable.untether;

import android.util.Log;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.sharing.VRLinkFactory;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.map_new.providers.HybridTileProvider;
import com.normetia.viewranger.map_new.providers.LocalTileProvider;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.map_new.utils.MapSelectUtils;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.WeirdMLUtils;
import com.normetia.viewranger.wearable.WearDevices;
import com.normetia.viewranger.wearcommunication.WearDevice;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;

import java.util.ArrayList;
import java.util.Vector;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public class RoutePreparation
{
    private int mRouteId;
    private String mWatchId;
    private VRRoute mRoute;
    /**
     * When false, a route needing more than 1500 tiles at the map's inner step fails with
     * RouteTooBigThrowable; when true, a coarser step is accepted and written back into the map
     * details.
     */
    private boolean mAllowLowerRes;
    private WearDevice mDeviceDetails;
    private ITileProvider mTileProvider;
    private MapDetails mMapDetails;
    private RouteWaypoints mWaypoints;
    /**
     * Tiles for the chosen inner step plus the covering tiles at every coarser step above it,
     * filled by getTileAreas.
     */
    private ArrayList<MapTile> mTiles;
    /**
     * Image tags found in the route description and in each marker description; both media steps
     * append here.
     */
    private ArrayList<VRTagField> mMedia = new ArrayList<>();
    /**
     * Distinct marker icon names, checked with contains before adding so each name appears once.
     */
    private ArrayList<String> mIcons = new ArrayList<>();
    private TileDiscovery mTileDiscovery;

    public RoutePreparation(int routeId, String watchId, boolean allowLowerRes)
    {
        mRouteId = routeId;
        mWatchId = watchId;
        mAllowLowerRes = allowLowerRes;
    }

    /**
     * Each flatMap ignores the value it receives and calls the next loader, which reads the fields
     * set by the step before; an error from any step, such as a missing device or too many tiles,
     * ends the chain and reaches the subscriber instead of a route.
     */
    public Observable<UntetheredRoute> prepare()
    {
        return getWatchDetails()
                .flatMap(new Func1<Object, Observable<?>>()
                {
                    @Override
                    public Observable<?> call(Object o)
                    {
                        return getRoute();
                    }
                })
                .flatMap(new Func1<Object, Observable<?>>()
                {
                    @Override
                    public Observable<?> call(Object o)
                    {
                        // Both media scans run merged and lastOrDefault waits until both complete,
                        // so the tile provider step only starts after mMedia and mIcons are
                        // filled.
                        return getRouteMedia(mRoute).mergeWith(getRouteWPMedia(mRoute)).lastOrDefault(null);
                    }
                })
                .flatMap(new Func1<Object, Observable<?>>()
                {
                    @Override
                    public Observable<?> call(Object o)
                    {
                        return getTileProvider(mWaypoints);
                    }
                })
                .flatMap(new Func1<Object, Observable<?>>()
                {
                    @Override
                    public Observable<?> call(Object o)
                    {
                        return getMapDetails(mTileProvider);
                    }
                })
                .flatMap(new Func1<Object, Observable<?>>()
                {
                    @Override
                    public Observable<?> call(Object o)
                    {
                        return getTileAreas(mTileProvider, mMapDetails);
                    }
                })
                .lastOrDefault(null)
                .map(new Func1<Object, UntetheredRoute>()
                {
                    @Override
                    public UntetheredRoute call(Object o)
                    {
                        // Built from fields only, once lastOrDefault has reduced the chain to a
                        // single emission.
                        return new UntetheredRoute(mRouteId, mWaypoints, mMapDetails, mTiles, mMedia, mIcons, mDeviceDetails);
                    }
                });
    }

    /**
     * Takes the first cached device whose id equals mWatchId; firstOrDefault emits null when none
     * matches, and the map turns that into an error so the route is never loaded.
     */
    private Observable<Object> getWatchDetails()
    {
        logMessage("Get watch details");
        return WearDevices.getInstance()
                .cached()
                .filter(new Func1<WearDevice, Boolean>()
                        {
                            @Override
                            public Boolean call(WearDevice wearDevice)
                            {
                                return wearDevice != null && wearDevice.getId() != null && wearDevice.getId().equals(mWatchId);
                            }
                        }
                )
                .firstOrDefault(null)
                .map(new Func1<WearDevice, Object>()
                {
                    @Override
                    public Object call(WearDevice wearDevice)
                    {
                        if (wearDevice == null)
                        {
                            // Exceptions.propagate always throws, so the return below is not
                            // reached and the exception surfaces as an error of the map operator.
                            Exceptions.propagate(new Exception("Could not find device"));
                            return null;
                        } else
                        {
                            mDeviceDetails = wearDevice;
                            return null;
                        }
                    }
                });
    }

    /**
     * Keeps the loaded route in mRoute for the media steps and its converted waypoints in
     * mWaypoints, which the tile provider and tile discovery steps read; a null route becomes an
     * error.
     */
    private Observable<Object> getRoute()
    {
        return RoutesPersistenceController.loadRoute(mRouteId)
                .flatMap(new Func1<VRRoute, Observable<RouteWaypoints>>()
                {
                    @Override
                    public Observable<RouteWaypoints> call(VRRoute vrRoute)
                    {
                        if (vrRoute == null)
                        {
                            Exceptions.propagate(new Exception("failed to load route from disk"));
                            return null;
                        } else
                        {
                            String link = "";
                            // The link is only used in the log line; routes without a server id
                            // log an empty link.
                            if (vrRoute.getServerId() != null) link = VRLinkFactory.getRouteLink(vrRoute.getServerId());
                            logMessage("load route id " + mRouteId + " name: " + vrRoute.getName() + " servId: " + vrRoute.getServerId() + " link: " + link);
                            mRoute = vrRoute;
                            return vrRoute.convertToMapObject();
                        }
                    }
                })
                .map(new Func1<RouteWaypoints, Object>()
                {
                    @Override
                    public Object call(RouteWaypoints routeWaypoints)
                    {
                        mWaypoints = routeWaypoints;
                        return routeWaypoints;
                    }
                })
                .lastOrDefault(null);
    }

    /**
     * Collects the image tags of the route description into mMedia; the mapped values are
     * discarded and lastOrDefault only signals completion.
     */
    private Observable<Object> getRouteMedia(VRRoute route)
    {
        return WeirdMLUtils.getAllImageTags(route.getDescription())
                .map(new Func1<VRTagField, Object>()
                {
                    @Override
                    public Object call(VRTagField vrTagField)
                    {
                        if (vrTagField != null)
                        {
                            mMedia.add(vrTagField);
                        }
                        return null;
                    }
                })
                .lastOrDefault(null);
    }

    /**
     * Flattens each vector of marker points into single points, records each new icon name, then
     * collects the image tags of each point's description into mMedia.
     */
    private Observable<Object> getRouteWPMedia(VRRoute route)
    {
        return route.getRouteArray()
                .flatMap(new Func1<Vector<VRUserMarkerPoint>, Observable<VRUserMarkerPoint>>()
                {
                    @Override
                    public Observable<VRUserMarkerPoint> call(Vector<VRUserMarkerPoint> vrUserMarkerPoints)
                    {
                        return Observable.from(vrUserMarkerPoints);
                    }
                })
                .flatMap(new Func1<VRUserMarkerPoint, Observable<VRTagField>>()
                {
                    @Override
                    public Observable<VRTagField> call(VRUserMarkerPoint vrUserMarkerPoint)
                    {
                        //add icon if needed
                        String icon = vrUserMarkerPoint.getIconToDisplay();
                        if (null != icon && !mIcons.contains(icon))
                        {
                            mIcons.add(icon);
                        }
                        //return description image tags
                        return WeirdMLUtils.getAllImageTags(vrUserMarkerPoint.getDescription());
                    }
                })
                .map(new Func1<VRTagField, Object>()
                {
                    @Override
                    public Object call(VRTagField vrTagField)
                    {
                        if (vrTagField != null)
                        {
                            mMedia.add(vrTagField);
                        }
                        return null;
                    }
                })
                .lastOrDefault(null);
    }

    /**
     * Chooses the provider from the waypoint coordinates and the route bounds on the CPU scheduler
     * rather than the subscribing thread, storing it in mTileProvider for the map details and tile
     * steps.
     */
    private Observable<Object> getTileProvider(RouteWaypoints waypoints)
    {
        ArrayList<VRCoordinate> points = new ArrayList<>();
        for (RouteWaypoint waypoint : waypoints.getWaypoints())
        {
            points.add(waypoint.getCoordinate());
        }
        return MapSelectUtils.getBestHighResTileProvider(points, waypoints.getRoute().getBounds(), true)
                .subscribeOn(VRSchedulers.cpu())
                .map(new Func1<ITileProvider, Object>()
                {
                    @Override
                    public Object call(ITileProvider tileProvider)
                    {
                        mTileProvider = tileProvider;
                        return null;
                    }
                })
                .lastOrDefault(null);
    }

    private Observable<Object> getMapDetails(ITileProvider provider)
    {
        logMessage("getting map details");
        if (provider instanceof OnlineTileProvider)
        {
            OnlineTileProvider prov = (OnlineTileProvider) provider;
            // Online providers get details built from their layer id, the tile size at step 0, the
            // inner step capped at 16 and the outer step; local and hybrid providers supply their
            // own.
            mMapDetails = new MapDetails(prov.layerId, prov.getTileSizePx(0), Math.min(prov.getInnerStep(), 16), prov.getOuterStep());
        } else if (provider instanceof LocalTileProvider)
        {
            LocalTileProvider prov = (LocalTileProvider) provider;
            mMapDetails = prov.getMapDetails();
        } else if (provider instanceof HybridTileProvider)
        {
            HybridTileProvider prov = (HybridTileProvider) provider;
            mMapDetails = prov.getMapDetails();
        }

        // Any other provider type leaves mMapDetails unset, which fails the chain here.
        if (mMapDetails == null)
        {
            return Observable.error(new Throwable("Error getting map details"));
        }
        logMessage("map details: " + mMapDetails.id);
        return Observable.just(null);
    }

    /**
     * Setting details.innerStep changes the same MapDetails object that is later packed into the
     * UntetheredRoute, so the route records the step its tiles were actually taken from.
     */
    private Observable<Object> getTileAreas(ITileProvider provider, MapDetails details)
    {
        mTileDiscovery = new TileDiscovery(mWaypoints.getWaypoints(), provider);

        int step = details.innerStep;
        ArrayList<MapTile> tiles = getTilesForStep(step);
        if (tiles.size() > 1500)
        {
            // too many tiles: try up to maxSteps coarser steps
            int nextStep = provider.getUpperStep(step);
            int savedStep = step;
            int count = 0;
            int maxSteps = 2;
            if (details.type == 0)
            {
                maxSteps = 1;
            }
            // Stops at the topmost step, once the count is 1500 or below, or after maxSteps tries.
            // Example, type 1: 2000 tiles at the inner step, 1800 one step up, 1200 two steps up,
            // so savedStep is the second coarser step and tiles holds 1200.
            while (nextStep != provider.getUpperStep(nextStep) && tiles.size() > 1500 && count < maxSteps)
            {
                tiles = getTilesForStep(nextStep);
                savedStep = nextStep;
                nextStep = provider.getUpperStep(nextStep);
                count++;
            }
            // Without permission to lower the resolution the route fails even if a coarser step
            // fitted; the flag tells the caller whether accepting lower resolution would have
            // brought it within 1500 tiles.
            if (!mAllowLowerRes)
                return Observable.error(new RouteTooBigThrowable(tiles.size() <= 1500));
            else
            {
                details.innerStep = savedStep;
            }
        }

        mTiles = tiles;

        return Observable.just(null);
    }

    public static class RouteTooBigThrowable extends Throwable
    {
        /**
         * True when the last coarser step tried produced 1500 tiles or fewer.
         */
        public boolean hasWorseResolution;

        public RouteTooBigThrowable(boolean worseResolution)
        {
            super("Route has too many tiles. lower the resolutions");
            this.hasWorseResolution = worseResolution;
        }
    }

    /**
     * Gathers route tiles, an 800 metre corridor and a 360 by 325 pixel area around each route
     * tile, deduplicates them, then adds the covering tiles for every coarser step up to the top,
     * so the result mixes several steps and its size counts all of them.
     */
    private ArrayList<MapTile> getTilesForStep(int step)
    {
        ArrayList<MapTile> tiles = new ArrayList<>();

        ArrayList<VRIntegerPoint> routePoints = mTileDiscovery.findTiles(step);
        System.out.println("flotest: utest: getTilesForStep(): findTiles: " + routePoints.size());
        for (VRIntegerPoint p : routePoints) {
            System.out.println("flotest: utest: getTilesForStep(): " + p.x + " " + p.y);
        }
        ArrayList<VRIntegerPoint> corridor = mTileDiscovery.findCorridor(routePoints, 800, step);
        System.out.println("flotest: utest: getTilesForStep(): findCorridor: " + corridor.size());
        ArrayList<VRIntegerPoint> screen = mTileDiscovery.findScreen(routePoints, 360, 325, step);
        System.out.println("flotest: utest: getTilesForStep(): screen: " + screen.size());
        // Extended only after both searches, so the corridor and screen areas grow around route
        // tiles alone, not around each other.
        routePoints.addAll(corridor);
        routePoints.addAll(screen);
        ArrayList<VRIntegerPoint> points = mTileDiscovery.removeDoubles(routePoints);
        System.out.println("flotest: utest: getTilesForStep(): after removeDoubles: " + points.size());
        for (VRIntegerPoint point : points)
        {
            tiles.add(new MapTile(null, point.x, point.y, step, 0));
        }
        // Each pass maps the previous level's tiles to the covering tiles of the next step,
        // building upward from the deduplicated base set.
        ArrayList<VRIntegerPoint> toProcess = new ArrayList<>(points);
        int oldStep = -1;
        // getUpperStep returning its own argument marks the coarsest step and ends the loop.
        while (step != oldStep)
        {
            oldStep = step;
            step = mTileProvider.getUpperStep(step);
            if(step == oldStep)
                break;

            toProcess = mTileDiscovery.findCovering(toProcess, oldStep);
            for (VRIntegerPoint point : toProcess)
            {
                tiles.add(new MapTile(null, point.x, point.y, step, 0));
            }
        }
        System.out.println("flotest: utest: getTilesForStep(): before return: " + tiles.size());
        return tiles;
    }

    private StringBuilder log = new StringBuilder();

    /**
     * Writes each message to the Android debug log and appends it with a newline to the buffer
     * returned by getLog.
     */
    private void logMessage(String message)
    {
        if (log == null)
            log = new StringBuilder();
        Log.d("SimoneUT", message);
        log.append(message);
        log.append("\n");
    }

    /**
     * Returns the live buffer, so later messages keep appearing in it.
     */
    public StringBuilder getLog()
    {
        return log;
    }
}
