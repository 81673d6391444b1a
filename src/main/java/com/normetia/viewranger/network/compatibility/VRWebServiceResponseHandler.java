/*
 * Turns one XML reply from the web service into a single VRWebServiceResponse. It acts as a SAX
 * handler whose behaviour is chosen by the integer response type fixed in the constructor.
 * startElement opens a fresh text buffer for each element and pushes the parent's buffer onto a
 * stack; characters appends into the open buffer; endElement reads the finished text, dispatches
 * on response type and tag name, then restores the parent buffer. Most records (map layers, POIs,
 * routes, buddies, sync entries, orders, prompt options) are gathered in member fields as their
 * child elements close, and are committed to the response when the record's own closing tag
 * arrives. For a store reply a subparser takes over every event until it reports back through the
 * listener methods, and callers read the result from getParsedData once the parse has ended.
 */
package com.normetia.viewranger.network.compatibility;

import com.normetia.viewranger.VRCountry;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.android.mapprompt.VRMapPromptCountryList;
import com.normetia.viewranger.buddybeacon.BuddyUpdate;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.network.compatibility.http.HttpAuth;
import com.normetia.viewranger.network.compatibility.subparser.VRWebServiceSubParser;
import com.normetia.viewranger.network.compatibility.subparser.VRWebServiceSubParserListener;
import com.normetia.viewranger.network.compatibility.subparser.VRWebServiceSubParserStorePage;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRPolygonMarker;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRRouteCategory;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.AbTestingSettings;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Besides the SAX callbacks it implements the subparser listener, so a delegated subparser can
 * flag the response as an error and hand event handling back when it is done. An instance carries
 * state for one document only: startDocument and endDocument are empty, so no record field is
 * cleared between documents.
 */
