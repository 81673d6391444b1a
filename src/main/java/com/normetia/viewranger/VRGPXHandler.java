/*
 * Turns a GPX document into user marker points, tracks and routes by acting as a SAX content
 * handler, and appends each finished waypoint, track and route to a list supplied by the caller.
 * startElement opens objects and sets the "inside" flags, characters collects element text, and
 * endElement applies that text to whichever object the flags select and completes the object when
 * its closing tag arrives. The flags, the current objects and the stack of text buffers are shared
 * mutable state for one parse, so a handler instance follows a single document from start to end.
 * Waypoints receive descending POI ids that count down from the constructor's starting value.
 */
package com.normetia.viewranger;

import com.normetia.util.VRColor;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.android.sensors.controls.VRSensorHRValue;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;

import java.text.ParseException;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler whose state follows the currently open GPX element, with one object under
 * construction for each kind.
 */
public class VRGPXHandler extends DefaultHandler {
    /**
     * Element, attribute and value names, all compared case-insensitively except where noted; the
     * groundspeak and viewranger strings are matched as substrings of the namespace URI.
     */
    private static String ATT_ID = "id";
    private static String ATT_LAT = "lat";
    private static String ATT_LON = "lon";
    private static String DOMAIN_GROUNDSPEAK = "groundspeak";
    private static String DOMAIN_VIEWRANGER = "viewranger";
    private static String TAG_CMT = "cmt";
    private static String TAG_COLOR = "color";
    private static String TAG_COORD = "coord";
    private static String TAG_DESC = "desc";
    private static String TAG_GPX_SHOW_ARROWS = "ShowArrows";
    private static String TAG_GPX_STYLE_COLOR = "color";
    private static String TAG_GPX_STYLE_LINE = "gpx_style:line";
    private static String TAG_GPX_STYLE_OPACITY = "opacity";
    private static String TAG_GPX_STYLE_WIDTH = "width";
    private static String TAG_GROUNDSPEAK_DESC = "long_description";
    private static String TAG_GROUNDSPEAK_NAME = "name";
    private static String TAG_LINE = "line";
    private static String TAG_LINK = "link";
    private static String TAG_LOC = "loc";
    private static String TAG_OPACITY = "opacity";
    private static String TAG_PROXIMITY = "Proximity";
    private static String TAG_RTE = "rte";
    private static String TAG_RTEPT = "rtept";
    private static String TAG_SYM = "sym";
    private static String TAG_TRKSEG = "trkseg";
    private static String TAG_TYPE = "type";
    private static String TAG_URL = "url";
    private static String TAG_VIEWRANGER_LINE_STYLE = "NamedLineStyle";
    private static String TAG_VIEWRANGER_PROXIMITY = "Proximity";
    private static String TAG_VIEWRANGER_SHOW_ARROWS = "ShowArrows";
    private static String TAG_WIDTH = "width";
    private static String VALUE_DASHED = "dashed";
    private static String VALUE_DOTDASH = "dotdash";
    private static String VALUE_DOTTED = "dotted";
    private static String VALUE_FALSE = "false";
    private static String VALUE_SOLID = "solid";
    /**
     * Destination for completed waypoints, tracks and routes; when null, objects are still built
     * but never collected.
     */
    private Vector<VRBaseObject> mObjList = null;
    /**
     * Text of the innermost open element only; text from child elements goes into the child's own
     * buffer.
     */
    private StringBuffer mCurrentElementBuffer = null;
    /**
     * Buffers of the enclosing elements, pushed on open and popped on close, so the stack depth
     * follows the element nesting.
     */
    private Stack<StringBuffer> mElementBufferStack = new Stack();
    /**
     * Set when a loc element opens and never cleared afterwards, so loc handling applies to every
     * later point in the document.
     */
    private boolean mIsLoc = false;
    private boolean mIsInRoute = false;
    private VRRoute mCurrentRoute = null;
    private boolean mIsInTrack = false;
    /**
     * True from a trkseg open until the next track point is added, so exactly the first point of
     * each segment gets marked.
     */
    private boolean mAtTrackSegmentStart = false;
    private VRTrack mCurrentTrack = null;
    private boolean mIsInPoint = false;
    private boolean mIsInTrackPoint = false;
    private VRUserMarkerPoint mCurrentPoint = null;
    private VRTrackPoint mCurrentTrackPoint = null;
    /**
     * Scratch elevation shared by waypoints and track points, reset to NaN whenever a new point
     * opens.
     */
    private double mCurrentElevation = Double.NaN;
    private VRDoublePoint mCurrentLatLon = null;
    /**
     * Next POI id to hand out; each waypoint, waypoint-style or route point takes it, and then it
     * is decremented.
     */
    private int mCurrentPoiId = -1;

