/*
 * Parses a <store> document into a VRStorePage. Attributes on the root set the cache policy and
 * title, an <alert> fills a VRStoreAlert, and <groups> holds <group> elements. Each titled group
 * adds a title field, followed by its items. Each <item> is parsed by a
 * VRWebServiceSubParserStoreGenericItem child that adds the result to the page, so fields keep
 * document order. This parser starts in None and waits for the <store> start tag itself, and on
 * </store> it signals its listener and then gives the page to the receiver.
 */
package com.normetia.viewranger.network.compatibility.subparser;

import com.normetia.viewranger.content.VRStoreAlert;
import com.normetia.viewranger.store.VRStoreFieldGenericItem;
import com.normetia.viewranger.store.VRStoreFieldGroupTitle;
import com.normetia.viewranger.store.VRStorePage;

public class VRWebServiceSubParserStorePage extends VRWebServiceSubParser {

    private enum Parsing {
        None,
        Page,
        Alert,
        Groups,
        GroupOne,
    };

    /**
     * Moves None to Page to Groups to GroupOne and back out on the matching end tags; Alert
     * branches off Page.
     */
    private Parsing mState = Parsing.None;

    private VRStorePage.VRStorePageReceiver mPageReceiver = null;
    private VRStorePage mPage = null;

    public VRWebServiceSubParserStorePage(VRWebServiceSubParserListener listener, VRStorePage.VRStorePageReceiver receiver) {
        super(listener);
        mPageReceiver = receiver;
    }

    @Override
    protected void doStartElement(StartElementArgs args) {
        if (mState == Parsing.None) {
            if (args.nameIs("store")) {
                mPage = new VRStorePage();
                mState = Parsing.Page;
                // A missing or unrecognised cache_control value leaves the page's cacheability as
                // VRStorePage sets it by default.
                String cacheString = args.getAtt("cache_control");
                if (cacheString != null) {
                    if (cacheString.equalsIgnoreCase("CACHEABLE")) {
                        mPage.setCacheable(VRStorePage.Cacheable.Yes);
                    } else if (cacheString.equalsIgnoreCase("NOT_CACHEABLE")) {
                        mPage.setCacheable(VRStorePage.Cacheable.No);
                    } else if (cacheString.equalsIgnoreCase("URL_ONLY")) {
                        mPage.setCacheable(VRStorePage.Cacheable.UriOnly);
                    }
                }
                String title = args.getAtt("title");
                // Blank or whitespace-only titles are not set.
                if (title != null && title.trim().length() > 0) {
                    mPage.setTitle(title);
                }
            }
        } else if (mState == Parsing.Page) {
            if (args.nameIs("groups")) {
                mState = Parsing.Groups;
            } else if (args.nameIs("alert")) {
                // The alert's text and title children are read at their end tags while in Alert
                // state.
                mState = Parsing.Alert;
                VRStoreAlert alert = new VRStoreAlert();
                alert.setType(args.getAtt("type"));
                alert.setFlag(args.getAtt("flag"));
                mPage.setStoreAlert(alert);
            }
        } else if (mState == Parsing.Groups) {
            if (args.nameIs("group")) {
                String title = args.getAtt("title");
                // A group without a title adds no title field, but its items are still added.
                if (title != null && title.trim().length() > 0) {
                    mPage.addField(new VRStoreFieldGroupTitle(title));
                }
                mState = Parsing.GroupOne;
            }
        } else if (mState == Parsing.GroupOne) {
            if (args.nameIs("item")) {
                // A new item parser is made for each <item>. It starts in Item state because this
                // start tag has already been consumed here, and it clears itself through this
                // parser's subParserFinished.
                setSubParser(new VRWebServiceSubParserStoreGenericItem(this, new VRWebServiceSubParserStoreGenericItem.VRStoreGenericItemParsedListener() {
                    @Override
                    public void itemParsed(VRStoreFieldGenericItem item) {
                        if (item != null) {
                            mPage.addField(item);
                        }
                    }
                }));
            }
        }
    }

    @Override
    protected void doEndElement(EndElementArgs args) {
        if (mState == Parsing.GroupOne) {
            if (args.nameIs("group")) {
                mState = Parsing.Groups;
            }
        } else if (mState == Parsing.Alert) {
            if (args.nameIs("alert")) {
                mState = Parsing.Page;
            } else if (args.nameIs("text")) {
                // getStoreAlert is non-null here because the alert was set on entering Alert
                // state.
                mPage.getStoreAlert().setText(args.content());
            } else if (args.nameIs("title")) {
                mPage.getStoreAlert().setTitle(args.content());
            }
        } else if (mState == Parsing.Groups) {
            if (args.nameIs("groups")) {
                // Done parsing groups section - back to page
                mState = Parsing.Page;
            }
        } else if (mState == Parsing.Page) {
            if (args.nameIs("store")) {
                mState = Parsing.None;
                getListener().subParserFinished(this);
                if (mPageReceiver != null) {
                    mPageReceiver.gotStorePage(mPage);
                }
                // Cleared so a later <store> builds a fresh page.
                mPage = null;
            }
        }
    }

}
