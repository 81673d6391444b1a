/*
 * Reads an XML reply from the web service as a SAX handler and fills one VRWebServiceResponse,
 * which getParsedData returns. The response type given to the constructor picks which branch of
 * startElement and endElement runs for the whole parse. Element text is gathered on a stack of
 * buffers, so endElement sees only the closing element's own text. Most values wait in pending
 * fields until a closing tag such as ROUTE, POI, BUDDY or order turns them into a result object.
 * For the store reply, a sub-parser receives every event until it calls subParserFinished, and
 * numbers are parsed by lenient helpers that fall back to -1 or 0 instead of throwing.
 */
package com.normetia.viewranger.net;

import com.normetia.util.VRDoublePoint;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.android.mapprompt.VRMapPromptCountryList;
import com.normetia.viewranger.android.overlay.VRAndroidIcons;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.coord.VRCountry;
import com.normetia.viewranger.net.subparser.VRWebServiceSubParser;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddyUpdate;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRPolygonMarker;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRRouteCategory;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.store.VRStorePage;
import com.normetia.viewranger.store.actions.VRStoreActionBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All parse state sits in instance fields that startDocument does not reset, so each handler
 * instance serves one reply.
 */
public class VRWebServiceResponseHandler extends DefaultHandler implements VRWebServiceSubParserListener
{
    /* XML Miscellaneous Vars */
    StringBuffer mCurrentElementBuffer = null;
    /**
     * Holds the buffers of enclosing elements: startElement pushes the parent's buffer and
     * onEndElementFinished pops it back. Text after a child therefore still reaches its parent;
     * for example <A>x<B>y</B>z</A> gives B the text y and A the text xz.
     */
    Stack<StringBuffer> mElementBufferStack = new Stack<StringBuffer>();

    /* Route Search Result Vars */
    private VRRouteSearchItem mCurrentRouteSearchItem = null;

    /* Map Search Result vars */
    private short mCurrentMapCountry = -1;
    /**
     * Layer built for response type 4. It is created at a LAYER start, replaced by a copy when
     * BOUNDS is read, and handed to the response at the LAYER end.
     */
    private VRMapSearchItem mCurrentMapSearchItem = null;
    /**
     * Geographic bounds of the open layer. They are reset at each LAYER start and attached to the
     * item only at the LAYER end, so they survive the BOUNDS copy whichever element comes first.
     */
    private VRRectangle mCurrentMapSearchItemGeographicBounds = null;

    /* Route Category Vars */
    private VRRouteCategory mRouteCategory = null;
    /**
     * Says which category text the next lang element fills. It is set when name, verb or adjective
     * opens and goes back to No when that element closes.
     */
    private CategoryText mRouteCategoryParsingText = CategoryText.No;
    private String mRouteCategoryCurrentLangId = null;

    /* Route Download & Route Buddy vars */
    private boolean inRouteWaypoint = false;
    /**
     * Route-level values for response type 11, read from elements outside any WPT.
     * createRouteFromParsedData combines them into a VRRoute at the ROUTE end.
     */
    private String mCurrentRouteId = null;
    private String mCurrentRouteName = null;
    private String mCurrentRouteDescription = null;
    private int mCurrentRouteCategoryId = 0;
    private int mCurrentRouteDifficultyId = -1;
    private String mCurrentRouteIcon = null;
    private String mCurrentRouteIconPath = null;
    private int mCurrentRouteProximity = -1;
    private int mCurrentRouteWaypointCount = 0;
    /**
     * Index of the waypoint being filled. It is -1 until COUNT sets it to 0, and each WPT end
     * moves it on by one.
     */
    private int mCurrentRouteWaypointIndex = -1;
    /**
     * Parallel per-waypoint arrays, all sized by COUNT, so index i names the same waypoint in each
     * of them.
     */
    private String[] mCurrentRouteWaypointIds = null;
    private String[] mCurrentRouteWaypointNames = null;
    private int[] mCurrentRouteWaypointX = null;
    private int[] mCurrentRouteWaypointY = null;
    private String[] mCurrentRouteWaypointDetails = null;
    private int[] mCurrentRouteWaypointProximity = null;
    private String[] mCurrentRouteWaypointIcons = null;
    private String[] mCurrentRouteWaypointIconPaths = null;

    /**
     * Values of the BUDDY element being read for response type 17. They are passed on by
     * createBuddyFromParsedData when BUDDY closes, and a field never set keeps the starting value
     * shown here.
     */
    private String mBuddyId = null;
    private double mBuddyLat = 0;
    private double mBuddySpd = -1;
    private int mBuddyHdg = -1;
    private int mBuddyAlt = -32000;
    private double mBuddyLon = 0;
    /**
     * Absolute time in milliseconds, worked out from the seconds-ago value in LASTSEEN.
     */
    private long mBuddyLastSeen = 0;

    /* POI Search Variables */
    private int mPOIId = -1;
    private String mPOIName = null;
    private int mPOIClassCode = 0;
    private String mPOISummary = null;
    private int mPOIIconId = 0;
    private int mPOIType = 0;
    /**
     * Number of polygons, announced by a COUNT outside LOCPOINTARRAY.
     */
    private int mPOIPolyCount = 0;
    /**
     * True between the start and end of LOCPOINTARRAY. COUNT appears both inside and outside this
     * element, and the flag tells endElement which count it carries.
     */
    private boolean mPOIInPoly = false;
    /**
     * Number of points in the current LOCPOINTARRAY. mPOIPointCounter below is the next free slot
     * in the X and Y arrays.
     */
    private int mPOIPointCount = 0;
    private int mPOIPointCounter = 0;
    private int[] mPOIXPoints = null;
    private int[] mPOIYPoints = null;
    /**
     * Outer polygon of the current POI; any later polygon of the same POI becomes one of its
     * interior parts.
     */
    private VRPolygonMarker mPOIPolyMarker = null;
    /**
     * Marker of the current POI. It is a point marker when the only polygon has exactly one point;
     * otherwise the POI end replaces it with the outer polygon.
     */
    private VRMarker mPOIMarker = null;

    /* Sync Variables */
    private String mSyncId = null;
    private long mSyncLastModified = 0;
    private boolean mSyncRouteEditable = false;
    private String mSyncRouteBrandImageUrl = null;
    private String mSyncTitle = null;
    private String mSyncRouteDescription = null;
    private int mSyncRouteCategoryId = 0;
    private int mSyncRouteDifficultyId = -1;
    private double mSyncLatitude = 0d;
    private double mSyncLongitude = 0d;
    /**
     * Route read from the embedded XML of a route sync reply. It stays null when that XML does not
     * convert to a route, and then the ROUTE end adds nothing.
     */
    private VRRoute mSyncRoute = null;
    /**
     * True inside the XML element of a sync reply. While it is set, startElement and endElement
     * copy every tag and text into mSyncXMLBuffer.
     */
    private boolean mInSyncXML = false;
    /**
     * Rebuilt text of the embedded XML, later read as GPX.
     */
    private StringBuffer mSyncXMLBuffer = null;
    private VRTrack mSyncTrack = null;
    /**
     * Values of the BB element in a sync reply, passed to the response when BB closes.
     */
    private String mSyncBuddyName = null;
    private String mSyncBuddyPin = null;
    private String mSyncBuddyProfilePicture = null;

    /**
     * Texts of the current OPTION in a validate reply (type 26), added to the response when OPTION
     * closes.
     */
    private String mValidateOptionPrimaryTxt = null;
    private String mValidateOptionSecondaryTxt = null;
    private String mValidateOptionCode = null;

    /* InAppStore Variables */
    private boolean mInAppStoreRouteTags = false;
    private boolean mInAppStoreDownloadTag = false;
    private boolean mInAppStoreAlertTag = false;
    private String mStoreAlertType = null;
    private String mStoreAlertFlag = null;
    private String mStoreAlertTitle = null;
    private String mStoreAlertText = null;

    /* Billing / Subscription Order Variables */
    private String mBillingOrderId = null;
    /**
     * Together with mBillingOrderId above, these hold the order element of a type 28 reply. They
     * become a VRVerifiedOrder when order closes and are mostly cleared afterwards.
     */
    private String mBillingProductType = null;
    private String mBillingPurchaseToken = null;
    private String mBillingPackageName = null;
    private String mBillingNotificationId = null;
    private String mBillingProductId = null;
    private long mBillingPurchaseTime = 0;
    private int mBillingPurchaseState = -1;

    /* Route Search Vars */
    private int mRouteParserState = 0;
    /**
     * Extra information for the ROUTE being read in a type 35 reply. It is null outside a ROUTE,
     * and endElement then ignores the child tags.
     */
    private VRRouteSearchItem.ExtraInfo mRouteSearchExtraInfo = null;

    /* Response Object where extracted data is stored */
    private VRWebServiceResponse mWebServiceResponse = null;

    /* Map Prompt Variables */
    private VRWebServiceResponse.UpdateRatingVarsResposne mUpdateRatingVarsRespone = null;
    /**
     * Map prompt result objects for types 37 to 40. Each is created at the first end tag of its
     * reply and attached to the response at once.
     */
    private VRWebServiceResponse.MapPromptCheck mMapPromptCheckRespone = null;
    private VRWebServiceResponse.MapPromptCountryOptions mMapPromptCountryOptionsResponse = null;
    private VRWebServiceResponse.MapPromptCountryOptions.OneGroup mMapPromptOneGroup = null;
    private VRWebServiceResponse.MapPromptCountryOptions.OneOption mMapPromptOneOption = null;
    /**
     * Position inside the nested CATEGORIES, CATEGORY, OPTIONS and OPTION elements of a type 38
     * reply. startElement steps inward and endElement steps back out, and the state decides which
     * object a TITLE, NAME or DESCRIPTION fills.
     */
    private MapCountryOptionParsing mMapOptionsParsingState = MapCountryOptionParsing.MainDoc;
    private List<VRMapPromptCountryList.Country> mMapPromptOtherCountriesList = null;
    private VRMapPromptCountryList.Country mMapPromptCurrentCountry = null;
    /**
     * True inside COUNTRY_LIST; only then do NAME, COUNTRY_ID and COUNTRY end tags build
     * countries.
     */
    private boolean mParsingCountriesList = false;
    private VRWebServiceResponse.MapPromptTopupOptionsResponse mMapPromptTopupOptionsResponse = null;
    private VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption mMapPromptTopupOne = null;
    /**
     * True inside TOKEN_LIST; only then are the fields of token pack options read.
     */
    private boolean mMapPromptParsingTopupList = false;

    // Sub-parsers
    private String mRequestedUrl = null;
    /**
     * Argument holders reused for every event forwarded to a sub-parser, each created on first
     * use.
     */
    private VRWebServiceSubParser.StartElementArgs mStartElementArgs = null;
    private VRWebServiceSubParser.EndElementArgs mEndElementArgs = null;
    /**
     * Sub-parser that receives every start and end event while it is set. It is set when a store
     * element opens and cleared by subParserFinished.
     */
    private VRWebServiceSubParser mActiveSubparser = null;

    /**
     * The response type fixed here decides which branch of startElement and endElement runs for
     * the whole parse. The url is later set on the store page that the sub-parser produces.
     */
    public VRWebServiceResponseHandler(int responseType, String url)
    {
        super();
        mWebServiceResponse = new VRWebServiceResponse(responseType);
        mRequestedUrl = url;
    }

    /**
     * Returns the object every handler writes into. Read before parsing ends, it holds only what
     * has been stored so far.
     */
    public VRWebServiceResponse getParsedData()
    {
        return mWebServiceResponse;
    }

    // ============================================================================================
    // EVENTS
    // ============================================================================================
    @Override
    public void startDocument() throws SAXException
    {
    }

    /**
     * The document events do no work, because each result is stored on the response by the
     * endElement that completes it.
     */
    @Override
    public void endDocument() throws SAXException
    {
    }


