/*
 * Renders map content onto an Android Canvas: raster map sub-tiles, online tiles, the GPS position
 * symbol, a placement marker, navigation hint lines, debug points, a no-maps message, a night-mode
 * tint and the download-coverage grid. Every draw method first converts map coordinates to display
 * pixels through VRMapViewState.mapToDisplay and then paints onto the current canvas, so setCanvas
 * or the constructor must supply a canvas before any draw call. Pixel sizes are derived once from
 * screen density in the constructor. drawDownloadGrid keeps its grid geometry and six Paths as
 * fields between calls, rebuilding them only when the view or grid changes and otherwise
 * repainting the cached paths.
 */
package com.normetia.viewranger.android.map;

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
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.util.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapGlobalCache;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapDrawer;
import com.normetia.viewranger.map.VRMapSubTile;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.map.VROnlineMapSelectionManager;
import com.normetia.viewranger.map.VROnlineMapTile;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

public class VRAndroidMapDrawer {
	
	/**
	 * Sizes in density-independent pixels; the constructor converts them to device pixels for the
	 * matching m...Px fields.
	 */
	private static final float DIMEN_GPS_BOX_SZ_DP = 30.0f;
	private static final float DIMEN_GPS_CROSS_SZ_DP = 15.0f;
	private static final float DIMEN_GPS_ARROW_SZ_DP = 25.0f;
	private static final float DIMEN_GPS_STROKE_WIDTH_DP = 3.0f;
	private static final float DIMEN_GPS_CROSS_WIDTH_DP = 1.0f;
	private static final float DIMEN_GRID_STROKE_WIDTH_DP = 3.0f;

	/**
	 * Compared against the on-screen height of one grid row to set restrict_lines in
	 * drawDownloadGrid.
	 */
	private static final float DIMEN_MIN_GRID_SIZE_DP = 12.0f; ///minimum allowed size of download grids - if less, only coloured lines are drawn
	/**
	 * Used as a raw pixel width with no density scaling, so grid hairlines stay one pixel thick on
	 * every screen.
	 */
	private static final int DIMEN_GRID_STROKE_HAIRLINE_WIDTH = 1;
	
	/**
	 * Alpha for translucent cell fills (out of 255), so the map stays visible beneath coverage and
	 * selection areas.
	 */
	private static final int ALPHA_GRID_FILL = 50;
	private static final int ALPHA_GRID_SOLID = 255;
	
	private static final VRColor COLOR_GRID_GREEN = new VRColor(ALPHA_GRID_SOLID, 80, 235, 80);
	private static final VRColor COLOR_GRID_GREY = new VRColor(ALPHA_GRID_SOLID, 125, 125, 125);
	
	/** Grid downloading colour */
	private static final VRColor COLOR_GRID_SELECT = VRMapDocument.getDocument().getSelectionColour();
	
	/**
	 * Static and shared by all instances: a 3 px black dashed stroke, 15 px on and 5 px off, with
	 * round caps and joins, used by drawNaviHints.
	 */
	private static Paint naviHintsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		naviHintsPaint.setStrokeWidth(3);
		naviHintsPaint.setStyle(Paint.Style.STROKE);		
		naviHintsPaint.setStrokeCap(Paint.Cap.ROUND);
		naviHintsPaint.setStrokeJoin(Paint.Join.ROUND);
		
