/*
 * Renders map-view graphics onto one Android Canvas held by the drawer: map sub-tile and online
 * tile bitmaps, the GPS cross-hair with heading arrow and compass pointer, the screen-centre
 * cross-hair, a placement marker icon, dashed navigation hint lines, debug dots, fallback text
 * when no map can be shown, and the download-selection grid. Each drawing method converts map
 * coordinates to canvas pixels through VRMapViewState.mapToDisplay, and the symbol drawers wrap
 * their work in a save, rotate and restore on the canvas when the view is rotated. Pixel sizes
 * come from density-independent values scaled in the constructor or lazily in the placement-marker
 * getters. Points, rects, paints and paths are kept in fields and reused on every call, so calls
 * on one instance must not overlap, and setCanvas must be called before drawing to a different
 * canvas. drawDownloadGrid also carries grid parameters and the restrict_lines flag from one call
 * to the next.
 */
package com.normetia.viewranger.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import com.normetia.util.VRColor;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRAndroidDebug;
import com.normetia.viewranger.android.VRBitmapGlobalCache;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

/**
 * Draws to a canvas for underlying and overlying map display.
 * 
 */
public class VRMapDrawer
{
    
    /**
     * Colour used for grid fills when _is_grrr_selected is set and for the wide strokes around
     * fully covered cells.
     */
    private static final VRColor COLOR_GRID_GREEN = new VRColor(255, 80, 235, 80);
    /**
     * Colour for the thin lines between partly covered cells in the download grid.
     */
    private static final VRColor COLOR_GRID_GREY = new VRColor(255, 125, 125, 125);

    /**
     * Read once, when the class is initialised, from UserSettings; a later change to the selection
     * colour setting does not reach this static final field.
     */
    private static final VRColor COLOR_GRID_SELECT = UserSettings.getInstance().getSelectionColour();

    protected Context mContext = null;
    protected Canvas mCanvas = null;
    
    /**
     * Draw-speed setting that decides bitmap filtering: 0, 1 and 2 or more are treated differently
     * in drawMapSubTile, and only 0 turns filtering on in drawOnlineMapTile. It is reread in the
     * constructor and in startDrawingSubTiles.
     */
    int mDrawSpeed = 1;

    /**
     * Scratch paint and point reused by drawCrossHair so that no objects are allocated per frame.
     */
    private Paint mSharedPaint = new Paint();
    private VRIntegerPoint mSharedPoint = new VRIntegerPoint();

    /**
     * Pixel sizes for the GPS symbol and the grid; these defaults stay in force only when the
     * drawer is built without a Context, otherwise the constructor scales them by screen density.
     */
    private int mGPSBoxSzPx = 30;
    private int mGPSCrossSzPx = 15;
    private int mGPSArrowSzPx = 25;
    private int mGPSStrokeWidthPx = 3;
    private int mGPSCrosshairWidthPx = 1;
    private int mGridStrokeWidthPx = 3;
    private int mMinGridSizePx = 12;

    /**
     * Scratch objects for drawMapSubTile: the two clip corners in display coordinates and the
     * destination rect built from them.
     */
    private VRIntegerPoint ptClipTopLeft = new VRIntegerPoint();
    private VRIntegerPoint ptClipBottomRight = new VRIntegerPoint();
    private Rect sub_tile_dest_rect = new Rect();
    private Paint mSubTilePaint = null;

    /**
     * Scratch objects for drawGPSCrossHair: the GPS point in display coordinates and the end, base
     * and wing points of the heading arrow.
     */
    private VRIntegerPoint gpsPt = new VRIntegerPoint();
    private Point line_end = new Point();
    private Point arrow_base = new Point();
    private Point arrowWingLeft = new Point();
    private Point arrowWingRight = new Point();
    private Paint gpsPaint = new Paint();

    /**
     * Bounds of the circle drawn around the GPS cross-hair.
     */
    RectF outer_rect = new RectF();

    /**
     * Shared by every instance: a round-capped stroke, 3 px wide, dashed 15 px on and 5 px off by
     * the path effect below, set up once in the static block.
     */
    private static Paint naviHintsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static PathEffect dash = new DashPathEffect(new float[] {15, 5}, 0);
    static
    {
        naviHintsPaint.setStrokeWidth(3.0f);
        naviHintsPaint.setStyle(Paint.Style.STROKE);
        naviHintsPaint.setStrokeCap(Paint.Cap.ROUND);
        naviHintsPaint.setStrokeJoin(Paint.Join.ROUND);
        naviHintsPaint.setPathEffect(dash);
        naviHintsPaint.setColor(Color.BLACK);
    }
    /**
     * drawNaviHints draws nothing when from.distance(to) is larger than this, measured in the
     * units of the map points it is given.
     */
    private static int MAX_DISTANCE_LINE = 10000000;

    /**
     * Constructor
     */
    public VRMapDrawer(Context _context, Canvas _canvas)
    {
        // With a null Context the default pixel sizes stay, but drawNoMapText (for its string
        // resources) and the placement-marker getters still dereference mContext.
        mContext = _context;
        mCanvas = _canvas;
        if (mContext != null)
        {
            float dpi = _context.getResources().getDisplayMetrics().density;
            // Each size is a dp value times density, with 0.5 added before truncation to round to
            // the nearest pixel; at density 1.5, 30 dp gives 45.5 → 45 px and 15 dp gives 23.0 →
            // 23 px.
            mGPSBoxSzPx = (int) ((30 * dpi) + 0.5f);
            mGPSCrossSzPx = (int) ((15 * dpi) + 0.5f);
            mGPSArrowSzPx = (int) ((25 * dpi) + 0.5f);
            mGPSStrokeWidthPx = (int) ((3 * dpi) + 0.5f);
            mGPSCrosshairWidthPx = (int) ((1 * dpi) + 0.5f);
            mGridStrokeWidthPx = (int) ((3 * dpi) + 0.5f);
            mMinGridSizePx = (int) ((12 * dpi) + 0.5f);
        }
        
        // The sub-tile paint is shared by drawMapSubTile and drawOnlineMapTile; each sets its
        // filter flag before drawing.
        mSubTilePaint = new Paint();
        mDrawSpeed = UserSettings.getInstance().getDrawSpeed();
    }

    /**
     * Set the canvas
     */
    public void setCanvas(Canvas _canvas)
    {
        mCanvas = _canvas;
    }

    /**
     * Get the canvas.
     */
    public Canvas getCanvas()
    {
        return mCanvas;
    }

