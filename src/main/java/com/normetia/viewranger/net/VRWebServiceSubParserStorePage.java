/*
 * Builds a VRStorePage from a store XML tree and hands it to a page receiver once the closing
 * store tag arrives. A state machine walks the store element, an optional alert with title and
 * text, and a groups list whose group elements each contribute an optional title field and a run
 * of items. Each item element is delegated to a VRWebServiceSubParserStoreGenericItem, whose
 * callback appends the finished item to the page. Fields are therefore added in document order. On
 * the closing store tag the listener is told first, then the receiver gets the page, and the page
 * reference is cleared.
 */
package com.normetia.viewranger.net;

import com.normetia.viewranger.content.VRStoreAlert;
import com.normetia.viewranger.net.subparser.VRWebServiceSubParser;
import com.normetia.viewranger.store.VRStoreFieldGenericItem;
import com.normetia.viewranger.store.VRStoreFieldGroupTitle;
import com.normetia.viewranger.store.VRStorePage;

public class VRWebServiceSubParserStorePage extends VRWebServiceSubParser {
    /**
     * None waits for the store tag, Page reads its direct children, Alert fills the alert, Groups
     * waits for group elements, and GroupOne waits for items inside one group.
     */
    private enum Parsing {
        None,
        Page,
        Alert,
        Groups,
        GroupOne
    }

    final private String STORE_TAG = "store";
    final private String STORE_CACHE_ATTR = "cache_control";
    final private String STORE_TITLE_ATTR = "title";
    
    
    final private String ALERT_TAG = "alert";
    final private String ALERT_TYPE_ATT = "type";
    final private String ALERT_FLAG_ATT = "flag";
    final private String ALERT_TITLE_TAG = "title";
    final private String ALERT_TEXT_TAG = "text";
    
    
    final private String GROUPS_TAG = "groups";
    final private String GROUP_TAG = "group";
    final private String GROUP_TITLE_ATTR = "title";
    final private String ITEM_TAG = "item";
    
    /**
     * Starts in None, so nothing is recorded until a store start tag creates the page.
     */
    private Parsing mState = Parsing.None;
        
    private VRStorePage.VRStorePageReceiver mPageReceiver = null;
    private VRStorePage mPage = null;
    
    public VRWebServiceSubParserStorePage(VRWebServiceSubParserListener listener, VRStorePage.VRStorePageReceiver pageReceiver) {
        super(listener);
        mPageReceiver = pageReceiver;
    }

    @Override
    protected void doStartElement(VRWebServiceSubParser.StartElementArgs el) {
        if(mState == Parsing.None) {
            //searching for page tag
            if(el.nameIs(STORE_TAG)) {
                mPage = new VRStorePage();
                mState = Parsing.Page;
                // Values are matched case-insensitively, so "cacheable" also gives Yes; a missing
                // or unmatched value leaves the page's cacheable setting untouched.
                String cacheControl = el.getAtt(STORE_CACHE_ATTR);
                if(cacheControl != null) {
                    if(cacheControl.equalsIgnoreCase("CACHEABLE")) {
                        mPage.setCacheable(VRStorePage.Cacheable.Yes);
                    } else if(cacheControl.equalsIgnoreCase("NOT_CACHEABLE")) {
                        mPage.setCacheable(VRStorePage.Cacheable.No);
                    } else if(cacheControl.equalsIgnoreCase("URL_ONLY")) {
                        mPage.setCacheable(VRStorePage.Cacheable.UriOnly);
                    }
                }
                String title = el.getAtt(STORE_TITLE_ATTR);
                // A title made only of whitespace, such as "  ", is ignored.
                if(title != null && title.trim().length() > 0) {
                    mPage.setTitle(title);
                }
            }
        } else if(mState == Parsing.Page) {
            //in page tag
            if(el.nameIs(GROUPS_TAG)) {
                mState = Parsing.Groups;
            } else if(el.nameIs(ALERT_TAG)) {
                mState = Parsing.Alert;
                
                // The alert is attached at its start tag so that the title and text end tags can
                // fill it through getStoreAlert.
                VRStoreAlert alert = new VRStoreAlert();
                alert.setType(el.getAtt(ALERT_TYPE_ATT));
                alert.setFlag(el.getAtt(ALERT_FLAG_ATT));
                mPage.setStoreAlert(alert);
            }
        } else if(mState == Parsing.Groups) {
            //in groups list
            if(el.nameIs(GROUP_TAG)) {
                //found group
                String title = el.getAtt(GROUP_TITLE_ATTR);
                // The group title becomes its own field, added before any of the group's items, so
                // it precedes them on the page.
                if(title != null && title.trim().length() > 0) {
                    mPage.addField(new VRStoreFieldGroupTitle(title));
                }
                
                mState = Parsing.GroupOne;
            }
        } else if(mState == Parsing.GroupOne) {
            //searching for item start
            if(el.nameIs(ITEM_TAG)) {
                //create new subparser for item, when finished add item to page
                setSubParser(new VRWebServiceSubParserStoreGenericItem(this, new VRWebServiceSubParserStoreGenericItem.VRStoreGenericItemParsedListener() {
                    @Override
                    public void itemParsed(VRStoreFieldGenericItem item) {
                        if(item != null) {
                            // Runs when the item subparser finishes, while mPage still holds the
                            // page being built.
                            mPage.addField(item);
                        }
                    }
                }));
                
                
            }
        }
    }

    @Override
    protected void doEndElement(VRWebServiceSubParser.EndElementArgs el) {
        // Only the group end tag matters here; other end tags are skipped.
        if(mState == Parsing.GroupOne) {
            //skipping all the data except end of group (return to list of groups)
            if(el.nameIs(GROUP_TAG)) {
                mState = Parsing.Groups;
            }
        } else if(mState == Parsing.Alert) {
            if(el.nameIs(ALERT_TAG)) {
                mState = Parsing.Page;
            } else if(el.nameIs(ALERT_TEXT_TAG)) {
                mPage.getStoreAlert().setText(el.content());
            } else if(el.nameIs(ALERT_TITLE_TAG)) {
                mPage.getStoreAlert().setTitle(el.content());
            }
        } else if(mState == Parsing.Groups) {
            //all skipped, only need to find end of groups
            if(el.nameIs(GROUPS_TAG)) {
                //found end of group list, returning to parsing page
                mState = Parsing.Page;
            }
        } else if(mState == Parsing.Page) {
            //currently parsing page
            if(el.nameIs(STORE_TAG)) {
                //end this sub parser
                mState = Parsing.None;
                //inform our creator that we are finished
                getListener().subParserFinished(this);
                //Notify receiver
                if(mPageReceiver != null) {
                    mPageReceiver.gotStorePage(mPage);
                }
                // Cleared only after the receiver call, so the receiver gets the finished page and
                // a later store tag starts a fresh one.
                mPage = null;
            }
        }
    }
    
}
