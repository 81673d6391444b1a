/*
 * Turns a map object into an HTML page for display. buildDisplayDocument picks a table template
 * from the object's type value and fills its %TOKEN% placeholders through findAndReplaceTags. It
 * parses the description's custom tag markup into VRTagField entries with addTagField, findTag and
 * findEndTag, and renders those entries as HTML with appendHTMLForTagFieldList. The parts are
 * assembled in a fixed order (header, table, description, footer), and findAndReplaceImages then
 * rewrites every img source in the finished string. No mutable state is shared; the static strings
 * are only the token names the templates use.
 */
package com.normetia.viewranger.overlay;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRAppFolder;
import com.normetia.viewranger.VRAppFolderManager;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.android.overlay.VRAndroidIcons;
import com.normetia.viewranger.android.sensors.controls.VRSensorHRValue;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Every member is static, and the class holds no instance state.
 */
public class VRObjectDetailUtils {
	/**
	 * Token names that findAndReplaceTags compares with each '%'-delimited piece of a template; a
	 * template must use these string values, not the field names.
	 */
	private static String NAME_LABEL = "NAME_LABEL";
	private static String NAME = "NAME";
	private static String ROUTE_LABEL = "ROUTE_LABEL";
	private static String ROUTE = "ROUTE";
	private static String IMAGES_LABEL = "IMAGES_LABEL";
	private static String IMAGES_COUNT = "IMAGES_COUNT";
	private static String NOTES_LABEL = "NOTES_LABEL";
	private static String NOTES_COUNT = "NOTES_COUNT";
	private static String CATEGORY_LABEL = "CATEGORY_LABEL";
	private static String CATEGORY = "CATEGORY";
	private static String POSITION_LABEL = "POSITION_LABEL";
	private static String POSITION = "POSITION";
	private static String SPEED_LABEL = "SPEED_LABEL";
	private static String SPEED = "SPEED";
	private static String ALTITUDE_LABEL = "ALTITUDE_LABEL";
	private static String ALTITUDE = "ALTITUDE";
	private static String HEAD_DEGREES_LABEL = "HEAD_DEGREES_LABEL";
	private static String HEAD_DEGREES = "HEAD_DEGREES";
	private static String LENGTH_LABEL = "LENGTH_LABEL";
	private static String LENGTH = "LENGTH";
	private static String START_DATE_LABEL = "START_DATE_LABEL";
	private static String START_DATE = "START_DATE";
	private static String END_DATE_LABEL = "END_DATE_LABEL";
	private static String END_DATE = "END_DATE";
	private static String DURATION_LABEL = "DURATION_LABEL";
	private static String DURATION = "DURATION";	
	private static String MAX_SPEED_LABEL = "MAX_SPEED_LABEL";
	private static String MAX_SPEED = "MAX_SPEED";
	private static String AVG_SPEED_LABEL = "AVG_SPEED_LABEL";
	private static String AVG_SPEED = "AVG_SPEED";
	private static String AVERAGE_HEIGHT_LABEL = "AVERAGE_HEIGHT_LABEL";
	private static String AVERAGE_HEIGHT = "AVERAGE_HEIGHT";
	private static String REAL_LENGTH_LABEL = "REAL_LENGTH_LABEL";
	private static String REAL_LENGTH = "REAL_LENGTH";
	private static String HEIGHT_GAIN_LABEL = "HEIGHT_GAIN_LABEL";
	private static String HEIGHT_GAIN = "HEIGHT_GAIN";
	private static String HEIGHT_LOSS_LABEL = "HEIGHT_LOSS_LABEL";
	private static String HEIGHT_LOSS = "HEIGHT_LOSS";
	private static String MAX_HEIGHT_LABEL = "MAX_HEIGHT_LABEL";
	private static String MAX_HEIGHT = "MAX_HEIGHT";
	private static String MIN_HEIGHT_LABEL = "MIN_HEIGHT_LABEL";
	private static String MIN_HEIGHT = "MIN_HEIGHT";
	private static String NUMBER_POINTS_LABEL = "NUMBER_POINTS_LABEL";
	private static String NUMBER_POINTS = "NUMBER_POINTS";
	private static String GPS_DISTANCE_LABEL = "GPS_DISTANCE_LABEL";
	private static String GPS_DISTANCE = "GPS_DISTANCE";
	/**
	 * The value differs from the field name: templates must write MAP_CENTRE_DISTANCE, not
	 * MAP_DISTANCE.
	 */
	private static String MAP_DISTANCE_LABEL = "MAP_CENTRE_DISTANCE_LABEL";
	private static String MAP_DISTANCE = "MAP_CENTRE_DISTANCE";
	private static String CREATED_LABEL = "CREATED_LABEL";
	private static String CREATED = "CREATED";
	/**
	 * This token is recognised, but findAndReplaceTags outputs nothing for it, so it only removes
	 * the placeholder.
	 */
	private static String EDIT_STATE = "EDIT_STATE";
	private static String VISIBLE_STATE = "VISIBLE_STATE";
	private static String COST_LABEL = "COST_LABEL";
	private static String COST = "COST";
	/**
	 * The value differs from the field name: templates must write LAST_UPDATE_TIME.
	 */
	private static String UPDATE_TIME_LABEL = "LAST_UPDATE_TIME_LABEL";
	private static String UPDATE_TIME = "LAST_UPDATE_TIME";
	private static String DISTANCE_FROM_ROUTE_START_LABEL = "DISTANCE_FROM_ROUTE_START_LABEL";
	private static String DISTANCE_FROM_ROUTE_START = "DISTANCE_FROM_ROUTE_START";
	private static String DISTANCE_FROM_ROUTE_END_LABEL = "DISTANCE_FROM_ROUTE_END_LABEL";
	private static String DISTANCE_FROM_ROUTE_END = "DISTANCE_FROM_ROUTE_END";
	private static String DISTANCE_ALONG_ROUTE_TO_POINT_LABEL = "DISTANCE_ALONG_ROUTE_TO_POINT_LABEL";
	private static String DISTANCE_ALONG_ROUTE_TO_POINT = "DISTANCE_ALONG_ROUTE_TO_POINT";
	private static String DISTANCE_ALONG_ROUTE_TO_START_LABEL = "DISTANCE_ALONG_ROUTE_TO_START_LABEL";
	private static String DISTANCE_ALONG_ROUTE_TO_START = "DISTANCE_ALONG_ROUTE_TO_START";
	private static String DISTANCE_ALONG_ROUTE_TO_END_LABEL = "DISTANCE_ALONG_ROUTE_TO_END_LABEL";
	private static String DISTANCE_ALONG_ROUTE_TO_END = "DISTANCE_ALONG_ROUTE_TO_END";

	/**
	 * Heart-rate tokens; their values are read from the object cast to VRTrack.
	 */
	private static String AVG_HR_LABEL = "AVG_HR_LABEL";
	private static String MIN_HR_LABEL = "MIN_HR_LABEL";
	private static String MAX_HR_LABEL = "MAX_HR_LABEL";

	private static String AVG_HR = "AVG_HR";
	private static String MIN_HR = "MIN_HR";
	private static String MAX_HR = "MAX_HR";

	/**
	 * Only the static methods are used; the constructor does nothing.
	 */
	public VRObjectDetailUtils() {		
	}

	/**
	 * Parses the description with flags 3, which include bit 2 (custom tags allowed) so the markup
	 * is interpreted, then renders the fields into webContent. A null description appends nothing.
	 * An empty one still appends an empty paragraph, because addTagField adds no fields but the
	 * list passed on is not null.
	 */
	public static void appendHTMLForVRDescription(String description, StringBuilder webContent) {
		if (description != null) {
			// A fresh list per call, so fields from earlier descriptions never leak into this one.
			Vector<VRTagField> tagFieldList = new Vector<VRTagField>();
			VRObjectDetailUtils.addTagField(description, 3, tagFieldList);
			appendHTMLForTagFieldList(tagFieldList, webContent);
		}
	}