    /**
     * Rereads the draw-speed setting so that a change made since construction takes effect for the
     * following drawMapSubTile calls.
     */
    public void startDrawingSubTiles()
    {
        mDrawSpeed = UserSettings.getInstance().getDrawSpeed();
    }
    
    /**
     * Draw a single Map SubTile data bitmap onto the canvas
     * 
     * @param _state
     *            Contains parameters determining the view to be drawn (scale,
     *            centre, field of view etc.)
     * @param _tile
     *            The map sub tile to draw.
     */
    public void drawMapSubTile(VRMapViewState _state, VRMapSubTile _tile)
    {
        // A tile with no bitmap is skipped and nothing is drawn for its area.
        if (_tile.my_bitmap != null)
        {
            // Find where on canvas bitmap should be placed
            ptClipTopLeft.set(_tile.getClip().left, _tile.getClip().top);
            // The two clip corners are mapped one at a time; the bitmap is then stretched to fill
            // the axis-aligned rect they span.
            _state.mapToDisplay(ptClipTopLeft);
            ptClipBottomRight.set(_tile.getClip().right, _tile.getClip().bottom);
            _state.mapToDisplay(ptClipBottomRight);
      
            sub_tile_dest_rect.set(ptClipTopLeft.x, ptClipTopLeft.y, ptClipBottomRight.x, ptClipBottomRight.y);

            // Filtering starts on and is turned off only when the conditions below hold.
            boolean bFilter = true;
            
            // Filtering is off when speed is non-zero, the view is unrotated or speed is not 1,
            // and the tile is drawn at most twice its bitmap width or speed is 2 or more. At speed
            // 1, unrotated, a 256 px bitmap drawn 600 px wide exceeds 512, so filtering stays on;
            // drawn 400 px wide it is off. Speed 0 always filters, speed 2 or more never does, and
            // speed 1 on a rotated view always filters.
            if(mDrawSpeed != 0 && (_state.getRotationAngle() == 0 || mDrawSpeed != 1) 
                    && (sub_tile_dest_rect.right - sub_tile_dest_rect.left <= _tile.my_bitmap.getWidth()*2 || mDrawSpeed >= 2))
                    bFilter = false;
            mSubTilePaint.setFilterBitmap(bFilter);

            // A null source rect draws the whole bitmap into the destination rect.
            mCanvas.drawBitmap(_tile.my_bitmap, null, sub_tile_dest_rect, mSubTilePaint);
        }
    }

    /**
     * Draw text to say no maps were available to draw here.
     * 
     * @param _no_maps_in_scale
     *            No maps in search scale?
     * @param _no_maps_here
     *            No maps in search area?
     * @param _num_usable
     *            Number of maps usable.
     * @param _num_total
     *            Total number of maps.
     * @param _map_data_present
     *            Whether map data is present at all.
     */
    public void drawNoMapText(boolean _no_maps_in_scale, boolean _no_maps_here, int _num_usable, int _num_total, boolean _map_data_present)
    {
        String msg = null;
        // Messages are checked in order: missing map data first, then no maps at this scale, then
        // no maps in this area; if none applies, nothing is drawn.
        if (!_map_data_present)
        {
            msg = "ERROR: Map data missing.\nPlease exit ViewRanger using BACK key and restart";
        }
        else if (_no_maps_in_scale)
        {
            // Needs a non-null mContext to load the string resource.
            msg = mContext.getString(R.string.notification_no_maps_change_scale);
        }
        else if (_no_maps_here)
        {
            msg = mContext.getString(R.string.error_no_maps_here);
        }

        if (msg != null)
        {
            // The two count lines are drawn under the message only when one of the three cases
            // applies.
            String num_usable = _num_usable + " usable maps.";
            String num_total = _num_total + " total maps.";

            // A default Paint is made on each call; the centre alignment makes x the middle of
            // every line.
            Paint txtPaint = new Paint();
            txtPaint.setTextAlign(Paint.Align.CENTER);

            // The integer division happens before the conversion to float, so a 1081 px wide
            // canvas gives x = 540.
            float x = mCanvas.getWidth() / 2;
            float y = mCanvas.getHeight() / 2;

            float deltaY = 0.0f;

            // Each later line is placed one font spacing below the previous one by adding to
            // deltaY inside the call arguments.
            mCanvas.drawText(msg, x, y + deltaY, txtPaint);
            // Draw no of usable maps too
            mCanvas.drawText(num_usable, x, y + (deltaY += txtPaint.getFontSpacing()), txtPaint);
            // Draw no of maps
            mCanvas.drawText(num_total, x, y + (deltaY += txtPaint.getFontSpacing()), txtPaint);
        }
    }

