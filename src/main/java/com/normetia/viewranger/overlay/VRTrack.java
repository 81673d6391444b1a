/*
 * Holds a recorded track: an ordered list of points stored either inline in the overlay file or in
 * a separate points file that is loaded lazily in binary or JSON form. Most point accessors first
 * call loadPointDataIfNecessary, which runs loadFromFile under an atomic loading flag; the loaders
 * and later accessors re-project the points into the grid coordinate type, and the bounds in
 * m_position are rebuilt from the points. Runtime bit 1 asks for a resave and bit 2 marks the
 * points file missing, which blocks conversion and JSON writing. Stats, graphs and drawing go to
 * helper classes, and createMatchingRoute simplifies the points into a route.
 */
package com.normetia.viewranger.overlay;

import android.util.Pair;

import com.normetia.util.VRColor;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.MemoryKeyValueStore;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.functions.Func1;

//##############################################################################
//##############################################################################
//
// overlay track object class
//
// my_flags 0x10: the points are kept in a separate file
// my_runtime_flags 1: the points need to be resaved, 2: the points file is missing
public class VRTrack extends VRBaseObject implements Comparable<VRBaseObject>
{
    /**
     * Id of a linked route. 0 means none, and getRouteServerId and getRouteServerNameAndPrivacy
     * then emit null without loading anything. It is written to the JSON header only when it is
     * non-zero.
     */
    private int mRoutePoiId = 0;
    /**
     * Set while loadFromFile runs. compareAndSet there lets only one load proceed, and a nested or
     * concurrent call returns at once without loading anything.
     */
    private AtomicBoolean mIsLoading = new AtomicBoolean(false);

    //~~~~~~~~~~~~~~~~~~~
    // fields

    protected int mCount=0;

    /**
     * Whether m_position reflects the current points; getBounds and getCenterPoint recompute the
     * bounds when this is false. Only setBounds and reCalculateBounds change it, and both set it
     * to true.
     */
    private boolean mBoundsValid = false;

    /**
     * Stats helper bound to this track in the constructor. Most of the blocking getters below just
     * forward to it with a null argument.
     */
    private VRTrackStats mStats = null;
    /**
     * readFromFile stores an empty server id string as null, and isPublic looks in this value for
     * the PRIVATE marker.
     */
    public String mTrackServerId = null;

    /**
     * Lazily built map from point index to true for each segment start; see getSegmentIndexes.
     */
    private HashMap<Integer, Boolean> segmentsIndexes = null;

    //can be one of the values in VRCoordinateRect or -1 for unknown
    short mCoordinateSystemOfPoints = -1;

    // is this the track that is being recorded
    private boolean flag_is_recording_track = false;

    /**
     * Starts as the user's track colour and is replaced by the stored colour in readFromFile or
     * readHeaderFromJson.
     */
    private VRColor my_colour = UserSettings.getInstance().getTrackColour();

    //internal : string we use to save the points
    private String mFilename = null;

    //internal : list of points (null while they are not loaded)
    private Vector<VRTrackPoint> mPoints = null;

    //App folder ID track is in - can be null, if the track is in the main app folder.
    private String mAppFolderId;

    /**
     * Creates the stats helper and an empty property store, so a freshly built track starts with
     * non-null properties.
     */
    public VRTrack()
    {
        mStats = new VRTrackStats(this);
        mProperties = new MemoryKeyValueStore();
    }

    /**
     * Returns null for an out-of-range index or unloaded points rather than loading them. The
     * range check runs before re-projection, so any point returned is in the current grid
     * coordinate type.
     */
    public VRTrackPoint getPoint(int index)
    {
        if (index < 0 || mPoints == null || index >= mPoints.size())
            return null;

        convertPointCoordinatesIfNecessary();

        return mPoints.elementAt(index);
    }

    /**
     * Marking the bounds valid makes getBounds trust the supplied rectangle instead of recomputing
     * it from the points.
     */
    @Override
    public void setBounds(VRRectangle bounds)
    {
        super.setBounds(bounds);
        mBoundsValid = true;
    }

    public VRTrackStats getStats()
    {
        return mStats;
    }

    // Blocking shortcuts to the stats (ONLY call from background thread)
    public long getDuration() { return mStats.getDurationBlocking(null); }
    public String getDurationAsString() { return mStats.getDurationAsString(null); }
    public long getTimeWhileMoving() { return mStats.getDurationWhileMovingBlocking(null); }
    public long getTimeWhileStationary() { return mStats.getDurationWhileStationaryBlocking(null); }
    public long getFirstTime() { return mStats.getFirstTimeBlocking(); }
    public long getLastTime() { return mStats.getLastTimeBlocking(); }
    /**
     * true is passed as the first argument here, in isGarbage and in isRouteSimilar. getRealLength
     * asks the stats for a separate real-distance value.
     */
    public double getLength() { return mStats.getDistanceBlocking(true, null); }
    public double getRealLength() { return mStats.getRealDistanceBlocking(null); }
    public double getCurrentDistance() { return mStats.getCurrentDistanceBlocking(null); }
    public double getAverageSpeed() { return mStats.getAverageSpeedBlocking(null); }
    public double getAverageMovingSpeed() { return mStats.getAverageMovingSpeedBlocking(null); }
    public double getMaxCalculatedSpeed() { return mStats.getMaxSpeedBlocking(null); }
    public double getHeightGain() { return mStats.getHeightGainBlocking(null); }
    public double getHeightLoss() { return mStats.getHeightLossBlocking(null); }
    public double getMaxHeight() { return mStats.getMaxHeightBlocking(null); }
    public double getMinHeight() { return mStats.getMinHeightBlocking(null); }
    public double getAverageHR() { return mStats.getAverageHeartRateBlocking(); }
    public double getMinHR() { return mStats.getMinHeartRateBlocking(); }
    public double getMaxHR() { return mStats.getMaxHeartRateBlocking(); }
    public VRTrackStats.MapHeightStats getHeightStats() { return mStats.getUpdatedHeightStatsBlocking(null); }
    /**
     * Unlike the getters above, this passes the load flag through to the stats instead of calling
     * a blocking getter.
     */
    public double[] updateHRStats(boolean pEnsurePointLoadedFlag) { return mStats.updateHRStats(pEnsurePointLoadedFlag); }

    /**
     * Optionally loads the points first, then refreshes the distance stats blocking. The result is
     * discarded, so callers read it afterwards through the cached-array getters below.
     */
    public void updateSpeedLengthStats(boolean pEnsurePointLoadedFlag)
    {
        if (pEnsurePointLoadedFlag)
            loadPointDataIfNecessary();
        mStats.getUpdatedDistanceStatsBlocking(null);
    }

    // The per-point arrays as last computed by the stats, or null
    public double[] getCachedDistanceArray()
    {
        // Null when no distance stats have been cached yet or when the cached stats hold no
        // elapsed distance array.
        VRTrackStats.SpeedDistanceDurationHeightStats s = mStats.getCachedDistanceStats();
        return s == null || s.getElapsedDistanceArray() == null ? null : s.getElapsedDistanceArray().toArray();
    }

    public long[] getCachedTimeArray()
    {
        VRTrackStats.SpeedDistanceDurationHeightStats s = mStats.getCachedDistanceStats();
        return s == null || s.getTimeArray() == null ? null : s.getTimeArray().toArray();
    }

    public double[] getCachedGPSHeightArray()
    {
        VRTrackStats.SpeedDistanceDurationHeightStats s = mStats.getCachedDistanceStats();
        return s == null || s.getGpsHeightArray() == null ? null : s.getGpsHeightArray().toArray();
    }

    /**
     * Map heights come from the separate height stats, so this can be null even when the distance
     * stats exist.
     */
    public double[] getCachedMapHeightArray()
    {
        VRTrackStats.MapHeightStats s = mStats.getCachedHeightStats();
        return s == null || s.getMapHeightArray() == null ? null : s.getMapHeightArray().toArray();
    }

    public double[] getCachedHRArray() { return mStats.getCachedHRArray(); }

    /**
     * Each graph getter passes a null final argument and leaves the time window and sample count
     * to VRTrackGraphStats; only the map height version is the blocking variant.
     */
    public double[] getTimeGraphData(long start, long end, int numPoints) { return VRTrackGraphStats.getTimeGraphData(this, start, end, numPoints, null); }
    public double[] getGPSHeightGraphData(long start, long end, int numPoints) { return VRTrackGraphStats.getGPSHeightGraphData(this, start, end, numPoints, null); }
    public double[] getMapHeightGraphData(long start, long end, int numPoints) { return VRTrackGraphStats.getMapHeightGraphDataBlocking(this, start, end, numPoints, null); }
    public double[] getDistanceGraphData(long start, long end, int numPoints) { return VRTrackGraphStats.getDistanceGraphData(this, start, end, numPoints, null); }
    public double[] getSpeedGraphData(long start, long end, int numPoints) { return VRTrackGraphStats.getSpeedGraphData(this, start, end, numPoints, null); }

