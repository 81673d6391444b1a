/*
 * Builds VROnlineMapSelection objects from an XML list of online map selections, as a SAX handler.
 * Each start tag opens a fresh text buffer, saving the enclosing element's buffer on a stack, and
 * either clears the per-selection fields or reads rectangle attributes. characters() appends text
 * to the current buffer. Each end tag turns that text into a field; when a selection element
 * closes, one selection is built from the accumulated fields and appended to the list. Because
 * these fields are shared across callbacks, a selection's child elements must come between its own
 * start and end tags.
 */
package com.normetia.viewranger.map;

import com.normetia.util.VRRectangle;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Tags are matched against localName, not qName, and case is ignored.
 */
public class VROnlineMapSelectionHandler extends DefaultHandler {

	public static String TAG_ONLINE_MAP_SELECTION_LIST = "OnlineMapSelectionList";
	
	public static String TAG_ONLINE_MAP_SELECTION = "OnlineMapSelection";
	public static String TAG_ONLINE_MAP_SELECTION_NAME = "name";
	public static String TAG_ONLINE_MAP_SELECTION_LAYER_ID = "online_layer_id";
	public static String TAG_ONLINE_MAP_SELECTION_MIN_ZOOM = "minimum_zoom_layer";
	public static String TAG_ONLINE_MAP_SELECTION_MAX_ZOOM = "maximum_zoom_layer";
	
	public static String TAG_ONLINE_MAP_SELECTION_REGION_BOUNDS = "region_bounds";
	
	public static String TAG_ONLINE_MAP_SELECTION_RECT_LIST = "selection_rect_list";
	public static String TAG_ONLINE_MAP_SELECTION_RECT = "selection_rect";
	
	public static String TAG_ONLINE_MAP_SELECTION_DOWNLOADED_FLAG = "fully_downloaded";
	
	// Attributes.
	public static String ATT_TOP = "top";
	public static String ATT_LEFT = "left";
	public static String ATT_BOTTOM = "bottom";
	public static String ATT_RIGHT = "right"; 
	
	public static int VALUE_FALSE = 0;
	public static int VALUE_TRUE = 1;
	
	
	/**
	 * May be the caller's vector; if none was given, it is created at the list start tag or,
	 * failing that, when the first selection closes.
	 */
	private Vector<VROnlineMapSelection> mSelectionList = null;
	
	private StringBuffer mCurrentElementBuffer = null;
	/**
	 * Holds the buffers of enclosing elements, so a parent's text is not mixed with its children's
	 * text and resumes once they close.
	 */
	private Stack<StringBuffer> mElementBufferStack = new Stack<StringBuffer>();
	
	/**
	 * Per-selection values, reset at each selection start tag and read when that selection closes;
	 * a child element that is absent leaves its default.
	 */
	private String mName = null;
	private int mLayerId = 0;
	private int mMinimumZoomLayer = 0;
	private int mMaximumZoomLayer = 0;
	private VRRectangle mSelectionBounds = null;
	private Vector<VRRectangle> mSelectionRects = null;
	private boolean mFullyDownloaded = false;
	

	/**
	 * Selections are appended to objList; pass null to have the handler create the vector.
	 */
	public VROnlineMapSelectionHandler(Vector<VROnlineMapSelection> objList) {
		super();
		mSelectionList = objList;
	}
	
	public VROnlineMapSelectionHandler() {
		this(null);
	}