	/**
	 * Opens the document: the script that defines resizeImage (used by the img onload handlers
	 * written later), a style block, a viewport that disables zoom, and a body whose colours
	 * depend on dark. It leaves a <p> open that appendHTMLFooter closes, so the two must always be
	 * used as a pair.
	 */
	public static void appendHTMLHeader(StringBuilder webContent, int maxWidth, boolean dark, int marginTop) {		
		webContent.append("<html>");
		webContent.append("<head>");
		loadHTMLScriptFunctions(webContent, maxWidth - 16);
		webContent.append("<style type=\"text/css\">");
		webContent.append("td.long { white-space:nowrap }");
		webContent.append("table { margin-left:auto; margin-right:auto; }");	
		webContent.append("</style>");
		webContent.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />");
		webContent.append("</head>");

		// Dark mode uses a black background with light grey text; otherwise the background is
		// white with black text. marginTop becomes the body's top margin.
		if (dark)
			webContent.append("<body bgcolor=\"#000000\"text=\"#D9D9D9\"marginwidth=\"8\" marginheight=\"8\" leftmargin=\"8\" topmargin=\"" + String.valueOf(marginTop) + "\"><p>");
		else
			webContent.append("<body bgcolor=\"#FFFFFF\" text=\"#000000\"marginwidth=\"8\" marginheight=\"8\" leftmargin=\"8\" topmargin=\"" + String.valueOf(marginTop) + "\"><p>");
	}


	/**
	 * Closes the <p>, body and html opened by appendHTMLHeader.
	 */
	public static void appendHTMLFooter(StringBuilder webContent) {
		webContent.append("</p></body>");
		webContent.append("</html>");
	}	

	/**
	 * Renders the fields in list order inside one outer paragraph. Each field may open a paragraph
	 * before it and break the paragraph after it. Returns the whole builder as a string, including
	 * anything appended before this call; for a null list it returns null and appends nothing.
	 */
	private static String appendHTMLForTagFieldList(Vector<VRTagField> tagFieldList, StringBuilder webContent) {
		if (tagFieldList == null)
			return null;

		webContent.append("<p>");
		for (int i = 0; i < tagFieldList.size(); i++) {
			VRTagField field = tagFieldList.elementAt(i);
			if (field.lineFeedBefore())
				webContent.append("<p>");

			// An image field writes an img tag whose src is the field's link when there is one,
			// otherwise its text.
			if (field.isImage()) {
				boolean isIcon = false;
				String name = field.getText();
				
				// Names known to VRIcons, by id or by file, are treated as icons; these stay
				// inline instead of being centred as a block.
				if (VRIcons.getIconIdForName(name) >= 0 || VRIcons.getIconFileForName(name) != null)
					isIcon = true;

				webContent.append("<img vspace='1' onload='resizeImage(this)' src='");
				String imageUrl;
				if (field.getLink() == null) {
					imageUrl = field.getText();
				} else {
					imageUrl = field.getLink();
				}
                
                File[] files = VRAppFolderManager.findFiles(imageUrl, true, false, VRAppFolder.subpathsToExcludeForMediaFileSearching());
                if (files != null && files.length > 0) {
                    webContent.append(TextUtils.htmlEncode("file://" + files[0].getAbsolutePath()));
                } else {
				    webContent.append(TextUtils.htmlEncode(imageUrl));
                }
                
				webContent.append("'");
				if (!isIcon) {
					webContent.append(" style='display:block; margin-left:auto; margin-right:auto'");
				}
				webContent.append("/>");
			} else {
				// Ruler fields produce a horizontal rule and no text.
				if (field.isRuler()) {
					// horizontal rule
					webContent.append("<hr>");
				} else {
					// Anchor fields have no visible output here.
					if (field.isAnchor()) {
						// do nothing
					} else {
						// Link, location and sound fields only become hyperlinks when a link was
						// taken from their opening tag; without one they fall through to the plain
						// formatted-text path below.
						if ((field.isLink() || field.isLocation() || field.isSound()) && field.getLink() != null) {
							if (field.isLink()) {
								webContent.append("<a href=\"" + TextUtils.htmlEncode(field.getLink()) + "\">" +  processFieldTextForHTML(field.getText()) + "</a>");
							} else {
								if (field.isLocation()) {
									// The location link holds two whitespace-separated values. If
									// both contain a '.', they are read as latitude and longitude;
									// otherwise they are integer easting and northing. For
									// example, "412345 287654" links directly to those values.
									StringTokenizer st = new StringTokenizer(field.getLink());
									try {
										String first = st.nextToken();
										String second = st.nextToken();
										int easting, northing;
										String decimalChar = ".";
										
										if (first.contains(decimalChar) && second.contains(decimalChar)) {
  										 //Treat as lat long
  										 double lat = 999.0, lon = 999.0;
  										 boolean ok = false;
  										 try {
  										  lat = Double.parseDouble(first);
  										  lon = Double.parseDouble(second);
  										  ok = true;
  										 } catch(NumberFormatException e) {
  										 }
  										 
  										 // Only coordinates strictly inside ±90 latitude and ±180
  										 // longitude are converted to easting/northing. For
  										 // example, "51.5 -0.12" is converted, while "200.5 10.0"
  										 // fails the check and is truncated to easting 200,
  										 // northing 10.
  										 if (ok && lon > -180.0 && lon < 180.0 && lat > -90.0 && lat < 90.0) {
  										  VRDoublePoint en = VRUnits.convertLatLongToEN(lat, lon);
  										  easting = (int)en.x;
  										  northing = (int)en.y;
  										 } else {
  										  easting = (int)lat;
  										  northing = (int)lon;
  										 }
  										} else {
  										 easting = Integer.parseInt(first);
  										 northing = Integer.parseInt(second);
  										}
																			
										webContent.append("<a href=\"loc://map?easting=" + easting + "&northing=" + northing + "\">" +  processFieldTextForHTML(field.getText()) + "</a>");
									} catch (NoSuchElementException ex) {
										webContent.append("" + processFieldTextForHTML(field.getText()));
									} catch (NumberFormatException ex2) {
										webContent.append("" + processFieldTextForHTML(field.getText()));
									}
								} else {
									if (field.isSound()) {
										webContent.append("<a href=\"" + TextUtils.htmlEncode(field.getLink()) + "\">" +  processFieldTextForHTML(field.getText()) + "</a>");
									}
								}
							}
						} else {
							// Plain text is wrapped in the opening and closing formatting tags for
							// its flag bits.
							beginHTMLFormatting(field, webContent);
							webContent.append(processFieldTextForHTML(field.getText()));
							endHTMLFormatting(field, webContent);
						}
					}
				}
			}

			// A line feed after the field closes the current paragraph and starts a new one.
			if (field.lineFeedAfter()) {
				webContent.append("</p><p>");
			}
		}

		webContent.append("</p>");

		return webContent.toString();
	}

	

	/**
	 * The text is encoded before newlines are replaced, so the inserted <br /> tags are not
	 * escaped themselves. Null gives an empty string.
	 */
	private static String processFieldTextForHTML(String text) {
		if (text == null)
			return "";
		return TextUtils.htmlEncode(text).replace("\n", "<br />");
	}

	/**
	 * Maps the flag bits that findTag assigns to HTML tags. 0x10 (from <b>) gives bold, 0x20
	 * (<i>/<it>) italic, 0x40 (<bg>) BIG, 0x1000000–0x4000000 (<h1>–<h3>) headings, and
	 * 0x100/0x200/0x400/0x800 (<rd>/<gr>/<bu>/<yl>) red, green, blue and yellow. Nothing is
	 * written unless needsTextFormat holds.
	 */
	private static void beginHTMLFormatting(VRTagField field, StringBuilder webContent) {		
		if (field.needsTextFormat()) {
			int formatFlags = field.getFormatFlags();

			// text style
    		if ((formatFlags & 0x10) != 0) {
    			webContent.append("<b>");
    		}
    		if ((formatFlags & 0x20) != 0) {
    			webContent.append("<I>");
			}

			if ((formatFlags & 0x40) != 0) {
				webContent.append("<BIG>");
			}

			// size
			if ((formatFlags & 0x1000000) != 0) {
				webContent.append("<H1>");
			}
			if ((formatFlags & 0x2000000) != 0) {
				webContent.append("<H2>");
			}
			if ((formatFlags & 0x4000000) != 0) {
				webContent.append("<H3>");
			}

			// text color
		   	if ((formatFlags & 0x100) != 0) {
		   		webContent.append("<FONT COLOR=\"red\">");
		   	}
		   	if ((formatFlags & 0x200) != 0) {
		   		webContent.append("<FONT COLOR=\"green\">");
		   	}
		   	if ((formatFlags & 0x400) != 0) {
		   		webContent.append("<FONT COLOR=\"blue\">");
		   	}
		   	if ((formatFlags & 0x800) != 0) {
		   		webContent.append("<FONT COLOR=\"yellow\">");
		   	}
  		}
	}