		PathEffect dash = new DashPathEffect(new float[]{15,5}, 0);
		naviHintsPaint.setPathEffect(dash);
		naviHintsPaint.setColor(Color.BLACK);
	}
	
	/**
	 * Static fill used by drawPoint for small magenta debug circles.
	 */
	private static Paint sDrawPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		sDrawPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		sDrawPointPaint.setColor(Color.MAGENTA);
	}

	protected Context 	mContext = null;	

	protected Canvas 	mCanvas = null;
	
	/**
	 * Defaults treat dp as pixels (density 1); the constructor replaces them when a Context is
	 * supplied.
	 */
	private int          mGPSBoxSzPx         = (int)DIMEN_GPS_BOX_SZ_DP;
	private int          mGPSCrossSzPx       = (int)DIMEN_GPS_CROSS_SZ_DP;
	private int          mGPSArrowSzPx       = (int)DIMEN_GPS_ARROW_SZ_DP;
	private int          mGPSStrokeWidthPx   = (int)DIMEN_GPS_STROKE_WIDTH_DP;
	private int          mGPSCrosshairWidthPx = (int)DIMEN_GPS_CROSS_WIDTH_DP;
	private int          mGridStrokeWidthPx  = (int)DIMEN_GRID_STROKE_WIDTH_DP;
	private int          mMinGridSizePx     = (int)DIMEN_MIN_GRID_SIZE_DP;
	
	/**
	 * Reusable scratch objects so drawMapSubTile allocates nothing per frame.
	 */
	private VRIntegerPoint ptClipTopLeft = new VRIntegerPoint();
	private VRIntegerPoint ptClipBottomRight = new VRIntegerPoint();
	private Rect           sub_tile_dest_rect = new Rect();
	private Paint		mSubTilePaint	= new Paint();

	/**
	 * ARGB colours for the two night-mode passes; both are translucent, so the second blends over
	 * the first.
	 */
	private final int 		NIGHT_MODE_COLOR_FIRST	= 0x51000000;
	private final int 		NIGHT_MODE_COLOR_SECOND	= 0x51ff0000;
	private Paint			mNightModePaint	= null;


	public VRAndroidMapDrawer(Context context, Canvas canvas) {
		mContext = context;
		mCanvas = canvas;
		
		// Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 15 dp gives
		// 22.5 + 0.5 = 23 px, and 30 dp gives 45.5, truncated to 45 px.
		if (mContext != null) {
			float scale = context.getResources().getDisplayMetrics().density;
			// convert from dps to pixels:
			mGPSBoxSzPx = (int)(DIMEN_GPS_BOX_SZ_DP * scale + 0.5f);
			mGPSCrossSzPx = (int)(DIMEN_GPS_CROSS_SZ_DP * scale + 0.5f);
			mGPSArrowSzPx = (int)(DIMEN_GPS_ARROW_SZ_DP * scale + 0.5f);
			mGPSStrokeWidthPx = (int)(DIMEN_GPS_STROKE_WIDTH_DP * scale + 0.5f);
			mGPSCrosshairWidthPx = (int)(DIMEN_GPS_CROSS_WIDTH_DP * scale + 0.5f);
			mGridStrokeWidthPx = (int)(DIMEN_GRID_STROKE_WIDTH_DP * scale + 0.5f);
			mMinGridSizePx = (int)(DIMEN_MIN_GRID_SIZE_DP * scale + 0.5f);
		}
	}
	
	/**
	 * Lets one drawer be reused across frames or surfaces; every draw method uses whatever canvas
	 * was set last.
	 */
	public void setCanvas(Canvas c) {
		mCanvas = c;
	}
	
	
	/**
	 * Draw a map sub tile
	 */
	public void drawMapSubTile(VRMapViewState viewState, VRMapSubTile tile) {
		
		// The cast throws ClassCastException for any other VRMapSubTile subtype; tiles whose
		// bitmap has not loaded are skipped silently.
		VRAndroidMapSubTile aTile = (VRAndroidMapSubTile)tile;

		if(aTile.my_bitmap != null) {
			// convert clip rect to canvas co-ordinates
			ptClipTopLeft.set(aTile.getClip().left, aTile.getClip().top);
			// mapToDisplay converts the point in place, so each corner is loaded into a scratch
			// point first.
			viewState.mapToDisplay(ptClipTopLeft);  	
			ptClipBottomRight.set(aTile.getClip().right, aTile.getClip().bottom);
			viewState.mapToDisplay(ptClipBottomRight);
			sub_tile_dest_rect.set(ptClipTopLeft.x, ptClipTopLeft.y, ptClipBottomRight.x, ptClipBottomRight.y);  				
			mSubTilePaint.setFilterBitmap(true);
			// A null source rect draws the whole bitmap stretched into the clip's display
			// rectangle; bitmap filtering smooths that scaling.
			mCanvas.drawBitmap(aTile.my_bitmap, null, sub_tile_dest_rect, mSubTilePaint);
		}
		
	}
	
	/**
	 * Chooses one message in priority order: the not-loaded message wins, then the change-scale
	 * hint, then no-maps-here; when none applies nothing is drawn, not even the counts.
	 */
	public void drawNoMapText(boolean otherScalesAvailable, boolean countryValid, int usableMaps, int totalMaps, boolean hasLoaded) {
		String hbuf = null;
     	
		if (!hasLoaded) {
			// Requires a non-null Context whenever a message is chosen.
			hbuf = mContext.getString(R.string.q_restart_app_maps);
		} else 	if (otherScalesAvailable) {
     		hbuf = mContext.getString(R.string.q_change_scale_to_see);
     	} else if (countryValid) {
     		hbuf = mContext.getString(R.string.q_no_maps_here);
     	}
     	if (hbuf != null) {
     		String usable = usableMaps+" usable maps.";
     		String total = totalMaps+" total maps.";
     		// Default Paint text size and colour; the message and two count lines are centred
     		// horizontally and stacked downward from mid-canvas one font spacing apart.
     		Paint p = new Paint();
     		p.setTextAlign(Paint.Align.CENTER);
     		float x = mCanvas.getWidth()/2;
     		float y = mCanvas.getHeight()/2;
     		
     		mCanvas.drawText(hbuf, x, y, p);
     		mCanvas.drawText(usable, x, y+p.getFontSpacing(), p);
     		mCanvas.drawText(total, x, y+2*p.getFontSpacing(), p);
     	}
		
	}

    /**
     * Does nothing without a canvas; the Paint is created lazily on first use and reused
     * afterwards.
     */
    public void drawNightModeOverlay() {
        if (mCanvas != null) {
            if (mNightModePaint == null) {
                mNightModePaint = new Paint();
                mNightModePaint.setStyle(Paint.Style.FILL);
            }
            
            mNightModePaint.setColor(NIGHT_MODE_COLOR_FIRST);
            // Both fills cover the current clip bounds, not the whole canvas, so only the region
            // being redrawn is tinted.
            mCanvas.drawRect(mCanvas.getClipBounds(), mNightModePaint);
            mNightModePaint.setColor(NIGHT_MODE_COLOR_SECOND);
            mCanvas.drawRect(mCanvas.getClipBounds(), mNightModePaint);
        }
    }

    
	/**
	 * Scratch geometry for drawGPSCrossHair, reused across calls to avoid per-frame allocation.
	 */
	private VRIntegerPoint gpsPt = new VRIntegerPoint();
	private Point line_end = new Point();
	private Point arrow_base = new Point();
	private Point a1 = new Point();
	private Point a2 = new Point();
	private Paint gpsPaint = new Paint();
	RectF outer_rect = new RectF();

	
	/**
	 * drawGPSCrossHair
	 * @param	circle	draw the cross and the surrounding circle
	 * @param	arrow	draw the direction arrow, rotated by rotationDegrees
	 */
	public void drawGPSCrossHair(VRMapViewState viewState,
				                 VRIntegerPoint mapPt,
				                 boolean isValid,
				                 boolean isAccurate,
				                 boolean circle,
				                 int bearing,
				                 int vec_len,
				                 boolean arrow,
				                 float rotationDegrees) {
		// Paints the position symbol at mapPt; vec_len is the direction line length in pixels, and
		// a negative bearing or vec_len suppresses the direction line.
		double arrowsz;	// Size of arrowhead
		double arrow_d;
		double bearing_rad, sin_bearing, cos_bearing;
		
		gpsPt.set(mapPt);
		viewState.mapToDisplay(gpsPt);                      

		boolean restoreInTheEnd = false;
		// Save the matrix in order to rotate the symbol
	    if (viewState.getRotationAngle() != 0.0f) {
	        // Counter-rotating by the view angle about the position keeps the symbol upright on
	        // screen; the matching restore is at the end of the method.
	        mCanvas.save(); 
	        mCanvas.rotate(-viewState.getRotationAngle(), gpsPt.x, gpsPt.y);
	        restoreInTheEnd = true;
	    }
		
		// All symbol sizes are multiplied by this factor, e.g. cross half-length 15 px becomes 22
		// px at 1.5 after the int cast.
		double factor = VRMapDocument.getDocument().getDrawLarge() ? 1.5 : 1.0;
		
		VRColor posColor;
		if (isValid && isAccurate) {
			posColor = VRMapDocument.getDocument().getGPSColor();
		} else {
			posColor = VRMapDocument.getDocument().getGPSInvalidColor();
		}

		gpsPaint.setARGB(posColor.alpha(), posColor.r(), posColor.g(), posColor.b());
		gpsPaint.setStyle(Paint.Style.STROKE);
		gpsPaint.setStrokeWidth((int)(mGPSCrosshairWidthPx * factor));
		gpsPaint.setStrokeJoin(Paint.Join.MITER);
		gpsPaint.setStrokeCap(Paint.Cap.BUTT);
        // Half-length of each cross arm; the cross spans twice this through the centre.
        int cross = (int)(mGPSCrossSzPx * factor);
        if (circle) {
            mCanvas.drawLine(gpsPt.x+cross, gpsPt.y, gpsPt.x-cross, gpsPt.y, gpsPaint);
            mCanvas.drawLine(gpsPt.x, gpsPt.y+cross, gpsPt.x, gpsPt.y-cross, gpsPaint);
		}
		
		// setFlags replaces every flag on the reused paint; the antialias setting persists on
		// gpsPaint into later calls.
		gpsPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		if (circle) {
			int box = (int)(mGPSBoxSzPx * factor);
			// A square of half-side box gives drawOval a circle of radius box centred on the
			// position.
			outer_rect.set(gpsPt.x-box, gpsPt.y-box, gpsPt.x+box, gpsPt.y+box);
			gpsPaint.setStrokeWidth((int)(mGPSStrokeWidthPx * factor));
			mCanvas.drawOval(outer_rect, gpsPaint);
		}
        
        if (arrow){
        	RectF arrow_rect = new RectF();
        	Path arrowPath = new Path();

        	// The arrow sits in a 2*xdelta square whose bottom is blank pixels above the circle's
        	// top; at factor 1, box 30 and position (100,100) that is left 85, top 35, right 115,
        	// bottom 65.
        	final int blank = (int) (5*factor);
        	final int xdelta = (int)(15*factor);
        	int box = (int)(mGPSBoxSzPx * factor);
        	arrow_rect.set(gpsPt.x - xdelta, gpsPt.y - box - blank - xdelta*2, 
        				   gpsPt.x + xdelta, gpsPt.y - box - blank);
        	
        	getArrowPath(arrowPath, arrow_rect);
			// A nested save/restore applies rotationDegrees to the arrow alone, on top of the
			// outer view-rotation transform.
			mCanvas.save();
			gpsPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// Stroke width 0 is a hairline in Android, so with FILL_AND_STROKE the arrow is
			// essentially its filled shape.
			gpsPaint.setStrokeWidth(0);
			mCanvas.rotate(rotationDegrees, gpsPt.x, gpsPt.y);
			mCanvas.drawPath(arrowPath, gpsPaint);
			mCanvas.restore();
        }
		if (isValid && isAccurate && bearing >= 0 && vec_len >= 0) {
			if (vec_len < 0) {
				vec_len = 17;
			}
			arrowsz = mGPSArrowSzPx * factor;		// Size of arrowhead
			// The arrowhead base sits arrowsz pixels back from the line end along the bearing.
			arrow_d = vec_len - arrowsz;
			
			// Screen y grows downward, so x uses +sin and y uses -cos: bearing 0 points up, 90
			// points right.
			bearing_rad = VRMath.degreesToRadians((double) bearing + viewState.getRotationAngle());
			sin_bearing = Math.sin(bearing_rad);
			cos_bearing = Math.cos(bearing_rad);
			line_end.set(gpsPt.x+(int)(vec_len*sin_bearing), gpsPt.y-(int)(vec_len*cos_bearing));
			arrow_base.set(gpsPt.x+(int)(arrow_d*sin_bearing), gpsPt.y-(int)(arrow_d*cos_bearing));
			// The head corners lie arrowsz either side of the base, perpendicular to the bearing;
			// for bearing 90, vec_len 100, arrowsz 25 at (0,0): end (100,0), base (75,0), corners
			// (75,25) and (75,-25).
			a1.set(arrow_base.x+(int)(arrowsz*cos_bearing), arrow_base.y+(int)(arrowsz*sin_bearing));
			a2.set(arrow_base.x-(int)(arrowsz*cos_bearing), arrow_base.y-(int)(arrowsz*sin_bearing));
			gpsPaint.setStrokeWidth((int)(mGPSStrokeWidthPx * factor));
			mCanvas.drawLine(gpsPt.x, gpsPt.y, line_end.x, line_end.y, gpsPaint);
			// Square caps make the two head strokes meet cleanly at the tip.
			gpsPaint.setStrokeCap(Paint.Cap.SQUARE);
			mCanvas.drawLine(a1.x, a1.y, line_end.x, line_end.y, gpsPaint);
			mCanvas.drawLine(a2.x, a2.y, line_end.x, line_end.y, gpsPaint);
		}
		// Restore the matrix
		if (restoreInTheEnd) {
		    // Pairs with the save made only when the view was rotated.
		    mCanvas.restore();
		}
	}
	
	/**
	 * Builds two triangles in arrow_rect: a shallow one at the base reaching a third of the
	 * height, and a tall one reaching the top centre; filled together they form an arrowhead. Any
	 * exception leaves an empty path so nothing is drawn.
	 */
	private void getArrowPath(Path p, RectF arrow_rect){
		
		if(p != null){
			try{
				p.reset();
				p.moveTo(arrow_rect.left, arrow_rect.bottom);
				p.lineTo(arrow_rect.left + arrow_rect.width()/2, arrow_rect.bottom - arrow_rect.height()/3);
				p.lineTo(arrow_rect.right, arrow_rect.bottom);
				
				p.moveTo(arrow_rect.right, arrow_rect.bottom);
				p.lineTo(arrow_rect.left + arrow_rect.width()/2, arrow_rect.top);
				p.lineTo(arrow_rect.left, arrow_rect.bottom);
			}catch(Exception e){
				p.reset();
			}
		}
	}
	
	/**
	 * Created on first use and reused as the destination rectangle for the marker icon.
	 */
	private Rect mPlacementMarker = null;
	
	/**
	 * drawPlacementMarker
	 * @param	marker	marker that is being placed
	 */
	public void drawPlacementMarker(VRMapViewState viewState, VRUserMarkerPoint marker) {
	    // The icon square is placed with its top-left corner offset down and right from the
	    // marker's display centre by getPlacementMarkerOffset, with side getPlacementMarkerWidth.
	    if (mPlacementMarker == null) {
	        mPlacementMarker = new Rect();
	    }
	    VRIntegerPoint objectCenter = marker.getCenterPoint();
	    // mapToDisplay converts this point in place.
	    viewState.mapToDisplay(objectCenter);
	    // show diagonally offset from the object centre
	    int offset = getPlacementMarkerOffset();
	    int width = getPlacementMarkerWidth();
	    VRIntegerPoint placementMarkerPosition = new VRIntegerPoint(objectCenter);
	    placementMarkerPosition.offset(offset, offset);
	    mPlacementMarker.left = placementMarkerPosition.x;
	    mPlacementMarker.right = mPlacementMarker.left + width;
	    mPlacementMarker.top = placementMarkerPosition.y;
	    mPlacementMarker.bottom = mPlacementMarker.top + width;
        boolean restoreInTheEnd = false;
        if (viewState.getRotationAngle() != 0.0f) {
            mCanvas.save(); 
            // Rotation is about the icon square's own centre so the icon stays upright without
            // moving off its place.
            mCanvas.rotate(-viewState.getRotationAngle(), mPlacementMarker.centerX(), mPlacementMarker.centerY());
            restoreInTheEnd = true;
        }
	    // A null icon from the cache is skipped, but any rotation is still undone below.
	    Bitmap icon = VRBitmapGlobalCache.getMovePointIcon(mContext);
	    if (icon != null) {
	        mCanvas.drawBitmap(icon, null, mPlacementMarker, null);
	    }    
        if (restoreInTheEnd) {
            mCanvas.restore();
        }
	}

	
	// State globals for draw_download_grid
	private int     scale = 0;              // cur scale
	private VRRectangle     grid_bounds_map = new VRRectangle();	// bounds of grids
	private int     grid_spacing_map = 0;   // spacing between grids
	
	private int     new_scale = 0;             // new scale, returned from GetGridParameters
	private VRRectangle     new_grid_bounds_map = new VRRectangle();  // new grid bounds
	private int     new_grid_spacing_map = 0;  // new grid spacing
	
	private VRRectangle 	vis_rect = new VRRectangle();
	/**
	 * Array from VRMapSearchController.getGridParameters: element 0 is grid spacing, element 1 is
	 * scale.
	 */
	private int[]     gridParams = null;
	private Paint    grid_paint = new Paint();
	private boolean  doing_rect = false;
	private VRRectangle download_rect = new VRRectangle();
	private int     grid_tolerance = 0;
	private VRIntegerPoint  gridOriginMap = new VRIntegerPoint();
	private int     ncx = 0;  // centre of grid set
	private int     ncy = 0;
	private int     new_ncx = 0;  // centre grids, temp global
	private int     new_ncy = 0;  
	private int     centre_x = 0;  // centre of cross
	private int     centre_y = 0;
	private boolean use_centre = false;    // true if cross at centre
	private boolean download_area = false; // true if drawing selected download area
	private VRRectangle gridrange = new VRRectangle(); // grid range
	private int start_x = 0, end_x = 0, start_y = 0, end_y = 0, ny = 0;
	private boolean restrict_lines = false;	// draw only coloured lines, not white
	/**
	 * Per-cell coverage codes stored column by column, ny entries per column; 4 is treated as full
	 * coverage, 0 as none, anything else as partial.
	 */
	private byte[] coverage = null;	// coverage data of the download grid
	
	// Local temporaries
	private VRIntegerPoint pt0 = new VRIntegerPoint();
	private VRIntegerPoint pt1 = new VRIntegerPoint();
	
	/**
	 * Paths persist between calls; when nothing changed the rebuild is skipped and these are
	 * repainted as built last time.
	 */
	private Path mSelectedBoundaryPath = new Path();
	private Path mSelectedAreaPath = new Path();
	private Path mFullCoverageBoundaryPath = new Path();
	private Path mFullCoverageAreaPath = new Path();
	private Path mPartCoverageGridPath = new Path();
	private Path mNoCoverageGridPath = new Path();
	
	private int x, y, x1, y1,   // bounds of grid
	cover_left, cover, cover_below;  // coverage of grids
	private boolean selected, selected_left, selected_below; // is selection box?
	
	
	private VRRectangle lastVisibleRectMap = new VRRectangle();
	

	/**
	 * Draw the download grid
	 */
	public void drawDownloadGrid(VRMapViewState viewState,
			 					 boolean showDownloadGrid,
			 					 VRMapController controller,
			 					 VROnlineMapSelectionManager selectionManager,
								 boolean drawSelectionRect, 
								 boolean forceFullRedraw) {               
		// Flow: work out grid spacing and bounds, rebuild the edge and fill paths if anything
		// changed, then paint the paths in a fixed order.
		if(showDownloadGrid) {

			// Default scale for the online-layer branch, where only change detection uses it.
			new_scale = 25000;
			new_grid_bounds_map.setRect(0, 0, 0, 0);
			new_grid_spacing_map = 0;

			if(controller.isUsingOnlineMapLayer()) {
				// Online layers use the tile size of the selection's minimum layer as cell size
				// and the layer bounds as grid bounds.
				new_grid_spacing_map = controller.getOnlineMapLayer().getTileSizeForLayer(selectionManager.getSelectionGridMinimumLayer());
				new_grid_bounds_map.setRect(controller.getOnlineMapLayer().getBounds());
			} else {
				// for small maps don't draw grid, just get scale
				gridParams = VRMapSearchController.getGridParameters(VRMapDocument.getDocument().getCountry(), false, viewState.getVisibleRectMap(), new_grid_bounds_map, controller.getCurrentScale());
				new_scale = gridParams[1];
				new_grid_spacing_map = gridParams[0];
			}
			
			// Zero spacing means no grid at this scale, so nothing is drawn.
			if (new_grid_spacing_map != 0) {
				// Grid cell indices of the cursor point relative to the grid's left/top origin.
				new_ncx = VRMapSearchController.getGridNumber(viewState.getCursorPoint().x, new_grid_bounds_map.left, new_grid_spacing_map);
				new_ncy = VRMapSearchController.getGridNumber(viewState.getCursorPoint().y, new_grid_bounds_map.top, new_grid_spacing_map);

				vis_rect.setRect(viewState.getVisibleRectMap());
				if(vis_rect.intersects(new_grid_bounds_map)) {

					// Rebuild whenever scale, cursor cell, spacing, bounds, visible rect or
					// download-area state change; also on every online-layer call, on force, and
					// whenever the last build restricted lines.
					if ((new_scale != scale) || restrict_lines ||
						(new_ncx != ncx) || (new_ncy != ncy) || (new_grid_spacing_map != grid_spacing_map) ||
						(!new_grid_bounds_map.equals(grid_bounds_map)) || 
						(!lastVisibleRectMap.equals(viewState.getVisibleRectMap())) ||
						(download_area != viewState.isDownloadAreaSet()) ||
						controller.isUsingOnlineMapLayer() ||
						forceFullRedraw) {

						scale = new_scale;
						grid_spacing_map = new_grid_spacing_map;
						grid_bounds_map.setRect(new_grid_bounds_map);
						ncx = new_ncx;
						ncy = new_ncy;

						lastVisibleRectMap.setRect(viewState.getVisibleRectMap());

						// Returning here skips painting altogether for this call.
						if ((grid_bounds_map.isRectEmpty())||(grid_spacing_map == 0))
							return;

						
						// Adjust visible rect to grid_bounds_map so we don't try to draw lines outside the grid
						vis_rect.setRect(viewState.getVisibleRectMap());
						if(vis_rect.intersects(grid_bounds_map)) {
							
							doing_rect = false;
							download_rect.setRect(0, 0, 0, 0);
							// Tolerance lets a cell count as inside the download area when its
							// edges overrun the visible rect by up to a third of a cell, e.g.
							// spacing 3000 gives 1000 map units on each side.
							grid_tolerance = grid_spacing_map / 3; // tolerance when comparing rect to grid
							// Clamping to the grid bounds keeps edge tests from producing lines
							// beyond the grid.
							if (vis_rect.left  < grid_bounds_map.left)    vis_rect.left   = grid_bounds_map.left;
							if (vis_rect.right > grid_bounds_map.right)   vis_rect.right  = grid_bounds_map.right;
							if (vis_rect.top   < grid_bounds_map.top)     vis_rect.top    = grid_bounds_map.top;
							if (vis_rect.bottom > grid_bounds_map.bottom) vis_rect.bottom = grid_bounds_map.bottom;

							gridOriginMap.set(grid_bounds_map.left, grid_bounds_map.top);
							// Map coordinates of the corner of the cursor's cell, compared against
							// each cell's x and y to find the centre cell.
							centre_x = ((ncx * grid_spacing_map) + gridOriginMap.x);
							centre_y = ((ncy * grid_spacing_map) + gridOriginMap.y);
							// The centre cell is highlighted only in offline mode, when its corner
							// lies inside the grid bounds and no download area is set.
							use_centre = !controller.isUsingOnlineMapLayer() && (grid_bounds_map.isPointInRect(centre_x + 1, centre_y + 1)) && !viewState.isDownloadAreaSet();
							download_area = !controller.isUsingOnlineMapLayer() && viewState.isDownloadAreaSet();

							gridrange.setRect(viewState.getDownloadGridRange());
							start_x = gridrange.left;    end_x = gridrange.right;
							// Rows run from gridrange.bottom to gridrange.top, so ny is the number
							// of rows in each coverage column.
							start_y = gridrange.bottom;  end_y = gridrange.top;
							ny = end_y - start_y + 1;
							
							// Are grid cells too small to draw every line
							restrict_lines = (viewState.getVisibleRect().height() / (end_y - start_y + 1)) < mMinGridSizePx;
							
							coverage = viewState.getDownloadGridCoverage();

							// A coverage array too short for the range abandons the call before
							// the paths are rewound or painted.
							if ((end_x - start_x)*(end_y - start_y) > coverage.length) return;
							
							pt0.set(0, 0);
							pt1.set(0, 0);

							x = 0; y = 0; x1 = 0; y1 = 0;
							cover_left = 0; cover = 0; cover_below = 0;
							
							// Zero all the grid paths for new drawing
							mSelectedBoundaryPath.rewind();
							mSelectedAreaPath.rewind();
							mFullCoverageBoundaryPath.rewind();
							mFullCoverageAreaPath.rewind();
							mPartCoverageGridPath.rewind();
							mNoCoverageGridPath.rewind();
							
							// Each cell adds only its left and top edges, comparing itself with
							// the cell to its left (i-1) and the cell at j-1, so every shared edge
							// is classified once.
							for (int i = start_x; i <= end_x; i++) {
								for (int j = start_y; j <= end_y; j++) {
									x = gridOriginMap.x + grid_spacing_map * i;
									x1 = x + grid_spacing_map;
									y = gridOriginMap.y + grid_spacing_map * j;
									y1 = y + grid_spacing_map;
									// Column-major index: with start_x 2, start_y 5 and ny 4, cell
									// (3,7) is entry 1*4 + 2 = 6.
									if (((i - start_x)*ny + (j - start_y)) >= coverage.length) continue; // safety

									// Cells in the first column or row compare against an implicit
									// neighbour with coverage 0.
									cover_left  = ((i > start_x) ? (int)coverage[(i - start_x - 1)*ny + j - start_y] : 0);
									cover       = (int)coverage[(i - start_x)*ny + j - start_y];
									cover_below = ((j > start_y) ? (int)coverage[(i - start_x)*ny + j-1 - start_y] : 0);

									// for online maps - see if part of selection
									// or if grid based see if it's the centre or part of the download area
									selected = controller.isUsingOnlineMapLayer() 
											? selectionManager.isPointInOnlineMapSelection(x, y)
														: use_centre && (y == centre_y && x == centre_x)
															|| download_area && vis_rect.left - x <= grid_tolerance &&
																		x1 - vis_rect.right <= grid_tolerance &&
															            vis_rect.top - y <= grid_tolerance &&
															            y1 - vis_rect.bottom <= grid_tolerance;

									// The same test applied to the neighbouring cell to the left,
									// shifted one spacing in x.
									selected_left = controller.isUsingOnlineMapLayer()
											? selectionManager.isPointInOnlineMapSelection(x - grid_spacing_map, y)
														: use_centre && ((y == centre_y) && (x - grid_spacing_map == centre_x))
														    || download_area && vis_rect.left - (x - grid_spacing_map) <= grid_tolerance &&
																		(x - vis_rect.right) <= grid_tolerance &&
															            vis_rect.top - y <= grid_tolerance &&
															          	y1 - vis_rect.bottom <= grid_tolerance; 

									// The same test applied to the neighbouring cell at j-1,
									// shifted one spacing in y.
									selected_below = controller.isUsingOnlineMapLayer()
											? selectionManager.isPointInOnlineMapSelection(x, y - grid_spacing_map)
														: use_centre &&	(y - grid_spacing_map == centre_y && x == centre_x)
														    || download_area && vis_rect.left - x <= grid_tolerance &&
																		x1 - vis_rect.right <= grid_tolerance &&
															            vis_rect.top - (y - grid_spacing_map) <= grid_tolerance && 
																		y1 - grid_spacing_map - vis_rect.bottom <= grid_tolerance; 
									       
									// When restricted, only edges touching a cell with code 4 or
									// 1, or a selected cell, are built.
									if (!restrict_lines ||
										((cover == 4) || (cover_left == 4) || (cover_below == 4)) ||
										((cover == 1) || (cover_left == 1) || (cover_below == 1)) ||
										selected || selected_left || selected_below) {
										
										pt0.set(x, y);
										viewState.mapToDisplay(pt0);
										pt1.set(x1, y1);
										viewState.mapToDisplay(pt1);
										// Vertical edge: drawn only inside the clamped visible
										// rect and when the cell's far edge stays within the grid
										// bounds.
										if ((y1 <= grid_bounds_map.bottom) && (x >= vis_rect.left) && (x <= vis_rect.right) &&
											(doing_rect || showDownloadGrid || (j < end_y))) {
											// A selection boundary is an edge where exactly one of
											// the two cells is selected.
											if ((selected && !selected_left) ||
												(selected_left && !selected)) { // Close left 'grid'
												mSelectedBoundaryPath.moveTo(pt0.x, pt0.y);
												mSelectedBoundaryPath.lineTo(pt0.x, pt1.y);
											}
											
											// An edge between differing coverage where one side is
											// full gets the thick green boundary; two uncovered
											// cells give a no-coverage line; any other pair gives
											// a grey partial line.
											if ((cover != cover_left) && (cover == 4 || cover_left == 4)) {
												mFullCoverageBoundaryPath.moveTo(pt0.x, pt0.y);
												mFullCoverageBoundaryPath.lineTo(pt0.x, pt1.y);
											} else if ((cover == 0) && (cover_left == 0)) {
												// No coverage
												mNoCoverageGridPath.moveTo(pt0.x, pt0.y);
												mNoCoverageGridPath.lineTo(pt0.x, pt1.y);
											} else {
												// Partial coverage - display border
												mPartCoverageGridPath.moveTo(pt0.x, pt0.y);
												mPartCoverageGridPath.lineTo(pt0.x, pt1.y);
											}
										}
										// Horizontal edge, with the same rules as the vertical
										// edge but against the cell at j-1.
										if ((x1 <= grid_bounds_map.right) && (y >= vis_rect.top) && (y <= vis_rect.bottom) &&
											(doing_rect || showDownloadGrid || (i < end_x))) {
											if ((selected && !selected_below) ||
												(selected_below && !selected)) { // Close below 'grid'
												mSelectedBoundaryPath.moveTo(pt0.x, pt0.y);
												mSelectedBoundaryPath.lineTo(pt1.x, pt0.y);
											}
											
											if ((cover != cover_below) && (cover == 4 || cover_below == 4)) {
												mFullCoverageBoundaryPath.moveTo(pt0.x, pt0.y);
												mFullCoverageBoundaryPath.lineTo(pt1.x, pt0.y);
											} else if ((cover == 0) && (cover_below == 0)) {
												// No coverage
												mNoCoverageGridPath.moveTo(pt0.x, pt0.y);
												mNoCoverageGridPath.lineTo(pt1.x, pt0.y);
											} else {
												// Partial coverage - display border
												mPartCoverageGridPath.moveTo(pt0.x, pt0.y);
												mPartCoverageGridPath.lineTo(pt1.x, pt0.y);
											}
										}
										
										if (cover == 4) {
											mFullCoverageAreaPath.addRect(pt0.x, pt0.y, pt1.x, pt1.y, Path.Direction.CW);
										}
										
										// Selected cells are filled only when online or when
										// offline with no coverage, so the green fill of covered
										// cells stays visible.
										if (selected && (controller.isUsingOnlineMapLayer() || cover == 0)) {
											mSelectedAreaPath.addRect(pt0.x, pt0.y, pt1.x, pt1.y, Path.Direction.CW);
										}

									}
								}
							}						
						}
					}
					
					
					// Hairlines for uncovered and partially covered edges are skipped when cells
					// are too small to show them.
					if(!restrict_lines) {
					
						// Draw no coverage lines
						grid_paint.setStrokeJoin(Paint.Join.MITER);
						grid_paint.setStrokeCap(Paint.Cap.SQUARE);
						grid_paint.setStrokeMiter(45.0f);

						grid_paint.setStyle(Paint.Style.STROKE);
						grid_paint.setColor(COLOR_GRID_SELECT.asInt());
						grid_paint.setAlpha(ALPHA_GRID_SOLID);
						grid_paint.setStrokeWidth(DIMEN_GRID_STROKE_HAIRLINE_WIDTH);
						mCanvas.drawPath(mNoCoverageGridPath, grid_paint);
						
						// Draw part coverage lines
						grid_paint.setStyle(Paint.Style.STROKE);
						grid_paint.setColor(COLOR_GRID_GREY.asInt());
						grid_paint.setAlpha(ALPHA_GRID_SOLID);
						grid_paint.setStrokeWidth(DIMEN_GRID_STROKE_HAIRLINE_WIDTH);
						mCanvas.drawPath(mPartCoverageGridPath, grid_paint);
					}
					
					// Draw full coverage grids first
					grid_paint.setStyle(Paint.Style.FILL);
					grid_paint.setColor(COLOR_GRID_GREEN.asInt());
					grid_paint.setAlpha(ALPHA_GRID_FILL);
					mCanvas.drawPath(mFullCoverageAreaPath, grid_paint);
					
					grid_paint.setStyle(Paint.Style.STROKE);
					grid_paint.setColor(COLOR_GRID_GREEN.asInt());
					grid_paint.setAlpha(ALPHA_GRID_SOLID);
					grid_paint.setStrokeWidth(mGridStrokeWidthPx);
					mCanvas.drawPath(mFullCoverageBoundaryPath, grid_paint);


					// Draw selected grids
					grid_paint.setStyle(Paint.Style.FILL);
					grid_paint.setColor(COLOR_GRID_SELECT.asInt());
					grid_paint.setAlpha(ALPHA_GRID_FILL);
					mCanvas.drawPath(mSelectedAreaPath, grid_paint);
					
					grid_paint.setStyle(Paint.Style.STROKE);
					grid_paint.setColor(COLOR_GRID_SELECT.asInt());
					grid_paint.setAlpha(ALPHA_GRID_SOLID);
					grid_paint.setStrokeWidth(mGridStrokeWidthPx);
					mCanvas.drawPath(mSelectedBoundaryPath, grid_paint);

					// draw highlight square if applicable
					if (drawSelectionRect) {
						pt0.set(viewState.getOnlineDownloadGrid().left, viewState.getOnlineDownloadGrid().top);
						pt1.set(viewState.getOnlineDownloadGrid().right, viewState.getOnlineDownloadGrid().bottom);

						grid_paint.setStyle(Paint.Style.STROKE);
						grid_paint.setColor(COLOR_GRID_SELECT.asInt());
						grid_paint.setAlpha(ALPHA_GRID_SOLID);
						grid_paint.setStrokeWidth(mGridStrokeWidthPx);
						mCanvas.drawRect(pt0.x, pt0.y, pt1.x, pt1.y, grid_paint);
					}
				}
			}
		}
	}
	


	private Bitmap my_bitmap = null;
	private VRRectangle my_bounds = new VRRectangle();
	VRIntegerPoint pt = new VRIntegerPoint(), 
				   bot_right = new VRIntegerPoint();  
	Rect dest_rect = new Rect();  
	
	/**
	 * Places the tile by mapping its (left, bottom) and (right, top) map corners to display
	 * points; a tile without a bitmap is skipped, and the method returns true in every case.
	 */
	public boolean drawOnlineMapTile(VRMapViewState viewState, int current_layer, VROnlineMapTile tile) {
		 my_bitmap = tile.getBitmap();
		 if (my_bitmap != null) {
			 VRDebug.logDebug(5, "Drawing online tile: " + tile.getFileName());
			 my_bounds.setRect(tile.getBounds());
			 pt.set(my_bounds.left, my_bounds.bottom);	 
			 viewState.mapToDisplay(pt);
			 bot_right.set(my_bounds.right, my_bounds.top);
			 viewState.mapToDisplay(bot_right);

			 dest_rect.set(pt.x, pt.y, bot_right.x, bot_right.y);  	
			 mSubTilePaint.setFilterBitmap(true);
			 mCanvas.drawBitmap(my_bitmap, null, dest_rect, mSubTilePaint); 
		 }
		
		return true;
	}
	
	private VRIntegerPoint fromPt = new VRIntegerPoint();
	private VRIntegerPoint toPt = new VRIntegerPoint();

	/**
	 * Draws one dashed straight line from the current position to the target in display
	 * coordinates.
	 */
	public void drawNaviHints(VRMapViewState viewState, VRIntegerPoint currentPosition, VRIntegerPoint target) {
		
		fromPt.set(currentPosition);
		toPt.set(target);
		
		viewState.mapToDisplay(fromPt);
		viewState.mapToDisplay(toPt);
		
		mCanvas.drawLine(fromPt.x, fromPt.y, toPt.x, toPt.y, naviHintsPaint);
	}
	
	private VRIntegerPoint drawPoint = new VRIntegerPoint();

	/**
	 * Marks a map point with a 4 px radius circle in the shared magenta paint.
	 */
	public void drawPoint(VRMapViewState viewState, VRIntegerPoint mapPoint) {

		drawPoint.set(mapPoint);
		viewState.mapToDisplay(drawPoint);
		
		mCanvas.drawCircle(drawPoint.x, drawPoint.y, 4.0f, sDrawPointPaint);
	}
	
	/**
	 * Integer.MAX_VALUE marks the offset as not yet computed; the first call converts 30 dp to
	 * pixels, e.g. 60 at density 2.
	 */
	private int mPlacementMarkerOffset = Integer.MAX_VALUE;
	
	public int getPlacementMarkerOffset() {
		if (mPlacementMarkerOffset == Integer.MAX_VALUE) {
			// Needs a non-null Context; applyDimension returns a float that the cast truncates.
			mPlacementMarkerOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mContext.getResources().getDisplayMetrics());
		}
		return mPlacementMarkerOffset;
	}
	
	private int mPlacementMarkerWidth = Integer.MAX_VALUE;

	/**
	 * Lazily computes the marker side length from 40 dp, using the same MAX_VALUE sentinel as the
	 * offset.
	 */
	public int getPlacementMarkerWidth() {
		if (mPlacementMarkerWidth == Integer.MAX_VALUE) {
			mPlacementMarkerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mContext.getResources().getDisplayMetrics());
		}
		return mPlacementMarkerWidth;
	}
	

}
