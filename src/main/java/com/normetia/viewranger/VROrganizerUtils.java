/*
 * Supplies the title, per-row text, icon, checkbox state and action button resources for a list
 * screen whose integer mode selects the content. The per-row methods take an Object that may be
 * null, a String row or a model object. String rows are returned or given no icon, and model
 * objects are cast according to the mode. getUserMarkers, getWaypoints and getTracks build the
 * arrays that back such lists. getPadding computes side padding for tablets held in landscape.
 */
package com.normetia.viewranger;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.text.DateFormat;
import java.util.Date;
import java.util.TreeSet;
import java.util.Vector;

// Modes: 4 = user points of interest, 6 = route waypoints, 12 = buddies.
public class VROrganizerUtils {

	/**
	 * Modes other than the three handled yield an empty string, not null.
	 */
	public static String getTitle( int curMode, VRBaseObject currentRoute ) {
		String title = "";
		switch( curMode )
		{
		case 6:
			VRBaseObject route = VRObjectEditor.getRoute( currentRoute );
			if( route != null )
			{
				title += route.getName();
			}
			else
			{
				title += VRStringTable.loadResourceString( R.string.plot_route_placeholder );
			}
			break;
		case 12:
			title += VRStringTable.loadResourceString( R.string.BuddyBeacon_buddyList );
			break;
		case 4:
			title += VRStringTable.loadResourceString( R.string.misc_POI_sectionTitle );
			break;
		}
		return title;
	}
	
	/** The "new" badge marks stored objects not yet opened (the ISNEW flag) */
	public static boolean showNewIcon( int listType, Object item )
	{
		// Items that are not VRBaseObject, such as String rows, never get the badge.
		return item instanceof VRBaseObject && ((VRBaseObject) item).isNew();
	}

	/** Every stored track, hidden ones included */
	public static VRTrack[] getTracks()
	{
		Vector<VRTrack> tracks = new Vector<VRTrack>();
		for( VRBaseObject one : VRObjectEditor.getObjects( null, false, true, false, false ) )
		{
			// Only VRTrack instances are kept from the returned objects.
			if( one instanceof VRTrack )
				tracks.add( (VRTrack) one );
		}
		return tracks.toArray( new VRTrack[tracks.size()] );
	}

	/**
	 * String items return at once, so the branches below only handle non-null model objects. Their
	 * title comes from getName according to the mode; a buddy-mode item that is not a VRBuddy, or
	 * any unhandled mode, gives null.
	 */
	public static String getListItemTitle( int curMode, Object searchObj )
	{
		boolean isString = false;
		String title = null;
		if( searchObj instanceof String )
		{
			isString = true;
		}
		if( isString )
		{
			return (String)searchObj;
		}
		if( searchObj == null )
		{
			return null;
		}
		if( isString && ((String)searchObj).equals( VRStringTable.loadResourceString( R.string.dialog_button_back ) ) )
		{
			title = (String)searchObj;
		}
		else
		{
			if( curMode == 4 )
			{
				// Mode 4 requires a VRMarker item; any other object type throws ClassCastException
				// here.
				title = ((VRMarker)searchObj).getName();
			}
			else if( curMode == 6 )
			{
				title = ((VRBaseObject)searchObj).getName();
			}
			else if( curMode == 12 )
			{
				if( isString )
				{
					title = (String)searchObj;
				}
				else
				{
					if( searchObj instanceof VRBuddy )
					{
						title = ((VRBuddy)searchObj).getName();
					}
				}
			}
			else
			{
				if( isString )
				{
					title = (String)searchObj;
				}
			}

		}
		return title;
	}
	
	/**
	 * Returns null only for null input; otherwise the caption is never null. Markers in modes 4
	 * and 6 get their coordinates, buddies in mode 12 get their last time, and anything else gets
	 * a single space.
	 */
	public static String getListItemCaption( int curMode, Object searchObj, VRMapController mapController )
	{
		boolean isString = false;
		String caption = null;
		if( searchObj instanceof String )
		{
			isString = true;
		}
		if( searchObj == null )
		{
			return null;
		}

		if( (curMode == 4 || curMode == 6) && (searchObj instanceof VRMarker) )
		{
			VRMarker p = (VRMarker)searchObj;
			
			UserSettings userSettings = UserSettings.getInstance();
			final double altitude = Double.NaN;
			
			VRIntegerPoint point = p.getPoint();
			
			// Coordinates are written in the user's chosen coordinate type and followed by ". ".
			caption = VRUnits.writeCoordinatesToString( point.x, point.y, userSettings.getCoordinateType(), true ) + ". ";
			
			if( !Double.isNaN( altitude ) )
			{
				caption += DistanceFormatter.writeHeightToString( VRApplication.getAppContext(), altitude, userSettings.getLengthType(), true ) + ". ";
			}

		}
		else if( curMode == 12 && (searchObj instanceof VRBuddy) )
		{
			final VRBuddy b = (VRBuddy)searchObj;
			// A negative value means no time is known, and the caption is a space. Otherwise the
			// value is used as epoch milliseconds and formatted with the default locale's
			// date-time format.
			if( b.getLastTime( 0 ) >= 0 )
			{
				caption = DateFormat.getDateTimeInstance().format( new Date( b.getLastTime( 0 ) ) );
			}
			else
			{
				caption = " ";
			}
		}
		if( caption == null )
		{
			caption = " ";
		}
		return caption;
	}
	