	/**
	 * Closes the tags opened by beginHTMLFormatting for the same flag bits. Any colour bit closes
	 * a single FONT element.
	 */
	private static void endHTMLFormatting(VRTagField field, StringBuilder webContent) {		
		if (field.needsTextFormat()) {
			int formatFlags = field.getFormatFlags();

			// text style
    		if ((formatFlags & 0x10) != 0) {
    			webContent.append("</b>");
    		}
    		if ((formatFlags & 0x20) != 0) {
    			webContent.append("</I>");
			}

			if ((formatFlags & 0x40) != 0) {
				webContent.append("</BIG>");
			}

			// size
			if ((formatFlags & 0x1000000) != 0) {
				webContent.append("</H1>");
			}
			if ((formatFlags & 0x2000000) != 0) {
				webContent.append("</H2>");
			}
			if ((formatFlags & 0x4000000) != 0) {
				webContent.append("</H3>");
			}

			// text color
		   	if ((formatFlags & 0x100) != 0 ||
		   		(formatFlags & 0x200) != 0 ||
		   		(formatFlags & 0x400) != 0 ||
		   		(formatFlags & 0x800) != 0) {
		   		webContent.append("</FONT>");
		   	}
  		}
	}

    
	/**
	 * The injected resizeImage scales an image to 100% width only when it is wider than the body's
	 * client width, so small images keep their own size.
	 */
	private static void loadHTMLScriptFunctions(StringBuilder webContent, int maxWidth) {
		webContent.append("<script type=\"text/javascript\">");		
		webContent.append("function resizeImage(image){");
		webContent.append("if (image.width > document.body.clientWidth) {");
		webContent.append("image.style.width = " + "\"100%\"");
		webContent.append("}}");
		webContent.append(" </script>");
	}

	// Returns {index, type flags, tag length, count (or offset of the link text)} of the next tag
	private static int[] findTag(String text, int start_i) {
		int i;
		int index = -1;
		int countP = 1;
		int type_found = 0;
		int length_found = 0;

		// The loop ends as soon as index is set, so only the first tag in the text is reported.
		for (i = start_i; index < 0 && i < text.length(); i++) {
			// might be the start of a tag
			if (text.charAt(i) == '<') {
				if (i + 2 < text.length()) { // no more than one tag type can
												// start at the same location

					// Want to find <b>, <bg>, <br>, <bu>, <i>, <it> etc

					// First try things 3 chars long (you need the '>')
					if (text.charAt(i + 1) == 'b' && text.charAt(i + 2) == '>') {
						index = i;
						length_found = 3;
						type_found = 16;
					} else if (text.charAt(i + 1) == 'i' && text.charAt(i + 2) == '>') {
						index = i;
						length_found = 3;
						type_found = 32;
					}

				}
				// Four-character tags are only tried when no three-character tag matched at this
				// position.
				if (index < 0 && i + 3 < text
						.length()) { // no more than one tag type can start at
										// the same location

					// Next try things 4 chars long (you need the '>')
					if (text.charAt(i + 1) == 'b' && text.charAt(i + 2) == 'r' && text.charAt(i + 3) == '>') {
						index = i;
						length_found = 4;
						type_found = 4;
					} else if (text.charAt(i + 1) == 'i' && text.charAt(i + 2) == 'm') {
						// Note that images will be treated as optionally having
						// their size included in the tag
						if (text.charAt(i + 3) == '>') {
							index = i;
							length_found = 4;
							type_found = 4096;
						} else if (text.charAt(i + 3) == ' ') {
							int j = i + 4;
							boolean found_end = false;
							int first_digit = -1;
							int mod_flags = 0;
							if (j < text.length()) {
								for (; j < text.length(); j++) {
									switch (text.charAt(j)) {
									case '>':
										found_end = true;
										break;
									case '0':
									case '1':
									case '2':
									case '3':
									case '4':
									case '5':
									case '6':
									case '7':
									case '8':
									case '9':
										if (first_digit < 0)
											first_digit = j;
										break;
									case 'm':
										mod_flags |= 0x10000;
										break;
									case 's':
										mod_flags |= 0x20000;
										break;
									case 'z':
										mod_flags |= 0x8000;
										break;
									case 't':
										mod_flags |= 0x40000;
										break;
									case 'x':
										mod_flags |= 0x80000;
										break;
									default:
										// do nothing
									}
									if (found_end)
										break;
								}
							}
							// The count is parsed from the first digit up to '>'. "<im 3>" gives
							// 3, but "<im 2m>" parses "2m", which fails and leaves the count at 1.
							int count = 1;
							if (found_end && first_digit >= 0 && j > first_digit) {
								String str = text.substring(first_digit, j);
								try {
									count = Integer.parseInt(str);
								} catch (NumberFormatException exc) {
									// do nothing
								}
							}
							// Length covers '<' through '>', and type combines 0x1000 with the
							// modifiers. For example, "<im m 2>" at i=0 gives length 8, type
							// 0x11000 and count 2. Without a closing '>' nothing is recorded, and
							// the scan moves on.
							if (found_end) { // save the info about the image
								index = i;
								length_found = (j - i) + 1;
								type_found = 0x1000 | mod_flags;
								countP = count;
							}
						}

					} else if (text.charAt(i + 1) == 'a' && text.charAt(i + 2) == 'n' && text.charAt(i + 3) == '>') {
						index = i;
						length_found = 4;
						type_found = 2097152;
					} else if (text.charAt(i + 1) == 'i' && text.charAt(i + 2) == 't' && text.charAt(i + 3) == '>') {
						index = i;
						length_found = 4;
						type_found = 32;
					} else if (text.charAt(i + 1) == 'b' && text.charAt(i + 2) == 'g' && text.charAt(i + 3) == '>') {
						index = i;
						length_found = 4;
						type_found = 64;
					} else if (text.charAt(i + 1) == 'b' && text.charAt(i + 2) == 'u' && text.charAt(i + 3) == '>') {
						index = i;
						length_found = 4;
						type_found = 1024;
					} else if (text.charAt(i + 1) == 'r' && text.charAt(i + 2) == 'd' && text.charAt(i + 3) == '>') {
						index = i;
						length_found = 4;
						type_found = 256;
					} else if (text.charAt(i + 1) == 'y' && text.charAt(i + 2) == 'l' && text.charAt(i + 3) == '>') {
						index = i;
						length_found = 4;
						type_found = 2048;
					} else if (text.charAt(i + 1) == 'g' && text.charAt(i + 2) == 'r' && text.charAt(i + 3) == '>') {
						index = i;
						length_found = 4;
						type_found = 512;
					} else if (text.charAt(i + 1) == 'h') {
						if (text.charAt(i + 2) == '1') {
							index = i;
							length_found = 4;
							type_found = 16777216;
						}
						if (text.charAt(i + 2) == '2') {
							index = i;
							length_found = 4;
							type_found = 33554432;
						}
						if (text.charAt(i + 2) == '3') {
							index = i;
							length_found = 4;
							type_found = 67108864;
						}
					} else if (text.charAt(i + 1) == 'p' && text.charAt(i + 2) == 't' && text.charAt(i + 3) == '>') {
						index = i;
						length_found = 4;
						type_found = 268435456;
					}
				}

				// Next try things 7 chars long ('alarm' tag)
				if (index < 0 && i + 7 < text.length()) {
					if (text.charAt(i + 1) == 'a' && text.charAt(i + 2) == 'l' && text.charAt(i + 3) == 'a'
							&& text.charAt(i + 4) == 'r' && text.charAt(i + 5) == 'm' && text.charAt(i + 6) == '>') {
						index = i;
						length_found = 7;
						type_found = Integer.MIN_VALUE;
					}
				}

				// Finally try things with unknown length (linked files, audio
				// etc)
				if (index < 0 && i + 6 < text.length() && text.charAt(i + 1) == 'l' && text.charAt(i + 2) == 'i'
						&& text.charAt(i + 3) == 'n' && text.charAt(i + 4) == 'k' && text.charAt(i + 5) == ' ') {
					int j;
					int first_non_space = 0;
					for (j = 6; i + j < text.length() && index < 0; j++) {
						if (text.charAt(i + j) == '>') {
							index = i;
							length_found = j + 1;
							type_found = 4194304;
							countP = first_non_space;
						} else if (first_non_space == 0 && text.charAt(i + j) != ' ') {
							first_non_space = j;
						}
					}
				} else if (index < 0 && i + 5 < text.length() && text.charAt(i + 1) == 'l' && text.charAt(i + 2) == 'o'
						&& text.charAt(i + 3) == 'c' && text.charAt(i + 4) == ' ') {
					int j;
					int first_non_space = 0;
					for (j = 5; i + j < text.length() && index < 0; j++) {
						if (text.charAt(i + j) == '>') {
							index = i;
							length_found = j + 1;
							type_found = 8388608;
							countP = first_non_space;
						} else if (first_non_space == 0 && text.charAt(i + j) != ' ') {
							first_non_space = j;
						}
					}
				} else if (index < 0 && i + 7 < text.length() && text.charAt(i + 1) == 's' && text.charAt(i + 2) == 'o'
						&& text.charAt(i + 3) == 'u' && text.charAt(i + 4) == 'n' && text.charAt(i + 5) == 'd'
						&& text.charAt(i + 6) == ' ') {
					int j;
					int first_non_space = 0;
					for (j = 7; i + j < text.length() && index < 0; j++) {
						if (text.charAt(i + j) == '>') {
							index = i;
							length_found = j + 1;
							type_found = 536870912;
							countP = first_non_space;
						} else if (first_non_space == 0 && text.charAt(i + j) != ' ') {
							first_non_space = j;
						}
					}
				}
			}
		}

		// The layout is {index, type, length, count}. The count is the image repeat count for
		// <im>, or the link offset for link, loc and sound tags.
		int x[] = { index, type_found, length_found, countP };
		return x;
	}

