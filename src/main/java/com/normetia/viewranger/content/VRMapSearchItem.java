/*
 * Describes one map layer returned by a map search: its name, label, country, scale and extent,
 * plus the tile, caching, pre-cache and expiry limits set through setters after construction.
 * Either constructor fixes the extent in projected metres. The first converts a latitude/longitude
 * box through the country's coordinate system, and the second takes a ready rectangle. The tile
 * size and the bottom-left origin then define a regular tile grid that hasGrid, getGridBounds, the
 * tile counters and clampDownloadArea all measure from. The add methods create their vectors
 * lazily on first use.
 */
package com.normetia.viewranger.content;

import com.normetia.viewranger.CoordSystem;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.coord.VRCoordConvertor;

import java.util.Vector;

public class VRMapSearchItem {
	private String my_name = null;
	private String my_label = null;
	private String my_desc = null;
	private String my_type = null;
	private String my_layer_id = null;
	/**
	 * Stays -1 until a constructor sets it; the first constructor also uses it to pick the
	 * coordinate system for the lat/long conversion.
	 */
	private short my_country = -1;
	private int my_scale = 0;
	private double my_minlat = 0, my_minlon = 0, my_maxlat = 0, my_maxlon = 0;
	/**
	 * Extent in the country's projected easting/northing metres, not degrees; isInsideBounds and
	 * clampDownloadArea test against it.
	 */
	private VRRectangle my_bounds = null;
	/**
	 * Milliseconds compared with System.currentTimeMillis; the setter accepts any value.
	 */
	private long my_expires = 0;
	/**
	 * Origin of the tile grid that getGridBounds grows from.
	 */
	private VRIntegerPoint my_bottom_left = null;
	/**
	 * Zero means no grid: hasGrid is false, both tile counts are 0 and getGridBounds returns an
	 * untouched rectangle.
	 */
	private int my_tile_size_metres = 0;
	private int my_maxUnprotectedCacheCount = 0;
	private int my_maxUnprotectedCacheZoomFrom = 0;
	private int my_maxUnprotectedCacheZoomTo = 0;
	private int my_maxTotalTilesAtMaxZoom = 0;
	private String my_TotalTilesAtMaxZoomUpgradeStorePage = null;
	/**
	 * Numeric form of the layer id; it is 0 when the id is null or not a decimal integer.
	 */
	private int mIntId = 0;
	private int mMinimumZoomLayer = 0;
	private int mMaximumZoomLayer = 0;
	private String mUrlBase = null;
	private int mMaximumPreCacheZoom = 0;
	private int mMaximumPreCacheTiles = 0;
	private int mAverageTileSizeBytes = 0;
	private boolean mProtectTile = false;
	/**
	 * Stays null until the first entry is added or a list is set.
	 */
	private Vector<OnlineLayerPreCacheSetting> mPreCacheSettings = null;
	private Vector<UnRestrictedFeature> mFeature = null;
	private String my_copyright = null;
	private String my_preview_image_url = null;
	private VRRectangle my_geographic_bounds = null;


	/**
	 * A projected lat/long box is generally not axis-aligned, so all four corners are converted.
	 * The rectangle starts at one corner and grows to contain the other three.
	 */
	public VRMapSearchItem(short country, int scale, int tile_size_metres, String name, String label, double minlat, double minlon, double maxlat, double maxlon) {
		super();
		my_country = country;
		my_scale = scale;
		my_tile_size_metres = tile_size_metres;
		my_name = name;
		my_label = label;
		my_minlat = minlat;
		my_minlon = minlon;
		my_maxlat = maxlat;
		my_maxlon = maxlon;

		CoordSystem cs = VRCoordConvertor.getConvertor().getCoordSystem(country);
		VRDoublePoint p = VRCoordConvertor.getConvertor().convertLatLongToEN(my_minlat, my_minlon, cs);
		my_bounds = new VRRectangle();
		// Casting to int truncates toward zero, so each corner loses its fractional metres.
		my_bounds.setRect((int)p.x, (int)p.y, (int)p.x, (int)p.y);
		// The grid origin is the converted (minlat, minlon) corner, which need not be the
		// rectangle's own minimum after the other corners expand it.
		my_bottom_left = new VRIntegerPoint((int)p.x, (int)p.y);
		p = VRCoordConvertor.getConvertor().convertLatLongToEN(my_minlat, my_maxlon, cs);
		my_bounds.expandToContain(new VRIntegerPoint((int)p.x, (int)p.y));
		p = VRCoordConvertor.getConvertor().convertLatLongToEN(my_maxlat, my_minlon, cs);
		my_bounds.expandToContain(new VRIntegerPoint((int)p.x, (int)p.y));
		p = VRCoordConvertor.getConvertor().convertLatLongToEN(my_maxlat, my_maxlon, cs);
		my_bounds.expandToContain(new VRIntegerPoint((int)p.x, (int)p.y));
	}