    /**
     * Rebuilds an opening tag from the local name and attributes, for example trkpt with lat 1 and
     * lon 2 gives <trkpt lat="1" lon="2">. Only local names are used, so any namespace prefix is
     * dropped.
     */
    private String getStartElementTag(String localName, Attributes atts) {
        StringBuffer out = new StringBuffer();
        out.append("<");
        out.append(localName);
        for (int i = 0; i < atts.getLength(); i++) {
            out.append(" ");
            out.append(atts.getLocalName(i));
            out.append("=\"");
            out.append(atts.getValue(i));
            out.append("\"");
        }
        out.append(">");
        return out.toString();
    }

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException
	{
        // Just building up StartElement tag for keeping
        String startElement = getStartElementTag(localName, atts);
        // Inside embedded sync XML the tag is copied first, so the copy keeps the reply's order.
        // The XML start tag itself is not copied, because mInSyncXML is only set further down.
        if (mInSyncXML) {
            mSyncXMLBuffer.append(startElement);
        }

        // Create a new Element Buffer object and push the current one onto the stack
        if (mCurrentElementBuffer != null) {
            // Saving the parent's buffer lets the parent collect more text once this child closes.
            // The new buffer then holds only this element's text.
            mElementBufferStack.push(mCurrentElementBuffer);
        }
        mCurrentElementBuffer = new StringBuffer();

        // If there is an active sub-parser, let the subparser handle things
        VRWebServiceSubParser subParser = mActiveSubparser;
        // While a sub-parser is active, none of the type branches below run for this element.
        if (subParser != null) {
            if (mStartElementArgs == null) {
                mStartElementArgs = new VRWebServiceSubParser.StartElementArgs();
            }
            mStartElementArgs.set(localName, atts);
            subParser.startElement(mStartElementArgs);
            return;
        }

		// A ROUTE start creates a search item only when none is pending. LOCATION, DIFFICULTY and
		// CATEGORY set mRouteParserState to 1, 2 and 3, and endElement sets it back to 0 when they
		// close.
		if (mWebServiceResponse.getResponseType() == 1) {
			if (localName.equalsIgnoreCase("ROUTE")) {
                if (mCurrentRouteSearchItem == null) {
                    mCurrentRouteSearchItem = new VRRouteSearchItem();
                }
			} else if (localName.equalsIgnoreCase("LOCATION")) {
                mRouteParserState = 1;
			} else if (localName.equalsIgnoreCase("DIFFICULTY")) {
                mRouteParserState = 2;
			} else if (localName.equalsIgnoreCase("CATEGORY")) {
                mRouteParserState = 3;
			}
		} else if (mWebServiceResponse.getResponseType() == 35) {
			if (localName.equalsIgnoreCase("ROUTE")) {
				// Each ROUTE starts a fresh extra-info object, which endElement fills and adds at
				// the ROUTE end.
				mRouteSearchExtraInfo = new VRRouteSearchItem.ExtraInfo();
			}
		} else if (mWebServiceResponse.getResponseType() == 20) {
			if (localName.equalsIgnoreCase("LOCPOINTARRAY")) {
				// Marks the point list, so that a COUNT inside it is read as a point count.
				mPOIInPoly = true;
			}
		} else if (mWebServiceResponse.getResponseType() == 4) {
			if (localName.equalsIgnoreCase("MAP")) {
				// The MAP attributes set the country for every following layer until MAPS closes.
				// A missing or non-numeric symCountryCode gives country 0, because
				// parseShortSafely returns 0 on failure.
				String name = atts.getValue("name");
				String strSymCountryCode = atts.getValue("symCountryCode");
                mCurrentMapCountry = parseShortSafely(strSymCountryCode);
				mWebServiceResponse.setAvailableMapCountryName(mCurrentMapCountry, name);
			} else if (localName.equalsIgnoreCase("LAYER")) {
                // Cleared so that a layer with no geographicBounds element does not take the
                // previous layer's bounds.
                mCurrentMapSearchItemGeographicBounds = null;
				String name = atts.getValue("name");
				String label = atts.getValue("label");
				String scale = atts.getValue("numScale");
				String tileSize = atts.getValue("tileSize");
				String id = atts.getValue("layerID");
				String mapType = atts.getValue("type");
				String description = atts.getValue("desc");

				// Scale and tile size default to 0 when the attribute is missing. A value that is
				// present but not a number gives -1 from parseIntSafely.
				int scaleValue = 0;
				if (scale != null)
					scaleValue = parseIntSafely(scale);

				int tileSizeValue = 0;
				if (tileSize != null)
					tileSizeValue = parseIntSafely(tileSize);

				String httpUrl = atts.getValue("URL");

				String minLayerValue = atts.getValue("minLayer");
				String maxLayerValue = atts.getValue("maxLayer");

				// The bounds are left null here; a later BOUNDS element replaces this item with a
				// copy that carries them.
				mCurrentMapSearchItem = new VRMapSearchItem(mCurrentMapCountry, scaleValue, tileSizeValue,
						name, label, (VRRectangle) null, id, mapType, description);
				mCurrentMapSearchItem.setUrl(httpUrl);
				int minLayerInt = 0;
				if (minLayerValue != null) {
					minLayerInt = parseIntSafely(minLayerValue);
				}
				mCurrentMapSearchItem.setMinimumZoomLayer(minLayerInt);
				int maxLayerInt = 0;
				if (maxLayerValue != null) {
					maxLayerInt = parseIntSafely(maxLayerValue);
				}
				mCurrentMapSearchItem.setMaximumZoomLayer(maxLayerInt);

                // These attributes go straight to parseIntSafely without a null check, so a
                // missing one yields -1 rather than 0.
                int avTileSizeBytes = parseIntSafely(atts.getValue("avTileSizeBytes"));
                mCurrentMapSearchItem.setAverageTileSizeBytes(avTileSizeBytes);

                int maxPreCahchZoom = parseIntSafely(atts.getValue("maxPreCacheZoom"));
                mCurrentMapSearchItem.setMaximumPreCacheZoom(maxPreCahchZoom);

                int maxPreCacheTiles = parseIntSafely(atts.getValue("maxPreCacheTiles"));
				mCurrentMapSearchItem.setMaximumPreCacheTiles(maxPreCacheTiles);

                int protectTile = parseIntSafely(atts.getValue("protectTile"));
                mCurrentMapSearchItem.setProtectTile(protectTile != 0);

                int maxTotalTilesAtMaxZoom = parseIntSafely(atts.getValue("maxTotalTilesAtMaxZoom"));

                String expiresSecondsStr = atts.getValue("expires");
                // The attribute is in seconds and is stored in milliseconds, so 3600 becomes
                // 3600000. A missing attribute gives -1 and so -1000.
                long expires = 1000L * parseLongSafely(expiresSecondsStr);

                int maxUnprotectedCacheCount = parseIntSafely(atts.getValue("maxUnprotectedCacheCount"));
                int maxUnprotectedCacheCountZoomMin = parseIntSafely(atts.getValue("countRangeZoomMin"));
                int maxUnprotectedCacheCountZoomMax = parseIntSafely(atts.getValue("countRangeZoomMax"));

                mCurrentMapSearchItem.setMaxTotalTilesAtMaxZoom(maxTotalTilesAtMaxZoom);
                mCurrentMapSearchItem.setExpires(expires);
                mCurrentMapSearchItem.setMaxUnprotectedCacheCount(maxUnprotectedCacheCount);
                mCurrentMapSearchItem.setMaxUnprotectedCacheZoomFrom(maxUnprotectedCacheCountZoomMin);
                mCurrentMapSearchItem.setMaxUnprotectedCacheZoomTo(maxUnprotectedCacheCountZoomMax);

				String inAppStoreUrlUpgradeSubscription = atts.getValue("inAppStoreUrlUpgradeSubscription");
                mCurrentMapSearchItem.setTotalTilesAtMaxZoomUpgradeStorePage(inAppStoreUrlUpgradeSubscription);
            } else if (localName.equalsIgnoreCase("presetPreCache")) {
                // Pre-cache presets are recorded only while a layer is open; outside a LAYER they
                // are ignored.
                if (mCurrentMapSearchItem != null) {
                    String surfaceName = atts.getValue("name");
                    int zoomMin = parseIntSafely(atts.getValue("zoomMin"));
                    int zoomMax = parseIntSafely(atts.getValue("zoomMax"));
                    int avgTileCount = parseIntSafely(atts.getValue("maxTilesAtMin"));

                    mCurrentMapSearchItem.addOnlineLayerPreCacheSetting(surfaceName, zoomMin, zoomMax, avgTileCount);
                }
            } else if (localName.equalsIgnoreCase("BOUNDS")) {
                // BOUNDS may come as minlat, minlon, maxlat, maxlon or as south, north, east,
                // west. The min/max form is checked first and wins when all four of its values are
                // present.
                String sMinLat = atts.getValue("minlat");
                String sMaxLat = atts.getValue("maxlat");
				String sMinLon = atts.getValue("minlon");
                String sMaxLon = atts.getValue("maxlon");
                String sSouth = atts.getValue("south");
                String sNorth = atts.getValue("north");
                String sEast = atts.getValue("east");
                String sWest = atts.getValue("west");

                VRMapSearchItem newItem = null;
                if (mCurrentMapSearchItem != null) {
                    if (sMinLat != null && sMinLon != null && sMaxLat != null && sMaxLon != null) {
                        newItem = new VRMapSearchItem(mCurrentMapSearchItem.getCountry(), mCurrentMapSearchItem.getScale(),
                                mCurrentMapSearchItem.getTileSize(), mCurrentMapSearchItem.getName(), mCurrentMapSearchItem.getLabel(),
                                parseIntSafely(sMinLat), parseIntSafely(sMinLon), parseIntSafely(sMaxLat), parseIntSafely(sMaxLon));
                    } else if (sSouth != null & sEast != null & sNorth != null & sWest != null) {
                        // VRRectangle receives west, south, east and north in that order.
                        VRRectangle bounds = new VRRectangle(
                                parseIntSafely(sWest),
                                parseIntSafely(sSouth),
                                parseIntSafely(sEast),
                                parseIntSafely(sNorth)
                        );
                        newItem = new VRMapSearchItem(
                                mCurrentMapSearchItem.getCountry(),
                                mCurrentMapSearchItem.getScale(),
                                mCurrentMapSearchItem.getTileSize(),
                                mCurrentMapSearchItem.getName(),
                                mCurrentMapSearchItem.getLabel(),
                                bounds,
                                mCurrentMapSearchItem.getId(),
                                mCurrentMapSearchItem.getType(),
                                mCurrentMapSearchItem.getDesc()
                        );
                    }

                    // Every setting that the constructor does not take is copied here. A new layer
                    // setting read at the LAYER start must be added to this list too, or a BOUNDS
                    // element drops it.
                    if (newItem != null) {
                        newItem.setUrl(mCurrentMapSearchItem.getUrl());
                        newItem.setMinimumZoomLayer(mCurrentMapSearchItem.getMinimumZoomLayer());
                        newItem.setMaximumZoomLayer(mCurrentMapSearchItem.getMaximumZoomLayer());
                        newItem.setIntId(mCurrentMapSearchItem.getIntId());
                        newItem.setOnlineLayerPreCacheSettings(mCurrentMapSearchItem.getOnlineLayerPreCacheSettings());
                        newItem.setAverageTileSizeBytes(mCurrentMapSearchItem.getAverageTileSizeBytes());
                        newItem.setMaximumPreCacheZoom(mCurrentMapSearchItem.getMaximumPreCacheZoom());
                        newItem.setMaximumPreCacheTiles(mCurrentMapSearchItem.getMaximumPreCacheTiles());
                        newItem.setProtectTile(mCurrentMapSearchItem.protectTile());
                        newItem.setMaxTotalTilesAtMaxZoom(mCurrentMapSearchItem.getMaxTotalTilesAtMaxZoom());
                        newItem.setExpires(mCurrentMapSearchItem.getExpires());
                        newItem.setMaxUnprotectedCacheCount(mCurrentMapSearchItem.getMaxUnprotectedCacheCount());
                        newItem.setMaxUnprotectedCacheZoomFrom(mCurrentMapSearchItem.getMaxUnprotectedCacheZoomFrom());
                        newItem.setMaxUnprotectedCacheZoomTo(mCurrentMapSearchItem.getMaxUnprotectedCacheZoomTo());
                        newItem.setTotalTilesAtMaxZoomUpgradeStorePage(mCurrentMapSearchItem.getTotalTilesAtMaxZoomUpgradeStorePage());
                    }

                }

                // If no layer is open, or neither attribute set is complete, the current item
                // becomes null and the LAYER end adds nothing.
                mCurrentMapSearchItem = newItem;
            } else if (localName.equalsIgnoreCase("geographicBounds")) {
                String sSouth = atts.getValue("south");
                String sNorth = atts.getValue("north");
                String sEast = atts.getValue("east");
                String sWest = atts.getValue("west");
                // Kept apart from the item until the LAYER end, so it is not lost when BOUNDS
                // replaces the item.
                mCurrentMapSearchItemGeographicBounds = new VRRectangle(
                        parseIntSafely(sWest),
                        parseIntSafely(sSouth),
                        parseIntSafely(sEast),
                        parseIntSafely(sNorth)
                );
            }
		} else if (mWebServiceResponse.getResponseType() == 11) {
			if (localName.equalsIgnoreCase("WPT")) {
				// Waypoint fields are read only between the WPT start and end; outside them the
				// same tag names fill route-level values.
				inRouteWaypoint = true;
			}
		} else if (mWebServiceResponse.getResponseType() == 17) {
			if (localName.equalsIgnoreCase("BUDDY")) {
				// Nothing really to do here at the start of the anchor tag <BUDDY>
			}
		} else if (mWebServiceResponse.getResponseType() == 23) {
			// <ROUTE>
			if (localName.equalsIgnoreCase("ROUTE")) {
				// Reset values for a new route
				mSyncId = null;
				mSyncLastModified = 0;
				// Every sync value is reset for each ROUTE, so one route's values never carry into
				// the next. Editable starts as true, so a route without an EDITABLE element stays
				// unlocked.
				mSyncRouteEditable = true;
				mSyncRouteBrandImageUrl = null;
				mSyncTitle = null;
				mSyncRouteDescription = null;
				mSyncRouteCategoryId = 0;
				mSyncRouteDifficultyId = -1;
				mSyncLatitude = 0d;
				mSyncLongitude = 0d;
				mSyncRoute = null;
				mInSyncXML = false;
				mSyncXMLBuffer = null;
			} else if(localName.equalsIgnoreCase("XML")) {
				// The children of the XML element are copied as text and later read as GPX. The
				// XML tags themselves are not part of the copy.
				mInSyncXML = true;
				mSyncXMLBuffer = new StringBuffer();
			}
		} else if (mWebServiceResponse.getResponseType() == 30) {
			// <TRACK>
			if (localName.equalsIgnoreCase("TRACK")) {
				// Reset values for a new track
				mSyncId = null;
				// Track sync values are reset for each TRACK, so one track's values never carry
				// into the next.
				mSyncLastModified = 0;
				mSyncTitle = null;
				mSyncLatitude = 0d;
				mSyncLongitude = 0d;
				mSyncTrack = null;
				mInSyncXML = false;
				mSyncXMLBuffer = null;
			} else if(localName.equalsIgnoreCase("XML")) {
				mInSyncXML = true;
				mSyncXMLBuffer = new StringBuffer();
			}
		} else if (mWebServiceResponse.getResponseType() == 27) {
            if (localName.equalsIgnoreCase("store")) {
                // The receiver stores the finished page on the response, together with the url
                // this handler was created for; a null page is ignored.
                VRWebServiceSubParserStorePage pageParser = new VRWebServiceSubParserStorePage(
                        this, new VRStorePage.VRStorePageReceiver()
                    {
                        public void gotStorePage(VRStorePage page) {
                            if (page != null) {
                                page.setUrl(mRequestedUrl);
                                mWebServiceResponse.setStorePage(page);
                            }
                        }
                    });
                // The forwarding at the top of this method covers only later events, so the new
                // sub-parser is given this store start tag directly.
                setSubParser(pageParser);
                if (mStartElementArgs == null) {
                    mStartElementArgs = new VRWebServiceSubParser.StartElementArgs();
                }
                mStartElementArgs.set(localName, atts);
                pageParser.startElement(mStartElementArgs);

                return;
            }
        } else if (mWebServiceResponse.getResponseType() == 38) {
            // Each state steps inward only on its own child tag. An OPTION outside OPTIONS, or a
            // CATEGORY outside CATEGORIES, therefore leaves the state unchanged.
            if (mMapOptionsParsingState == MapCountryOptionParsing.MainDoc) {
                if (localName.equalsIgnoreCase("CATEGORIES")) {
                    mMapOptionsParsingState = MapCountryOptionParsing.Groups;
                }
            } else if (mMapOptionsParsingState == MapCountryOptionParsing.Groups) {
                if (localName.equalsIgnoreCase("CATEGORY")) {
                    mMapOptionsParsingState = MapCountryOptionParsing.OneGroup;
                }
            } else if (mMapOptionsParsingState == MapCountryOptionParsing.OneGroup) {
                if (localName.equalsIgnoreCase("OPTIONS")) {
                    mMapOptionsParsingState = MapCountryOptionParsing.ItemsList;
                }
            } else if (mMapOptionsParsingState == MapCountryOptionParsing.ItemsList) {
                if (localName.equalsIgnoreCase("OPTION")) {
                    mMapOptionsParsingState = MapCountryOptionParsing.Item;
                }
            }
        }  else if (mWebServiceResponse.getResponseType() == 39) {
            // End tags are read as country fields only inside COUNTRY_LIST.
            if (localName.equalsIgnoreCase("COUNTRY_LIST")) {
                mParsingCountriesList = true;
            }
        }  else if (mWebServiceResponse.getResponseType() == 40) {
            if (localName.equalsIgnoreCase("TOKEN_LIST")) {
                mMapPromptParsingTopupList = true;
            }
        } else if (mWebServiceResponse.getResponseType() == 43) {
            // The category list is created at route_subcategories, and route_subcategory starts a
            // new category. The name, verb and adjective tags choose which field the next lang
            // element fills.
            if (localName.equalsIgnoreCase("route_subcategories")) {
                mWebServiceResponse.setRouteCategories(new ArrayList<VRRouteCategory>());
            } else if (localName.equalsIgnoreCase("route_subcategory")) {
                mRouteCategory = new VRRouteCategory();
            } else if (localName.equalsIgnoreCase("name")) {
                mRouteCategoryParsingText = CategoryText.Name;
            } else if (localName.equalsIgnoreCase("verb")) {
                mRouteCategoryParsingText = CategoryText.Verb;
            } else if (localName.equalsIgnoreCase("adjective")) {
                mRouteCategoryParsingText = CategoryText.Adjective;
            } else if (localName.equalsIgnoreCase("lang")) {
                mRouteCategoryCurrentLangId = atts.getValue("id");
            }
        }
	}

