/*
 * Expands %-delimited tags in a text template into localized labels and formatted values for one
 * map object, and wraps such text in a minimal HTML page. findAndReplaceTags splits the template
 * on '%'. It fetches route statistics once up front, then walks the tokens in order, appending a
 * label string, a computed value or the token itself. Values come from route or track statistics,
 * the user's unit settings, and either a valid GPS fix or the map centre for position-relative
 * distances. Preview mode puts "..." in place of the statistics-based values. appendHTMLHeader and
 * appendHTMLFooter must bracket the page content in that order, because the header leaves the body
 * and a paragraph open for the footer to close.
 */
package com.normetia.viewranger.android.overlay;

import android.content.Context;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.android.sensors.controls.VRSensorHRValue;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRPOIClassification;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Every member is static, so all state comes from the arguments and from the settings singletons
 * read during each call.
 */
@Deprecated
public class VRObjectDetailsGraphViewTextReplace
{
	/**
	 * Tag names recognised between '%' signs; a token is replaced only when it is exactly equal to
	 * one of these values, case included.
	 */
	private static String CATEGORY                       = "CATEGORY";
	private static String POSITION_LABEL                 = "POSITION_LABEL";
	private static String POSITION                       = "POSITION";
	private static String REAL_LENGTH_LABEL              = "REAL_LENGTH_LABEL";
	private static String REAL_LENGTH                    = "REAL_LENGTH";
	private static String HEIGHT_GAIN_LABEL              = "HEIGHT_GAIN_LABEL";
	private static String HEIGHT_GAIN                    = "HEIGHT_GAIN";
	private static String HEIGHT_LOSS_LABEL              = "HEIGHT_LOSS_LABEL";
	private static String HEIGHT_LOSS                    = "HEIGHT_LOSS";
	private static String MAX_HEIGHT_LABEL               = "MAX_HEIGHT_LABEL";
	private static String MAX_HEIGHT                     = "MAX_HEIGHT";
	private static String MIN_HEIGHT_LABEL               = "MIN_HEIGHT_LABEL";
	private static String MIN_HEIGHT                     = "MIN_HEIGHT";
	private static String CREATED_LABEL                  = "CREATED_LABEL";
	private static String CREATED                        = "CREATED";
	private static String EDIT_STATE                     = "EDIT_STATE";
	private static String VISIBLE_STATE                  = "VISIBLE_STATE";
	private static String COST_LABEL                     = "COST_LABEL";
	private static String COST                           = "COST";
	/**
	 * In templates the update-time tags are written with a LAST_ prefix, which differs from these
	 * field names.
	 */
	private static String UPDATE_TIME_LABEL              = "LAST_UPDATE_TIME_LABEL";
	private static String UPDATE_TIME                    = "LAST_UPDATE_TIME";
	private static String DISTANCE_ALONG_ROUTE_TO_POINT          = "DISTANCE_ALONG_ROUTE_TO_POINT";
	private static String DISTANCE_ALONG_ROUTE_TO_POINT_LABEL    = "DISTANCE_ALONG_ROUTE_TO_POINT_LABEL";
	private static String DISTANCE_ALONG_ROUTE_TO_START          = "DISTANCE_ALONG_ROUTE_TO_START";
	private static String DISTANCE_ALONG_ROUTE_TO_START_LABEL    = "DISTANCE_ALONG_ROUTE_TO_START_LABEL";
	private static String DISTANCE_ALONG_ROUTE_TO_END            = "DISTANCE_ALONG_ROUTE_TO_END";
	private static String DISTANCE_ALONG_ROUTE_TO_END_LABEL      = "DISTANCE_ALONG_ROUTE_TO_END_LABEL";
	private static String DISTANCE_FROM_ROUTE_START              = "DISTANCE_FROM_ROUTE_START";
	private static String DISTANCE_FROM_ROUTE_START_LABEL        = "DISTANCE_FROM_ROUTE_START_LABEL";
	private static String DISTANCE_FROM_ROUTE_END                = "DISTANCE_FROM_ROUTE_END";
	private static String DISTANCE_FROM_ROUTE_END_LABEL          = "DISTANCE_FROM_ROUTE_END_LABEL";
	private static String AVG_HR_LABEL					= "AVG_HR_LABEL";
	private static String AVG_HR					= "AVG_HR";
	private static String MIN_HR_LABEL					= "MIN_HR_LABEL";
	private static String MIN_HR					= "MIN_HR";
	private static String MAX_HR_LABEL					= "MAX_HR_LABEL";
	private static String MAX_HR					= "MAX_HR";	
	