	/**
	 * Stores the supplied rectangle reference as the extent. The grid origin is its getTopLeft
	 * corner, or null when bounds is null.
	 */
	public VRMapSearchItem(short country, int scale, int tile_size_metres, String name, String label, VRRectangle bounds, String id, String type, String desc) {
		super();
		my_country = country;
		my_scale = scale;
		my_tile_size_metres = tile_size_metres;
		my_name = name;
		my_label = label;
		my_bounds = bounds;
		my_bottom_left = (bounds != null ? bounds.getTopLeft() : null);
		my_layer_id = id;
		my_type = type;
		my_desc = desc;

		mIntId = 0;

		if (id != null) {
			try {
				// Text such as "abc" throws NumberFormatException, which is caught below and
				// leaves the id at 0; a null id skips parsing.
				mIntId = Integer.valueOf(id);
			}
			catch (NumberFormatException nfe) {
				mIntId = 0;
			}
		}
	}

	public String getName() {
		return my_name;
	}

	public String getLabel() {
		return my_label;
	}

	public String getDesc() {
		return my_desc;
	}

	public int getScale() {
		return my_scale;
	}

	public VRRectangle getBounds() {
		return my_bounds;
	}

	public boolean isInsideBounds(VRIntegerPoint metre_point) {
		// The point must be in the same projected metres as the extent, not latitude/longitude.
		return my_bounds.isPointInRect(metre_point);
	}

	public String getId() {
		return my_layer_id;
	}

	public short getCountry() {
		return my_country;
	}

	public boolean hasGrid() {
		// All three conditions must hold, so a layer with a scale but no tile size reports no
		// grid.
		return ((my_scale != 0)&&(my_tile_size_metres != 0)&&(!my_bounds.isRectEmpty()));
	}

	public String getLayerId() {
		return my_layer_id;
	}

	public VRRectangle getGridBounds() {
		VRRectangle result = new VRRectangle();
		if (my_tile_size_metres != 0) {
			int numTilesX = getNumberTilesX();
			int numTilesY = getNumberTilesY();
			// Width and height are tile counts times tile size. With 4 by 3 tiles of 500 m, the
			// grid is 2000 by 1500 metres measured from the origin.
			result.setRect(my_bottom_left.x, my_bottom_left.y+numTilesY*my_tile_size_metres,my_bottom_left.x+numTilesX*my_tile_size_metres,my_bottom_left.y);
		}

		return result;
	}

	public int getTileSize() {
		return my_tile_size_metres;
	}

	// Snaps the given area to whole map tiles inside the bounds
	public VRRectangle clampDownloadArea(VRRectangle i) {
		//First clamp left and right bounds
		i.setToIntersectRect(i, my_bounds);
		// The intersection above runs first, so a request reaching outside the extent is trimmed
		// before tiles are counted. The caller's rectangle i is modified in place and returned.
		int leftTile = VRMath.safeSubtractDivide(i.left, my_bounds.left, my_tile_size_metres);
		int rightTile = VRMath.safeSubtractDivideIncrementIfRemainder(i.right, my_bounds.left,my_tile_size_metres);
		int deltaX = rightTile - leftTile;
		//If more than one tile wide check for gaps on left and right
		//Remove if necessary as huge gaps can mess up map tile downloads
		if (deltaX > 1){
			// leftDiff is how far the area starts inside its first tile, and rightDiff is how far
			// the last tile reaches past the area. Example: tile 900, extent left 0, leftTile 0,
			// rightTile 2 and an area from 400 to 1750 give leftDiff 400 and rightDiff 50. Since
			// 400 exceeds both 50 and 900/3 = 300, leftTile becomes 1 and one tile remains.
			int leftDiff = i.left - (leftTile*my_tile_size_metres + my_bounds.left);
			int rightDiff = (rightTile*my_tile_size_metres + my_bounds.left) - i.right;
			// With exactly two tiles, only the edge with the larger gap may drop, so one tile
			// always remains and equal gaps keep both. With three or more, each edge is judged
			// alone and both can drop, still leaving at least one. A one-tile area is never
			// trimmed.
			if (deltaX == 2){
				//If two tiles wide remove tile with biggest gap if > size/3
				if (leftDiff > rightDiff && leftDiff > my_tile_size_metres/3){
					leftTile += 1;
				}
				else if (rightDiff > leftDiff && rightDiff > my_tile_size_metres/3){
					rightTile -= 1;
				}
			}
			else{
				//remove gaps > size/3 from left and right
				if (leftDiff > my_tile_size_metres/3){
					leftTile += 1;
				}
				if (rightDiff > my_tile_size_metres/3){
					rightTile -= 1;
				}
			}
		}
		//Then clamp top and bottom bounds
		int topTile = VRMath.safeSubtractDivide(i.top, my_bounds.top,my_tile_size_metres);
		int bottomTile = VRMath.safeSubtractDivideIncrementIfRemainder(i.bottom, my_bounds.top,my_tile_size_metres);
		int deltaY = bottomTile - topTile;
		//If more than one tile tall check for gaps on top and bottom
		//Remove if necessary as huge gaps can mess up map tile downloads
		if (deltaY > 1){
			// Same rules as the horizontal pass, measured from the extent's top edge.
			int topDiff = i.top - (topTile*my_tile_size_metres + my_bounds.top);
			int bottomDiff = (bottomTile*my_tile_size_metres + my_bounds.top) - i.bottom;
			if (deltaY == 2){
				//If two tiles tall remove tile with biggest gap if > size/3
				if (topDiff > bottomDiff && topDiff > my_tile_size_metres/3){
					topTile += 1;
				}
				else if (bottomDiff>topDiff && bottomDiff > my_tile_size_metres/3){
					bottomTile -= 1;
				}
			}
			else{
				//remove gaps > size/3 from top and bottom
				if (topDiff > my_tile_size_metres/3){
					topTile += 1;
				}
				if (bottomDiff > my_tile_size_metres/3){
					bottomTile -= 1;
				}
			}
		}
		// Rebuilds i from the final indices, so each edge lies on a tile boundary counted from the
		// extent's left and top edges.
		i.setRect(my_bounds.left + leftTile*my_tile_size_metres,
		          my_bounds.top + bottomTile*my_tile_size_metres, //bottom
		          my_bounds.left+my_tile_size_metres*rightTile,
		          my_bounds.top + topTile*my_tile_size_metres);//top
		i.normalizeRect();
		return i;
	}

