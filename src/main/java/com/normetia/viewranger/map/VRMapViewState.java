/*
 * Keeps the state of one map view (its centre, scale, cursor, visible image and view rectangles)
 * and converts points between map units and display pixels. The setters for centre, scale, image
 * size and the grid flags feed updateData. That method recomputes the pixel size, the extra scale
 * divisor, the snapped centre and the visible map rectangle, so the conversion methods read values
 * consistent with the last such setter. When the download grid is shown, updateData also rebuilds
 * a per-cell coverage array and, for online maps, a selection rectangle in map and display units.
 * A static last centre is shared by every instance.
 */
package com.normetia.viewranger.map;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;

/**
 * Representation of map view state including transforms between display and map units.
 */
public class VRMapViewState
{
    // Constants //////////////////////////////////////////////////////////////////////////////////
    private static VRIntegerPoint sMapsLastCenter = new VRIntegerPoint();

    /// Returns a copy of the current map center
    public static VRIntegerPoint getMapsLastCenter()
    {
        // The value reflects the last setCenterPoint call on any instance, since the field is
        // static; setCenterPointAndScale and cloneMapState leave it unchanged.
        return new VRIntegerPoint(sMapsLastCenter);
    }

    // Instance Variables /////////////////////////////////////////////////////////////////////////
    private VRRectangle image_rect = null;
    /**
     * Centre of image_rect, refreshed by updateData and used as the reference point when
     * displayToMap is called without the view offset.
     */
    private VRIntegerPoint image_rect_centre = null;
    private VRRectangle view_rect = null;
    private VRRectangle mapcoord_rect = null;

    /**
     * Unrounded centre in map units as set by callers; the conversions never read it directly,
     * only the rounded centre derived from it in updateData.
     */
    private VRIntegerPoint mapcoord_centre_point = null;
    /**
     * Holds ten times the centre (divided by the extra factor when one is set), snapped by
     * roundCentrePoint so that whole pixels line up with it.
     */
    private VRIntegerPoint mapcoord_rounded_centre = null;
    private VRIntegerPoint my_cursor_point = null;
    /**
     * Metres per pixel at the centre's northing as reported by VRCoordConvertor; zero disables the
     * extra-factor path in updateData.
     */
    private volatile double my_pixel_size_metres_at_centre = 0.0;
    private volatile int my_cursor_mode = 0;
    private volatile float mRotationAngle = 0;

    /**
     * Scale used by the conversions: mExternalScaleFactor divided by the user scale correction,
     * rounded and held at 1 or more; it is -1 until setScaleFactor first runs.
     */
    private volatile int my_scale_factor;
    /**
     * Scale after constrainScale; reported by getScaleFactor and used both to snap the centre and
     * to choose the extra factor.
     */
    private volatile int mExternalScaleFactor;
    /**
     * Divisor from getExtraScaleFactor, or 0; when nonzero, the conversions work in map units
     * divided by it and divide the scale by it as well.
     */
    private volatile int my_scale_factor_extra_factor;

    private volatile boolean my_show_download_grid = false;
    private volatile boolean mDownloadAllVisibleArea = false;

    // Grid coverage cache
    private VRRectangle mCachedGridRange = new VRRectangle();
    /**
     * Coverage bytes for the cells in mCachedGridRange, stored column by column at (column - left)
     * * rowCount + (row - bottom), where rowCount = top - bottom + 1; the range holds cell
     * indices, not map units.
     */
    private byte[] mCachedCoverage = new byte[0];

    VRMapController mController = null;

    SOMREditor mOnlineMapSelectionController = null;

    /**
     * Map point where an online grid selection began; it is paired with the cursor point to build
     * the selection rectangles.
     */
    private VRIntegerPoint mGridSelectionStartPoint = null;

    /**
     * Selected grid cells in map units, and the same area in display pixels; both are rebuilt by
     * updateDownloadGrid and zeroed outside online or hybrid saved-map modes.
     */
    private VRRectangle my_grid_selection_rect_map = null;
    private VRRectangle my_grid_selection_rect = null;

    // Utility objects - kept to avoid reallocation
    private VRIntegerPoint         mapTopLeftPt = new VRIntegerPoint();
    /**
     * Scratch corners reused by updateData for the display-to-map conversion of the image
     * rectangle.
     */
    private VRIntegerPoint         mapBottomRightPt = new VRIntegerPoint();