	/**
	 * Returns null for null input, the back-button string, other String rows in mode 12,
	 * non-marker items in mode 4 and unhandled modes.
	 */
	public static String getIconName( int curMode, Object searchObj )
	{
		String icon = null;
		boolean isString = false;
		if( searchObj instanceof String )
		{
			isString = true;
		}
		if( searchObj == null )
		{
			return null;
		}
		if( isString && ((String)searchObj).equals( VRStringTable.loadResourceString( R.string.dialog_button_back ) ) )
		{
			icon = null;
		}
		else
		{
			if( curMode == 4 )
			{
				if( !(searchObj instanceof VRMarker) )
				{
					icon = null;
				}
				else
				{
					icon = ((VRMarker)searchObj).getIconName();
	
					// Only mode 4 falls back to the default POI icon when the name is missing or
					// empty; mode 6 returns the marker's own value, which may be null.
					if( icon == null || icon.equalsIgnoreCase( "" ) || icon.isEmpty() )
					{
						icon = VRIcons.getDefaultPoiIcon();
					}
				}
			}
			else if( curMode == 6 )
			{
				// Mode 6 casts without a type check, so a non-VRMarker item throws
				// ClassCastException.
				icon = ((VRMarker)searchObj).getIconName();
			}
			else if( curMode == 12 )
			{
				if( isString )
				{
					icon = null;
				}
				else
				{
					if( searchObj instanceof VRBuddy )
					{
						icon = ((VRBuddy)searchObj).getIconName();
					}
					else
					{
						icon = null;
					}
				}

			}
			else
			{
				icon = null;
			}
		}
		return icon;
	}
	
	public static VRMarker[] getUserMarkers()
	{
		// The TreeSet orders objects by VRBaseObject's natural ordering and keeps one of any
		// objects that compare equal.
		TreeSet<VRBaseObject> markers = new TreeSet<VRBaseObject>();
		VRObjectEditor.getObjects( markers, false, false, true, false );
		// Every collected object must be a VRUserMarkerPoint, or toArray throws
		// ArrayStoreException.
		VRUserMarkerPoint markersArray[] = markers.toArray( new VRUserMarkerPoint[markers.size()] );
		return markersArray;
	}

	public static VRMarker[] getWaypoints( VRRoute route ) {
		Vector<VRUserMarkerPoint> markers = route.getRouteArrayBlocking();
		// The array keeps the order of the route's waypoint vector.
		VRMarker markersArray[] = markers.toArray( new VRMarker[markers.size()] );
		return markersArray;
	}
	
	public static boolean usesCheckbox( int currentMode, Object object ) {
		switch ( currentMode ) {
			case 12:
				return object instanceof VRBuddy;
			default:
				return false;
		}
	}
	
	public static boolean getCheckboxState( int currentMode, Object object ) {
		switch ( currentMode ) {
			case 12:
				// A non-buddy object falls through to the default case and gets false.
				if( object instanceof VRBuddy ) {
					VRBuddy buddy = (VRBuddy) object;
					return buddy.isOn();
				}
			default:
				return false;
		}
	}
	
	public static int getPadding( Context context ) {
		if ( ScreenUtils.isTablet() && MiscUtils.isInLandScape( context ) ) {
			Resources resources = context.getResources();
			DisplayMetrics metric = resources.getDisplayMetrics();

			int width = ScreenUtils.pixelToDp( metric.widthPixels );
			int height = ScreenUtils.pixelToDp( metric.heightPixels );

			// eightyPercent holds 30% of the width in dp. The result is the smaller of that and
			// half of (width - height). For example, 1280x800 dp gives 384; 1280 - 768 = 512 is
			// below 800, so the result is (1280 - 800) / 2 = 240. For 2000x600 dp, 600 is below
			// 2000 - 1200 = 800, so the result is 600.
			int eightyPercent = ( width * 30 ) / 100;

			if ( height > ( width - ( 2 * eightyPercent ) ) ) {
				return ( width - height ) / 2;
			} else {
				return eightyPercent;
			}

		} else {
			return 0;
		}
	}
	
	public static int modeGetSecondButtonResource( int currentMode ) {
		switch ( currentMode ) {
			case 4:
				return R.drawable.ic_action_new_poi;
			case 12:
				return R.drawable.ic_action_add_person;
			// Modes without a second button return 0 instead of a drawable id.
			default:
				return 0;
		}
	}
	
	public static int modeGetThirdButtonResource( int currentMode )
	{
		switch( currentMode )
		{
			// Every mode currently returns 0.
			default:
				return 0;
		}
	}

	public static boolean modeNeedsEditAction( int currentMode ) {
		// True exactly for the three list modes that getTitle names.
		return currentMode == 4 || currentMode == 6 || currentMode == 12;
	}
	
}