	public int getNumberTilesX() {
		// Counts tiles across the extent from left to right; a zero tile size returns 0 instead of
		// dividing.
		if (my_tile_size_metres != 0)
			return VRMath.safeSubtractDivide(my_bounds.right, my_bounds.left, my_tile_size_metres);
		else
			return 0;
	}

	/**
	 * Same count for the vertical span, from top to bottom.
	 */
	public int getNumberTilesY() {
		if (my_tile_size_metres != 0)
			return VRMath.safeSubtractDivide(my_bounds.bottom , my_bounds.top, my_tile_size_metres);
		else
			return 0;
	}

	public String getType() {
		return my_type;
	}

	public String getUrl() {
		return mUrlBase;
	}

	public void setUrl(String pString) {
		mUrlBase = pString;
	}

	public int getIntId() {
		return mIntId;
	}

	public void setIntId(int pInt) {
		mIntId = pInt;
	}

	public int getMinimumZoomLayer() {
		return mMinimumZoomLayer;
	}

	public void setMinimumZoomLayer(int pInt) {
		mMinimumZoomLayer = pInt;
	}

	public int getMaximumZoomLayer() {
		return mMaximumZoomLayer;
	}

	public void setMaximumZoomLayer(int pInt) {
		mMaximumZoomLayer = pInt;
	}

	/**
	 * Creates the list on first use and appends entries in call order. The warning message is
	 * stored in the entry's name field.
	 */
	public void addOnlineLayerPreCacheSetting(String pWarningMsg,int pZoomLevelMin, int pZoomLevelMax, int pMaxTilesAllowed) {
		OnlineLayerPreCacheSetting lOnlineLayerPreCacheSetting = new OnlineLayerPreCacheSetting();
		lOnlineLayerPreCacheSetting.name = pWarningMsg;
		lOnlineLayerPreCacheSetting.minimumZoom = pZoomLevelMin;
		lOnlineLayerPreCacheSetting.maximumZoom = pZoomLevelMax;
		lOnlineLayerPreCacheSetting.maxTiles = pMaxTilesAllowed;
		if (mPreCacheSettings == null) {
			mPreCacheSettings = new Vector<OnlineLayerPreCacheSetting>();
		}
		mPreCacheSettings.add(lOnlineLayerPreCacheSetting);
	}

	public void setOnlineLayerPreCacheSettings(Vector<OnlineLayerPreCacheSetting> pOnlineLayerPreCacheSettings) {
		mPreCacheSettings = pOnlineLayerPreCacheSettings;
	}

	/**
	 * Returns null until an entry is added or a list is set.
	 */
	public Vector<OnlineLayerPreCacheSetting> getOnlineLayerPreCacheSettings() {
		return mPreCacheSettings;
	}

	public int getMaximumPreCacheZoom() {
		return mMaximumPreCacheZoom;
	}

	public void setMaximumPreCacheZoom(int pInt) {
		mMaximumPreCacheZoom = pInt;
	}

	public int getMaximumPreCacheTiles() {
		return mMaximumPreCacheTiles;
	}

