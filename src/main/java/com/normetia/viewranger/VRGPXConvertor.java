/*
 * Converts the app's map objects to and from GPX XML. Export writes the document by hand as text:
 * a header with its namespaces, optional author metadata, then stand-alone points, routes and
 * tracks, each object writing itself through saveToGPX, with coordinates and times formatted in a
 * fixed locale and in UTC. Import passes a file or input source to a namespace-aware SAX parser
 * whose VRGPXHandler fills a vector supplied by the caller, then stamps every result with one
 * timestamp, and empties the vector if anything failed. Two static calendars are shared across
 * calls, one for writing times and one for parsing them, so their fields carry over from one call
 * to the next. Helpers list importable extensions, pick an unused default export name and turn an
 * import's contents into a message.
 */
package com.normetia.viewranger;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.normetia.util.VRBoolean;
import com.normetia.util.VRColor;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.android.sensors.controls.VRSensorHRValue;
import com.normetia.viewranger.android.sensors.controls.VRSensorValue;
import com.normetia.viewranger.android.sensors.controls.VRSensors;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VRGPXConvertor {
    /**
     * Fixed to GMT so that written times are UTC and can carry the "Z" suffix.
     */
    private static Calendar sCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    /**
     * Its time zone is reset on every parse, but its other fields persist between calls.
     */
    private static Calendar sInCal = Calendar.getInstance();
    /**
     * Pads each value to two digits; UK symbols keep the output independent of the device locale.
     */
    private static DecimalFormat sDTFormat = new DecimalFormat("00",new DecimalFormatSymbols(java.util.Locale.UK));
    
    // Acceptable file extensions for import
    public static List<String> getAcceptableImportFileExtensions(boolean addViewRangerExtensions){
    	// "gpx" and "loc" are offered in every case; the four further extensions are added only
    	// when the flag is true.
    	List<String> result = new ArrayList<String>();
    	result.add("gpx");
    	result.add("loc");
    	if(addViewRangerExtensions){
    		result.add("vcr");
        	result.add("vrh");
        	result.add("vrm");
        	result.add("vrg");
    	}
    	return result;
	}
    
	// True when the path ends in one of the acceptable import extensions (case as given)
	public static boolean getExtensionCanBeImported(String path, boolean addViewRangerExtensions) {
		for (String extension : getAcceptableImportFileExtensions(addViewRangerExtensions)) {
			// The dot is part of the match, so "walk.gpx" is accepted but "walkgpx" is not.
			if (path.endsWith("." + extension))
				return true;
		}
		return false;
	}

	// Returns the first unused date-based file name in the GPX folder, or the last
	// variation tried (tries up to 10 variations); null if there is no GPX folder
    public static String createDefaultFileName() {
        VRAppFolder mainGpxDir = VRAppFolderManager.getMainGPX();
        if (mainGpxDir == null) {
            return null;
        }
        StringBuffer name = new StringBuffer();
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        // The folder prefix is appended only once; the candidate tail is appended only on return,
        // so the buffer stays a bare prefix while the loop runs.
        name.append(mainGpxDir.getPath()).append(File.separator);
        String tail = "";
        DecimalFormat format = new DecimalFormat("00", new DecimalFormatSymbols(java.util.Locale.UK));
        // The first try is YYYYMMDD.gpx and later tries are YYYYMMDD-1.gpx up to YYYYMMDD-9.gpx;
        // if all ten exist, tail still holds the "-9" name when the loop ends.
        for (int i=0; i < 10; i++) {
            if (i == 0) {
                // Calendar months are zero-based, hence the +1; the "00" format pads single
                // digits, so month index 2 becomes "03".
                tail = today.get(Calendar.YEAR) + format.format(today.get(Calendar.MONTH) + 1) +
                               format.format(today.get(Calendar.DAY_OF_MONTH)) + ".gpx";
            } else {
                tail = today.get(Calendar.YEAR) + format.format(today.get(Calendar.MONTH) + 1) +
                                       format.format(today.get(Calendar.DAY_OF_MONTH)) + "-" + i +".gpx";
            }
            File f = new File(name.toString() + tail);
            if (!f.exists()) {
                return name.append(tail).toString();
            }
        }
        return name.append(tail).toString();
    }
    
	/**
	 * Opens the target through the ContentResolver, wraps it in a buffered writer and hands off to
	 * the shared writer method, which closes it; an output that cannot be opened is logged and
	 * gives false.
	 */
	public static boolean writeGpxFile(Context c, Uri uri, Collection<VRBaseObject> objects, boolean bPrivate) {
		ContentResolver cr = c.getContentResolver();
		OutputStream output;
		try {
			output = cr.openOutputStream(uri);
		
		
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
		
		return writeGPXFile(writer, objects, bPrivate);			
		
		} catch (FileNotFoundException e) {
			// Could not open stream
			e.printStackTrace();
			VRDebug.logWarning(9, "GPX Export failed: " + e.toString());
		}
		return false;
	}
	
	/**
	 * Writes to a plain file; if the FileWriter cannot be created, the IOException is logged and
	 * false is returned without writing anything.
	 */
	public static boolean writeGPXFile(File f, Collection<VRBaseObject> objects, boolean bPrivate) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(f));
			return writeGPXFile(writer, objects, bPrivate);			
		} catch (IOException e) {
			VRDebug.logWarning(9, "GPX Export failed: " + e.toString());
			return false;
		}
	}
	
		
	// Writes the whole GPX document and closes the writer
	private static boolean writeGPXFile(BufferedWriter writer, Collection<VRBaseObject> objects, boolean bPrivate) {

		try {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			writer.write("<gpx version=\"1.1\" \r\n");
			writer.write("creator=\"ViewRanger/");
			writer.write(VRConfigure.getVersion());
			writer.write(" ");
			writer.write(VRStringTable.loadResourceString(R.string.generic_url));
			writer.write("\"\r\n");
			writer.write("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
			writer.write("xmlns=\"http://www.topografix.com/GPX/1/1\"\r\n");
			writer.write("xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"\r\n");
			writer.write("xmlns:viewranger=\"http://www.viewranger.com/xmlschemas/GpxExtensions/v2\"\r\n");
			writer.write("xmlns:gpx_style=\"http://www.topografix.com/GPX/gpx_style/0/2\"\r\n");
			writer.write("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.topografix.com/GPX/gpx_style/0/2\r\n");
			writer.write("http://www.topografix.com/GPX/gpx_style/0/2/gpx_style.xsd http://www.viewranger.com/xmlschemas/GpxExtensions/v2 http://www.viewranger.com/xmlschemas/GpxExtensions/v2/GpxExtensionsV2.xsd\">\r\n");

			// Add the metadata (author info), if enabled and known
			if (UserSettings.getInstance().getGPXExportIncludeAuthor()) {
				String username = UserIdentity.getInstance().getUsername();
				if ((username != null) && (username.length() > 0)) {
					addAuthorToGPX(writer, username);
				}
			}

			// A null collection still gives a valid, empty gpx element.
			if (null != objects) {
				
				// Write stand-alone POIs, then all Routes, then all Tracks
				for (VRBaseObject object : objects) {
					// Points that belong to a route are skipped here, because the route writes
					// them as its own rtept elements.
					if (null != object && object instanceof VRUserMarkerPoint && null == ((VRUserMarkerPoint)object).getRoute()) {
						((VRUserMarkerPoint)object).saveToGPX(writer, bPrivate);
					}
				}
				// Separate passes keep the GPX 1.1 order of wpt, then rte, then trk, whatever
				// order the collection has.
				for (VRBaseObject object : objects) {
					if (null != object && object instanceof VRRoute) {
						((VRRoute)object).saveToGPX(writer, bPrivate);
					}
				}
				for (VRBaseObject object : objects) {
					if (null != object && object instanceof VRTrack) {
						((VRTrack)object).saveToGPX(writer, bPrivate);
					}
				}
			}

			// True is returned only if every write in the try block succeeded.
			writer.write("</gpx>\r\n");
			return true;
		} catch (IOException e) {
			VRDebug.logWarning(9, "GPX Export failed: " + e.toString());
			return false;
		} finally {
			// The writer is closed on both success and failure, which flushes the buffered text; a
			// failed close is only logged and does not change the value already chosen for return.
			try {
				if (writer != null) writer.close();
			} catch (IOException e) {
				VRDebug.logWarning(9, "Error closing GPX export file: " + e.toString());
			}
		}
	}
	
	
	// Adds a <metadata> block with an <author> for the given user.
	// A username containing '@' is written as an email element (only if it splits into exactly two parts),
	// otherwise it is written as a name element.
	public static void addAuthorToGPX(BufferedWriter writer, String username) throws IOException {
		// A null username writes no metadata at all.
		if(username == null) return;

		writer.write("<metadata>\r\n");
		writer.write("<author>\r\n");
		boolean hasEmail = username.contains("@");
		if (!hasEmail) {
			// save the name in an inner 'name' tag
			writer.write("<name><![CDATA[" + username + "]]></name>\r\n");
		} else {
			// "user@host" gives id "user" and domain "host", and "@host" gives an empty id;
			// "a@b@c" splits into three parts and "user@" into one, so both leave the author
			// element empty.
			String bits[] = username.split("@");
			if (bits.length == 2) {
				writer.write("<email id=\"" + bits[0] + "\" domain=\""+bits[1]+"\"/>\r\n");
			}
		}
		writer.write("</author>\r\n");
		writer.write("</metadata>\r\n");
		
		
	}
	
	
	/**
	 * Writes one trk with its name, an optional colour extension and every positioned point,
	 * splitting segments where points are flagged as segment starts.
	 */
	public static void saveTrackToGPX(BufferedWriter writer, VRTrack track, boolean bPrivate) throws IOException {
		writer.write("<trk>\r\n");
		writer.write("<name><![CDATA[" + track.getName() + "]]></name>\r\n");
		boolean needsStyleExtension = false;
		VRColor defColour = UserSettings.getInstance().getRouteColor();
		VRColor colour = track.getColour();
		// This is a reference comparison: the style is written whenever the track's colour is not
		// the very object held by the settings.
		if(colour != defColour) {
			needsStyleExtension = true;
		}
		// Public exports never carry the style block, even for a custom colour.
		boolean bWriteExtensionsBlock = bPrivate && needsStyleExtension;
		if(bWriteExtensionsBlock) {
			writer.write("<extensions>");

			// line style
			if(needsStyleExtension) {
				writer.write("<gpx_style:line>");
					if(colour != defColour) {
						// we store the RGB value to support the GPX colour extension
						writer.write("<gpx_style:color>");  
						// nb. drop the first two characters of the colour string (the alpha)
						String rgb = colour.toString();
						rgb = rgb.substring(2);
						writer.write(rgb);
						writer.write("</gpx_style:color>\r\n");
					}
				writer.write("</gpx_style:line>");
			}
			
			writer.write("</extensions>\r\n");
			
		}
		

		// The first segment is opened before the loop, so the first point written always lands
		// inside a trkseg.
		writer.write("<trkseg>\r\n");
		// Point data has to be loaded before getCount and getPoint are read below.
		track.loadPointDataIfNecessary();	
		
		// UK symbols give a '.' separator and six decimals on any device, so 51.5 is written as
		// 51.500000.
		DecimalFormat latlonFormat = new DecimalFormat("0.000000",new DecimalFormatSymbols(java.util.Locale.UK));
		DecimalFormatSymbols dfs = latlonFormat.getDecimalFormatSymbols();
		latlonFormat.setDecimalFormatSymbols(dfs);
		
		
		for (int i = 0; i < track.getCount(); i++) {
			VRTrackPoint point = track.getPoint(i);
			// Points without a position are left out entirely.
			if (point == null || !point.hasPosition()) {
				continue;
			}
			// Index 0 never closes a segment, since one is already open; any later segment-start
			// flag closes the current trkseg and opens a new one.
			if (i > 0) {
				if (point.isSegmentStart()) {
					writer.write("</trkseg>\r\n");
					writer.write("<trkseg>\r\n");
				}
			}
			writer.write("<trkpt lat=\"" + latlonFormat.format(point.getLatitude()) + "\" lon=\"" + latlonFormat.format(point.getLongitude()) + "\">");
			if (!Double.isNaN(point.getAltitude())) {
				// toPlainString avoids exponent notation, so an altitude of 0.0001, which Double
				// prints as 1.0E-4, is written as 0.00010.
				writer.write("<ele>" + BigDecimal.valueOf(point.getAltitude()).toPlainString() + "</ele>");
			}
			// A time of zero or less means no time element is written for that point.
			if(point.getTime()>0) {
				writeTimeToGPX(writer, point.getTime());
			}
			
			// write HR extension
			HashMap<Integer,VRSensorValue> sensorValues = point.getSensorValues();
			if(null != sensorValues) {
				// Only the heart-rate value is exported, using the Garmin TrackPointExtension
				// namespace declared in the header.
				VRSensorValue sv = sensorValues.get(VRSensors.TYPE_HR_SENSOR);
				if(sv != null && sv instanceof VRSensorHRValue) {
					VRSensorHRValue hr = (VRSensorHRValue)sv;
					writer.write("<extensions><gpxtpx:TrackPointExtension>\r\n");
					writer.write("<gpxtpx:hr>"+hr.getValue()+"</gpxtpx:hr>");
					writer.write("</gpxtpx:TrackPointExtension></extensions>\r\n");
				}
			}

			
			writer.write("</trkpt>\r\n");
		}
		
		writer.write("</trkseg>\r\n");
		writer.write("</trk>\r\n");
		// The track is flushed here, but the writer stays open for the caller to finish the
		// document.
		writer.flush();
	}

	public static void saveRouteToGPX(BufferedWriter writer, VRRoute route, boolean bPrivate) throws IOException {
		// Routes carrying the system flag produce no output, including routes marked this way when
		// a VRX file is read.
		if(route.getSystemPoiFlag()) {
			return;
		}
		  
		// Waypoint data has to be loaded before count and getWaypoint are used below.
		route.needPointData();
		writer.write("<rte>\r\n");
		writer.write("<name><![CDATA[" + route.getName() + "]]></name>\r\n");
		if(route.getDescription() != null && route.getDescription().length()>0) 
		{
			writer.write("<cmt><![CDATA[" + route.getDescription() + "]]></cmt>\r\n");
		}
				
				
		// extensions are only written on privately saved routes
		boolean bWriteExtensionsBlock = false;
		boolean needsStyleExtension = false;
		
		// has a specific alarm set?
		boolean hasAlarmProximity = (route.getArrivalAlarmDistance() >= 0);
		
		VRColor defColour = UserSettings.getInstance().getRouteColor();
		VRColor colour = route.getColor();
		
		if(route.getUseOwnLineStyle()) needsStyleExtension = true;
		if(route.getUseOwnLineWidth()) needsStyleExtension = true;
		if(route.getUseOwnOpacity()) needsStyleExtension = true;
		// Same reference comparison as for tracks: any colour object other than the default
		// setting counts as custom.
		if(colour != defColour) needsStyleExtension = true;
		
		// Public exports skip the whole block; private ones write it when there is an alarm
		// distance or any own style.
		bWriteExtensionsBlock = bPrivate && (hasAlarmProximity || needsStyleExtension);

		if(bWriteExtensionsBlock) {
			writer.write("<extensions>");

			// line style
			if(needsStyleExtension) {
				writer.write("<gpx_style:line>");
					if(colour != defColour) {
						// we store the RGB value to support the GPX colour extension,
						// but then store the alpha separately.
						writer.write("<gpx_style:color>");  
						// nb. drop the first two characters of the colour string (the alpha)
						String rgb = colour.toString();
						rgb = rgb.substring(2);
						writer.write(rgb);
						writer.write("</gpx_style:color>\r\n");
					}
					
					// opacity/alpha
					if(route.getUseOwnOpacity()) {
						// Opacity is alpha divided by 255 with three decimals, so alpha 128 gives
						// 0.502 and alpha 255 gives 1.000.
						int opacity = colour.alpha();
						double opacFloat = (double)opacity;
						opacFloat/=255.0;
						DecimalFormat latlonFormat = new DecimalFormat("0.000",new DecimalFormatSymbols(java.util.Locale.UK));
						DecimalFormatSymbols dfs = latlonFormat.getDecimalFormatSymbols();
						dfs.setDecimalSeparator('.');
						latlonFormat.setDecimalFormatSymbols(dfs);
						writer.write("<gpx_style:opacity>");  writer.write(latlonFormat.format(opacFloat)); writer.write("</gpx_style:opacity>\r\n");
					}
					
					if(route.getUseOwnLineWidth()) {
						// The cast truncates, so a width of 2.9 is written as 2.
						int width = (int)route.getLineWidth();
						writer.write("<gpx_style:width>"+width+"</gpx_style:width>\r\n");
					}
					if(route.getUseOwnLineStyle()) {
						// viewranger specific extension to save our line styles
						writer.write("<gpx_style:extensions><viewranger:NamedLineStyle>");
						// Dotted and dashed together give "dotdash"; neither flag gives "solid".
						if(route.getLineStyleDotted() && route.getLineStyleDashed()) {
							writer.write("dotdash");
						}
						else {
							if(route.getLineStyleDotted()) {
								writer.write("dotted");
							}
							else if(route.getLineStyleDashed()) {
								writer.write("dashed");
							}
							else {
								writer.write("solid");
							}
						}
						writer.write("</viewranger:NamedLineStyle></gpx_style:extensions>\r\n");							
					}
					
					if(route.getHideArrows()) {
						writer.write("<viewranger:ShowArrows>1</viewranger:ShowArrows>");
					}
					
				writer.write("</gpx_style:line>");
			}
			
			// The proximity value sits inside the extensions block but outside gpx_style:line, so
			// it is written even when no style is needed.
			if(hasAlarmProximity) {
				writer.write("<viewranger:Proximity>" + route.getArrivalAlarmDistance() + "</viewranger:Proximity>");							
			}
			

			writer.write("</extensions>\r\n");
		}
			
			
		// Each waypoint goes through the shared point writer as an rtept; waypoints with the
		// system flag are skipped there.
		for (int i=0; i < route.count(); i++) {
			VRUserMarkerPoint wpt = route.getWaypoint(i);
			saveUserMarkerPointToGPX(writer, wpt, "rtept",bPrivate);
		}
		writer.write("</rte>\r\n");
		writer.flush();
	}

	/**
	 * One routine serves both stand-alone wpt elements and route rtept elements, chosen by the
	 * element name.
	 */
	public static void saveUserMarkerPointToGPX(BufferedWriter writer, VRUserMarkerPoint wpt, String elementName, boolean bPrivate) throws IOException {
		if(wpt.getSystemPoiFlag()) {
			return;
		}
		
		VRIntegerPoint userMarkerIEpoint = wpt.getCenterPoint();
		if (elementName == null) {
			elementName = "wpt";
		}
		
		// GPX uses latitude/longitude, so convert the stored easting/northing
		VRDoublePoint latlonPoint = VRUnits.convertENtoLatLong(userMarkerIEpoint.x, userMarkerIEpoint.y);
		
		// The converted x value is written as lat and y as lon.
		writer.write("<" + elementName + " lat=\"");
		DecimalFormat latlonFormat = new DecimalFormat("0.000000",new DecimalFormatSymbols(java.util.Locale.UK));
		DecimalFormatSymbols dfs = latlonFormat.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		latlonFormat.setDecimalFormatSymbols(dfs);
		writer.write(latlonFormat.format(latlonPoint.x));
		writer.write("\" lon=\"");
		writer.write(latlonFormat.format(latlonPoint.y));
		writer.write("\">\r\n");
		if (wpt.getCreateTime() > 0 && wpt.getRoute()==null) {
			// only points outside a route get a time
			writeTimeToGPX(writer, wpt.getCreateTime());
		}
		if (wpt.getName() != null && wpt.getName().length() > 0) {
			writer.write("<name><![CDATA[" + wpt.getName() + "]]></name>\r\n");
		}
		if (wpt.getDescription() != null && wpt.getDescription().length() > 0) {
			writer.write("<cmt><![CDATA[" + wpt.getDescription() + "]]></cmt>\r\n");
		}
		// Unlike name and cmt, sym is written whenever the icon name is non-null, even if it is
		// empty.
		if (wpt.getIconName() != null) {
			writer.write("<sym><![CDATA[" + wpt.getIconName() + "]]></sym>\r\n");
		}
		
		
		// If we are writing POIs out with a private flag then include our own fields inside an extension block too
		if(bPrivate) {
			if (wpt.getArrivalAlarmDistance() >= 0) {
				writer.write("<extensions><viewranger:Proximity>" + wpt.getArrivalAlarmDistance() + "</viewranger:Proximity></extensions>\r\n");
			}
		}
			
		
		writer.write("</" + elementName + ">\r\n");
	}

	/**
	 * Writes YYYY-MM-DDTHH:MM:SSZ, padding every field after the year to two digits; sCal is in
	 * GMT, so the value is UTC, and milliseconds are dropped.
	 */
	private static void writeTimeToGPX(BufferedWriter writer, long time) throws IOException {
		sCal.setTimeInMillis(time);
	
		writer.write("<time>" + sCal.get(Calendar.YEAR) + "-" + sDTFormat.format(sCal.get(Calendar.MONTH) + 1) + "-" +
		sDTFormat.format(sCal.get(Calendar.DAY_OF_MONTH)) + "T" + sDTFormat.format(sCal.get(Calendar.HOUR_OF_DAY)) + ":" +
		sDTFormat.format(sCal.get(Calendar.MINUTE)) + ":" + sDTFormat.format(sCal.get(Calendar.SECOND)) + "Z</time>");
	}

	public static long parseGPXTime(String timeString) throws ParseException {
		try {
			int length = timeString.length();
			// A string longer than 19 characters has something after the seconds; a "Z" suffix is
			// not a zone ID Java recognises, and TimeZone.getTimeZone returns GMT for unrecognised
			// IDs, so it is read as UTC.
			if (length > 19) {
				// use the time zone suffix that follows the seconds;
				// without one, the default time zone is used
				sInCal.setTimeZone(TimeZone.getTimeZone(timeString.substring(19)));
			} else {
			    sInCal.setTimeZone(TimeZone.getDefault());
			}
			// Only the first 19 characters are split on '-', 'T' and ':' into six fields in order;
			// "08:05:09" gives hour 8, minute 5 and second 9.
			StringTokenizer dateTok = new StringTokenizer(timeString.substring(0, Math.min(19, length)), "-T:");
			sInCal.set(Calendar.YEAR, Integer.parseInt(dateTok.nextToken()));
			// Calendar months are zero-based, so a month field of "06" is stored as 5.
			sInCal.set(Calendar.MONTH, Integer.parseInt(dateTok.nextToken()) - 1);
			sInCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTok.nextToken()));			
			sInCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTok.nextToken()));
			sInCal.set(Calendar.MINUTE, Integer.parseInt(dateTok.nextToken()));
			sInCal.set(Calendar.SECOND, Integer.parseInt(dateTok.nextToken()));
	
			// Milliseconds are not set here, so the result keeps whatever millisecond value sInCal
			// already held.
			return sInCal.getTimeInMillis();
		} catch (NoSuchElementException e) {
			VRDebug.logWarning(9, "Error parsing Date in GPX (" + timeString + "): " + e.toString());
			throw new ParseException(e.getMessage(), 0);
		} catch (StringIndexOutOfBoundsException e) {
            VRDebug.logWarning(9, "Invalid timestamp in GPX: (" + timeString + "): " + e.toString());
            throw new ParseException(e.getMessage(), 0);
		}catch (NumberFormatException e) {
			VRDebug.logWarning(9, "Error parsing Date in GPX (" + timeString + "): " + e.toString());
			throw new ParseException(e.getMessage(), 0);
		} catch (NullPointerException e) {
			VRDebug.logWarning(9, "Error parsing Date in GPX (" + timeString + "): " + e.toString());
			throw new ParseException(e.getMessage(), 0);
		}
	}

	/**
	 * Reads a file and, for files with a VRX extension, locks every imported object and sets its
	 * system flag.
	 */
	public static boolean readGPXFile(File f, Vector<VRBaseObject> objects, boolean modifyTimes) {
		boolean ok = readGPX(f, null, objects, modifyTimes);
		// With no dot, lastIndexOf gives -1, so the whole name is compared against "VRX".
		String ext = f.getName().substring(f.getName().lastIndexOf(".") + 1);
		boolean bVrx = ext.equalsIgnoreCase("VRX");
		
		if(objects != null) {
			for(int i=0; i<objects.size(); i++) {
				VRBaseObject obj = objects.elementAt(i);
				if(bVrx){
					obj.setLocked(true);
					// Routes and points with this flag are skipped by the save methods above, so
					// they are left out of GPX exports.
					obj.setSystemPoiFlag();
				}
			}
		}
		return ok;
	}

	/**
	 * The file is parsed when it is non-null; otherwise the input source is used.
	 */
	public static boolean readGPX(File f, InputSource source, Vector<VRBaseObject> objects, boolean modifyTimes) {
		boolean success = true;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            spf.setNamespaceAware(true);
            // external entities are not resolved in imported files
            disableFeature(spf, "http://xml.org/sax/features/external-general-entities");
            disableFeature(spf, "http://xml.org/sax/features/external-parameter-entities");
            SAXParser sp = spf.newSAXParser();
           
            // without the user points system in place, GPX files cannot be imported
            VRBoolean failedLoading = new VRBoolean(false);
            if(null != VRObjectPersistenceController.getObjectPersistenceController()){
                // The next free point id is handed to the handler as the base for new points; if
                // the controller reports a loading failure, nothing is parsed.
                int nextPoiIdBase = VRObjectPersistenceController.getObjectPersistenceController().getNextPoiidForNewUserPoint(failedLoading); 
	            if(!failedLoading.getValue()) {
		            VRGPXHandler handler = new VRGPXHandler(objects, nextPoiIdBase);
		            if (f != null) {
		                sp.parse(f, handler);
		            } else {
		                sp.parse(source, handler);
		            }
	            } else {
	            	success = false;
	            }
            } else {
            	success = false;
            }
            // Every imported object gets the same timestamp, marked as locally modified when
            // modifyTimes is true and as new otherwise.
            long time = System.currentTimeMillis();
            if (objects != null) {
                for (int i=0; i < objects.size(); i++) {
                    VRBaseObject vo = objects.elementAt(i);
                    if (modifyTimes) {
                        vo.setLocallyModified(time);
                    } else {
                        vo.setNew(time);
                    }
                }
            }
		} catch (IOException e) {
			VRDebug.logWarning(9, "IO error importing GPX: " + e.toString());
			success = false;
		} catch (ParserConfigurationException e) {
			VRDebug.logWarning(9, "Parser error importing GPX: " + e.toString());
			success = false;
		} catch (FactoryConfigurationError e) {
			VRDebug.logWarning(9, "Parser Factory error importing GPX: " + e.toString());
			success = false;
		} catch (SAXException e) {
			VRDebug.logWarning(9, "SAX error importing GPX: " + e.toString());
			success = false;
		}
		
		// If we failed to parse, don't return possibly-corrupt data
		if (!success && objects != null) {
			objects.removeAllElements();
		}

		return success;
    }

	// Turns off a parser feature; parsers that do not know the feature are left as they are
	private static void disableFeature(SAXParserFactory spf, String feature) {
		try {
			spf.setFeature(feature, false);
		} catch (SAXException e) {
			// feature not supported by this parser
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
	}
	
	/**
	 * Counts imported objects by type and fills the matching localised template; a null vector
	 * gives the nothing-to-import text.
	 */
	public static String buildImportResultMessage(Vector<VRBaseObject> result) {
		if (result == null) {
			return VRStringTable.loadResourceString(R.string.importExport_nothing_to_import);
		}
		
		VRBaseObject ro;
		int rC=0, trC=0, pC=0;
		for(int i=0; i<result.size(); i++) {
			ro = result.elementAt(i);
			// Type values 8, 9 and 7 feed the route, track and point counters used below; objects
			// of any other type are not counted.
			if(ro.getTypeValue() == 8) rC++;
			else if(ro.getTypeValue() == 9) trC++;
			else if(ro.getTypeValue() == 7) pC++;
		}
		
		String rString = null;
		String results = "";
		// This also covers an empty vector.
		if(rC==0 && trC==0 && pC==0) {
			rString = VRStringTable.loadResourceString(R.string.importExport_nothing_to_import);
			results = rString;
		} else {
			// When exactly one kind is present, its single-count template is used and every %d in
			// it is replaced.
			if(rC>0 && trC==0 && pC==0) {
				rString = VRStringTable.loadResourceString(R.string.importExport_routeContents);
				results = rString.replace("%d", Integer.toString(rC));
			} else if (rC==0 && trC>0 && pC==0) {
				rString = VRStringTable.loadResourceString(R.string.importExport_trackContents);
				results = rString.replace("%d", Integer.toString(trC));
			} else if (rC==0 && trC==0 && pC>0) {
				rString = VRStringTable.loadResourceString(R.string.importExport_POIcontents);
				results = rString.replace("%d", Integer.toString(pC));
			} else {
				// Any mix, even of only two kinds, uses the combined template, filling its three
				// %d in the order points, tracks, routes; 4 points, 1 track and 2 routes give 4, 1
				// and 2.
				rString = VRStringTable.loadResourceString(R.string.importExport_GPXcontents);
				results = rString.replaceFirst("%d", Integer.toString(pC));
				results = results.replaceFirst("%d", Integer.toString(trC));
				results = results.replaceFirst("%d", Integer.toString(rC));
			}
		}
		return results;
	}
}