	/**
	 * Returns null for a null template. Value tags dereference the object, and several cast it to
	 * the type they read (VRTrack, VRUserMarkerPoint, VRRouteSearchItem, VRBuddy). A template must
	 * therefore only use tags that fit the object, or the cast throws ClassCastException.
	 * gpsPosition may be null; mapCentrePoint is read only when no valid fix is available.
	 */
	@Deprecated
	public static String findAndReplaceTags(final String string, final VRBaseObject object, final boolean previewOnly, final VRGPSPosition gpsPosition, final VRIntegerPoint mapCentrePoint, final CancelIndicator cancelIndicator)
	{
		if (string == null)
		{
			return null;
		}

		final StringBuilder newString = new StringBuilder();
		// '%' characters are delimiters and are never returned, and a run of them yields no empty
		// token. For example, "%POSITION_LABEL%: %POSITION%" gives the tokens "POSITION_LABEL", ":
		// " and "POSITION". Text that exactly matches a tag name is replaced even without
		// surrounding '%' signs.
		final StringTokenizer tokenizer = new StringTokenizer(string, "%");

		final MapSettings mapSettings = MapSettings.getInstance();
		mapSettings.getCountry();

		// Stays null in preview mode, for non-route objects, or when the statistics call returns
		// null; the route branches below then print a placeholder.
		double values[] = null;

		if (!previewOnly)
		{
			// Type value 8 is the case the code casts to VRRoute. Its statistics array is fetched
			// once here and reused by every route tag instead of being queried per tag, and the
			// cancelIndicator is passed on to that call.
			if (object.getTypeValue() == 8)
			{
				final VRRoute route = (VRRoute)object;
				values = route.getStats().getStatisticsBlocking(cancelIndicator);
			}
		}

		final UserSettings userSettings = UserSettings.getInstance();
		// Read once and shared by every length and height formatted in this call, so all values in
		// one output use the same unit.
		final int lengthType = userSettings.getLengthType();

		while (tokenizer.hasMoreTokens())
		{
			final String currentToken = tokenizer.nextToken();

			if (currentToken.equals(CATEGORY))
			{
				// Defaults to the "none" text. Only type value 0, cast to VRMarker, with a loaded
				// classification and a known category, replaces it.
				String categoryName = VRStringTable.loadResourceString(R.string.icon_none);
				
				if (object.getTypeValue() == 0 && VRPOIClassification.getClassification() != null)
				{
					VRPOIClassification classification = VRPOIClassification.getClassification();
					VRMarker marker = (VRMarker)object;
					
					// The category lookup is checked for null before it is repeated to read the
					// name, so an unknown category id keeps the default.
					if (classification.getCategory(marker.getCategory()) != null)
					{
						
						categoryName = VRPOIClassification.getClassification().getCategory(marker.getCategory()).getName();
					}
				}
				
				newString.append(categoryName);
			}
			else
			if (currentToken.equals(POSITION_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.pointStats_position));
			}
			else if (currentToken.equals(POSITION))
			{
				// Formats the object's centre point using the user's coordinate unit type; if
				// there is no centre point, "?" is shown.
				VRIntegerPoint pos = object.getCenterPoint();
				if (pos != null)
				{
					final UserSettings userSettings2 = UserSettings.getInstance();
					final int unitType = userSettings2.getUnitType();
					final String coordString = VRUnits.writeCoordinatesToString(pos.x, pos.y, unitType, true);
					newString.append(coordString);
				}
				else
				{
					newString.append("?");
				}
			}
			else if (currentToken.equals(REAL_LENGTH_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.RD_InfoDetail_realLengthString));
			}
			else if (currentToken.equals(REAL_LENGTH))
			{
				// Shared pattern for the statistics tags: preview shows "...", a route reads from
				// the pre-fetched array, and any other object is treated as a VRTrack and queried
				// for that single value.
				if (!previewOnly)
				{
					if (object.getTypeValue() == 8)
					{
						if (values != null)
						{
							final Context applicationContext = VRApplication.getAppContext();
							// Index 1 of the route statistics array is formatted as a length. The
							// height tags below read indices 2 to 5.
							newString.append(DistanceFormatter.writeLengthToString(applicationContext, values[1], lengthType, true));
						}
						else
						{
							newString.append("?");
						}
					}
					else
					{
						// Any non-route object reaching this branch must be a VRTrack, or the cast
						// fails.
						final VRTrack track = (VRTrack)object;
						final double length = track.getStats().getRealDistanceBlocking(cancelIndicator);
						final Context applicationContext = VRApplication.getAppContext();
						newString.append(DistanceFormatter.writeLengthToString(applicationContext, length, lengthType, true));
					}
				}
				else
				{
					newString.append("...");
				}
			}
			else if (currentToken.equals(HEIGHT_GAIN_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.RD_InfoDetail_heightGainString));
			}
			else if (currentToken.equals(HEIGHT_GAIN))
			{
				if (!previewOnly)
				{
					if (object.getTypeValue() == 8)
					{
						if (values != null)
						{
							final Context applicationContext = VRApplication.getAppContext();
							// Index 2 is the gain. Loss, maximum and minimum heights use indices
							// 3, 4 and 5.
							newString.append(DistanceFormatter.writeHeightToString(applicationContext, values[2], lengthType, true));
						}
						else
						{
							// Height tags fall back to "--" when route statistics are missing,
							// whereas REAL_LENGTH falls back to "?".
							newString.append("--");
						}
					}
					else
					{
						final VRTrack track = (VRTrack)object;
						final double height = track.getStats().getHeightGainBlocking(cancelIndicator);
						final Context applicationContext = VRApplication.getAppContext();
						newString.append(DistanceFormatter.writeHeightToString(applicationContext, height, lengthType, true));
					}
				}
				else
				{
					newString.append("...");
				}
			}
			else if (currentToken.equals(HEIGHT_LOSS_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.RD_InfoDetail_heightLossString));
			}
			else if (currentToken.equals(HEIGHT_LOSS))
			{
				if (!previewOnly)
				{
					if (object.getTypeValue() == 8)
					{
						if (values != null)
						{
							final Context applicationContext = VRApplication.getAppContext();
							newString.append(DistanceFormatter.writeHeightToString(applicationContext, values[3], lengthType, true));
						}
						else
						{
							newString.append("--");
						}
					}
					else
					{
						final VRTrack track = (VRTrack)object;
						final double height = track.getStats().getHeightLossBlocking(cancelIndicator);
						final Context applicationContext = VRApplication.getAppContext();
						newString.append(DistanceFormatter.writeHeightToString(applicationContext, height, lengthType, true));
					}
				}
				else
				{
					newString.append("...");
				}
			}
			else if (currentToken.equals(MAX_HEIGHT_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.RD_InfoDetail_maxHeightString));
			}
			else if (currentToken.equals(MAX_HEIGHT))
			{
				if (!previewOnly)
				{
					if (object.getTypeValue() == 8)
					{
						if (values != null)
						{
							final Context applicationContext = VRApplication.getAppContext();
							newString.append(DistanceFormatter.writeHeightToString(applicationContext, values[4], lengthType, true));
						}
						else
						{
							newString.append("--");
						}
					}
					else
					{
						final VRTrack track = (VRTrack)object;
						final double height = track.getStats().getMaxHeightBlocking(cancelIndicator);
						final Context applicationContext = VRApplication.getAppContext();
						newString.append(DistanceFormatter.writeHeightToString(applicationContext, height, lengthType, true));
					}
				}
				else
				{
					newString.append("...");
				}
			}
			else if (currentToken.equals(MIN_HEIGHT_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.RD_InfoDetail_minHeightString));
			}
			else if (currentToken.equals(MIN_HEIGHT))
			{
				if (!previewOnly)
				{
					if (object.getTypeValue() == 8)
					{
						if (values != null)
						{
							final Context applicationContext = VRApplication.getAppContext();
							newString.append(DistanceFormatter.writeHeightToString(applicationContext, values[5], lengthType, true));
						}
						else
						{
							newString.append("--");
						}
					}
					else
					{
						final VRTrack track = (VRTrack)object;
						final double height = track.getStats().getMinHeightBlocking(cancelIndicator);
						final Context applicationContext = VRApplication.getAppContext();
						newString.append(DistanceFormatter.writeHeightToString(applicationContext, height, lengthType, true));
					}
				}
				else
				{
					newString.append("...");
				}
			}
			else if (currentToken.equals(CREATED_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.pointStats_createdDateTime));
			}
			else if (currentToken.equals(CREATED))
			{
				// Requires a VRUserMarkerPoint. The create time is treated as epoch milliseconds
				// and formatted in the default locale's date-time style, with no check for
				// negative values, unlike UPDATE_TIME.
				final VRUserMarkerPoint marker = (VRUserMarkerPoint)object;
				final long createMillis = marker.getCreateTime();
				final Date createDate = new Date(createMillis);
				final DateFormat format = DateFormat.getDateTimeInstance();
				final String createString = format.format(createDate);
				newString.append(createString);
			}
			else if (currentToken.equals(EDIT_STATE))
			{
				// TODO : currently unsupported
			}
			else if (currentToken.equals(VISIBLE_STATE))
			{
				if (object.isHidden())
				{
					newString.append(VRStringTable.loadResourceString(R.string.pointStats_visibility_hidden));
				}
				else
				{
					newString.append(VRStringTable.loadResourceString(R.string.pointStats_visibility_visible));
				}
			}
			else if (currentToken.equals(COST_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.maps_purchase_costs));
			}
			else if (currentToken.equals(COST))
			{
				// Requires a VRRouteSearchItem; whatever getCost returns is appended through
				// StringBuilder's string conversion.
				VRRouteSearchItem routeItem = (VRRouteSearchItem)object;
				newString.append(routeItem.getCost());
			}
			else if (currentToken.equals(UPDATE_TIME_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.BuddyBeacon_receivedLocation));
			}
			else if (currentToken.equals(UPDATE_TIME))
			{
				final VRBuddy buddy = (VRBuddy)object;
				final long createMillis = buddy.getLastTime(0);
				
				// Zero and positive times are formatted as dates, and a negative value shows "?".
				// For example, -1 gives "?" and 0 gives the epoch date.
				if (createMillis >= 0)
				{
					final Date createDate = new Date(createMillis);
					final DateFormat format = DateFormat.getDateTimeInstance();
					final String createString = format.format(createDate);
					newString.append(createString);
				}
				else
				{
					newString.append("?");
				}
			}
			else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_POINT_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.navigation_distance_alongRoute));
			}
			else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_POINT))
			{
				if (!previewOnly)
				{
					// Finds the route that owns the object. The reference position is a valid GPS
					// fix, or else the map centre converted using the country setting. The
					// distance is measured along the route from that position to this marker
					// point.
					final VRRoute route = VRObjectEditor.getRoute(object);
					if (route != null)
					{
						VRCoordinate coord = null;
						
						if (gpsPosition != null && gpsPosition.isValid())
						{
							coord = gpsPosition.getCoordinate();
						}
						else
						{
							coord = new VRENCoordinate(mapCentrePoint, MapSettings.getInstance().getCountry());
						}
						
						// The map-centre branch always builds a new object, so only a null
						// coordinate from the GPS branch reaches "?".
						if (coord != null)
						{
							final VRUserMarkerPoint markerPoint = (VRUserMarkerPoint)object;
							final double distance = route.getStats().getLengthFromPositionToWaypointAlongRouteBlocking(coord, markerPoint, false);
							final Context applicationContext = VRApplication.getAppContext();
							newString.append(DistanceFormatter.writeLengthToString(applicationContext, distance, lengthType, true));
						}
						else
						{
							newString.append("?");
						}
					}
					else
					{
						newString.append("?");
					}
				}
				else
				{
					newString.append("...");
				}
			}
			else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_START_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.navigation_distance_alongRoute_toStart));
			}
			else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_START))
			{
				if (!previewOnly)
				{
					final VRRoute route = VRObjectEditor.getRoute(object);
					if (route != null)
					{
						VRCoordinate coord = null;
						
						if (gpsPosition != null && gpsPosition.isValid())
						{
							coord = gpsPosition.getCoordinate();
						}
						else
						{
							coord = new VRENCoordinate(mapCentrePoint, MapSettings.getInstance().getCountry());
						}
						
						if (coord != null)
						{
							// The target is route point 0. Math.abs makes the signed result
							// non-negative, so -1250.0 and 1250.0 display the same.
							final double distance = route.getStats().getLengthFromPositionToWaypointAlongRouteBlocking(coord, route.getRoutePointBlocking(0), false);
							final Context applicationContext = VRApplication.getAppContext();
							newString.append(DistanceFormatter.writeLengthToString(applicationContext, Math.abs(distance), lengthType, true));
						}
						else
						{
							newString.append("?");
						}
					}
					else
					{
						newString.append("?");
					}
				}
				else
				{
					newString.append("...");
				}
			}
			else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_END_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.navigation_distance_fromEnd));
			}
			else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_END))
			{
				if (!previewOnly)
				{
					final VRRoute route = VRObjectEditor.getRoute(object);
					if (route != null)
					{
						VRCoordinate coord = null;
						
						if (gpsPosition != null && gpsPosition.isValid())
						{
							coord = gpsPosition.getCoordinate();
						}
						else
						{
							coord = new VRENCoordinate(mapCentrePoint, MapSettings.getInstance().getCountry());
						}
						
						if (coord != null)
						{
							// The last route point is at the count minus one; for example, 10
							// points gives index 9.
							final double distance = route.getStats().getLengthFromPositionToWaypointAlongRouteBlocking(coord, route.getRoutePointBlocking(route.getNumberRoutePointsBlocking() - 1), false);
							final Context applicationContext = VRApplication.getAppContext();
							newString.append(DistanceFormatter.writeLengthToString(applicationContext, Math.abs(distance), lengthType, true));
						}
						else
						{
							newString.append("?");
						}
					}
					else
					{
						newString.append("?");
					}
				}
				else
				{
					newString.append("...");
				}
			}
			else if (currentToken.equals(DISTANCE_FROM_ROUTE_START_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.navigation_distance_fromStart));
			}
			else if (currentToken.equals(DISTANCE_FROM_ROUTE_START))
			{
				if (!previewOnly)
				{
					final VRRoute route = VRObjectEditor.getRoute(object);
					if (route != null)
					{
						final VRUserMarkerPoint markerPoint = (VRUserMarkerPoint)object;
						// Uses the marker's index within the route, not the current position, so
						// gpsPosition and mapCentrePoint play no part here.
						final double distance = route.getStats().getLengthFromStartBlocking(route.getIndex(markerPoint));
						final Context applicationContext = VRApplication.getAppContext();
						newString.append(DistanceFormatter.writeLengthToString(applicationContext, distance, lengthType, true));
					}
					else
					{
						newString.append("?");
					}
				}
				else
				{
					newString.append("...");
				}
			}
			else if (currentToken.equals(DISTANCE_FROM_ROUTE_END_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.navigation_distance_fromEnd));
			}
			else if (currentToken.equals(DISTANCE_FROM_ROUTE_END))
			{
				if (!previewOnly)
				{
					final VRRoute route = VRObjectEditor.getRoute(object);
					if (route != null)
					{
						final VRUserMarkerPoint markerPoint = (VRUserMarkerPoint)object;
						// Passes the marker itself rather than its index; this value is also
						// independent of the current position.
						final double distance = route.getStats().getLengthToEndBlocking(markerPoint);
						final Context applicationContext = VRApplication.getAppContext();
						newString.append(DistanceFormatter.writeLengthToString(applicationContext, distance, lengthType, true));
					}
					else
					{
						newString.append("?");
					}
				}
				else
				{
					newString.append("...");
				}				
			}			
			else if(currentToken.equals(AVG_HR_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.R_Q_AV_HEART_RATE_HDR));
			}
			else if(currentToken.equals(AVG_HR))
			{
				// Heart-rate tags are not gated by previewOnly, so they are computed even in
				// preview mode. The object must be a VRTrack.
				final VRTrack track = (VRTrack)object;
				double heartRate = track.getStats().getAverageHeartRateBlocking();

				// Exact comparison against the invalid-data sentinel; a match shows "-" instead of
				// a number.
				if (heartRate == VRSensorHRValue.INVALID_HR_DATA)
				{
					newString.append("-");
				}
				else
				{
					// One decimal place in the default locale, so 72.46 becomes "72.5 bpm", or
					// "72,5 bpm" where the comma is the decimal separator.
					String avgHrStr = String.format("%.1f", heartRate);
					newString.append(avgHrStr + " bpm");		
				}
			}
			else if(currentToken.equals(MIN_HR_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.R_Q_HEART_RATE_MIN));
			}
			else if(currentToken.equals(MIN_HR))
			{
				final VRTrack track = (VRTrack)object;
				double heartRate = track.getStats().getMinHeartRateBlocking();

				if (heartRate == VRSensorHRValue.INVALID_HR_DATA)
				{
					newString.append("-");
				}
				else
				{
					String minHrStr = String.format("%.1f", heartRate);
					newString.append(minHrStr + " bpm");		
				}
			}
			else if(currentToken.equals(MAX_HR_LABEL))
			{
				newString.append(VRStringTable.loadResourceString(R.string.R_Q_HEART_RATE_MAX));
			}
			else if(currentToken.equals(MAX_HR))
			{
				final VRTrack track = (VRTrack)object;
				double heartRate = track.getStats().getMaxHeartRateBlocking();
				
				if (heartRate == VRSensorHRValue.INVALID_HR_DATA)
				{
					newString.append("-");
				}
				else
				{
					String maxHrStr = String.format("%.1f", heartRate);
					newString.append(maxHrStr + " bpm");		
				}
			}
			else
			{
				// Unrecognised tokens, including the literal text between tags, are copied
				// unchanged, minus their '%' delimiters.
				newString.append(currentToken);
			}
		}

		return newString.toString();
	}

	/**
	 * Appends to the caller's builder and leaves the body and a paragraph open. The caller appends
	 * content next, then calls appendHTMLFooter. topOffset becomes the body's topmargin attribute.
	 */
	@Deprecated
	public static void appendHTMLHeader(final StringBuilder string, final int screenWidth, final boolean isNightMode,
			final int topOffset)
	{
		string.append("<html>");
		string.append("<head>");

		// 16 is twice the 8-pixel margin set on the body below.
		loadHTMLScriptFunctions(string, (screenWidth - 16));

		string.append("<style type=\"text/css\">");
		// Table cells with class "long" do not wrap, and tables are centred by automatic side
		// margins.
		string.append("td.long { white-space:nowrap }");
		string.append("table { margin-left:auto; margin-right:auto; }");
		string.append("</style>");

		// Sets the layout width to the device width and disables user zooming.
		string.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />");

		string.append("</head>");

		// Night mode uses a black background with light grey text; otherwise the page is white
		// with black text. Both branches open the paragraph that the footer closes.
		if (isNightMode)
		{
			string.append("<body " + "bgcolor=\"#000000\"" + "text=\"#D9D9D9\"" + "marginwidth=\"8\" "
					+ "marginheight=\"8\" " + "leftmargin=\"8\" " + "topmargin=\"" + String.valueOf(topOffset) + "\">");

			string.append("<p>");
		}
		else
		{
			string.append("<body " + "bgcolor=\"#FFFFFF\" " + "text=\"#000000\"" + "marginwidth=\"8\" "
					+ "marginheight=\"8\" " + "leftmargin=\"8\" " + "topmargin=\"" + String.valueOf(topOffset) + "\">");

			string.append("<p>");
		}
	}

	/**
	 * Writes the resizeImage script into the page head; it is appended before the style block and
	 * the closing head tag.
	 */
	@Deprecated
	private static void loadHTMLScriptFunctions(final StringBuilder string, final int screenWidth)
	{
		// Function used to check the size of internal images and to resize them if needed
		string.append("<script type=\"text/javascript\">");
		string.append("function resizeImage(image){");
		// When an image is wider than the body's client width, its CSS width is set to 100% of its
		// container so it fits.
		string.append("if (image.width > document.body.clientWidth) {");
		string.append("image.style.width = \"100%\"");
		string.append("}");
		string.append("} </script>");
	}

	/**
	 * Closes the paragraph, body and html opened by appendHTMLHeader, so it must be called once,
	 * after all content.
	 */
	@Deprecated
	public static void appendHTMLFooter(final StringBuilder string)
	{
		string.append("</p>");
		string.append("</body>");
		string.append("</html>");
	}	
}