    /**
     * Draw a GPS cross/arrow to indicate current position and heading.
     * 
     * @param _state
     *            Contains parameters determining the view to be drawn (scale,
     *            centre, field of view etc.)
     * @param _gps_location
     *            GPS position in map coordinates.
     * @param _gps_direction
     *            Heading in degrees; the arrow is only drawn when it is not negative.
     * @param scaleLength
     *            Length of the direction line in pixels.
     */
    public void drawGPSCrossHair(VRMapViewState _state, VRIntegerPoint _gps_location, boolean _location_valid, boolean _direction_valid, boolean _show_cross_hair,
            int _gps_direction, int scaleLength, boolean _show_compass, float _compass_angle)
    {
        // Map GPS location onto canvas
        this.gpsPt.set(_gps_location);
        // Converts a copy held in gpsPt, so the caller's _gps_location is left as it was.
        _state.mapToDisplay(this.gpsPt);

        boolean need_restore = false;
        // Counter-rotates the canvas around the GPS point by the view rotation; the matching
        // restore is at the end of the method and is reached on every path through it.
        if (_state.getRotationAngle() != 0f)
        {
            // Display in portrait drawing mode so rotate canvas
            mCanvas.save();
            mCanvas.rotate(-_state.getRotationAngle(), this.gpsPt.x, this.gpsPt.y);
            need_restore = true;
        }

        double zoomFactor = 1.0;
        
        // The draw-large setting scales every size below by 1.5, with truncation: a 15 px half
        // cross becomes 22 px.
        if(UserSettings.getInstance().getDrawLarge())
            zoomFactor = 1.5;

        VRColor color;
        // The normal GPS colour is used only when both location and direction are valid; any other
        // combination gets the invalid colour.
        if (_location_valid && _direction_valid)
        {
            color = UserSettings.getInstance().getGPSColor();
        }
        else
        {
            color = UserSettings.getInstance().getGPSInvalidColor();
        }
        gpsPaint.setARGB(color.alpha(), color.r(), color.g(), color.b());
        gpsPaint.setStyle(Paint.Style.STROKE);
        // The width is truncated to an int, so a 1 px cross-hair width stays 1 px even at zoom
        // 1.5.
        gpsPaint.setStrokeWidth((int) (mGPSCrosshairWidthPx * zoomFactor));
        gpsPaint.setStrokeJoin(Paint.Join.MITER);
        gpsPaint.setStrokeCap(Paint.Cap.BUTT);

        // Paint a cross-hair image
        int half_cross = (int) (mGPSCrossSzPx * zoomFactor);

        // Each arm reaches half_cross pixels either side of the point, so the full cross is 2 ×
        // half_cross wide and high.
        if (_show_cross_hair)
        {
            mCanvas.drawLine(gpsPt.x + half_cross, gpsPt.y, gpsPt.x - half_cross, gpsPt.y, gpsPaint);
            mCanvas.drawLine(gpsPt.x, gpsPt.y + half_cross, gpsPt.x, gpsPt.y - half_cross, gpsPaint);
        }

        // Now draw a circle around the cross-hair to make it stand out
        // more.
        gpsPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        if (_show_cross_hair)
        {
            // Used as the circle's radius: the bounding box runs half_side pixels out from the GPS
            // point in all four directions.
            int half_side = (int) (mGPSBoxSzPx * zoomFactor);

            int borderWidth = (int) (mGPSStrokeWidthPx * zoomFactor);

            // Draw a circle around the outside.
            outer_rect.set(gpsPt.x - half_side, gpsPt.y - half_side, gpsPt.x + half_side, gpsPt.y + half_side);
            gpsPaint.setStrokeWidth(borderWidth);
            mCanvas.drawOval(outer_rect, gpsPaint);
        }

        // The compass pointer sits in a box above the circle and is then rotated about the GPS
        // point by _compass_angle, so it circles the point rather than spinning in place.
        if (_show_compass)
        {
            // A new RectF and Path are allocated on each call that shows the compass.
            RectF rect = new RectF();
            Path myPath = new Path();

            int gap = (int) (5.0 * zoomFactor);
            int width = (int) (15.0 * zoomFactor);
            int halfBoxDim = (int) (mGPSBoxSzPx * zoomFactor);

            // At zoom 1 with a 30 px box: gap 5 and width 15 give a 30 × 30 box from (x-15, y-65)
            // to (x+15, y-35), its bottom 5 px above the top of the circle.
            rect.set(gpsPt.x - width, gpsPt.y - halfBoxDim - gap - 2 * width, gpsPt.x + width, gpsPt.y - halfBoxDim - gap);

            getArrowPath(myPath, rect);

            mCanvas.save();
            gpsPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // FILL_AND_STROKE with width 0 fills the arrow shape and outlines it with a hairline.
            gpsPaint.setStrokeWidth(0);

            // The save above and the restore after drawing keep this rotation from affecting the
            // heading arrow that follows.
            mCanvas.rotate(_compass_angle, gpsPt.x, gpsPt.y);

            mCanvas.drawPath(myPath, gpsPaint);
            mCanvas.restore();
        }

        // Draw the GPS direction arrow.
        if (_location_valid && _direction_valid && _gps_direction >= 0 && scaleLength > 0)
        {
            if(scaleLength < 0)
                scaleLength = 17;

            // The arrow fields arrowsz, arrow_d, bearing_rad, sin_bearing and cos_bearing are
            // declared further down the class. arrow_d is how far from the GPS point the arrowhead
            // base sits, so the wings end scaleLength pixels out, at the line end.
            arrowsz = mGPSArrowSzPx * zoomFactor;
            arrow_d = scaleLength - arrowsz;

            // Draw GPS/direction line, rotated
            bearing_rad = VRMath.degreesToRadians((double) _gps_direction + _state.getRotationAngle());
            sin_bearing = Math.sin(bearing_rad);
            cos_bearing = Math.cos(bearing_rad);

            line_end.set(gpsPt.x + (int) (scaleLength * sin_bearing), gpsPt.y - (int) (scaleLength * cos_bearing));

            arrow_base.set(gpsPt.x + (int) (arrow_d * sin_bearing), gpsPt.y - (int) (arrow_d * cos_bearing));

            // The wings lie perpendicular to the bearing, arrowsz either side of the base. At
            // bearing 90°, scaleLength 100 and arrowsz 25: line end (x+100, y), base (x+75, y),
            // wings (x+75, y+25) and (x+75, y-25).
            arrowWingLeft.set(arrow_base.x + (int) (arrowsz * cos_bearing), arrow_base.y + (int) (arrowsz * sin_bearing));
            arrowWingRight.set(arrow_base.x - (int) (arrowsz * cos_bearing), arrow_base.y - (int) (arrowsz * sin_bearing));

            gpsPaint.setStrokeWidth((int) (mGPSStrokeWidthPx * zoomFactor));
            // Draw line
            mCanvas.drawLine(gpsPt.x, gpsPt.y, line_end.x, line_end.y, gpsPaint);

            // Square caps on the two wing strokes make them meet at the line end without a notch;
            // the next call resets the cap to BUTT before drawing.
            gpsPaint.setStrokeCap(Paint.Cap.SQUARE);
            mCanvas.drawLine(arrowWingLeft.x, arrowWingLeft.y, line_end.x, line_end.y, gpsPaint);
            mCanvas.drawLine(arrowWingRight.x, arrowWingRight.y, line_end.x, line_end.y, gpsPaint);
        }

        // If we had to rotate canvas to draw GPS icon then restore canvas
        // matrix to initial state
        if (need_restore)
        {
            mCanvas.restore();
        }
    }