    /**
     * States of the type 38 nesting, from the document root down to a single option.
     */
    private enum MapCountryOptionParsing {
        MainDoc,
        Groups,
        OneGroup,
        ItemsList,
        Item
    }

    /**
     * Which category text element is open, if any.
     */
    private enum CategoryText {
        No,
        Name,
        Verb,
        Adjective

    }

    /**
     * Builds the closing tag, for example </trkpt>, for copying into the embedded sync XML.
     */
    private String getEndElementTag(String localName) {
        StringBuffer out = new StringBuffer();
        out.append("</");
        out.append(localName);
        out.append(">");
        return out.toString();
    }

	/**
	 * Handles a closing tag in three steps: tags common to all types, then the branch for the
	 * response type, then onEndElementFinished restores the parent's buffer. The sub-parser path
	 * also restores the buffer, so the stack stays balanced on both paths. The element text is
	 * only what was collected since startElement gave this element a new buffer.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
        // Get current element value as STring
        String elementContents = mCurrentElementBuffer.toString();

        // The closing tag text is built here but used only by the embedded sync XML branches.
        String endTag = getEndElementTag(localName);

        // If there is an active sub-parser, let the subparser handle things
        VRWebServiceSubParser subParser = mActiveSubparser;
        // The sub-parser gets the element name and text, and the common tags below are skipped for
        // it.
        if (subParser != null) {
            if (mEndElementArgs == null) {
                mEndElementArgs = new VRWebServiceSubParser.EndElementArgs();
            }
            mEndElementArgs.set(localName, elementContents);
            subParser.endElement(mEndElementArgs);

            onEndElementFinished();

            return;
        }

		// These common tags are read for every response type, before the type branch.
		if (localName.equalsIgnoreCase("ERROR"))
			mWebServiceResponse.setErrorText(elementContents);
		if (localName.equalsIgnoreCase("ERRCODE") || localName.equalsIgnoreCase("ERRORCODE")) {
			mWebServiceResponse.setErrorCode(parseLongSafely(elementContents));

			// These error codes make the next request open a new session
			long error = mWebServiceResponse.getErrorCode();
			// For these three codes, the server's error text is replaced by a local
			// session-expired message.
			if ((error == 101) || (error == 102) || (error == 18022011002L)) {
				mWebServiceResponse.setErrorText(VRStringTable.loadResourceString(R.string.webservice_session_expired));
				VRHttpInterface.getInstance().requestNewSessionOnNextRequest();
			}
		}

		if (localName.equalsIgnoreCase("INAPPSTORE_LINK")) {
			mWebServiceResponse.setInAppStoreLink(elementContents);
		}
        if (localName.equalsIgnoreCase("BOOL")) {
            // Any value above 0 means true, for example 1. Text that is not a number gives -1 and
            // so false.
            mWebServiceResponse.setAuthOk(parseIntSafely(elementContents) > 0);
        }

        if (localName.equalsIgnoreCase("ACTIVATIONMESSAGE")) {
            mWebServiceResponse.setActivationMessage(elementContents);
        }

		if (mWebServiceResponse.getResponseType() == 19) {
			if (localName.equalsIgnoreCase("SEARCHPROFILE")) {
                int count = parseIntSafely(elementContents);
                // A negative or unparsable count is stored as 0.
                mWebServiceResponse.setAvailablePOICount(count < 0 ? 0 : count);
            }
		} else if (mWebServiceResponse.getResponseType() == 20) {
			// POI fields are kept until the POI end tag builds the result from them.
			if (localName.equalsIgnoreCase("POIID"))
				mPOIId = parseIntSafely(elementContents);
			else if (localName.equalsIgnoreCase("POINAME"))
				mPOIName = elementContents;
			else if (localName.equalsIgnoreCase("CLASSCODE"))
				mPOIClassCode = parseIntSafely(elementContents);
			else if (localName.equalsIgnoreCase("POISUMMARY"))
				mPOISummary = elementContents;
			else if (localName.equalsIgnoreCase("POIICONID"))
				mPOIIconId = parseIntSafely(elementContents);
			else if (localName.equalsIgnoreCase("POITYPE"))
				mPOIType = parseIntSafely(elementContents);
			else if (localName.equalsIgnoreCase("COUNT")) {
				// Inside LOCPOINTARRAY, COUNT sizes the X and Y arrays and resets the slot;
				// outside it, COUNT gives the number of polygons. Negative values become 0 in both
				// cases.
				if (mPOIInPoly) {
					mPOIPointCount = parseIntSafely(elementContents);
					if (mPOIPointCount < 0)
						mPOIPointCount = 0;
					mPOIXPoints = new int[mPOIPointCount];
					mPOIYPoints = new int[mPOIPointCount];
					mPOIPointCounter = 0;
				} else {
					mPOIPolyCount = parseIntSafely(elementContents);
					if (mPOIPolyCount < 0)
						mPOIPolyCount = 0;
				}
			} else if (localName.equalsIgnoreCase("X")) {
				// Values beyond the announced point count are dropped rather than stored.
				if (mPOIXPoints != null && mPOIPointCounter >= 0 && mPOIPointCounter < mPOIXPoints.length) {
					mPOIXPoints[mPOIPointCounter] = parseIntSafely(elementContents);
				}
			} else if (localName.equalsIgnoreCase("Y")) {
				if (mPOIYPoints != null && mPOIPointCounter >= 0 && mPOIPointCounter < mPOIYPoints.length) {
					mPOIYPoints[mPOIPointCounter] = parseIntSafely(elementContents);
					// Only Y moves on to the next slot, so each point needs its X before its Y; an
					// X with no Y is overwritten by the next X.
					mPOIPointCounter++;
				}
			} else if (localName.equalsIgnoreCase("LOCPOINTARRAY")) {
				mPOIInPoly = false;
				// Exactly one point in a single polygon makes a point marker, kept only if no
				// marker exists yet. Any other count, including 0 points, makes a polygon with
				// that many points.
				if (mPOIPointCount == 1 && mPOIPolyCount == 1) {
					// Single point - create a point marker
					if (mPOIMarker == null) {
						mPOIMarker = new VRMarker(new VRIntegerPoint(mPOIXPoints[0], mPOIYPoints[0]));
					}
				} else {
					// Polygon - create on a marker
					VRPolygonMarker currentPoly = new VRPolygonMarker(mPOIPointCount);
					for (int i = 0; i < mPOIPointCount; i++)
						currentPoly.setPoint(i, new VRIntegerPoint(mPOIXPoints[i], mPOIYPoints[i]));
					// Put on the stack
					if (mPOIPolyMarker == null)
						mPOIPolyMarker = currentPoly;
					else
						mPOIPolyMarker.addToInteriorList(currentPoly);
				}
			} else if (localName.equalsIgnoreCase("POI")) {
				// A polygon takes precedence over a point marker, and its bounds are recomputed
				// once all interior parts have been added.
				if (mPOIPolyMarker != null) {
					mPOIMarker = mPOIPolyMarker;
					mPOIPolyMarker.recalcBounds();
				}
				if (mPOIMarker != null) {
					VRRectangle bounds = mPOIMarker.getBounds();
					VRUserMarkerPoint result = new VRUserMarkerPoint();
					// The result is placed by its marker's bounds, whether the marker is a point
					// or a polygon.
					result.setData(mPOIName, null, bounds.left, bounds.top, bounds.right, bounds.bottom, mPOIClassCode);
					if (mPOISummary != null && mPOISummary.length() > 0)
						result.setDescription(mPOISummary);
					// A negative POIID, which includes a missing or unparsable one since those
					// give -1, marks the result as a gazetteer item.
					if (mPOIId < 0)
						result.setIsGazetteerItem();
					else
						result.setPOIID(mPOIId);
					result.setLocked(true); // All POI results locked
					result.setInSearchSet();
					// Icon id 0 counts as a real icon; only negative ids are skipped.
					if (mPOIIconId > -1) {
						result.setIconName(VRIcons.getIconName(mPOIIconId));
					}
					if (mPOIType == 1)
						result.setSystemPoiFlag();
					if (mPOIPolyMarker != null)
						result.setInferior();
					mWebServiceResponse.addToPOISearchResultSet(result);
				}
				// Clearing both markers lets the next POI's LOCPOINTARRAY start a fresh outer
				// polygon.
				mPOIMarker = null;
				mPOIPolyMarker = null;
			}
		} else if (mWebServiceResponse.getResponseType() == 0) {
			// The license key reply. LKEYERRCODE goes through parseIntSafely, so non-numeric text
			// gives -1.
			if (localName.equalsIgnoreCase("LKEYCODE"))
				mWebServiceResponse.setLicenseKey(elementContents);
			else if (localName.equalsIgnoreCase("LKEYERRCODE"))
				mWebServiceResponse.setErrorCode(parseIntSafely(elementContents));
			else if (localName.equalsIgnoreCase("LKEYERRTEXT"))
				mWebServiceResponse.setErrorText(elementContents);
		} else if (mWebServiceResponse.getResponseType() == 1) {
			// In state 0, tags belong to the route itself. The sub-element states below catch X,
			// Y, STRING and ICON before they could be read as route fields.
			if (mRouteParserState == 0) {
				if (localName.equalsIgnoreCase("ROUTE")) {
                    // The pending item goes to the response and is cleared, so the next ROUTE
                    // start creates a new one.
                    if (mCurrentRouteSearchItem != null) {
                        mWebServiceResponse.addRouteSearchItem(mCurrentRouteSearchItem);
                        mCurrentRouteSearchItem = null;
                    }
                } else if (localName.equalsIgnoreCase("ID")) {
					mCurrentRouteSearchItem.setId(elementContents);
				} else if (localName.equalsIgnoreCase("NAME")) {
					mCurrentRouteSearchItem.setName(elementContents);
				} else if (localName.equalsIgnoreCase("ICON")) {
					mCurrentRouteSearchItem.setIconName(elementContents);
				} else if (localName.equalsIgnoreCase("ICON_PATH")) {
					// The icon is downloaded only when ICON has already named it and no file
					// exists for it yet, so ICON must come before ICON_PATH.
					String iconName = mCurrentRouteSearchItem.getIconName();
					if (iconName != null && !VRIcons.fileExistsForIcon(iconName)) {
						File iconFile = VRAndroidIcons.downloadAndSaveIcon(iconName, elementContents);
						VRIcons.addIconFile(iconName, iconFile);
					}
				} else if (localName.equalsIgnoreCase("ICON2")) {
					mCurrentRouteSearchItem.setSecondIconName(elementContents);
				} else if (localName.equalsIgnoreCase("ICON_PATH2")) {
					String iconName = mCurrentRouteSearchItem.getSecondIconName();
					if (iconName != null && !VRIcons.fileExistsForIcon(iconName)) {
						File iconFile = VRAndroidIcons.downloadAndSaveIcon(iconName, elementContents);
						VRIcons.addIconFile(iconName, iconFile);
					}
				} else if (localName.equalsIgnoreCase("RATING")) {
					int rating = parseIntSafely(elementContents);
					// The rating is divided by 5, so 4 gives 0.8 and 5 gives 1.0.
					float ratingDecimal = rating/5f;
					mCurrentRouteSearchItem.setRatingPercent(ratingDecimal);
				} else if (localName.equalsIgnoreCase("PRICE")) {
					mCurrentRouteSearchItem.setCost(parseIntSafely(elementContents));
				} else if (localName.equalsIgnoreCase("PURCHASE_URL")) {
					try {
						// URLs arrive percent-encoded and are decoded as UTF-8, so %2F becomes /
						// and + becomes a space.
						mCurrentRouteSearchItem.setPurchaseURL(URLDecoder.decode(elementContents, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						// Ignore
					}
				} else if (localName.equalsIgnoreCase("INFO_URL")) {
					try {
						mCurrentRouteSearchItem.setInfoURL(URLDecoder.decode(elementContents, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						// Ignore
					}
				} else if (localName.equalsIgnoreCase("LENGTH_KM")) {
					try {
						// Kilometres become whole metres with any fraction cut off, so 12.5 gives
						// 12500. Text that is not a number gives 0.
						double km = Double.parseDouble(elementContents);
						mCurrentRouteSearchItem.setLengthMetres((int)(km*1000d));
					} catch (NumberFormatException nfe) {
						mCurrentRouteSearchItem.setLengthMetres(0);
					}
				}
			} else if (mRouteParserState == 1) {
				if (localName.equalsIgnoreCase("X")) {
					// The route's location is kept as a rectangle collapsed to one point. X
					// replaces the x value and keeps the y read from bottom; Y replaces the y
					// value and keeps the x read from left. Either order ends with both
					// coordinates set.
					VRRectangle bounds = mCurrentRouteSearchItem.getBounds();
					if (bounds == null) {
						bounds = new VRRectangle();
					}
					int oldY = bounds.bottom;
                    int newX = parseIntSafely(elementContents);
					bounds.setRect(newX, oldY, newX, oldY);
					mCurrentRouteSearchItem.setBounds(bounds);
				} else if (localName.equalsIgnoreCase("Y")) {
					VRRectangle bounds = mCurrentRouteSearchItem.getBounds();
					if (bounds == null) {
						bounds = new VRRectangle();
					}
					int oldX = bounds.left;
                    int newY = parseIntSafely(elementContents);
					bounds.setRect(oldX, newY, oldX, newY);
					mCurrentRouteSearchItem.setBounds(bounds);
				}
			} else if (mRouteParserState == 2) {
				// The difficulty keeps both its number and its display string.
				if (localName.equalsIgnoreCase("CONSTANT")) {
					mCurrentRouteSearchItem.setDifficultyInt(parseIntSafely(elementContents));
				} else if (localName.equalsIgnoreCase("STRING")) {
					mCurrentRouteSearchItem.setDifficultyStr(elementContents);
				}
			} else if (mRouteParserState == 3) {
				if (localName.equalsIgnoreCase("STRING")) {
					mCurrentRouteSearchItem.setCategoryDescription(elementContents);
				} else if (localName.equalsIgnoreCase("ICON")) {
					mCurrentRouteSearchItem.setCategoryIconURL(elementContents);
				}
			}

			// Leaving a sub-element returns to state 0, after the sub-element's own end tag has
			// been handled above.
			if (localName.equalsIgnoreCase("LOCATION")
                    || localName.equalsIgnoreCase("DIFFICULTY")
                    || localName.equalsIgnoreCase("CATEGORY")) {
				mRouteParserState = 0;
			}
		} else if (mWebServiceResponse.getResponseType() == 35) {
            // Tags are ignored while no ROUTE is open.
            if (mRouteSearchExtraInfo != null) {
                if (localName.equalsIgnoreCase("ID")) {
                    mRouteSearchExtraInfo.setId(elementContents);
                } else if (localName.equalsIgnoreCase("PUBLISHERNAME")) {
                    mRouteSearchExtraInfo.pulishersName = elementContents;
                } else if (localName.equalsIgnoreCase("DESCRIPTION")) {
                    mRouteSearchExtraInfo.description = elementContents;
                } else if (localName.equalsIgnoreCase("OWNED")) {
                    // Only the text 1, ignoring surrounding spaces, means owned.
                    mRouteSearchExtraInfo.ownedByUser = elementContents != null ? elementContents.trim().equalsIgnoreCase("1") : false;
                } else if (localName.equalsIgnoreCase("ROUTE")) {
                    mWebServiceResponse.addRouteSearchExtraInfo(mRouteSearchExtraInfo);
                    mRouteSearchExtraInfo = null;
                }
            }
        } else if (mWebServiceResponse.getResponseType() == 3) {
			// The auth key reply.
			if (localName.equalsIgnoreCase("AUKEY"))
				mWebServiceResponse.setAuthKey(elementContents);
		} else if (mWebServiceResponse.getResponseType() != 2 && !mInAppStoreRouteTags) {
			// This branch is reached for every type not handled above except 2, and only while
			// mInAppStoreRouteTags is false. Type 2, or a set flag, goes to the route-share branch
			// at the end instead.
			if (mWebServiceResponse.getResponseType() == 4) {
                // The MAPS end resets the country, so layers after it do not take it over.
                if (localName.equalsIgnoreCase("MAPS")) {
                    mCurrentMapCountry = -1;
                } else if (localName.equalsIgnoreCase("LAYER")) {
                    // A layer is added only if its item survived the BOUNDS step. Its geographic
                    // bounds, which may be null, are attached first.
                    if (mCurrentMapSearchItem != null) {
                        mCurrentMapSearchItem.setGeographicBounds(mCurrentMapSearchItemGeographicBounds);
                        mWebServiceResponse.addAvailableMap(mCurrentMapCountry, mCurrentMapSearchItem);
                    }
                    mCurrentMapSearchItem = null;
                } else if (localName.equalsIgnoreCase("copyright")) {
                    mCurrentMapSearchItem.setCopyright(elementContents);
                } else if (localName.equalsIgnoreCase("preview")) {
                    mCurrentMapSearchItem.setPreviewImageUrl(elementContents);
                }
			} else if (mWebServiceResponse.getResponseType() == 5) {
				// The file details reply; FILESIZE is parsed as an int, the price and credit
				// values stay as text.
				if (localName.equalsIgnoreCase("FILENAME"))
					mWebServiceResponse.setFileName(elementContents);
				else if (localName.equalsIgnoreCase("FILESIZE"))
					mWebServiceResponse.setFileSize(parseIntSafely(elementContents));
				else if (localName.equalsIgnoreCase("PRICE"))
					mWebServiceResponse.setPrice(elementContents);
				else if (localName.equalsIgnoreCase("CREDITUSE"))
					mWebServiceResponse.setCreditUse(elementContents);
				else if (localName.equalsIgnoreCase("CREDITLEFT"))
					mWebServiceResponse.setCreditLeft(elementContents);
			} else if (mWebServiceResponse.getResponseType() == 9) {
				if (localName.equalsIgnoreCase("LKEYCODE"))
					mWebServiceResponse.setLicenseKey(elementContents);
			} else if ((mWebServiceResponse.getResponseType() != 7) && (mWebServiceResponse.getResponseType() != 13) && (mWebServiceResponse.getResponseType() != 14) && (mWebServiceResponse.getResponseType() != 15)) {
				// Types 7, 13, 14 and 15 get no handling beyond the common tags read above.
				if (mWebServiceResponse.getResponseType() == 6) {
					if (localName.equalsIgnoreCase("MAPURL"))
						mWebServiceResponse.setMapUrl(elementContents);
				} else if (mWebServiceResponse.getResponseType() == 10) {
					if (localName.equalsIgnoreCase("CREDITUSE"))
						mWebServiceResponse.setCreditUse(elementContents);
					else if (localName.equalsIgnoreCase("CREDITLEFT"))
						mWebServiceResponse.setCreditLeft(elementContents);
				} else if (mWebServiceResponse.getResponseType() == 11) {
					if (localName.equalsIgnoreCase("ROUTE")) {
						// If route finished parsing, set object to be returned
						mWebServiceResponse.setDownloadedRoute(createRouteFromParsedData());
					} else if (localName.equalsIgnoreCase("COUNT")) {
						// Init route waypoint count
						mCurrentRouteWaypointCount = parseIntSafely(elementContents);
						// A negative or unparsable count becomes 0, which leaves all the arrays
						// empty.
						if (mCurrentRouteWaypointCount < 0) {
							mCurrentRouteWaypointCount = 0;
						}
						// All eight arrays share one count. Coordinates and proximity start at -1,
						// so a waypoint that lacks them can be told apart; the text fields start
						// as null.
						mCurrentRouteWaypointIds = new String[mCurrentRouteWaypointCount];
						mCurrentRouteWaypointNames = new String[mCurrentRouteWaypointCount];
						mCurrentRouteWaypointX = new int[mCurrentRouteWaypointCount];
						mCurrentRouteWaypointY = new int[mCurrentRouteWaypointCount];
						mCurrentRouteWaypointDetails = new String[mCurrentRouteWaypointCount];
						mCurrentRouteWaypointProximity = new int[mCurrentRouteWaypointCount];
						mCurrentRouteWaypointIcons = new String[mCurrentRouteWaypointCount];
						mCurrentRouteWaypointIconPaths = new String[mCurrentRouteWaypointCount];
						for (int i=0; i<mCurrentRouteWaypointCount; i++) {
							mCurrentRouteWaypointX[i] = -1;
							mCurrentRouteWaypointY[i] = -1;
							mCurrentRouteWaypointProximity[i] = -1;
						}
						// The index restarts at 0, so the first WPT fills slot 0.
						mCurrentRouteWaypointIndex = 0;
					} else if (localName.equalsIgnoreCase("WPT")) {
						// Finished parsing a waypoint
						inRouteWaypoint = false;
						// The index moves on at each WPT end, so waypoints beyond COUNT fail the
						// range checks below and are dropped.
						mCurrentRouteWaypointIndex++;
					} else if (inRouteWaypoint) {
						// Parsing a waypoint
						if (localName.equalsIgnoreCase("NAME")) {
							// Each waypoint field is stored only when the index lies inside the
							// arrays.
							if (mCurrentRouteWaypointIndex >= 0 && mCurrentRouteWaypointNames != null && mCurrentRouteWaypointIndex < mCurrentRouteWaypointNames.length) {
								mCurrentRouteWaypointNames[mCurrentRouteWaypointIndex] = elementContents;
							}
						} else if (localName.equalsIgnoreCase("ID")) {
							if (mCurrentRouteWaypointIndex >= 0 && mCurrentRouteWaypointIds != null && mCurrentRouteWaypointIndex < mCurrentRouteWaypointIds.length) {
								mCurrentRouteWaypointIds[mCurrentRouteWaypointIndex] = elementContents;
							}
						} else if (localName.equalsIgnoreCase("X")) {
							if (mCurrentRouteWaypointIndex >= 0 && mCurrentRouteWaypointX != null && mCurrentRouteWaypointIndex < mCurrentRouteWaypointX.length) {
								mCurrentRouteWaypointX[mCurrentRouteWaypointIndex] = parseIntSafely(elementContents);
							}
						} else if (localName.equalsIgnoreCase("Y")) {
							if (mCurrentRouteWaypointIndex >= 0 && mCurrentRouteWaypointY != null && mCurrentRouteWaypointIndex < mCurrentRouteWaypointY.length) {
								mCurrentRouteWaypointY[mCurrentRouteWaypointIndex] = parseIntSafely(elementContents);
							}
						} else if (localName.equalsIgnoreCase("DETAIL")) {
							if (mCurrentRouteWaypointIndex >= 0 && mCurrentRouteWaypointDetails != null && mCurrentRouteWaypointIndex < mCurrentRouteWaypointDetails.length) {
								mCurrentRouteWaypointDetails[mCurrentRouteWaypointIndex] = elementContents;
							}
						} else if (localName.equalsIgnoreCase("PROXIMITY")) {	
							if (mCurrentRouteWaypointIndex >= 0 && mCurrentRouteWaypointProximity != null && mCurrentRouteWaypointIndex < mCurrentRouteWaypointProximity.length) {
								mCurrentRouteWaypointProximity[mCurrentRouteWaypointIndex] = parseIntSafely(elementContents);
							}
						} else if (localName.equalsIgnoreCase("ICON")) {
							if (mCurrentRouteWaypointIndex >= 0 && mCurrentRouteWaypointIcons != null && mCurrentRouteWaypointIndex < mCurrentRouteWaypointIcons.length) {
								mCurrentRouteWaypointIcons[mCurrentRouteWaypointIndex] = elementContents;
							}
						} else if (localName.equalsIgnoreCase("ICONPATH")) {
							if (mCurrentRouteWaypointIndex >= 0 && mCurrentRouteWaypointIconPaths != null && mCurrentRouteWaypointIndex < mCurrentRouteWaypointIconPaths.length) {
								mCurrentRouteWaypointIconPaths[mCurrentRouteWaypointIndex] = elementContents;
							}
						} 
					} else {
						// Parsing main route element
						if (localName.equalsIgnoreCase("ID")) {
							// Outside a WPT, the same tag names fill route-level values.
							mCurrentRouteId = elementContents;
						} else if (localName.equalsIgnoreCase("NAME")) {
							mCurrentRouteName = elementContents;
						} else if (localName.equalsIgnoreCase("DESCRIPTION")) {
							mCurrentRouteDescription = elementContents;
						} else if (localName.equalsIgnoreCase("CATEGORYID")) {
							// Negative or unparsable category ids become 0.
							mCurrentRouteCategoryId = parseIntSafely(elementContents);
							if (mCurrentRouteCategoryId < 0) {
								mCurrentRouteCategoryId = 0;
							}
						} else if (localName.equalsIgnoreCase("DIFFICULTYID")) {
							// Negative or unparsable difficulty ids stay -1, and
							// createRouteFromParsedData later replaces them with its default.
							mCurrentRouteDifficultyId = parseIntSafely(elementContents);
							if (mCurrentRouteDifficultyId < 0) {
								mCurrentRouteDifficultyId = -1;
							}
						} else if (localName.equalsIgnoreCase("ICON")) {
							mCurrentRouteIcon = elementContents;
						} else if (localName.equalsIgnoreCase("ICONPATH")) {
							mCurrentRouteIconPath = elementContents;
						} else if (localName.equalsIgnoreCase("PROXIMITY")) {
							mCurrentRouteProximity = parseIntSafely(elementContents);
						} 
					}
				} else if (mWebServiceResponse.getResponseType() == 17) {
					// Each BUDDY end adds one update built from the current buddy values.
					if (localName.equalsIgnoreCase("BUDDY")) {
						mWebServiceResponse.addBuddyUpdate(createBuddyFromParsedData());
					} else if (localName.equalsIgnoreCase("REF")) {
						mBuddyId = elementContents;
					} else if (localName.equalsIgnoreCase("ALT")) {
						mBuddyAlt = parseIntSafely(elementContents);
					} else if (localName.equalsIgnoreCase("SPD")) {
						mBuddySpd = parseDoubleSafely(elementContents);
					} else if (localName.equalsIgnoreCase("HDG")) {
						mBuddyHdg = parseIntSafely(elementContents);
					} else if (localName.equalsIgnoreCase("LAT")) {
						mBuddyLat = parseDoubleSafely(elementContents);
					} else if (localName.equalsIgnoreCase("LONG")) {
						mBuddyLon = parseDoubleSafely(elementContents);
					} else if (localName.equalsIgnoreCase("LASTSEEN")) {
						// Value is seconds since last update
                        long timeDiff = parseIntSafely(elementContents) * 1000L;
						// LASTSEEN is turned into an absolute time, so 30 gives the current time
						// minus 30000 ms.
						mBuddyLastSeen = System.currentTimeMillis() - timeDiff;
					} else if (localName.equalsIgnoreCase("BUDDYLIST")) {
						// Check to see if there are buddies to display...otherwise, flag this up as
						// an error.
						if (mWebServiceResponse.getBuddyUpdateList() == null || mWebServiceResponse.getBuddyUpdateList().size() <= 0) {
                            // The BUDDYLIST text becomes the error text only when no buddy was
                            // added before the list closed.
                            mWebServiceResponse.setErrorText(elementContents);
                        }
					}
				} else if (mWebServiceResponse.getResponseType() == 22) {
					// In the sync reply, SYNC and the list tags ROUTES, TRACKS, LICENSEKEYS and
					// BBLIST carry nothing. Each ROUTE, TRACK or BB end records the values read
					// inside it.
					if (!localName.equalsIgnoreCase("SYNC")) {
						if (localName.equalsIgnoreCase("SERVERTIME")) {
                            mWebServiceResponse.setSyncServerTimestamp(VRSyncManager.parseSyncTimestamp(elementContents));
                        } else if (localName.equalsIgnoreCase("LICENSEKEYS")) {
                        } else if (localName.equalsIgnoreCase("KEY")) {
                            mWebServiceResponse.addMapLicenseKey(elementContents);
						} else if (localName.equalsIgnoreCase("ROUTES")) {
                        } else if (localName.equalsIgnoreCase("ROUTE")) {
                            // ID and LASTMODIFIED must close before the ROUTE end for their values
                            // to be recorded with this route.
                            mWebServiceResponse.addSyncRouteTime(mSyncId, mSyncLastModified);
						} else if (localName.equalsIgnoreCase("TRACKS")) {
                        } else if (localName.equalsIgnoreCase("TRACK")) {
                            mWebServiceResponse.addSyncTrackTime(mSyncId, mSyncLastModified);
						} else if (localName.equalsIgnoreCase("ID")) {
                            mSyncId = elementContents;
						} else if (localName.equalsIgnoreCase("LASTMODIFIED")) {
							mSyncLastModified = VRSyncManager.parseSyncTimestamp(elementContents);
						} else if (localName.equalsIgnoreCase("BBLIST")) {
						} else if (localName.equalsIgnoreCase("BB")) {
                            // BB reuses mSyncLastModified, so it records whatever LASTMODIFIED
                            // last set.
                            mWebServiceResponse.addSyncBuddyInfo(mSyncBuddyName, mSyncBuddyPin, mSyncLastModified);
						} else if (localName.equalsIgnoreCase("USERNAME")) {
                            mSyncBuddyName = elementContents;
						} else if (localName.equalsIgnoreCase("PIN")) {
                            mSyncBuddyPin = elementContents;
                        } else if (localName.equalsIgnoreCase("BB_PROFILE_PICTURE")) {
                            mSyncBuddyProfilePicture = elementContents;
                        } else if (localName.equalsIgnoreCase("BB_UPDATE_FREQUENCY")) {
                            mWebServiceResponse.setBuddyBeaconUpdateFrequency(parseIntSafely(elementContents));
                        } else if (localName.equalsIgnoreCase("BB_PIN")) {
                            mWebServiceResponse.setBuddyBeaconPIN(elementContents);
                        } else if (localName.equalsIgnoreCase("BB_AUTOSTART")) {
                            // Autostart is on only for the value 1.
                            mWebServiceResponse.setBuddyAutoStart(parseIntSafely(elementContents) == 1);
                        } else if (localName.equalsIgnoreCase("UNITS")) {
                            mWebServiceResponse.setDisplayUnits(elementContents);
                            // Extra user auth response elements
                        } else if (localName.equalsIgnoreCase("FIRST_NAME")) {
                            mWebServiceResponse.resultUserFirstName = elementContents;
                        } else if (localName.equalsIgnoreCase("LAST_NAME")) {
                            mWebServiceResponse.resultUserLastName = elementContents;
                        } else if (localName.equalsIgnoreCase("PROFILE_PICTURE_ORIGINAL")) {
                            mWebServiceResponse.resultUserProfilePicture = elementContents;
                        }
					}
				} else if (mWebServiceResponse.getResponseType() == 29) {
					// The account details reply; every child of SYNC other than these three is
					// ignored.
					if (!localName.equalsIgnoreCase("SYNC")) {
						if (localName.equalsIgnoreCase("USERNAME")) {
                            mWebServiceResponse.setUsername(elementContents);
                        } else if (localName.equalsIgnoreCase("ENCODED_PASSWORD")) {
                            mWebServiceResponse.setEncodedPassword(elementContents);
                        } else if (localName.equalsIgnoreCase("DISPLAY_UNITS")) {
                            mWebServiceResponse.setDisplayUnits(elementContents);
						}
					}
				} else if (mWebServiceResponse.getResponseType() == 30) {
					// Inside embedded XML, each end tag and its trimmed text are copied. Non-empty
					// text goes into a CDATA section, so characters such as < survive the second
					// parse. Because text is written when its element ends, a parent's own text
					// lands after its children's tags.
					if (mInSyncXML) {
						// Add XML contents to buffer (preserving elements)
						elementContents = elementContents.trim();
						if (elementContents.length() > 0) {
							mSyncXMLBuffer.append("<![CDATA[");
							mSyncXMLBuffer.append(elementContents);
							mSyncXMLBuffer.append("]]>");
						}
						// The XML end tag itself is not copied; the buffer now holds only the
						// child elements, and it is read as GPX.
						if (localName.equalsIgnoreCase("XML")) {
							// Finished with XML, so convert to track and add
							// to sync buffer if converted
							mInSyncXML = false;
							Vector<VRBaseObject> objectList = new Vector<VRBaseObject>(3);
							// readGPX fills objectList. Only the first object is looked at, and it
							// is kept only when its type value is 9, the value this branch casts
							// to VRTrack.
							boolean success = VRGPXConvertor.readGPX(null, new InputSource(new BufferedReader(new StringReader(mSyncXMLBuffer.toString()))), objectList, false);
							if (success && objectList.size() > 0) {
								if (objectList.elementAt(0).getTypeValue() == 9) {
									// Got a track
									mSyncTrack = (VRTrack)objectList.elementAt(0);
								}
							} else {
								// A failed read, or a read that returned no objects, sets the
								// not-found error text. A first object of another type leaves the
								// track null without an error.
								mWebServiceResponse.setErrorText(VRStringTable.loadResourceString(R.string.sync_object_not_found));
							}
                            // The buffer is dropped after reading; the next XML start creates a
                            // new one.
                            mSyncXMLBuffer = null;
						} else {
							// Add the ending XML tag to the buffer
							mSyncXMLBuffer.append(endTag);
						}
					} else {
						if (localName.equalsIgnoreCase("SYNC")) {
						} else if (localName.equalsIgnoreCase("TRACKS")) {
						} else if (localName.equalsIgnoreCase("TRACK")) {
							// A TRACK whose XML gave no track is skipped. Otherwise the track gets
							// its id, name and modified time, and its position is stored under the
							// same id.
							if (mSyncTrack != null) {
                                mSyncTrack.setTrackServerId(mSyncId);
                                mSyncTrack.setName(mSyncTitle);
                                mSyncTrack.setLocallyModified(mSyncLastModified);
                                mWebServiceResponse.addDownloadedSyncTrack(mSyncTrack);
                                mWebServiceResponse.addSyncTrackLatLon(mSyncId, new VRDoublePoint(mSyncLatitude, mSyncLongitude));
							}
						} else if (localName.equalsIgnoreCase("ID")) {
                            mSyncId = elementContents;
						} else if (localName.equalsIgnoreCase("NAME")) {
                            mSyncTitle = elementContents;
						} else if (localName.equalsIgnoreCase("LATITUDE")) {
                            mSyncLatitude  = parseDoubleSafely(elementContents);
						} else if (localName.equalsIgnoreCase("LONGITUDE")) {
                            mSyncLongitude = parseDoubleSafely(elementContents);
						} else if (localName.equalsIgnoreCase("MODIFIED")) {
							mSyncLastModified = VRSyncManager.parseSyncTimestamp(elementContents);
						}
					}
				} else if (mWebServiceResponse.getResponseType() == 23) {
					// The same steps as in the track reply, applied to the route being synced.
					if (mInSyncXML) {
						// Add XML contents to buffer (preserving elements)
						elementContents = elementContents.trim();
						if (elementContents.length() > 0) {
							mSyncXMLBuffer.append("<![CDATA[");
							mSyncXMLBuffer.append(elementContents);
							mSyncXMLBuffer.append("]]>");
						}
						if (localName.equalsIgnoreCase("XML")) {
							// Finished with XML, so convert to route and add
							// to sync buffer if converted
							mInSyncXML = false;
							Vector<VRBaseObject> objectList = new Vector<VRBaseObject>(3);
							boolean success = VRGPXConvertor.readGPX(null, new InputSource(new BufferedReader(new StringReader(mSyncXMLBuffer.toString()))), objectList, false);
							if (success && objectList.size() > 0) {
								// Only a first object whose type value is 8 is kept, and it is
								// cast to VRRoute.
								if (objectList.elementAt(0).getTypeValue() == 8) {
									// Got a route
									mSyncRoute = (VRRoute)objectList.elementAt(0);
								}
							} else {
								mWebServiceResponse.setErrorText(VRStringTable.loadResourceString(R.string.sync_object_not_found));
							}
                            mSyncXMLBuffer = null;
						} else {
							// Add the ending XML tag to the buffer
							mSyncXMLBuffer.append(endTag);
						}
					} else {
						if (localName.equalsIgnoreCase("SYNC")) {
						} else if (localName.equalsIgnoreCase("ROUTES")) {
						} else if (localName.equalsIgnoreCase("ROUTE")) {
							if (mSyncRoute != null) {
                                mSyncRoute.setRouteId(mSyncId);
                                // Routes sent as not editable are flagged as system objects and
                                // locked.
                                if (!mSyncRouteEditable) {
                                    mSyncRoute.setSystemPoiFlag();
                                    mSyncRoute.setLocked(true);
                                }
                                mSyncRoute.setName(mSyncTitle);
                                mSyncRoute.setDescription(mSyncRouteDescription);
                                mSyncRoute.setRouteCategory(mSyncRouteCategoryId);
                                mSyncRoute.setRouteDifficulty(mSyncRouteDifficultyId);
                                mSyncRoute.setPointsNeedResave();
                                // A non-empty BRANDICON becomes the icon name through VRIcons;
                                // otherwise the route keeps the icon from its GPX.
                                if (mSyncRouteBrandImageUrl != null && mSyncRouteBrandImageUrl.length() > 0) {
                                    mSyncRoute.setIconName(VRIcons.resolveSyncRouteIconReference(mSyncRouteBrandImageUrl));
                                }
                                mSyncRoute.setLocallyModified(mSyncLastModified);
                                mWebServiceResponse.addDownloadedSyncRoute(mSyncRoute);
                                mWebServiceResponse.addSyncRouteLatLon(mSyncId, new VRDoublePoint(mSyncLatitude, mSyncLongitude));
							}
                        } else if (localName.equalsIgnoreCase("ROUTEID")) {
                            mSyncId = elementContents;
						} else if (localName.equalsIgnoreCase("EDITABLE")) {
                            // Any value other than 0 counts as editable.
                            mSyncRouteEditable = parseIntSafely(elementContents) != 0;
						} else if (localName.equalsIgnoreCase("TITLE")) {
                            mSyncTitle = elementContents;
						} else if (localName.equalsIgnoreCase("DESCRIPTION")) {
                            mSyncRouteDescription = elementContents;
						} else if (localName.equalsIgnoreCase("CATEGORYID")) {
                            mSyncRouteCategoryId = parseIntSafely(elementContents);
						} else if (localName.equalsIgnoreCase("DIFFICULTYID")) {
                            mSyncRouteDifficultyId = parseIntSafely(elementContents);
						} else if (localName.equalsIgnoreCase("BRANDICON")) {
							mSyncRouteBrandImageUrl = elementContents;
						} else if (localName.equalsIgnoreCase("LATITUDE")) {
                            mSyncLatitude  = parseDoubleSafely(elementContents);
						} else if (localName.equalsIgnoreCase("LONGITUDE")) {
                            mSyncLongitude = parseDoubleSafely(elementContents);
						} else if (localName.equalsIgnoreCase("LASTMODIFIED")) {
							mSyncLastModified = VRSyncManager.parseSyncTimestamp(elementContents);
						} else if (localName.equalsIgnoreCase("PURCHASED")) {
						}
					}
				} else if (mWebServiceResponse.getResponseType() == 25) {
					// Route upload replies (type 25) and track upload replies (type 24) each
					// return a server time and the new id.
					if (!localName.equalsIgnoreCase("SYNC")) {
						if (localName.equalsIgnoreCase("SERVERTIME")) {
                            mWebServiceResponse.setSyncServerTimestamp(VRSyncManager.parseSyncTimestamp(elementContents));
                        } else if (localName.equalsIgnoreCase("ROUTEID")) {
                            mWebServiceResponse.setSyncRouteId(elementContents);
						}
					}
				} else if (mWebServiceResponse.getResponseType() == 24) {
					if (!localName.equalsIgnoreCase("SYNC")) {
						if (localName.equalsIgnoreCase("SERVERTIME")) {
                            mWebServiceResponse.setSyncServerTimestamp(VRSyncManager.parseSyncTimestamp(elementContents));
                        } else if (localName.equalsIgnoreCase("TRACKID")) {
                            mWebServiceResponse.setSyncTrackId(elementContents);
						}
					}
				} else if (mWebServiceResponse.getResponseType() == 26) {
					// VALIDATE closes after its children, so any ERROR or ERRCODE inside it has
					// already been read, and auth is ok only when no error was recorded.
					if (localName.equalsIgnoreCase("VALIDATE")) {
                        // Check to see if the validate response has error showed, and flag it up in auth response
						mWebServiceResponse.setAuthOk(!mWebServiceResponse.isError());
                    } else if (localName.equalsIgnoreCase("LICENSEKEYS")) {
                    } else if (localName.equalsIgnoreCase("KEY")) {
                        mWebServiceResponse.addMapLicenseKey(elementContents);
                    } else if (localName.equalsIgnoreCase("OPTIONLIST")) {
                    } else if (localName.equalsIgnoreCase("OPTION")) {
                        // Each OPTION end adds the primary text, secondary text and code read most
                        // recently.
                        mWebServiceResponse.addAccountValidateOption(mValidateOptionPrimaryTxt, mValidateOptionSecondaryTxt, mValidateOptionCode);
                    } else if (localName.equalsIgnoreCase("PRIMARYTEXT")) {
                        mValidateOptionPrimaryTxt = elementContents;
                    } else if (localName.equalsIgnoreCase("SECONDARYTEXT")) {
                        mValidateOptionSecondaryTxt = elementContents;
                    } else if (localName.equalsIgnoreCase("OPTIONCODE")) {
                        mValidateOptionCode = elementContents;
					}
				} else if (mWebServiceResponse.getResponseType() == 27) {
                    // Parsed in sub-parser
				} else if (mWebServiceResponse.getResponseType() == 28) {
					// An order is kept only when it had a product_id. Most order fields are
					// cleared either way, ready for the next order.
					if (localName.equalsIgnoreCase("order")) {
						// Finished parsing an order, if the order item wasn't
						// null, add it to the result
						if (mBillingProductId != null) {
							VRVerifiedOrder order = new VRVerifiedOrder(
										mBillingNotificationId,
										mBillingOrderId, 
										mBillingProductId, 
										mBillingPurchaseTime, 
										mBillingPurchaseState);
							order.setProductType(mBillingProductType);
							order.setPurchaseToken(mBillingPurchaseToken);
							order.setPackageName(mBillingPackageName);
							mWebServiceResponse.addVerifiedOrder(order);
						}
                        mBillingNotificationId = null;
                        mBillingOrderId = null;
                        mBillingProductId = null;
                        mBillingPurchaseTime = 0;
						mBillingProductType = null;
						mBillingPurchaseToken = null;
                        mBillingPurchaseState = 1;
                    } else if (localName.equalsIgnoreCase("notification_id")) {
                        mBillingNotificationId = elementContents;
                    } else if (localName.equalsIgnoreCase("order_id")) {
                        mBillingOrderId = elementContents;
					} else if (localName.equalsIgnoreCase("product_type")) {
						mBillingProductType = elementContents;
					} else if (localName.equalsIgnoreCase("product_id")) {
                        mBillingProductId = elementContents;
                    } else if (localName.equalsIgnoreCase("purchase_time")) {
                        // The purchase time is read as a long, so values above the int range fit.
                        mBillingPurchaseTime = parseLongSafely(elementContents);
                    } else if (localName.equalsIgnoreCase("purchase_state")) {
                        mBillingPurchaseState = parseIntSafely(elementContents);
					} else if (localName.equalsIgnoreCase("purchaseToken")) {
						mBillingPurchaseToken = elementContents;
					} else if (localName.equalsIgnoreCase("package_name")) {
						mBillingPackageName = elementContents;
                    }
				} else if (mWebServiceResponse.getResponseType() == 31) {
					// PATH is stored as the map URL, and the part after its last / as the file
					// name, so a/b/c.dat gives c.dat. A path with no / is used whole.
					if (localName.equalsIgnoreCase("PATH")) {
						mWebServiceResponse.setMapUrl(elementContents);
						String fileName = elementContents;
						if (fileName.contains("/")) {
							fileName = fileName.substring(fileName.lastIndexOf("/")+1);
						}
						mWebServiceResponse.setFileName(fileName);
					} else if (localName.equalsIgnoreCase("SIZE")) {
						mWebServiceResponse.setFileSize(parseIntSafely(elementContents));
					}
				} else if (mWebServiceResponse.getResponseType() == 32) {
					if (!localName.equalsIgnoreCase("MAPLAYER")) {
						if (localName.equalsIgnoreCase("URL")) {
                            mWebServiceResponse.setMapPreviewImageURL(elementContents);
                        }
					}
				} else if (mWebServiceResponse.getResponseType() == 34) {
					if (localName.equalsIgnoreCase("SUCCESS")) {
                        // Only the text 1, ignoring surrounding spaces, means success.
                        mWebServiceResponse.setAuthOk(elementContents.trim().equalsIgnoreCase("1"));
                    }
				} else if (mWebServiceResponse.getResponseType() == 36) {
					// The rating object is created at the first end tag and handed to the response
					// only when RatingsVariables closes.
					if (mUpdateRatingVarsRespone == null) {
						mUpdateRatingVarsRespone = new VRWebServiceResponse.UpdateRatingVarsResposne();
					}

					// Cancel counts by its presence alone; its text is not read.
					if (localName.equalsIgnoreCase("Cancel")) {
						mUpdateRatingVarsRespone.isCanceled = true;
					} else if (localName.equalsIgnoreCase("InstallDays")) {
						mUpdateRatingVarsRespone.installDays = parseIntSafely(elementContents.trim());
					} else if (localName.equalsIgnoreCase("RunCount")) {
						mUpdateRatingVarsRespone.runCount = parseIntSafely(elementContents.trim());
					} else if (localName.equalsIgnoreCase("Score")) {
						mUpdateRatingVarsRespone.score = parseIntSafely(elementContents.trim());
					} else if (localName.equalsIgnoreCase("RatingsVariables")) {
						mWebServiceResponse.setUpdateRatingVarsRespone(mUpdateRatingVarsRespone);
					}
				} else if (mWebServiceResponse.getResponseType() == 41) {
					if (localName.equalsIgnoreCase("RESULT")) {
						// Any result other than 1 or 2, including unparsable text, leaves Error.
						mWebServiceResponse.mFetchUrlResponse = VRStoreActionBundle.LinkFetchResult.Error;
						int result = parseIntSafely(elementContents);
						if (result == 1) {
							mWebServiceResponse.mFetchUrlResponse = VRStoreActionBundle.LinkFetchResult.OK;
						} else if (result == 2) {
							mWebServiceResponse.mFetchUrlResponse = VRStoreActionBundle.LinkFetchResult.SkipAppstorePurchases;
						}
					}
				} else if (mWebServiceResponse.getResponseType() == 42) {
					if (localName.equalsIgnoreCase("completed")) {
						mWebServiceResponse.mStoreUnlockableFeatureCompleted = parseIntSafely(elementContents) == 1;
					}
				} else if (mWebServiceResponse.getResponseType() == 37) {
					// Created and attached at the first end tag, so the response carries the
					// object even if SHOW never appears.
					if (mMapPromptCheckRespone == null) {
						mMapPromptCheckRespone = new VRWebServiceResponse.MapPromptCheck();
						mWebServiceResponse.setMapPromptResponse(mMapPromptCheckRespone);
					}

					if (localName.equalsIgnoreCase("SHOW")) {
						mMapPromptCheckRespone.prompt = parseIntSafely(elementContents) == 1;
					}
				} else if (mWebServiceResponse.getResponseType() == 38) {
					// Created and attached at the first end tag, so the response carries it even
					// when the reply has no categories.
					if (mMapPromptCountryOptionsResponse == null) {
						mMapPromptCountryOptionsResponse = new VRWebServiceResponse.MapPromptCountryOptions();
						mWebServiceResponse.setMapPromptCountryOptionsResponse(mMapPromptCountryOptionsResponse);
					}

					// Closing tags first step the state outward, so the field checks below use the
					// state of the enclosing element. For example, a TITLE directly under the root
					// is read in MainDoc, and a TITLE inside OPTION is read in Item.
					if (localName.equalsIgnoreCase("CATEGORIES") && mMapOptionsParsingState == MapCountryOptionParsing.Groups) {
						mMapOptionsParsingState = MapCountryOptionParsing.MainDoc;
					} else if (localName.equalsIgnoreCase("CATEGORY") && mMapOptionsParsingState == MapCountryOptionParsing.OneGroup) {
						mMapOptionsParsingState = MapCountryOptionParsing.Groups;
						if (mMapPromptOneGroup != null) {
							// A group joins the response when its CATEGORY closes, together with
							// the options added to it meanwhile.
							mMapPromptCountryOptionsResponse.addGroup(mMapPromptOneGroup);
							mMapPromptOneGroup = null;
						}
					} else if (localName.equalsIgnoreCase("OPTIONS") && mMapOptionsParsingState == MapCountryOptionParsing.ItemsList) {
						mMapOptionsParsingState = MapCountryOptionParsing.OneGroup;
					} else if (localName.equalsIgnoreCase("OPTION") && mMapOptionsParsingState == MapCountryOptionParsing.Item) {
						mMapOptionsParsingState = MapCountryOptionParsing.ItemsList;
						// An option is added only if its group object already exists; otherwise it
						// stays pending.
						if (mMapPromptOneOption != null && mMapPromptOneGroup != null) {
							mMapPromptOneGroup.addOption(mMapPromptOneOption);
							mMapPromptOneOption = null;
						}
					}

					if (mMapOptionsParsingState == MapCountryOptionParsing.MainDoc) {
						if (localName.equalsIgnoreCase("TITLE")) {
							mMapPromptCountryOptionsResponse.title = elementContents.trim();
						} else if (localName.equalsIgnoreCase("COUNTRY_ID")) {
							mMapPromptCountryOptionsResponse.countryCode = parseShortSafely(elementContents.trim());
						} else if (localName.equalsIgnoreCase("DESCRIPTION")) {
							mMapPromptCountryOptionsResponse.description = elementContents.trim();
						} else if (localName.equalsIgnoreCase("LOGO")) {
							mMapPromptCountryOptionsResponse.logoImageUrl = elementContents.trim();
						}
					} else if (mMapOptionsParsingState == MapCountryOptionParsing.OneGroup) {
						// The group object is created at the first end tag seen directly inside
						// CATEGORY, such as IMAGE, NAME or TYPE.
						if (mMapPromptOneGroup == null) {
							mMapPromptOneGroup = new VRWebServiceResponse.MapPromptCountryOptions.OneGroup();
						}
						if (localName.equalsIgnoreCase("IMAGE")) {
							mMapPromptOneGroup.imageUrl = elementContents.trim();
						} else if (localName.equalsIgnoreCase("NAME")) {
							mMapPromptOneGroup.name = elementContents.trim();
						} else if (localName.equalsIgnoreCase("TYPE")) {
							// Only the type text PREMIUM, in any case, marks the group as premium.
							mMapPromptOneGroup.isPremium = elementContents.trim().equalsIgnoreCase("PREMIUM");
						}
					} else if (mMapOptionsParsingState == MapCountryOptionParsing.Item) {
						if (mMapPromptOneOption == null) {
							mMapPromptOneOption = new VRWebServiceResponse.MapPromptCountryOptions.OneOption();
						}
						if (localName.equalsIgnoreCase("TITLE")) {
							mMapPromptOneOption.title = elementContents.trim();
						} else if (localName.equalsIgnoreCase("DESCRIPTION")) {
							mMapPromptOneOption.caption = elementContents.trim();
						} else if (localName.equalsIgnoreCase("INDICATIVE_PRICE")) {
							mMapPromptOneOption.price = elementContents.trim();
						} else if (localName.equalsIgnoreCase("URL")) {
							mMapPromptOneOption.actionUrl = elementContents.trim();
						}
					}
				} else if (mWebServiceResponse.getResponseType() == 39) {
					// Created and attached at the first end tag, so an empty list still reaches
					// the response.
					if (mMapPromptOtherCountriesList == null) {
						mMapPromptOtherCountriesList = new ArrayList<>();
						mWebServiceResponse.setMapPromptOtherCountriesList(mMapPromptOtherCountriesList);
					}

					// The COUNTRY_LIST end clears the flag before the check below, so that end tag
					// adds nothing.
					if (localName.equalsIgnoreCase("COUNTRY_LIST")) {
						mParsingCountriesList = false;
					}

					if (mParsingCountriesList) {
						if (mMapPromptCurrentCountry == null) {
							mMapPromptCurrentCountry = new VRMapPromptCountryList.Country();
						}

						if (localName.equalsIgnoreCase("NAME")) {
							mMapPromptCurrentCountry.setName(elementContents.trim());
						} else if (localName.equalsIgnoreCase("COUNTRY_ID")) {
							mMapPromptCurrentCountry.setCountryId(parseIntSafely(elementContents.trim()));
						} else if (localName.equalsIgnoreCase("COUNTRY")) {
							// A country is added, and replaced by a fresh one, only when isValid
							// accepts it.
							if (mMapPromptCurrentCountry.isValid()) {
								mMapPromptOtherCountriesList.add(mMapPromptCurrentCountry);
								mMapPromptCurrentCountry = null;
							}
						}
					}
				} else if (mWebServiceResponse.getResponseType() == 40) {
					if (mMapPromptTopupOptionsResponse == null) {
						mMapPromptTopupOptionsResponse = new VRWebServiceResponse.MapPromptTopupOptionsResponse();
						mWebServiceResponse.setMapPromptTopupOptionsResponse(mMapPromptTopupOptionsResponse);
					}

					// The TOKEN_LIST end clears the flag first, so the list's own end tag falls to
					// the INFO and HELP_URL checks.
					if (localName.equalsIgnoreCase("TOKEN_LIST")) {
						mMapPromptParsingTopupList = false;
					}

					if (!mMapPromptParsingTopupList) {
						if (localName.equalsIgnoreCase("INFO")) {
							mMapPromptTopupOptionsResponse.infoText = elementContents.trim();
						} else if (localName.equalsIgnoreCase("HELP_URL")) {
							mMapPromptTopupOptionsResponse.helpUrl = elementContents.trim();
						}
					} else {
						// The fields of each token pack go into one option, which TOKEN_PACK adds
						// and then clears.
						if (mMapPromptTopupOne == null) {
							mMapPromptTopupOne = new VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption();
						}

						if (localName.equalsIgnoreCase("TITLE")) {
							mMapPromptTopupOne.title = elementContents.trim();
						} else if (localName.equalsIgnoreCase("DESCRIPTION")) {
							mMapPromptTopupOne.description = elementContents.trim();
						} else if (localName.equalsIgnoreCase("PRICE")) {
							mMapPromptTopupOne.price = elementContents.trim();
						} else if (localName.equalsIgnoreCase("APPSTORE_ID")) {
							mMapPromptTopupOne.appstoreId = elementContents.trim();
						} else if (localName.equalsIgnoreCase("TYPE")) {
							// Only the type text HIGHLIGHTED, in any case, marks the option as
							// highlighted.
							mMapPromptTopupOne.highlight = elementContents.trim().equalsIgnoreCase("HIGHLIGHTED");
						} else if (localName.equalsIgnoreCase("TOKEN_PACK")) {
							if (mMapPromptTopupOne != null) {
								mMapPromptTopupOptionsResponse.addOption(mMapPromptTopupOne);
								mMapPromptTopupOne = null;
							}
						}
					}
				} else if (mWebServiceResponse.getResponseType() == 43) {
					// Handle route category servce response parsing
					if (mRouteCategory != null) {
						// The route_subcategory end adds the category to the list created at
						// route_subcategories. The same object stays current until the next
						// route_subcategory start replaces it.
						if (localName.equalsIgnoreCase("route_subcategory")) {
							if (mRouteCategory != null) {
								mWebServiceResponse.getRouteCategories().add(mRouteCategory);
							}
						} else if (localName.equalsIgnoreCase("name")) {
							// Closing a text element ends its text mode, before the checks below.
							mRouteCategoryParsingText = CategoryText.No;
						} else if (localName.equalsIgnoreCase("verb")) {
							mRouteCategoryParsingText = CategoryText.No;
						} else if (localName.equalsIgnoreCase("adjective")) {
							mRouteCategoryParsingText = CategoryText.No;
						}

						// Inside name, verb or adjective, each lang end sets the field, so when
						// there are several languages the last lang wins.
						if (mRouteCategoryParsingText != CategoryText.No) {
							if (localName.equalsIgnoreCase("lang")) {
								String lang = mRouteCategoryCurrentLangId;
								if (mRouteCategoryParsingText == CategoryText.Name) {
									mRouteCategory.setName(elementContents.trim());
								}else if (mRouteCategoryParsingText == CategoryText.Adjective) {
									mRouteCategory.setAdjective(elementContents.trim());
								}else if (mRouteCategoryParsingText == CategoryText.Verb) {
									mRouteCategory.setVerb(elementContents.trim());
								}
							}
						} else {
							// The id and icon are read only outside the text elements, so tags
							// nested inside name, verb or adjective cannot override them.
							if (localName.equalsIgnoreCase("id")) {
								mRouteCategory.setId(parseIntSafely(elementContents.trim()));
							} else if (localName.equalsIgnoreCase("icon")) {
								mRouteCategory.setIconUrl(elementContents.trim());
							}
						}
					}
				}
			}
		} else {
			// Route Share request
			if (localName.equalsIgnoreCase("ROUTE")) {
                // A ROUTE end with no pending item does nothing, and the store flag is then left
                // as it is.
                if (mCurrentRouteSearchItem != null) {
                    if (!mInAppStoreRouteTags) {
						// If we are not in an AppStore tag, then just add the route (otherwise
						// it will have already been added, so we can just continue with teh parsing
						// of the AppStore tags).
						mWebServiceResponse.addRouteSearchItem(mCurrentRouteSearchItem);
						mCurrentRouteSearchItem = null;
					}
                    // Reset AppStore route tag
                    mInAppStoreRouteTags = false;
                }
			} else if (localName.equalsIgnoreCase("NAME")) {
                mCurrentRouteSearchItem.setName(elementContents);
			} else if (localName.equalsIgnoreCase("ID")) {
				// Make use of AppStore information loading into existing route
				// (so we have name, and description)
				String routeId = elementContents;
				// An ID known to the shared route search controller swaps the pending item for the
				// stored one, so later tags update that stored item. An unknown ID keeps the
				// current item, and the id is not stored.
				VRRouteSearchItem storedItem = (VRRouteSearchItem) VRRouteSearchController.shared().getRouteSearchItemById(routeId);
				if (storedItem != null) {
					// Got a corresponding entry in the store - overwrite
					// AppStore connected route variable and reset Description var
					mCurrentRouteSearchItem = storedItem;
					mCurrentRouteSearchItem.setDescription(null);
				}
			} else if (localName.equalsIgnoreCase("DESCRIPTION")) {
                mCurrentRouteSearchItem.setDescription(elementContents);
			} else if (localName.equalsIgnoreCase("LENGTH")) {
				// Only the first word of LENGTH is used, with a trailing km removed, so 12.5km
				// long gives 12.5 and so 12500 metres. Unparsable text leaves the length
				// unchanged.
				StringTokenizer meters = new StringTokenizer(elementContents);
				String km = meters.nextToken();
				if (km.endsWith("km")) {
					km = km.substring(0,km.indexOf("km"));
				}
                try {
					mCurrentRouteSearchItem.setLengthMetres((int)(Double.parseDouble(km)*1000));
				} catch (NumberFormatException nfe) {
					
				}
			} else if (localName.equalsIgnoreCase("CREDITUSE")) {
                mCurrentRouteSearchItem.setCost(parseIntSafely(elementContents));
			} else if (localName.equalsIgnoreCase("ICON")) {
                mCurrentRouteSearchItem.setIconName(elementContents);
			} else if (localName.equalsIgnoreCase("ICON_PATH")) {
				String iconName = mCurrentRouteSearchItem.getIconName();
				if (iconName != null && !VRIcons.fileExistsForIcon(iconName)) {
					File iconFile = VRAndroidIcons.downloadAndSaveIcon(iconName, elementContents);
					VRIcons.addIconFile(iconName, iconFile);
				}
			} else if (localName.equalsIgnoreCase("ICON2")) {
                mCurrentRouteSearchItem.setSecondIconName(elementContents);
			} else if (localName.equalsIgnoreCase("ICON_PATH2")) {
				String iconName = mCurrentRouteSearchItem.getSecondIconName();
				if (iconName != null && !VRIcons.fileExistsForIcon(iconName)) {
					File iconFile = VRAndroidIcons.downloadAndSaveIcon(iconName, elementContents);
					VRIcons.addIconFile(iconName, iconFile);
				}
            } else if (localName.equalsIgnoreCase("X")) {
				// Same single-point rectangle rule as in the route search branch: X keeps the old
				// bottom value, and Y keeps the old left value.
				VRRectangle bounds = mCurrentRouteSearchItem.getBounds();
				if (bounds == null) {
					bounds = new VRRectangle();
				}
				int oldY = bounds.bottom;
                int newX = parseIntSafely(elementContents);
				bounds.setRect(newX, oldY, newX, oldY);
                mCurrentRouteSearchItem.setBounds(bounds);
			} else if (localName.equalsIgnoreCase("Y")) {
				VRRectangle bounds = mCurrentRouteSearchItem.getBounds();
				if (bounds == null) {
					bounds = new VRRectangle();
				}
				int oldX = bounds.left;
                int newY = parseIntSafely(elementContents);
				bounds.setRect(oldX, newY, oldX, newY);
                mCurrentRouteSearchItem.setBounds(bounds);
            }
		}

        // Finished tag - remove top element buffer (if there is one)
        onEndElementFinished();
    }

    /**
     * Makes the parent's buffer current again, so its remaining text is appended after this child.
     * At the root end the stack is empty and the buffer becomes null until characters or
     * startElement creates a new one.
     */
    private void onEndElementFinished() {
        if (!mElementBufferStack.empty()) {
            mCurrentElementBuffer = mElementBufferStack.pop();
        } else {
            mCurrentElementBuffer = null;
        }
    }