    /**
     * Never returns null: unloaded points give an empty array. getPoints re-projects the points
     * but does not load them from disk.
     */
    public VRTrackPoint[] getTrackPoints()
    {
        Vector<VRTrackPoint> points = getPoints();
        return points == null ? new VRTrackPoint[0] : points.toArray(new VRTrackPoint[points.size()]);
    }

    public String getFilename()
    {
        return mFilename;
    }

    public void setFilename(String filename)
    {
        mFilename = filename;
    }

    public void setAppFolderId(String appFolderId)
    {
        mAppFolderId = appFolderId;
    }

    public String getAppFolderId()
    {
        return mAppFolderId;
    }

    //_______________________________________________________________________________
    // add a point onto the end
    public synchronized boolean addPoint(VRTrackPoint point)
    {
        // The stats are told to update before the point is added. The points are then loaded, so a
        // track kept in a separate file is appended to rather than replaced.
        mStats.updateStats();
        loadPointDataIfNecessary();

        // False when loading failed, or when an inline track has never been given a list;
        // initializeWithEmptyList creates one.
        if (mPoints == null)
        {
            return false;
        }

        // Projects the new point into the track's grid type, so its EN position matches the points
        // already converted by convertPointCoordinatesIfNecessary.
        point.updateFromLatLon(getGridPositionCoordType());
        mPoints.add(point);

        // Grows the cached bounds instead of rescanning every point.
        expandBoundsToContain(point);

        return true;
    }

    public synchronized boolean removeLastPoint()
    {
        // Same order as addPoint: the stats are updated first, then the points are loaded if
        // needed.
        mStats.updateStats();
        loadPointDataIfNecessary();

        if (mPoints == null)
        {
            return false;
        }
        mPoints.removeElementAt(mPoints.size() - 1);

        return true;
    }

    @Override
    public VRRectangle getBounds()
    {
        // Lazy bounds: the first call after construction or reading triggers a full scan, and that
        // scan may load the points from disk.
        if (!mBoundsValid)
        {
            reCalculateBounds();
        }

        // m_position is the base class field that reCalculateBounds overwrites and
        // expandBoundsToContain changes in place.
        return m_position;
    }

    @Override
    public VRIntegerPoint getCenterPoint()
    {
        if (!mBoundsValid)
        {
            reCalculateBounds();
        }

        return super.getCenterPoint();
    }

    public synchronized void setCount(int count)
    {
        mCount = count;
    }

    public synchronized int getCount()
    {
        // Bit 0x10 means the points live in a separate file. While they are unloaded, the stored
        // count answers instead.
        if ((my_flags & 0x10) != 0)
        {
            // A missing points file or a null filename both report zero points, even if a count
            // was stored.
            if (getPointsFileMissing())
                return 0;

            if (mFilename == null)
                return 0;

            if (!isPointDataLoaded())
            {
                // mCount is the count read from the overlay file or remembered by
                // discardPointData.
                return mCount;
            }
            else
            {
                return mPoints.size();
            }
        }
        else
        {
            if (!isPointDataLoaded())
            {
                // Inline tracks without a list report zero, whatever mCount holds.
                return 0;
            }
            else
            {
                return mPoints.size();
            }
        }
    }

    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    @Override
    public void drawInto(VRObjectDrawer my_drawer, VRMapViewState view_state, VRRectangle clip_rect, VRBaseObject draw_for)
    {
        // All drawing is delegated to the drawer's track method.
        my_drawer.drawTrack(this, view_state, clip_rect, draw_for);
    }

    /**
     * Drops isolated speed spikes: a point is removed when the speeds of the segments around it
     * both jump against the neighbouring segment speeds. The filtered list replaces mPoints, the
     * track is flagged for resave, and the bounds and cached stats are rebuilt.
     */
    public void removeVelocitySpikes()
    {
        // Held for the whole pass, so no synchronized method such as addPoint can change the list
        // between computing the speeds and swapping the list.
        synchronized (this)
        {
            loadPointDataIfNecessary();

            if (mPoints == null)
                return;
            //
            // calculate current modulus of velocity
            //
            final int nPoints = mPoints.size();
            // Needs at least four points, because the cases for the first two points read
            // fSpeedCurr[2] and fSpeedCurr[3].
            if (nPoints <= 3)
                return;

            // Ratio thresholds: middle points need both of their ratios above 1.75, while the
            // first and last points use a single ratio above 2.0.
            final double fSpeedTol = 1.75, fSpeedTolEnd = 2.0;
            // fSpeedCurr[i] is the speed of the segment ending at point i. Index 0 stays 0.0, as
            // do segments lacking a position at either end or having a non-positive time
            // difference.
            final double[] fSpeedCurr = new double[nPoints];

            VRTrackPoint point1, point2;
            double fModSpeed, fTimeDiff;
            point1 = mPoints.elementAt(0);
            int i;
            for(i=1; i < nPoints; ++i)
            {
                point2 = mPoints.elementAt(i);
                fSpeedCurr[i] = 0.0;
                if (point2.hasPosition() && point1.hasPosition())
                {
                    // Distance in EN grid units divided by the difference of the getTime values,
                    // so the speed is in grid units per time unit.
                    fModSpeed = point2.getENPoint().distance( point1.getENPoint() );
                    fTimeDiff = point2.getTime() - point1.getTime();
                    if (fTimeDiff > 0.0)
                    {
                        fModSpeed /= fTimeDiff;
                        fSpeedCurr[i] = fModSpeed;
                    }
                }
                point1=point2;
            }
            //
            // remove points whose speed jumps compared to their neighbours
            //
            double fSpdVel, fSpdVelNext;
            boolean bRemove;
            Vector<VRTrackPoint> poPoints=new Vector<>();
            for(int idx=0; idx < nPoints; ++idx)
            {
                bRemove = false;

                // First point: the first segment speed over the second. For example, speeds 9 then
                // 3 give 3.0, which is above 2.0, so point 0 is dropped.
                if (idx == 0)
                {
                    fSpdVel = fSpeedCurr[2] > 0.0 ? fSpeedCurr[1] / fSpeedCurr[2] : fSpeedCurr[1];
                    bRemove = fSpeedCurr[1] < 0.0
                            || fSpdVel > fSpeedTolEnd;
                }
                else if (idx == 1)
                {
                    // Second point: both the first and the second segment speeds are divided by
                    // the third segment speed.
                    fSpdVel = fSpeedCurr[3] > 0.0 ? fSpeedCurr[1] / fSpeedCurr[3] : fSpeedCurr[1];
                    fSpdVelNext = fSpeedCurr[3] > 0.0 ? fSpeedCurr[2] / fSpeedCurr[3] : fSpeedCurr[2];

                    bRemove = fSpeedCurr[2] < 0.0
                            || (fSpdVel > fSpeedTol && fSpdVelNext > fSpeedTol);
                }
                else if (idx == nPoints-2)
                {
                    // Second-to-last point mirrors the second point, using segment nPoints-3 as
                    // the reference for the last two segments.
                    fSpdVel = fSpeedCurr[nPoints-3] > 0.0 ?
                                fSpeedCurr[nPoints-1] / fSpeedCurr[nPoints-3] : fSpeedCurr[nPoints-1];
                    fSpdVelNext = fSpeedCurr[nPoints-3] > 0.0 ?
                                fSpeedCurr[nPoints-2] / fSpeedCurr[nPoints-3] : fSpeedCurr[nPoints-2];
                    bRemove = fSpeedCurr[nPoints-2] < 0.0
                            || (fSpdVel > fSpeedTol && fSpdVelNext > fSpeedTol);
                }
                else if (idx == nPoints-1)
                {
                    // Last point mirrors the first: the last segment speed over the one before it,
                    // tested against 2.0.
                    fSpdVel = fSpeedCurr[nPoints-2] > 0.0 ?
                                fSpeedCurr[nPoints-1] / fSpeedCurr[nPoints-2] : fSpeedCurr[nPoints-1];

                    bRemove = fSpeedCurr[nPoints-1] < 0.0
                            || fSpdVel > fSpeedTolEnd;
                }
                else
                {
                    // Middle point: the incoming speed over the previous segment, and the next
                    // segment over the one after it. For example, speeds 2, 8, 8, 2 around idx
                    // give 4.0 and 4.0, both above 1.75, so the point is removed; a single fast
                    // segment passes only one test and the point is kept.
                    fSpdVel = fSpeedCurr[idx-1] > 0.0 ? fSpeedCurr[idx] / fSpeedCurr[idx-1] : fSpeedCurr[idx];
                    // When a reference speed is zero, the raw speed stands in for the ratio, so
                    // any speed above the threshold counts as a jump.
                    fSpdVelNext = fSpeedCurr[idx+2] > 0.0 ? fSpeedCurr[idx+1] / fSpeedCurr[idx+2] : fSpeedCurr[idx+1];
                    bRemove = fSpeedCurr[idx] < 0.0
                            || (fSpdVel > fSpeedTol && fSpdVelNext > fSpeedTol);
                }
                // All decisions use speeds from the original list, so removing one point does not
                // change the tests for its neighbours.
                if (bRemove == false)
                    poPoints.add(mPoints.elementAt(idx));
            }
            // A new Vector is swapped in, so references to the old list held elsewhere keep the
            // unfiltered points.
            mPoints = poPoints;

            // The kept points are the same objects in the same grid type, so the coordinate system
            // tag stays valid.
            setPointsNeedResave();
            reCalculateBounds();
            mStats.resetCachedStats();
        }
    }