    public void drawCrossHair(VRMapViewState _state)
    {
        // Centres on the view's centre point, not on the GPS position.
        mSharedPoint.set(_state.getCenterPoint());
        _state.mapToDisplay(mSharedPoint);

        boolean need_restore = false;
        // Same counter-rotation as the GPS symbol; here the pivot is the centre point.
        if (_state.getRotationAngle() != 0f)
        {
            // Display in portrait drawing mode so rotate canvas
            mCanvas.save();
            mCanvas.rotate(-_state.getRotationAngle(), mSharedPoint.x, mSharedPoint.y);
            need_restore = true;
        }

        // Each arm starts padding away from the centre and runs for length: at density 2 the arms
        // cover 20 px to 80 px from the centre, leaving the middle open.
        float padding = ScreenUtils.dpF(10);
        float length = ScreenUtils.dpF(30);

        mSharedPaint.setColor(0xFF555555);
        // Anti-aliasing is switched off on the shared paint for these lines.
        mSharedPaint.setAntiAlias(false);
        mSharedPaint.setStrokeWidth(ScreenUtils.dpF(1.5f));
        mCanvas.drawLine(mSharedPoint.x + padding, mSharedPoint.y, mSharedPoint.x + padding + length, mSharedPoint.y, mSharedPaint);
        mCanvas.drawLine(mSharedPoint.x - padding, mSharedPoint.y, mSharedPoint.x - padding - length, mSharedPoint.y, mSharedPaint);
        mCanvas.drawLine(mSharedPoint.x, mSharedPoint.y + padding, mSharedPoint.x, mSharedPoint.y + padding + length, mSharedPaint);
        mCanvas.drawLine(mSharedPoint.x, mSharedPoint.y - padding, mSharedPoint.x, mSharedPoint.y - padding - length, mSharedPaint);

        // If we had to rotate canvas to draw crosshair then restore canvas
        // matrix to initial state
        if (need_restore)
        {
            mCanvas.restore();
        }
    }

    /**
     * Builds an arrowhead pointing up inside aRect as two closed-looking subpaths: a shallow V
     * from the bottom corners to a notch one third of the height up from the bottom centre, and a
     * triangle from the bottom corners to the top centre. Filled together they give a pointer with
     * a notched base.
     */
    private void getArrowPath(Path aPath, RectF aRect)
    {
        if (aPath == null)
            return;

        // Any exception while building the path leaves it empty, so nothing is drawn in that case.
        try
        {
            aPath.reset();
            aPath.moveTo(aRect.left, aRect.bottom);
            aPath.lineTo(aRect.left + aRect.width() / 2, aRect.bottom - aRect.height() / 3);
            aPath.lineTo(aRect.right, aRect.bottom);

            aPath.moveTo(aRect.right, aRect.bottom);
            aPath.lineTo(aRect.left + aRect.width() / 2, aRect.top);
            aPath.lineTo(aRect.left, aRect.bottom);

        }
        catch (Exception e)
        {
            aPath.reset();
        }

    }

    /**
     * Allocated on the first drawPlacementMarker call and reused after that.
     */
    private Rect mPlacementMarker = null;

    /**
     * Draw a placement marker to indicate the location where the user placed
     * their cursor, to allow adjustment of that position.
     * 
     * @param _state
     *            Contains parameters determining the view to be drawn (scale,
     *            centre, field of view etc.)
     */
    public void drawPlacementMarker(VRMapViewState _state, VRUserMarkerPoint _marker)
    {
        if (mPlacementMarker == null)
        {
            mPlacementMarker = new Rect();
        }

        // The marker centre is converted to display coordinates in place by the next call.
        VRIntegerPoint center = _marker.getCenterPoint();

        // First map placed point onto canvas
        _state.mapToDisplay(center);

        // The icon square is put below and to the right of the point: at density 2, offset 60 and
        // width 80 give a square from (cx+60, cy+60) to (cx+140, cy+140).
        int offset = getPlacementMarkerOffset();
        int width = getPlacementMarkerWidth();

        VRIntegerPoint pos = new VRIntegerPoint(center);
        pos.offset(offset, offset);

        mPlacementMarker.left = pos.x;
        mPlacementMarker.right = mPlacementMarker.left + width;
        mPlacementMarker.top = pos.y;
        mPlacementMarker.bottom = mPlacementMarker.top + width;

        boolean need_restore = false;
        if (_state.getRotationAngle() != 0f)
        {
            // Display in portrait drawing mode so rotate canvas
            mCanvas.save();
            // Rotation pivots on the icon's own centre, so the icon stays in the same place and
            // only its orientation is corrected.
            mCanvas.rotate(-_state.getRotationAngle(), mPlacementMarker.centerX(), mPlacementMarker.centerY());
            need_restore = true;
        }

        Bitmap bitmap = VRBitmapGlobalCache.getMovePointIcon(mContext);

        // If the cached icon is not available, only the save and restore happen.
        if(bitmap != null)
            mCanvas.drawBitmap(bitmap, null, mPlacementMarker, null);

        if (need_restore)
        {
            mCanvas.restore();
        }
    }

    /**
     * Grid state from the previous drawDownloadGrid call; the new_ fields below hold the values
     * worked out in the current call before they are copied over these.
     */
    private int scale = 0;
    private VRRectangle grid_bounds_map = new VRRectangle(); // Grid area
    private int grid_spacing_map = 0;
    private int new_scale = 0;
    private VRRectangle new_grid_bounds_map = new VRRectangle(); // Grid area
    private int new_grid_spacing_map = 0;

    /**
     * Visible map rect, cut down to the grid bounds before the cell loop; it also serves as the
     * download area when download_area is set.
     */
    private VRRectangle vis_rect = new VRRectangle();

    private int[] gridParams = null;

    private Paint grid_paint = new Paint();

    private boolean doing_rect = false;
    private VRRectangle download_rect = new VRRectangle();
    /**
     * A third of the grid spacing; it lets a cell count as inside the download area when it sticks
     * out by up to this much on any side.
     */
    private int grid_tolerance = 0;

    /**
     * Map coordinates of the grid origin, the grid bounds' left and top, from which every cell
     * corner is measured.
     */
    private VRIntegerPoint gridOriginMap = new VRIntegerPoint();

    /**
     * Cell indices of the cursor, current and previous.
     */
    private int ncx = 0;
    private int ncy = 0;
    private int new_ncx = 0;
    private int new_ncy = 0;

    /**
     * Map coordinates of the cursor cell's left-top corner, used to mark that one cell as selected
     * when use_centre holds.
     */
    private int centre_x = 0;
    private int centre_y = 0;
    private boolean use_centre = false;
    private boolean download_area = false;

    private VRRectangle gridrange = new VRRectangle();

    /**
     * Inclusive cell-index ranges walked by the grid loop, and ny, the number of rows per column
     * in the coverage array.
     */
    private int start_x = 0, end_x = 0, start_y = 0, end_y = 0, ny = 0;

