/*
 * Builds one VRStoreExecutable from the children of an <action> element. A token, map, guide,
 * unlockable_feature or link child each creates one store action from its attributes and hands it
 * to the executable through setAction. A <bundle> collects its <part> children into a
 * VRStoreActionBundle, which is handed over only if valid. The text of a <prompt> becomes the
 * prompt. On </action> the parser first tells its listener it has finished, and only then gives
 * the executable to the receiver.
 */
package com.normetia.viewranger.network.compatibility.subparser;

import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.store.actions.VRStoreActionBundle;
import com.normetia.viewranger.store.actions.VRStoreActionDownloadGuide;
import com.normetia.viewranger.store.actions.VRStoreActionDownloadMap;
import com.normetia.viewranger.store.actions.VRStoreActionInstoreLink;
import com.normetia.viewranger.store.actions.VRStoreActionPurchaseToken;
import com.normetia.viewranger.store.actions.VRStoreActionUnlockFeature;
import com.normetia.viewranger.store.actions.VRStoreExecutable;

import org.xml.sax.Attributes;

public class VRWebServiceSubParserStoreAction extends VRWebServiceSubParser {

    /**
     * Gets the finished executable; when null, the result is built but not delivered.
     */
    private VRStoreExecutable.VRStoreExecutableReceiver mResultReceiver = null;
    private VRStoreExecutable mExecutable = null;
    private VRStoreActionBundle mBundle = null;

    public VRWebServiceSubParserStoreAction(VRWebServiceSubParserListener listener, VRStoreExecutable.VRStoreExecutableReceiver receiver) {
        super(listener);
        mResultReceiver = receiver;
    }

    private enum Parsing {
        None,
        Action,
        Bundle
    };

    private Parsing mState = Parsing.Action; // Starts since that's where the parent parser ends up

    @Override
    protected void doStartElement(StartElementArgs args) {
        if (mState == Parsing.None) {
            if (args.nameIs("action")) {
                mState = Parsing.Action;
            }
        } else if (mState == Parsing.Action) {
            // The executable is created on the first child start tag of any name, including
            // <prompt>. An <action> with no child elements therefore delivers nothing.
            if (mExecutable == null) {
                mExecutable = new VRStoreExecutable();
            }
            if (args.nameIs("token")) {
                parseToken(args.attributes());
            } else if (args.nameIs("map")) {
                parseDownloadMap(args.attributes());
            } else if (args.nameIs("guide")) {
                parseDownloadGuide(args.attributes());
            } else if (args.nameIs("unlockable_feature")) {
                parseUnlockFeature(args.attributes());
            } else if (args.nameIs("route")) {
                parseRoute(args.attributes());
            } else if (args.nameIs("link")) {
                parseInstoreLink(args.attributes());
            } else if (args.nameIs("bundle")) {
                // mBundle is not created here but on the first start tag inside the bundle, so an
                // empty <bundle/> sets no action.
                mState = Parsing.Bundle;
            }
        } else if (mState == Parsing.Bundle) {
            if (mBundle == null) {
                mBundle = new VRStoreActionBundle();
            }
            if (args.nameIs("part")) {
                VRStoreActionBundle.Part part = parseBundlePart(args.attributes());
                if (part != null) {
                    mBundle.addPart(part);
                }
            }
        }
    }

    @Override
    protected void doEndElement(EndElementArgs args) {
        // The end of <action> is acted on even when no child element created an executable, and
        // a result is delivered only once an executable exists.
        if (mState == Parsing.Action) {
            // Prompt text is read only in Action state; a <prompt> inside a bundle is ignored.
            if (args.nameIs("prompt") && mExecutable != null) {
                mExecutable.setPrompt(args.content());
            } else if (args.nameIs("action")) {
                // In None state, every element is ignored until another <action> start tag
                // arrives. Notifying the listener first clears its child pointer before the
                // receiver runs.
                mState = Parsing.None;
                getListener().subParserFinished(this);

                if (mResultReceiver != null && mExecutable != null) {
                    mResultReceiver.useExecutable(mExecutable);
                }
            }
        } else if (mState == Parsing.Bundle) {
            if (args.nameIs("bundle")) {
                if (mBundle != null) {
                    // An invalid bundle is dropped. mBundle is reset either way, so a later
                    // <bundle> starts empty.
                    if (mBundle.isValid()) {
                        if (mExecutable != null) {
                            mExecutable.setAction(mBundle);
                        }
                    }
                    mBundle = null;
                }
                mState = Parsing.Action;
            }
        }
    }