    //_______________________________________________________________________________
    // set from file
    @Override
    public synchronized void readFromFile(FileChannel fc, ByteBuffer bb, final int fileVersion, boolean readTimestampAsLong) throws IOException
    {
        // first load from base version
        super.readFromFile(fc, bb, fileVersion, readTimestampAsLong);

        //find app folder to try relative paths from
        VRAppFolder appFolder = VRAppFolderManager.getMainOverlay();
        // Without a main overlay folder, the method returns before reading the colour, count and
        // flags, leaving the channel just after the base fields.
        if (appFolder==null)
            return;

        // Inline points always use the short-timestamp record size, matching the false passed to
        // readFromBinaryFile below.
        ByteBuffer trackPointByteBuffer = VRVrcFileUtils.allocateBuffer( VRTrackPoint.getSaveToFileSize(false) );

        // Field order in the file: colour int, point count int and flags byte, then either the
        // points-file block or the inline points.
        my_colour = new VRColor(VRVrcFileUtils.readInt(fc, bb));
        mCount = VRVrcFileUtils.readInt(fc,bb);
        my_flags = VRVrcFileUtils.readByte(fc,bb);

        // Clears both runtime bits (1 resave, 2 file missing), so state from an earlier read does
        // not carry over.
        my_runtime_flags &= ~3;

        // if points are kept in a separate file
        if ( ( my_flags & 0x10 ) != 0 )
        {
            // The array holds the filename, an optional modification time as a Long and an
            // optional server id, in that order.
            Object[] stringAndLong = VRVrcFileUtils.readStringPlusTimeAndString(fc, bb);
            mFilename = (String) stringAndLong[0];

            if ( stringAndLong[1] != null )
            {
                my_last_modified_time = ( (Long)stringAndLong[1] ).longValue();
            }
            else
            {
                my_last_modified_time = 0;
            }

            if ( stringAndLong[2] != null && ((String)stringAndLong[2]).length()>0 )
                mTrackServerId = (String) stringAndLong[2];
            else
                mTrackServerId = null;

            //if they have e:\ or f:\ paths, make up our own path
            if (mFilename != null)
            {
               // Paths on an E: or F: drive are rebuilt under the app folder from the first
               // "track" in the name onward, with backslashes turned into slashes. For example, a
               // name ending in Tracks\t1.trk becomes the folder path plus /Tracks/t1.trk.
               if (mFilename.toLowerCase().startsWith("e:\\") ||
                   mFilename.toLowerCase().startsWith("f:\\"))
               {
                   mFilename = ( appFolder.getPath() + File.separator +
                                 mFilename.substring( mFilename.toLowerCase().indexOf("track") ) ).replace('\\', '/');
               }
            }

            if (mFilename != null)
            {
                File pointsFile = new File(mFilename);

                // When the stored path no longer exists, the part after the fixed folder name
                // searched for below is re-rooted under the current app folder. Nothing changes if
                // that name is absent, and the offset is only used when it is found.
                if (!pointsFile.exists())
                {
                    //set relative to directory
                    String absPath = pointsFile.getAbsolutePath().toLowerCase();

                    // skip past "viewranger" (10 characters)
                    final int locationOfViewranger = absPath.indexOf("viewranger") + 10;

                    if (absPath.contains("viewranger"))
                    {
                        // Taken from the lower-cased absolute path, so the rebuilt filename is
                        // lower case. Whether the new file exists is not checked here.
                        String relFilePath = absPath.substring(locationOfViewranger);

                        mFilename = appFolder.getPath() + File.separator + relFilePath;
                    }
                }
            }
            else
            {
                // Only logged: the track keeps the separate-file flag with no filename, so
                // getCount returns 0 for it.
                VRDebug.logWarning(15, my_name + " has null file name.");
            }
        }
        else
        {
            // points are stored inline
            mPoints = new Vector<>();
            // mCount point records follow the header fields back to back.
            for (int ii = 0; ii < mCount; ii++)
            {
                VRTrackPoint newPoint = new VRTrackPoint();
                newPoint.readFromBinaryFile(fc, trackPointByteBuffer, fileVersion, false);
                mPoints.add(newPoint);
            }
        }
    }

    public VRColor getColour()
    {
        return my_colour;
    }

    public void setColor(VRColor colour)
    {
        my_colour = colour;
    }

    //_______________________________________________________________________________
    // determine absolute on-object distance sqd from a point
    @Override
    public synchronized Object[] distanceSqdFrom(VRIntegerPoint target, double search_distance)
    {
        // Loads the points first. The result array holds a Double in its first slot, and the
        // second slot stays null.
        loadPointDataIfNecessary();

        // -1 means no distance was found. It is returned as is when there are no points or when
        // the loaded list size differs from getCount.
        double closest_metres_squared = -1;
        Object[] closestInfo = new Object[2];
        closestInfo[1] = null;

        int count = getCount();

        if (count > 0 && mPoints != null && mPoints.size() == count)
        {
            if (count == 1)
            {
                // A single point is measured directly; otherwise each segment between consecutive
                // points is tested.
                closest_metres_squared = mPoints.elementAt(0).getENPoint().distanceSqd(target);
            }
            else
            {
                VRTrackPoint first = mPoints.elementAt(0);
                VRTrackPoint second;

                // look at line from each point here to the next
                for( int i=0; i<(count-1); i++ )
                {
                    second = mPoints.elementAt(i+1);

                    double dist_sqd_to_current_line = VRIntegerPoint.distanceSqdToLine( first.getENPoint(), second.getENPoint()	, target);

                    // Negative results from distanceSqdToLine are ignored, and the first
                    // non-negative result seeds the minimum.
                    if (dist_sqd_to_current_line >= 0 && (closest_metres_squared < 0 || dist_sqd_to_current_line < closest_metres_squared))
                    {
                        closest_metres_squared = dist_sqd_to_current_line;
                    }
                    first = second;
                }
            }
        }

        closestInfo[0]= Double.valueOf(closest_metres_squared);
        return closestInfo;
    }

    @Override
    public void setHidden(boolean flag_hidden)
    {
        super.setHidden(flag_hidden);
    }

    //_______________________________________________________________________________
    // internal : make this track "forget" its points (e.g. to read them back again later)
    private synchronized void discardPointData()
    {
        if (mPoints != null)
        {
            // Keeps the count, so getCount still reports it for a separate-file track after the
            // list is dropped.
            mCount = mPoints.size();
        }

        mPoints = null;
    }

