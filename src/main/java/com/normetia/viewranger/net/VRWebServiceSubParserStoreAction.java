/*
 * Reads one store action from SAX events and turns it into a VRStoreExecutable that is handed to a
 * receiver. Start tags inside the action are dispatched by name to helpers that each build one
 * action object from the element's attributes and set it on the lazily created executable. The
 * action objects are a purchase token, a map or guide download, a feature unlock, a route download
 * or an in-store link. A bundle tag switches to a nested state in which part elements collect into
 * a VRStoreActionBundle, which is set as the action only if it is valid when the bundle closes.
 * End tags supply the prompt text, and the closing action tag reports completion to the listener
 * and then passes the executable to the receiver.
 */
package com.normetia.viewranger.net;

import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.net.subparser.VRWebServiceSubParser;
import com.normetia.viewranger.store.actions.VRStoreActionBundle;
import com.normetia.viewranger.store.actions.VRStoreActionDownloadGuide;
import com.normetia.viewranger.store.actions.VRStoreActionDownloadMap;
import com.normetia.viewranger.store.actions.VRStoreActionDownloadRoute;
import com.normetia.viewranger.store.actions.VRStoreActionInstoreLink;
import com.normetia.viewranger.store.actions.VRStoreActionPurchaseToken;
import com.normetia.viewranger.store.actions.VRStoreActionUnlockFeature;
import com.normetia.viewranger.store.actions.VRStoreExecutable;

import org.xml.sax.Attributes;

public class VRWebServiceSubParserStoreAction extends VRWebServiceSubParser {
    /**
     * Parsing state: None waits for an action tag, Action reads the action's children, and Bundle
     * collects bundle parts until the bundle closes.
     */
    private enum Parsing {
        None,
        Action,
        Bundle
    }

    /**
     * When this is null the executable is still built, but it is never delivered anywhere.
     */
    private VRStoreExecutable.VRStoreExecutableReceiver mResultReceiver = null;
    /**
     * Names ending in _TAG are element names and names ending in _ATT are attribute names, except
     * INSTORE_LINK_URL_TAG, which is read as an attribute of the link element.
     */
    final private String ACTION_TAG = "action";
    final private String INSTORE_LINK_TAG = "link";
    final private String INSTORE_LINK_URL_TAG = "url";
    final private String MAP_TAG = "map";
    final private String GUIDE_TAG = "guide";
    final private String MAP_FLAG_ATT = "flag";
    final private String MAP_TYPE_ATT = "type";
    final private String MAP_TILE_SIZE_ATT = "tile_size";
    final private String MAP_NUM_SCALE_ATT = "num_scale";
    final private String MAP_COUNTRY_ATT = "country_id";
    final private String MAP_ID_ATT = "layer_id";
    final private String MAP_LINK_ATT = "link";
    final private String MAP_WEST_ATT = "west";
    final private String MAP_EAST_ATT = "east";
    final private String MAP_NORTH_ATT = "north";
    final private String MAP_SOUTH_ATT = "south";
    final private String MAP_APPSTOREID_ATT = "appstore_id";
    final private String ROUTE_TAG = "route";
    final private String ROUTE_ID_ATT = "id";
    final private String ROUTE_LINK_ATT = "link";
    final private String TOKEN_TAG = "token";
    final private String TOKEN_ID_ATT = "id";
    final private String TOKEN_APPSTOREID_ATT = "appstore_id";
    final private String FEATURE_TAG = "unlockable_feature";
    final private String FEATURE_TYPE_ATT = "type";
    final private String FEATURE_POSTPURCHASELINK_ATT = "post_purchase_link";
    final private String FEATURE_LINK_ATT = "link";
    final private String FEATURE_ID_ATT = "unlockable_feature_id";
    final private String FEATURE_APPSTORE_ID_ATT = "appstore_id";
    final private String FEATURE_APPSTORE_TYPE_ATT = "appstore_type";
    final private String PROMPT_TAG = "prompt";
    
    final private String BUNDLE_TAG = "bundle";
    final private String BUNDLE_ONE_PART_TAG = "part";
    final private String BUNDLE_ONE_PART_TYPE = "type";
    final private String BUNDLE_ONE_PART_URL = "url";
    final private String BUNDLE_ONE_PART_ROUTE_ID = "id";
    final private String BUNDLE_ONE_PART_COUNTRY_ID = "country_id";
    final private String BUNDLE_ONE_PART_MAP_ID = "map_id";
    