    /**
     * Example: starting at 100 gives ids 100, 99 and 98 to three points in document order, route
     * points included.
     */
    public VRGPXHandler(Vector<VRBaseObject> objList, int currentPoiId) {
        this.mObjList = objList;
        this.mCurrentPoiId = currentPoiId;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Stays null when no convertor is available, and that null is what gets passed to
        // convertLatLongToEN.
        CoordSystem coordSystem = null;
        // Keep the enclosing element's text so it can be restored when this element ends
        if (this.mCurrentElementBuffer != null) {
            this.mElementBufferStack.push(this.mCurrentElementBuffer);
        }
        // Every element, including ignored ones, gets a fresh buffer, so endElement always has a
        // non-null buffer to read.
        this.mCurrentElementBuffer = new StringBuffer();
        if (!localName.equalsIgnoreCase("gpx")) {
            if (localName.equalsIgnoreCase("extensions")) {
                if (this.mIsInPoint || this.mIsInTrackPoint) {
                }
            } else if (!localName.equalsIgnoreCase(TAG_COLOR) && !localName.equalsIgnoreCase(TAG_DESC) && !localName.equalsIgnoreCase(TAG_URL) && !localName.equalsIgnoreCase(TAG_CMT) && !localName.equalsIgnoreCase(TAG_GROUNDSPEAK_DESC) && !localName.equalsIgnoreCase("time") && !localName.equalsIgnoreCase(TAG_GPX_STYLE_COLOR) && !localName.equalsIgnoreCase(TAG_OPACITY) && !localName.equalsIgnoreCase(TAG_GPX_STYLE_OPACITY) && !localName.equalsIgnoreCase(TAG_WIDTH) && !localName.equalsIgnoreCase(TAG_GPX_STYLE_WIDTH) && !localName.equalsIgnoreCase(TAG_VIEWRANGER_LINE_STYLE) && !localName.equalsIgnoreCase(TAG_VIEWRANGER_SHOW_ARROWS) && !localName.equalsIgnoreCase(TAG_GPX_SHOW_ARROWS) && !localName.equalsIgnoreCase(TAG_TYPE) && !localName.equalsIgnoreCase(TAG_LINE) && !localName.equalsIgnoreCase(TAG_SYM) && !localName.equalsIgnoreCase(TAG_GPX_STYLE_LINE) && !localName.equalsIgnoreCase("link")) {
                // Names in the long exclusion list above only get a buffer here; their text is
                // applied in endElement.
                if (localName.equalsIgnoreCase(TAG_LOC)) {
                    this.mIsLoc = true;
                } else if (localName.equalsIgnoreCase("trk")) {
                    this.mIsInTrack = true;
                    this.mCurrentTrack = new VRTrack();
                    this.mCurrentTrack.initializeWithEmptyList();
                    // Tracks, routes and points all use the same coordinate type code 17 for their
                    // grid positions.
                    this.mCurrentTrack.setGridPositionCoordType((short) 17);
                } else if (localName.equalsIgnoreCase(TAG_RTE)) {
                    this.mIsInRoute = true;
                    this.mCurrentRoute = new VRRoute();
                    this.mCurrentRoute.setPointDataLoaded();
                    this.mCurrentRoute.setGridPositionCoordType((short) 17);
                } else if (localName.equalsIgnoreCase("trkpt")) {
                    this.mIsInTrackPoint = true;
                    this.mCurrentTrackPoint = new VRTrackPoint();
                    // The previous point's position and elevation must not carry over into this
                    // one.
                    this.mCurrentLatLon = null;
                    this.mCurrentElevation = Double.NaN;
                    String latText = attributes.getValue(ATT_LAT);
                    String lonText = attributes.getValue(ATT_LON);
                    // Both attributes are required; if either is missing, the point keeps no
                    // position and is still appended when trkpt closes.
                    if (!(latText == null || lonText == null)) {
                        try {
                            // The convertor is fetched again for each point instead of being
                            // cached on the handler.
                            CoordConvertor convertor = VRCoordConvertor.getConvertor();
                            if (convertor != null) {
                                coordSystem = convertor.getCoordSystem((short) 17);
                            }
                            this.mCurrentLatLon = new VRDoublePoint(Double.parseDouble(latText), Double.parseDouble(lonText));
                            VRDoublePoint en = VRUnits.convertLatLongToEN(this.mCurrentLatLon.x, this.mCurrentLatLon.y, coordSystem);
                            // The int cast truncates toward zero, so for example an easting of
                            // 451234.9 is stored as 451234.
                            int east = (int) en.x;
                            int north = (int) en.y;
                            VRTrackPoint trackPoint = this.mCurrentTrackPoint;
                            VRDoublePoint latLon = this.mCurrentLatLon;
                            trackPoint.set(east, north, latLon.x, latLon.y, 0L, Double.NaN);
                        } catch (NumberFormatException e) {
                            VRDebug.logWarning(9, "Error parsing User Point location: " + e.toString());
                        }
                    }
                } else if (localName.equalsIgnoreCase("wpt") || localName.equalsIgnoreCase("waypoint") || localName.equalsIgnoreCase(TAG_RTEPT)) {
                    // wpt, waypoint and rtept share one point object, and the kind of closing tag
                    // decides where the point ends up.
                    this.mIsInPoint = true;
                    this.mCurrentPoint = new VRUserMarkerPoint();
                    this.mCurrentPoint.setDescription(null);
                    this.mCurrentLatLon = null;
                    this.mCurrentElevation = Double.NaN;
                    // In loc files the position comes from a coord child instead of lat/lon
                    // attributes, and the point gets the geocache icon.
                    if (this.mIsLoc) {
                        this.mCurrentPoint.setIconName(VRStringTable.loadResourceString(R.string.icon_geocache));
                    } else {
                        String latText = attributes.getValue(ATT_LAT);
                        String lonText = attributes.getValue(ATT_LON);
                        if (!(latText == null || lonText == null)) {
                            try {
                                CoordConvertor convertor = VRCoordConvertor.getConvertor();
                                if (convertor != null) {
                                    coordSystem = convertor.getCoordSystem((short) 17);
                                }
                                this.mCurrentLatLon = new VRDoublePoint(Double.parseDouble(latText), Double.parseDouble(lonText));
                                VRDoublePoint en = VRUnits.convertLatLongToEN(this.mCurrentLatLon.x, this.mCurrentLatLon.y, coordSystem);
                                int east = (int) en.x;
                                int north = (int) en.y;
                                // The bounds form a zero-size rectangle at the point, and the
                                // original position is given the same corner coordinates.
                                this.mCurrentPoint.setBounds(new VRRectangle(east, north, east, north));
                                this.mCurrentPoint.setGridPositionCoordType((short) 17);
                                this.mCurrentPoint.setPositionOriginalCountry((short) 17);
                                this.mCurrentPoint.getPositionOriginal().setRect(east, north, east, north);
                            } catch (NumberFormatException e) {
                                VRDebug.logWarning(9, "Error parsing User Point location: " + e.toString());
                            }
                        }
                    }
                    this.mCurrentPoint.setPOIID(this.mCurrentPoiId);
                    this.mCurrentPoiId--;
                } else if (localName.equalsIgnoreCase("name")) {
                    // In loc files, the id attribute of name is added to the point's description;
                    // the name text itself is set at close.
                    if (this.mIsInPoint && this.mIsLoc) {
                        String id = attributes.getValue(ATT_ID);
                        if (id != null) {
                            this.mCurrentPoint.addDescription(id);
                        }
                    }
                } else if (localName.equalsIgnoreCase(TAG_COORD)) {
                    // The coord position is computed even outside a point, but it is applied only
                    // to a point that is open.
                    VRDoublePoint en = null;
                    String latText = attributes.getValue(ATT_LAT);
                    String lonText = attributes.getValue(ATT_LON);
                    CoordConvertor convertor = VRCoordConvertor.getConvertor();
                    if (convertor != null) {
                        coordSystem = convertor.getCoordSystem((short) 17);
                    }
                    if (!(latText == null || lonText == null)) {
                        try {
                            this.mCurrentLatLon = new VRDoublePoint(Double.parseDouble(latText), Double.parseDouble(lonText));
                            en = VRUnits.convertLatLongToEN(this.mCurrentLatLon.x, this.mCurrentLatLon.y, coordSystem);
                        } catch (NumberFormatException e) {
                            VRDebug.logWarning(9, "Error parsing User Point location: " + e.toString());
                        }
                    }
                    if (en != null && this.mIsInPoint) {
                        int east = (int) en.x;
                        int north = (int) en.y;
                        this.mCurrentPoint.setBounds(new VRRectangle(east, north, east, north));
                        this.mCurrentPoint.setGridPositionCoordType((short) 17);
                        this.mCurrentPoint.setPositionOriginalCountry((short) 17);
                        this.mCurrentPoint.getPositionOriginal().setRect(east, north, east, north);
                    }
                } else if (localName.equalsIgnoreCase(TAG_TRKSEG)) {
                    // Marks the next track point added as the start of a segment.
                    this.mAtTrackSegmentStart = true;
                }
            }
        }
    }