    // grid download ranges & objects
    private int grid_scale = 25000;
    /**
     * Working values for updateDownloadGrid, kept between calls to avoid allocation; the grid
     * bounds are in map units, while ncx, ncy and start_x through end_y are cell indices counted
     * from the bounds' left and top.
     */
    private VRRectangle my_grid_bounds_map = new VRRectangle();
    private int my_grid_spacing_map = 0;
    private int[] gridParams = null;
    private VRRectangle vis_rect = new VRRectangle();
    private VRIntegerPoint origin = new VRIntegerPoint();
    private VRIntegerPoint centre = new VRIntegerPoint();
    private boolean doing_rect = false;
    private int ncx = 0;
    private int ncy = 0;
    private int start_x = 0;
    private int end_x = 0;
    private int start_y = 0;
    private int end_y = 0;
    private int nx = 0;
    private int ny = 0;
    private byte[] coverage = null;
    private int cStartX = 0;
    private int cEndX = 0;
    private int cStartY = 0;
    private int cEndY = 0;

    // mapping utilities
    VRIntegerPoint pt0 = new VRIntegerPoint();
    /**
     * Scratch fields shared by mapToDisplay and updateDownloadGrid; because they live on the
     * instance, the conversion methods are synchronized so concurrent calls cannot overwrite each
     * other's intermediate values.
     */
    VRIntegerPoint pt1 = new VRIntegerPoint();
    private int ptX = 0;
    private int ptY = 0;
    private int remx = 0;
    private int remy = 0;
    private int scaled_scaleFactor = 0;
    private int cellX = 0;
    private int cellY = 0;
    private int coverageIndex = 0;
    private int cachedCoverageIndex = 0;

    /**
     * Return extra scaling factor
     */
    private int getExtraScaleFactor(int sf)
    {
        // The first matching divisor wins, in the order 10, 45, 16, 8, 4, 2. For example, 90 gives
        // 10, 135 gives 45, 48 gives 16, and an odd scale such as 25 gives 0, meaning no extra
        // factor. A scale of 0 returns 10, and the initial -1 returns 0.
        if (sf % 10 == 0)
            return 10;
        if (sf % 45 == 0)
            return 45;
        if (sf % 16 == 0)
            return 16;
        if (sf % 8 == 0)
            return 8;
        if (sf % 4 == 0)
            return 4;
        if (sf % 2 == 0)
            return 2;
        return 0;
    }

    /**
     * Picks the user's correction for online layers or for premium maps, depending on the
     * controller's current layer; setScaleFactor divides by it, so a correction above 1 makes
     * my_scale_factor smaller than the external scale.
     */
    public double getUserScaleFactor()
    {
        if (mController.isUsingOnlineMapLayer())
            return UserSettings.getInstance().getUserOnlineMapScaleCorrection();
        else
            return UserSettings.getInstance().getUserPremiumMapScaleCorrection();
    }

    // Constructor ////////////////////////////////////////////////////////////////////////////////
    public VRMapViewState(VRMapController controller,
                          SOMREditor onlineMapSelectionController)
    {
        // Scales start at -1 and every rectangle starts empty, so conversions give no useful
        // result until setVisibleImageRect and setScaleFactor have run.
        mController  = controller;
        my_scale_factor = -1;
        mExternalScaleFactor = -1;
        image_rect = new VRRectangle(0,0,0,0);
        view_rect = new VRRectangle(0,0,0,0);
        mapcoord_rect = new VRRectangle(0,0,0,0);
        image_rect_centre = new VRIntegerPoint(0,0);
        mapcoord_centre_point = new VRIntegerPoint(0, 0);
        mapcoord_rounded_centre = new VRIntegerPoint(mapcoord_centre_point);
        my_cursor_point = new VRIntegerPoint(mapcoord_centre_point);
        mOnlineMapSelectionController = onlineMapSelectionController;

        mGridSelectionStartPoint = new VRIntegerPoint();
        my_grid_selection_rect_map = new VRRectangle();
        my_grid_selection_rect = new VRRectangle();

    }
    
    // Public Methods /////////////////////////////////////////////////////////////////////////////


    @Override
    public VRMapViewState clone()
    {
        // The new instance shares the controller and selection controller references;
        // cloneMapState then copies the view, scale, cursor, grid cache and selection values.
        VRMapViewState clone = new VRMapViewState(mController,
                                                  mOnlineMapSelectionController);
        clone.cloneMapState(this);
        return clone;
    }