    /**
     * Attributes missing from the element yield null values, and these are passed to the setters
     * unchanged.
     */
    private void parseToken(Attributes atts) {
        VRStoreActionPurchaseToken token = new VRStoreActionPurchaseToken();
        token.setAppStoreId(atts.getValue("appstore_id"));
        token.setVrId(atts.getValue("id"));
        token.setLink(atts.getValue("link"));
        if (mExecutable != null) {
            mExecutable.setAction(token);
        }
    }

    private void parseDownloadMap(Attributes atts) {
        VRStoreActionDownloadMap dm = new VRStoreActionDownloadMap();
        dm.setLink(atts.getValue("link"));
        dm.setInfo(parseMapsearchItem(atts));
        dm.setAppStoreId(atts.getValue("appstore_id"));
        dm.setFlag(atts.getValue("flag"));
        if (mExecutable != null) {
            mExecutable.setAction(dm);
        }
    }

    private void parseDownloadGuide(Attributes atts) {
        VRStoreActionDownloadGuide dg = new VRStoreActionDownloadGuide();
        dg.setLink(atts.getValue("link"));
        dg.setInfo(parseMapsearchItem(atts));
        dg.setAppStoreId(atts.getValue("appstore_id"));
        dg.setFlag(atts.getValue("flag"));
        if (mExecutable != null) {
            mExecutable.setAction(dg);
        }
    }

    /**
     * Missing or unparsable num_scale and tile_size become 0, and country_id stays -1. The
     * rectangle is built only when all four edges are present, passed as west, south, east, north.
     * An edge that is not plain integer text makes Integer.valueOf throw NumberFormatException out
     * of this method.
     */
    private VRMapSearchItem parseMapsearchItem(Attributes atts) {
        short countryId = parseShortSafely(atts.getValue("country_id"));
        if (countryId == -1) {
            countryId = -1;
        }
        int numScales = parseIntSafely(atts.getValue("num_scale"));
        if (numScales < 0) {
            numScales = 0;
        }
        int tileSize = parseIntSafely(atts.getValue("tile_size"));
        if (tileSize < 0) {
            tileSize = 0;
        }
        String typeStr = atts.getValue("type");
        String mWest = atts.getValue("west");
        String mEast = atts.getValue("east");
        String mNorth = atts.getValue("north");
        String mSouth = atts.getValue("south");
        String layerInfo = atts.getValue("layer_id");

        VRRectangle rectangle = null;
        if (mEast != null && mWest != null && mNorth != null && mSouth != null) {
            rectangle = new VRRectangle(Integer.valueOf(mWest).intValue(), Integer.valueOf(mSouth).intValue(),
                    Integer.valueOf(mEast).intValue(), Integer.valueOf(mNorth).intValue());
        }
        return new VRMapSearchItem(countryId, numScales, tileSize, null, null, rectangle, layerInfo, typeStr, null);
    }

    private void parseUnlockFeature(Attributes atts) {
        VRStoreActionUnlockFeature action = new VRStoreActionUnlockFeature();
        action.setType(atts.getValue("type"));
        action.setAppstoreId(atts.getValue("appstore_id"));
        action.setAppstoreType(atts.getValue("appstore_type"));
        action.setFeatureId(atts.getValue("unlockable_feature_id"));
        action.setPostPurchaseLink(atts.getValue("post_purchase_link"));
        action.setLink(atts.getValue("link"));
        if (mExecutable != null) {
            mExecutable.setAction(action);
        }
    }

    /**
     * The link comes from the "url" attribute; offeredTrial and owned are passed on as raw
     * strings.
     */
    private void parseInstoreLink(Attributes atts) {
        VRStoreActionInstoreLink action = new VRStoreActionInstoreLink();
        action.setLink(atts.getValue("url"));
        action.setOfferedTrial(atts.getValue("offeredTrial"));
        action.setOwned(atts.getValue("owned"));
        if (mExecutable != null) {
            mExecutable.setAction(action);
        }
    }

    /**
     * The URI falls back from "url" to "id". A missing country_id or map_id becomes -1, and map_id
     * is stored as the subscription layer id. A part whose type string resolves to Unknown gives
     * null, so the caller skips it.
     */
    private VRStoreActionBundle.Part parseBundlePart(Attributes atts) {
        VRStoreActionBundle.Part part = new VRStoreActionBundle.Part();
        part.setTypeFromString(atts.getValue("type"));
        String uri = atts.getValue("url");
        if (uri == null) {
            uri = atts.getValue("id");
        }
        part.setUri(uri);

        int country_id = parseIntSafely(atts.getValue("country_id"));
        part.setCountryId(country_id);

        int map_id = parseIntSafely(atts.getValue("map_id"));
        part.setMapSubscriptionLayerId(map_id);

        if (part.getType() == VRStoreActionBundle.PartType.Unknown) {
            return null;
        }
        return part;
    }

    private void parseRoute(Attributes atts) {
    }

}