    /**
     * Created on the first child start tag seen in the Action state, so it stays null for an
     * action element with no children.
     */
    private VRStoreExecutable mExecutable = null;
    /**
     * Bundle in progress, created on the first element inside a bundle tag rather than on the
     * bundle tag itself, and cleared when the bundle closes.
     */
    private VRStoreActionBundle mBundle = null;
    /**
     * Starts in Action rather than None, so the first element received is already treated as a
     * child of an action.
     */
    private Parsing mState = Parsing.Action;
    
    public VRWebServiceSubParserStoreAction(VRWebServiceSubParserListener listener, VRStoreExecutable.VRStoreExecutableReceiver resultReceiver) {
        super(listener);
        mResultReceiver = resultReceiver;
    }

    @Override
    protected void doStartElement(VRWebServiceSubParser.StartElementArgs el) {
        if(mState == Parsing.None) {
            if(el.nameIs(ACTION_TAG)) {
                mState = Parsing.Action;
            }
        } else if(mState == Parsing.Action) {
            if(mExecutable == null) {
                mExecutable = new VRStoreExecutable();
            }
            if(el.nameIs(TOKEN_TAG)) {
                parseToken(el.attributes());
            } else if(el.nameIs(MAP_TAG)) {
                parseDownloadMap(el.attributes());
            } else if(el.nameIs(GUIDE_TAG)) {
                parseDownloadGuide(el.attributes());
            } else if(el.nameIs(FEATURE_TAG)) {
                parseUnlockFeature(el.attributes());
            } else if(el.nameIs(ROUTE_TAG)) {
                parseRoute(el.attributes());
            } else if(el.nameIs(INSTORE_LINK_TAG)) {
                parseInstoreLink(el.attributes());
            } else if(el.nameIs(BUNDLE_TAG)) {
                // Child elements of the bundle are handled by the Bundle branch until the bundle
                // end tag returns the state to Action.
                mState = Parsing.Bundle;
            }
        } else if(mState == Parsing.Bundle) {
            if(mBundle == null) {
                mBundle = new VRStoreActionBundle();
            }
            // Only part elements are collected; a part whose type resolves to Unknown comes back
            // null and is dropped.
            if(el.nameIs(BUNDLE_ONE_PART_TAG)) {
                VRStoreActionBundle.Part p = parseBundlePart(el.attributes());
                if(p != null) {
                    mBundle.addPart(p);
                }
            }
        }
    }

    @Override
    protected void doEndElement(VRWebServiceSubParser.EndElementArgs el) {
        if(mState == Parsing.Action) {
            // Prompt text comes from the end tag's content; a prompt nested inside a bundle is
            // ignored because the state is Bundle at that point.
            if(el.nameIs(PROMPT_TAG) && mExecutable != null) {
                mExecutable.setPrompt(el.content());
            } else if(el.nameIs(ACTION_TAG)) {
                mState = Parsing.None;
                // The state moves to None before reporting, and the listener is told before
                // the receiver gets the executable. An action without children has none.
                getListener().subParserFinished(this);
                if(mResultReceiver != null && mExecutable != null) {
                    mResultReceiver.useExecutable(mExecutable);
                }
            }
        } else if(mState == Parsing.Bundle) {
            if(el.nameIs(BUNDLE_TAG)) {
                if(mBundle != null) {
                    // An invalid bundle is discarded without replacing any action already set; a
                    // bundle with no elements inside leaves mBundle null and sets nothing.
                    if(mBundle.isValid() && mExecutable != null) {
                        mExecutable.setAction(mBundle);
                    }
                    mBundle = null;
                }
                mState = Parsing.Action;
            }
        }
    }

    private void parseToken(Attributes atts) {
        VRStoreActionPurchaseToken res = new VRStoreActionPurchaseToken();
        res.setAppStoreId(atts.getValue(TOKEN_APPSTOREID_ATT));
        res.setVrId(atts.getValue(TOKEN_ID_ATT));
        if(mExecutable != null) {
            mExecutable.setAction(res);
        }
    }

    /**
     * Map and guide downloads read the same attributes (link, appstore_id, flag and the map search
     * fields) and differ only in the action class they build.
     */
    private void parseDownloadMap(Attributes atts) {
        VRStoreActionDownloadMap res = new VRStoreActionDownloadMap();
        res.setLink(atts.getValue(MAP_LINK_ATT));
        res.setInfo(parseMapsearchItem(atts));
        res.setAppStoreId(atts.getValue(MAP_APPSTOREID_ATT));
        res.setFlag(atts.getValue(MAP_FLAG_ATT));
        if(mExecutable != null) {
            mExecutable.setAction(res);
        }
    }