	/*
	 * Creates and returns a VRRoute object.
	 * 
	 * This is used during route downloads.
	 */
	private VRRoute createRouteFromParsedData() {
		// Create a new route using the data parsed
		VRRoute route = new VRRoute();
		route.setName(mCurrentRouteName);
		route.setDescription(mCurrentRouteDescription);
		route.setRouteId(mCurrentRouteId);
		route.setRouteCategory(mCurrentRouteCategoryId);
		// A missing or negative difficulty is replaced by 3.
		route.setRouteDifficulty(mCurrentRouteDifficultyId >= 0 ? mCurrentRouteDifficultyId : 3);
		// Downloaded routes are always locked and flagged as system objects.
		route.setLocked(true);
		route.setSystemPoiFlag();
		if (mCurrentRouteProximity >= 0) {
			route.setArrivalAlarmDistance(mCurrentRouteProximity);
		}
		if (mCurrentRouteIcon != null) {
		    // The icon is fetched only when neither a built-in icon nor a stored file exists and a
		    // path was sent. The name is set even if no download happens.
		    if (!VRIcons.builtInIconExistsForName(mCurrentRouteIcon) && !VRIcons.fileExistsForIcon(mCurrentRouteIcon)) {
		        if (mCurrentRouteIconPath != null) {
		            File iconFile = VRAndroidIcons.downloadAndSaveIcon(mCurrentRouteIcon, mCurrentRouteIconPath);
		            VRIcons.addIconFile(mCurrentRouteIcon, iconFile);
			}
		    }
		    route.setIconName(mCurrentRouteIcon);
		}

		// Add waypoints to route
		for (int i = 0; i < mCurrentRouteWaypointCount; i++) {
			// Waypoints are added in index order, using the country from
			// VRCountry.countryForRouteDownloads. A waypoint whose X or Y never arrived keeps the
			// -1 set at COUNT.
			VRUserMarkerPoint mp = route.userAddPointToRoute(new VRIntegerPoint(mCurrentRouteWaypointX[i], mCurrentRouteWaypointY[i]), false, VRCountry.countryForRouteDownloads(), false);
			mp.setName(mCurrentRouteWaypointNames[i]);
			mp.setDescription(mCurrentRouteWaypointDetails[i]);
			if (mCurrentRouteWaypointProximity[i] >= 0) {
				mp.setArrivalAlarmDistance(mCurrentRouteWaypointProximity[i]);
			}
			if (mCurrentRouteWaypointIcons[i] != null) {
			    if (!VRIcons.builtInIconExistsForName(mCurrentRouteWaypointIcons[i]) && !VRIcons.fileExistsForIcon(mCurrentRouteWaypointIcons[i])) {
			        if (mCurrentRouteWaypointIconPaths[i] != null) {
			            File iconFile = VRAndroidIcons.downloadAndSaveIcon(mCurrentRouteWaypointIcons[i],  mCurrentRouteWaypointIconPaths[i]);
			            VRIcons.addIconFile(mCurrentRouteWaypointIcons[i], iconFile);
			        }
			    }
			    mp.setIconName(mCurrentRouteWaypointIcons[i]);
			}
		}

		// Recalc route bounds
		route.setGridPositionCoordType(VRCountry.countryForRouteDownloads());
		// The bounds are computed only once every waypoint is in place.
		route.recalcBounds();
		route.setPointDataLoaded();
		route.setPointsNeedResave();

		return route;
	}