	/**
	 * Finds the first occurrence of the closing tag for type_found at or after start_i, and
	 * returns {absolute index, length}, or {-1, 0}. Nesting is not tracked: in "<b>a<b>c</b>d</b>"
	 * the first </b> closes the outer tag.
	 */
	private static int[] findEndTag(String text, int start_i, int type_found) {
		int index = -1;
		int length_found = 0;
		String end_tag = null;
		// need to construct the end <xx> tags
		switch (type_found) {
		case 16:
			end_tag = "</b>";
			break;
		case 32:
			end_tag = "</it>"; // will need to see if its </i> if this case is
								// found
			break;
		case 256:
			end_tag = "</rd>";
			break;
		case 512:
			end_tag = "</gr>";
			break;
		case 1024:
			end_tag = "</bu>";
			break;
		case 2048:
			end_tag = "</yl>";
			break;
		case 16777216:
			end_tag = "</h1>";
			break;
		case 33554432:
			end_tag = "</h2>";
			break;
		case 67108864:
			end_tag = "</h3>";
			break;
		case 4:
			end_tag = "</br>";
			break; // this doesn't really make sense where line-end tag is
					// optional
		case 4096:
			end_tag = "</im>";
			break;
		case 2097152:
			end_tag = "</an>";
			break;
		case 4194304:
			end_tag = "</link>";
			break;
		case 8388608:
			end_tag = "</loc>";
			break;
		case 536870912:
			end_tag = "</sound>";
			break;
		case -2147483648:
			end_tag = "</alarm>";
			break;
		case 64:
			end_tag = "</bg>";
			break;
		case 268435456:
			end_tag = "</pt>";
			break;			
		// Image types that carry modifier bits, such as 0x11000, do not match case 4096, so the
		// 0x1000 bit alone selects </im>.
		default:  // perhaps its a scaled image tag or some other possible compound tag
			if ((type_found & 0x1000) != 0) {
				end_tag = "</im>";
			}
			break;
		}

		if (end_tag.length() == 0) {
			index = -1;
		} else {
			// The search works on the remaining text, and the match is shifted back by start_i to
			// an index in the full text.
			if (index < 0 && start_i < text.length()) {
				String search_text = text.substring(start_i, text.length());
				int locn = search_text.indexOf(end_tag);
				// special case for italic - need to test for </i> as well
				if (type_found == 32) {
					String kiEnd = "</i>";
					int locn2 = search_text.indexOf(kiEnd);
					// choose the earlier of the 2 possibilities
					if (locn2 >= 0 && (locn < 0 || locn2 < locn)) {
						locn = locn2;
						end_tag = kiEnd;
					}
				}
				if (locn >= 0) {
					index = locn + start_i;
					length_found = end_tag.length();
				}
			}
		}

		int x[] = { index, length_found };
		return x;
	}