    /**
     * Points and rectangles go through set and setRect into this instance's own objects rather
     * than by assigning references. The grid working fields are not copied; updateDownloadGrid
     * recomputes them on its next run.
     */
    public synchronized void cloneMapState(VRMapViewState state)
    {
        mController = state.mController;
        mOnlineMapSelectionController = state.mOnlineMapSelectionController;

        this.mapcoord_centre_point.set(state.mapcoord_centre_point);
        this.my_cursor_point.set(state.my_cursor_point);
        this.mapcoord_rounded_centre.set(state.mapcoord_rounded_centre);
        this.image_rect_centre.set(state.image_rect_centre);
        this.image_rect.setRect(state.image_rect);
        this.view_rect.setRect(state.view_rect);
        this.mapcoord_rect.setRect(state.mapcoord_rect);
        this.my_pixel_size_metres_at_centre = state.my_pixel_size_metres_at_centre;
        this.my_cursor_mode = state.my_cursor_mode;
        this.my_scale_factor = state.my_scale_factor;
        this.mExternalScaleFactor = state.mExternalScaleFactor;
        this.my_scale_factor_extra_factor = state.my_scale_factor_extra_factor;
        this.my_show_download_grid = state.my_show_download_grid;
        // The coverage array is resized to the source length first, so the arraycopy below covers
        // the whole source array.
        if (this.mCachedCoverage.length != state.mCachedCoverage.length)
            mCachedCoverage = new byte[ state.mCachedCoverage.length ];
        try
        {
            System.arraycopy(state.mCachedCoverage, 0,
                             this.mCachedCoverage, 0,
                             this.mCachedCoverage.length);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {/*That's ok - not a lot we can do*/}
        this.mCachedGridRange.setRect(state.mCachedGridRange);
        
        this.mGridSelectionStartPoint.set(state.mGridSelectionStartPoint);

        this.my_grid_selection_rect_map.setRect(state.my_grid_selection_rect_map);
        this.my_grid_selection_rect.setRect(state.my_grid_selection_rect);
        this.mDownloadAllVisibleArea = state.mDownloadAllVisibleArea;

        this.mRotationAngle = state.mRotationAngle;
    }

    public boolean isShowingDownloadGrid()
    {
        return my_show_download_grid;
    }
    
    /**
     * Turning the grid on drops any cached coverage so every visible cell is queried afresh, and
     * updateData then rebuilds it; turning it off keeps the old cache.
     */
    public synchronized void setShowDownloadGrid(boolean show)
    {
        my_show_download_grid = show;

        if (my_show_download_grid) clearCachedGrid();
        updateData();
    }

    public boolean isDownloadAreaSet()
    {
        return mDownloadAllVisibleArea;
    }
    /**
     * Stores the flag and refreshes the derived state; the grid computation in this class does not
     * read the flag.
     */
    public void setDownloadArea(boolean isDownloadAllVisibleArea)
    {
        mDownloadAllVisibleArea = isDownloadAllVisibleArea;
        updateData();
    }

    /**
     * Same as mapToDisplay(pt, true), giving coordinates relative to the image rectangle.
     */
    public synchronized void mapToDisplay(VRIntegerPoint pt)
    {
        mapToDisplay(pt, true);
    }
    
    /**
     * Changes pt in place: each coordinate is scaled by 10 (after division by the extra factor
     * when one is set), offset from the rounded centre, divided by the scale and placed around the
     * view centre. For example, with no extra factor, scale 30, rounded centre x 12330 and view
     * centre x 500, map x 1248 gives 12480 - 12330 = 150, plus 15000, divided by 30 is 505.
     */
    public synchronized void mapToDisplay(VRIntegerPoint pt, boolean useDrawOffset)
    {
        ptX = pt.x;
        ptY = pt.y;
        scaled_scaleFactor = my_scale_factor;        
        if (my_scale_factor_extra_factor != 0)
        {
            // Splitting off the remainder keeps the lost digit: 1234 with extra factor 10 becomes
            // 123 * 10 + 4 * 10 / 10 = 1234, and scale 50 becomes 5.
            remx = ptX % my_scale_factor_extra_factor;
            remy = ptY % my_scale_factor_extra_factor;
            ptX /= my_scale_factor_extra_factor;
            ptY /= my_scale_factor_extra_factor;
            scaled_scaleFactor /= my_scale_factor_extra_factor;
            ptX *= 10;
            ptY *= 10;
            ptX += remx * 10 / my_scale_factor_extra_factor;
            ptY += remy * 10 / my_scale_factor_extra_factor;
        }
        else
        {
            ptX *= 10;
            ptY *= 10;
        }
        // A scale smaller than the extra factor would divide down to 0; clamping it to 1 avoids a
        // division by zero below.
        if (scaled_scaleFactor == 0) scaled_scaleFactor = 1;
        ptX -= mapcoord_rounded_centre.x;
        ptY -= mapcoord_rounded_centre.y;
        ptX += view_rect.getCenterPoint().x * scaled_scaleFactor;
        // Display y grows downward while map y grows upward, hence the subtraction from the view
        // centre.
        ptY = view_rect.getCenterPoint().y * scaled_scaleFactor - ptY;
        remx = ptX < 0 ? ptX % scaled_scaleFactor : 0;
        remy = ptY < 0 ? ptY % scaled_scaleFactor : 0;
        ptX /= scaled_scaleFactor;
        ptY /= scaled_scaleFactor;
        if (remx > 0) ptX--;
        if (remy > 0) ptY--;

        // With the offset, results are relative to the image rectangle centred in the view: a view
        // 1000 wide holding an image 800 wide shifts x left by 100.
        if (useDrawOffset)
        {
            ptX -= (view_rect.width() - image_rect.width()) / 2;
            ptY -= (view_rect.height() - image_rect.height()) / 2;
        }

        pt.set(ptX, ptY);
    }

    /**
     * Inverse of mapToDisplay, changing pt in place; with useOffset the pixel is taken relative to
     * the view centre, otherwise relative to the image centre. For example, with no extra factor,
     * scale 30 and rounded centre x 12330, a pixel 5 right of centre gives 5 * 30 + 12330 = 12480,
     * which divided by 10 is map x 1248.
     */
    public synchronized void displayToMap(VRIntegerPoint pt, boolean useOffset)
    {
        // Correct for offsets.
        if (useOffset)
        {
            pt.x -= view_rect.getCenterPoint().x;
            pt.y = view_rect.getCenterPoint().y - pt.y;
        }
        else
        {
            pt.x -= image_rect_centre.x;
            pt.y = image_rect_centre.y - pt.y;
        }

        // Scale back
        if (my_scale_factor_extra_factor != 0) // special case more accurate scaling algorithm
        {
            // The rounded centre here is ten times the map value divided by the extra factor, so
            // dividing by 10 and multiplying by the factor returns map units: scale 50, factor 10,
            // pixel offset 2 and centre 1235 give 2 * 5 + 1235 = 1245, then 124, then 1240.
            pt.multiply(my_scale_factor / my_scale_factor_extra_factor);
            pt.add(mapcoord_rounded_centre);
            pt.divide(10);
            pt.multiply(my_scale_factor_extra_factor);
        }
        else
        {
            pt.multiply(my_scale_factor);
            pt.add(mapcoord_rounded_centre);
            pt.divide(10);
        }
        pt.set(pt);
    }

    /**
     * Rounds the centre point so map units round up or down properly at the
     * given scale
     */
    public static void roundCentrePoint(VRIntegerPoint pt, int sf, int sf2)
    {
        // The result is divisor * round(10 * coordinate / sf), which is ten times the coordinate
        // snapped to whole pixels. With sf 30 and no sf2, x 1234 gives round(411.33) = 411, times
        // 30 = 12330. With sf 50 and sf2 10, the divisor is 5, and x 1234 gives round(246.8) =
        // 247, times 5 = 1235.
        double pixel_units_per_sf = sf / 10.0;
        long divisor = (long) (sf2 != 0 ? (sf / sf2) : sf);
        pt.x = (int) (divisor * Math.round((double) (pt.x) /
                                           pixel_units_per_sf));
        pt.y = (int) (divisor * Math.round((double) (pt.y) /
                                           pixel_units_per_sf));
    }

    // Private Methods ////////////////////////////////////////////////////////////////////////////

    /**
     * updates whatever needs updating - to be called when centre, topleft or
     * image rectangle change
     */
    private synchronized void updateData()
    {
        // get pixel size
        my_pixel_size_metres_at_centre = VRCoordConvertor.getConvertor().
               getPixelSizeMetresForNorthing(mapcoord_centre_point.y,
                                             (short) -1);

        // The extra factor must be chosen before the centre is rounded, because roundCentrePoint
        // takes it as its divisor argument.
        my_scale_factor_extra_factor = (my_pixel_size_metres_at_centre != 0
                                        ? getExtraScaleFactor(mExternalScaleFactor) : 0);
        mapcoord_rounded_centre.set(mapcoord_centre_point);
        roundCentrePoint(mapcoord_rounded_centre,
                         mExternalScaleFactor, my_scale_factor_extra_factor);
        // The image centre and rounded centre have to be ready before the corners are converted,
        // since displayToMap reads both.
        image_rect_centre = image_rect.getCenterPoint();
        mapTopLeftPt.set(image_rect.left, image_rect.top);
        displayToMap(mapTopLeftPt, false);
        mapBottomRightPt.set(image_rect.right, image_rect.bottom);
        displayToMap(mapBottomRightPt, false);
        // Display top-left maps to the larger map y because of the y flip, so the map rectangle is
        // assembled from crossed corners and then normalized.
        mapcoord_rect.setRect(mapTopLeftPt.x,
                              mapBottomRightPt.y,
                              mapBottomRightPt.x,
                              mapTopLeftPt.y);
        mapcoord_rect.normalizeRect();

        // The grid is rebuilt here only while it is shown; otherwise recalculateDownloadGrid is
        // the sole caller of updateDownloadGrid.
        if (my_show_download_grid) updateDownloadGrid();
    }

    // Getters & Setters //////////////////////////////////////////////////////////////////////////
    public synchronized VRRectangle getVisibleRect()
    {
        // Returns the live internal rectangle; the getters below do the same, so a caller that
        // modifies the result modifies this state.
        return image_rect;
    }

    public synchronized VRRectangle getVisibleRectMap()
    {
        return mapcoord_rect;
    }
    
    /**
     * Same object as getVisibleRectMap returns.
     */
    public synchronized VRRectangle getMapDrawRect()
    {
        return mapcoord_rect;
    }
    
    /**
     * Wraps the current map rectangle with the configured country, allocating a new
     * VRCoordinateRect on each call.
     */
    public VRCoordinateRect getMapDrawCoordinateRect()
    {
        return new VRCoordinateRect(mapcoord_rect,
                MapSettings.getInstance().getCountry());
    }

    public synchronized VRIntegerPoint getCenterPoint()
    {
        return mapcoord_centre_point;
    }

    public synchronized VRIntegerPoint getCursorPoint()
    {
        return my_cursor_point;
    }

    public double getPixelSizeMetresAtCentre()
    {
        return my_pixel_size_metres_at_centre;
    }
    
    public int getCursorMode()
    {
        return my_cursor_mode;
    }

    /**
     * Reports the constrained external scale, not the user-corrected my_scale_factor used for
     * drawing.
     */
    public int getScaleFactor()
    {
        return mExternalScaleFactor;
    }
    
    /**
     * The scale is not re-constrained here, although constrainScale depends on the image size, so
     * a resize keeps the previous cap until setScaleFactor runs again.
     */
    public synchronized void setVisibleImageRect(VRRectangle image_rect,
            							  VRRectangle view_rect)
    {
        this.image_rect.setRect(image_rect);
        this.view_rect.setRect(view_rect);
        updateData();
    }

    /**
     * Also records the point in the static last centre shared by all instances.
     */
    public synchronized void setCenterPoint(VRIntegerPoint pt)
    {
        mapcoord_centre_point.set(pt);
        sMapsLastCenter.set(pt);
        updateData();
    }

    /**
     * Does not call updateData, so a shown download grid keeps the old cursor cell until the next
     * update.
     */
    public synchronized void setCursorPoint(VRIntegerPoint pt)
    {
        my_cursor_point.set(pt);
    }

    public void setCursorMode(int mode)
    {
        my_cursor_mode = mode;
    }

    /**
     * For example, a constrained scale of 25000 with a user correction of 1.25 gives
     * my_scale_factor 20000, while getScaleFactor still reports 25000.
     */
    public void setScaleFactor(int model_scale_factor,
                               int pixel_scale_factor)
    {
        mExternalScaleFactor = constrainScale(model_scale_factor, pixel_scale_factor);
        
        double asDouble = mExternalScaleFactor;
        asDouble /= getUserScaleFactor();
        my_scale_factor = (int) Math.max(1.0, Math.round(asDouble));
        
        updateData();
    }
    
    /**
     * A model scale that is not a multiple of the pixel scale, and is more than about two thirds
     * of it, is rounded to the nearest multiple, with an exact half rounding down: 250 with pixel
     * scale 100 gives 200, and 260 gives 300. Smaller model scales are left unchanged.
     */
    private int constrainScale(int model_scale_factor, int pixel_scale_factor)
    {
        if (pixel_scale_factor != 0)
        {
            int remainder = model_scale_factor % pixel_scale_factor;
            if (remainder != 0)
            {
                if (model_scale_factor * 3/2 > pixel_scale_factor) // scale factor is zoomed out
                {
                    // round to nearest multiple of the pixel scale factor
                    model_scale_factor /= pixel_scale_factor;
                    model_scale_factor += (remainder > pixel_scale_factor/2) ? 1 : 0; // zoom in or out, depending on remainder
                    model_scale_factor *= pixel_scale_factor;
                }
            }
        }
        int scale = 1;
        
        // Halve the scale until it fits the maximum allowed for the visible image size.
        if (model_scale_factor > 0)
        {
            // The scale is then halved until it is at most (640000000 / half the larger image
            // side) * 10; for an image 800 pixels wide that cap is 16000000. A zero or negative
            // model scale yields 1, and an image of zero size skips the cap.
            int imageSize = Math.max(image_rect.width() / 2, image_rect.height() / 2);
            if (imageSize > 0)
            {
                final int scaledMax = (640000000 / imageSize) * 10;
                while (model_scale_factor > scaledMax) model_scale_factor /= 2; 
            }
            scale = model_scale_factor;
        }
        
        return scale;
    }
    
    /**
     * Sets the centre without touching the static last centre and relies on setScaleFactor to run
     * updateData once for both changes.
     */
    public synchronized void setCenterPointAndScale(VRIntegerPoint pt,
                                                    int sfa,
                                                    int sfb)
    {
        mapcoord_centre_point.set(pt);
        setScaleFactor(sfa, sfb);
    }

    /**
     * Update the visible download grid.
     */
    private void updateDownloadGrid()
    {
        // get visible downloadable area
        grid_scale = 25000;
        // Spacing and bounds are reset so each branch below starts from empty; grid_scale matters
        // only for the cover queries in the offline branch.
        my_grid_bounds_map.setRect(0,0,0,0);
        my_grid_spacing_map = 0;

        // saved map region
        if (mController.isUsingHybridMapLayer()
                && VRApplication.getApp().getOnlineMapSelectionManager().getSavedMapEditor() != null)
        {
            // Hybrid layer with a saved map: the method returns without touching the cached grid
            // if either map info is missing or the tile size is negative.
            OnlineMapInfo onlineMapInfo = mOnlineMapSelectionController.getOnlineMap();
            SavedOnlineMapInfo savedMapInfo = mOnlineMapSelectionController.getSavedMap();
            
            if (null == onlineMapInfo || null == savedMapInfo)
                return;
            
            int tilePixelCount = onlineMapInfo.getTileSizeMetersAtMaxStep();
            if (tilePixelCount < 0)
                    return;
            
            // The tile size at the map's maximum step is scaled by VRMath.pow2 of the difference
            // between the online map's max layer and the saved map's max step.
            my_grid_spacing_map = tilePixelCount * VRMath.pow2(onlineMapInfo.getMaxLayer().intValue() - savedMapInfo.getMaxStep());
            
            my_grid_bounds_map.setRect(onlineMapInfo.getBoundsRect());

        }
        else if (mController.isUsingOnlineMapLayer())
        {
            // Online layer: the spacing is the tile size at the selection's minimum layer, and the
            // bounds come from the layer itself.
            my_grid_spacing_map = mController.getOnlineMapLayer().getTileSizeForLayer(mOnlineMapSelectionController
                    .getSelectionGridMinimumLayer());
            my_grid_bounds_map.setRect(mController.getOnlineMapLayer().getBounds());
        }
        else
        {
            // Other maps: gridParams[0] is the spacing and gridParams[1] the scale for cover
            // queries; my_grid_bounds_map is passed in, and the emptiness check below reads it
            // afterwards.
            gridParams = VRMapSearchController.getGridParameters(MapSettings.getInstance().getCountry(),
                                                                 false, mapcoord_rect,
                                                                 my_grid_bounds_map, mController.getCurrentScale());
            grid_scale = gridParams[1];
            my_grid_spacing_map = gridParams[0];
        }

        // Without bounds or spacing there is no grid, and the old cache stays in place.
        if (my_grid_bounds_map.isRectEmpty() || my_grid_spacing_map == 0)
            return;

        // trim grid rect to fit downloadable bounds
        vis_rect.setRect(mapcoord_rect);

        // If the screen and the downloadable area do not overlap, the cache is cleared; otherwise
        // the visible rectangle is clipped to the bounds edge by edge.
        if (!vis_rect.intersects(my_grid_bounds_map))
        {
            clearCachedGrid();
            return;
        }
        if (vis_rect.left < my_grid_bounds_map.left) vis_rect.left = my_grid_bounds_map.left;
        if (vis_rect.right > my_grid_bounds_map.right) vis_rect.right = my_grid_bounds_map.right;
        if (vis_rect.top < my_grid_bounds_map.top) vis_rect.top = my_grid_bounds_map.top;
        if (vis_rect.bottom > my_grid_bounds_map.bottom) vis_rect.bottom = my_grid_bounds_map.bottom;

        // get grid start point and end point
        origin.set(my_grid_bounds_map.left, my_grid_bounds_map.top);
        // The cursor point, not the view centre, decides the current cell.
        centre.set(my_cursor_point);

        // check if recalculation is necessary
        doing_rect = false;

        ncx = VRMapSearchController.getGridNumber(centre.x, origin.x, my_grid_spacing_map);
        ncy = VRMapSearchController.getGridNumber(centre.y, origin.y, my_grid_spacing_map);

        // The start and end values are inclusive cell index ranges covering the clipped visible
        // area.
        start_x = VRMath.safeSubtractDivide(vis_rect.left, origin.x, my_grid_spacing_map);
        end_x = VRMath.safeSubtractDivide(vis_rect.right, origin.x, my_grid_spacing_map);
        start_y = VRMath.safeSubtractDivide(vis_rect.top, origin.y, my_grid_spacing_map);
        end_y = VRMath.safeSubtractDivide(vis_rect.bottom, origin.y, my_grid_spacing_map);

        // doing_rect is always false here, so this branch runs only while the grid is hidden,
        // which happens through recalculateDownloadGrid. It then keeps just a 2 by 2 block
        // starting at the cursor's cell, or clears the cache if that cell is off screen.
        if (!(my_show_download_grid || doing_rect))
        {
            if (ncx < start_x || ncx > end_x)
            {
                clearCachedGrid();
                return;
            }
            if (ncy < start_y || ncy > end_y)
            {
                clearCachedGrid();
                return;
            }
            start_x = ncx;
            end_x = ncx + 1;
            start_y = ncy;
            end_y = ncy + 1;
        }

        // Counts are inclusive: cells 3 to 5 give nx 3.
        nx = end_x - start_x + 1;
        ny = end_y - start_y + 1;

        if (nx <= 0 || ny <= 0)
        {
            clearCachedGrid();
            return;
        }

        // Reallocated only when the cell count changes; at the end of the update this same array
        // becomes mCachedCoverage.
        if (coverage == null || coverage.length != nx * ny)
            coverage = new byte[nx * ny];

        // Find the intersection bounds of the old and new grids, only
        // query the ones that aren't recorded.
        cStartX = Math.max(start_x, mCachedGridRange.left);
        cEndX = Math.min(end_x, mCachedGridRange.right);
        cStartY = Math.max(start_y, mCachedGridRange.bottom);
        cEndY = Math.min(end_y, mCachedGridRange.top);
        
        // Get all grid coverage data.
        if (mController.isUsingOnlineMapLayer() || (mController.isUsingHybridMapLayer() &&  VRApplication.getApp().getOnlineMapSelectionManager().getSavedMapEditor() != null))
        {
        	// Online sources fill the whole array in one call, using the same column-major layout
        	// with ny rows per column.
        	mOnlineMapSelectionController.fillOnlineMapCoverArray(coverage, origin, 
        			new VRCoordinateRect(vis_rect, MapSettings.getInstance().getCountry()),
    			 	my_grid_spacing_map, ny, start_x, start_y);
        }
        else
        {
            for (int i = start_x; i <= end_x; i++)
            {
                for (int j = start_y; j <= end_y; j++)
                {
                    cellX = origin.x + i * my_grid_spacing_map;
                    cellY = origin.y + j * my_grid_spacing_map;
                    // Column-major layout: with ny 2, cell (start_x + 1, start_y + 1) lands at
                    // index 1 * 2 + 1 = 3.
                    coverageIndex = (i - start_x) * ny + j - start_y;
    
                    // Not in the cache, need to query
                    if (cellX < cStartX || cellX > cEndX ||
                        cellY < cStartY || cellY > cEndY)
                    {
                        // Cells outside the overlap are queried directly from the search
                        // controller.
                        coverage[coverageIndex] = (byte)VRMapSearchController.getCoverValue(cellX, cellY, grid_scale,
                                                                                            my_grid_spacing_map, mController);
                    }
                    // In the cache, can copy
                    else
                    {
                        // The index into the old array uses the old range's row count (top -
                        // bottom + 1); if it falls past the old array's end, the cell is queried
                        // instead.
                        cachedCoverageIndex = (i - mCachedGridRange.left) * (mCachedGridRange.top - mCachedGridRange.bottom + 1) +
                            j - mCachedGridRange.bottom;
                        if (cachedCoverageIndex < mCachedCoverage.length)
                            coverage[coverageIndex] = mCachedCoverage[cachedCoverageIndex];
                        else
                            coverage[coverageIndex] = (byte)VRMapSearchController.getCoverValue(cellX, cellY, grid_scale,
                                                                                                my_grid_spacing_map, mController);
                    }
                }
            }
        }

        // store array
        mCachedGridRange.left = start_x;
        // The range is stored as cell indices, with end_y in the top field and start_y in bottom,
        // matching the layout used above.
        mCachedGridRange.right = end_x;
        mCachedGridRange.bottom = start_y;
        mCachedGridRange.top = end_y;
        mCachedCoverage = coverage;
        
        // Online and hybrid saved-map modes also build a selection rectangle spanning the cursor's
        // cell and the selection start cell.
        if (mController.isUsingOnlineMapLayer() || (mController.isUsingHybridMapLayer() &&  VRApplication.getApp().getOnlineMapSelectionManager().getSavedMapEditor() != null))
        {
	        // pt1 is the corner of the cursor cell; ncx and ncy are then reused for the start
	        // point's cell.
	        pt1.set(ncx * my_grid_spacing_map + origin.x, ncy * my_grid_spacing_map + origin.y);
	               
	        ncx = VRMapSearchController.getGridNumber(mGridSelectionStartPoint.x,
	                                                  origin.x, my_grid_spacing_map);
	        ncy = VRMapSearchController.getGridNumber(mGridSelectionStartPoint.y,
                                                      origin.y, my_grid_spacing_map);
	        pt0.set(ncx * my_grid_spacing_map + origin.x, ncy * my_grid_spacing_map + origin.y);
	        
	        // If the points are the same, add a grid width to the top right
	        if (pt0.x < pt1.x) pt1.x += my_grid_spacing_map;
	        else pt0.x += my_grid_spacing_map;
	        
	        // Whichever corner lies further right or up is pushed out by one spacing so both cells
	        // are fully covered: start x 2000 and cursor x 5000 with spacing 1000 give 2000 to
	        // 6000. On equal coordinates, pt0 is the one extended.
	        if (pt0.y < pt1.y) pt1.y += my_grid_spacing_map;
	        else pt0.y += my_grid_spacing_map;
	        
	        // Store the selected grid in metres.
	        my_grid_selection_rect_map.setRect(
	        							Math.min(pt0.x, pt1.x),
	        							Math.max(pt1.y, pt0.y), 
	        							Math.max(pt1.x, pt0.x), 
	        							Math.min(pt0.y, pt1.y));
	        	        	        
	        // Get the corresponding display rectangle.
	        mapToDisplay(pt0);
	        // Both corners are converted with the draw offset, so the display rectangle is
	        // relative to the image rectangle.
	        mapToDisplay(pt1);
	        my_grid_selection_rect.setRect(
	        						Math.min(pt0.x, pt1.x),
	        						Math.max(pt1.y, pt0.y), 
	        						Math.max(pt1.x, pt0.x), 
	        						Math.min(pt0.y, pt1.y));	        
        }
        else
        {
	        my_grid_selection_rect_map.setRect(0, 0, 0, 0);
	        my_grid_selection_rect.setRect(0, 0, 0, 0);
        }
    }

    /**
     * Returns the live array, laid out as described by getDownloadGridRange; after clearCachedGrid
     * it is empty while the range is all zeros.
     */
    public synchronized byte[] getDownloadGridCoverage()
    {
        return mCachedCoverage;
    }

    public synchronized VRRectangle getDownloadGridRange()
    {
        return mCachedGridRange;
    }

    private synchronized void clearCachedGrid()
    {
        mCachedGridRange.left = 0;
        mCachedGridRange.right = 0;
        mCachedGridRange.bottom = 0;
        mCachedGridRange.top = 0;
        mCachedCoverage = new byte[0];
    }

    public synchronized void recalculateDownloadGrid()
    {
        // Clearing first forces every cell to be queried again instead of being reused.
        clearCachedGrid();
        updateDownloadGrid();
    }
    
    public synchronized void setOnlineSelectionStartPoint(VRIntegerPoint point)
    {
    	// Only stores the point; the selection rectangles change on the next download grid update.
    	mGridSelectionStartPoint.set(point);
    }
    
    public synchronized VRRectangle getOnlineDownloadGrid()
    {
    	// Display-pixel rectangle of the current online selection, as computed by the last grid
    	// update.
    	return my_grid_selection_rect;
    }

    public float getRotationAngle()
    {
        return mRotationAngle;
    }
    
    public void setRotationAngle(float thisAngle)
    {
        // Stored only; none of the conversions in this class use the angle.
        mRotationAngle = thisAngle;
    }
}