    //_______________________________________________________________________________
    // internal
    private boolean loadFromBinaryPointsFile(String filename)
    {
        // Returns false only for a null filename or when reading throws. A file with zero points
        // still returns true and leaves the points null.
        if (filename != null)
        {
            // Drops the current points before reading, so callers see no points until the load
            // finishes.
            discardPointData();

            Vector<VRTrackPoint> vec = new Vector<>();
            FileChannel fc = null;

            try
            {
                vec = new Vector<>();
                fc = (new FileInputStream(filename)).getChannel();
                ByteBuffer bb = VRVrcFileUtils.allocateBuffer();

                // The header is two ints, the format version and then the point count; the version
                // is passed to each point reader.
                int version = VRVrcFileUtils.readInt(fc,bb);

                int num_points = VRVrcFileUtils.readInt(fc,bb);
                if (num_points>0)
                {
                    // the file size (without the two header ints) tells whether timestamps are stored as longs
                    boolean timestampAsLong = readTimestampAsLong( new File(filename).length() - 4 - 4, num_points);

                    // Buffer sized for one point record in the chosen layout and reused for every
                    // point.
                    ByteBuffer byteBuffer = VRVrcFileUtils.allocateBuffer(VRTrackPoint.getSaveToFileSize(timestampAsLong));
                    // add points on to end of that list
                    for( int ii=0; ii<num_points ; ii++ )
                    {
                        VRTrackPoint newPoint = new VRTrackPoint();

                        newPoint.readFromBinaryFile(fc, byteBuffer, version, timestampAsLong);

                        vec.add( newPoint );
                    }

                    // Applies the points (count, re-projection, bounds); the finally block then
                    // applies the same list again.
                    setPoints(vec);
                }
                else
                {
                    // A null list here makes the finally block clear both the count and the
                    // points.
                    vec = null;
                }
            }
            catch (IOException ee)
            {
                // IO and memory failures leave the points null through the finally block.
                // loadFromFile sets the missing-file bit when false comes back.
                vec = null;
                VRDebug.logWarning( "Exception loading track point data (" + getFilename() + "): " + ee.toString() );
                return false;
            }
            catch (OutOfMemoryError ee)
            {
                vec = null;
                VRDebug.logWarning( "Out of memory loading track point data(" + getName() + "): " + ee.toString() );
                return false;
            }
            finally
            {
                // Failures while closing the channel are ignored.
                if (fc != null)
                {
                    try
                    {
                        fc.close();
                    }
                    catch (IOException ee)
                    {
                    }
                }

                try
                {
                    // Runs on every path, including failures.
                    if (vec != null)
                    {
                        setPoints(vec);
                    }
                    else
                    {
                        mCount = 0;
                        mPoints = null;
                    }

                    // A load that left the resave bit set is written back immediately, but only
                    // for a track that already has a POI id.
                    if (getPointsNeedResave() && getPOIID() != 0)
                    {
                        TrackStorage.getInstance().saveBlocking(this);
                    }
                }
                catch (OutOfMemoryError ee)
                {
                }
            }

            return true;
		}

		return false;
    }

    /**
     * Returns false when the file cannot be opened or any part of the write fails; openJsonFile
     * reports an open failure as null.
     */
    public boolean saveToJsonFile(String fileName)
    {
        try
        {
            JsonWriter writer = openJsonFile(fileName, false);
            if (writer == null)
                return false;

            // The writer is closed after writing whether writeToJson succeeded or not, because
            // writeToJson catches its own IO errors.
            boolean written = writeToJson(writer);
            writer.close();
            return written;
        }
        catch(FileNotFoundException e)
        {
        }
        catch(IOException e)
        {
            // write fail
            VRDebug.logException(e);
        }

        return false;
    }

    /**
     * Append mode adds to an existing file. An open failure prints a stack trace and returns null.
     */
    public static JsonWriter openJsonFile(String fileName, boolean append)
    {
        try
        {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(fileName, append)));
            return writer;
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Output shape is an object holding a "header" object and then a "points" array. It fails when
     * the points are not loaded or the file is flagged missing.
     */
    public boolean writeToJson(JsonWriter writer)
    {
        try
        {
            writer.beginObject();

            if (!writeHeaderToJson(writer))
                return false;

            if (!writePointsToJson(writer))
                return false;

            writer.endObject();
        }
        catch(IOException e)
        {
            VRDebug.logException(e);
            return false;
        }

        return true;
    }

    /**
     * Colour, name, routePoiId (when non-zero) and trackId are written only when set; lastModTime
     * and gridPositionCoordType are always written.
     */
    public boolean writeHeaderToJson(JsonWriter writer)
    {
        try
        {
            writer.name("header");
            writer.beginObject();

            if (my_colour != null)
            {
                writer.name("colour").value(my_colour.asInt());
            }

            if (getName() != null)
            {
                writer.name("name").value(getName());
            }

            if (mRoutePoiId != 0)
            {
                writer.name("routePoiId").value(mRoutePoiId);
            }

            writer.name("lastModTime").value(getLastModifiedTime());

            if (getServerId() != null)
            {
                writer.name("trackId").value(getServerId());
            }

            // readHeaderFromJson does not read this key back. Loaded points are instead tagged -1
            // and re-projected.
            writer.name("gridPositionCoordType").value(getGridPositionCoordType());

            writer.endObject();
            return true;
        }
        catch(IOException e)
        {
            VRDebug.logException(e);
        }

        return false;
    }

    /**
     * Reads the keys written by writeHeaderToJson and skips unknown keys, including
     * gridPositionCoordType. Any exception is logged and gives false.
     */
    private boolean readHeaderFromJson(JsonReader reader)
    {
        try
        {
            reader.beginObject();

            while(reader.hasNext())
            {
                String name = reader.nextName();

                if (name.equals("colour"))
                {
                    my_colour = new VRColor(reader.nextInt());
                }
                else if (name.equals("name"))
                {
                    // only string names are read, anything else is skipped
                    if (reader.peek() == JsonToken.STRING)
                    {
                        setName(reader.nextString());
                    }
                    else
                    {
                        reader.skipValue();
                    }
                }
                else if (name.equals("lastModTime"))
                {
                    setLastModifiedTime(reader.nextLong());
                }
                else if (name.equals("trackId"))
                {
                    // only string track ids are read, anything else is skipped
                    if (reader.peek() == JsonToken.STRING)
                    {
                        setTrackServerId(reader.nextString());
                    }
                    else
                    {
                        reader.skipValue();
                    }

                }
                else if (name.equals("routePoiId"))
                {
                    mRoutePoiId = reader.nextInt();
                }
                else
                {
                    reader.skipValue();
                }
            }

            reader.endObject();
            return true;
        }
        catch(Exception e)
        {
            VRDebug.logException(e);
        }

        return false;
    }

    /**
     * Takes a local reference to the list, so a concurrent swap of mPoints does not change what is
     * written.
     */
    private boolean writePointsToJson(JsonWriter writer)
    {
        final Vector points = mPoints;
        if (points == null)
            return false;

        // Refuses to write when the points file is flagged missing, so a track whose file could
        // not be loaded is not written out with an empty list.
        if ((my_runtime_flags & 2)!=0)
            return false;

        try
        {
            writer.name("points");
            writer.beginArray();

            // Vector methods lock on the vector itself, so holding that lock keeps other Vector
            // calls from changing it during the loop.
            synchronized (points)
            {
                for(Object objVar : points)
                {
                    VRTrackPoint p = (VRTrackPoint)objVar;
                    p.writeToJson(writer);
                }
            }

            writer.endArray();
            return true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            VRDebug.logException(e);
        }

        return false;
    }

    /**
     * Reads a top-level object, applying the header only when readHeader is true. The result says
     * whether a points array was read.
     */
    public boolean loadFromJsonFile(String fileName, boolean readHeader)
    {
        System.currentTimeMillis();
        try
        {
            JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(fileName)));

            reader.beginObject();
            boolean readPoints = false;

            try
            {
                while (reader.hasNext())
                {
                    String name = reader.nextName();

                    // A header key with readHeader false falls to the last branch and is skipped.
                    if (name.equals("header") && readHeader)
                    {
                        readHeaderFromJson(reader);
                    }
                    else if (name.equals("points"))
                    {
                        readPoints = readPointsFromJson(reader);
                    }
                    else
                    {
                        reader.skipValue();
                    }
                }
            }
            catch(EOFException e)
            {
            }
            catch(IllegalStateException e)
            {
                VRDebug.logException(e);
            }

            // Clears the missing-file bit whether or not points were found; loadFromFile sets it
            // again when this returns false.
            my_runtime_flags &= ~2;