    /**
     * True when rows would be less than mMinGridSizePx apart on screen; it thins the cell loop and
     * suppresses the thin grid lines. It also carries to the next call.
     */
    private boolean restrict_lines = false;
    /**
     * One byte per cell, stored column by column; the loop treats 0 as no data and 4 as full
     * coverage, and fills cells whose value is 4.
     */
    private byte[] coverage = null;
    private VRIntegerPoint pt0 = new VRIntegerPoint();
    private VRIntegerPoint pt1 = new VRIntegerPoint();
    /**
     * Per-cell scratch values: corner coordinates and the coverage of the cell and its left and
     * lower neighbours.
     */
    private int x, y, x1, y1, cover_left, cover, cover_below;
    private double arrowsz, sin_bearing, cos_bearing, arrow_d, bearing_rad;

    /**
     * Paths rebuilt on every grid draw: edges and fills of the selection, edges and fills of full
     * coverage, and the thin lines for part and no coverage.
     */
    private Path mSelectedBoundaryPath = new Path();
    private Path mSelectedAreaPath = new Path();
    private Path mFullCoverageBoundaryPath = new Path();
    private Path mFullCoverageAreaPath = new Path();
    private Path mPartCoverageGridPath = new Path();
    private Path mNoCoverageGridPath = new Path();

    private boolean selected = false;
    private boolean selected_left, selected_below;
    /**
     * Visible map rect from the previous call, compared with the current one when deciding whether
     * the grid changed.
     */
    private VRRectangle lastVisibleRectMap = new VRRectangle();