	/**
	 * The vector the selections were added to: the one given, or the one made while parsing.
	 */
	public Vector<VROnlineMapSelection> getSelectionList() {
		return mSelectionList;
	}

	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Saves the parent's buffer before this element gets its own; endElement pops it back.
		if (mCurrentElementBuffer != null) {
			mElementBufferStack.push(mCurrentElementBuffer);
		}
		mCurrentElementBuffer = new StringBuffer();
		if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_LIST)) {
			// No Need to parse this, since it just wraps everything else,
			if (mSelectionList == null) {
				// Create the container.
				mSelectionList = new Vector<VROnlineMapSelection>();
			}		
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION)) {
			// Init all class variable. The end element will create the actual object.
			mName = null;
			mLayerId = 0;
			mMinimumZoomLayer = 0;
			mMaximumZoomLayer = 0;
			mSelectionBounds = null;
			mSelectionRects = null;
			mFullyDownloaded = false;
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_NAME)) {
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_LAYER_ID)) {
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_MIN_ZOOM)) {
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_MAX_ZOOM)) {
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_REGION_BOUNDS)) {
			// Each corner attribute goes through parseIntSafely, so a missing or unreadable one
			// becomes -1. Arguments are passed in the order left, top, right, bottom.
			mSelectionBounds = new VRRectangle(parseIntSafely(attributes.getValue(ATT_LEFT)), 
					parseIntSafely(attributes.getValue(ATT_TOP)), 
					parseIntSafely(attributes.getValue(ATT_RIGHT)), 
					parseIntSafely(attributes.getValue(ATT_BOTTOM)));
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_RECT_LIST)) {
			// The fields are reset to null at each selection start, so each selection gets its own
			// vector.
			if (mSelectionRects == null) {
				// Create it, but don't add any to it - that will happen when the rect element is encountered,and parsed.
				mSelectionRects = new Vector<VRRectangle>();
			}
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_RECT)) {
			VRRectangle rect = new VRRectangle(parseIntSafely(attributes.getValue(ATT_LEFT)), 
					parseIntSafely(attributes.getValue(ATT_TOP)), 
					parseIntSafely(attributes.getValue(ATT_RIGHT)), 
					parseIntSafely(attributes.getValue(ATT_BOTTOM)));
			// A rect that appears without a rect list still gets a vector to collect it.
			if (mSelectionRects == null) {
				// Create it, and add this rect to it.
				mSelectionRects = new Vector<VRRectangle>();				
			}
			mSelectionRects.add(rect);
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_DOWNLOADED_FLAG)) {
		} 
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text outside any open element, such as after the root closes, gets a buffer of its own.
		if (mCurrentElementBuffer == null) {
			mCurrentElementBuffer = new StringBuffer();
		}
		try {
			mCurrentElementBuffer.append(String.valueOf(ch, start, length));		
		} catch (OutOfMemoryError oome) {
			// Turns memory exhaustion into a SAXException, so the parse fails through the normal
			// SAX error path.
			throw new SAXException(oome.toString());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {	
		// Always non-null here, because startElement sets a buffer for every element.
		String elementContents = mCurrentElementBuffer.toString();
		if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_LIST)) {
			// Nothing to do here.
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION)) {
			// Create the selection from our current class members.
			VROnlineMapSelection selection = new VROnlineMapSelection(mLayerId);
			// The vector passed on is the handler's own, and the next selection start replaces the
			// field rather than clearing this vector.
			selection.setName(mName);
			selection.setSelectionZoomLayers(mMinimumZoomLayer, mMaximumZoomLayer);
			selection.setRegionBounds(mSelectionBounds);
			selection.setRegionRectList(mSelectionRects);
			selection.setIsDownloaded(mFullyDownloaded);
			
			if (mSelectionList == null) {
				// Create the container just in case.
				mSelectionList = new Vector<VROnlineMapSelection>();
			}			
			// Add our new selection.
			mSelectionList.add(selection);
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_NAME)) {
			// Raw text, untrimmed, so surrounding whitespace is kept in the name.
			mName = elementContents;
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_LAYER_ID)) {
			mLayerId = parseIntSafely(elementContents);
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_MIN_ZOOM)) {
			mMinimumZoomLayer = parseIntSafely(elementContents);
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_MAX_ZOOM)) {
			mMaximumZoomLayer = parseIntSafely(elementContents);
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_REGION_BOUNDS)) {
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_RECT_LIST)) {
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_RECT)) {
		} else if (localName.equalsIgnoreCase(TAG_ONLINE_MAP_SELECTION_DOWNLOADED_FLAG)) {
			// Determine if its false, as otherwise, its always true.
			int value = parseIntSafely(elementContents);
			// "0" gives false and "1" gives true; empty or unreadable text parses to -1, which
			// counts as true.
			mFullyDownloaded = (value != VALUE_FALSE);
		} 

		// Restores the parent's buffer so that its remaining text keeps accumulating.
		if (!mElementBufferStack.empty()) {
			mCurrentElementBuffer = mElementBufferStack.pop();
		} else {
			mCurrentElementBuffer = null;
		}
	}

	/**
	 * Returns -1 for null or text that will not parse, which cannot be told apart from a real -1.
	 */
	private int parseIntSafely(String input) {
		int result = -1;
		if (input == null) {
			return result;
		}
		input = input.trim();
		// In some cases, a double is written, rather than an int, 
		// so correct and int and see if that then parses.
		if (input.contains(".")) {
			// Truncates at the first dot: " 12.7 " becomes "12" and gives 12, "-3.9" gives -3, and
			// ".5" becomes "" and gives -1.
			input = input.substring(0, input.indexOf("."));
		}
		try {
			result = Integer.parseInt(input);
		} catch (NumberFormatException e) {
		}
		return result;
	}
	
}