	/**
	 * Copies the current buddy values into a new update. Altitude -32000, speed -1 and heading -1
	 * remain when those tags never appeared.
	 */
	private VRBuddyUpdate createBuddyFromParsedData() {
		VRBuddyUpdate buddy = new VRBuddyUpdate(
			mBuddyId,
			mBuddyLat,
			mBuddyLon,
			mBuddyLastSeen,
			mBuddyAlt,
			mBuddySpd,
			mBuddyHdg
		);
		return buddy;
	}
	
	/**
	 * SAX may deliver one element's text in several calls, so each piece is appended. A buffer is
	 * created when none is current, for example for text after the root element has closed.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (mCurrentElementBuffer == null) {
			mCurrentElementBuffer = new StringBuffer();
		}
		mCurrentElementBuffer.append(String.valueOf(ch, start, length));
	}

    /**
     * Returns 0 for null, empty or out-of-range text such as 40000. Unlike the other helpers, it
     * does not mark the response as an error.
     */
    private short parseShortSafely(String value) {
        short result = 0;
        try {
            result = Short.valueOf(value);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Trims the text, cuts it at the first dot and parses the rest, so " 12.7 " gives 12 and -3.2
     * gives -3. Null gives -1 silently. Text that still fails, such as abc, an empty string or .5,
     * gives -1 and marks the response as an error, so a real -1 cannot be told apart from a
     * failure.
     */
    private int parseIntSafely(String input) {
        int result = -1;
        if (input == null) {
            // Do nothing
        } else {
            input = input.trim();
            if (input.contains(".")) {
                // Truncate until .
                input = input.substring(0, input.indexOf("."));
            }
            try {
                result = Integer.parseInt(input);
            } catch(NumberFormatException nfe) {
                mWebServiceResponse.setError();
            }
        }
        return result;
    }

    /**
     * Same rules as parseIntSafely but for long values, so 1500.9 gives 1500 and null gives -1.
     */
    private long parseLongSafely(String input) {
        long result = -1;
        if (input == null) {
            // Do nothing
        } else {
            input = input.trim();
            if (input.contains(".")) {
                // Truncate until .
                input = input.substring(0, input.indexOf("."));
            }
            try {
                result = Long.parseLong(input);
            } catch(NumberFormatException nfe) {
                mWebServiceResponse.setError();
            }
        }
        return result;
    }

    /**
     * Parses the trimmed text as a double without cutting at the dot, so 51.5 stays 51.5. Null
     * gives -1; bad text gives -1 and marks the response as an error.
     */
    private double parseDoubleSafely(String input) {
        double result = -1;
        if (input == null) {
            // Do nothing
        } else {
            input = input.trim();
            try {
                result = Double.parseDouble(input);
            } catch(NumberFormatException nfe) {
                mWebServiceResponse.setError();
            }
        }
        return result;
    }

    /**
     * Once set, every later start and end event goes to this sub-parser until subParserFinished
     * clears it.
     */
    private void setSubParser(VRWebServiceSubParser subParser) {
        mActiveSubparser = subParser;
    }

    /**
     * Lets a sub-parser mark the whole response as failed.
     */
    @Override
    public void setResultAsError() {
        mWebServiceResponse.setError();
    }

    /**
     * Called by the sub-parser when it is done, so later events go back to the normal branches.
     * The buffer stack stays in step, because endElement pops it on both paths.
     */
    @Override
    public void subParserFinished(VRWebServiceSubParser subParser) {
        // Broke out of subparser - set active to null again
        mActiveSubparser = null;
    }
}