    /**
     * Plot downloadable map cells for download region overlay.
     * 
     * @param _state
     *            Contains parameters determining the view to be drawn (scale,
     *            centre, field of view etc.)
     * @param _covered
     *            Whether a grid is available at all.
     */
    public void drawDownloadGrid(VRMapViewState _state, boolean _covered, VRMapController _mapController, SOMREditor _onlineMapEditor,
            boolean _show_onlinemaps_download_area, boolean _is_grrr_selected, boolean _is_download_mode, boolean _isHybridMapping)
    {
        // Without coverage there is no grid to draw.
        if (!_covered)
        {
            // Currently no grid available as no map for particular country
            return;
        }

        // 25000 remains the scale for the hybrid and online branches; only the country-grid branch
        // replaces it.
        new_scale = 25000;
        new_grid_bounds_map.setRect(0, 0, 0, 0);
        new_grid_spacing_map = 0;
        SavedOnlineMapInfo savedMap = null;

        // The grid spacing and bounds come from one of three sources: the saved hybrid map, the
        // online map layer, or the country grid parameters.
        if (_mapController.isUsingHybridMapLayer() && !_isHybridMapping)
        {
            OnlineMapInfo mi = _onlineMapEditor.getOnlineMap();
            savedMap = _onlineMapEditor.getSavedMap();
            if(mi != null && savedMap != null)
            {
                int maxScaleTileSize = mi.getTileSizeMetersAtMaxStep();
                // Spacing doubles for each layer between the saved map's maximum step and the
                // online map's top layer: tile size 1000 with max layer 18 and saved max step 16
                // gives 2^2 × 1000 = 4000.
                int steps = mi.getMaxLayer() - savedMap.getMaxStep();
                new_grid_spacing_map = VRMath.pow2(steps) * maxScaleTileSize;
                new_grid_bounds_map.setRect(mi.getBoundsRect());
            }
        }
        else if (_mapController.isUsingOnlineMapLayer())
        {
            // One grid cell is one tile at the selection grid's minimum layer.
            new_grid_spacing_map = _mapController.getOnlineMapLayer().getTileSizeForLayer(_onlineMapEditor.getSelectionGridMinimumLayer());
            new_grid_bounds_map.setRect(_mapController.getOnlineMapLayer().getBounds());
        }
        else
        {
            short current_country = MapSettings.getInstance().getCountry();

            // new_grid_bounds_map is handed to getGridParameters; if it comes back empty, the
            // isRectEmpty check further down stops drawing. Element 0 is used as the spacing and
            // element 1 as the scale.
            gridParams = VRMapSearchController.getGridParameters(current_country, false, _state.getVisibleRectMap(), new_grid_bounds_map, _mapController.getCurrentScale());

            new_scale = gridParams[1];
            new_grid_spacing_map = gridParams[0];
        }

        // A zero spacing means no grid at all; stopping here also keeps the later grid-number and
        // tolerance steps from running without a spacing.
        if (new_grid_spacing_map == 0)
        {
            return;
        }

        // Cell index of the current cursor location, so that the selection
        // grid appears relative to the place currently selected on the screen
        new_ncx = VRMapSearchController.getGridNumber(_state.getCursorPoint().x, new_grid_bounds_map.left, new_grid_spacing_map);

        // The cursor's row index is found against the grid's top edge, just as its column index is
        // found against the left edge.
        new_ncy = VRMapSearchController.getGridNumber(_state.getCursorPoint().y, new_grid_bounds_map.top, new_grid_spacing_map);

        // Nothing is drawn when the visible area misses the grid bounds entirely.
        vis_rect.setRect(_state.getVisibleRectMap());

        if (!vis_rect.intersects(new_grid_bounds_map))
        {
            return;
        }

        if (new_scale == scale && !restrict_lines && new_ncx == ncx && new_ncy == ncy && new_grid_spacing_map == grid_spacing_map
                && new_grid_bounds_map.equals(grid_bounds_map) && lastVisibleRectMap.equals(_state.getVisibleRectMap())
                && download_area == _state.isDownloadAreaSet() && !_mapController.isUsingOnlineMapLayer())
        {
            // Grid unchanged; it is taken over below in any case
            _mapController.isUsingHybridMapLayer();
        }

        // The new values are copied over the stored ones on every call that reaches this point.
        scale = new_scale;
        grid_spacing_map = new_grid_spacing_map;
        grid_bounds_map.setRect(new_grid_bounds_map);
        ncx = new_ncx;
        ncy = new_ncy;

        // Remembered so the next call can see whether the view has moved.
        lastVisibleRectMap.setRect(_state.getVisibleRectMap());

        if (grid_bounds_map.isRectEmpty() || grid_spacing_map == 0)
        {
            return;
        }

        vis_rect.setRect(_state.getVisibleRectMap());

        if (vis_rect.intersects(grid_bounds_map))
        {
            doing_rect = false;
            download_rect.setRect(0, 0, 0, 0);

            // For example, a spacing of 3000 gives a tolerance of 1000 on each side.
            grid_tolerance = grid_spacing_map / 3; // 1/3 margin either side

            // If download bounds intersect visible region, only adopt common
            // area
            if (vis_rect.left < grid_bounds_map.left)
            {
                // Cuts the visible rect down to its overlap with the grid bounds, one edge at a
                // time.
                vis_rect.left = grid_bounds_map.left;
            }
            if (vis_rect.right > grid_bounds_map.right)
            {
                vis_rect.right = grid_bounds_map.right;
            }
            if (vis_rect.top < grid_bounds_map.top)
            {
                vis_rect.top = grid_bounds_map.top;
            }
            if (vis_rect.bottom > grid_bounds_map.bottom)
            {
                vis_rect.bottom = grid_bounds_map.bottom;
            }

            gridOriginMap.set(grid_bounds_map.left, grid_bounds_map.top);
            // Left-top corner of the cursor's cell: origin 100000, spacing 1000 and ncx 5 give
            // centre_x = 105000.
            centre_x = ((ncx * grid_spacing_map) + gridOriginMap.x);
            centre_y = ((ncy * grid_spacing_map) + gridOriginMap.y);

            // The single cursor cell is used as the selection only without the online layer, only
            // when a point just inside that cell's corner lies within the grid bounds, and only
            // when no download area is set.
            use_centre = !_mapController.isUsingOnlineMapLayer() && grid_bounds_map.isPointInRect(centre_x + 1, centre_y + 1) && !_state.isDownloadAreaSet();
            // The tolerance-based area test is used only without the online layer, when not using
            // the hybrid layer or when hybrid mapping is on, and only if a download area is set.
            download_area = !_mapController.isUsingOnlineMapLayer() && (!_mapController.isUsingHybridMapLayer() || _isHybridMapping) && _state.isDownloadAreaSet();

            gridrange.setRect(_state.getDownloadGridRange());
            start_x = gridrange.left;
            end_x = gridrange.right;

            // The range rect's bottom holds the lower row index and its top the higher one, so
            // rows are walked from bottom value to top value.
            start_y = gridrange.bottom;
            end_y = gridrange.top;

            // ny is the column height of the coverage array: a cell is at ny × (cx - start_x) +
            // (cy - start_y), so with ny 5 the cell two columns and three rows in is at index 13.
            ny = end_y - start_y + 1;

            // if grid is too dense stop drawing it
            int visH = _state.getVisibleRect().height();
            int gridH = end_y - start_y + 1;

            // Integer division: 800 visible pixels over 100 rows gives 8, less than a 12 px
            // minimum, so lines are restricted.
            restrict_lines = (visH / gridH) < mMinGridSizePx;

            coverage = _state.getDownloadGridCoverage();

            // A coarse check of the range size against the array; each cell's index is still
            // checked against coverage.length inside the loop.
            if ((end_x - start_x) * (end_y - start_y) > coverage.length)
            {
                return;
            }

            pt0.set(0, 0);
            pt1.set(0, 0);

            x = 0;
            y = 0;
            x1 = 0;
            y1 = 0;
            cover_left = 0;
            cover = 0;
            cover_below = 0;

            // rewind empties the paths but keeps their storage for the next rebuild.
            mSelectedBoundaryPath.rewind();
            mSelectedAreaPath.rewind();
            mFullCoverageBoundaryPath.rewind();
            mFullCoverageAreaPath.rewind();
            mPartCoverageGridPath.rewind();
            mNoCoverageGridPath.rewind();

            // Columns are walked in the outer loop and rows in the inner one, both ranges
            // inclusive, to match the column-by-column coverage layout.
            for (int cx = start_x; cx <= end_x; cx++)
            {
                for (int cy = start_y; cy <= end_y; cy++)
                {
                    // Cell corners in map coordinates: (x, y) is the origin-side corner and (x1,
                    // y1) is one spacing further in each direction.
                    x = gridOriginMap.x + (cx * grid_spacing_map);
                    x1 = x + grid_spacing_map;
                    y = gridOriginMap.y + (cy * grid_spacing_map);
                    y1 = y + grid_spacing_map;

                    // At this point, x,y, x1, y1 define current cell in standard coords.

                    if ((ny * (cx - start_x)) + (cy - start_y) < coverage.length)
                    {
                        // Coverage of this cell and of its neighbours to the left and below;
                        // zero means no download data present there
                        cover_left = cx > start_x ? coverage[(ny * ((cx - start_x) - 1)) + (cy - start_y)] : 0;
                        // Neighbours outside the range count as coverage 0.
                        cover = coverage[(ny * (cx - start_x)) + (cy - start_y)];
                        cover_below = cy > start_y ? coverage[(ny * (cx - start_x)) + ((cy - 1) - start_y)] : 0;

                        // A cell's own selection and that of its left and lower neighbours are
                        // needed because each cell draws the edges it shares with those two.
                        if (_is_grrr_selected)
                        {
                            // Discover if this cell and its neighbours are currently selected
                            if (!_mapController.isUsingOnlineMapLayer() && (!_mapController.isUsingHybridMapLayer() || _isHybridMapping))
                            {
                                // Selected if it is the cursor cell, or, with a download area, if
                                // it lies within the clipped visible rect allowing grid_tolerance
                                // on each side: with tolerance 1000, a cell whose left edge is 800
                                // beyond vis_rect.left still counts.
                                selected = (use_centre && this.y == centre_y && this.x == centre_x) || (download_area && vis_rect.left - x <= grid_tolerance
                                        && x1 - vis_rect.right <= grid_tolerance && vis_rect.top - this.y <= grid_tolerance && y1 - vis_rect.bottom <= grid_tolerance);
                            }
                            else
                            {
                                // With the online layer, or the hybrid layer when hybrid mapping
                                // is off, selection is asked of the editor by cell index.
                                selected = _onlineMapEditor.isInOnlineMapSelection(cx, cy);
                            }

                            if (!_mapController.isUsingOnlineMapLayer() && (!_mapController.isUsingHybridMapLayer() || _isHybridMapping))
                            {
                                // Same tests as for the cell, moved one spacing towards lower x.
                                selected_left = (use_centre && this.y == centre_y && this.x - grid_spacing_map == centre_x) || (download_area && vis_rect.left - (this.x - grid_spacing_map) <= grid_tolerance
                                        && x - vis_rect.right <= grid_tolerance && vis_rect.top - y <= grid_tolerance && y1 - vis_rect.bottom <= grid_tolerance);
                            }
                            else
                            {
                                selected_left = _onlineMapEditor.isInOnlineMapSelection(cx - 1, cy);
                            }

                            if (!_mapController.isUsingOnlineMapLayer() && (!_mapController.isUsingHybridMapLayer() || _isHybridMapping))
                            {
                                // Same tests as for the cell, moved one spacing towards lower y.
                                selected_below = (use_centre && this.y - grid_spacing_map == centre_y && this.x == centre_x) || (download_area && vis_rect.left - x <= grid_tolerance
                                        && x1 - vis_rect.right <= grid_tolerance && vis_rect.top - (this.y - grid_spacing_map) <= grid_tolerance && y1 - grid_spacing_map - vis_rect.bottom <= grid_tolerance);
                            }
                            else
                            {
                                selected_below = _onlineMapEditor.isInOnlineMapSelection(cx, cy - 1);
                            }
                        }
                        else
                        {
                            selected = false;
                            selected_below = false;
                            selected_left = false;
                        }

                        // When lines are restricted, a cell is skipped unless it or a neighbour
                        // has coverage 4 or 1, or one of the three is selected.
                        if (restrict_lines && cover != 4 && cover_left != 4 && cover_below != 4)
                        {
                            // If grid density is too small to draw box sides, look for any reason to draw a pixel.
                            if ((cover != 1 && cover_left != 1) && cover_below != 1)
                            {
                                if (!selected && !selected_left && !selected_below)
                                {
                                    continue;
                                }
                            }
                        }

                        // pt0 and pt1 are the cell's two corners on the canvas; both edges below
                        // start at pt0.
                        pt0.set(x, y);
                        _state.mapToDisplay(pt0);
                        pt1.set(x1, y1);
                        _state.mapToDisplay(pt1);

                        // Each cell adds only its left edge and the edge at y, so every shared
                        // edge is added once, by the cell on its higher side.
                        if (_is_grrr_selected)
                        {
                            // Left-hand line of grid cell
                            if (y1 <= grid_bounds_map.bottom && x >= vis_rect.left && x <= vis_rect.right && (doing_rect || _covered || cy < end_y))
                            {
                                if (_is_grrr_selected)
                                {
                                    // The selection outline goes only where the selected state
                                    // changes between this cell and its left neighbour.
                                    if ((selected && !selected_left) || (selected_left && !selected))
                                    {
                                        mSelectedBoundaryPath.moveTo(pt0.x, pt0.y);
                                        mSelectedBoundaryPath.lineTo(pt0.x, pt1.y);
                                    }
                                }

                                // An edge where exactly one side has coverage 4 joins the wide
                                // full-coverage outline; an edge with 0 on both sides goes to the
                                // no-coverage lines; anything else goes to the part-coverage
                                // lines.
                                if (cover != cover_left && (cover == 4 || cover_left == 4))
                                {
                                    mFullCoverageBoundaryPath.moveTo(pt0.x, pt0.y);
                                    mFullCoverageBoundaryPath.lineTo(pt0.x, pt1.y);
                                }
                                else if (cover == 0 && cover_left == 0)
                                {
                                    mNoCoverageGridPath.moveTo(pt0.x, pt0.y);
                                    mNoCoverageGridPath.lineTo(pt0.x, pt1.y);
                                }
                                else
                                {
                                    mPartCoverageGridPath.moveTo(pt0.x, pt0.y);
                                    mPartCoverageGridPath.lineTo(pt0.x, pt1.y);
                                }
                            }

                            // Line under grid cell
                            if (x1 <= grid_bounds_map.right && y >= vis_rect.top && y <= vis_rect.bottom && (doing_rect || _covered || cx < end_x))
                            {
                                if (_is_grrr_selected)
                                {
                                    if ((selected && !selected_below) || (selected_below && !selected))
                                    {
                                        mSelectedBoundaryPath.moveTo(pt0.x, pt0.y);
                                        mSelectedBoundaryPath.lineTo(pt1.x, pt0.y);
                                    }
                                }

                                // Same choice as for the left edge, made against the cell below.
                                if (cover != cover_below && (cover == 4 || cover_below == 4))
                                {
                                    mFullCoverageBoundaryPath.moveTo(pt0.x, pt0.y);
                                    mFullCoverageBoundaryPath.lineTo(pt1.x, pt0.y);
                                }
                                else if (cover == 0 && cover_below == 0)
                                {
                                    mNoCoverageGridPath.moveTo(pt0.x, pt0.y);
                                    mNoCoverageGridPath.lineTo(pt1.x, pt0.y);
                                }
                                else
                                {
                                    mPartCoverageGridPath.moveTo(pt0.x, pt0.y);
                                    mPartCoverageGridPath.lineTo(pt1.x, pt0.y);
                                }
                            }
                        }

                        // Fill cells with complete coverage
                        if (cover == 4)
                        {
                            // Fully covered cells are filled on the canvas straight away, so the
                            // outlines stroked after the loop lie over them.
                            mFullCoverageAreaPath.addRect(pt0.x, pt0.y, pt1.x, pt1.y, Path.Direction.CW);
                            grid_paint.setStyle(Paint.Style.FILL);
                            if(_is_grrr_selected)
                            {
                                grid_paint.setColor(COLOR_GRID_GREEN.asInt());
                                // setAlpha after setColor replaces the colour's own alpha.
                                grid_paint.setAlpha(50);
                            }
                            else
                            {
                                grid_paint.setColor(0xFF28AA6C);
                                grid_paint.setAlpha(128);
                            }
                            mCanvas.drawRect(pt0.x, pt0.y, pt1.x, pt1.y, grid_paint);
                        }

                        // Fill selected cells
                        if (_is_grrr_selected && selected && (_mapController.isUsingOnlineMapLayer()
                                || _mapController.isUsingHybridMapLayer() && !_isHybridMapping || cover == 0))
                        {
                            // Selected cells are tinted only with the online layer, with the
                            // hybrid layer when hybrid mapping is off, or when the cell has
                            // coverage 0.
                            mSelectedAreaPath.addRect(pt0.x, pt0.y, pt1.x, pt1.y, Path.Direction.CW);
                            grid_paint.setStyle(Paint.Style.FILL);
                            grid_paint.setColor(COLOR_GRID_SELECT.asInt());
                            grid_paint.setAlpha(50);
                            mCanvas.drawRect(pt0.x, pt0.y, pt1.x, pt1.y, grid_paint);
                        }
                    }
                }
            }
        }

        // The thin no-coverage and part-coverage lines are left out when rows are too close
        // together, and are drawn only when _is_grrr_selected is set.
        if(!restrict_lines)
        {
            // draw the unavailable part of the selection grid
            grid_paint.setStrokeJoin(Paint.Join.MITER);
            grid_paint.setStrokeCap(Paint.Cap.SQUARE);
            // A large miter limit keeps corners square where grid lines meet.
            grid_paint.setStrokeMiter(45.0f);
            if(_is_grrr_selected)
            {
                grid_paint.setStyle(Paint.Style.STROKE);
                grid_paint.setColor(COLOR_GRID_SELECT.asInt());
                grid_paint.setAlpha(255);
                grid_paint.setStrokeWidth(1.0f);
                mCanvas.drawPath(mNoCoverageGridPath, grid_paint);
            }

            if(_is_grrr_selected)
            {
                grid_paint.setStyle(Paint.Style.STROKE);
                grid_paint.setColor(COLOR_GRID_GREY.asInt());
                grid_paint.setAlpha(255);
                grid_paint.setStrokeWidth(1.0f);
                mCanvas.drawPath(mPartCoverageGridPath, grid_paint);
            }
        }
        // draw the available part of the selection grid
        grid_paint.setStyle(Paint.Style.STROKE);
        // The full-coverage outline is stroked at the wide grid width whether or not lines are
        // restricted.
        grid_paint.setColor(COLOR_GRID_GREEN.asInt());
        grid_paint.setAlpha(255);
        grid_paint.setStrokeWidth(mGridStrokeWidthPx);
        mCanvas.drawPath(mFullCoverageBoundaryPath, grid_paint);

        // draw the selection boundary of the selection
        grid_paint.setStyle(Paint.Style.STROKE);
        // Stroked last of the grid paths, so the selection outline stays on top of the coverage
        // outlines.
        grid_paint.setColor(COLOR_GRID_SELECT.asInt());
        grid_paint.setAlpha(255);
        grid_paint.setStrokeWidth(mGridStrokeWidthPx);
        mCanvas.drawPath(mSelectedBoundaryPath, grid_paint);

        if(_show_onlinemaps_download_area)
        {
            // These corners are passed to drawRect without mapToDisplay, so getOnlineDownloadGrid
            // is used as canvas coordinates here.
            pt0.set(_state.getOnlineDownloadGrid().left, _state.getOnlineDownloadGrid().top);
            pt1.set(_state.getOnlineDownloadGrid().right, _state.getOnlineDownloadGrid().bottom);

            grid_paint.setStyle(Paint.Style.STROKE);
            grid_paint.setColor(COLOR_GRID_SELECT.asInt());
            grid_paint.setAlpha(255);
            grid_paint.setStrokeWidth(mGridStrokeWidthPx);
            mCanvas.drawRect(pt0.x, pt0.y, pt1.x, pt1.y, grid_paint);
        }
    }