            return readPoints;
        }
        catch(IOException e)
        {
            VRDebug.logException(e);
        }

        return false;
    }

    /**
     * Drops the current points, then reads point objects until the array ends, a reader returns
     * null or the input ends early, and applies whatever was read.
     */
    private boolean readPointsFromJson(JsonReader reader)
    {
        try
        {
            discardPointData();
            Vector<VRTrackPoint> vec = new Vector<>();

            reader.beginArray();
            try
            {
                while(reader.hasNext())
                {
                    VRTrackPoint point = VRTrackPoint.readFromJson(reader);
                    if (point == null)
                        break;

                    vec.add(point);
                }
            }
            catch(EOFException e)
            {
            }

            // Tagged -1, so the points are re-projected to the track's grid type and the bounds
            // rebuilt.
            setPoints(vec, (short) -1);
            return true;
        }
        catch(IOException e)
        {
            VRDebug.logException(e);
        }

        return false;
    }

    /**
     * Chooses the format by the first byte: '{' means JSON, and anything else, including an empty
     * file where read gives -1, means the binary layout.
     */
    private void loadFromFile(String filename, boolean startingAppLoadingThePOI)
    {
        if (filename == null)
            return;

        // Only one load runs at a time. This also stops the reCalculateBounds calls made during
        // and after a load from starting a nested load while the points are still null.
        if (mIsLoading.compareAndSet(false, true))
        {
            try
            {
                //if the file is missing and the track belongs to the main app folder, look in the tracks folder
                File saveFile = new File(filename);

                // Fallback: a missing file of a main-folder track is looked for by its bare name
                // in the tracks folder. mFilename itself is left unchanged.
                if (!saveFile.exists() && mAppFolderId != null
                        && VRAppFolderManager.getMainOverlay().getUid().equals(mAppFolderId))
                {
                    filename = VRAppFolderManager.getTracksFolder() + "/" + saveFile.getName();
                }

                // Opened only to read one byte and closed before the chosen loader opens it again.
                FileInputStream stream = new FileInputStream(filename);
                int firstChar = stream.read();
                stream.close();

                boolean loaded;
                if (firstChar == '{')
                    loaded = loadFromJsonFile(filename, startingAppLoadingThePOI);
                else
                    loaded = loadFromBinaryPointsFile(filename);

                // On failure bit 2 is set, which makes getCount and getPointsFileMissing report a
                // missing file and blocks JSON saving.
                if (loaded)
                    reCalculateBounds();
                else
                    my_runtime_flags |= 2;
            }
            catch (FileNotFoundException e)
            {
                // A file that cannot be opened is treated as missing. Other IO errors are only
                // logged and leave the flags unchanged.
                my_runtime_flags |= 2;
            }
            catch (IOException e)
            {
                VRDebug.logException(e);
            }

            // Reset after either catch, so later calls can load again.
            mIsLoading.set(false);
        }
    }

    // save the loaded point data to the track's file
    public void savePointData()
    {
        // Skipped when the file is flagged missing; otherwise a filename is assigned if the track
        // has none.
        if (!((my_runtime_flags & 2)!=0) && getOrCreateFileName() != null)
        {
            // Only loaded points are written. Success clears the resave bit and marks the points
            // as kept in a separate file, which is now JSON.
            if (isPointDataLoaded() && saveToJsonFile(getFilename()))
            {
                my_runtime_flags &= ~1;
                my_flags |= 0x10;
            }
        }
    }

    /**
     * The track being recorded is saved through the recording controller and any other track
     * through TrackStorage; both report the result as an Observable.
     */
    public Observable<Boolean> save()
    {
        if (isRecordingTrackFlag())
        {
            return VRRecordTrackControllerKeeper.getInstance().saveTrack();
        }
        else
        {
            return TrackStorage.getInstance().save(this);
        }
    }

    public boolean isPointDataLoaded()
    {
        return mPoints != null;
    }

    /**
     * A newly created name also moves the track to the main overlay folder id.
     */
    private String getOrCreateFileName()
    {
        if (mFilename == null)
        {
            mFilename = VRObjectUtils.getOrCreateNextTrackFileName();
            mAppFolderId = VRAppFolderManager.getMainOverlay().getUid();
        }

        return mFilename;
    }

    //_______________________________________________________________________________
    public void setPointsNeedResave()
    {
        my_runtime_flags |= 1; // set resave flag
    }

    public boolean getPointsNeedResave()
    {
        return ((my_runtime_flags & 1)!=0);
    }

    //_______________________________________________________________________________
    // recalculate the bounds from the points
    public synchronized VRCoordinateRect reCalculateBounds(boolean calcbounds)
    {
        // With false, the bounds come only from points already in memory.
        if (calcbounds)
            loadPointDataIfNecessary();

        if (mPoints != null)
        {
            // Builds one rectangle over all points. m_position is in the track's country type,
            // while the original rectangle always uses type 17.
            VRCoordinateRect coords = VRCoordinateRect.fromHasCoordinates((Collection) mPoints);

            m_position = coords.getENRect(mPositionCountry);
            m_positionOriginal = coords.getENRect((short) 17);
            mPositionOriginalCountry = 17;

            mBoundsValid = true;
            return coords;
        }

        // Null when there are no points; the bounds and mBoundsValid are then left as they were.
        return null;
    }

    public synchronized VRCoordinateRect reCalculateBounds()
    {
        return reCalculateBounds(true);
    }

    public synchronized void expandBoundsToContain(VRTrackPoint point)
    {
        // getBounds may recompute, and even load, first. The returned rectangle is m_position
        // itself, so it is changed in place.
        VRRectangle mPosition = getBounds();

        if (point.hasPosition())
        {
            final VRIntegerPoint posPt = point.getENPoint();
            // A zero rectangle becomes a single-point rectangle rather than being stretched to
            // include the origin. Points without a position leave the bounds unchanged.
            if (mPosition.isRectZero())
                mPosition.setRect(posPt.x, posPt.y, posPt.x, posPt.y);
            else
                mPosition.expandToContain(posPt);
        }
    }

    /**
     * Gets the closest point on this track and its closest distance to realPos.
     *
     * @param realPos position to measure from
     * @return {closestPosIndex:int, closestDistanceSqd:double, lambdaBetweenTwoIndexedPositions:double (0 - 1)}
     */
    private double[] getClosestPoint(VRIntegerPoint realPos)
    {
        // Points are loaded first. The returned index is stored as a double and is -1 when nothing
        // qualifies.
        loadPointDataIfNecessary();

        int closestPosIndex = -1;
        double closestLambdaBetweenTwoIndexedPositions = 0;
        double closest_metres_squared = -1;

        int count = getCount();

        if (count > 0 && mPoints != null)
        {
            if (count == 1)
            {
                closestPosIndex = 0;
                closest_metres_squared = realPos.distanceSqd(mPoints.elementAt(0).getENPoint());
            } else
            {
                VRTrackPoint first = mPoints.elementAt(0);
                VRTrackPoint second;

                // look at line from each point here to the next
                for (int i = 0; i < (count - 1); i++)
                {
                    second = mPoints.elementAt(i + 1);

                    // data[0] is the lambda along the segment and data[1] the squared distance;
                    // segments with a negative lambda are skipped.
                    double[] data = VRDoublePoint.findClosestLambda(first.getENPoint().asDoublePoint(), second.getENPoint().asDoublePoint(), realPos.asDoublePoint());
                    double lambdaOnCurrentLine = data[0];
                    double distanceSqdToCurrentLine = data[1];

                    // The strict less-than keeps the earliest segment on ties.
                    if (lambdaOnCurrentLine >= 0 && (closest_metres_squared < 0 || distanceSqdToCurrentLine < closest_metres_squared)) {
                        closest_metres_squared = distanceSqdToCurrentLine;
                        closestPosIndex = i;
                        closestLambdaBetweenTwoIndexedPositions = lambdaOnCurrentLine;
                    }
                    first = second;
                }
            }
        }

        return new double[] {closestPosIndex, closest_metres_squared, closestLambdaBetweenTwoIndexedPositions};
    }

    //_______________________________________________________________________________
    // call to make sure the data is loaded from disk if necessary
    public boolean loadPointDataIfNecessary()
    {
        // For a separate-file track with no points in memory, a load is attempted on every call,
        // including after a failed one. true means a load was attempted.
        if ((my_flags & 0x10) != 0)
        {
            if ( !( isPointDataLoaded() ) )
            {
                loadFromFile(getFilename(), false);
                return true;
            }
        }

        // Not reached after a load attempt; both loaders re-project through setPoints themselves.
        convertPointCoordinatesIfNecessary();

        return false;
    }

    public boolean getPointsFileMissing()
    {
        return ((my_runtime_flags & 2)!=0);
    }

    /**
     * Remove the backing file from storage; to be called when the user explicitly deletes the track.
     *
     */
    public void deletedByUser()
    {
        // Deletes only the points file. The result of delete is ignored, and the in-memory points
        // are kept.
        if (mFilename != null)
        {
            new File(mFilename).delete();
        }
    }

    //_______________________________________________________________________________

    public VRRoute createMatchingRoute(double tolerance_metres)
    {
        VRCoordConvertor convertor = VRCoordConvertor.getConvertor();
        VRIntegerPoint centre = getCenterPoint();
        // Metres per pixel at the centre's northing. For example, a 50 m tolerance at 2.5 m per
        // pixel becomes 20 pixels; a zero pixel size leaves the tolerance value in metres.
        double pixel_metres = convertor.getPixelSizeMetresForNorthing(centre.y, MapSettings.getInstance().getCountry());

        double tolerance_pixels = tolerance_metres;

        if (pixel_metres != 0)
            tolerance_pixels /= pixel_metres;

        loadPointDataIfNecessary();
        int count = getCount();

        // Fewer than three points, or points that failed to load, give null.
        if (count >= 3 && mPoints != null)
        {
            Vector points = new Vector();

            for (int i = 0; i < count; i++)
            {
                // Points without a position are left out of the path.
                VRTrackPoint p = getPoint(i);
                if (p != null && p.hasPosition())
                    points.add(p.getENPoint());
            }

            VRIntegerPoint[] path = (VRIntegerPoint[])points.toArray( new VRIntegerPoint[points.size()] );

            // Simplification keeps the path within the tolerance, so the route usually has far
            // fewer points than the track.
            VRIntegerPoint[] reducedPath = poly_simplify( ((float)tolerance_pixels), path );

            VRRoute my_route = new VRRoute();

            // make new name
            String deffstringStart = VRStringTable.loadResourceString(R.string.routes_from);
            if (my_name != null && my_name.length() != 0)
                my_route.setName( deffstringStart + " " + my_name );
            else
                my_route.setName( deffstringStart + " " + VRApplication.getAppContext().getString(R.string.tracks_track_title) );

            // The route is marked loaded and takes the track's grid type and category. Each point
            // is then added with the map's country setting.
            my_route.setPointDataLoaded();
            my_route.setGridPositionCoordType( mPositionCountry );

            my_route.setRouteCategory( getRouteCategory() );

            for ( int j = 0; j < reducedPath.length; j++ )
            {
                my_route.userAddPointToRoute( new VRIntegerPoint( reducedPath[j].x, reducedPath[j].y ), false, MapSettings.getInstance().getCountry(), true );
            }

            my_route.setColor( UserSettings.getInstance().getRouteColor() );

            return my_route;

        }

        return null;
    }

    /**
     * Two passes: points closer than epsilon to the last kept point are dropped, then
     * Douglas-Peucker marks which of the survivors to keep.
     */
    private VRIntegerPoint[] poly_simplify( float epsilon, VRIntegerPoint[] in_points )
    {
        // Distances are compared squared to avoid square roots; epsilon 10 gives 100.
        float dist_sqd = (epsilon * epsilon);

        int i, count, last_chosen = 0, length = in_points.length;

        // Indexed by position in points2, not in in_points. Its length is an upper bound on the
        // filtered count.
        int[] kept_points = new int[length];

        // don't bother with empty paths
        if ( length == 0 ) return new VRIntegerPoint[0];

        VRDoublePoint[] points2 = new VRDoublePoint[length];


        for ( i = 0; i < length; i++ )
        {
            kept_points[i] = 0;
        }

        // fill output array
        count = 0;
        points2[ count++ ] = in_points[0].asDoublePoint();

        // Example with epsilon 10 and points at x = 0, 4, 9, 15: 4 and 9 are dropped (squared 16
        // and 81 are below 100), and 15 is kept (225).
        for ( i = 1; i < length; i++ )
        {
            boolean stop = false;

            // don't save this point if it's too close to the last one that we did save
            if (VRDoublePoint.d2(
                     in_points[i].asDoublePoint(),
                     in_points[last_chosen].asDoublePoint() ) < dist_sqd)
            {
                stop = true;
            }

            if ( !stop )
            {
                points2[count++] = in_points[i].asDoublePoint();
                last_chosen = i;
            }
        }

        // always save last point
        if ( last_chosen < length - 1 )
        {
            // The final input point is appended even if it lies within epsilon of the last kept
            // one.
            points2[ count++ ] = in_points[ length - 1 ].asDoublePoint();
        }

        // mark first & last point as chosen
        kept_points[ count-1 ] = kept_points[0] = 1;

        // The recursion works over the filtered points only, indices 0 to count-1.
        this.simplifyDP(epsilon, points2, 0, count - 1, kept_points );

        // now make a new list with only those points in
        VRIntegerPoint np;
        VRDoublePoint nd;

        Vector result = new Vector();

        // Only the first count entries of points2 hold data.
        for ( i = 0; i < length && i < count; i++ )
            if ( kept_points[i] != 0 )
            {
                nd = points2[i];
                // The cast truncates the double coordinates toward zero.
                np = new VRIntegerPoint( (int)nd.x, (int)nd.y );
                result.add( np );
            }

        return (VRIntegerPoint[])result.toArray( new VRIntegerPoint[result.size()] );
    }

    // Douglas-Peucker simplification of the points between idx_first and idx_last
    private void simplifyDP( float fTolerance, VRDoublePoint[] points, int idx_first, int idx_last, int[] chosen_points )
    {
        double tolerance_sqd = fTolerance * fTolerance;

        // A span with no interior point needs nothing.
        if ( idx_last <= idx_first + 1 ) return;

        // record distance
        double farthest_distance_sqd = 0;

        int	farthest_idx = idx_first;

        VRDoublePoint offset_first_point = points[ idx_first ];
        VRDoublePoint temp;

        // vu is the span's direction; w_dot_vu / vu_dot_vu is the projection parameter of each
        // interior point along it.
        VRDoublePoint vu = VRDoublePoint.subtract(points[idx_last], offset_first_point );

        // precalc for speed
        double vu_dot_vu = VRDoublePoint.dotProduct(vu, vu);
        double w_dot_vu;
        double distsquared;

        for ( int analysis_idx = idx_first + 1; analysis_idx < idx_last; analysis_idx++ )
        {
            VRDoublePoint w = VRDoublePoint.subtract(points[analysis_idx], offset_first_point);

            w_dot_vu = VRDoublePoint.dotProduct(w, vu);
            // A projection at or before the start measures the distance to the first point.
            if ( w_dot_vu <= 0 )
            {
                // closest to the first point
                distsquared = VRDoublePoint.d2( points[analysis_idx], offset_first_point );

                if ( distsquared <= farthest_distance_sqd )
                    continue;

                farthest_idx = analysis_idx;
                farthest_distance_sqd = distsquared;
                continue;
            }

            // A projection at or beyond the end measures the distance to the last point.
            if ( vu_dot_vu <= w_dot_vu )
            {
                // closest to the last point
                distsquared = VRDoublePoint.d2( points[analysis_idx], points[idx_last] );

                if ( distsquared <= farthest_distance_sqd )
                    continue;

                farthest_idx = analysis_idx;
                farthest_distance_sqd = distsquared;
                continue;
            }

            // Otherwise the foot of the perpendicular is first + vu times the parameter. For
            // example, first (0,0), last (10,0) and point (4,3) give parameter 0.4, foot (4,0) and
            // squared distance 9.
            VRDoublePoint offset_intermediate_point = VRDoublePoint.multiply(vu, ( w_dot_vu / vu_dot_vu ) );
            temp = VRDoublePoint.add(offset_first_point, offset_intermediate_point);

            distsquared = VRDoublePoint.d2( points[analysis_idx], temp );

            if ( distsquared <= farthest_distance_sqd )
                continue;

            farthest_idx = analysis_idx;
            farthest_distance_sqd = distsquared;
        }

        // The farthest point beyond tolerance is kept and both halves are processed; otherwise all
        // interior points stay unmarked. In the example above, tolerance 2 (squared 4) keeps the
        // point, while tolerance 3 (squared 9) does not, since the test is strict.
        if ( farthest_distance_sqd > tolerance_sqd )
        {
            chosen_points[ farthest_idx ] = 1;
            simplifyDP( fTolerance, points, idx_first, farthest_idx, chosen_points );
            simplifyDP( fTolerance, points, farthest_idx, idx_last, chosen_points );
        }
    }

    public String getNameAndTimeClosestPoint(VRIntegerPoint realPos)
    {
        double[] closest = getClosestPoint(realPos);
        // Null when no point or segment qualified.
        if(closest[0] < 0)
            return null;
        VRTrackPoint p1 = mPoints.elementAt((int) closest[0]);
        VRTrackPoint p2 = null;
        // A non-zero lambda interpolates toward the next point.
        if(closest[2] != 0)
            p2 = mPoints.elementAt((int) closest[0]+1);

        if(p1 != null)
        {
            long time = p1.getTime();
            String speedStr = null;
            if(p2 != null)
            {
                // Linear interpolation of the times: lambda 0.25 between 1000 and 2000 gives 1250.
                time = (long) (closest[2] * p2.getTime() + (1 - closest[2]) * time);
                //calculate speed
                long timeVariation = p2.getTime() - p1.getTime();
                if(timeVariation > 0)
                {
                    // Speed is the metres between the two points divided by the difference of
                    // their time values.
                    double metres = VRCoordConvertor.getConvertor().distanceBetweenPointsMetres(p2.getENPoint(), p1.getENPoint());
                    speedStr = VRUnits.writeSpeedMetresPerSecondToString(metres / timeVariation, UserSettings.getInstance().getLengthType(), true);
                }
            }

            // The result reads name [date time / speed], with the name and the speed parts left
            // out when absent.
            StringBuffer nameAndTime = new StringBuffer();
            if(getName() != null)
            {
                nameAndTime.append(getName());
                nameAndTime.append(' ');
            }
            nameAndTime.append('[');
            nameAndTime.append(DateFormat.getDateTimeInstance().format(new Date(time)));
            if(speedStr != null && speedStr.length() > 0)
            {
                nameAndTime.append(" / ");
                nameAndTime.append(speedStr);
            }
            nameAndTime.append(']');
            return nameAndTime.toString();
        }

        return null;
    }

    @Override
    public synchronized void saveToGPX(BufferedWriter writer, boolean saveNameAndDescription) throws IOException
    {
        // Exports only when getTypeValue gives 9, which this class returns.
        if (getTypeValue() == 9)
            VRGPXConvertor.saveTrackToGPX(writer, this, saveNameAndDescription);
    }

    public synchronized boolean recover(
        String nominalFilename, String nominalAppFolderName)
    {
        mFilename = nominalFilename;
        mAppFolderId = nominalAppFolderName;

        // Loads with header reading on, so the name, colour and server id can come from a JSON
        // file.
        loadFromFile(nominalFilename, true);

        // Success needs the file not flagged missing and at least one point.
        if ( ( my_runtime_flags & 2 ) == 0 && getCount() > 0 )
        {
            reCalculateBounds();

            VRTrackPoint firstPoint = mPoints.elementAt(0);

            if (firstPoint != null)
            {
                if (getName() == null)
                {
                    //build a default name from the track title string
                    //concatenated with the time of the first point.
                    String deffstringStart = VRApplication.getAppContext().getString(R.string.tracks_track_title);

                    // The default name is the track title followed by the first point's date and
                    // time.
                    String name = deffstringStart + " " + DateFormat.getDateTimeInstance().format(new Date(firstPoint.getTime()));

                    if (name != null)
                        setName(name);
                }
            }
            // The points now count as kept in a separate file.
            my_flags |= 0x10;

            // A track with points can still be rejected, because isGarbage also checks duration
            // and distance.
            return !isGarbage();
        }
        else
        {
            // Failure forgets the filename but keeps the folder id set above.
            mFilename = null;
            return false;
        }
    }

    // tracks are ordered by their start time (in seconds)
    @Override
    public int compareTo(VRBaseObject object)
    {
        // A null argument sorts after this track.
        if (object == null) return -1;
        if (object == this) return 0;

        // Objects of another type go straight to the base comparison.
        if (object.getTypeValue() == 9)
        {
            final VRTrack otherTrack = (VRTrack) object;
            // The difference of first times is divided by 1000 and truncated. For example, 4500
            // apart gives 4, while tracks less than 1000 apart give 0 and fall back to the base
            // ordering.
            final int trackCompareDiff =
                (int)((getStats().getFirstTimeBlocking() - otherTrack.getStats().getFirstTimeBlocking()) / 1000L);

            if(trackCompareDiff != 0)
                return trackCompareDiff;
        }

        return super.compareTo(object);
    }

    public static boolean readTimestampAsLong(long trackSizeMinus4, int num_points)
    {
        // True only for an exact size match: with S as the long-timestamp record size, n points
        // must take n * (S + 4) bytes; any other size selects the short layout.
        return trackSizeMinus4 == num_points * (VRTrackPoint.getSaveToFileSize(true) + 4);
    }

    public synchronized VRTrackPoint getFirstPointHavingPosition()
    {
        loadPointDataIfNecessary();

        if (mPoints == null)
            return null;

        for (int i=0; i<mPoints.size(); ++i)
        {
            VRTrackPoint p = mPoints.get(i);
            if (p != null && p.hasPosition() )
                return p;
        }

        return null;
    }

    public synchronized VRTrackPoint getLastPoint()
    {
        loadPointDataIfNecessary();

        if (mPoints != null && mPoints.size() > 0)
            return mPoints.lastElement();

        return null;
    }

    public synchronized VRTrackPoint getLastLastPoint()
    {
        loadPointDataIfNecessary();

        // The point before the last one, which needs at least two points.
        if (mPoints != null && mPoints.size() > 1)
            return mPoints.elementAt(mPoints.size() - 2);

        return null;
    }

    public synchronized VRTrackPoint getLastSegmentStart()
    {
        loadPointDataIfNecessary();

        if (mPoints != null && mPoints.size() > 0)
        {
            // Scans backwards, so the latest segment start is returned; null when no point is
            // marked.
            for (int i = mPoints.size()-1; i>=0; --i )
            {
                VRTrackPoint p = mPoints.elementAt(i);
                if (p.isSegmentStart())
                    return p;
            }

            return null;
        }
        return null;
    }

    public void setTrackServerId(String trackId)
    {
       mTrackServerId = trackId;
    }

    @Override
    public String getServerId()
    {
        return mTrackServerId;
    }

    /**
     * Re-projects the points but does not load them. It returns the live list, so changes made by
     * the caller affect the track.
     */
    public Vector<VRTrackPoint> getPoints()
    {
        convertPointCoordinatesIfNecessary();
        return mPoints;
    }

    public List<VRTrackPoint> getPointsSinceTimestamp(long timeStamp, int pointsNeeded, boolean diskLoaded)
    {
        ArrayList<VRTrackPoint> points = new ArrayList<>();

        // Uses only points already in memory and never loads them.
        if (mPoints == null)
            return points;

        for (int i=0, s=mPoints.size(); i<s; ++i)
        {
            VRTrackPoint p = mPoints.get(i);
            // Only points strictly later than the timestamp are kept.
            if (p != null && p.getTime() > timeStamp )
            {
                points.add(p);
                // Stops once the list holds more than pointsNeeded, so up to pointsNeeded + 1
                // points come back; zero or less means no limit.
                if (pointsNeeded > 0 && points.size() > pointsNeeded)
                {
                    return points;
                }
            }
        }

        return points;
    }

    public Collection<VRCoordinate> getImportantCoordinates()
    {
        //if track points loaded
        loadPointDataIfNecessary();

        if (mPoints == null)
            return new ArrayList<>();

        final int trackSize = mPoints.size();
        // Samples about 100 points: 250 points give step 2 (indices 0, 2, ... 248), and fewer than
        // 100 points use every point.
        int step = trackSize < 100 ? 1 : trackSize / 100;

        ArrayList<VRCoordinate> coords = new ArrayList<>();

        for(int i=0; i<trackSize; i += step)
        {
            VRTrackPoint p = mPoints.get(i);
            if (p.hasPosition())
            {
                coords.add( p.getCoordinate() );
            }
        }

        // The last point is appended when sampling skipped it, provided at least one sampled point
        // had a position.
        if ( !coords.isEmpty()
                && mPoints.get( trackSize - 1 ).hasPosition() )
        {
            VRCoordinate lastCoord = ( coords.get( coords.size() - 1 ) );
            if ( !lastCoord.equals( mPoints.get( trackSize - 1 ).getCoordinate() ) )
            {
                coords.add( mPoints.get( trackSize - 1 ).getCoordinate() );
            }
        }

        return coords;
    }

    /**
     * The order matters: the coordinate system is recorded before conversion so that
     * convertPointCoordinatesIfNecessary compares against it, and the bounds are rebuilt last.
     */
    private void setPoints(Vector<VRTrackPoint> points, short coordSystemOfPoints)
    {
        mCoordinateSystemOfPoints = coordSystemOfPoints;
        mPoints = points;
        mCount = points.size();
        convertPointCoordinatesIfNecessary();
        reCalculateBounds();
    }

    private void setPoints(Vector<VRTrackPoint> points)
    {
        // -1 marks the system as unknown, so the following conversion re-projects every point
        // unless the grid type is also -1.
        setPoints(points, (short) -1);
    }

    @Override
    public void convertCoordinatesIfNecessary(short toCoordType)
    {
        // Base class conversion runs first, then the points are brought to the grid type.
        super.convertCoordinatesIfNecessary(toCoordType);
        convertPointCoordinatesIfNecessary();
    }

    private void convertPointCoordinatesIfNecessary()
    {
        short toCoordType = getGridPositionCoordType();

        // Points of a track whose file is flagged missing are not converted.
        if (getPointsFileMissing())
            return;

        if (mCoordinateSystemOfPoints != toCoordType)
        {
            // Works on a local reference. If mPoints is swapped during the loop, the new list is
            // not marked as converted and is converted on a later call.
            final Vector<VRTrackPoint> points = mPoints;
            if (points != null)
            {
                // This will ask the point for LatLng, and then update their ENs
                for (int i=0; i<points.size(); ++i)
                {
                    VRTrackPoint p = points.get(i);
                    if (p != null)
                        p.updateFromLatLon(toCoordType);
                }

                if (points == mPoints)
                    mCoordinateSystemOfPoints = toCoordType;

                // The bounds follow the new EN positions. The point load nested inside finds the
                // types equal and returns at once.
                reCalculateBounds();
            }
        }
    }

    public void replaceAllPoints(Vector<VRTrackPoint> mPoints)
    {
        // Counts, re-projects and rebounds the new list; the stats cache and the resave bit are
        // not touched.
        setPoints( mPoints );
    }

    // Check whether the track does not have any points that have a position
    public synchronized boolean isEmpty()
    {
        return isEmpty(true);
    }

    // Check whether the track does not have any points that have a position.
    // When optionToCheckForValidPositions is false, the check will only work on whether the
    // track has any points. This can save time.
    public synchronized boolean isEmpty(boolean optionToCheckForValidPositions)
    {
        loadPointDataIfNecessary();

        if (mPoints == null || mPoints.size() <= 0)
            return true;

        if (!optionToCheckForValidPositions)
        {
            return false;
        }

        boolean hasPos = false;

        // Stops at the first point with a position.
        for (int i=0; !hasPos && i < mPoints.size(); ++i)
        {
            hasPos = mPoints.elementAt(i).hasPosition();
        }

        return hasPos != true;
    }

    public void initialiseRuntimeFlags()
    {
        // Clears the resave and missing-file bits.
        my_runtime_flags &= ~3;
    }

    public void initializeWithEmptyList()
    {
        // Gives a list that addPoint can extend without loading; the coordinate system tag is left
        // as it was.
        mPoints = new Vector<>();
        mCount = 0;
    }

    public boolean isGarbage()
    {
        // Empty, under 2000 in duration or under 1 in distance, as the stats report them. The
        // stats may be computed blocking here.
        return getCount() == 0 || getStats().getDurationBlocking(null) < 2000 || getStats().getDistanceBlocking(true, null) < 1;
    }

    public boolean isRecordingTrackFlag()
    {
        return flag_is_recording_track;
    }

    public void setIsRecordingTrackFlag( boolean new_value )
    {
        flag_is_recording_track = new_value;
    }

    @Override
    public boolean isPublic()
    {
        String serverId = getServerId();

        if (serverId == null)
            return false;

        // Any server id containing PRIVATE counts as private, and a track with no id is not
        // public.
        return !serverId.contains("PRIVATE");
    }

    public Boolean getUnuploadedTrackPrivacy()
    {
        // Null when no value has been stored for the key.
        if(hasProperties() && getProperties().has("unUploadedPrivacy"))
        {
            return getProperties().getBoolean("unUploadedPrivacy", true);
        }
        return null;
    }

    public void setUnuploadedTrackPrivacy(boolean privacy)
    {
        // Stored only before the track has a server id.
        if(getServerId() == null)
        {
            getProperties().put("unUploadedPrivacy", privacy);
        }
    }

    @Override
    public String getBaseObjectId()
    {
        return VRTrack.getBaseObjectIdFromPoiId(getPOIID());
    }

    public static String getBaseObjectIdFromPoiId(int poiId)
    {
        // For example, POI id 42 gives "track-42".
        return "track-" + poiId;
    }

    public static boolean isOfTypeByBaseObjectId(String baseObjectId)
    {
        if(baseObjectId.startsWith("track-"))
            return true;
        return false;
    }

    public static int getPoiIdFromBaseObjectId(String baseObjectId)
    {
        if(!isOfTypeByBaseObjectId(baseObjectId))
            return 0;
        // Parses what follows the six-character prefix: "track-42" gives 42, and a non-numeric
        // remainder throws NumberFormatException.
        return Integer.parseInt(baseObjectId.substring(6));
    }

    public HashMap<Integer, Boolean> getSegmentIndexes()
    {
        // Built once from the loaded points and then reused, since nothing in this class clears
        // it. Null is returned while the points are unloaded.
        if (segmentsIndexes != null)
            return segmentsIndexes;

        if (mPoints == null)
            return null;

        segmentsIndexes = new HashMap<Integer, Boolean>();

        for (int i=0; i<mPoints.size(); ++i)
        {
            VRTrackPoint p = mPoints.get(i);
            if (p.isSegmentStart())
            {
                // Only segment starts are stored, so a missing key means the point is not a start.
                segmentsIndexes.put(i, true);
            }
        }

        return segmentsIndexes;
    }

    public void setRoutePoiId(int routePoiId)
    {
        mRoutePoiId = routePoiId;
    }

    public int getRoutePoiId()
    {
        return mRoutePoiId;
    }

    public Observable<String> getRouteServerId(final boolean allowPrivate)
    {
        if (getRoutePoiId() == 0 )
            return Observable.just(null);

        return RoutesPersistenceController.loadRoute(getRoutePoiId())
                .map(new Func1<VRRoute, String>()
                {
                    @Override
                    public String call(VRRoute vrRoute)
                    {
                        if (vrRoute == null)
                            return null;

                        // A private route is considered only when allowPrivate is true. Its id is
                        // then returned only if the route looks similar or the debug setting
                        // forces it.
                        if (allowPrivate || vrRoute.isPublic())
                        {
                            return isRouteSimilar(vrRoute) || DebugSettings.getInstance().getForceRouteOnTrack()
                                    ? vrRoute.getServerId() : null;
                        }
                        else
                        {
                            return null;
                        }
                    }
                });
    }

    // returns a pair (server id, is public)
    public Observable<Pair<String, Boolean>> getRouteServerNameAndPrivacy()
    {
        if (getRoutePoiId() == 0 )
            return Observable.just(null);

        return RoutesPersistenceController.loadRoute(getRoutePoiId())
                .map(new Func1<VRRoute, Pair<String, Boolean>>()
                {
                    @Override
                    public Pair<String, Boolean> call(VRRoute vrRoute)
                    {
                        if (vrRoute == null)
                            return null;

                         // Unlike getRouteServerId, private routes are not filtered out; their
                         // privacy is reported in the pair instead.
                         return isRouteSimilar(vrRoute) || DebugSettings.getInstance().getForceRouteOnTrack()
                                    ? new Pair<String, Boolean>(vrRoute.getServerId(), vrRoute.isPublic()) : null;
                    }
                });
    }

    private boolean isRouteSimilar(VRRoute vrRoute)
    {
        // Needs a stats distance over 100 and overlapping bounds; both may block on stats or on
        // loading the points.
        boolean longEnough = getStats().getDistanceBlocking(true, null) > 100;
        boolean areaIntersects = getBounds().intersects(vrRoute.getBounds());

        return longEnough && areaIntersects;
    }

    public MemoryKeyValueStore getProperties()
    {
        // created lazily
        if(mProperties == null)
        {
            mProperties = new MemoryKeyValueStore();
        }
        return mProperties;
    }

    public boolean hasProperties()
    {
        if(mProperties == null || mProperties.isEmpty())
        {
            return false;
        }
        return true;
    }

    public void setProperties(MemoryKeyValueStore mProperties)
    {
        this.mProperties = mProperties;
    }

    public boolean containsHRData()
    {
        return false;
    }

    @Override
    public int getTypeValue()
    {
        // compareTo and saveToGPX test for this same value.
        return 9;
    }
}