	public void setMaximumPreCacheTiles(int pInt) {
		mMaximumPreCacheTiles = pInt;
	}

	public int getMaxUnprotectedCacheCount() {
		return my_maxUnprotectedCacheCount;
	}

	public void setMaxUnprotectedCacheCount(int pInt) {
		// Negative values are stored as 0; the zoom-range and max-total-tiles setters below do the
		// same.
		my_maxUnprotectedCacheCount = Math.max(0,pInt);
	}

	public int getMaxUnprotectedCacheZoomFrom() {
		return my_maxUnprotectedCacheZoomFrom;
	}

	public void setMaxUnprotectedCacheZoomFrom(int pInt) {
		my_maxUnprotectedCacheZoomFrom = Math.max(0,pInt);
	}

	public int getMaxUnprotectedCacheZoomTo() {
		return my_maxUnprotectedCacheZoomTo;
	}

	public void setMaxUnprotectedCacheZoomTo(int pInt) {
		my_maxUnprotectedCacheZoomTo = Math.max(0,pInt);
	}

	public int getMaxTotalTilesAtMaxZoom()
	{
		return my_maxTotalTilesAtMaxZoom;
	}

	public void setMaxTotalTilesAtMaxZoom(int pTotalTiles)
	{
		my_maxTotalTilesAtMaxZoom = Math.max(0,pTotalTiles);
	}

	public void setCanDrawMap(int pCanDrawMap)
	{
	}

	public void setCanDrawPurchaseURL(String pCanDrawPurchaseURL)
	{
	}

	public String getTotalTilesAtMaxZoomUpgradeStorePage()
	{
		return my_TotalTilesAtMaxZoomUpgradeStorePage;
	}

	public void setTotalTilesAtMaxZoomUpgradeStorePage(String pPageToUpdate)
	{
		// An empty page string is stored as null, so callers need only test for null.
		my_TotalTilesAtMaxZoomUpgradeStorePage = pPageToUpdate!= null && pPageToUpdate.length() == 0 ? null : pPageToUpdate;
	}

	public long getExpires() {
		return my_expires;
	}

	public void setExpires(long pLong) {
		my_expires = pLong;
	}
	/** Expiry time in ms; 0 means the layer never expires. */
	public boolean isExpired() {
		// Compares with the device clock; an expiry exactly equal to the current time does not yet
		// count as expired.
		return my_expires > 0 && my_expires < System.currentTimeMillis();
	}

	public boolean canPreCacheTiles() {
		// A zero or negative tile limit disables pre-caching.
		return mMaximumPreCacheTiles > 0;
	}

	public void setCopyright(String pCopyright)
	{
		my_copyright = pCopyright;
	}

	public String getCopyright() {
		return my_copyright;
	}

	public void setPreviewImageUrl(String pPreviewImageUrl)
	{
		my_preview_image_url = pPreviewImageUrl;
	}

	public String getPreviewImageUrl() {
		return my_preview_image_url;
	}

	public void setGeographicBounds(VRRectangle pRect) {
		// Stores a new VRRectangle built from pRect rather than pRect itself; a null argument
		// keeps the current value.
		if (pRect != null) {
			my_geographic_bounds = new VRRectangle(pRect);
		}
	}

	public VRRectangle getGeographicBounds() {
		return my_geographic_bounds;
	}

	public int getAverageTileSizeBytes() {
		return mAverageTileSizeBytes;
	}

	public void setAverageTileSizeBytes(int pInt) {
		mAverageTileSizeBytes = pInt;
	}

	public boolean protectTile() {
		return mProtectTile;
	}

	public void setProtectTile(boolean pBoolean) {
		mProtectTile = pBoolean;
	}

	public void addUnRestrictedFeatureSetting(int pZoomFromIndex, int pZoomToIndex, int pImageZoom, int pImageSize, String pImageName) {
		UnRestrictedFeature lUnRestrictedFeature = new UnRestrictedFeature();
		if (mFeature == null) {
			mFeature = new Vector<UnRestrictedFeature>();
		}
		mFeature.add(lUnRestrictedFeature);
	}

	public Vector<UnRestrictedFeature> getUnRestrictedFeatureSetting() {
		return mFeature;
	}

	public void setUnRestrictedFeatureSetting(Vector<UnRestrictedFeature> pUnRestrictedFeatureSetting) {
		mFeature = pUnRestrictedFeatureSetting;
	}

	/**
	 * Holds one zoom range, from minimumZoom to maximumZoom, with its tile limit. The name field
	 * carries the warning message passed to addOnlineLayerPreCacheSetting.
	 */
	public static class OnlineLayerPreCacheSetting
	{
		public String name;
		public int minimumZoom;
		public int maximumZoom;
		public int maxTiles;
	}

	public static class UnRestrictedFeature
	{
	}
}