	/**
	 * Splits des_in into VRTagField entries appended to tagFieldList. Bit 2 of flags_in enables
	 * custom tags. Bit 4 is set on text directly followed by <br> and cleared on any field that
	 * has text after it. The loop takes the text before the first tag, handles that tag, then
	 * continues on the rest. Enclosed text is handled by a recursive call.
	 */
	public static void addTagField(String des_in, int flags_in, Vector<VRTagField> tagFieldList) {
		if (des_in == null || des_in.length() == 0)
			return;

		if (tagFieldList == null)
			tagFieldList = new Vector<VRTagField>();

		// bit 2: the text may contain custom tags
		if ((flags_in & 2) != 0) {
			int curr_flags = flags_in;
			String curr_ptr = des_in;

			// Each pass consumes text up to the end of one tag, or up to its closing tag, so
			// curr_ptr gets shorter until it is empty.
			while (curr_ptr.length() != 0) {
				int[] findTagResult = findTag(curr_ptr, 0);
				int type_found = findTagResult[1];
				int tag_length = findTagResult[2];
				int count = findTagResult[3];
				int tag_pos = findTagResult[0];

				// With no tags left, the rest of the text becomes one field with the flags in
				// effect, including any formatting carried over from unclosed tags.
				if (tag_pos == -1) {
					VRTagField field = new VRTagField(curr_ptr, curr_flags);
					tagFieldList.add(field);
					return;
				}

				// Text before the tag is stored with the custom-tag bit cleared, since it holds no
				// tag. It keeps bit 4 only when the tag that follows is <br>.
				if (tag_pos > 0) {
					// add the field before the tag
					String pre_tag = curr_ptr.substring(0, tag_pos);
					int flags = curr_flags;
					flags = flags & ~2;
					if (type_found == 4)
						flags |= 4;
					else
						flags &= ~4;

					VRTagField field = new VRTagField(pre_tag, flags);
					tagFieldList.add(field);
				}

				// Handle the tag itself: either it has a matching end tag that
				// defines the field to add, or its formatting carries on to the
				// remaining text

				int remain_flags = curr_flags;
				int remain_text_start = tag_pos + tag_length;
				int remain_text_length = curr_ptr.length() - remain_text_start;

				// <br> attaches a line feed to the previous field instead of creating a field. If
				// the list is still empty, the break is dropped.
				if (type_found == 4) {
					if (!tagFieldList.isEmpty() && tagFieldList.lastElement() != null) {
						tagFieldList.lastElement().addLineFeed();
						// One newline right after <br> is skipped, so "a<br>\nb" breaks the line
						// only once.
						if (remain_text_length > 0 && VRTagField.isCharNewline(curr_ptr.charAt(remain_text_start))) {
							// Jump over the next character as it is a newline
							remain_text_start++;
							remain_text_length--;
						}
					}
				} else {
					// See if we can find the end tag
					int[] fetResult = findEndTag(curr_ptr, tag_pos + tag_length, type_found);
					int end_tag_length = fetResult[1];
					int end_tag = fetResult[0];

					if (end_tag >= 0) {
						remain_text_start = end_tag + end_tag_length;
						remain_text_length = curr_ptr.length() - remain_text_start;
						// The enclosed text lies between the end of the opening tag and the start
						// of the closing tag.
						String tag_text = curr_ptr.substring(tag_pos + tag_length, end_tag);

						// Anchor, link, location and sound tags create a single field from the
						// enclosed text. An anchor drops all inherited flags; the others add their
						// own type bit and clear bit 1.
						if (type_found == 2097152 || type_found == 4194304
								|| type_found == 8388608 || type_found == 536870912) {
							int flags;
							// If we have an anchor, then the text is to define
							// the anchor. For everything else, the text is an
							// alternative text that is linked to the url
							// provided in between the <>
							if (type_found == 2097152) {
								flags = 2097152;
							} else if (type_found == 8388608)
								flags = (curr_flags | 0x800000) & ~1;
							else if (type_found == 536870912)
								flags = (curr_flags | 0x20000000) & ~1;
							else
								flags = (curr_flags | 0x400000) & ~1;

							// something follows, so the field must not be
							// limited to the end of the line
							if (remain_text_length > 0)
								flags &= ~4;
							{
								VRTagField field = new VRTagField(tag_text, flags);
								if (type_found == 4194304 || type_found == 8388608
                                    || type_found == 536870912) {
									// A link is only set when the offset leaves at least one
									// character before the closing '>'. For example, offset 7 and
									// length 13 give substring(7, 12), which is "a.jpg"; an offset
									// of 0 sets no link.
									if (count > 1 && count < tag_length - 1) {
										String link = curr_ptr.substring(tag_pos + count, tag_pos + tag_length - 1);

										field.setLink(link);
									}
								}

								tagFieldList.add(field);
							}
						} else if (type_found == 268435456) {
							VRTagField field = new VRTagField(tag_text, 268435456);
							tagFieldList.add(0, field);
						} else {
							// The enclosed text is parsed count times, so "<im 2>pic</im>" adds
							// "pic" twice. Every copy except the last has bit 4 cleared. The mask
							// 0x71f9f70 passes on heading, image, image-modifier, colour and style
							// bits. Because curr_flags still holds bit 2, tags nested inside are
							// parsed too.
							for (int i = 0; i < count; i++) {
								if (tag_text.length() != 0) {
									// add the enclosed text with the formatting
									// and image bits of the tag
									int flags = curr_flags;
									flags |= (type_found & 0x71f9f70);
									if (remain_text_length > 0 || (i < (count - 1)))
										flags = flags & ~4;

									// Recurse!
									addTagField(tag_text, flags, tagFieldList);
								}
							}
						}
					} else {
						// No matching end tag: the formatting carries on to
						// the remaining text
						remain_flags |= (type_found & 0x7000f70);
					}
				}

				// Now, if there are any characters left, then parse the
				// remaining string
				if (remain_text_length > 0) {
					curr_ptr = curr_ptr.substring(remain_text_start, remain_text_start + remain_text_length);
					curr_flags = remain_flags;
				} else {
					curr_ptr = "";
				}
			}
		} else {
			// Without the custom-tag bit, the whole text becomes one field, and any markup stays
			// literal.
			VRTagField field = new VRTagField(des_in, flags_in);
			tagFieldList.add(field);
		}

	}

	/**
	 * Builds the full page, including the details table.
	 */
	public static String buildDisplayDocument(VRBaseObject object, int sizeHint, int webViewWidth, boolean dark, boolean quickLoad, Context context, VRGPSPosition lastPos, VRIntegerPoint mapCenter) {
		return buildDisplayDocument(object, sizeHint, webViewWidth, dark, quickLoad, context, lastPos, mapCenter, false);
	}

	/**
	 * Picks a template and description by type value. The code casts type 7 to VRMarker, 8 to
	 * VRRoute and 9 to VRTrack. Routes and tracks whose points file is missing get a name-only
	 * table and a fixed message in place of their description. Returns null for a null object.
	 */
	public static String buildDisplayDocument(VRBaseObject object, int sizeHint, int webViewWidth, boolean dark, boolean quickLoad, Context context, VRGPSPosition lastPos, VRIntegerPoint mapCenter, boolean descriptionOnly) {
		if (object == null)
			return null;

		String table;
		String des;
		
		switch(object.getTypeValue()) {
		case 0:
			table = VRStringTable.loadResourceString(R.string.details_table_poi);
			des = object.getDescription();
			break;

		case 7:
			if (((VRMarker)object).getRoute() == null)
				table = VRStringTable.loadResourceString(R.string.details_table_user_marker);
			else				
				table = VRStringTable.loadResourceString(R.string.details_table_waypoint);
			des = object.getDescription();
			break;

		case 8:
			if (((VRRoute)object).getPointsFileMissing()) {
				table = "<table><tr><td>%NAME_LABEL%</td><td><b>%NAME%</b></td></tr></table>";				
				des = VRStringTable.loadResourceString(R.string.details_points_file_missing);				
			} else {
				table = VRStringTable.loadResourceString(R.string.details_table_route);
				des = object.getDescription();				
			}
			break;

		case 9:
			if (((VRTrack)object).getPointsFileMissing()) {
				table = "<table><tr><td>%NAME_LABEL%</td><td><b>%NAME%</b></td></tr></table>";				
				des = VRStringTable.loadResourceString(R.string.details_points_file_missing);						
			} else {
				table = VRStringTable.loadResourceString(R.string.details_table_track);
				des = object.getDescription();				
			}
			break;

		case 10:
			table = VRStringTable.loadResourceString(R.string.details_table_route_search_item);
			des = object.getDescription();
			break;

		case 11:
			table = VRStringTable.loadResourceString(R.string.details_table_buddy);
			des = object.getDescription();
			break;

		default:
			table = "<table><tr><td>%NAME_LABEL%</td><td><b>%NAME%</b></td></tr></table>";
			des = object.getDescription();
			
		}

		StringBuilder document = new StringBuilder();

		// With descriptionOnly, the header and table are skipped, but the description and footer
		// are still appended.
		if (!descriptionOnly)
			VRObjectDetailUtils.appendHTMLHeader(document, webViewWidth, dark, 8);
		if (!descriptionOnly) {
			// Placeholders are filled before the table is appended, and only in the table, so '%'
			// in the description is left as written.
			table = VRObjectDetailUtils.findAndReplaceTags(table, object, quickLoad, lastPos, mapCenter);
			document.append(table);
		}
		
		VRObjectDetailUtils.appendHTMLForVRDescription(des, document);

		VRObjectDetailUtils.appendHTMLFooter(document);

		// Images are rewritten after assembly, so img tags from both the table template and the
		// rendered description are resolved in one pass.
		String docStr = VRObjectDetailUtils.findAndReplaceImages(context, document.toString(), sizeHint);
		return docStr;
	}

