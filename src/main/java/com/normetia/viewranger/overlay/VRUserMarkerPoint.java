/*
 * Represents a map marker that is either a standalone point or a waypoint of a route, depending on
 * whether my_route is set. Setting the name, description or icon tells the owning route through
 * onWaypointChanged, and moving the point updates the route's bounds and statistics.
 * getIconToDisplay resolves the shown icon in stages: legacy names first, then start and finish
 * icons, then defaults that depend on route membership and isInteresting. readFromFile reads this
 * class's fields after the superclass fields, with a layout that depends on the file version.
 * String IDs of the form "poi-<id>" or "routewp-<routeId>-<index>" identify the marker for sync
 * and for conversion to MapObject.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.mapobjects.POI;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.sync.ISynchronizable;
import com.normetia.viewranger.utils.WeirdMLUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class VRUserMarkerPoint extends VRMarker implements ISynchronizable {

	/**
	 * -1 means the point has no alarm distance of its own, so getArrivalAlarmDistance falls back
	 * to the route's value; setArrivalAlarmDistance casts to short, so values above 32767 wrap.
	 */
	private short my_arrival_alarm_distance = -1;

	protected String my_link = null;

	protected VRRoute my_route = null;
	
	/**
	 * Milliseconds since the epoch; VRC files hold it as whole seconds, converted in readFromFile.
	 */
	protected long my_create_time = -1;

	protected String mServerId = null;
    protected int mSyncVersionNumber = 0;

	public VRUserMarkerPoint() {
		super();
		my_icon_name = null;
		my_route = null;
		my_create_time = System.currentTimeMillis();
	}

	public VRUserMarkerPoint(VRIntegerPoint pos) {
		super(pos);
		my_icon_name = null;
		my_route = null;
		my_create_time = System.currentTimeMillis();
	}

	public String getIconName() {
		return my_icon_name;
	}

	/**
	 * Passing true starts from an empty name, so the stored icon is ignored and only the route
	 * position or default rules decide. A null stored name is treated as empty before the
	 * legacy-name lookup.
	 */
	public String getIconToDisplay(boolean ignoreDefaultSetting) {
		String iconToDisplay = ignoreDefaultSetting ? "" : getIconName();
		if (iconToDisplay == null) iconToDisplay = "";

		String newIconName = VROldIconsMapping.getNewNameForOldIcons(iconToDisplay);
		if (newIconName != null) iconToDisplay = newIconName;

		if (my_route != null) {
			// There is special logic for Start and Finish icons.
			VRUserMarkerPoint firstWaypointInRoute = my_route.getWaypoint(0);
			VRUserMarkerPoint lastWaypointInRoute = my_route.getLastPointBlocking();
			// For a one-point route the first and last waypoint are the same object; this branch
			// is tested first, so such a point gets the start icon. A stored "mrkr_empty" counts
			// as a placeholder here but not in the finish check below.
			if (firstWaypointInRoute != null
					&& firstWaypointInRoute == this
					&& (iconToDisplay.isEmpty() || getIconName().equalsIgnoreCase("none") || getIconName().equalsIgnoreCase("empty") || getIconName().equalsIgnoreCase("default") || getIconName().equalsIgnoreCase("waypoint") || getIconName().equalsIgnoreCase("") || getIconName().equalsIgnoreCase("mrkr_empty"))) {
				iconToDisplay = VRIcons.getStartWaypointIcon();
			} else if (lastWaypointInRoute != null && lastWaypointInRoute == this && (iconToDisplay.isEmpty() || getIconName().equalsIgnoreCase("none") || getIconName().equalsIgnoreCase("empty") || getIconName().equalsIgnoreCase("default") || getIconName().equalsIgnoreCase("waypoint") || getIconName().equalsIgnoreCase(""))) {
				iconToDisplay = VRIcons.getFinishWaypointIcon();				
			}
		}

		// Example: a route waypoint with no icon named "Point 3" and no description, not first or
		// last, gets the shaping icon; the same point outside a route gets the POI icon.
		if (iconToDisplay.isEmpty()) {
			if (my_route != null) {
				// Passing false skips the alarm-on-all-waypoints shortcut, so that user setting
				// never turns shaping points into full waypoint icons.
				if (isInteresting(false)) {
					iconToDisplay = VRIcons.getDefaultWptIcon();
				} else {
					iconToDisplay = VRIcons.getDefaultShapingWptIcon();
				}
			} else {
				iconToDisplay = VRIcons.getDefaultPoiIcon();
			}
		}
		return iconToDisplay;
	}

	public String getIconToDisplay() {
		return getIconToDisplay(false);
	}

	public String getFallbackIconName() {
		return my_route != null ? VRIcons.getDefaultWptIcon() : VRIcons.getDefaultPoiIcon();
	}

	public long getCreateTime() {
		return my_create_time;
	}

	/*
	Decides if the point should be treated as an 'interesting point of the route'
	or a 'route-shaping' point. A point with a description counts as interesting.
	*/

	public boolean isInteresting() {
		return isInteresting(true); 
	}
	
	/**
	 * Points outside a route are always interesting. For route points, any one of four tests is
	 * enough: a non-generic name, first or last position, a real icon, or a non-empty description.
	 */
	public boolean isInteresting(boolean ignoreDefaultSetting) { 
		if (my_route == null)
			return true;
		
		if (ignoreDefaultSetting == true && UserSettings.getInstance().getOnWhichWaypointsToAlarm() == UserSettings.WHICH_WAYPOINT_TO_ALARM_ALL)
			return true;  // If we are really meant to "Alarm that WAYPOINT has been reached" on ALL waypoints then that is what we should do.  So skip all the checks below
		
		// A name counts as generic when the regex matches: at most one space-separated word before
		// trailing digits, e.g. "WP12", "Point 3" or "12". "Summit" has no trailing digits and
		// "Route wp 5" has two spaces, so both count as interesting.
		boolean hasInterestingName = (my_name != null && my_name.length() > 0 && my_name.matches("^(\\S*)(\\s*)(\\S*)([0-9]+)$") == false);

		// Placeholder names never count, and a real name counts only if a built-in icon or an icon
		// file exists for it.
		boolean hasInterestingIcon = (getIconName() != null
				&& !getIconName().equalsIgnoreCase("mrkr_empty")
				&& !getIconName().equalsIgnoreCase("none")
				&& !getIconName().equalsIgnoreCase("empty")
				&& !getIconName().equalsIgnoreCase("default")
				&& !getIconName().equalsIgnoreCase("waypoint")
				&& !getIconName().equalsIgnoreCase("")
				&& (VRIcons.builtInIconExistsForName(getIconName()) || VRIcons.fileExistsForIcon(getIconName()))
		); 

		boolean isFirstOrLastInRoute = (my_route != null && (my_route.isFirst(this) || my_route.isLast(this)));
		
		boolean hasInterestingDescription = getDescription() != null && getDescription().length() > 0;

		return hasInterestingName || isFirstOrLastInRoute || hasInterestingIcon || hasInterestingDescription;
	}

	/**
	 * Writes only when getTypeValue() returns 7, which this class does; a subclass that overrides
	 * getTypeValue writes nothing here.
	 */
	public void saveToGPX(BufferedWriter writer, boolean exportWholeOfVRFiles) throws IOException {		
		if (getTypeValue() == 7)
			VRGPXConvertor.saveUserMarkerPointToGPX(writer, this, null, exportWholeOfVRFiles);
	}
	
	public void setServerId(String serverId) {
		mServerId = serverId;
	}
	
	public String getServerId() {
		return mServerId;
	}

	/**
	 * Reads must follow the file layout in this order: superclass fields, two legacy strings for
	 * version 20 and below, link plus alarm distance, icon name, flags before version 23, then the
	 * creation time from version 18 on.
	 */
	public void readFromFile(FileChannel file, ByteBuffer byte_buffer, int file_version, boolean skip_type) throws IOException
	{
		super.readFromFile(file, byte_buffer, file_version, skip_type);
		
		if (file_version <= 20)
		{
			// Both legacy strings go to the description, so a non-null second string replaces the
			// first. Each setDescription call also notifies the route if one is already set.
			setDescription(VRVrcFileUtils.readString(file, byte_buffer));

			String link = VRVrcFileUtils.readString(file, byte_buffer);
			if (link != null)
				setDescription(link);
		}
		
		Object[] extra_data = VRVrcFileUtils.readStringPlusExtraShort(file, byte_buffer);
		my_link = (extra_data[0] != null ? (String) extra_data[0] : null);
		// A missing short leaves the point without its own alarm distance, using the -1 fallback.
		my_arrival_alarm_distance = (extra_data[1] != null ? (Short) extra_data[1] : -1);

		my_icon_name = VRVrcFileUtils.readString(file, byte_buffer);
		
		if (file_version < 23)
			my_flags = VRVrcFileUtils.readByte(file, byte_buffer); 
		
		if (file_version >= 18)
		{
			// The product is computed in long, so e.g. 1600000000 seconds becomes 1600000000000 ms
			// without int overflow.
			my_create_time = VRVrcFileUtils.readInt(file, byte_buffer);
			my_create_time *= 1000;  // was stored as seconds
		}
		
		// Older files held such points as positive POI IDs; negating marks them as not pure POIs.
		if (file_version < 23 && my_poiid > 0)
			my_poiid = -my_poiid;  // No longer a pure POI, hence negative ID
	}
	
	@Override
	public boolean isAPointType() {
		// A pure point has no flags set above the low seven bits.
		return ((my_flags & ~0x7f) == 0);
	}	
	
	@Override
	public boolean isDisplayableOnMap() {
		return super.isDisplayableOnMap();
	}

	public String getLink() {
		return my_link;
	}
	
	public void setLink(String link) {
		my_link = link;
	}
	
	/**
	 * Generic waypoint names, including localized ones, and old system icon names are stored as an
	 * empty string, so display falls through to the default icons in getIconToDisplay. Any other
	 * value, including null, is stored unchanged.
	 */
	public void setIconName(String iconName) 
	{
		if ((iconName != null) &&
			(iconName.equalsIgnoreCase("Default") || 
			(iconName.equalsIgnoreCase("Standard")) || 
			(iconName.equalsIgnoreCase("par défaut")) ||
			(iconName.equalsIgnoreCase("Por defecto")) ||
			(iconName.equalsIgnoreCase("Large wpt")) ||
			(iconName.equalsIgnoreCase("Großer Wegpunkt")) ||
			(iconName.equalsIgnoreCase("Grand wpt")) ||
			(iconName.equalsIgnoreCase("Wpt grande")) ||
			(iconName.equalsIgnoreCase("Waypoint")) ||
			(iconName.equalsIgnoreCase("Wegpunkt")) ||
			(iconName.equalsIgnoreCase("Punkt")) ||		
			(iconName.equalsIgnoreCase("Point")) ||
			(iconName.equalsIgnoreCase("Punto")) ||
			VROldIconsMapping.isItOldSystemIcons(iconName)))
		{
			// It's a generic standard waypoint, so just use no icon, allowing the display code to pick the standard icon.
			my_icon_name = "";
		}
		else
			my_icon_name = iconName;  // Otherwise set the icon.
		
		VRRoute route = getRoute();
		if(route != null) route.onWaypointChanged(this);
	}

	public void setName(String name) 
	{ 
		super.setName(name);

		VRRoute route = getRoute();
		if (route != null)
			route.onWaypointChanged(this);
	}

	public void setDescription(String description) 
	{ 	
		super.setDescription(description);

		VRRoute route = getRoute();
		if (route != null)
			route.onWaypointChanged(this);
	}	

	/**
	 * Points with no positive POI ID but a set ID get a negative ID that folds in the set.
	 * Example: set 2 and super.getPOIID() of -5 give -10000000 - 200000 - 5 = -10200005.
	 */
	public int getPOIID() 
	{
		if (my_poiid > 0)
			return super.getPOIID();
		else if (my_poi_set_id != 0)
		{
			return -10000000 - (my_poi_set_id*100000) + super.getPOIID();  // => are negative
		}
		
		return super.getPOIID();
	}

	/**
	 * Draws only when the centre lies inside the screen rectangle and the point is displayable.
	 * The stored icon name is passed, not getIconToDisplay, together with whether the point
	 * belongs to a route.
	 */
	public void drawInto(VRObjectDrawer drawer, VRMapViewState viewState, VRRectangle screenRectangle, VRBaseObject selectedObject)
	{
		VRIntegerPoint point = getCenterPoint();
		
		boolean isSelected = equals(selectedObject);
						
		if(screenRectangle.isPointInRect(point) &&
				isDisplayableOnMap())
		{				
			String markerIconName = getIconName();
			
			drawer.drawMarkerIcon(markerIconName, viewState, point, isSelected, getRoute() != null);
		}
	}

	/**
	 * Points whose POI set ID is zero belong to the object layer rather than to a POI set.
	 */
	public boolean isInObjectLayer()
	{
		return my_poi_set_id == 0;
	}

	/**
	 * The original position is cleared before the move. All four edges are set from the shifted
	 * top-left corner, so the result is a single point with no width or height.
	 */
	public void movePositionBy(VRIntegerPoint offset) 
	{
		clearPositionOriginal();

		m_position.setRect(m_position.left + offset.x,
						   m_position.top + offset.y, 
						   m_position.left + offset.x,
						   m_position.top + offset.y);
		updatePointWhenMoved(this);
	}
	
	/**
	 * The route's bounds are only grown to include the new centre, never shrunk. Its statistics
	 * are cleared and its points marked for resaving so they are recomputed and written again.
	 */
	private static void updatePointWhenMoved(VRUserMarkerPoint markerPoint)
	{			
		if (markerPoint == null)
			return;

		VRRoute route = markerPoint.getRoute();
		if (route != null)
		{
			route.m_position.expandToContain(markerPoint.getBounds().getCenterPoint());
			route.clearStats();
			route.setPointsNeedResave();
		}

		markerPoint.isInObjectLayer();
	}
	
	public VRRoute getRoute() {
		return my_route;
	}

	public void setRoute(VRRoute route) {
		my_route = route;
	}	
	
	public void setCreateTime() {
		setCreateTime(System.currentTimeMillis());
	}	

	public void setCreateTime(long createTime) {
		my_create_time = createTime;
	}

	/**
	 * A second title is appended after ", ". After normalizing, a zero-size rectangle clears every
	 * flag bit above the low seven, so isAPointType returns true. Any other rectangle sets all
	 * those bits. Example: (10,10,10,10) gives a point, (10,10,20,30) an area.
	 */
	public void setData(String markerName, String markerSecondTitle, int x0, int y0, int x1, int y1, int classification) {
		if (markerSecondTitle != null)
			setName(markerName + ", " + markerSecondTitle);
		else
			setName(markerName);

		VRRectangle pos = new VRRectangle(x0, y0, x1, y1);
		pos.normalizeRect();
		m_position = pos;
		if (pos.width() == 0 && m_position.height() == 0)
			my_flags &= 0x7f;
		else
			my_flags |= 0xffffff80;
		setClassification(classification);
	}

	/**
	 * The point's own distance wins; otherwise the route's distance is used; otherwise -1.
	 */
	public int getArrivalAlarmDistance() {
		if (my_arrival_alarm_distance >= 0)
			return my_arrival_alarm_distance;
		if(my_route != null)
			return my_route.getArrivalAlarmDistance();
		return -1;
	}
	
	public void setArrivalAlarmDistance(int distance) {
		my_arrival_alarm_distance = (short) distance;
	}
	
	/**
	 * Order: a null other sorts after this object, then names are compared when both are non-null,
	 * then creation times between marker points. The superclass comparison breaks any remaining
	 * tie.
	 */
	public int compareTo(VRBaseObject other) {
		if (other == null)
			return -1;

		if (other == this)
			return 0;

		if (my_name != null && other.getName() != null) {
			int temp = my_name.compareTo(other.getName());
			if (temp != 0)
				return temp;
		}

		if (other instanceof VRUserMarkerPoint) {
			int temp = Long.compare(my_create_time, ((VRUserMarkerPoint) other).getCreateTime());
			if (temp != 0)
				return temp;
		}

		return super.compareTo(other);
	}


	@Override
	public String getBaseObjectId() {
		// A route waypoint's ID uses its current index, so reordering the route changes the ID.
		// Example: index 3 in route 42 gives "routewp-42-3".
		if (getRoute() != null) {
			return getBaseObjectIdFromRouteWpId(getRoute().getPOIID(), getRoute().getIndex(this));
		}
		return getBaseObjectIdFromPoiId(getPOIID());
	}

	public static String getBaseObjectIdFromPoiId(int poiId) {
		// POI ID 0 yields no ID at all.
		if (poiId == 0) {
			return null;
		}
		return "poi-" + poiId;
	}

	public static String getBaseObjectIdFromRouteWpId(int routeId, int waypointIdx) {
		return "routewp-" + routeId + "-" + waypointIdx;
	}

	@Override
	public String getFallbackName() {
		if (getRoute() != null) {
			// Route waypoint
			int waypointIdx = getRoute().getIndex(this);
			if (waypointIdx == -1) {
				return VRApplication.getAppContext().getString(R.string.route_waypoint);
			} else {
				String fmt = VRApplication.getAppContext().getString(R.string.route_waypoint_number);
				return fmt.replace("%d", "" + (waypointIdx + 1));
			}
		} else {
			return VRApplication.getAppContext().getString(R.string.POI_topBar_namePOI_predefined);
		}
	}

	public static boolean isOfTypeByBaseObjectIdForPOI(String baseObjectId) {
		if (baseObjectId.startsWith("poi-")) {
			return true;
		}
		return false;
	}

	public static boolean isOfTypeByBaseObjectIdForRouteWp(String baseObjectId) {
		if (baseObjectId.startsWith("routewp-")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 for other prefixes; a non-numeric remainder makes parseInt throw
	 * NumberFormatException. Negative IDs parse as well, e.g. "poi--10200005".
	 */
	public static int getPoiIdFromBaseObjectIdForPoi(String baseObjectId) {
		if (!isOfTypeByBaseObjectIdForPOI(baseObjectId)) {
			return 0;
		}
		return Integer.parseInt(baseObjectId.substring("poi-".length()));
	}

	public static int getRouteIdFromBaseObjectIdForRouteWp(String baseObjectId) {
		if (!isOfTypeByBaseObjectIdForRouteWp(baseObjectId)) {
			return 0;
		}
		String trimmed = baseObjectId.substring("routewp-".length());
		// The search for the separator starts at 1 so a negative route ID keeps its sign:
		// "routewp--7-3" trims to "-7-3", the dash at 2 is found, giving -7.
		return Integer.parseInt(trimmed.substring(0, trimmed.indexOf("-", 1)));
	}

	public static int getWaypointIndexFromBaseObjectForRouteWp(String baseObjectId) {
		if (!isOfTypeByBaseObjectIdForRouteWp(baseObjectId)) {
			return 0;
		}
		String trimmed = baseObjectId.substring("routewp-".length());
		// Everything after the separator dash is the index, e.g. "42-3" gives 3.
		return Integer.parseInt(trimmed.substring(trimmed.indexOf("-", 1) + 1));
	}

	private Observable<String> getImage(final boolean thumb) {
		// Thumbnails request 190x120 and full images 300x250. A null tag field maps to a null URL
		// rather than an error.
		return WeirdMLUtils.getHeaderImage(getDescription(), thumb ? 190 : 300, thumb ? 120 : 250)
				.map(new Func1<VRTagField, String>() {
					@Override
					public String call(VRTagField vrTagField) {
						if (vrTagField == null) {
							return null;
						}
						return vrTagField.getImageUrl(-1, -1);
					}
				});
	}

	@Override
	public Observable<MapObject> convertToMapObject() {
		// Builds the object on each subscription: a RouteWaypoint when the point is in a route,
		// otherwise a POI. It emits exactly one item and then completes.
		return Observable.create(new Observable.OnSubscribe<MapObject>() {
			@Override
			public void call(Subscriber<? super MapObject> subscriber) {
				MapObject mapObject;
				if (getRoute() != null) {
					RouteWaypoint routeWaypoint = new RouteWaypoint();
					routeWaypoint.setCoordinate(getCoordinate());
					routeWaypoint.setName(getName());
					routeWaypoint.setMapObjectId(getBaseObjectId());
					routeWaypoint.setModDate(getLastModifiedTime());
					String icon = getIconToDisplay();
					routeWaypoint.setIcon(icon);
					if (icon != null) {
						// Either default waypoint icon counts as default for a route waypoint;
						// only the default POI icon counts for a POI.
						routeWaypoint.setIconIsDefault(icon.equals(VRIcons.getDefaultShapingWptIcon())
								|| icon.equals(VRIcons.getDefaultWptIcon()));
					} else {
						routeWaypoint.setIconIsDefault(true);
					}
					routeWaypoint.setDescription(WeirdMLUtils.buildDisplayDocument(getDescription(), 500, null, null));
					mapObject = routeWaypoint;
				} else {
					POI poi = new POI();
					poi.setCoordinate(getCoordinate());
					poi.setName(getName());
					poi.setModDate(getLastModifiedTime());
					poi.setMapObjectId(getBaseObjectId());
					String icon = getIconToDisplay();
					poi.setIcon(icon);
					if (icon != null) {
						poi.setIconIsDefault(icon.equals(VRIcons.getDefaultPoiIcon()));
					} else {
						poi.setIconIsDefault(true);
					}
					poi.setDescription(WeirdMLUtils.buildDisplayDocument(getDescription(), 500, null, null));
					mapObject = poi;
				}

				subscriber.onNext(mapObject);

				subscriber.onCompleted();
			}
		})
		.flatMap(new Func1<MapObject, Observable<MapObject>>() {
			@Override
			public Observable<MapObject> call(final MapObject mapObject) {
				if (mapObject == null) {
					return Observable.just(null);
				}
				// The header image is set only for a non-null thumbnail URL. The object reaches
				// subscribers only through getImage, so if that observable completes without an
				// item, nothing is emitted.
				return getImage(true)
						.map(new Func1<String, MapObject>() {
							@Override
							public MapObject call(String s) {
								if (s != null) {
									mapObject.setHeaderImage(s);
								}
								return mapObject;
							}
						});
			}
		});
	}

    @Override
    public long getSyncModDate() {
        return getLastModifiedTime();
    }

    @Override
    public boolean isSyncLocallyModified() {
        // A point counts as locally modified when it needs sync or has not yet been sent.
        return needsSync() || isNew();
    }
    
    public void setSyncVersionNumber(int versionNumber) {
        mSyncVersionNumber = versionNumber;
    }
    
    public int getSyncVersionNumber() {
        return mSyncVersionNumber;
    }
    

	/**
	 * 7 is the value saveToGPX checks before writing.
	 */
	public int getTypeValue() { return 7; }

	public int getCategory() { return 6; }
 
}