    /**
     * SAX may deliver one element's text across several calls, so each chunk is appended and not
     * assigned.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A buffer can be null here if text arrives after the root element has closed.
        if (this.mCurrentElementBuffer == null) {
            this.mCurrentElementBuffer = new StringBuffer();
        }
        try {
            this.mCurrentElementBuffer.append(String.valueOf(ch, start, length));
        } catch (OutOfMemoryError e) {
            throw new SAXException(e.toString());
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Holds only this element's direct text, because nested elements collected theirs
        // separately.
        String text = this.mCurrentElementBuffer.toString();
        // The branches are checked in priority order: point, then track point, then track, then
        // route. Elements inside an rtept therefore go to the point and not to the enclosing
        // route.
        if (this.mIsInPoint) {
            if (uri.toLowerCase().contains(DOMAIN_GROUNDSPEAK)) {
                if (localName.equalsIgnoreCase(TAG_GROUNDSPEAK_NAME)) {
                    // A groundspeak name is joined to an earlier name, so "GC1ABC" followed by
                    // "Old Mill" becomes "GC1ABC-Old Mill".
                    if (this.mCurrentPoint.getName() != null) {
                        VRUserMarkerPoint point = this.mCurrentPoint;
                        point.setName(point.getName() + "-" + text);
                    } else {
                        this.mCurrentPoint.setName(text);
                    }
                } else if (localName.equalsIgnoreCase(TAG_GROUNDSPEAK_DESC)) {
                    this.mCurrentPoint.addDescription(text + "\n");
                }
            } else if (localName.equalsIgnoreCase("time")) {
                try {
                    this.mCurrentPoint.setCreateTime(VRGPXConvertor.parseGPXTime(text));
                } catch (ParseException e) {
                    VRDebug.logWarning(9, "Error parsing date for point: " + text + " - " + e.toString());
                }
            } else if (localName.equalsIgnoreCase("ele")) {
                try {
                    this.mCurrentElevation = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    VRDebug.logWarning(9, "Invalid elevation in GPX import: " + text + " - " + e.toString());
                }
            } else if (localName.equalsIgnoreCase("name")) {
                this.mCurrentPoint.setName(text);
            } else if (localName.equalsIgnoreCase(TAG_DESC)) {
                this.mCurrentPoint.addDescription(text.trim());
            } else if (localName.equalsIgnoreCase(TAG_URL)) {
                // The URL text is wrapped as link markup; the text U becomes "<link U>U</link>"
                // with a newline after it.
                StringBuilder sb = new StringBuilder();
                sb.append("<link ");
                sb.append(text);
                sb.append(">");
                sb.append(text);
                sb.append("</link>\n");
                this.mCurrentPoint.addDescription(sb.toString());
            } else if (localName.equalsIgnoreCase(TAG_CMT)) {
                this.mCurrentPoint.addDescription(text.trim());
            } else if (localName.equalsIgnoreCase(TAG_SYM)) {
                this.mCurrentPoint.setIconName(VRIcons.resolveSyncRouteIconReference(text));
            } else if (!localName.equalsIgnoreCase("link") && localName.equalsIgnoreCase("Proximity")) {
                try {
                    this.mCurrentPoint.setArrivalAlarmDistance(Integer.parseInt(text));
                } catch (NumberFormatException e) {
                    VRDebug.logWarning(9, "Invalid proximity value: " + text + " : " + e.toString());
                }
            } else if (localName.equalsIgnoreCase("wpt") || localName.equalsIgnoreCase("waypoint")) {
                if (this.mObjList != null) {
                    this.mObjList.add(this.mCurrentPoint);
                }
                this.mCurrentPoint = null;
                this.mIsInPoint = false;
            } else if (localName.equalsIgnoreCase(TAG_RTEPT)) {
                // An equal point already in the route is reused, otherwise this point is added. An
                // rtept outside any rte is dropped.
                if (this.mIsInRoute) {
                    VRUserMarkerPoint matchingPoint = this.mCurrentRoute.findMatchingPoint(this.mCurrentPoint);
                    if (matchingPoint != null) {
                        this.mCurrentRoute.addRoutePoint(matchingPoint);
                    } else {
                        this.mCurrentRoute.addExistingPoint(this.mCurrentPoint);
                    }
                }
                this.mIsInPoint = false;
            } else {
                localName.equalsIgnoreCase("extensions");
            }
        } else if (this.mIsInTrackPoint) {
            if (localName.equalsIgnoreCase("trkpt")) {
                // A trkpt outside any trk is discarded once the flag is cleared.
                if (this.mIsInTrack) {
                    VRTrackPoint trackPoint = this.mCurrentTrackPoint;
                    trackPoint.setHasPosition();
                    trackPoint.setAsPositionPoint();
                    // The altitude comes from the most recent ele inside this trkpt, or NaN if
                    // there was none.
                    trackPoint.setAltitude(this.mCurrentElevation);
                    this.mCurrentTrack.addPoint(trackPoint);
                    if (this.mAtTrackSegmentStart) {
                        // The point just added is the last one in the track, at index getCount() -
                        // 1.
                        VRTrackPoint point = this.mCurrentTrack.getPoint(this.mCurrentTrack.getCount() - 1);
                        if (point != null) {
                            point.setIsSegmentStart();
                        }
                        this.mAtTrackSegmentStart = false;
                    }
                }
                this.mIsInTrackPoint = false;
            } else if (localName.equalsIgnoreCase("ele")) {
                try {
                    this.mCurrentElevation = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    VRDebug.logWarning(9, "Invalid elevation in GPX import: " + text + " - " + e.toString());
                }
            } else if (localName.equalsIgnoreCase("time")) {
                try {
                    this.mCurrentTrackPoint.setTimestamp(VRGPXConvertor.parseGPXTime(text));
                } catch (ParseException e) {
                    VRDebug.logWarning(9, "Error parsing date for point: " + text + " - " + e.toString());
                }
            } else if (localName.equalsIgnoreCase("extensions")) {
                localName.equals("hr");
            } else if (localName.equals("hr")) {
                VRSensorHRValue hrValue = new VRSensorHRValue();
                try {
                    hrValue.setValue(Double.parseDouble(text));
                    if (this.mCurrentTrackPoint != null) {
                        this.mCurrentTrackPoint.addSensorValue(hrValue);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        } else if (this.mIsInTrack) {
            if (localName.equalsIgnoreCase("trk")) {
                // When the file gives no colour, the track takes the user's default track colour.
                this.mCurrentTrack.setPointsNeedResave();
                if (this.mCurrentTrack.getColour() == null) {
                    this.mCurrentTrack.setColor(UserSettings.getInstance().getTrackColour());
                }
                if (this.mObjList != null) {
                    this.mObjList.add(this.mCurrentTrack);
                }
                this.mCurrentTrack = null;
                this.mIsInTrack = false;
            } else if (localName.equalsIgnoreCase("name")) {
                this.mCurrentTrack.setName(text);
            } else if (localName.equalsIgnoreCase(TAG_COLOR) || localName.equalsIgnoreCase(TAG_GPX_STYLE_COLOR)) {
                try {
                    // The colour is read as hexadecimal and forced opaque, so "FF0000" gives
                    // 16711680 with alpha set to 255.
                    VRColor color = new VRColor(Integer.parseInt(text, 16));
                    color.setAlpha(255);
                    this.mCurrentTrack.setColor(color);
                } catch (NumberFormatException e) {
                    VRDebug.logWarning(9, "Invalid color while parsing GPX track: " + text + " - " + e.toString());
                }
            }
        } else if (this.mIsInRoute) {
            // Elements whose namespace URI contains viewranger stop at this check, so Proximity is
            // the only one of them that has an effect.
            if (uri.toLowerCase().contains(DOMAIN_VIEWRANGER)) {
                if (localName.equalsIgnoreCase(TAG_VIEWRANGER_PROXIMITY)) {
                    try {
                        int proximity = Integer.parseInt(text);
                        // Negative distances are ignored and the route keeps its previous value.
                        if (proximity >= 0) {
                            this.mCurrentRoute.setArrivalAlarmDistance(proximity);
                        }
                    } catch (NumberFormatException e) {
                        VRDebug.logWarning(9, "Invalid proximity alarm time in GPX route import: " + text + " - " + e.toString());
                    }
                }
            } else if (localName.equalsIgnoreCase(TAG_RTE)) {
                // Completes the route, marks its points to be saved again and applies the default
                // route colour if none was given.
                this.mCurrentRoute.setPointDataLoaded();
                this.mCurrentRoute.setPointsNeedResave();
                if (this.mCurrentRoute.getColor() == null) {
                    this.mCurrentRoute.setColor(UserSettings.getInstance().getRouteColor());
                }
                if (this.mObjList != null) {
                    this.mObjList.add(this.mCurrentRoute);
                }
                this.mIsInRoute = false;
                this.mCurrentRoute = null;
            } else if (localName.equalsIgnoreCase("name")) {
                this.mCurrentRoute.setName(text);
            } else if (localName.equalsIgnoreCase(TAG_DESC)) {
                // The text is appended unless the route's description already equals it, so an
                // identical desc is not added twice.
                if (this.mCurrentRoute.getDescription() == null || !this.mCurrentRoute.getDescription().equals(text)) {
                    this.mCurrentRoute.addDescription(text + "\n");
                }
            } else if (localName.equalsIgnoreCase(TAG_URL)) {
                // Both url and cmt text are added to the description as their own lines, with no
                // check for duplicates.
                this.mCurrentRoute.addDescription(text + "\n");
            } else if (localName.equalsIgnoreCase(TAG_CMT)) {
                this.mCurrentRoute.addDescription(text + "\n");
            } else if (localName.equalsIgnoreCase("link")) {
                this.mCurrentRoute.setLink(text);
            } else if (localName.equalsIgnoreCase(TAG_SYM)) {
                this.mCurrentRoute.setIconName(VRIcons.resolveSyncRouteIconReference(text));
            } else if (localName.equalsIgnoreCase("Proximity")) {
                try {
                    int proximity = Integer.parseInt(text);
                    if (proximity >= 0) {
                        this.mCurrentRoute.setArrivalAlarmDistance(proximity);
                    }
                } catch (NumberFormatException e) {
                    VRDebug.logWarning(9, "Invalid proximity alarm time in GPX route import: " + text + " - " + e.toString());
                }
            } else if (localName.equalsIgnoreCase(TAG_COLOR) || localName.equalsIgnoreCase(TAG_GPX_STYLE_COLOR)) {
                try {
                    VRColor color = new VRColor(Integer.parseInt(text, 16));
                    color.setAlpha(255);
                    this.mCurrentRoute.setColor(color);
                } catch (NumberFormatException e) {
                    VRDebug.logWarning(9, "Invalid color while parsing GPX route: " + text + " - " + e.toString());
                }
            } else if (localName.equalsIgnoreCase(TAG_OPACITY) || localName.equalsIgnoreCase(TAG_GPX_STYLE_OPACITY)) {
                try {
                    // Opacity is a hexadecimal signed byte, so "7F" gives 127, while "80" is out
                    // of range and gets logged.
                    byte opacity = Byte.parseByte(text, 16);
                    this.mCurrentRoute.setUseOwnOpacity(true);
                    this.mCurrentRoute.setOpacity(opacity);
                } catch (NumberFormatException e) {
                    VRDebug.logWarning(9, "Invalid opacity while parsing GPX route: " + text + " - " + e.toString());
                }
            } else if (localName.equalsIgnoreCase(TAG_WIDTH) || localName.equalsIgnoreCase(TAG_GPX_STYLE_WIDTH)) {
                try {
                    // Width is also hexadecimal, so "A" gives a width of 10.
                    byte width = Byte.parseByte(text, 16);
                    this.mCurrentRoute.setUseOwnLineWidth(true);
                    this.mCurrentRoute.setLineWidth(width);
                } catch (NumberFormatException e) {
                    VRDebug.logWarning(9, "Invalid width while parsing GPX route: " + text + " - " + e.toString());
                }
            } else if (localName.equalsIgnoreCase(TAG_VIEWRANGER_LINE_STYLE) || localName.equalsIgnoreCase(TAG_GPX_STYLE_LINE)) {
                // Mapping to the two flags: dotted is (true, false), solid is (false, false),
                // dotdash is (true, true) and dashed is (false, true).
                if (text.equalsIgnoreCase(VALUE_DOTTED)) {
                    this.mCurrentRoute.setLineStyle(true, false);
                } else if (text.equalsIgnoreCase(VALUE_SOLID)) {
                    this.mCurrentRoute.setLineStyle(false, false);
                } else if (text.equalsIgnoreCase(VALUE_DOTDASH)) {
                    this.mCurrentRoute.setLineStyle(true, true);
                } else if (text.equalsIgnoreCase(VALUE_DASHED)) {
                    this.mCurrentRoute.setLineStyle(false, true);
                }
                // The own-style flag is set even for unknown text, which leaves the previous flags
                // in effect.
                this.mCurrentRoute.setUseOwnLineStyle(true);
            } else if (localName.equalsIgnoreCase(TAG_VIEWRANGER_SHOW_ARROWS) || localName.equalsIgnoreCase(TAG_GPX_SHOW_ARROWS)) {
                // Arrows are hidden only when the text is "false" in any letter case; any other
                // value shows them.
                this.mCurrentRoute.setHideArrows(text.equalsIgnoreCase(VALUE_FALSE));
            }
        }
        // Restore the enclosing element's text buffer
        if (!this.mElementBufferStack.empty()) {
            // Restoring the parent's buffer lets any text after this child keep adding to the
            // parent's content.
            this.mCurrentElementBuffer = this.mElementBufferStack.pop();
        } else {
            this.mCurrentElementBuffer = null;
        }
    }
}