    private VRRectangle my_bounds = new VRRectangle();
    VRIntegerPoint pt = new VRIntegerPoint();
    VRIntegerPoint bot_right = new VRIntegerPoint();
    Rect dest_rect = new Rect();

    /**
     * Returns true both when the tile has no bitmap and when it has been drawn.
     */
    public boolean drawOnlineMapTile(VRMapViewState _state, int _layer, VROnlineMapTile _tile)
    {
        // Held in a field declared below this method and overwritten on each call.
        my_bitmap = _tile.getBitmap();

        if (my_bitmap == null)
        {
            return true;
        }

        my_bounds.setRect(_tile.getBounds());

        // Find where on canvas bitmap should be placed
        pt.set(my_bounds.left, my_bounds.bottom);
        // The tile's (left, bottom) corner becomes the destination's top-left and (right, top) its
        // bottom-right.
        _state.mapToDisplay(pt);
        bot_right.set(my_bounds.right, my_bounds.top);
        _state.mapToDisplay(bot_right);

        dest_rect.set(pt.x, pt.y, bot_right.x, bot_right.y);

        // Online tiles are filtered only at draw speed 0, without the size and rotation tests used
        // for sub-tiles.
        mSubTilePaint.setFilterBitmap(mDrawSpeed == 0);

        mCanvas.drawBitmap(my_bitmap, null, dest_rect, mSubTilePaint);

        return true;
    }

