/*
 * Holds a route as an ordered vector of user marker points and keeps that vector in step with
 * persistent storage. readFromFile reads the route's own properties from a .vrc channel; files
 * older than version 26 also carry the points inline. needPointData and loadPointDataIfNeccessary
 * decide when the vector must be loaded again through the persistence controller, and
 * savePointData writes it back. addRoutePoint, dropPoint and setDescription set
 * ROUTE_POINTS_NEED_RESAVE in my_runtime_flags and reset the cached VRRouteStats; the
 * InterestingWpFinder index cache is cleared by setPointsNeedResave and onWaypointChanged.
 * Blocking accessors are wrapped in Rx observables on the disk or database schedulers, and
 * convertToMapObject zips a Route header with the converted waypoints.
 */
package com.normetia.viewranger.overlay;

import com.normetia.util.VRColor;
import com.normetia.util.VRDebug;
import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRRouteDifficulty;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.mapobjects.IWaypointsFastImportantLookup;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.mapobjects.route_stats.PersistedRouteStats;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.VRRouteNavigator;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.WeirdMLUtils;
import com.normetia.viewranger.utilsandroid.VRSparseArray;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * A route, made of an ordered list of user marker points.
 *
 * @see VRUserMarkerPoint
 */
public class VRRoute extends VRBaseObject implements INavigableWaypoints<VRUserMarkerPoint>,
        IWaypointsFastImportantLookup {
    /**
     * Ordered waypoints. The same point object can appear more than once, because
     * userAddPointToRoute re-appends existing points. It is null when the persistence controller
     * returns no data.
     */
    private Vector<VRUserMarkerPoint> my_route;
    /**
     * Re-entry guard. loadPointData calls recalcBounds, which calls needPointData; while the
     * points are still unloaded, that nested call would start loadPointData again on the same
     * thread, and the synchronized lock does not stop a re-entrant call.
     */
    private boolean mIsLoadingPointData;
    private VRColor my_colour;
    protected String my_description;
    private String my_link;
    /**
     * Despite its name, this holds the lowest (most negative) POI id in the route. New points take
     * --my_max_poiid, so ids run -1, -2, -3; if the lowest is -3, the next point gets -4.
     */
    private int my_max_poiid;
    private String my_filename;
    private String my_route_id;
    private InterestingWpFinder mInterestingWpFinder;
    /**
     * Bits 0-7 hold the line width. The higher bits hold the USE_OWN_* and LINE_STYLE_* and
     * HIDE_ARROWS flags below.
     */
    private short my_drawing_properties;
    /**
     * ROUTE_FILE_MISSING and ROUTE_POINTS_NEED_RESAVE live in my_runtime_flags,
     * FLAG_POINT_DATA_SAVED in my_flags, and the values from 0x100 upward in
     * my_drawing_properties.
     */
    private final static int ROUTE_FILE_MISSING = 0x02;
    private final static int ROUTE_POINTS_NEED_RESAVE = 0x01;
    private final static int FLAG_POINT_DATA_SAVED = 0x10;
    /**
     * These values sit above bit 7 so they never overlap the line width kept in the low byte.
     */
    private final static int USE_OWN_LINE_STYLE = 0x100;
    private final static int LINE_STYLE_DOTTED = 0x200;
    private final static int LINE_STYLE_DASHED = 0x400;
    private final static int USE_OWN_OPACITY = 0x800;
    private final static int USE_OWN_LINE_WIDTH = 0x1000;
    private final static int HIDE_ARROWS = 0x2000;
    /**
     * A null value means no explicit setting; isPublic then derives the answer from the route id.
     */
    private Boolean mIsPublic = null;
    /** true if we've actually loaded all the points for this route from their file */
    private boolean my_points_loaded = false;
    /**
     * -1 means no arrival alarm distance was set; readFromFile maps a missing stored value to -1
     * as well.
     */
    private short my_arrival_alarm_distance = -1;

    public boolean getDisableOffRouteAlarm() {
        return mDisableOffRouteAlarm;
    }

    public void setDisableOffRouteAlarm(boolean newSetting) {
        mDisableOffRouteAlarm = newSetting;
    }

    /**
     * Default is enabled.
     */
    private boolean mDisableOffRouteAlarm = false;

    /**
     * Cached length and statistics. Every method that changes the point vector calls
     * resetCachedStats so that stale figures are never served.
     */
    VRRouteStats mStats;

    /**
     * Default constructor.
     */
    public VRRoute() {
        // The initial capacity of 5 only sizes the vector; it grows as points are added.
        my_route = new Vector<>(5);
        my_colour = UserSettings.getInstance().getRouteColor();
        my_description = null;
        my_link = null;
        my_max_poiid = 0;
        my_icon_name = null;
        my_filename = null;
        my_route_id = null;
        my_points_loaded = false;
        my_arrival_alarm_distance = -1;
        // Starts empty. The first query rebuilds it from the points.
        mInterestingWpFinder = new InterestingWpFinder();
        my_drawing_properties = 0;
        my_last_modified_time = 0;
        mStats = new VRRouteStats(this);
    }

    /**
     * Add a point to the route. The point is linked to the route and given a new POI id.
     *
     * @param newpoint
     *            The new point to add to the route.
     * @param add_after_point
     *            The index to insert the point at, or -1 to append it.
     */
    private boolean addRoutePoint(VRUserMarkerPoint newpoint, int add_after_point)
    {
        // The points are loaded before the change. Otherwise a later lazy load would run
        // discardPointData and replace the vector, losing the new point.
        needPointData();
        if(my_route == null)
            return false;

        newpoint.setRoute(this);
        // The pre-decrement hands out an id one below the current lowest, so no two points built
        // this way share an id.
        newpoint.setPOIID(--my_max_poiid);

        // -1 means append. Any other value is passed straight to insertElementAt, which accepts
        // indexes 0 to size.
        if(add_after_point == -1) {
          my_route.add(newpoint);
        }
        else {
          my_route.insertElementAt(newpoint, add_after_point);
        }

        VRIntegerPoint newpointBounds = newpoint.getCenterPoint();

        // With a single point the bounds collapse to a zero-size rectangle on it; later points
        // only widen it.
        if(my_route.size() == 1)
          m_position.setRect(newpointBounds.x, newpointBounds.y, newpointBounds.x, newpointBounds.y);
        else
          m_position.expandToContain(newpointBounds);
        mStats.resetCachedStats();
        // Marks the points dirty and clears the interesting-waypoint cache, whose indexes may have
        // shifted.
        setPointsNeedResave();

        return true;
    }

    /**
     * Add a point to the end of the route.
     *
     * @param newpoint
     *            The new point to add to the route.
     */
    public boolean addRoutePoint(VRUserMarkerPoint newpoint) {
        // The public form always appends.
        return addRoutePoint(newpoint, -1);
    }

    /**
     * A point matches only when name, bounds, description, link and icon name are all non-null and
     * equal. A point with any of these null never matches, and the result is then null.
     */
    public VRUserMarkerPoint findMatchingPoint(VRUserMarkerPoint point) {
        if(point == null)
            return null;

        VRUserMarkerPoint retPoint = null;
        needPointData();
        for(int i = 0; i < my_route.size(); i++) {
            VRUserMarkerPoint oldPoint = my_route.elementAt(i);
            if(oldPoint != null &&
                   (point.getName()            != null &&        point.getName().equals(oldPoint.getName()))
                && (point.getBounds()          != null &&      point.getBounds().equals(oldPoint.getBounds()))
                && (point.getDescription() != null && point.getDescription().equals(oldPoint.getDescription()))
                && (point.getLink()            != null &&        point.getLink().equals(oldPoint.getLink()))
                && (point.getIconName()      != null && point.getIconName().equals(oldPoint.getIconName()))
               )
                return oldPoint;
        }
        return retPoint;
    }

    /**
    * Delete all the points in the route.
    */
    private void deleteAllPoints()
    {
        // my_points_loaded is cleared as well. The next needPointData therefore reloads from
        // storage, unless the file is flagged missing or my_poiid is 0.
        if(my_route != null)
            my_route.removeAllElements();
        my_points_loaded = false;
        mStats.resetCachedStats();
    }

    /**
     * Create a new point with a unique name for the route.
     *
     * @param where
     *            Map location to place the point, in the map's coordinate
     *            system.
     *
     */
    private VRUserMarkerPoint createPointUniqueName(VRIntegerPoint where, short coord_type)
    {
        // Creates the point but does not add it; callers pass it to addRoutePoint, which also
        // assigns its POI id.
        VRUserMarkerPoint new_point = new VRUserMarkerPoint(where);
        needPointData();
        // The search starts at one past the current count. With 3 points it tries WP0004, then
        // WP0005 if that name is taken, and so on.
        int i = my_route.size() + 1;
        boolean clash;
        while(true)
        {
            // Digits are at least four wide with no grouping: 7 gives "0007" and 12345 gives
            // "12345".
            NumberFormat nf = DecimalFormat.getInstance();
            nf.setMaximumFractionDigits(0);
            nf.setMinimumIntegerDigits(4);
            nf.setGroupingUsed(false);
            String number = nf.format(i);
            String name = "WP" + number;
            clash = false;
            // Linear scan over every existing name for each candidate number.
            for(int j = 0; j < my_route.size(); j++) {
              String route_point_name = my_route.elementAt(j).getName();
              if(route_point_name != null && route_point_name.equals(name)) {
                clash = true;
                break;
              }
            }
            if(clash)
            {
                i++;
            }
            else
            {
                new_point.setName(name);
                new_point.setRoute(this);
                new_point.setCreateTime();
                // The new point records which grid coordinate system its position uses, so later
                // loads can compare it with the map country.
                new_point.setGridPositionCoordType(coord_type);
                break;
            }
        }
        return new_point;
    }

    @Override
    public int getNextInteresting(int searchFrom)
    {
        long time1, time2;

        time1 = System.currentTimeMillis();
        // Delegates to the cached lookup, which rebuilds itself on demand.
        int next_important_wp = mInterestingWpFinder.getNextInteresting(searchFrom);
        time2 = System.currentTimeMillis();
        return next_important_wp;
    }

    @Override
    public int getPreviousInteresting(int backtrackFrom)
    {
        return mInterestingWpFinder.getPreviousInteresting(backtrackFrom);
    }

    @Override
    public boolean isInteresting(int wpIndex)
    {
        return mInterestingWpFinder.isInteresting(wpIndex);
    }

    /**
     * Any waypoint edit may change which points count as interesting, so the lookup is emptied and
     * rebuilt on the next query.
     */
    protected void onWaypointChanged(VRUserMarkerPoint changedWp) {
        mInterestingWpFinder.clear();
    }

    private void discardPointData()
    {
        // deleteAllPoints already resets the stats; this also leaves the vector empty and marked
        // as not loaded.
        deleteAllPoints();
        mStats.resetCachedStats();
    }

    private synchronized void loadPointData(boolean reloading)
    {
        // Returns at once for a nested call made while a load is running; see mIsLoadingPointData.
        if(mIsLoadingPointData) {
            return;
        }
        mIsLoadingPointData = true;
        discardPointData();
        VRObjectPersistenceController persist = VRObjectPersistenceController.getObjectPersistenceController();
        // Without a controller, my_route stays as the emptied vector. With one, it is replaced
        // outright and may become null.
        if(persist != null)
            my_route = persist.loadRouteWayPointData(this);

        // The flag is still set here, so the needPointData inside recalcBounds does not start a
        // second load.
        recalcBounds();

        // Recomputes the lowest POI id. For stored ids -1, -4 and -2 it ends at -4, so the next
        // new point gets -5.
        my_max_poiid = 0;
        for(int i = 0; my_route != null && i < my_route.size(); i++)
            if(my_route.elementAt(i).getPOIID() < my_max_poiid)
                my_max_poiid = my_route.elementAt(i).getPOIID();
        my_points_loaded = (my_route != null);
        // The freshly loaded points match storage, so they are not dirty.
        my_runtime_flags &= ~ROUTE_POINTS_NEED_RESAVE;

        if(my_points_loaded) {
            if(my_route.size() > 0) {
                // The route adopts the first point's coordinate type. loadPointDataIfNeccessary
                // then sees the data as current for that country.
                setGridPositionCoordType(my_route.firstElement().getGridPositionCoordType());
            }
        } else
            my_runtime_flags |= ROUTE_FILE_MISSING;

        mIsLoadingPointData = false;
        mStats.resetCachedStats();
    }

    public synchronized void savePointData(boolean discardAfter)
    {
        // Nothing is written when the backing file could not be loaded.
        if((my_runtime_flags & ROUTE_FILE_MISSING) != 0)
            return;

        // Only a loaded vector is saved, so an empty, unloaded vector never overwrites the stored
        // points.
        if(isPointDataLoaded()) {
            if(VRObjectPersistenceController.getObjectPersistenceController().saveRouteWaypoints(this, my_route)) {
                my_runtime_flags = (byte) (my_runtime_flags & ~ROUTE_POINTS_NEED_RESAVE);
                // On success the dirty bit is cleared and FLAG_POINT_DATA_SAVED is set in the
                // persistent flags.
                my_flags |= FLAG_POINT_DATA_SAVED;
            }
        }
    }

    public boolean getPointsNeedResave()
    {
        // True after any change recorded through setPointsNeedResave that has not yet been saved
        // or reloaded.
        return ((my_runtime_flags & ROUTE_POINTS_NEED_RESAVE) != 0);
    }

    private boolean isPointDataLoaded()
    {
        return my_points_loaded;
    }

    /**
     * Sets the colour to display the route in.
     *
     * @param newColour
     *            The colour the route should be drawn in.
     */
    public void setColor(VRColor newColour) {
        my_colour = newColour;
    }

    public void addExistingPoint(VRUserMarkerPoint point) {
        // Goes through addRoutePoint, so the point is relinked to this route and given a fresh
        // negative POI id in place of its old one.
        addRoutePoint(point);
        mStats.resetCachedStats();
    }

    @Override
    public String getDescription() {
        // Loaded lazily from storage on first use. If the loader yields null, the next call asks
        // again.
        if(my_description == null)
            my_description = VRObjectPersistenceController.getObjectPersistenceController().loadRouteDescription(this);
        return my_description;
    }

    @Override
    public void setDescription(String description) {
        my_description = description;
        // The description is saved with the points, so changing it marks them dirty.
        setPointsNeedResave();
    }

    /**
     * Get the URL attached to the route. This URL will provide extra information
     * about the route.
     *
     * @return The url as a <code>String</code>.
     * @see #setLink(java.lang.String)
     */
    public String getLink() {
        return my_link;
    }

    /**
     * Sets aURL to be attached to the route. This URL can be used to display
     * extra information for the route.
     *
     * @param url
     *            The url to link to.
     * @see #getLink()
     */
    public void setLink(String url) {
        my_link = url;
    }

    /**
     * Reads the route properties from a file stream.
     *
     * @param in_file
     *            The file channel to read from.
     * @param layout_buffer
     *            The buffer used for reading.
     * @param version
     *            The version of the file being read.
     * @param expect_version
     *            Passed on to the base class.
     */
    @Override
    public synchronized void readFromFile(FileChannel in_file, ByteBuffer layout_buffer,
            int version, boolean expect_version) throws java.io.IOException {
        // The base class reads the common fields first; the route fields below must be read in
        // exactly this order.
        super.readFromFile(in_file, layout_buffer, version, expect_version);
        int i, j;
        int points, points_in_route;
        VRAppFolder rootdir = VRAppFolderManager.getMainOverlay();
        // Without a main overlay folder, reading stops after the base class fields.
        if (rootdir == null) return;
        my_points_loaded = false;

        my_colour = new VRColor(VRVrcFileUtils.readInt(in_file, layout_buffer));
        my_flags = VRVrcFileUtils.readByte(in_file, layout_buffer);
        // Clears both runtime flags so a reread route starts clean; the points are not loaded yet
        // at this stage.
        my_runtime_flags &= ~(ROUTE_POINTS_NEED_RESAVE | ROUTE_FILE_MISSING); // Clear route file missing and route points need resave dirty.

        // Before version 26 the description was stored inline in this file.
        if (version < 26) {
            my_description = VRVrcFileUtils.readString(in_file, layout_buffer);
        }
        if (version < 21) {
            setDescription(VRVrcFileUtils.readString(in_file, layout_buffer));
        }

        // Each readStringPlusExtraShort result is a two-element array of [String, Short]; a null
        // slot falls back to the default.
        Object[] temp_pair = VRVrcFileUtils.readStringPlusExtraShort(in_file, layout_buffer);
        my_link = temp_pair[0] == null ? null : (String) temp_pair[0];
        my_arrival_alarm_distance = temp_pair[1] == null ? -1 : (Short) temp_pair[1];

        // From version 26 on, the points live in a separate file named here, followed by the
        // drawing properties, route id, icon and modification time.
        if(version >= 26) {
            temp_pair = VRVrcFileUtils.readStringPlusExtraShort(in_file, layout_buffer);
            // File names from drive-letter paths are moved under the main overlay folder
            my_filename = temp_pair[0] == null ? null : (String) temp_pair[0];
            // A drive-letter path is rebased from its first "route" segment. For example,
            // "e:\data\routes\r1.vrc" becomes the overlay folder path plus "routes/r1.vrc".
            if(my_filename != null
                    && (my_filename.toLowerCase().startsWith("e:\\") || my_filename.toLowerCase().startsWith("f:\\"))) {
                String filename_from_viewranger = my_filename.substring(my_filename.toLowerCase().indexOf("route"));
                my_filename = rootdir.getPath() + File.separator + filename_from_viewranger;
                my_filename = my_filename.replace('\\', '/');
            }
            // When the named file is absent, the path after the "viewranger" segment is kept and
            // joined to the overlay folder. The lowercased absolute path is used for this, so the
            // rebuilt name is lowercase.
            if (my_filename != null) {
                File filecheck = new File(my_filename);
                if(!filecheck.exists()) {
                    String absoluteName = filecheck.getAbsolutePath().toLowerCase();
                    if(absoluteName.contains("viewranger")) {
                        String filename_from_viewranger = absoluteName.substring(absoluteName.indexOf("viewranger") + "viewranger".length());
                        my_filename = rootdir.getPath() + File.separator + filename_from_viewranger;
                    }
                }
            } else {
                VRDebug.logWarning(15,
                        my_name + " has null file name.");
            }

            // A stored -1 is treated the same as no properties: width 0 and no flags.
            my_drawing_properties = temp_pair[1] == null ? 0 : (Short) temp_pair[1];
            if(my_drawing_properties == -1) my_drawing_properties = 0;
            // Having a points file name means the points were already persisted separately.
            if(my_filename != null) {
                my_flags |= FLAG_POINT_DATA_SAVED;
            }

            my_route_id = VRVrcFileUtils.readShortString(in_file, layout_buffer);
            Object[] iconData = VRVrcFileUtils.readShortStringPlusTime(in_file, layout_buffer);
            // An empty icon name is stored as null so that the default icon applies.
            my_icon_name = (iconData[0] == null || ((String) iconData[0]).length() <= 0) ? null
                    : (String) iconData[0];
            // A missing timestamp falls back to the current time.
            my_last_modified_time = iconData[1] == null ? System.currentTimeMillis()
                    : (Long) iconData[1];
        }

        // Holds every point stored in the file. The route order is built afterwards from the index
        // list that follows.
        Vector<VRUserMarkerPoint> points_in_file = new Vector<>();

        // Load up all the points in the whole route from the .vrc file. points is the number of points in the route:
        if(version < 26) {
            points = VRVrcFileUtils.readInt(in_file, layout_buffer);
            if (points > 0) {
                boolean found_fresh_poiid = false;
                for (i = 0; i < points; i++)
                {
                    VRUserMarkerPoint new_point = new VRUserMarkerPoint();
                    // Each stored point is laid out as bounds, an ignored int, then the point's
                    // own fields.
                    new_point.readBoundsFromFile(in_file, layout_buffer, version);
                    // Skip the stored file position
                    VRVrcFileUtils.readInt(in_file, layout_buffer);

                    new_point.readFromFile(in_file, layout_buffer, version, false);
                    new_point.setRoute(this); // Link the new point to us.
                    // Tracks the lowest id read. Points with id 0 are collected so they can be
                    // given ids once the lowest is known.
                    if (new_point.getActualPoiId() < my_max_poiid)
                        my_max_poiid = new_point.getActualPoiId();
                    else if(new_point.getActualPoiId() == 0)
                        found_fresh_poiid = true;

                    points_in_file.add(i, new_point);
                }
                // Fresh ids are taken below the lowest id read. For ids -1, 0 and -2, the point
                // with 0 becomes -3, so it cannot clash with any stored id.
                if(found_fresh_poiid) {
                    // Give points without a poiid a new one.
                    for (i = 0; i < points; i++) {
                        if(points_in_file.elementAt(i).getActualPoiId() == 0)
                            points_in_file.elementAt(i).setPOIID(--my_max_poiid);
                    }
                }
            }

            // Now points_in_file is a vector of all the possible points for this route.
            points_in_route = VRVrcFileUtils.readInt(in_file, layout_buffer);

            if (points_in_route > 0) {
                for (j = 0; j < points_in_route; j++) {
                    int pindex = VRVrcFileUtils.readInt(in_file, layout_buffer);
                    // Indexes outside 0 to points-1 are skipped.
                    if(pindex >= 0 && pindex < points) {
                        // Overwrites slot j if it already exists, or appends when the vector is
                        // exactly j long; any other gap leaves that entry out.
                        if (my_route.size() > 0 && j < my_route.size())
                            my_route.setElementAt(points_in_file.elementAt(pindex), j);
                        else if (my_route.size() == j)
                            my_route.add(points_in_file.elementAt(pindex));
                    }
                }
            }
            // The inline points are now in memory and flagged dirty, so savePointData has them to
            // write.
            my_points_loaded = true;
            setPointsNeedResave();
        }
        mStats.resetCachedStats();
    }

    /**
     * Replaces every drawing bit at once, width and flags included.
     */
    public void setDrawingProperties(short new_props) {
        my_drawing_properties = new_props;
    }

    public short getDrawingProperties() {
        return my_drawing_properties;
    }

    @Override
    public synchronized int count()
    {
        // Loads the points if needed, so the call can block on storage.
        needPointData();
        return my_route == null ? 0 : my_route.size();
    }

    public Observable<Integer> countAsync() {
        // Emits a single count and completes; count() runs on the disk scheduler.
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                subscriber.onNext(count());
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    @Override
    public synchronized VRUserMarkerPoint getWaypoint(int index)
    {
        needPointData();
        VRUserMarkerPoint result = null;
        try {
            if(my_route != null) {
                // An index outside the range returns null rather than throwing.
                if(index >= 0 && index < my_route.size())
                    result = my_route.elementAt(index);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return result;
    }

    public Observable<VRUserMarkerPoint> getWaypointAsync(final int index) {
        // Emits the waypoint, or null, once on the disk scheduler.
        return Observable.create(new Observable.OnSubscribe<VRUserMarkerPoint>() {
            @Override
            public void call(Subscriber<? super VRUserMarkerPoint> subscriber) {
                subscriber.onNext(getWaypoint(index));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    // Unlike getWaypoint(count() - 1), this does not load the point data.
    public synchronized VRUserMarkerPoint getLastPointBlocking()
    {
        // May return a point from a vector that is stale for the current country, or null when
        // nothing has been loaded.
        if(my_route == null)
            return null;
        if(my_route.size() == 0)
            return null;
        return my_route.elementAt(my_route.size() - 1);
    }

    public Observable<VRUserMarkerPoint> getLastPoint() {
        // Emits the last point, or null, once on the disk scheduler.
        return Observable.create(new Observable.OnSubscribe<VRUserMarkerPoint>() {
            @Override
            public void call(Subscriber<? super VRUserMarkerPoint> subscriber) {
                subscriber.onNext(getLastPointBlocking());
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    public synchronized void recalcBounds()
    {
        // An empty route leaves m_position unchanged; the first point resets it and later points
        // widen it.
        needPointData();
        if(my_route == null)
            return;
        for(int i = 0; i < my_route.size(); i++)
        {
            if(i == 0)
            {
                VRIntegerPoint newpointBounds = my_route.elementAt(i).getCenterPoint();
                m_position.setRect(newpointBounds.x, newpointBounds.y, newpointBounds.x, newpointBounds.y);
            }
            else
            {
                m_position.expandToContain(my_route.elementAt(i).getCenterPoint());
            }
        }
    }

    public synchronized VRUserMarkerPoint userAddPointToRoute(VRIntegerPoint map_point, boolean test_last,
            short coordType, boolean useDefaultIcon) {
        VRUserMarkerPoint point;
        int i;
        // Builds the route from map taps. A tap on a point placed earlier reuses that point
        // instead of creating a duplicate.
        if(test_last) // i.e. allow data-entry on the route as long as you don't place the same point twice in a row:
        {
            needPointData();
            if(my_route == null)
                return null;
            if(my_route.size() >= 2) {
                // Checks every point except the last two. With [A,B,C] and a tap on A, the loop
                // appends C to give [A,B,C,C], then writes A into slot 2 to give [A,B,A,C], and
                // returns C.
                for(i = 0; i < my_route.size() - 2; i++) {
                    if(my_route.elementAt(i).getCenterPoint().equals(map_point)) {
                        // You're back where you were 2 points ago!
                        point = my_route.lastElement();
                        my_route.add(point);
                        my_route.setElementAt(my_route.elementAt(i), my_route.size() - 2);
                        return point;
                    }
                }
                // A tap on the second-to-last point adds nothing and returns null.
                if(my_route.elementAt(my_route.size() - 2).getCenterPoint().equals(map_point))
                    return null;
            }
        } else {
            needPointData();
            if(my_route == null)
                return null;
            if(my_route.size() >= 1) {
                int last_point = my_route.size() - 1;
                // Every point except the last is checked. With [A,B,C] and a tap on B, the same B
                // object is appended, giving [A,B,C,B].
                for(i = 0; i < last_point; i++)
                    if(my_route.elementAt(i).getCenterPoint().equals(map_point)) // clashed with previous point
                    {
                        if(i != last_point)
                            my_route.add(my_route.elementAt(i));
                        return my_route.elementAt(i);
                    }

            }
        }
        // No earlier point matched, so a new point with a unique WPnnnn name is created and
        // appended.
        point = createPointUniqueName(map_point, coordType);
        if(point != null) {
            if(useDefaultIcon)
                point.setIconName(UserSettings.getInstance().getDefaultWaypointIcon());
            addRoutePoint(point);
        }
        // The stats are reset on every exit through here, even when nothing new was created.
        mStats.resetCachedStats();
        return point;
    }

    /** Delete <point> from this route. If it been achieved then make sure the navigator keeps track of the right points. */
    public synchronized boolean dropPoint(VRUserMarkerPoint point)
    {
        // The navigator is only adjusted when it is navigating this very route.
        INavigator currentNavigator = NavigatorController.getInstance().getCurrentNavigator();
        VRRouteNavigator navigator = null;
        if(currentNavigator instanceof VRRouteNavigator) {
            if(currentNavigator.getNavigationObject() == this) {
                navigator = (VRRouteNavigator) currentNavigator;
            }
        }
        needPointData();
        if(my_route == null)
            return false;

        // -1 when no navigator is involved, so no removed point counts as achieved.
        int recentAchievedIndex = -1;
        if(navigator != null) {
            recentAchievedIndex = navigator.getRecentAchievedIndex();
        }
        int achievedPointRemovalCount = 0;

        boolean ret = false;
        int i = 0;
        // Removes every occurrence of the point, since the same object can appear several times.
        while(i < my_route.size()) {
            VRUserMarkerPoint unchecked_point = my_route.elementAt(i);
            if(unchecked_point == point) {
                if(i <= recentAchievedIndex) {
                    achievedPointRemovalCount++;
                }
                my_route.removeElementAt(i);

                // Removing a point can leave the same object twice in a row. For [A,B,A,C] with B
                // dropped, the route becomes [A,A,C], then [A,C], and i steps back so scanning
                // resumes correctly.
                if(i > 0 && i < my_route.size()) {
                    if(my_route.elementAt(i - 1) == my_route.elementAt(i)) {
                        // Avoid duplicate points in a row in the route. If you create one here, delete it.
                        if(i < recentAchievedIndex) {
                            achievedPointRemovalCount++;
                        }

                        my_route.removeElementAt(i - 1);
                        i--;
                    }
                }
                ret = true;
                continue;
            }
            i++;
        }

        // Tells the navigator how many already-achieved positions disappeared, so its progress
        // index stays aligned.
        if((achievedPointRemovalCount > 0) && (navigator != null)) {
            navigator.routePointRemoved(navigator.getRecentAchievedIndex(), achievedPointRemovalCount);
        }
        // Unlinks the point even when it was not found in this route.
        if(point != null)
            point.setRoute(null);
        setPointsNeedResave();
        mStats.resetCachedStats();
        return ret;
    }

    public synchronized int getIndex(VRUserMarkerPoint point)
    {
        // Returns the first position whose point is equal to the one given, or -1.
        needPointData();
        if(my_route == null)
            return -1;
        return my_route.indexOf(point);
    }

    // The names the navigator, its bars and the detail views call count(), getWaypoint(),
    // getIndex(), the interesting-waypoint search and getServerId() by.
    public int getNumberRoutePointsBlocking() { return count(); }

    /**
     * Aliases kept for callers that use the older routePoint names.
     */
    public int getNumberRoutePoints() { return count(); }

    public VRUserMarkerPoint getRoutePointBlocking(int index) { return getWaypoint(index); }

    public VRUserMarkerPoint getRoutePoint(int index) { return getWaypoint(index); }

    /**
     * Anything that is not a VRUserMarkerPoint gives -1 without loading the points.
     */
    public int getIndexOfRoutePoint(VRBaseObject point) { return point instanceof VRUserMarkerPoint ? getIndex((VRUserMarkerPoint) point) : -1; }

    public int getNextInterestingTarget(int searchFrom) { return getNextInteresting(searchFrom); }

    public int getPreviousInterestingTarget(int backtrackFrom) { return getPreviousInteresting(backtrackFrom); }

    public String getRouteId() { return getServerId(); }

    public int findPointInRoute(VRUserMarkerPoint point) { return getIndex(point); }

    /**
     * Looks up by POI id; the first position holding that id is returned, or -1.
     */
    public synchronized int findPointInRoute(int poi_id_to_find)
    {
        needPointData();
        if(my_route == null)
            return -1;
        for(int j = 0; j < my_route.size(); j++) {
            VRUserMarkerPoint p = my_route.elementAt(j);
            if(p.getPOIID() == poi_id_to_find)
                return j;
        }
        return -1;
    }

    public synchronized VRUserMarkerPoint insertPointAfter(int afterIndex, boolean useDefaultIcon) {
        needPointData();
        // afterIndex may run from -1 to size-1. An empty route returns null because there is no
        // position to copy.
        if(my_route == null || afterIndex < -1 || afterIndex >= my_route.size())
            return null;
        if(my_route.size() == 0)
            return null;
        VRIntegerPoint newpos = new VRIntegerPoint();
        // -1 places the point on the first point and inserts it at index 0; the last index places
        // it on the last point.
        if(afterIndex == -1)
            newpos.set(my_route.firstElement().getCenterPoint());
        else if(afterIndex == my_route.size() - 1)
            newpos.set(my_route.elementAt(my_route.size() - 1).getCenterPoint());
        else {
            // A middle insert goes halfway to the next point. (0,0) and (10,5) give (5, 2.5),
            // which the int cast truncates to (5, 2).
            VRDoublePoint newpos_double = my_route.elementAt(afterIndex).getCenterPoint()
                    .asDoublePoint();
            newpos_double.interpolate(my_route.elementAt(afterIndex + 1).getCenterPoint()
                    .asDoublePoint(), 0.5);
            newpos.set((int) newpos_double.x, (int) newpos_double.y);
        }
        // The coordinate type comes from the current map country.
        VRUserMarkerPoint point = createPointUniqueName(newpos, MapSettings.getInstance().getCountry());
        if(useDefaultIcon)
            point.setIconName(UserSettings.getInstance().getDefaultWaypointIcon());
        if(point != null) {
            // Index afterIndex + 1 places the point directly after the chosen one.
            addRoutePoint(point, afterIndex + 1);
            recalcBounds();
            mStats.resetCachedStats();
        }
        return point;
    }

    public synchronized boolean reverse() {
        needPointData();
        if(my_route != null) {
            // Reverses the vector in place and resets the stats; the result is true whether or not
            // any points exist.
            Collections.reverse(my_route);
            mStats.resetCachedStats();
        }
        return true;
    }

    @Override
    public synchronized Object[] distanceSqdFrom(VRIntegerPoint position, double maxdistanceSqd)
    {
    	needPointData();
        // Slot 0 holds the squared distance as a Double, or -1 when nothing could be measured.
        // Slot 1 holds the nearest point, or null.
        Object[] best = new Object[2];
        best[0] = new Double(-1);
        best[1] = null;
        if(my_route == null || my_route.size() == 0)
            return best;

        VRBaseObject best_point = null;
        double best_dist_sqd = -1.0;

        // Look through all the points for the nearest one within range
        for(int i = 0; i < my_route.size(); i++)
        {
            double p_dist_sqd = my_route.elementAt(i).getCenterPoint().distanceSqd(position);

            // Picks the nearest point strictly closer than maxdistanceSqd.
            if(p_dist_sqd < maxdistanceSqd && (best_point == null || p_dist_sqd < best_dist_sqd))
            {
                best_point = my_route.elementAt(i);
                best_dist_sqd = p_dist_sqd;
            }
        }
        // If no point is in range, the smallest squared distance to any segment is reported, but
        // slot 1 stays null. Negative results from distanceSqdToLine are ignored.
        if(best_point == null && my_route.size() > 1)
        {
            // No point in range: find the nearest distance to the route's segments
            for(int i = 0; i < my_route.size() - 1; i++)
            {
                double p_dist_sqd = VRIntegerPoint.distanceSqdToLine(my_route.elementAt(i)
                        .getCenterPoint(), my_route.elementAt(i + 1).getCenterPoint(), position);
                if(p_dist_sqd >= 0 && (best_dist_sqd < 0.0 || p_dist_sqd < best_dist_sqd))
                    best_dist_sqd = p_dist_sqd;
            }
        }
        best[0] = new Double(best_dist_sqd);
        best[1] = best_point;
        return best;
    }

    /**
     * Called when a map MO is deleted by user action. Any special files linked to the object can be disposed of here.
     */
    public void deletedByUser() {
        // Removes the separate points file when the user deletes the route.
        if(my_filename != null)
            new File(my_filename).delete();
    }

    @Override
    public String getIconName()
    {
        return my_icon_name;
    }

    @Override
    public void setIconName(String new_icon_name)
    {
        // An empty name or a match with the string-table entry clears the icon to null; any other
        // name is kept as given.
        if(new_icon_name != null && (new_icon_name.length() == 0 || new_icon_name.equals(VRStringTable.getString(16))))
            my_icon_name = null;
        else
            my_icon_name = new_icon_name;
    }

    public boolean needPointData() {
        // Returns true when a load was due and has been run.
        return loadPointDataIfNeccessary(true);
    }

    /**
     * Loads point data if it is needed. */
    public boolean loadPointDataIfNeccessary(boolean now) {
         // No load is needed when the points are already loaded for the current country's
         // coordinate type, the file is flagged missing, or my_poiid is 0. A change of map country
         // therefore triggers a reload.
         if((isPointDataLoaded() && getGridPositionCoordType() == MapSettings.getInstance().getCountry())|| getPointsFileMissing() || my_poiid == 0)
             return false;
         // With now false, the method only reports whether a load is due.
         if (now)
            loadPointData(true);
         return true;
     }

    @Override
    public void convertCoordinatesIfNecessary(short newType) {
        // Only routes whose points are already in memory are reloaded for the new coordinate type.
        if(isPointDataLoaded())
            loadPointDataIfNeccessary(true);
        super.convertCoordinatesIfNecessary(newType);
    }

    public void setPointsNeedResave()
    {
        my_runtime_flags |= ROUTE_POINTS_NEED_RESAVE;
        // A point edit can change which waypoints count as interesting, so the lookup is emptied
        // too.
        mInterestingWpFinder.clear();
    }

    @Override
    public synchronized void saveToGPX(BufferedWriter output, boolean attachExtensions) throws IOException {
        // Only routes reporting type value 8 are exported.
        if(getTypeValue() == 8)
            VRGPXConvertor.saveRouteToGPX(output, this, attachExtensions);
    }

    public boolean getPointsFileMissing()
    {
        return ((my_runtime_flags & ROUTE_FILE_MISSING) != 0);
    }

    public void setRouteId(String id) {
        my_route_id = id;
    }

    @Override
    public String getServerId()
    {
        return my_route_id;
    }

    @Override
    public void setHidden(boolean hidden) {
        super.setHidden(hidden);
    }

    public synchronized Vector<VRUserMarkerPoint> getRouteArrayBlocking() {
        needPointData();
        // Returns the live vector itself, so changes through it bypass the dirty flag and stats
        // reset.
        return my_route;
    }

    public Observable<Vector<VRUserMarkerPoint>> getRouteArray() {
        // Unlike the other async wrappers, this one runs on the database scheduler.
        return Observable.create(new Observable.OnSubscribe<Vector<VRUserMarkerPoint>>() {
            @Override
            public void call(Subscriber<? super Vector<VRUserMarkerPoint>> subscriber) {
                subscriber.onNext(getRouteArrayBlocking());
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    @Override
    public int getArrivalAlarmDistance() {
        return my_arrival_alarm_distance;
    }

    @Override
    public void setArrivalAlarmDistance(int newArrivalAlarmDistance) {
        // Narrowed to a short, so values above 32767 wrap around.
        my_arrival_alarm_distance = (short)newArrivalAlarmDistance;
    }

    public void setLineStyle(boolean dotted, boolean dashed)
    {
        // Both style bits are cleared first, so the call fully replaces the style. Either, both or
        // neither may end up set, and own-style use is switched on.
        my_drawing_properties &= ~(LINE_STYLE_DOTTED | LINE_STYLE_DASHED);
        if(dotted)
            my_drawing_properties |= LINE_STYLE_DOTTED;
        if(dashed)
            my_drawing_properties |= LINE_STYLE_DASHED;
        setUseOwnLineStyle(true);
    }

    public boolean getLineStyleDotted()
    {
        return((my_drawing_properties & LINE_STYLE_DOTTED) != 0);
    }

    public boolean getLineStyleDashed()
    {
        return((my_drawing_properties & LINE_STYLE_DASHED) != 0);
    }

    /** Sets whether this route uses its own line style. */
    public void setUseOwnLineStyle(boolean b)
    {
        if(b)
            my_drawing_properties |= USE_OWN_LINE_STYLE;
        else
            my_drawing_properties &= ~USE_OWN_LINE_STYLE;
    }

    /** Whether this route uses its own line style. */
    public boolean getUseOwnLineStyle()
    {
        return ((my_drawing_properties & USE_OWN_LINE_STYLE) != 0);
    }

    public void setOpacity(byte alpha)
    {
        my_colour.setAlpha(alpha);
    }

    public void setUseOwnOpacity(boolean b)
    {
        if(b)
            my_drawing_properties |= USE_OWN_OPACITY;
        else
            my_drawing_properties &= ~USE_OWN_OPACITY;
    }

    public boolean getUseOwnOpacity()
    {
        return ((my_drawing_properties & USE_OWN_OPACITY) != 0);
    }

    public void setLineWidth(byte width)
    {
        // Replaces only the low byte. Width 5 turns 0x1103 into 0x1105 and leaves the flag bits
        // alone.
        my_drawing_properties &= ~0xff;
        my_drawing_properties |= width;
    }

    public byte getLineWidth()
    {
        // Reads back the low byte as stored.
        return (byte)(my_drawing_properties & 0xff);
    }

    public void setUseOwnLineWidth(boolean b)
    {
        if(b)
            my_drawing_properties |= USE_OWN_LINE_WIDTH;
        else
            my_drawing_properties &= ~USE_OWN_LINE_WIDTH;
    }

    public boolean getUseOwnLineWidth()
    {
        return ((my_drawing_properties & USE_OWN_LINE_WIDTH) != 0);
    }

    public void setHideArrows(boolean b)
    {
        if(b)
            my_drawing_properties |= HIDE_ARROWS;
        else
            my_drawing_properties &= ~HIDE_ARROWS;
    }

    public boolean getHideArrows()
    {
        return ((my_drawing_properties & HIDE_ARROWS) != 0);
    }

    @Override
    public int getTypeValue() {
        return 8;
    }

    public VRColor getColor() {
        return my_colour;
    }

    @Override
    public void drawInto(VRObjectDrawer drawer, VRMapViewState state, VRRectangle map_window,
            VRBaseObject followme) {
        // All drawing is done by the drawer; the route only hands itself over.
        drawer.drawRoute(this, state, map_window, followme);
    }

    @Override
    public int compareTo(VRBaseObject o) {
        // Ties from the base ordering are broken by the first waypoint's create time, and only
        // when both routes have their points loaded.
        int order = super.compareTo(o);
        if(order == 0) {
            VRRoute other_route = (VRRoute) o;
            if(this.my_points_loaded && other_route.my_points_loaded) {
                order = 0;
                try {
                    // An empty route makes getWaypoint(0) return null. The resulting
                    // NullPointerException is caught, and the order stays 0.
                    order = (int) (getWaypoint(0)
                            .getCreateTime() - other_route.getWaypoint(0).getCreateTime());
                } catch(NullPointerException e) {
                }
            }
            // If still tied, the ordering falls back to the server route ids when both are
            // present.
            if(order == 0 && my_route_id != null && other_route.getServerId() != null)
                order = my_route_id.compareTo(other_route.getServerId());
        }
        return order;
    }

    public void addDescription(String s) {
        // Appends to the in-memory description without loading the stored one first.
        if (my_description == null) {
            my_description = s;
        } else {
            my_description += s;
        }
    }

    public synchronized void replaceAllPoints(Vector<VRUserMarkerPoint> newPoints) {
        deleteAllPoints();
        // Marked loaded before the rebuild, so the needPointData calls inside findMatchingPoint
        // and addRoutePoint do not reload the old points. That holds while the coordinate type
        // matches the current country.
        my_points_loaded = true;
        if(newPoints != null) {
            for(int i = 0; i < newPoints.size(); i++) {
                // Matching runs against the vector being rebuilt. If a later entry equals an
                // earlier one in all five fields, the earlier object is added again, so [A, A']
                // becomes [A, A].
                VRUserMarkerPoint foundPoint = findMatchingPoint(newPoints.elementAt(i));
                if(foundPoint == null) {
                    // Either way the added point gets a fresh POI id through addRoutePoint.
                    addExistingPoint(newPoints.elementAt(i));
                } else {
                    addRoutePoint(foundPoint);
                }
            }
        }
        mStats.resetCachedStats();
        my_points_loaded = true;
    }

    public Vector<VRTagField> getWaypointTagsBlocking() {
        Vector<VRTagField> tagsDataSource = new Vector<>();
        // Collects tags from every waypoint's description; count() loads the points if needed.
        for (int i = 0; i < count(); i++)
            WeirdMLUtils.addTagField(this.getWaypoint(i).getDescription(), 3, tagsDataSource);
        return tagsDataSource;
    }

    public Observable<Vector<VRTagField>> getWaypointTags() {
        return Observable.create(new Observable.OnSubscribe<Vector<VRTagField>>() {
            @Override
            public void call(Subscriber<? super Vector<VRTagField>> subscriber) {
                subscriber.onNext(getWaypointTagsBlocking());
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    public Vector<VRTagField> getTags() {
        Vector<VRTagField> tagsList = new Vector<>();
        // Route description tags come first, followed by the waypoint tags.
        tagsList.addAll(getDescriptionTags());
        tagsList.addAll(getWaypointTagsBlocking());
        return tagsList;
    }

    public Vector<VRTagField> getDownloadableTags() {
        Vector<VRTagField> downloadableTags = new Vector<>();
        // Keeps only the tags that report themselves as downloadable.
        for(VRTagField tags : getTags()) {
            if(tags.isDownloable())
                downloadableTags.add(tags);
        }
        return downloadableTags;
    }

    /**
     * Clears the route file missing and points need resave run time flags.
     */
    public void initialiseRuntimeFlags() {
        // Used so that a route starts with neither the missing-file nor the dirty state set.
        my_runtime_flags &= ~(ROUTE_FILE_MISSING | ROUTE_POINTS_NEED_RESAVE);
    }

    public void setPointDataLoaded() {
        // Marks the points as present without loading them; needPointData then trusts the current
        // vector.
        my_points_loaded = true;
    }

    // Goes through all the points and tells them to clear their original position.
    public synchronized void clearPositionOriginalInAllPoints()
    {
    	// Iterates over a copy so the points' changes do not disturb the live vector. A null
    	// vector makes addAll throw; that is caught, and the loop sees no points.
    	Vector<VRUserMarkerPoint> checkedCloneArray = new Vector<>();
    	try {
    		checkedCloneArray.addAll(my_route);
    	} catch(Exception oopsy) {
    	}
    	Iterator<VRUserMarkerPoint> iterator = checkedCloneArray.iterator();

    	while(iterator.hasNext()) {
    		VRUserMarkerPoint routePoint = iterator.next();
    	    routePoint.clearPositionOriginal();
    	}
    }

    @Override
    public boolean isPublic()
    {
        // An explicit setting wins. Otherwise a route is public only when it has an id that does
        // not contain "PRIVATE".
        if(mIsPublic != null)
            return mIsPublic;

        if(my_route_id == null)
            return false;

        return !my_route_id.contains("PRIVATE");
    }

    public Boolean isPublicRaw() {
        return mIsPublic;
    }

    public void setPublic(boolean b)
    {
        mIsPublic = b;
    }

    @Override
    public String getBaseObjectId() {
        // Built from this route's own POI id.
        return getBaseObjectIdFromPoiId(getPOIID());
    }

    public static String getBaseObjectIdFromPoiId(int poiId) {
        // POI id 0 has no base object id; any other id gives, for example, -7 to "route--7".
        if(poiId == 0)
            return null;
        return "route-" + poiId;
    }

    public static boolean isOfTypeByBaseObjectId(String baseObjectId) {
        return baseObjectId.startsWith("route-");
    }

    public static int getPoiIdFromBaseObjectId(String baseObjectId) {
        // Ids without the prefix return 0. "route--7" parses back to -7, while a non-numeric tail
        // makes parseInt throw NumberFormatException.
        if(!isOfTypeByBaseObjectId(baseObjectId))
            return 0;
        return Integer.parseInt(baseObjectId.substring("route-".length()));
    }

    public VRRouteStats getStats() {
        return mStats;
    }

    public void clearStats() {
        mStats.resetCachedStats();
    }

    // Blocking shortcuts to the stats (ONLY call from background thread)
    public double getLength() { return mStats.getLengthBlocking(); }
    /**
     * These wait on the stats calculation.
     */
    public double getLengthFromStart(int index) { return mStats.getLengthFromStartBlocking(index); }
    public double getLengthToEnd(VRUserMarkerPoint from_pt) { return mStats.getLengthToEndBlocking(from_pt); }
    public double[] getStatistics() { return mStats.getStatisticsBlocking(null); }

    /** NaN for a point not on the route */
    public double getLengthFromStart(VRUserMarkerPoint to_pt)
    {
        // Locates the point by its first equal position; a point not in the route gives NaN
        // without touching the stats.
        int index = getRouteArrayBlocking().indexOf(to_pt);
        return index < 0 ? Double.NaN : mStats.getLengthFromStartBlocking(index);
    }

    /** Signed length along the route from the position (map EN of the current country) to the waypoint */
    public double getLengthFromPositionToWaypointAlongRoute(VRIntegerPoint position, VRUserMarkerPoint to_pt)
    {
        // The position is wrapped as an EN coordinate in the current country's system before being
        // measured along the route.
        return mStats.getLengthFromPositionToWaypointAlongRouteBlocking(
                new VRENCoordinate(position, MapSettings.getInstance().getCountry()), to_pt, false);
    }

    public VRRouteDifficulty getRouteDifficultyElement()
    {
        return new VRRouteDifficulty(getRouteDifficulty());
    }

    /** Metres from the last GPS position to the route's centre, -1 without a valid position */
    public double getDistanceToGPS()
    {
        VRGPSPosition pos = VRApplication.getGps().getLastGPSPosition();
        // Measured to the route's own coordinate; a missing or invalid fix gives -1.
        return pos != null && pos.isValid() ? pos.getCoordinate().distanceTo(getCoordinate()) : -1.0;
    }

    private Observable<String> getRouteImage(final boolean small) {
        // The header image is taken from the description. The small form requests 190 by 120 and
        // the large one 400 by 300; a null tag or a null route gives a null URL.
        if(my_route != null)
            return WeirdMLUtils.getHeaderImage(getDescription(), small ? 190 : 400, small ? 120 : 300)
                    .map(new Func1<VRTagField, String>() {
                        @Override
                        public String call(VRTagField tagField) {
                            return tagField != null ? tagField.getImageUrl(0,0) : null;
                        }
                    });
        return Observable.just(null);
    }

    @Override
    public Observable<RouteWaypoints> convertToMapObject() {
        // Builds the route header when subscribed. The stats length is computed synchronously
        // inside this call.
        Observable<Route> routeObservable = Observable.create(new Observable.OnSubscribe<Route>() {
            @Override
            public void call(Subscriber<? super Route> subscriber) {
                Route route = new Route();
                route.setName(getName());
                route.setCoordinate(getCoordinate());
                route.setBounds(getCoordinateBounds());
                route.setMapObjectId(getBaseObjectId());
                route.setDescription(getDescription());
                route.setModDate(getLastModifiedTime());
                route.getProperties().put("disableOffRouteAlarms", getDisableOffRouteAlarm());
                PersistedRouteStats persistedRouteStats = new PersistedRouteStats();
                persistedRouteStats.setLength(getStats().getLengthBlocking());
                route.setPersistedStats(persistedRouteStats);
                subscriber.onNext(route);
                subscriber.onCompleted();
            }
        }).flatMap(new Func1<Route, Observable<Route>>() {
            @Override
            public Observable<Route> call(final Route route) {
                if(route == null)
                    return Observable.just(null);
                return getRouteImage(true).map(new Func1<String, Route>() {
                    @Override
                    public Route call(String headerImageUrl) {
                        if(headerImageUrl != null)
                            route.setHeaderImage(headerImageUrl);
                        return route;
                    }
                });
            }
        });
        // The waypoints are fetched on the database scheduler, then converted on the cpu
        // scheduler. concatMap keeps the route order.
        Observable<List<MapObject>> waypointObservable = getRouteArray().flatMap(new Func1<Vector<VRUserMarkerPoint>, Observable<VRUserMarkerPoint>>() {
            @Override
            public Observable<VRUserMarkerPoint> call(Vector<VRUserMarkerPoint> vrUserMarkerPoints) {
                return Observable.from(vrUserMarkerPoints);
            }
        }).observeOn(VRSchedulers.cpu()).concatMap(new Func1<VRUserMarkerPoint, Observable<MapObject>>() {
            @Override
            public Observable<MapObject> call(VRUserMarkerPoint vrUserMarkerPoint) {
                return vrUserMarkerPoint.convertToMapObject();
            }
        }).toList();

        // Combines the single Route with the full waypoint list into one RouteWaypoints result.
        return Observable.zip(routeObservable, waypointObservable, new Func2<Route, List<MapObject>, RouteWaypoints>() {
            @Override
            public RouteWaypoints call(Route route, List<MapObject> waypoints) {
                RouteWaypoints routeWaypoints = new RouteWaypoints(route);
                routeWaypoints.setMapObjectsAsWaypoints(waypoints);
                return routeWaypoints;
            }
        });
    }

    @Override
    public boolean isLast(VRUserMarkerPoint userMarkerPoint) {
        // Compares the point's first equal position with count - 1.
        final int count = count();
        return getIndex(userMarkerPoint) == count - 1;
    }

    public boolean isFirst(VRUserMarkerPoint startPoint) {
        // True only when the point's first equal position is 0.
        return getIndex(startPoint) == 0;
    }

    @Override
    public double distanceToRouteSegmentBlocking(final VRCoordinate coordinate, final int searchIfPointsBefore) {
        // Delegates to the stats, which measure against the route's segments.
        return getStats().distanceToRouteSegmentBlocking(coordinate, searchIfPointsBefore);
    }

    @Override
    public double getLengthBetween(int vrUserMarkerPoint, int vrUserMarkerPoint1) {
        // The two arguments are waypoint indexes, not points.
        return getStats().getLengthBetweenBlocking(vrUserMarkerPoint, vrUserMarkerPoint1);
    }

    @Override
    public VRRoute getRoute() {
        return this;
    }

    /**
     * Caches the indexes of interesting waypoints in a sparse array, with true values. An empty
     * array is rebuilt on the next query, so a route with no interesting points rebuilds each
     * time.
     */
    public class InterestingWpFinder {
        VRSparseArray<Boolean> mInteresting = new VRSparseArray<>();

        public void clear() {
            // Emptying the array is enough to force a rebuild on the next query.
            mInteresting.clear();
            new HashMap<Integer, VRCoordinate>();
        }

        public boolean isInteresting(int whichPoint) {
            // When alarms apply to all waypoints, every index counts as interesting and the cache
            // is not consulted.
            if(UserSettings.getInstance().getOnWhichWaypointsToAlarm() == UserSettings.WHICH_WAYPOINT_TO_ALARM_ALL)
                return true;
            // The array is locked so a rebuild and a lookup cannot interleave across threads.
            synchronized (mInteresting) {
                rebuildIfNecessary();
                return (mInteresting.indexOfKey(whichPoint) >= 0);
            }
        }

        public int getNextInteresting(int goIndex)
        {
            // With all waypoints alarmed, the search index itself is the answer.
            if(UserSettings.getInstance().getOnWhichWaypointsToAlarm() == UserSettings.WHICH_WAYPOINT_TO_ALARM_ALL)
                return goIndex;

            synchronized (mInteresting) {
                rebuildIfNecessary();
                // Uses the position that nextIndexOfKey reports for goIndex and returns the key
                // found there, or -1 when there is none.
                int index = mInteresting.nextIndexOfKey(goIndex);
                return (index >= 0) ? mInteresting.keyAt(index) : -1;
            }
        }

        public int getPreviousInteresting(int goIndex)
        {
            // With all waypoints alarmed, the search index itself is the answer.
            if(UserSettings.getInstance().getOnWhichWaypointsToAlarm() == UserSettings.WHICH_WAYPOINT_TO_ALARM_ALL)
                return goIndex;

            synchronized (mInteresting) {
                rebuildIfNecessary();
                // Uses the position that prevIndexOfKey reports for goIndex and returns the key
                // found there, or -1 when there is none.
                int index = mInteresting.prevIndexOfKey(goIndex);
                return (index >= 0) ? mInteresting.keyAt(index) : -1;
            }
        }

        private void rebuildIfNecessary() {
            // Rebuild the lookup when it is empty
            if(mInteresting.size() == 0 || mInteresting.size() == 0) {
                rebuild();
            }
        }

        private void rebuild() {
            // Loads the route's points first so that the loop sees the current vector.
            loadPointDataIfNeccessary(true);
            mInteresting.clear();
            // Indexes are appended in increasing order, which keeps the keys sorted for the
            // searches above. Null entries are skipped.
            for(int i = 0; i < my_route.size(); i++) {
                VRUserMarkerPoint wp = my_route.get(i);
                if(wp != null) {
                    boolean wpIsInteresting = wp.isInteresting(false);
                    System.out.println("flotest: wptest: isinteresting: " + i + " = " + wpIsInteresting);
                    if(wpIsInteresting)
                        mInteresting.append(i, wpIsInteresting);
                }
            }
        }
    }
}