public class VRWebServiceResponseHandler extends DefaultHandler
    implements VRWebServiceSubParserListener
{
    /**
     * Records which text block of a route category is open, so that the lang elements inside it
     * know whether to fill the name, the verb or the adjective. No means a closing lang element is
     * not treated as category text.
     */
    private enum CategoryText {No,Name,Verb,Adjective}
    /**
     * Nesting level inside a map country options reply. startElement moves one level deeper on the
     * expected child tag (CATEGORIES, CATEGORY, OPTIONS, OPTION), and endElement steps back one
     * level on the matching closing tag, so only the fields valid at the current depth are filled.
     */
    private enum MapCountryOptionParsing {MainDoc,Groups,OneGroup,ItemsList,Item}
    
    /**
     * Holds the character data of the innermost open element. It is replaced with a new buffer at
     * every start tag and read as the element's value in endElement.
     */
    StringBuffer mCurrentElementBuffer = null;
    /**
     * Saves the buffers of enclosing elements while a child is open; onEndElementFinished pops the
     * parent back, so parent text written after a child still lands in the parent's buffer. The
     * child's text never appears in the parent's value.
     */
    Stack<StringBuffer> mElementBufferStack = new Stack<StringBuffer>();
    
    //route search
    private VRRouteSearchItem mCurrentRouteSearchItem = null;
    
    //availables maps
    private short mCurrentMapCountry = -1;
    /**
     * Map layer being built between a LAYER start tag and its end tag. A BOUNDS element may
     * replace it with a copy, or set it to null so the layer is dropped.
     */
    private VRMapSearchItem mCurrentMapSearchItem = null;
    /**
     * Rectangle read from a geographicBounds element; it is reset at each LAYER start and applied
     * to the layer when the layer closes.
     */
    private VRRectangle mCurrentMapSearchItemGeographicBounds = null;
    
    // Store category texts
    private VRRouteCategory mRouteCategory = null;
    /**
     * Set by the name, verb and adjective start tags and cleared by their end tags.
     */
    private CategoryText mRouteCategoryParsingText = CategoryText.No;
    /**
     * Id attribute of the most recent lang start tag in a route category reply.
     */
    private String mRouteCategoryCurrentLangId = null;

    // Route downloaded as individual fields and waypoints
    private boolean inRouteWaypoint = false;
    /**
     * Route-level fields of a downloaded route; they are filled only by elements that close
     * outside a WPT element and are read by createRouteFromParsedData when the ROUTE element
     * closes.
     */
    private String mCurrentRouteId = null;
    private String mCurrentRouteName = null;
    private String mCurrentRouteDescription = null;
    private boolean mCurrentRouteDisableOffRouteAlarm = false;
    /**
     * Boxed so that a reply without a PUBLIC element leaves null, and the route's own default is
     * then kept.
     */
    private Boolean mCurrentRoutePublic = null;
    private int mCurrentRouteCategoryId = 0;
    private int mCurrentRouteDifficultyId = -1;
    private String mCurrentRouteIcon = null;
    private String mCurrentRouteIconPath = null;
    private int mCurrentRouteProximity = -1;
    /**
     * The waypoint arrays below run in parallel and are all sized by the value of the COUNT
     * element; index i in each describes the same waypoint.
     */
    private int mCurrentRouteWaypointCount = 0;
    /**
     * Starts at -1, so waypoint values that close before COUNT fail the index checks and are
     * dropped; COUNT sets it to 0 and each WPT end tag advances it by one.
     */
    private int mCurrentRouteWaypointIndex = -1;
    private String[] mCurrentRouteWaypointIds = null;
    private String[] mCurrentRouteWaypointNames = null;
    private int[] mCurrentRouteWaypointX = null;
    private int[] mCurrentRouteWaypointY = null;
    private String[] mCurrentRouteWaypointDetails = null;
    private int[] mCurrentRouteWaypointProximity = null;
    private String[] mCurrentRouteWaypointIcons = null;
    private String[] mCurrentRouteWaypointIconPaths = null;
    private boolean mCurrentRouteEditable = false;

    //buddy info
    private String mBuddyId = null;
    /**
     * Buddy fields are filled by child elements and read when each BUDDY element closes. Nothing
     * resets them between entries, so a field missing from one entry keeps the previous entry's
     * value.
     */
    private double mBuddyLon = 0.0;
    private double mBuddyLat = 0.0;
    private double mBuddySpd = -1.0;
    private int mBuddyHdg = -1;
    private double mBuddyAlt = Double.NaN;
    private long mBuddyLastSeen = 0;
    
    //poi data
    private int mPOIId = -1;
    private String mPOIName = null;
    private int mPOIClassCode = 0;
    private String mPOISummary = null;
    private int mPOIIconId = 0;
    private int mPOIType = 0;
    /**
     * Number of polygons for the current POI, read from a COUNT element that closes before any
     * LOCPOINTARRAY has opened.
     */
    private int mPOIPolyCount = 0;
    /**
     * Becomes true when a LOCPOINTARRAY opens; from then on a COUNT element sizes the point arrays
     * instead of setting the polygon count.
     */
    private boolean mPOIInPoly = false;
    /**
     * mPOIPointCount sizes the two coordinate arrays, and mPOIPointCounter is the next slot to
     * write; a Y element advances it.
     */
    private int mPOIPointCount = 0;
    private int mPOIPointCounter = 0;
    private int[] mPOIXPoints = null;
    private int[] mPOIYPoints = null;
    /**
     * The first polygon of a POI becomes this outer marker and later polygons are attached to it
     * as interior rings.
     */
    private VRPolygonMarker mPOIPolyMarker = null;
    /**
     * Single-point marker, or the polygon marker once the POI closes; it is cleared after each
     * POI.
     */
    private VRMarker mPOIMarker = null;
    
    //route sync
    private String mSyncId = null;
    /**
     * Fields of one route or track sync entry. The route fields are reset when a ROUTE element
     * opens in a route sync reply and the track fields when a TRACK element opens in a track sync
     * reply, then applied when that element closes.
     */
    private long mSyncLastModified = 0L;
    private boolean mSyncRouteEditable = false;
    private String mSyncRouteBrandImageUrl = null;
    private String mSyncTitle = null;
    private String mSyncRouteDescription = null;
    private boolean mSyncRouteDisableOffRouteAlarm = false;
    private Boolean mSyncRoutePublic = null;
    private int mSyncRouteCategoryId = 0;
    private int mSyncRouteDifficultyId = -1;
    private double mSyncLatitude = 0.0;
    private double mSyncLongitude = 0.0;
    /**
     * Route decoded from the GPX text embedded in the entry's XML element; it stays null if
     * decoding fails or the first object is not a route.
     */
    private VRRoute mSyncRoute = null;
    
    //track sync
    private boolean mInSyncXML = false;
    private StringBuffer mSyncXMLBuffer = null;
    private VRTrack mSyncTrack = null;
    private String mSyncBuddyName = null;
    /**
     * Buddy name and pin of the current BB entry in a sync summary reply; they are passed to the
     * response when the BB element closes.
     */
    private String mSyncBuddyPin = null;
    
    /**
     * Texts of one account-validate option, collected from child elements and added together when
     * the OPTION element closes.
     */
    private String mValidateOptionPrimaryTxt = null;
    private String mValidateOptionSecondaryTxt = null;
    private String mValidateOptionCode = null;

    //route purchase
    private boolean mInAppStoreRouteTags = false;
    
    //billing API
    private String mBillingOrderId = null;
    /**
     * Order fields from a billing verification reply; an order is built from them when its order
     * element closes, and they are then cleared for the next order.
     */
    private String mBillingProductType = null;
    private String mBillingPurchaseToken = null;
    private String mBillingPackageName = null;
    private String mBillingNotificationId = null;
    private String mBillingProductId = null;
    private long mBillingPurchaseTime = 0L;
    private int mBillingPurchaseState = -1;
    
    //parser state
    private int mRouteParserState = 0;
    
    //route download properties
    private VRRouteSearchItem.ExtraInfo mRouteSearchExtraInfo = null;
    
    //resulting data object
    private VRWebServiceResponse mWebServiceResponse = null;
    
    // update rating vars response
    private VRWebServiceResponse.UpdateRatingVarsResposne mUpdateRatingVarsRespone = null;
    
    //map prompt check response
    private VRWebServiceResponse.MapPromptCheck mMapPromptCheckRespone = null;
    
    //Map Country Options page response
    private VRWebServiceResponse.MapPromptCountryOptions mMapPromptCountryOptionsResponse = null;
    /**
     * Group and option currently being filled in a map country options reply; each is created
     * lazily by the first end tag seen at its nesting level.
     */
    private VRWebServiceResponse.MapPromptCountryOptions.OneGroup mMapPromptOneGroup = null;
    private VRWebServiceResponse.MapPromptCountryOptions.OneOption mMapPromptOneOption = null;
    private MapCountryOptionParsing mMapOptionsParsingState = MapCountryOptionParsing.MainDoc;
    /**
     * List shared with the response from the first end tag onward; countries are appended to it as
     * they close.
     */
    private List<VRMapPromptCountryList.Country> mMapPromptOtherCountriesList = null;
    private VRMapPromptCountryList.Country mMapPromptCurrentCountry = null;
    /**
     * True between the start and end of COUNTRY_LIST; country child elements are read only while
     * it is set.
     */
    private boolean mParsingCountriesList = false;
    
    //Map Top Up Options page response
    private VRWebServiceResponse.MapPromptTopupOptionsResponse mMapPromptTopupOptionsResponse = null;
    private VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption mMapPromptTopupOne = null;
    /**
     * True between the start and end of TOKEN_LIST; it chooses between the top-level INFO/HELP_URL
     * fields and the per-pack option fields.
     */
    private boolean mMapPromptParsingTopupList = false;
    
    //url the response was requested from
    private String mRequestedUrl = null;

    //running member variables reused between calls, avoiding GC
    private VRWebServiceSubParser.StartElementArgs mStartElementArgs = null;
    /**
     * Argument holders created lazily and refilled for each event passed to the subparser, so no
     * new object is made per element.
     */
    private VRWebServiceSubParser.EndElementArgs mEndElementArgs = null;
    
    //system
    private VRWebServiceSubParser mActiveSubparser = null;
    
    //constructor
    public VRWebServiceResponseHandler(int responseType, String requestedUrl)
    {
        // The response type passed here drives every branch in startElement and endElement.
        mWebServiceResponse = new VRWebServiceResponse(responseType);
        // Kept so a store page delivered by the subparser can record the URL it was loaded from.
        mRequestedUrl = requestedUrl;
    }
    
    /**
     * Returns the response object that was filled in place during parsing; it is complete only
     * after the parse has ended.
     */
    public VRWebServiceResponse getParsedData()
    {
        return mWebServiceResponse;
    }

    /**
     * Rebuilds the text of a start tag from its local name and attributes. Example: name trkpt
     * with attributes lat=1 and lon=2 gives <trkpt lat="1" lon="2">. Local names are used, so
     * namespace prefixes are not kept.
     */
    private String getStartElementTag(String localName, Attributes attributes)
    {
        StringBuffer elementTag = new StringBuffer();
        elementTag.append("<").append(localName);
        for (int i = 0; i < attributes.getLength(); i++)
        {
            elementTag.append(" ")
                      .append(attributes.getLocalName(i))
                      .append("=\"")
                      .append(attributes.getValue(i))
                      .append("\"");
        }
        elementTag.append(">");
        return elementTag.toString();
    }
    
    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    /**
     * Opens a new element: copies its tag into the embedded XML buffer when capturing, starts a
     * fresh text buffer, then either forwards the event to the active subparser or reacts to the
     * tags that matter for the current response type.
     */
    @Override
    public void startElement(String namespaceURI, String localName,
            String qualifiedName, Attributes attrs) throws SAXException {
        
        // Built for every element although it is needed only while embedded XML is being captured.
        String elementTag = getStartElementTag(localName, attrs);
        // The copy comes before the subparser check and before the type dispatch. For the XML
        // element itself the flag is still false at this point, so its own <XML> tag is not
        // captured.
        if (mInSyncXML)
        {
            mSyncXMLBuffer.append(elementTag);
        }
        // Saves the parent's buffer so that its text resumes after this child closes; at the
        // document root there is nothing to save.
        if (mCurrentElementBuffer != null)
        {
            mElementBufferStack.push(mCurrentElementBuffer);
        }
        mCurrentElementBuffer = new StringBuffer();
        
        // If there's an active subparser, don't make our own parsing decisions, just pass on data to the active parser
        if (mActiveSubparser != null)
        {
            // Created on first use and reused for every later start event.
            if (mStartElementArgs == null)
            {
                mStartElementArgs = new VRWebServiceSubParser.StartElementArgs();
            }
            
            mStartElementArgs.set(localName, attrs);
            mActiveSubparser.startElement(mStartElementArgs);
            // Returning here means no response-type logic runs while a subparser is active,
            // including for tags such as ERROR.
            return;
        }
        
        // Route search reply. mRouteParserState records which sub-block is open: 1 for LOCATION, 2
        // for DIFFICULTY, 3 for CATEGORY. endElement uses it to decide which item fields X, Y,
        // CONSTANT, STRING and ICON fill, and resets it to 0 when the block closes.
        if (mWebServiceResponse.getResponseType() == 1)
        {
            // For now all route searches bundled together
            if (localName.equalsIgnoreCase("ROUTE"))
            {
                // A new item is made only when none is pending, so a nested or repeated ROUTE
                // start before the previous one closed keeps adding to the same item.
                if (mCurrentRouteSearchItem == null)
                {
                    mCurrentRouteSearchItem = new VRRouteSearchItem();
                }
            }
            else if (localName.equalsIgnoreCase("LOCATION"))
                mRouteParserState = 1;
            else if (localName.equalsIgnoreCase("DIFFICULTY"))
                mRouteParserState = 2;
            else if (localName.equalsIgnoreCase("CATEGORY"))
                mRouteParserState = 3;
        }
        else if (mWebServiceResponse.getResponseType() == 35)
        {
            if (localName.equalsIgnoreCase("ROUTE"))
            {
                // A fresh extra-info object per ROUTE; endElement fills fields only while one
                // exists and commits it when the ROUTE closes.
                mRouteSearchExtraInfo = new VRRouteSearchItem.ExtraInfo();
            }
        }
        else if (mWebServiceResponse.getResponseType() == 20)
        {
            if (localName.equalsIgnoreCase("LOCPOINTARRAY"))
            {
                // From here on, COUNT elements size the point arrays of this polygon.
                mPOIInPoly = true;
            }
        }
        else if (mWebServiceResponse.getResponseType() == 4)
        {
            // Available-maps reply: MAP sets the country for the LAYER elements that follow, and
            // each LAYER builds a map search item from its attributes.
            if (localName.equalsIgnoreCase("MAP"))
            {
                //read country attribute
                String mapName = attrs.getValue("name"); //$NON-NLS-1$
                String mapCountry = attrs.getValue("symCountryCode"); //$NON-NLS-1$
                // parseShortSafely returns 0 for a missing or unparsable code, so such a map is
                // filed under country 0.
                mCurrentMapCountry = parseShortSafely(mapCountry);
                // The country name is recorded as soon as the MAP opens, before any of its layers.
                mWebServiceResponse.setAvailableMapCountryName(mCurrentMapCountry, mapName);
            }
            else if (localName.equalsIgnoreCase("LAYER"))
            {
                // Cleared so that a layer without its own geographicBounds element does not take
                // the previous layer's rectangle.
                mCurrentMapSearchItemGeographicBounds = null;
            
                //parse data
                String name = attrs.getValue("name"); //$NON-NLS-1$
                String label = attrs.getValue("label"); //$NON-NLS-1$
                String numScaleStr = attrs.getValue("numScale"); //$NON-NLS-1$
                String tileSizeStr = attrs.getValue("tileSize"); //$NON-NLS-1$
                String id = attrs.getValue("layerID"); //$NON-NLS-1$
                String type = attrs.getValue("type"); //$NON-NLS-1$
                String desc = attrs.getValue("desc"); //$NON-NLS-1$
                
                // parseIntSafely returns -1 for null, so the null checks here keep a missing
                // numScale or tileSize at 0 instead of -1.
                int numScale = 0;
                if (numScaleStr != null)
                    numScale = parseIntSafely(numScaleStr);
                
                int tileSize = 0;
                if (tileSizeStr != null)
                    tileSize = parseIntSafely(tileSizeStr);
                
                //url
                String url = attrs.getValue("URL"); //$NON-NLS-1$
                
                //create operating class
                mCurrentMapSearchItem = new VRMapSearchItem(mCurrentMapCountry, numScale, tileSize, name, label,
                        null, id, type, desc);
                // The URL and the zoom and cache settings below are set on this item and later
                // copied if a BOUNDS element replaces it.
                mCurrentMapSearchItem.setUrl(url);
                
                // layer-min-max
                String minLayerStr = attrs.getValue("minLayer");
                String maxLayerStr = attrs.getValue("maxLayer");
                // A missing minLayer or maxLayer stays 0 because of the null checks.
                int minLayer = 0;
                if (minLayerStr != null)
                    minLayer = parseIntSafely(minLayerStr);
                int maxLayer = 0;
                if (maxLayerStr != null)
                    maxLayer = parseIntSafely(maxLayerStr);
                mCurrentMapSearchItem.setMinimumZoomLayer(minLayer);
                mCurrentMapSearchItem.setMaximumZoomLayer(maxLayer);
                

                
                // Precache settings
                String averageTileSizeBytesStr = attrs.getValue("avTileSizeBytes");
                // These precache attributes are parsed without a null check, so an absent one
                // becomes -1 from parseIntSafely, without the error flag being set.
                int averageTileSizeBytes = parseIntSafely(averageTileSizeBytesStr);
                mCurrentMapSearchItem.setAverageTileSizeBytes(averageTileSizeBytes);
                
                String maximumPreCacheZoomStr = attrs.getValue("maxPreCacheZoom");
                int maximumPreCacheZoom = parseIntSafely(maximumPreCacheZoomStr);
                mCurrentMapSearchItem.setMaximumPreCacheZoom(maximumPreCacheZoom);
                
                String maximumPreCacheTilesStr = attrs.getValue("maxPreCacheTiles");
                int maximumPreCacheTiles = parseIntSafely(maximumPreCacheTilesStr);
                mCurrentMapSearchItem.setMaximumPreCacheTiles(maximumPreCacheTiles);
                
                String protectStr = attrs.getValue("protectTile");
                // Any nonzero value means true. An absent attribute parses to -1, which is
                // nonzero, so a layer without protectTile is marked protected.
                int protectIntValue = parseIntSafely(protectStr);
                boolean protectBoolValue = protectIntValue == 0 ? false : true;
                mCurrentMapSearchItem.setProtectTile(protectBoolValue);
                
                String maxTotalAtMaxZoomStr = attrs.getValue("maxTotalTilesAtMaxZoom");
                int maxTotalAtmaxZoom = parseIntSafely(maxTotalAtMaxZoomStr);
                
                String expiresSecondsStr = attrs.getValue("expires");
                long expiresSeconds = parseLongSafely(expiresSecondsStr);
                // Expiry arrives in seconds and is stored in milliseconds; for example 3600
                // becomes 3600000. An absent attribute gives -1 and so -1000.
                long expiresMS = expiresSeconds * 1000;
                
                String maxUnprotectedCacheCountStr = attrs.getValue("maxUnprotectedCacheCount");
                int maxUnprotectedCacheCount = parseIntSafely(maxUnprotectedCacheCountStr);
                
                String countRangeZoomMinStr = attrs.getValue("countRangeZoomMin");
                int countRangeZoomMin = parseIntSafely(countRangeZoomMinStr);
                
                String countRangeZoomMaxStr = attrs.getValue("countRangeZoomMax");
                int countRangeZoomMax = parseIntSafely(countRangeZoomMaxStr);
                
                mCurrentMapSearchItem.setMaxTotalTilesAtMaxZoom(maxTotalAtmaxZoom);
                mCurrentMapSearchItem.setExpires(expiresMS);
                mCurrentMapSearchItem.setMaxUnprotectedCacheCount(maxUnprotectedCacheCount);
                mCurrentMapSearchItem.setMaxUnprotectedCacheZoomFrom(countRangeZoomMin);
                mCurrentMapSearchItem.setMaxUnprotectedCacheZoomTo(countRangeZoomMax);
                
                String storePageUpgradeUrl = attrs.getValue("inAppStoreUrlUpgradeSubscription");
                // Both URL attributes are stored as given and may be null when absent.
                mCurrentMapSearchItem.setTotalTilesAtMaxZoomUpgradeStorePage(storePageUpgradeUrl);
                
                String canDrawPurchaseURL = attrs.getValue("canDrawPurchaseURL");
                mCurrentMapSearchItem.setCanDrawPurchaseURL(canDrawPurchaseURL);
                
                String allowDrawStr = attrs.getValue("canDrawMap");
                // An absent canDrawMap gives -1 through parseIntSafely.
                int allowDraw = parseIntSafely(allowDrawStr);
                mCurrentMapSearchItem.setCanDrawMap(allowDraw);
                
            }
            else if (localName.equalsIgnoreCase("presetPreCache"))
            {
                //parse
                String presetName = attrs.getValue("name");
                String preCacheZoomMinStr = attrs.getValue("zoomMin");
                String preCacheZoomMaxStr = attrs.getValue("zoomMax");
                String preCacheMaxTilesStr = attrs.getValue("maxTilesAtMin");
                
                int preCacheZoomMin = parseIntSafely(preCacheZoomMinStr);
                int preCacheZoomMax = parseIntSafely(preCacheZoomMaxStr);
                int preCacheMaxTiles = parseIntSafely(preCacheMaxTilesStr);
                
                // A preset is attached only to a layer that is open, so presetPreCache elements
                // outside a LAYER are ignored.
                if (mCurrentMapSearchItem != null)
                    mCurrentMapSearchItem.addOnlineLayerPreCacheSetting(presetName, preCacheZoomMin, preCacheZoomMax, preCacheMaxTiles);
            }
            else if (localName.equalsIgnoreCase("BOUNDS"))   //$NON-NLS-1$
            {
                String minlatStr = attrs.getValue("minlat"); //$NON-NLS-1$
                String maxlatStr = attrs.getValue("maxlat"); //$NON-NLS-1$
                String minlonStr = attrs.getValue("minlon"); //$NON-NLS-1$
                String maxlonStr = attrs.getValue("maxlon"); //$NON-NLS-1$
            
                String southStr = attrs.getValue("south"); //$NON-NLS-1$
                String northStr = attrs.getValue("north"); //$NON-NLS-1$
                String eastStr = attrs.getValue("east"); //$NON-NLS-1$;
                String westStr = attrs.getValue("west"); //$NON-NLS-1$;
            
                // stays null unless a complete set of bounds is present
                VRMapSearchItem mapSearchItem = null;
                
                //only process this if there is a current map item
                if (mCurrentMapSearchItem != null)
                {
                    if ((minlatStr != null) && (minlonStr != null) &&
                            (maxlatStr != null) && (maxlonStr != null))
                    {
                        // The min/max form uses a constructor that takes the four values as
                        // integers; fractional parts are cut off by parseIntSafely.
                        mapSearchItem = new VRMapSearchItem(mCurrentMapSearchItem.getCountry(),
                                mCurrentMapSearchItem.getScale(),
                                mCurrentMapSearchItem.getTileSize(),
                                mCurrentMapSearchItem.getName(), mCurrentMapSearchItem.getLabel(),
                                parseIntSafely(minlatStr), parseIntSafely(minlonStr),
                                parseIntSafely(maxlatStr), parseIntSafely(maxlonStr));
                    }
                    else if (((southStr != null) & (northStr != null) & (eastStr != null) & (westStr != null)))
                    {
                        // Arguments are passed in the order west, south, east, north.
                        VRRectangle bounds = new VRRectangle(parseIntSafely(westStr), parseIntSafely(southStr),
                                                             parseIntSafely(eastStr), parseIntSafely(northStr));
                        
                        // This form also carries over the layer id, type and description.
                        mapSearchItem = new VRMapSearchItem(mCurrentMapSearchItem.getCountry(),
                                                            mCurrentMapSearchItem.getScale(),
                                                            mCurrentMapSearchItem.getTileSize(),
                                                            mCurrentMapSearchItem.getName(), mCurrentMapSearchItem.getLabel(),
                                                            bounds, mCurrentMapSearchItem.getId(),
                                                            mCurrentMapSearchItem.getType(), mCurrentMapSearchItem.getDesc());
                    }

                    // The replacement starts from the constructor values only, so the settings
                    // parsed from the LAYER attributes are copied over one by one here.
                    if (mapSearchItem != null)
                    {
                        mapSearchItem.setUrl(mCurrentMapSearchItem.getUrl());
                        mapSearchItem.setMinimumZoomLayer(mCurrentMapSearchItem.getMinimumZoomLayer());
                        mapSearchItem.setMaximumZoomLayer(mCurrentMapSearchItem.getMaximumZoomLayer());
                        mapSearchItem.setIntId(mCurrentMapSearchItem.getIntId());
                        mapSearchItem.setOnlineLayerPreCacheSettings(mCurrentMapSearchItem.getOnlineLayerPreCacheSettings());
                        mapSearchItem.setAverageTileSizeBytes(mCurrentMapSearchItem.getAverageTileSizeBytes());
                        mapSearchItem.setMaximumPreCacheZoom(mCurrentMapSearchItem.getMaximumPreCacheZoom());
                        mapSearchItem.setMaximumPreCacheTiles(mCurrentMapSearchItem.getMaximumPreCacheTiles());
                        mapSearchItem.setProtectTile(mCurrentMapSearchItem.protectTile());
                        // Uses any geographicBounds seen so far; the LAYER end tag applies the
                        // rectangle again, so one that arrives after BOUNDS is still picked up.
                        mapSearchItem.setGeographicBounds(mCurrentMapSearchItemGeographicBounds);
                        
                        mapSearchItem.setMaxTotalTilesAtMaxZoom(mCurrentMapSearchItem.getMaxTotalTilesAtMaxZoom());
                        mapSearchItem.setExpires(mCurrentMapSearchItem.getExpires());
                        mapSearchItem.setMaxUnprotectedCacheCount(mCurrentMapSearchItem.getMaxUnprotectedCacheCount());
                        mapSearchItem.setMaxUnprotectedCacheZoomFrom(mCurrentMapSearchItem.getMaxUnprotectedCacheZoomFrom());
                        mapSearchItem.setMaxUnprotectedCacheZoomTo(mCurrentMapSearchItem.getMaxUnprotectedCacheZoomTo());
                        mapSearchItem.setTotalTilesAtMaxZoomUpgradeStorePage(mCurrentMapSearchItem.getTotalTilesAtMaxZoomUpgradeStorePage());
                        mapSearchItem.setUnRestrictedFeatureSetting(mCurrentMapSearchItem.getUnRestrictedFeatureSetting());
                        
                    }
                }
                
                // Replaces the open layer item, or clears it when no complete bounds set was
                // given.
                mCurrentMapSearchItem = mapSearchItem;
            }
            else if (localName.equalsIgnoreCase("geographicBounds")) //$NON-NLS-1$
            {
                String southStr = attrs.getValue("south"); //$NON-NLS-1$
                String northStr = attrs.getValue("north"); //$NON-NLS-1$
                String eastStr = attrs.getValue("east"); //$NON-NLS-1$;
                String westStr = attrs.getValue("west"); //$NON-NLS-1$;
                
                int south = parseIntSafely(southStr);
                int north = parseIntSafely(northStr);
                int east = parseIntSafely(eastStr);
                int west = parseIntSafely(westStr);
                
                // Held apart from the layer item and applied when the LAYER closes, so the order
                // of this element relative to BOUNDS does not matter.
                mCurrentMapSearchItemGeographicBounds = new VRRectangle(west, south, east, north);
            }
            else if (localName.equalsIgnoreCase("unrestrictedFeature")) {
                // Ignored when no layer is open; absent numeric attributes become -1.
                if (mCurrentMapSearchItem != null) {
                    int minZoom = parseIntSafely(attrs.getValue("unrestrictedPreCacheZoomMin"));
                    int maxZoom = parseIntSafely(attrs.getValue("unrestrictedPreCacheZoomMax"));
                    int tilesAtMinzoom = parseIntSafely(attrs.getValue("unrestrictedMaxTilesAtMin"));
                    int maxTotalTiles = parseIntSafely(attrs.getValue("unrestrictedMaxPreCacheTiles"));
                    String canSavePurchaseURL = attrs.getValue("canSavePurchaseURL");
                    mCurrentMapSearchItem.addUnRestrictedFeatureSetting(minZoom, maxZoom, tilesAtMinzoom, maxTotalTiles, canSavePurchaseURL);
                }
            }
        }
        else if (mWebServiceResponse.getResponseType() == 11)
        {
            if (localName.equalsIgnoreCase("WPT"))
            {
                // Values closing while this is set go into the waypoint arrays rather than the
                // route-level fields; the WPT end tag clears it.
                inRouteWaypoint = true;
            }
        }
        else if (mWebServiceResponse.getResponseType() == 17)
        {
            if (localName.equalsIgnoreCase("BUDDY"))
            {
                
            }
        }
        else if (mWebServiceResponse.getResponseType() == 23)
        {
            // Resets the per-entry route sync fields so one entry's values do not leak into the
            // next. Editable defaults to true, so an entry without EDITABLE stays unlocked.
            if (localName.equalsIgnoreCase("ROUTE"))
            {
                mSyncId = null;
                mSyncLastModified = 0L;
                mSyncRouteEditable = true;
                mSyncRouteBrandImageUrl = null;
                mSyncTitle = null;
                mSyncRouteDescription = null;
                mSyncRouteDisableOffRouteAlarm = false;
                mSyncRouteCategoryId = 0;
                mSyncRouteDifficultyId = -1;
                mSyncLatitude = 0.0;
                mSyncLongitude = 0.0;
                mSyncRoute = null;
                
                mInSyncXML = false;
                // Any capture left over from a previous entry is discarded.
                mSyncXMLBuffer = null;
            }
            else if (localName.equalsIgnoreCase("XML"))
            {
                // Starts capturing everything nested in this XML element; the buffer is parsed as
                // GPX when the element closes.
                mInSyncXML = true;
                mSyncXMLBuffer = new StringBuffer();
            }
        }
        else if (mWebServiceResponse.getResponseType() == 30)
        {
            if (localName.equalsIgnoreCase("TRACK"))
            {
                // Same per-entry reset as for routes, covering the fields a track entry uses.
                mSyncId = null;
                mSyncLastModified = 0L;
                mSyncTitle = null;
                mSyncLatitude = 0.0;
                mSyncLongitude = 0.0;
                mSyncTrack = null;
                
                mInSyncXML = false;
                mSyncXMLBuffer = null;
            }
            else if (localName.equalsIgnoreCase("XML"))
            {
                mInSyncXML = true;
                mSyncXMLBuffer = new StringBuffer();
            }
        }
        else if (mWebServiceResponse.getResponseType() == 27)
        {
            if (localName.equalsIgnoreCase("store"))
            {                
                // Called by the store subparser with the finished page; a null page leaves the
                // response without one.
                VRStorePage.VRStorePageReceiver receiver = new VRStorePage.VRStorePageReceiver()
                {
                    @Override
                    public void gotStorePage(VRStorePage storePage)
                    {
                        if (storePage != null)
                        {
                            storePage.setUrl(mRequestedUrl);
                            mWebServiceResponse.setStorePage(storePage);
                        }
                    }
                };
                
                // The subparser is handed this handler as listener and becomes active for every
                // later event until it calls subParserFinished.
                VRWebServiceSubParser subParser = new VRWebServiceSubParserStorePage(this, receiver);
                this.setSubParser(subParser);
                
                if (mStartElementArgs == null)
                {
                    mStartElementArgs = new VRWebServiceSubParser.StartElementArgs();
                }
                
                mStartElementArgs.set(localName, attrs);
                // The store start tag itself is forwarded by hand because the subparser was not
                // active when the check at the top of this method ran.
                subParser.startElement(mStartElementArgs);
            }
        }
        // Map Country Options.
        else if (mWebServiceResponse.getResponseType() == 38)
        {
            // main doc
            if (mMapOptionsParsingState == MapCountryOptionParsing.MainDoc) {
                // Each level moves deeper only on its expected child tag; any other start tag
                // leaves the state unchanged.
                if (localName.equalsIgnoreCase("CATEGORIES")) {
                    mMapOptionsParsingState = MapCountryOptionParsing.Groups;
                }
            }

            // groups doc
            else if (mMapOptionsParsingState == MapCountryOptionParsing.Groups) {
                if (localName.equalsIgnoreCase("CATEGORY")) {
                    mMapOptionsParsingState = MapCountryOptionParsing.OneGroup;
                }
            }

                    
            // one group.
            else if (mMapOptionsParsingState == MapCountryOptionParsing.OneGroup) {
                if (localName.equalsIgnoreCase("OPTIONS")) {
                    mMapOptionsParsingState = MapCountryOptionParsing.ItemsList;
                }
            }
            
            // items list.
            else if (mMapOptionsParsingState == MapCountryOptionParsing.ItemsList) {
                if (localName.equalsIgnoreCase("OPTION")) {
                    mMapOptionsParsingState = MapCountryOptionParsing.Item;
                }
            }
        }
        // Map Country List.
        else if (mWebServiceResponse.getResponseType() == 39) {
            // Country elements are read only between the start and end of COUNTRY_LIST.
            if (localName.equalsIgnoreCase("COUNTRY_LIST")) {
                mParsingCountriesList = true;
            }
        }
        // Map Top Up Options.
        else if (mWebServiceResponse.getResponseType() == 40) {
            // Token pack fields are read only between the start and end of TOKEN_LIST.
            if (localName.equalsIgnoreCase("TOKEN_LIST")) {
                mMapPromptParsingTopupList = true;
            }
        }
        // Default category parsing.
        else if (mWebServiceResponse.getResponseType() == 43) {
            // A fresh list on the response receives each completed category; endElement adds to it
            // without a null check, so this tag must come before any route_subcategory ends.
            if (localName.equalsIgnoreCase("route_subcategories")) {
                /** Prepare a new Array and give it to mWebServiceResponse */
                mWebServiceResponse.setRouteCategories(new ArrayList <VRRouteCategory>());
            } 
            else if (localName.equalsIgnoreCase("route_subcategory")) {
                // Each subcategory gets a new object; the previous one has already been added when
                // its end tag closed.
                mRouteCategory = new VRRouteCategory();
            } 
            
            else if (localName.equalsIgnoreCase("name")) {
                // The open text block decides which category field the nested lang values fill.
                mRouteCategoryParsingText = CategoryText.Name;
            } 
            else if (localName.equalsIgnoreCase("verb")) {
                mRouteCategoryParsingText = CategoryText.Verb;
            } 
            else if (localName.equalsIgnoreCase("adjective")) {
                mRouteCategoryParsingText = CategoryText.Adjective;
            } 
            
            else if (localName.equalsIgnoreCase("lang")) {
                mRouteCategoryCurrentLangId = attrs.getValue("id");
            }
        }
    }

    /**
     * Text of a closing tag, appended to the embedded XML buffer while a sync XML block is
     * captured.
     */
    private String getEndElementTag(String localName)
    {
        StringBuffer elementTag = new StringBuffer();
        elementTag.append("</").append(localName).append(">");
        return elementTag.toString();
    }
    
    /**
     * Closes an element: takes its accumulated text, forwards to an active subparser, or else
     * applies the generic error tags and then the branch for the response type, and finally
     * restores the parent's text buffer.
     */
    @Override
    public void endElement(String namespaceURI, String localName,
            String qualifiedName) throws SAXException {
        
        // The buffer is non-null here because every start tag creates one.
        String currentElementValue = mCurrentElementBuffer.toString();
        
        // Used only when copying the end tag into a captured sync XML block.
        String elementTag = getEndElementTag(localName);
        
        // If there's an active subparser, don't make our own parsing decisions, just pass on data to the active parser
        if (mActiveSubparser != null)
        {
            if (mEndElementArgs == null)
            {
                // Created on first use and reused for every later end event.
                mEndElementArgs = new VRWebServiceSubParser.EndElementArgs();
            }
            
            mEndElementArgs.set(localName, currentElementValue);
            mActiveSubparser.endElement(mEndElementArgs);
            // The buffer stack must be popped on this early-return path too, or the buffers would
            // stop matching the open elements.
            onEndElementFinished();
            return;
        }
        
        // The error tags below are checked for every response type before the type-specific chain.
        // ERROR stands on its own; the chain starting at BUY_CREDITS_DEEPLINK is a separate if.
        if (localName.equalsIgnoreCase("ERROR"))
        {
            mWebServiceResponse.setErrorText(currentElementValue);
        }
        if (localName.equalsIgnoreCase("BUY_CREDITS_DEEPLINK"))
        {
            mWebServiceResponse.setErrorUrl(currentElementValue);
        }
        else if (localName.equalsIgnoreCase("ERRCODE") ||
                 localName.equalsIgnoreCase("ERRORCODE"))
        {
            // parseLongSafely turns a missing or unparsable code into -1 and also sets the error
            // flag.
            mWebServiceResponse.setErrorCode(parseLongSafely(currentElementValue));
            
            long errorCode = mWebServiceResponse.getErrorCode();
            // For these three codes the server text is replaced with the local no-internet message
            // and HttpAuth is asked to request authentication.
            if (errorCode == 101 || errorCode == 102 || errorCode == (((18022011L*1000L)+2))) {
                mWebServiceResponse.setErrorText(VRStringTable.loadResourceString(R.string.error_noInternet));
                HttpAuth.getInstance().requestAuth();
            }
        }
        else if (localName.equalsIgnoreCase("INAPPSTORE_LINK"))
        {
            mWebServiceResponse.setInAppStoreLink(currentElementValue);
        }
        else if (localName.equalsIgnoreCase("BOOL"))
        {
            // Any positive integer means true; empty or non-numeric text gives -1, which means
            // false.
            mWebServiceResponse.setAuthOk(parseIntSafely(currentElementValue) > 0);
        }
        else if (localName.equalsIgnoreCase("NEW_USER"))
        {
            mWebServiceResponse.setNewUser(parseIntSafely(currentElementValue) > 0);
        }
        else if (localName.equalsIgnoreCase("ACTIVATIONMESSAGE"))
        {
            mWebServiceResponse.setActivationMessage(currentElementValue);
        }
        // Type-specific dispatch. Types 19, 20, 0, 1, 35 and 3 are matched first; every other type
        // except 2 goes through the large block below while the in-app-store route flag is clear;
        // type 2, or any type with that flag set, reaches the route search fallback at the end.
        if (mWebServiceResponse.getResponseType() == 19)
        {
            if (localName.equalsIgnoreCase("SEARCHPROFILE"))
            {
                int count = parseIntSafely(currentElementValue);
                // A negative value, including -1 from an unparsable count, is stored as 0.
                if (count < 0)
                    count = 0;
                
                mWebServiceResponse.setAvailablePOICount(count);
            }
        }
        else if (mWebServiceResponse.getResponseType() == 20)
        {
            // POI search reply. Scalar fields are stored as they close; COUNT, X, Y and
            // LOCPOINTARRAY build the geometry, and the POI end tag turns it all into a user
            // marker point.
            if (localName.equalsIgnoreCase("POIID"))
            {
                mPOIId = parseIntSafely(currentElementValue);
            }
            else if (localName.equalsIgnoreCase("POINAME"))
            {
                mPOIName = currentElementValue;
            }
            else if (localName.equalsIgnoreCase("CLASSCODE"))
            {
                mPOIClassCode = parseIntSafely(currentElementValue);
            }
            else if (localName.equalsIgnoreCase("POISUMMARY"))
            {
                mPOISummary = currentElementValue;
            }
            else if (localName.equalsIgnoreCase("POIICONID"))
            {
                mPOIIconId = parseIntSafely(currentElementValue);
            }
            else if (localName.equalsIgnoreCase("POITYPE"))
            {
                mPOIType = parseIntSafely(currentElementValue);
            }
            else if (localName.equalsIgnoreCase("COUNT"))
            {
                // Inside a point array COUNT sizes fresh coordinate arrays and restarts the fill
                // position; before any array it gives the number of polygons.
                if (mPOIInPoly)
                {
                    mPOIPointCount = parseIntSafely(currentElementValue);
                    if (mPOIPointCount < 0)
                        mPOIPointCount = 0;
                    mPOIXPoints = new int[mPOIPointCount];
                    mPOIYPoints = new int[mPOIPointCount];
                    mPOIPointCounter = 0;
                }
                else
                {
                    mPOIPolyCount = parseIntSafely(currentElementValue);
                    if (mPOIPolyCount < 0)
                        mPOIPolyCount = 0;
                }
            }
            else if (localName.equalsIgnoreCase("X"))
            {
                // X is written at the current slot without advancing; the following Y fills the
                // same slot and then advances. Each point must send X before Y, and no more pairs
                // than COUNT.
                mPOIXPoints[mPOIPointCounter] = parseIntSafely(currentElementValue);
            }
            else if (localName.equalsIgnoreCase("Y"))
            {
                mPOIYPoints[mPOIPointCounter] = parseIntSafely(currentElementValue);
                mPOIPointCounter++;
            }
            else if (localName.equalsIgnoreCase("LOCPOINTARRAY"))
            {
                // A one-point single-polygon geometry becomes a plain marker, and only the first
                // such point is kept. Any other geometry becomes a polygon: the first one is the
                // outer marker and each later one is attached to it as an interior polygon.
                mPOIInPoly = true;
                if (mPOIPointCount == 1 && mPOIPolyCount == 1)
                {
                    if (mPOIMarker == null)
                        mPOIMarker = new VRMarker(new VRIntegerPoint(mPOIXPoints[0],mPOIYPoints[0]));
                }
                else
                {
                    VRPolygonMarker polyMarker = new VRPolygonMarker(mPOIPointCount);
                    for(int i=0;i<mPOIPointCount;i++)
                    {
                        polyMarker.setPoint(i, new VRIntegerPoint(mPOIXPoints[i],mPOIYPoints[i]));
                    }
                    
                    //if this is the first polygon then store as the main one
                    if (mPOIPolyMarker == null)
                    {
                        mPOIPolyMarker = polyMarker;
                    }
                    else
                    {
                        mPOIPolyMarker.addToInteriorList(polyMarker);
                    }
                }
            }
            else if (localName.equalsIgnoreCase("POI"))
            {
                //if there is a poly marker then use that
                if (mPOIPolyMarker != null)
                {
                    // A polygon, when present, is used as the marker, and its bounds are
                    // recalculated first so getBounds below reflects all its points.
                    mPOIMarker = mPOIPolyMarker;
                    mPOIPolyMarker.recalcBounds();
                }
                
                //if there is a marker then create user marker from it
                if (mPOIMarker != null)
                {
                    VRRectangle bounds = mPOIMarker.getBounds();
                    
                    VRUserMarkerPoint poi = new VRUserMarkerPoint();
                    // The marker bounds are passed as left, top, right, bottom; a point marker
                    // gives a zero-size rectangle.
                    poi.setData(mPOIName, null,
                            bounds.left, bounds.top, bounds.right, bounds.bottom, mPOIClassCode);
                    if (mPOISummary != null && mPOISummary.length() > 0)
                    {
                        poi.setDescription(mPOISummary);
                    }
                    // A negative POIID, including the -1 from a missing or unparsable value, marks
                    // the point as a gazetteer entry instead of storing an id.
                    if (mPOIId < 0)
                    {
                        poi.setIsGazetteerItem();
                    }
                    else
                    {
                        poi.setPOIID(mPOIId);
                    }
                    
                    poi.setLocked(true);
                    poi.setInSearchSet();
                    // Icon id 0 and above is mapped to an icon name; -1 means no icon.
                    if (mPOIIconId > -1)
                        poi.setIconName(VRIcons.getIconName(mPOIIconId));
                    
                    // POI type 1 marks the point as a system POI.
                    if (mPOIType == 1)
                    {
                        poi.setSystemPoiFlag();
                    }
                    
                    if (mPOIPolyMarker != null)
                        poi.setInferior();
                    
                    mWebServiceResponse.addToPOISearchResultSet(poi);
                }
                // Cleared so the next POI starts without geometry; the point arrays and scalar
                // fields are not reset here.
                mPOIMarker = null;
                mPOIPolyMarker = null;
            }
        }
        else if (mWebServiceResponse.getResponseType() == 0)
        {
            // License key reply: the key and the error code and text come from their own tags.
            if (localName.equalsIgnoreCase("LKEYCODE"))
            {
                //parse and store output
                mWebServiceResponse.setLicenseKey(currentElementValue);
            }
            
            //determine if there was an error
            else if (localName.equalsIgnoreCase("LKEYERRCODE"))
            {
                // Overwrites any code set by a generic ERRCODE tag in the same reply.
                mWebServiceResponse.setErrorCode(parseIntSafely(currentElementValue));
            }
            
            else if (localName.equalsIgnoreCase("LKEYERRTEXT"))
            {
                mWebServiceResponse.setErrorText(currentElementValue);
            }
        }
        else if (mWebServiceResponse.getResponseType() == 1)
        {
            // Outside any sub-block the item's own fields are filled. These branches expect a
            // ROUTE start tag to have created mCurrentRouteSearchItem.
            if (mRouteParserState == 0)
            {
                if (localName.equalsIgnoreCase("ROUTE"))
                {
                    // Commits the finished item and clears it so the next ROUTE start creates a
                    // new one.
                    if (mCurrentRouteSearchItem != null)
                    {
                        mWebServiceResponse.addRouteSearchItem(mCurrentRouteSearchItem);
                        mCurrentRouteSearchItem = null;
                    }
                }
                
                else if (localName.equalsIgnoreCase("ID"))
                {
                    mCurrentRouteSearchItem.setId(currentElementValue);
                }
                
                else if (localName.equalsIgnoreCase("NAME"))
                {
                    mCurrentRouteSearchItem.setName(currentElementValue);
                }
                
                else if (localName.equalsIgnoreCase("ICON"))
                {
                    mCurrentRouteSearchItem.setIconName(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("ICON_PATH"))
                {
                    // The icon file is fetched only when an ICON element has already named the
                    // icon and no local file exists for that name; ICON must therefore close
                    // before ICON_PATH.
                    String iconName = mCurrentRouteSearchItem.getIconName();
                    if (iconName != null)
                    {
                        if (!VRIcons.fileExistsForIcon(iconName))
                        {
                            File iconSaveFile = VRIcons.downloadAndSaveIcon(iconName, currentElementValue);
                            VRIcons.addIconFile(iconName, iconSaveFile);
                        }
                    }
                }
                
                else if (localName.equalsIgnoreCase("ICON2"))
                {
                    mCurrentRouteSearchItem.setSecondIconName(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("ICON_PATH2"))
                {
                    String secondIconName = mCurrentRouteSearchItem.getSecondIconName();
                    if (secondIconName != null)
                    {
                        if (!VRIcons.fileExistsForIcon(secondIconName))
                        {
                            File iconSaveFile = VRIcons.downloadAndSaveIcon(secondIconName, currentElementValue);
                            VRIcons.addIconFile(secondIconName, iconSaveFile);
                        }
                    }
                }
                
                else if (localName.equalsIgnoreCase("RATING"))
                {
                    // The rating arrives on a 0 to 5 scale and is stored as a fraction: 4 gives
                    // 0.8, and 4.7 is cut to 4 by parseIntSafely and also gives 0.8. An unparsable
                    // value gives -1 and so -0.2.
                    float percent = parseIntSafely(currentElementValue)/5f;
                    mCurrentRouteSearchItem.setRatingPercent(percent);
                }
                
                else if (localName.equalsIgnoreCase("PRICE"))
                {
                    mCurrentRouteSearchItem.setCost(parseIntSafely(currentElementValue));
                }
                
                else if (localName.equalsIgnoreCase("PURCHASE_URL"))
                {
                    try
                    {
                        // The URL arrives percent-encoded and is decoded as UTF-8; if the encoding
                        // is unsupported the URL is left unset.
                        mCurrentRouteSearchItem.setPurchaseURL(URLDecoder.decode(currentElementValue,"UTF-8")); //$NON-NLS-1$
                    }
                    catch (UnsupportedEncodingException e)
                    {
                    }
                }
                
                else if (localName.equalsIgnoreCase("INFO_URL"))
                {
                    try
                    {
                        mCurrentRouteSearchItem.setInfoURL(URLDecoder.decode(currentElementValue,"UTF-8")); //$NON-NLS-1$
                    }
                    catch (UnsupportedEncodingException e)
                    {
                    }
                }
                
                else if (localName.equalsIgnoreCase("LENGTH_KM"))
                {
                    // The length in kilometres becomes whole metres, for example 12.345 gives
                    // 12345; unparsable text gives 0.
                    double num = 0.0;
                    try
                    {
                        num = Double.parseDouble(currentElementValue);
                    }
                    catch (NumberFormatException e)
                    {
                        num = 0.0;
                    }
                    int lengthMetres = (int)(num * 1000);
                    mCurrentRouteSearchItem.setLengthMetres(lengthMetres);
                }
                
            }
            else if (mRouteParserState == 1)
            {
                //on a location so look at specific values
                if (localName.equalsIgnoreCase("X"))
                {
                    // X and Y together place the route at a single point. X keeps the y already
                    // stored in bottom and collapses the rectangle to that point; for example Y=50
                    // then X=100 gives (100,50,100,50).
                    VRRectangle bounds = mCurrentRouteSearchItem.getBounds();
                    if (bounds == null)
                        bounds = new VRRectangle();
                    
                    int y = bounds.bottom;
                    int x = parseIntSafely(currentElementValue);
                    bounds.setRect(x, y, x, y);
                    mCurrentRouteSearchItem.setBounds(bounds);
                }
                
                else if (localName.equalsIgnoreCase("Y"))
                {
                    // Y keeps the x already stored in left, so the two tags may close in either
                    // order.
                    VRRectangle bounds = mCurrentRouteSearchItem.getBounds();
                    if (bounds == null)
                        bounds = new VRRectangle();
                    
                    int x = bounds.left;
                    int y = parseIntSafely(currentElementValue);
                    bounds.setRect(x, y, x, y);
                    mCurrentRouteSearchItem.setBounds(bounds);
                }
            }
            else if (mRouteParserState == 2)
            {
                //on a difficulty so look for specific values.
                if (localName.equalsIgnoreCase("CONSTANT"))
                {
                    mCurrentRouteSearchItem.setDifficultyInt(parseIntSafely(currentElementValue));
                }
                else if (localName.equalsIgnoreCase("STRING"))
                {
                    mCurrentRouteSearchItem.setDifficultyStr(currentElementValue);
                }
            }
            else if (mRouteParserState == 3)
            {
                //on a category so look for specific values.
                if (localName.equalsIgnoreCase("STRING"))
                {
                    mCurrentRouteSearchItem.setCategoryDescription(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("ICON"))
                {
                    mCurrentRouteSearchItem.setCategoryIconURL(currentElementValue);
                }
            }
            
            //look for end of state
            if (localName.equalsIgnoreCase("LOCATION") ||
                localName.equalsIgnoreCase("DIFFICULTY") ||
                localName.equalsIgnoreCase("CATEGORY"))
            {
                //reset state
                mRouteParserState = 0;
            }
            
        }
        else if (mWebServiceResponse.getResponseType() == 35)
        {
            // Extra-info reply; values are taken only between a ROUTE start and its end, which
            // commits the object and clears it.
            if (mRouteSearchExtraInfo != null)
            {
                if (localName.equalsIgnoreCase("ID"))
                {
                    mRouteSearchExtraInfo.setId(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("PUBLISHERNAME"))
                {
                    mRouteSearchExtraInfo.pulishersName = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("DESCRIPTION"))
                {
                    mRouteSearchExtraInfo.description = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("OWNED"))
                {
                    // Only the text 1, ignoring surrounding whitespace, means owned.
                    mRouteSearchExtraInfo.ownedByUser = currentElementValue != null && currentElementValue.trim().equalsIgnoreCase("1");
                }
                else if (localName.equalsIgnoreCase("ROUTE"))
                {
                    mWebServiceResponse.addRouteSearchExtraInfo(mRouteSearchExtraInfo);
                    mRouteSearchExtraInfo = null;
                }
            }
            
        }
        else if (mWebServiceResponse.getResponseType() == 3)
        {
            //check for auth key value
            if (localName.equalsIgnoreCase("AUKEY")) //$NON-NLS-1$
            {
                // Authentication reply: only the AUKEY value is kept.
                mWebServiceResponse.setAuthKey(currentElementValue);
            }
        }
        else if ((mWebServiceResponse.getResponseType() != 2) &&
                 (mInAppStoreRouteTags == false))
        {
            if (mWebServiceResponse.getResponseType() == 4)
            {
                if (localName.equalsIgnoreCase("MAPS")) //$NON-NLS-1$
                {
                    // Closing the MAPS list clears the country so later layers do not inherit it.
                    mCurrentMapCountry = -1;
                }
                else if (localName.equalsIgnoreCase("LAYER")) //$NON-NLS-1$
                {
                    // The geographic rectangle is applied at this point, whether it arrived before
                    // or after BOUNDS, and the layer is filed under the current MAP's country. A
                    // layer cleared by incomplete bounds is dropped.
                    if (mCurrentMapSearchItem != null)
                    {
                        mCurrentMapSearchItem.setGeographicBounds(mCurrentMapSearchItemGeographicBounds);
                        mWebServiceResponse.addAvailableMap(mCurrentMapCountry, mCurrentMapSearchItem);
                    }
                    mCurrentMapSearchItem = null;
                }
                else if (localName.equalsIgnoreCase("copyright")) //$NON-NLS-1$
                {
                    mCurrentMapSearchItem.setCopyright(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("preview")) //$NON-NLS-1$
                {
                    mCurrentMapSearchItem.setPreviewImageUrl(currentElementValue);
                }
            }
            else if (mWebServiceResponse.getResponseType() == 5)
            {
                if (localName.equalsIgnoreCase("FILENAME")) //$NON-NLS-1$
                {
                    mWebServiceResponse.setFileName(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("FILESIZE")) //$NON-NLS-1$
                {
                    // File size comes from parseIntSafely, so fractions are cut and unparsable
                    // text gives -1.
                    int filesize = parseIntSafely(currentElementValue);
                    mWebServiceResponse.setFileSize(filesize);
                }
                else if (localName.equalsIgnoreCase("PRICE"))
                {
                    mWebServiceResponse.setPrice(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("CREDITUSE"))
                {
                    mWebServiceResponse.setCreditUse(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("CREDITLEFT"))
                {
                    mWebServiceResponse.setCreditLeft(currentElementValue);
                }
            }
            else if (mWebServiceResponse.getResponseType() == 9)
            {
                //parse and store output
                if (localName.equalsIgnoreCase("LKEYCODE"))
                {
                    mWebServiceResponse.setLicenseKey(currentElementValue);
                }
            }
            else if (mWebServiceResponse.getResponseType() == 7 ||
                     mWebServiceResponse.getResponseType() == 13 ||
                     mWebServiceResponse.getResponseType() == 14 ||
                     mWebServiceResponse.getResponseType() == 15)
            {
                // nothing to parse for these response types
            }
            else if (mWebServiceResponse.getResponseType() == 6)
            {
                if (localName.equalsIgnoreCase("MAPURL")) //$NON-NLS-1$
                {
                    mWebServiceResponse.setMapUrl(currentElementValue);
                }
                
            }
            else if (mWebServiceResponse.getResponseType() == 10)
            {
                //check for type of value
                if (localName.equalsIgnoreCase("CREDITUSE")) //$NON-NLS-1$
                {
                    mWebServiceResponse.setCreditUse(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("CREDITLEFT")) //$NON-NLS-1$
                {
                    mWebServiceResponse.setCreditLeft(currentElementValue);
                }
            }
            else if (mWebServiceResponse.getResponseType() == 11)
            {
                // Route download reply. The ROUTE end tag builds the route from everything
                // gathered so far, so all route and waypoint elements must close before it.
                if (localName.equalsIgnoreCase("ROUTE"))
                {
                    VRRoute newRoute = createRouteFromParsedData();
                    mWebServiceResponse.setDownloadedRoute(newRoute);
                }
                else if (localName.equalsIgnoreCase("COUNT"))
                {
                    // COUNT allocates all waypoint arrays at that size; a negative or unparsable
                    // count gives no waypoints.
                    int pointCount = parseIntSafely(currentElementValue);
                    if (pointCount < 0)
                        pointCount = 0;
                    mCurrentRouteWaypointCount = pointCount;
                    mCurrentRouteWaypointIds = new String[pointCount];
                    mCurrentRouteWaypointNames = new String[pointCount];
                    mCurrentRouteWaypointX = new int[pointCount];
                    mCurrentRouteWaypointY = new int[pointCount];
                    mCurrentRouteWaypointDetails = new String[pointCount];
                    mCurrentRouteWaypointProximity = new int[pointCount];
                    mCurrentRouteWaypointIcons = new String[pointCount];
                    mCurrentRouteWaypointIconPaths = new String[pointCount];
                    // -1 marks coordinates and proximity as not sent, so createRouteFromParsedData
                    // can skip an unset proximity.
                    for(int i=0;i<mCurrentRouteWaypointCount;i++)
                    {
                        mCurrentRouteWaypointX[i] = -1;
                        mCurrentRouteWaypointY[i] = -1;
                        mCurrentRouteWaypointProximity[i] = -1;
                    }
                    mCurrentRouteWaypointIndex = 0;
                }
                else if (localName.equalsIgnoreCase("WPT"))
                {
                    // Each closed WPT moves on to the next array slot, so after n waypoints the
                    // index is n.
                    inRouteWaypoint = false;
                    mCurrentRouteWaypointIndex++;
                }
                
                else if (inRouteWaypoint)
                {
                    if (localName.equalsIgnoreCase("NAME"))
                    {
                        int index = mCurrentRouteWaypointIndex;
                        if (index >= 0 && mCurrentRouteWaypointNames != null && index < mCurrentRouteWaypointNames.length)
                        {
                            mCurrentRouteWaypointNames[index] = currentElementValue;
                        }
                    }    
                    else if (localName.equalsIgnoreCase("ID"))
                    {
                        int index = mCurrentRouteWaypointIndex;
                        if (index >= 0 && mCurrentRouteWaypointIds != null && index < mCurrentRouteWaypointIds.length)
                        {
                            mCurrentRouteWaypointIds[index] = currentElementValue;
                        }
                    }
                    else if (localName.equalsIgnoreCase("X"))
                    {
                        int index = mCurrentRouteWaypointIndex;
                        if (index >= 0 && mCurrentRouteWaypointX != null && index < mCurrentRouteWaypointX.length)
                        {
                            mCurrentRouteWaypointX[index] = parseIntSafely(currentElementValue);
                        }
                    }
                    else if (localName.equalsIgnoreCase("Y"))
                    {
                        int index = mCurrentRouteWaypointIndex;
                        if (index >= 0 && mCurrentRouteWaypointY != null && index < mCurrentRouteWaypointY.length)
                        {
                            mCurrentRouteWaypointY[index] = parseIntSafely(currentElementValue);
                        }
                    }
                    else if (localName.equalsIgnoreCase("DETAIL"))
                    {
                        int index = mCurrentRouteWaypointIndex;
                        if (index >= 0 && mCurrentRouteWaypointDetails != null && index < mCurrentRouteWaypointDetails.length)
                        {
                            mCurrentRouteWaypointDetails[index] = currentElementValue;
                        }
                    }
                    else if (localName.equalsIgnoreCase("PROXIMITY"))
                    {
                        int index = mCurrentRouteWaypointIndex;
                        if (index >= 0 && mCurrentRouteWaypointProximity != null && index < mCurrentRouteWaypointProximity.length)
                        {
                            mCurrentRouteWaypointProximity[index] = parseIntSafely(currentElementValue);
                        }
                    }
                    else if (localName.equalsIgnoreCase("ICON"))
                    {
                        int index = mCurrentRouteWaypointIndex;
                        if (index >= 0 && mCurrentRouteWaypointIcons != null && index < mCurrentRouteWaypointIcons.length)
                        {
                            mCurrentRouteWaypointIcons[index] = currentElementValue;
                        }
                    }
                    else if (localName.equalsIgnoreCase("ICONPATH"))
                    {
                        int index = mCurrentRouteWaypointIndex;
                        if (index >= 0 && mCurrentRouteWaypointIconPaths != null && index < mCurrentRouteWaypointIconPaths.length)
                        {
                            mCurrentRouteWaypointIconPaths[index] = currentElementValue;
                        }
                    }
                    
                }
                
                else if (localName.equalsIgnoreCase("ID"))
                {
                    mCurrentRouteId = currentElementValue;
                }    
                else if (localName.equalsIgnoreCase("NAME"))
                {
                    mCurrentRouteName = currentElementValue;
                }    
                else if (localName.equalsIgnoreCase("DESCRIPTION"))
                {
                    mCurrentRouteDescription = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("EDITABLE"))
                {
                    // parse this as an int in case its some value other than 0, just true or false
                    mCurrentRouteEditable = parseIntSafely(currentElementValue) != 0;
                }
                else if (localName.equalsIgnoreCase("DISABLEOFFROUTEALARM"))
                {
                    // Only the text 1 enables the flag; any other value, including true, disables
                    // it.
                    mCurrentRouteDisableOffRouteAlarm = currentElementValue.trim().equals("1");
                }
                else if (localName.equalsIgnoreCase("PUBLIC"))
                {
                    // The flag is boxed, so a reply without PUBLIC leaves null and the route keeps
                    // its default.
                    mCurrentRoutePublic = currentElementValue.trim().equals("1");
                }
                else if (localName.equalsIgnoreCase("CATEGORYID"))
                {
                    mCurrentRouteCategoryId = parseIntSafely(currentElementValue);
                    // Negative or unparsable category ids fall back to 0, and difficulty ids below
                    // 0 fall back to -1.
                    if (mCurrentRouteCategoryId < 0)
                        mCurrentRouteCategoryId = 0;
                }
                else if (localName.equalsIgnoreCase("DIFFICULTYID"))
                {
                    mCurrentRouteDifficultyId = parseIntSafely(currentElementValue);
                    if (mCurrentRouteDifficultyId < 0)
                        mCurrentRouteDifficultyId = -1;
                }
                else if (localName.equalsIgnoreCase("ICON"))
                {
                    mCurrentRouteIcon = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("ICONPATH"))
                {
                    mCurrentRouteIconPath = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("PROXIMITY"))
                {
                    // A negative value means no arrival alarm is set on the route.
                    mCurrentRouteProximity = parseIntSafely(currentElementValue);
                }
                
            }
            
            else if (mWebServiceResponse.getResponseType() == 17)
            {
                // Buddy reply: each BUDDY end tag makes an update from the fields gathered so far.
                if (localName.equalsIgnoreCase("BUDDY"))
                {
                    BuddyUpdate buddyUpdate = createBuddyFromParsedData();
                    mWebServiceResponse.addBuddyUpdate(buddyUpdate);
                }
                else if (localName.equalsIgnoreCase("REF"))
                {
                    mBuddyId = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("ALT"))
                {
                    // Altitude is parsed as an integer, so fractions are cut, and a missing value
                    // gives -1 instead of NaN.
                    mBuddyAlt = parseIntSafely(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("SPD"))
                {
                    mBuddySpd = parseDoubleSafely(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("HDG"))
                {
                    mBuddyHdg = parseIntSafely(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("LAT"))
                {
                    mBuddyLat = parseDoubleSafely(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("LONG"))
                {
                    mBuddyLon = parseDoubleSafely(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("LASTSEEN"))
                {
                    // LASTSEEN is a number of seconds ago and is turned into an absolute time in
                    // milliseconds: 90 gives now minus 90000 ms.
                    long seenSecondsAgo = parseIntSafely(currentElementValue);
                    mBuddyLastSeen = System.currentTimeMillis() - (seenSecondsAgo * 1000);
                }
                
                else if (localName.equalsIgnoreCase("BUDDYLIST"))
                {
                    // If we have no data and there was an error message, then show it
                    if ((mWebServiceResponse.getBuddyUpdateList() == null || mWebServiceResponse.getBuddyUpdateList().size() <= 0)
                            && currentElementValue.trim().length() > 0)
                    {
                        mWebServiceResponse.setErrorText(currentElementValue);
                    }
                }
            }
            else if (mWebServiceResponse.getResponseType() == 22)
            {
                // Sync summary reply. ID and LASTMODIFIED are shared by routes, tracks and buddy
                // entries, and each ROUTE, TRACK or BB end tag records the pair seen most
                // recently.
                if (localName.equalsIgnoreCase("SYNC"))
                {
                    //end of document handler
                }
                else if (localName.equalsIgnoreCase("SERVERTIME"))
                {
                    // The server time is parsed by VRSyncManager, the same parser used for
                    // modification times.
                    long syncTimestamp = VRSyncManager.parseSyncTimestamp(currentElementValue);
                    mWebServiceResponse.setSyncServerTimestamp(syncTimestamp);
                }
                else if (localName.equalsIgnoreCase("LICENSEKEYS"))
                {
                    //unused
                }
                else if (localName.equalsIgnoreCase("KEY"))
                {
                    mWebServiceResponse.addMapLicenseKey(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("ROUTES"))
                {
                    //unused
                }
                else if (localName.equalsIgnoreCase("ROUTE"))
                {
                    mWebServiceResponse.addSyncRouteTime(mSyncId, mSyncLastModified);
                }
                else if (localName.equalsIgnoreCase("TRACKS"))
                {
                    //unused
                }
                else if (localName.equalsIgnoreCase("TRACK"))
                {
                    mWebServiceResponse.addSyncTrackTime(mSyncId, mSyncLastModified);
                }
                else if (localName.equalsIgnoreCase("ID"))
                {
                    mSyncId = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("LASTMODIFIED"))
                {
                    mSyncLastModified = VRSyncManager.parseSyncTimestamp(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("BBLIST"))
                {
                    //unused
                }
                else if (localName.equalsIgnoreCase("BB"))
                {
                    //end of buddy entry
                    mWebServiceResponse.addSyncBuddyInfo(mSyncBuddyName, mSyncBuddyPin, mSyncLastModified);
                }
                else if (localName.equalsIgnoreCase("USERNAME"))
                {
                    mSyncBuddyName = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("PIN"))
                {
                    mSyncBuddyPin = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("BB_PROFILE_PICTURE")) {
                    //unused
                }
                else if (localName.equalsIgnoreCase("BB_UPDATE_FREQUENCY")) {
                    this.mWebServiceResponse.setBuddyBeaconUpdateFrequency(parseIntSafely(currentElementValue));
                }
                else if (localName.equalsIgnoreCase("BB_PIN")) {
                    this.mWebServiceResponse.setBuddyBeaconPIN(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("BB_AUTOSTART")) {
                    // Only the value 1 turns auto start on.
                    boolean approve = parseIntSafely(currentElementValue) == 1;
                    this.mWebServiceResponse.setBuddyAutoStart(approve);
                }
                else if (localName.equalsIgnoreCase("UNITS")) {
                    this.mWebServiceResponse.setDisplayUnits(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("FIRST_NAME")) {
                    this.mWebServiceResponse.resultUserFirstName = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("LAST_NAME")) {
                    this.mWebServiceResponse.resultUserLastName = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("PROFILE_PICTURE_ORIGINAL")) {
                    this.mWebServiceResponse.resultUserProfilePicture = currentElementValue;
                }
            }
            else if (mWebServiceResponse.getResponseType() == 29)
            {
                // Account details reply: the username, encoded password and display units are
                // stored directly on the response.
                if (localName.equalsIgnoreCase("SYNC"))
                {
                    //end of document handler
                }
                else if (localName.equalsIgnoreCase("USERNAME"))
                {
                    this.mWebServiceResponse.setUsername(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("ENCODED_PASSWORD"))
                {
                    this.mWebServiceResponse.setEncodedPassword(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("DISPLAY_UNITS"))
                {
                    this.mWebServiceResponse.setDisplayUnits(currentElementValue);
                }
            }
            else if (mWebServiceResponse.getResponseType() == 30)
            {
                // Inside an embedded XML block each closing element adds its trimmed text wrapped
                // in CDATA, then its end tag, so <name>Walk</name> is rebuilt as
                // <name><![CDATA[Walk]]></name>. Whitespace-only text is left out.
                if (mInSyncXML)
                {
                    //store current string
                    currentElementValue = currentElementValue.trim();
                    if (currentElementValue.length() > 0)
                    {
                        mSyncXMLBuffer.append("<![CDATA[");
                        mSyncXMLBuffer.append(currentElementValue);
                        mSyncXMLBuffer.append("]]>");
                    }
                    
                    //if this is end of xml doc then parse now
                    if (localName.equalsIgnoreCase("XML"))
                    {
                        // At the end of the block the capture stops and the buffer, which holds
                        // the content between the XML tags, is read as GPX.
                        mInSyncXML = false;

                        Vector<VRBaseObject> loadedObjects = new Vector<VRBaseObject>(3);
                        StringReader stringReader = new StringReader(mSyncXMLBuffer.toString());
                        BufferedReader bufferedReader = new BufferedReader(stringReader);
                        InputSource inputSource = new InputSource(bufferedReader);
                        // A track is kept only when reading succeeds and the first loaded object
                        // has type value 9; any later objects are ignored.
                        if (VRGPXConvertor.readGPX(null, inputSource, loadedObjects, false) && loadedObjects.size() > 0)
                        {
                            VRBaseObject obj = loadedObjects.elementAt(0);
                            // type value 9 is a track
                            if (obj.getTypeValue() == 9)
                            {
                                mSyncTrack = (VRTrack)obj;
                            }
                        }
                        else
                        {
                            // A failed read sets a sync-failure message, and the entry is then
                            // skipped when the TRACK closes because no track was set.
                            mWebServiceResponse.setErrorText(VRStringTable.loadResourceString(R.string.error_route_sync_fail));
                        }
                        // Buffer released; the next entry starts its own when its XML element
                        // opens.
                        mSyncXMLBuffer = null;
                    }
                    else
                    {
                        //add end tag
                        mSyncXMLBuffer.append(elementTag);
                    }
                }
                else
                {
                    if (localName.equalsIgnoreCase("SYNC"))
                    {
                        //end of document handler
                    }
                    else if (localName.equalsIgnoreCase("TRACKS"))
                    {
                    }
                    else if (localName.equalsIgnoreCase("TRACK"))
                    {
                        // Applies the entry's id, name and modification time to the decoded track,
                        // then records the entry's latitude and longitude under its id.
                        if (mSyncTrack != null)
                        {
                            mSyncTrack.setTrackServerId(mSyncId);
                            mSyncTrack.setName(mSyncTitle);
                            mSyncTrack.setLocallyModified(mSyncLastModified);
                            
                            mWebServiceResponse.addDownloadedSyncTrack(mSyncTrack);
                            
                            VRDoublePoint latlon = new VRDoublePoint(mSyncLatitude, mSyncLongitude);
                            mWebServiceResponse.addSyncTrackLatLon(mSyncId, latlon);
                        }
                    }
                    else if (localName.equalsIgnoreCase("ID"))
                    {
                        mSyncId = currentElementValue;
                    }
                    else if (localName.equalsIgnoreCase("NAME"))
                    {
                        mSyncTitle = currentElementValue;
                    }
                    else if (localName.equalsIgnoreCase("LATITUDE"))
                    {
                        mSyncLatitude = parseDoubleSafely(currentElementValue);
                    }
                    else if (localName.equalsIgnoreCase("LONGITUDE"))
                    {
                        mSyncLongitude = parseDoubleSafely(currentElementValue);
                    }
                    else if (localName.equalsIgnoreCase("MODIFIED"))
                    {
                        mSyncLastModified = VRSyncManager.parseSyncTimestamp(currentElementValue);
                    }
                    else if (localName.equalsIgnoreCase("XML"))
                    {
                        //nothing to parse here as we only want the lat lons
                    }
                }
            }
            else if (mWebServiceResponse.getResponseType() == 23)
            {
                // Route sync reply: same capture and GPX decoding as for tracks, with the entry
                // metadata applied when ROUTE closes.
                if (mInSyncXML)
                {
                    //store current string
                    currentElementValue = currentElementValue.trim();
                    if (currentElementValue.length() > 0)
                    {
                        mSyncXMLBuffer.append("<![CDATA[");
                        mSyncXMLBuffer.append(currentElementValue);
                        mSyncXMLBuffer.append("]]>");
                    }
                    
                    //if this is end of xml doc then parse now
                    if (localName.equalsIgnoreCase("XML"))
                    {
                        mInSyncXML = false;

                        Vector<VRBaseObject> loadedObjects = new Vector<VRBaseObject>(3);
                        StringReader stringReader = new StringReader(mSyncXMLBuffer.toString());
                        BufferedReader bufferedReader = new BufferedReader(stringReader);
                        InputSource inputSource = new InputSource(bufferedReader);
                        if (VRGPXConvertor.readGPX(null, inputSource, loadedObjects, false) && loadedObjects.size() > 0)
                        {
                            VRBaseObject obj = loadedObjects.elementAt(0);
                            // type value 8 is a route
                            if (obj.getTypeValue() == 8)
                            {
                                mSyncRoute = (VRRoute)obj;
                            }
                        }
                        else
                        {
                            mWebServiceResponse.setErrorText(VRStringTable.loadResourceString(R.string.error_route_sync_fail));
                        }
                        mSyncXMLBuffer = null;
                    }
                    else
                    {
                        //add end tag
                        mSyncXMLBuffer.append(elementTag);
                    }
                }
                else
                {
                    if (localName.equalsIgnoreCase("SYNC"))
                    {
                        //end of document handler
                    }
                    else if (localName.equalsIgnoreCase("ROUTES"))
                    {
                    }
                    else if (localName.equalsIgnoreCase("ROUTE"))
                    {
                        if (mSyncRoute != null)
                        {
                            mSyncRoute.setRouteId(mSyncId);
                            // A route marked not editable is flagged as a system item and locked.
                            if (mSyncRouteEditable == false)
                            {
                                mSyncRoute.setSystemPoiFlag();
                                mSyncRoute.setLocked(true);
                            }
                            mSyncRoute.setName(mSyncTitle);
                            mSyncRoute.setDescription(mSyncRouteDescription);
                            mSyncRoute.setDisableOffRouteAlarm(mSyncRouteDisableOffRouteAlarm);
                            if (mSyncRoutePublic != null)
                                mSyncRoute.setPublic(mSyncRoutePublic);
                            mSyncRoute.setRouteCategory(mSyncRouteCategoryId);
                            mSyncRoute.setRouteDifficulty(mSyncRouteDifficultyId);
                            // Marks the decoded points for saving, since they came from the server
                            // rather than local storage.
                            mSyncRoute.setPointsNeedResave();
                            if (mSyncRouteBrandImageUrl != null && mSyncRouteBrandImageUrl.length() > 0)
                            {
                                // A non-empty brand image reference is resolved to an icon name by
                                // VRIcons before it is set.
                                String iconName = VRIcons.resolveSyncRouteIconReference(mSyncRouteBrandImageUrl);
                                mSyncRoute.setIconName(iconName);
                            }
                            mSyncRoute.setLocallyModified(mSyncLastModified);
                            
                            mWebServiceResponse.addDownloadedSyncRoute(mSyncRoute);
                            
                            // The entry's position is recorded under the route id alongside the
                            // route itself.
                            VRDoublePoint latlon = new VRDoublePoint(mSyncLatitude, mSyncLongitude);
                            mWebServiceResponse.addSyncRouteLatLon(mSyncId, latlon);
                        }
                    }
                    else if (localName.equalsIgnoreCase("ROUTEID"))
                    {
                        mSyncId = currentElementValue;
                    }
                    else if (localName.equalsIgnoreCase("EDITABLE"))
                    {
                        // parse this as an int in case its some value other than 0, just true or false
                        mSyncRouteEditable = parseIntSafely(currentElementValue) != 0;
                    }
                    else if (localName.equalsIgnoreCase("TITLE"))
                    {
                        mSyncTitle = currentElementValue;
                    }
                    else if (localName.equalsIgnoreCase("DESCRIPTION"))
                    {
                        mSyncRouteDescription = currentElementValue;
                    }
                    else if (localName.equalsIgnoreCase("DISABLEOFFROUTEALARM"))
                    {
                        mSyncRouteDisableOffRouteAlarm = currentElementValue.trim().equals("1");
                    }
                    else if (localName.equalsIgnoreCase("PUBLIC"))
                    {
                        mSyncRoutePublic = currentElementValue.trim().equals("1");
                    }
                    else if (localName.equalsIgnoreCase("CATEGORYID"))
                    {
                        // Unlike the route download branch, these ids are stored without clamping,
                        // so an unparsable value gives -1.
                        mSyncRouteCategoryId = parseIntSafely(currentElementValue);
                    }
                    else if (localName.equalsIgnoreCase("DIFFICULTYID"))
                    {
                        mSyncRouteDifficultyId = parseIntSafely(currentElementValue);
                    }
                    else if (localName.equalsIgnoreCase("BRANDICON"))
                    {
                        mSyncRouteBrandImageUrl = currentElementValue;
                    }
                    else if (localName.equalsIgnoreCase("LATITUDE"))
                    {
                        mSyncLatitude = parseDoubleSafely(currentElementValue);
                    }
                    else if (localName.equalsIgnoreCase("LONGITUDE"))
                    {
                        mSyncLongitude = parseDoubleSafely(currentElementValue);
                    }
                    else if (localName.equalsIgnoreCase("LASTMODIFIED"))
                    {
                        mSyncLastModified = VRSyncManager.parseSyncTimestamp(currentElementValue);
                    }
                    else if (localName.equalsIgnoreCase("PURCHASED"))
                    {
                        //unused
                    }
                    else if (localName.equalsIgnoreCase("XML"))
                    {
                        //nothing to parse here as we only want the lat lons
                    }
                }
            }
            else if (mWebServiceResponse.getResponseType() == 25)
            {
                // Upload replies carry the server time and the id given to the uploaded route or
                // track.
                if (localName.equalsIgnoreCase("SYNC"))
                {
                    //end of document handler
                }
                else if (localName.equalsIgnoreCase("SERVERTIME"))
                {
                    long syncTimestamp = VRSyncManager.parseSyncTimestamp(currentElementValue);
                    mWebServiceResponse.setSyncServerTimestamp(syncTimestamp);
                }
                else if (localName.equalsIgnoreCase("ROUTEID"))
                {
                    mWebServiceResponse.setSyncRouteId(currentElementValue);
                }
            }
            else if (mWebServiceResponse.getResponseType() == 24)
            {
                if (localName.equalsIgnoreCase("SYNC"))
                {
                    //end of document handler
                }
                else if (localName.equalsIgnoreCase("SERVERTIME"))
                {
                    long syncTimestamp = VRSyncManager.parseSyncTimestamp(currentElementValue);
                    mWebServiceResponse.setSyncServerTimestamp(syncTimestamp);
                }
                else if (localName.equalsIgnoreCase("TRACKID"))
                {
                    mWebServiceResponse.setSyncTrackId(currentElementValue);
                }
            }
            else if (mWebServiceResponse.getResponseType() == 26)
            {
                // The validate end tag sets authOk from the error flag, which is also set by any
                // number that fails to parse, so one bad numeric value makes validation fail.
                if (localName.equalsIgnoreCase("VALIDATE"))
                {
                    //end of document handler
                    mWebServiceResponse.setAuthOk(!mWebServiceResponse.isError());
                }
                else if (localName.equalsIgnoreCase("LICENSEKEYS"))
                {
                    //unused
                }
                else if (localName.equalsIgnoreCase("KEY"))
                {
                    mWebServiceResponse.addMapLicenseKey(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("OPTIONLIST"))
                {
                    //unused
                }
                else if (localName.equalsIgnoreCase("OPTION"))
                {
                    // Adds an option from the last texts seen; they are not cleared afterwards, so
                    // an option missing a text repeats the previous option's value.
                    mWebServiceResponse.addAccountValidateOption(mValidateOptionPrimaryTxt, mValidateOptionSecondaryTxt, mValidateOptionCode);
                }
                else if (localName.equalsIgnoreCase("PRIMARYTEXT"))
                {
                    mValidateOptionPrimaryTxt = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("SECONDARYTEXT"))
                {
                    mValidateOptionSecondaryTxt = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("OPTIONCODE"))
                {
                    mValidateOptionCode = currentElementValue;
                }
            }
            else if (mWebServiceResponse.getResponseType() == 27)
            {
                // Ignore end element, end element handled in subparser
            }
            else if (mWebServiceResponse.getResponseType() == 28)
            {
                // Billing reply: an order is built only if a product id arrived, then the
                // per-order fields are cleared for the next order.
                if (localName.equalsIgnoreCase("order"))
                {
                    if (mBillingProductId != null)
                    { 
                        VRVerifiedOrder order = new VRVerifiedOrder(mBillingNotificationId,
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
                    mBillingPurchaseTime = 0L;
                    mBillingProductType = null;
                    mBillingPurchaseToken = null;
                    mBillingPurchaseState = 1;
                }
                else if (localName.equalsIgnoreCase("notification_id"))
                {
                    mBillingNotificationId = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("order_id"))
                {
                    mBillingOrderId = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("product_type"))
                {
                    mBillingProductType = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("product_id"))
                {
                    mBillingProductId = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("purchase_time"))
                {
                    mBillingPurchaseTime = parseLongSafely(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("purchase_state"))
                {
                    mBillingPurchaseState = parseIntSafely(currentElementValue);
                }
                else if (localName.equalsIgnoreCase("purchaseToken"))
                {
                    mBillingPurchaseToken = currentElementValue;
                }
                else if (localName.equalsIgnoreCase("package_name"))
                {
                    mBillingPackageName = currentElementValue;
                }
            }
            else if (mWebServiceResponse.getResponseType() == 31)
            {
                // The path is stored as the URL and its last segment as the file name: a/b/c.zip
                // gives c.zip, and a path without a slash is used whole.
                if (localName.equalsIgnoreCase("PATH"))
                {
                    mWebServiceResponse.setMapUrl(currentElementValue);
                    String filename = currentElementValue;
                    if (filename.contains("/")) {
                        filename = currentElementValue.substring(currentElementValue.lastIndexOf("/") + 1);
                    }
                    mWebServiceResponse.setFileName(filename);
                }
                else if (localName.equalsIgnoreCase("SIZE"))
                {
                    int filesize = parseIntSafely(currentElementValue);
                    mWebServiceResponse.setFileSize(filesize);
                }
            }
            else if (mWebServiceResponse.getResponseType() == 32)
            {
                if (localName.equalsIgnoreCase("MAPLAYER"))
                {
                    
                }
                else if (localName.equalsIgnoreCase("URL"))
                {
                    mWebServiceResponse.setMapPreviewImageURL(currentElementValue);
                }
            }
            else if (mWebServiceResponse.getResponseType() == 34)
            {
                if (localName.equalsIgnoreCase("SUCCESS"))
                {
                    // Only the text 1, ignoring whitespace and case, counts as success.
                    mWebServiceResponse.setAuthOk(currentElementValue.trim().equalsIgnoreCase("1"));
                }
            }
            else if (mWebServiceResponse.getResponseType() == 36)
            {
                 // The object is created on the first end tag of the reply but reaches the
                 // response only when RatingsVariables closes.
                 if (mUpdateRatingVarsRespone == null) {
                     mUpdateRatingVarsRespone = new VRWebServiceResponse.UpdateRatingVarsResposne();
                 }
                 if (localName.equalsIgnoreCase("Cancel")) {
                     // The presence of a Cancel element is enough; its text is not read.
                     mUpdateRatingVarsRespone.isCanceled = true;
                 }
                 else if (localName.equalsIgnoreCase("InstallDays")) {
                     mUpdateRatingVarsRespone.installDays = parseIntSafely(currentElementValue.trim());
                 }
                 else if (localName.equalsIgnoreCase("RunCount")) {
                     mUpdateRatingVarsRespone.runCount = parseIntSafely(currentElementValue.trim());
                 }
                 else if (localName.equalsIgnoreCase("Score")) {
                     mUpdateRatingVarsRespone.score = parseIntSafely(currentElementValue.trim());
                 }             
                 else if (localName.equalsIgnoreCase("RatingsVariables")) {
                     mWebServiceResponse.setUpdateRatingVarsRespone(mUpdateRatingVarsRespone);
                 }
            }
            
            // Fetch Url (String) response.
            else if (mWebServiceResponse.getResponseType() == 41) {
                if (localName.equalsIgnoreCase("RESULT")) {
                    // Defaults to Error; 1 means OK and 2 means app store purchases are skipped,
                    // while any other value keeps Error.
                    mWebServiceResponse.mFetchUrlResponse = VRStoreActionBundle.LinkFetchResult.Error;
                    int res = parseIntSafely(currentElementValue);
                    if (res == 1) {
                        mWebServiceResponse.mFetchUrlResponse = VRStoreActionBundle.LinkFetchResult.OK;
                    }
                    else if (res == 2) {
                        mWebServiceResponse.mFetchUrlResponse = VRStoreActionBundle.LinkFetchResult.SkipAppstorePurchases;
                    }
                }
            }
            
            // Unlockable feature response.
            else if (mWebServiceResponse.getResponseType() == 42) {
                if (localName.equalsIgnoreCase("completed")) {
                    int res = parseIntSafely(currentElementValue);
                    mWebServiceResponse.mStoreUnlockableFeatureCompleted = res == 1;
                }
            }
            
            // Map prompt check response.
            else if (mWebServiceResponse.getResponseType() == 37) {
                // On the first end tag the prompt object is created and attached, and the auto
                // free trial setting is turned off; only an AB_FREE_TRIAL value of 1 later in the
                // reply turns it back on.
                if (mMapPromptCheckRespone == null) {
                    mMapPromptCheckRespone = new VRWebServiceResponse.MapPromptCheck();
                    AbTestingSettings.getInstance().setAutoFreeTrial(false);
                    mWebServiceResponse.setMapPromptResponse(mMapPromptCheckRespone);
               }
               // Separate if statements rather than a chain; each tag matches at most one of them
               // anyway.
               if (localName.equalsIgnoreCase("SHOW")) {
                   mMapPromptCheckRespone.prompt = parseIntSafely(currentElementValue) == 1;
               }
               if (localName.equalsIgnoreCase("CHECK_AGAIN")) {
                   mMapPromptCheckRespone.checkAgain = parseIntSafely(currentElementValue) == 1;
               }
               if (localName.equalsIgnoreCase("AB_FREE_TRIAL")) {
                   int value =  parseIntSafely(currentElementValue);
                   if (value == 1) {
                       AbTestingSettings.getInstance().setAutoFreeTrial(true);
                   }
               }
            }
            
            // Map Country Options.
            else if (mWebServiceResponse.getResponseType() == 38) {
                
                // Created and attached on the first end tag so the response has an options object
                // even if no fields follow.
                if (mMapPromptCountryOptionsResponse == null) {
                    mMapPromptCountryOptionsResponse = new VRWebServiceResponse.MapPromptCountryOptions();
                    mWebServiceResponse.setMapPromptCountryOptionsResponse(mMapPromptCountryOptionsResponse);
                }
                
                // main doc
                if (localName.equalsIgnoreCase("CATEGORIES") && mMapOptionsParsingState == MapCountryOptionParsing.Groups) {
                    mMapOptionsParsingState = MapCountryOptionParsing.MainDoc;
                }
                
                // groups doc
                else if (localName.equalsIgnoreCase("CATEGORY") && mMapOptionsParsingState == MapCountryOptionParsing.OneGroup) {
                    mMapOptionsParsingState = MapCountryOptionParsing.Groups;
                    if (mMapPromptOneGroup != null) {
                        // A group is committed when its CATEGORY closes and then cleared for the
                        // next group.
                        mMapPromptCountryOptionsResponse.addGroup(mMapPromptOneGroup);
                        mMapPromptOneGroup = null;
                    }
                }
                                
                // one group.
                else if (localName.equalsIgnoreCase("OPTIONS") && mMapOptionsParsingState == MapCountryOptionParsing.ItemsList) {
                    mMapOptionsParsingState = MapCountryOptionParsing.OneGroup;
                }
                
                // items list.
                else if (localName.equalsIgnoreCase("OPTION") && mMapOptionsParsingState == MapCountryOptionParsing.Item ) {
                    mMapOptionsParsingState = MapCountryOptionParsing.ItemsList;
                    // An option is attached only when a group object exists. The group is created
                    // by the first end tag seen in the OneGroup state, so at least one element
                    // must close at group level before the group's first option closes; otherwise
                    // the option is not attached and its object is reused for the next option.
                    if (mMapPromptOneOption != null) {
                        if (mMapPromptOneGroup != null) {
                            mMapPromptOneGroup.addOption(mMapPromptOneOption);
                            mMapPromptOneOption = null;
                        }
                    }
                }
                

                // main doc
                if (mMapOptionsParsingState == MapCountryOptionParsing.MainDoc) {
                    // Field tags are read at the depth the state shows after any step-back above;
                    // closing tags that moved the state match none of these names.
                    if (localName.equalsIgnoreCase("TITLE")) {
                        mMapPromptCountryOptionsResponse.title = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("COUNTRY_ID")) {
                        mMapPromptCountryOptionsResponse.countryCode = parseShortSafely(currentElementValue.trim());
                    }
                    else if (localName.equalsIgnoreCase("DESCRIPTION")) {
                        mMapPromptCountryOptionsResponse.description = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("LOGO")) {
                        mMapPromptCountryOptionsResponse.logoImageUrl = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("USE_SUBSCRIPTION_PROMPT")) {
                        // Only the value 1 turns on the subscription prompt; parseShortSafely
                        // gives 0 for text it cannot parse.
                        mMapPromptCountryOptionsResponse.useSubscripton = parseShortSafely(currentElementValue.trim()) == 1;
                    }
                    else if (localName.equalsIgnoreCase("COUNTRY_DESC")) {
                        mMapPromptCountryOptionsResponse.countryDescription = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("COUNTRY_IMAGE")) {
                        mMapPromptCountryOptionsResponse.countryImageUrl = currentElementValue.trim();
                    }
                }
                // one group.
                else if (mMapOptionsParsingState == MapCountryOptionParsing.OneGroup) {
                    if (mMapPromptOneGroup == null) {
                        mMapPromptOneGroup = new VRWebServiceResponse.MapPromptCountryOptions.OneGroup();
                    }

                    if (localName.equalsIgnoreCase("IMAGE")) {
                        mMapPromptOneGroup.imageUrl = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("NAME")) {
                        mMapPromptOneGroup.name = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("TYPE")) {
                        // Only the text PREMIUM, ignoring case, marks the group as premium.
                        mMapPromptOneGroup.isPremium = currentElementValue.trim().equalsIgnoreCase("PREMIUM");                    
                    }
                }
                // options list item.
                else if (mMapOptionsParsingState == MapCountryOptionParsing.Item) {
                    if (mMapPromptOneOption == null) {
                        mMapPromptOneOption = new VRWebServiceResponse.MapPromptCountryOptions.OneOption();
                    }
                    
                    if (localName.equalsIgnoreCase("TITLE")) {
                        mMapPromptOneOption.title = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("DESCRIPTION")) {
                        mMapPromptOneOption.caption = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("INDICATIVE_PRICE")) {
                        mMapPromptOneOption.price = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("URL")) {
                        mMapPromptOneOption.actionUrl = currentElementValue.trim();
                    }
                }
            }
            
            // Country List response.
            else if (mWebServiceResponse.getResponseType() == 39) {
                
                // The list is shared with the response from the start, so countries added later
                // appear there too. The cast holds because the list is created as an ArrayList
                // just above.
                if (mMapPromptOtherCountriesList == null) {
                    mMapPromptOtherCountriesList = new ArrayList<VRMapPromptCountryList.Country>();
                    mWebServiceResponse.setMapPromptOtherCountriesList((ArrayList<VRMapPromptCountryList.Country>) mMapPromptOtherCountriesList);
                }
                
                // Clearing the flag before the check below keeps the COUNTRY_LIST end tag itself
                // from being read as country data.
                if (localName.equalsIgnoreCase("COUNTRY_LIST")) {
                    mParsingCountriesList = false;
                }
                
                if (mParsingCountriesList) {
                    if (mMapPromptCurrentCountry == null) {
                        mMapPromptCurrentCountry = new VRMapPromptCountryList.Country();
                    }
                        
                    if (localName.equalsIgnoreCase("NAME")) {
                        mMapPromptCurrentCountry.setName(currentElementValue.trim());
                    }
                    else if (localName.equalsIgnoreCase("COUNTRY_ID")) {
                        mMapPromptCurrentCountry.setCountryId(parseIntSafely(currentElementValue.trim()));
                    }
                    else if (localName.equalsIgnoreCase("COUNTRY") && mMapPromptCurrentCountry.isValid()) {
                        mMapPromptOtherCountriesList.add(mMapPromptCurrentCountry);
                        mMapPromptCurrentCountry = null;
                    }
                }
            }
            
            // Map Top Up Options response.
            else if (mWebServiceResponse.getResponseType() == 40) {
                
                if (mMapPromptTopupOptionsResponse == null) {
                    mMapPromptTopupOptionsResponse = new VRWebServiceResponse.MapPromptTopupOptionsResponse();
                    mWebServiceResponse.setMapPromptTopupOptionsResponse(mMapPromptTopupOptionsResponse);
                }
                
                // Same ordering as for the country list: the TOKEN_LIST end tag clears the flag
                // before the branch below.
                if (localName.equalsIgnoreCase("TOKEN_LIST")) {
                    mMapPromptParsingTopupList = false;
                }

                if (!mMapPromptParsingTopupList) {
                    
                    // main doc data.
                    if (localName.equalsIgnoreCase("INFO")) {
                        mMapPromptTopupOptionsResponse.infoText = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("HELP_URL")) {
                        mMapPromptTopupOptionsResponse.helpUrl = currentElementValue.trim();
                    }
                }
                else {
                    // list data.
                    if (mMapPromptTopupOne == null) {
                        mMapPromptTopupOne = new VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption();
                    }
                    
                    if (localName.equalsIgnoreCase("TITLE")) {
                        mMapPromptTopupOne.title = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("DESCRIPTION")) {
                        mMapPromptTopupOne.description = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("PRICE")) {
                        mMapPromptTopupOne.price = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("APPSTORE_ID")) {
                        mMapPromptTopupOne.appstoreId = currentElementValue.trim();
                    }
                    else if (localName.equalsIgnoreCase("TYPE")) {
                        // Only the text HIGHLIGHTED, ignoring case, marks the pack for
                        // highlighting.
                        mMapPromptTopupOne.highlight = currentElementValue.trim().equalsIgnoreCase("HIGHLIGHTED");
                    }
                    else if (localName.equalsIgnoreCase("TOKEN_PACK")) {
                        if (mMapPromptTopupOne != null) {
                            mMapPromptTopupOptionsResponse.addOption(mMapPromptTopupOne);
                            mMapPromptTopupOne = null;
                        }
                    }
                }
            }
            
            else if (mWebServiceResponse.getResponseType() == 43) {
                // Route category reply. End tags before the first route_subcategory opens are
                // ignored. Closing name, verb or adjective clears the text block before the lang
                // check below, so only lang elements inside a block fill those fields.
                if (mRouteCategory != null) {
                    if (localName.equalsIgnoreCase("route_subcategory")) {
                        if (mRouteCategory != null) {
                            // Adds to the list created when route_subcategories opened.
                            mWebServiceResponse.getRouteCategories().add(mRouteCategory);
                        }
                    } else if (localName.equalsIgnoreCase("name")) {
                        mRouteCategoryParsingText = CategoryText.No;
                    } else if (localName.equalsIgnoreCase("verb")) {
                        mRouteCategoryParsingText = CategoryText.No;
                    } else if (localName.equalsIgnoreCase("adjective")) {
                        mRouteCategoryParsingText = CategoryText.No;
                    }
    
                    if (mRouteCategoryParsingText != CategoryText.No) {
                        if (localName.equalsIgnoreCase("lang")) {
                            if ( mRouteCategoryParsingText == CategoryText.Name) {
                                mRouteCategory.setName(currentElementValue.trim()); 
                            } else if (mRouteCategoryParsingText == CategoryText.Adjective) {
                                mRouteCategory.setAdjective(currentElementValue.trim());
                            } else if (mRouteCategoryParsingText == CategoryText.Verb) {
                                mRouteCategory.setVerb(currentElementValue.trim());
                            }
                        }
                    } else if (localName.equalsIgnoreCase("id")) {
                        mRouteCategory.setId(parseIntSafely(currentElementValue.trim()));
                    } else if (localName.equalsIgnoreCase("icon")) {
                        mRouteCategory.setIconUrl(currentElementValue.trim());
                    }
                }
            }
        }
        else if (localName.equalsIgnoreCase("ROUTE"))
        {
            //searching for route
            if (mCurrentRouteSearchItem != null)
            {
                // While the in-app-store flag is set the item is kept rather than committed; the
                // flag is then cleared for the next route.
                if (mInAppStoreRouteTags == false)
                {
                    mWebServiceResponse.addRouteSearchItem(mCurrentRouteSearchItem);
                    mCurrentRouteSearchItem = null;
                }
                mInAppStoreRouteTags = false;
            }
        }
        
        else if (localName.equalsIgnoreCase("NAME"))
        {
            mCurrentRouteSearchItem.setName(currentElementValue);
        }
        
        else if (localName.equalsIgnoreCase("ID"))
        {
            //look up an existing search item for this route ID
            VRRouteSearchItem origSearchItem = (VRRouteSearchItem) VRRouteSearchController.shared().getRouteSearchItemById(currentElementValue);
            if (origSearchItem != null)
            {
                mCurrentRouteSearchItem = origSearchItem;
                mCurrentRouteSearchItem.setDescription(null);
            }
        }
        
        else if (localName.equalsIgnoreCase("DESCRIPTION"))
        {
            mCurrentRouteSearchItem.setDescription(currentElementValue);
        }
        
        //get cost/length info
        else if (localName.equalsIgnoreCase("LENGTH"))
        {   
            // Takes the first whitespace-separated token and strips a trailing km before
            // converting kilometres to metres: 12.5km gives 12500, and 3 km gives token 3 and so
            // 3000.
            StringTokenizer tokenizer = new StringTokenizer(currentElementValue);
            String originalString = tokenizer.nextToken();
            String numericOnly = originalString;
            if (originalString.endsWith("km"))
                numericOnly = originalString.substring(0, originalString.indexOf("km")); //$NON-NLS-1$
            try
            {
                // A value that still does not parse leaves the length unchanged.
                mCurrentRouteSearchItem.setLengthMetres((int)(Double.parseDouble(numericOnly) * 1000));
            }
            catch (NumberFormatException e)
            {
                // if we don't get a number then don't set it
            }
        }
        
        //get the credit cost of the route
        else if (localName.equalsIgnoreCase("CREDITUSE"))
        {
            mCurrentRouteSearchItem.setCost(parseIntSafely(currentElementValue));
        }
        
        else if (localName.equalsIgnoreCase("ICON"))
        {
            mCurrentRouteSearchItem.setIconName(currentElementValue);
        }
        else if (localName.equalsIgnoreCase("ICON_PATH"))
        {
            // The icon is fetched only when an earlier ICON named it and no local file exists.
            String iconName = mCurrentRouteSearchItem.getIconName();
            if (iconName != null)
            {
                if (!VRIcons.fileExistsForIcon(iconName))
                {
                    File iconSaveFile = VRIcons.downloadAndSaveIcon(iconName, currentElementValue);
                    VRIcons.addIconFile(iconName, iconSaveFile);
                }
            }
        }
        
        else if (localName.equalsIgnoreCase("ICON2"))
        {
            mCurrentRouteSearchItem.setSecondIconName(currentElementValue);
        }
        else if (localName.equalsIgnoreCase("ICON_PATH2"))
        {
            String secondIconName = mCurrentRouteSearchItem.getSecondIconName();
            if (secondIconName != null)
            {
                if (!VRIcons.fileExistsForIcon(secondIconName))
                {
                    File iconSaveFile = VRIcons.downloadAndSaveIcon(secondIconName, currentElementValue);
                    VRIcons.addIconFile(secondIconName, iconSaveFile);
                }
            }
        }
        
        else if (localName.equalsIgnoreCase("X"))
        {
            // Same single-point placement as in the route search branch: X keeps the stored y and
            // Y keeps the stored x.
            VRRectangle bounds = mCurrentRouteSearchItem.getBounds();
            if (bounds == null)
                bounds = new VRRectangle();
            
            int y = bounds.bottom;
            int x = parseIntSafely(currentElementValue);
            bounds.setRect(x, y, x, y);
            mCurrentRouteSearchItem.setBounds(bounds);
        }
        
        else if (localName.equalsIgnoreCase("Y"))
        {
            VRRectangle bounds = mCurrentRouteSearchItem.getBounds();
            if (bounds == null)
                bounds = new VRRectangle();
            
            int x = bounds.left;
            int y = parseIntSafely(currentElementValue);
            bounds.setRect(x, y, x, y);
            mCurrentRouteSearchItem.setBounds(bounds);
        }
        
        // Restores the parent's buffer on the normal path; the subparser path does the same before
        // its early return.
        onEndElementFinished();
    }
    
    /**
     * Pops the enclosing element's buffer so its text can go on accumulating; at the root the
     * buffer becomes null, and characters then creates one if text follows.
     */
    private void onEndElementFinished()
    {
        if (!mElementBufferStack.empty())
        {
            mCurrentElementBuffer = mElementBufferStack.pop();
        }
        else
        {
            mCurrentElementBuffer = null;
        }
    }

    /**
     * Builds a route from the route-level fields and the waypoint arrays gathered in a route
     * download reply, fetching any icon that is neither built in nor already on disk, provided a
     * download path was sent.
     */
    private VRRoute createRouteFromParsedData()
    {
        VRRoute newRoute = new VRRoute();
        newRoute.setName(mCurrentRouteName);
        newRoute.setDescription(mCurrentRouteDescription);
        newRoute.setDisableOffRouteAlarm(mCurrentRouteDisableOffRouteAlarm);
        // Left at the route's own default when the reply had no PUBLIC element.
        if (mCurrentRoutePublic != null)
            newRoute.setPublic(mCurrentRoutePublic);
        
        newRoute.setRouteId(mCurrentRouteId);
        
// Category and difficulty are passed through from the parsed data.
newRoute.setRouteCategory(mCurrentRouteCategoryId);
newRoute.setRouteDifficulty(mCurrentRouteDifficultyId);

        // Status of being locked etc. must be handled via parsed editable flag
        if (!mCurrentRouteEditable)
        {
            newRoute.setSystemPoiFlag();
            newRoute.setLocked(true);
        }
        else {
            newRoute.setLocked(false); // could have been set at conversion, clear
            newRoute.clearSystemPoiFlag();
        }
        
        // The -1 default means the reply sent no proximity, so no arrival alarm is set.
        if (mCurrentRouteProximity >= 0)
            newRoute.setArrivalAlarmDistance(mCurrentRouteProximity);
        if (mCurrentRouteIcon != null)
        {
            // A custom icon is downloaded only when the name matches no built-in icon and no saved
            // file; the name is set on the route either way.
            if (!VRIcons.builtInIconExistsForName(mCurrentRouteIcon) &&
                !VRIcons.fileExistsForIcon(mCurrentRouteIcon))
            {
                if (mCurrentRouteIconPath != null)
                {
                    File iconSaveFile = VRIcons.downloadAndSaveIcon(mCurrentRouteIcon, mCurrentRouteIconPath);
                    VRIcons.addIconFile(mCurrentRouteIcon, iconSaveFile);
                }
            }
            newRoute.setIconName(mCurrentRouteIcon);
        }
        
        VRIntegerPoint wpt = null;
        // Runs over COUNT waypoints; the arrays were all sized by COUNT, and a waypoint that sent
        // no X or Y keeps -1 for it.
        for(int i=0;i<mCurrentRouteWaypointCount;i++)
        {
            wpt = new VRIntegerPoint(mCurrentRouteWaypointX[i], mCurrentRouteWaypointY[i]);
            // Each point is added in the coordinate system of the country used for route
            // downloads, the same one applied to the whole route after the loop.
            VRUserMarkerPoint routePoint = newRoute.userAddPointToRoute(wpt, false,
                                                        VRCountry.countryForRouteDownloads(), false);
            routePoint.setName(mCurrentRouteWaypointNames[i]);
            routePoint.setDescription(mCurrentRouteWaypointDetails[i]);
            // A waypoint proximity of -1, the default, adds no arrival alarm.
            if (mCurrentRouteWaypointProximity[i] >= 0)
            {
                routePoint.setArrivalAlarmDistance(mCurrentRouteWaypointProximity[i]);
            }
            if (mCurrentRouteWaypointIcons[i] != null)
            {
                if (!VRIcons.builtInIconExistsForName(mCurrentRouteWaypointIcons[i]) &&
                    !VRIcons.fileExistsForIcon(mCurrentRouteWaypointIcons[i]))
                {
                    // A waypoint icon is fetched only when an ICONPATH was sent for that same
                    // waypoint.
                    if (mCurrentRouteWaypointIconPaths[i] != null)
                    {
                        File iconSaveFile = VRIcons.downloadAndSaveIcon(mCurrentRouteWaypointIcons[i], mCurrentRouteWaypointIconPaths[i]);
                        VRIcons.addIconFile(mCurrentRouteWaypointIcons[i], iconSaveFile);
                    }
                }
                routePoint.setIconName(mCurrentRouteWaypointIcons[i]);
            }
        }
        
        newRoute.setGridPositionCoordType(VRCountry.countryForRouteDownloads());
        // Bounds are recalculated after all points are added, then the point data is marked as
        // loaded and in need of saving.
        newRoute.recalcBounds();
        newRoute.setPointDataLoaded();
        newRoute.setPointsNeedResave();
        return newRoute;
    }
    
    private BuddyUpdate createBuddyFromParsedData()
    {
        // Passes the latest buddy field values; a field that never arrived keeps its initial
        // default or the previous entry's value.
        BuddyUpdate buddyUpdate = new BuddyUpdate(mBuddyId, mBuddyLat, mBuddyLon, mBuddyLastSeen, mBuddyAlt, mBuddySpd, mBuddyHdg);
        return buddyUpdate;
    }
    
    /**
     * SAX may deliver one element's text in several calls, so each piece is appended to the open
     * buffer rather than replacing it.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        
        // Covers text arriving when no element buffer is open, such as after the root element
        // closes.
        if (mCurrentElementBuffer == null) {
            mCurrentElementBuffer = new StringBuffer();
        }
        mCurrentElementBuffer.append(String.valueOf(ch,start,length));
        
    }
    
    /**
     * Returns 0 for null, non-numeric or out-of-range text, without setting the error flag: 40000
     * and 1.5 both give 0.
     */
    private short parseShortSafely(String numString)
    {
        short ret = 0;
        
        try
        {
            ret = Short.valueOf(numString);
        }
        catch(Exception e)
        {}
        
        return ret;
    }
    
    /**
     * Returns -1 for null without flagging an error. Otherwise it trims the text and cuts it at
     * the first dot, so 12.9 gives 12 and -3.7 gives -3; text that still fails to parse, such as
     * abc or .5 (cut to an empty string), gives -1 and sets the response's error flag.
     */
    private int parseIntSafely(String numString)
    {
        if (numString == null)
            return -1;
        
        String toBeParsedString = numString.trim();
        int numStringIndex = toBeParsedString.indexOf("."); //$NON-NLS-1$
        if (numStringIndex != -1)
            toBeParsedString = toBeParsedString.substring(0, numStringIndex);
        
        int num = -1;
        try
        {
            num = Integer.parseInt(toBeParsedString);
        }
        catch(NumberFormatException e)
        {
            mWebServiceResponse.setError();
        }

        return num;
    }
    
    /**
     * Same trimming, cutting and error rules as parseIntSafely, for long values; missing text
     * gives -1.
     */
    private long parseLongSafely(String numString)
    {
        if (numString == null)
            return -1;

        String toBeParsedString = numString.trim();
        int numStringIndex = toBeParsedString.indexOf("."); //$NON-NLS-1$
        if (numStringIndex != -1)
            toBeParsedString = toBeParsedString.substring(0, numStringIndex);

        long num = -1;
        try
        {
            num = Long.parseLong(toBeParsedString);
        }
        catch (NumberFormatException e)
        {
            mWebServiceResponse.setError();
        }

        return num;
    }

    /**
     * Returns -1 for null without an error; otherwise parses the trimmed text with its fraction
     * kept, and unparsable text gives -1 and sets the error flag.
     */
    private double parseDoubleSafely(String numString)
    {
        if (numString == null)
            return -1;
        
        double num = -1;
        try
        {
            num = Double.parseDouble(numString.trim());
        }
        catch (NumberFormatException e)
        {
            mWebServiceResponse.setError();
        }

        return num;
    }

    /**
     * Once set, every later start and end event goes to this subparser until it calls
     * subParserFinished.
     */
    private void setSubParser(VRWebServiceSubParser subParser)
    {
        mActiveSubparser = subParser;
    }

    /**
     * Listener callback that lets a subparser mark the whole response as failed.
     */
    @Override
    public void setResultAsError()
    {
        mWebServiceResponse.setError();
    }

    /**
     * Listener callback from the finished subparser; clearing it returns later elements to the
     * handler's own dispatch.
     */
    @Override
    public void subParserFinished(VRWebServiceSubParser activeSubparser)
    {
        mActiveSubparser = null;
    }
}