    private Bitmap my_bitmap = null;

    private VRIntegerPoint fromPt = new VRIntegerPoint();
    private VRIntegerPoint toPt = new VRIntegerPoint();

    public void drawNaviHints(VRMapViewState _state, VRIntegerPoint from, VRIntegerPoint to)
    {
        // Very long hint lines are not drawn at all.
        if(from.distance(to) > MAX_DISTANCE_LINE)
        {
            return;
        }
        // Copies are converted, leaving the caller's points as they were.
        fromPt.set(from);
        toPt.set(to);
        _state.mapToDisplay(fromPt);
        _state.mapToDisplay(toPt);

        // Drawn with the shared dashed paint set up in the static block.
        mCanvas.drawLine(fromPt.x, fromPt.y, toPt.x, toPt.y, naviHintsPaint);
    }

    private static Paint sDrawPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static
    {
        sDrawPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        sDrawPointPaint.setColor(Color.MAGENTA);
    }

    public void drawDebugDotOnMap(VRMapViewState _state, VRIntegerPoint point, int num)
    {
        // Release builds draw nothing.
        if (!VRAndroidDebug.isDebugBuild())
        {
            return;
        }

        // Reuses fromPt, which drawNaviHints also uses as scratch.
        fromPt.set(point);
        _state.mapToDisplay(fromPt);
        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // num is used directly as the ARGB colour of the dot, which is drawn with a 10 px radius.
        dotPaint.setColor(num);
        mCanvas.drawCircle(fromPt.x, fromPt.y, 10f, dotPaint);
    }

    /**
     * Integer.MAX_VALUE marks a size not yet worked out; the getters fill it on first use, which
     * needs a non-null mContext.
     */
    private int mPlacementMarkerOffset = Integer.MAX_VALUE;
    private int mPlacementMarkerWidth = Integer.MAX_VALUE;

    public int getPlacementMarkerOffset()
    {
        if (mPlacementMarkerOffset == Integer.MAX_VALUE)
        {
            // 30 dp at density 2 gives 60 px; the float result is truncated to an int.
            mPlacementMarkerOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mContext.getResources().getDisplayMetrics());
        }
        return mPlacementMarkerOffset;
    }

    public int getPlacementMarkerWidth()
    {
        if (mPlacementMarkerWidth == Integer.MAX_VALUE)
        {
            // The icon square is 40 dp on each side, 80 px at density 2.
            mPlacementMarkerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mContext.getResources().getDisplayMetrics());
        }
        return mPlacementMarkerWidth;
    }

}