	/**
	 * Splits the template on '%' and replaces every piece that equals a token name with its value;
	 * all other pieces are copied. Delimiters are dropped: "<td>%NAME%</td>" becomes "<td>" + name
	 * + "</td>", and a lone '%' simply vanishes. The casts per token assume the template matches
	 * the object's type.
	 */
	public static String findAndReplaceTags(String original, VRBaseObject object, boolean quickLoad, VRGPSPosition lastPos, VRIntegerPoint mapCenter) {
		if (original == null)
			return null;

		StringBuilder out = new StringBuilder();

		StringTokenizer in = new StringTokenizer(original, "%");
		// The country selects the grid used when a GPS position is turned into easting/northing
		// for distances.
		short country = VRMapDocument.getDocument().getCountry();

		double routeStats[] = null;
		// Costly statistics are only computed when quickLoad is false; in quick mode the matching
		// tokens show "...".
		if (!quickLoad) {		
			if (object.getTypeValue() == 9) {
				((VRTrack)object).getHeightGain();
			} else if (object.getTypeValue() == 8) {
				VRRoute route = (VRRoute)object;
				// The route statistics array is read by index: 1 is real length, 2 height gain, 3
				// height loss, 4 maximum height and 5 minimum height.
				routeStats = route.getStatistics();
			}
		}
		
		int lengthType = VRMapDocument.getDocument().getLengthType();
		
		while (in.hasMoreTokens()) {
			String currentToken = in.nextToken();

			if (currentToken.equals(NAME_LABEL)) {
				String nameLabel;
				// The label depends on type. For types 0 and 7 it depends on whether the object
				// belongs to a route.
				switch (object.getTypeValue()) {
				case 8:
				case 10:
					nameLabel = VRStringTable.loadResourceString(R.string.details_name_label_route);
					break;
				case 9:
					nameLabel = VRStringTable.loadResourceString(R.string.details_name_label_track);
					break;
				case 0:
				case 7:
				{
					if (object.getRoute() != null)
						nameLabel = VRStringTable.loadResourceString(R.string.details_name_label_waypoint);
					else
						nameLabel = VRStringTable.loadResourceString(R.string.details_name_label_place);
				}
					break;
				case 11:
					nameLabel = VRStringTable.loadResourceString(R.string.details_name_label_buddy);
					break;
				default:
					nameLabel = VRStringTable.loadResourceString(R.string.details_name_label);
				}
				out.append(nameLabel);
			} else if (currentToken.equals(NAME)) {
				String name = object.getName();				
				if (name != null) {
					out.append(TextUtils.htmlEncode(name));
				}
			} else if (currentToken.equals(ROUTE_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_name_label_route));
			} else if (currentToken.equals(ROUTE)) {
				// This token requires a non-null route, so templates should use it only for
				// objects that belong to a route.
				String name = object.getRoute().getName();				
				if (name != null) {
					out.append(TextUtils.htmlEncode(name));
				}
			} else if (currentToken.equals(IMAGES_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_images_label));
			} else if (currentToken.equals(IMAGES_COUNT)) {
				// Image and note counts are always shown as "?".
				out.append("?");
			} else if (currentToken.equals(NOTES_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_notes_label));
			} else if (currentToken.equals(NOTES_COUNT)) {
				out.append("?");
			} else if (currentToken.equals(CATEGORY_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_category_label));
			} else if (currentToken.equals(CATEGORY)) {
				// A category name is only looked up for type 0. For any other type, or when no
				// classification or category exists, the "none" string is shown.
				String categoryName = VRStringTable.loadResourceString(R.string.details_category_none);
				if (object.getTypeValue() == 0 && VRPOIClassification.getClassification() != null && VRPOIClassification.getClassification().getCategory(((VRMarker)object).getCategory()) != null) {
					categoryName = VRPOIClassification.getClassification().getCategory(((VRMarker)object).getCategory()).getName();
				}
				out.append(categoryName);
			} else if (currentToken.equals(POSITION_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_position_label));
			} else if (currentToken.equals(POSITION)) {
				VRIntegerPoint pos = object.getCenterPoint();
				if (pos != null) {
					int unitType = VRMapDocument.getDocument().getUnitType();
					String coord = VRUnits.writeCoordinatesToString(pos.x, pos.y, unitType, true);
					out.append(coord);
				} else {
					out.append("?");
				}
			} else if (currentToken.equals(SPEED_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_speed_label));
			} else if (currentToken.equals(SPEED)) {
				// The speed is appended as a raw double with km/h, so 12.5 becomes "12.5 km/h"; a
				// negative value shows "?".
				double speed = ((VRBuddy)object).getLastSpeedKmh();
				if (speed >= 0) {
					out.append(speed + " km/h");
				} else {
					out.append("?");
				}
			} else if (currentToken.equals(ALTITUDE_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_altitude_label));
			} else if (currentToken.equals(ALTITUDE)) {
				// Altitude is truncated to whole metres before the unknown-value check.
				int altitude = (int) ((VRBuddy)object).getLastAltitude();
				// -32000 marks an unknown altitude
				if (altitude != -32000) {
					out.append(altitude +" m");
				} else {
					out.append("?");
				}				
			} else if (currentToken.equals(LENGTH_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_length_label));
			} else if (currentToken.equals(LENGTH)) {
				// The length comes from the route, the track or the search item depending on type;
				// any other type keeps -1 and shows "?".
				if (!quickLoad) {
					double length = -1;
					if (object.getTypeValue() == 8) {
						length = ((VRRoute)object).getLength();
					} else if (object.getTypeValue() == 9) {
						length = ((VRTrack)object).getLength();
					} else if (object.getTypeValue() == 10) {
						length = ((VRRouteSearchItem)object).getLengthMetres();
						
					}
					if (length >= 0) {				
						String distance = VRUnits.writeLengthToString(length, VRMapDocument.getDocument().getLengthType(), true);
						out.append(distance);
					} else {
						out.append("?");
					}
				} else {
					out.append("...");
				}

			} else if (currentToken.equals(START_DATE_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_start_date_label));
			} else if (currentToken.equals(START_DATE)) {
				// The track's first time is taken as epoch milliseconds and formatted in the
				// default locale's date-time style.
				out.append(DateFormat.getDateTimeInstance().format(new Date(((VRTrack)object).getFirstTime())));
			} else if (currentToken.equals(END_DATE_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_end_date_label));
			} else if (currentToken.equals(END_DATE)) {
				out.append(DateFormat.getDateTimeInstance().format(new Date(((VRTrack)object).getLastTime())));
			} else if (currentToken.equals(DURATION_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_duration_label));
			} else if (currentToken.equals(DURATION)) {
				if (!quickLoad) {
					out.append(((VRTrack)object).getDurationAsString());
				} else {
					out.append("...");
				}
			} else if (currentToken.equals(MAX_SPEED_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_max_speed_label));
			} else if (currentToken.equals(MAX_SPEED)) {
				if (!quickLoad) {
					// Speeds are passed to VRUnits in metres per second and shown in the
					// document's length units; negative values mean unavailable.
					double max_speed = ((VRTrack)object).getMaxCalculatedSpeed();
					if (max_speed >= 0) {
						out.append(VRUnits.writeSpeedMetresPerSecondToString(max_speed, lengthType, true));
					} else {
						out.append("?");
					}
				} else {
					out.append("...");
				}
			} else if (currentToken.equals(AVG_SPEED_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_avg_speed_label));
			} else if (currentToken.equals(AVG_SPEED)) {
				if (!quickLoad) {
					double avg_speed = ((VRTrack)object).getAverageSpeed();
					if (avg_speed >= 0) {
						out.append(VRUnits.writeSpeedMetresPerSecondToString(avg_speed, lengthType, true));
					} else {
						out.append("?");
					}
				} else {
					out.append("...");
				}
			} else if (currentToken.equals(REAL_LENGTH_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_real_length_label));
			} else if (currentToken.equals(REAL_LENGTH)) {
				if (!quickLoad) {
					// Routes read the precomputed statistics; every other type is cast to VRTrack.
					if (object.getTypeValue() == 8) {
						if (routeStats != null) {
							out.append(VRUnits.writeLengthToString(routeStats[1], lengthType, true));
						} else {
							out.append("?");
						}
					} else {
						out.append(VRUnits.writeLengthToString(((VRTrack)object).getRealLength(), lengthType, true));
					}
				} else {
					out.append("...");
				}
			} else if (currentToken.equals(HEIGHT_GAIN_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_height_gain_label));
			} else if (currentToken.equals(HEIGHT_GAIN)) {
				if (!quickLoad) {
					if (object.getTypeValue() == 8) {
						if (routeStats != null) {
							out.append(VRUnits.writeHeightToString(routeStats[2], lengthType, true));
						} else {
							out.append("?");
						}
					} else {
						out.append(VRUnits.writeHeightToString(((VRTrack)object).getHeightGain(), lengthType, true));
					}
				} else {					
					out.append("...");
				}
			} else if (currentToken.equals(HEIGHT_LOSS_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_height_loss_label));
			} else if (currentToken.equals(HEIGHT_LOSS)) {
				if (!quickLoad) {
					if (object.getTypeValue() == 8) {
						if (routeStats != null) {
							out.append(VRUnits.writeHeightToString(routeStats[3], lengthType, true));
						} else {
							out.append("?");
						}
					} else {
						out.append(VRUnits.writeHeightToString(((VRTrack)object).getHeightLoss(), lengthType, true));
					}
				} else {					
					out.append("...");
				}
			} else if (currentToken.equals(MAX_HEIGHT_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_max_height_label));
			} else if (currentToken.equals(MAX_HEIGHT)) {
				if (!quickLoad) {
					if (object.getTypeValue() == 8) {
						if (routeStats != null) {
							out.append(VRUnits.writeHeightToString(routeStats[4], lengthType, true));
						} else {
							out.append("?");
						}
					} else {
						out.append(VRUnits.writeHeightToString(((VRTrack)object).getMaxHeight(), lengthType, true));
					}
				} else {					
					out.append("...");
				}
			} else if (currentToken.equals(MIN_HEIGHT_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_min_height_label));
			} else if (currentToken.equals(MIN_HEIGHT)) {
				if (!quickLoad) {
					if (object.getTypeValue() == 8) {
						if (routeStats != null) {
							out.append(VRUnits.writeHeightToString(routeStats[5], lengthType, true));
						} else {
							out.append("?");
						}
					} else {
						out.append(VRUnits.writeHeightToString(((VRTrack)object).getMinHeight(), lengthType, true));
					}
				} else {					
					out.append("...");
				}
			} else if (currentToken.equals(AVERAGE_HEIGHT_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_average_height_label));
			} else if (currentToken.equals(AVERAGE_HEIGHT)) {
				if (!quickLoad) {
					if (object.getTypeValue() == 8) {
						if (routeStats != null) {
							// The "average" height is the midpoint of the maximum and minimum, not
							// a mean over points. For example, maximum 300 and minimum 100 give
							// 200.
							out.append(VRUnits.writeHeightToString((routeStats[4] + routeStats[5]) / 2, lengthType, true));
						} else {
							out.append("?");
						}
					} else {
						double max = ((VRTrack)object).getMaxHeight();
						double min = ((VRTrack)object).getMinHeight();
						// Same midpoint rule as for routes, using the track's own extremes.
						double answer = ((max + min) / 2);
						out.append(VRUnits.writeHeightToString(answer, lengthType, true));
					}
				} else {					
					out.append("...");
				}
			} else if (currentToken.equals(NUMBER_POINTS_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_points_label));
			} else if (currentToken.equals(NUMBER_POINTS)) {
				// Only routes and tracks have a point count; other types keep -1 and show "?".
				int number_of_points = -1;
				if (object.getTypeValue() == 8) {
					number_of_points = ((VRRoute)object).getNumberRoutePoints();
				} else if (object.getTypeValue() == 9) {
					number_of_points = ((VRTrack)object).getCount();
				}
				// The conditional yields either the number or "?", and both are appended as text.
				out.append((number_of_points >= 0) ? number_of_points : "?");
			} else if (currentToken.equals(GPS_DISTANCE_LABEL)) {
				// The label only appears with a valid GPS fix, matching the value below, so label
				// and value appear or disappear together.
				if (lastPos != null && lastPos.isValid()) {
					out.append(VRStringTable.loadResourceString(R.string.details_gps_distance_label));
				}
			} else if (currentToken.equals(GPS_DISTANCE)) {
				double distance;
				if (lastPos != null && lastPos.isValid()) {					
					// The GPS fix is turned into grid coordinates for the document's country
					// before measuring to the object's centre.
					VRIntegerPoint pos = new VRIntegerPoint(lastPos.easting(country), lastPos.northing(country));					
					distance = VRCoordConvertor.getConvertor().distanceBetweenPointsMetres(pos, object.getCenterPoint());
					if (distance >= 0) {
						String dist = VRUnits.writeLengthToString(distance, lengthType, true); 
						out.append(dist);
					}
				} 
			} else if (currentToken.equals(MAP_DISTANCE_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_map_distance_label));
			} else if (currentToken.equals(MAP_DISTANCE)) {
				// Distance from the map centre is only computed for types 0, 7 and 11; other types
				// show "?".
				if (object.getTypeValue() != 0 && object.getTypeValue() != 7 && object.getTypeValue() != 11) {
					out.append("?");					
				} else {
					double distance;
					if (mapCenter != null && object.getCenterPoint() != null) {
						distance = VRCoordConvertor.getConvertor().distanceBetweenPointsMetres(mapCenter, object.getCenterPoint());
						if (distance >= 0) {
							String dist = VRUnits.writeLengthToString(distance, lengthType, true); 
							out.append(dist);
						} else {
							out.append("?");
						}
					} else {
						out.append("?");
					}
				}
			} else if (currentToken.equals(CREATED_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_created_label));
			} else if (currentToken.equals(CREATED)) {
				// This token casts the object to VRUserMarkerPoint, so it suits point templates
				// only.
				out.append(DateFormat.getDateTimeInstance().format(new Date(((VRUserMarkerPoint)object).getCreateTime())));
			} else if (currentToken.equals(EDIT_STATE)) {
				// nothing is shown for the edit state
			} else if (currentToken.equals(VISIBLE_STATE)) {
				out.append((object.isHidden()) ? VRStringTable.loadResourceString(R.string.details_state_hidden) : VRStringTable.loadResourceString(R.string.details_state_visible));
			} else if (currentToken.equals(COST_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_cost_label));
			} else if (currentToken.equals(COST)) {
				out.append(((VRRouteSearchItem)object).getCost());
			} else if (currentToken.equals(UPDATE_TIME_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_update_time_label));
			} else if (currentToken.equals(UPDATE_TIME)) {
				// A negative last time means none is known and shows "?".
				long time = ((VRBuddy)object).getLastTime(0);
				if (time >= 0) {
					out.append(DateFormat.getDateTimeInstance().format(new Date(((VRBuddy)object).getLastTime(0))));
				} else {
					out.append("?");
				}
			} else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_POINT_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_distance_along_route_label));
			} else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_POINT)) {
				// The position is the GPS fix when valid, otherwise the map centre. This distance
				// keeps the sign the route returns, unlike the start and end variants.
				if (!quickLoad) {
					VRRoute route = VRObjectEditor.getRoute(object);
					if (route != null) {
						VRIntegerPoint pos;
						if (lastPos != null && lastPos.isValid())
							pos = new VRIntegerPoint(lastPos.easting(country), lastPos.northing(country));
						else
							pos = mapCenter;
						if (pos != null) {
							double distance = route.getLengthFromPositionToWaypointAlongRoute(pos, (VRUserMarkerPoint)object);
							String dist = VRUnits.writeLengthToString(distance, lengthType, true);
							out.append(dist);
						} else {
							out.append("?");
						}
					} else {
						out.append("?");
					}
				} else {					
					out.append("...");
				}
			} else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_START_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_distance_to_start_label));
			} else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_START)) {
				if (!quickLoad) {
					VRRoute route = VRObjectEditor.getRoute(object);
					if (route != null) {
						VRIntegerPoint pos;
						if (lastPos != null && lastPos.isValid())
							pos = new VRIntegerPoint(lastPos.easting(country), lastPos.northing(country));
						else
							pos = mapCenter;
						if (pos != null) {
							// The distance to the route's first point is taken as an absolute
							// value.
							VRUserMarkerPoint point = route.getRoutePoint(0);
							double distance = Math.abs(route.getLengthFromPositionToWaypointAlongRoute(pos, point));
							String dist = VRUnits.writeLengthToString(distance, lengthType, true);
							out.append(dist);							
						} else {
							out.append("?");
						}
					} else {
						out.append("?");
					}
				} else {					
					out.append("...");
				}
			} else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_END_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_distance_to_end_label));
			} else if (currentToken.equals(DISTANCE_ALONG_ROUTE_TO_END)) {
				if (!quickLoad) {
					VRRoute route = VRObjectEditor.getRoute(object);
					if (route != null) {
						VRIntegerPoint pos;
						if (lastPos != null && lastPos.isValid())
							pos = new VRIntegerPoint(lastPos.easting(country), lastPos.northing(country));
						else
							pos = mapCenter;
						if (pos != null) {
							// The last route point is at index count-1. For example, a route with
							// 5 points uses index 4.
							VRUserMarkerPoint point = route.getRoutePoint(route.getNumberRoutePoints()-1);
							double distance = Math.abs(route.getLengthFromPositionToWaypointAlongRoute(pos, point));
							String dist = VRUnits.writeLengthToString(distance, lengthType, true);
							out.append(dist);
						} else {
							out.append("?");
						}
					} else {
						out.append("?");
					}
				} else {					
					out.append("...");
				}
			} else if (currentToken.equals(DISTANCE_FROM_ROUTE_START_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_distance_from_start_label));
			} else if (currentToken.equals(DISTANCE_FROM_ROUTE_START)) {
				if (!quickLoad) {
					VRRoute route = VRObjectEditor.getRoute(object);
					if (route != null) {
						// Measured along the route from its start to this point; the object is
						// cast to VRUserMarkerPoint.
						double distance = route.getLengthFromStart((VRUserMarkerPoint)object);
						String dist = VRUnits.writeLengthToString(distance, lengthType, true);
						out.append(dist);
					} else {
						out.append("?");
					}
				} else {					
					out.append("...");
				}
			} else if (currentToken.equals(DISTANCE_FROM_ROUTE_END_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_distance_to_end_label));
			} else if (currentToken.equals(DISTANCE_FROM_ROUTE_END)) {
				if (!quickLoad) {
					VRRoute route = VRObjectEditor.getRoute(object);
					if (route != null) {
						// Measured along the route from this point to its end.
						double distance = route.getLengthToEnd((VRUserMarkerPoint)object);
						String dist = VRUnits.writeLengthToString(distance, lengthType, true);
						out.append(dist);
					} else {
						out.append("?");
					}
				} else {					
					out.append("...");
				}
			} else if (currentToken.equals(AVG_HR_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_avg_hr_label));
			} else if (currentToken.equals(AVG_HR)) {
				// The invalid marker shows "-". Other values get one decimal place in the default
				// locale, so 71.46 becomes "71.5 bpm".
				double value = ((VRTrack)object).getAverageHR();
				if (value == VRSensorHRValue.INVALID_HR_DATA) {
					out.append("-");
				} else {
					out.append(String.format("%.1f", value) + " bpm");
				}
			} else if (currentToken.equals(MIN_HR_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_min_hr_label));
			} else if (currentToken.equals(MIN_HR)) {
				double value = ((VRTrack)object).getMinHR();
				if (value == VRSensorHRValue.INVALID_HR_DATA) {
					out.append("-");
				} else {
					out.append(String.format("%.1f", value) + " bpm");
				}
			} else if (currentToken.equals(MAX_HR_LABEL)) {
				out.append(VRStringTable.loadResourceString(R.string.details_max_hr_label));
			} else if (currentToken.equals(MAX_HR)) {
				double value = ((VRTrack)object).getMaxHR();
				if (value == VRSensorHRValue.INVALID_HR_DATA) {
					out.append("-");
				} else {
					out.append(String.format("%.1f", value) + " bpm");
				}
			} else {
				// Pieces that are not token names, mostly the template's HTML, are copied
				// unchanged.
				out.append(currentToken);
			}
		}

		return out.toString();
	}

	/**
	 * For each "<img" (any case), finds the next "src=" and resolves its value to an icon
	 * reference, a web address, a file address or an app-folder file, then splices the result back
	 * in. Values that cannot be resolved are left as written.
	 */
	public static String findAndReplaceImages(Context context, String original, int sizeHint) {
		String out = original;
		// The bound leaves room for the four-character comparison at every index.
		for (int index = 0; index < out.length() - "<img".length(); index ++) {
			if (out.substring(index, index + "<img".length()).equalsIgnoreCase("<img")) {
				int startOfName = index;
				int endOfName = index;
				for (int j = index; j < out.length(); j ++) {					
					// The first "src=" after the img start is taken as the source attribute.
					if (out.substring(j, j + "src=".length()).equalsIgnoreCase("src=")) {	
						// image source is this attribute
						startOfName = j + "src=".length(); // move past =
						
						// A double-quoted value ends at the next double quote. An unquoted value
						// ends at the earliest of a space, "/>" or ">".
						if (out.charAt(startOfName) == '"') {
							endOfName = out.indexOf('"', startOfName + 1); // closing quotation mark
							startOfName += 1; // move past quotation mark
						} else {
							endOfName = out.indexOf(' ', startOfName); // first space

							int alt = out.indexOf("/>", startOfName);
							if (alt > -1 && (endOfName < 0 || alt < endOfName))
								endOfName = alt;

							alt = out.indexOf(">", startOfName);
							if (alt > -1 && (endOfName < 0 || alt < endOfName))
								endOfName = alt;
						}
						break;
					}
				}

				String name = out.substring(startOfName, endOfName);				

				// Icon references take priority over every other kind of source.
				String newSource = VRAndroidIcons.getIconReference(context, name, sizeHint);

				if (newSource == null) {
					if (URLUtil.isHttpUrl(name) || URLUtil.isHttpsUrl(name)) {
						// already a web address
					} else if (name.toLowerCase().startsWith("www") || name.toLowerCase().startsWith("wap")) {
						newSource = "http://" + name;
					} else if (URLUtil.isFileUrl(name)) {
						// already a file address
					} else {
                        // Any other name is looked up in the app folders, and the first match
                        // becomes a content URI built from its absolute path.
                        File[] files = VRAppFolderManager.findFiles(name, true, true, VRAppFolder.subpathsToExcludeForMediaFileSearching());
                        if (files.length > 0)
						newSource = "content://com.android.htmlfileprovider" + files[0].getAbsolutePath();
					}
				}

				if (newSource != null) {

					// Unquoted values are wrapped in double quotes, so a replacement that contains
					// spaces stays a single attribute value.
					if (out.charAt(startOfName - 1) != '"')
						newSource = "\"" + newSource + "\"";

					out = out.substring(0, startOfName) + newSource + out.substring(endOfName);

					// Scanning resumes after the inserted source, so the new value is never
					// scanned again as part of another tag.
					index = startOfName + newSource.length() - 1;
				}
			}
		}

		return out;
	}

	/**
	 * Builds a title. A route gives its own name. A point on a route gives "route name: point
	 * name", or the 1-based index when the point has no name; for example, index 2 gives ": 3".
	 * Any other object gives its name. Returns null when no name is available.
	 */
	public static String getDetailsTitleForObject(VRBaseObject object) {
		if (object != null) {
			VRRoute route = VRObjectEditor.getRoute(object);
			// The object is compared by identity, which tells a route apart from a point that
			// belongs to it.
			if (route == object) { // the object is the route itself
				return route.getName();
			} else if (route != null) {
				StringBuffer sb = new StringBuffer();
				sb.append(route.getName());
				if (object.getName() != null && object.getName().length() > 0) {
					sb.append(": ");
					sb.append(object.getName());
				} else {
					int index = route.getIndexOfRoutePoint(object);
					// An index of -1 means the point was not found on the route, so only the route
					// name is returned.
					if (index > -1) {
						sb.append(": ");
						sb.append(index + 1);
					}
				}
				return sb.toString();
			} else if (object != null && object.getName() != null && object.getName().length() > 0) {
				return object.getName();
			}
		}
		return null;
	}
}