    private void parseDownloadGuide(Attributes atts) {
        VRStoreActionDownloadGuide res = new VRStoreActionDownloadGuide();
        res.setLink(atts.getValue(MAP_LINK_ATT));
        res.setInfo(parseMapsearchItem(atts));
        res.setAppStoreId(atts.getValue(MAP_APPSTOREID_ATT));
        res.setFlag(atts.getValue(MAP_FLAG_ATT));
        if(mExecutable != null) {
            mExecutable.setAction(res);
        }
    }

    /**
     * Scale and tile size below zero are clamped to 0, and the constructor arguments passed as
     * null are left unset by this parser.
     */
    private VRMapSearchItem parseMapsearchItem(Attributes atts) {
        short country = parseShortSafely(atts.getValue(MAP_COUNTRY_ATT));
        if(country == -1) {
            country = -1;
        }
        int scale = parseIntSafely(atts.getValue(MAP_NUM_SCALE_ATT));
        if(scale < 0) {
            scale = 0;
        }
        int tileSize = parseIntSafely(atts.getValue(MAP_TILE_SIZE_ATT));
        if(tileSize < 0) {
            tileSize = 0;
        }
        String type = atts.getValue(MAP_TYPE_ATT);
        
        String west = atts.getValue(MAP_WEST_ATT);
        String east = atts.getValue(MAP_EAST_ATT);
        String north = atts.getValue(MAP_NORTH_ATT);
        String south = atts.getValue(MAP_SOUTH_ATT);
        String layer = atts.getValue(MAP_ID_ATT);
        VRRectangle bounds = null;
        // Bounds are built only when all four edges are present; the rectangle takes west, south,
        // east, north in that order, so west=1 south=2 east=3 north=4 gives VRRectangle(1, 2, 3,
        // 4).
        if(east != null && west != null && north != null && south != null) {
            bounds = new VRRectangle(Integer.valueOf(west), Integer.valueOf(south), Integer.valueOf(east), Integer.valueOf(north));
        }
        
        VRMapSearchItem result = new VRMapSearchItem(country, scale, tileSize, null, null, bounds, layer, type, null);
        return result;
    }

    private void parseUnlockFeature(Attributes atts) {
        VRStoreActionUnlockFeature res = new VRStoreActionUnlockFeature();
        res.setType(atts.getValue(FEATURE_TYPE_ATT));
        res.setAppstoreId(atts.getValue(FEATURE_APPSTORE_ID_ATT));
        res.setAppstoreType(atts.getValue(FEATURE_APPSTORE_TYPE_ATT));
        res.setFeatureId(atts.getValue(FEATURE_ID_ATT));
        res.setPostPurchaseLink(atts.getValue(FEATURE_POSTPURCHASELINK_ATT));
        res.setLink(atts.getValue(FEATURE_LINK_ATT));
        if(mExecutable != null) {
            mExecutable.setAction(res);
        }
    }

    private void parseRoute(Attributes atts) {
        VRStoreActionDownloadRoute res = new VRStoreActionDownloadRoute();
        res.setRouteId(atts.getValue(ROUTE_ID_ATT));
        res.setUrl(atts.getValue(ROUTE_LINK_ATT));
        if(mExecutable != null) {
            mExecutable.setAction(res);
        }
    }

    private void parseInstoreLink(Attributes atts) {
        VRStoreActionInstoreLink res = new VRStoreActionInstoreLink();
        res.setLink(atts.getValue(INSTORE_LINK_URL_TAG));
        if(mExecutable != null) {
            mExecutable.setAction(res);
        }
    }

    private VRStoreActionBundle.Part parseBundlePart(Attributes atts) {
        VRStoreActionBundle.Part p = new VRStoreActionBundle.Part();
        p.setTypeFromString(atts.getValue(BUNDLE_ONE_PART_TYPE));
        // The URI falls back to the id attribute when url is absent, so a part carrying only id=42
        // gets the URI "42".
        String uri = atts.getValue(BUNDLE_ONE_PART_URL);
        if(uri == null) {
            uri = atts.getValue(BUNDLE_ONE_PART_ROUTE_ID);
        }
        p.setUri(uri);
        p.setCountryId(parseIntSafely(atts.getValue(BUNDLE_ONE_PART_COUNTRY_ID)));
        p.setMapSubscriptionLayerId(parseIntSafely(atts.getValue(BUNDLE_ONE_PART_MAP_ID)));
        // Returning null here signals the caller to skip the part rather than add it with an
        // Unknown type.
        if(p.getType() == VRStoreActionBundle.PartType.Unknown) {
            p = null;
        }
        
        
        return p;
    }
}
