/*
 * Parses the children of an <item> element into a VRStoreFieldGenericItem: name lines become
 * labels, and the icon path, html text and info attributes are copied over, with an optional
 * button. Each <action> is handed to a VRWebServiceSubParserStoreAction child. Its executable
 * becomes the item's main executable, or the button's when the action sits inside <button>. This
 * parser is that child's listener, so the inherited subParserFinished clears the child when the
 * action ends. On </item> it signals its listener, gives the item to the receiver, and drops it so
 * the next item starts fresh.
 */
package com.normetia.viewranger.network.compatibility.subparser;

import com.normetia.viewranger.store.VRStoreFieldGenericItem;
import com.normetia.viewranger.store.actions.VRStoreExecutable;

public class VRWebServiceSubParserStoreGenericItem extends VRWebServiceSubParser {

    /**
     * Receives each finished item, which is null when the <item> had no child elements.
     */
    public interface VRStoreGenericItemParsedListener {
        public void itemParsed(VRStoreFieldGenericItem item);
    }

    private VRStoreGenericItemParsedListener mResultReceiver = null;
    private VRStoreFieldGenericItem mResult = null;
    private VRStoreFieldGenericItem.Button mButton = null;
    private VRStoreFieldGenericItem.Info mInfo = null;

    public VRWebServiceSubParserStoreGenericItem(VRWebServiceSubParserListener listener, VRStoreGenericItemParsedListener receiver) {
        super(listener);
        mResultReceiver = receiver;
    }

    private enum Parsing {
        None,
        Item,
        Name,
        Button
    };

    private Parsing mState = Parsing.Item; // Starts since that's where the parent parser ends up

    @Override
    public void doStartElement(StartElementArgs args) {
        if (mState == Parsing.None) {
            if (args.nameIs("item")) {
                mState = Parsing.Item;
            }
        } else if (mState == Parsing.Item) {
            // The item is created on the first child start tag, so every branch below sees a
            // non-null mResult.
            if (mResult == null) {
                mResult = new VRStoreFieldGenericItem();
            }
            if (args.nameIs("name")) {
                mState = Parsing.Name;
            } else if (args.nameIs("icon")) {
                if (mResult != null) {
                    mResult.setIconUrl(args.getAtt("path"));
                }
            } else if (args.nameIs("action")) {
                // The receiver writes into mResult when </action> is reached. That is still the
                // same item, because the item cannot end while the child parser takes the events.
                setSubParser(new VRWebServiceSubParserStoreAction(this, new VRStoreExecutable.VRStoreExecutableReceiver() {
                    @Override
                    public void useExecutable(VRStoreExecutable executable) {
                        if (executable != null && mResult != null) {
                            mResult.setMainExecutable(executable);
                        }
                    }
                }));
            } else if (args.nameIs("button")) {
                // The button's caption comes from the "subtitle" attribute.
                mButton = new VRStoreFieldGenericItem.Button();
                mButton.setTitle(args.getAtt("title"));
                mButton.setCaption(args.getAtt("subtitle"));
                mState = Parsing.Button;
            } else if (args.nameIs("info")) {
                mInfo = new VRStoreFieldGenericItem.Info();
                mInfo.setType(args.getAtt("type"));
                mInfo.setAppstore_id(args.getAtt("appstore_id"));
                mInfo.setFlag(args.getAtt("flag"));
                mResult.setInfo(mInfo);
            }
        } else if (mState == Parsing.Button) {
            if (args.nameIs("action")) {
                // Inside a button, the action's executable goes to the button instead of the item.
                setSubParser(new VRWebServiceSubParserStoreAction(this, new VRStoreExecutable.VRStoreExecutableReceiver() {
                    @Override
                    public void useExecutable(VRStoreExecutable executable) {
                        if (executable != null && mButton != null) {
                            mButton.setExecutable(executable);
                        }
                    }
                }));
            }
        }
    }

    @Override
    public void doEndElement(EndElementArgs args) {
        if (mState == Parsing.Item) {
            if (args.nameIs("item")) {
                mState = Parsing.None;
                getListener().subParserFinished(this);
                // Runs after subParserFinished, so the parent has already cleared its child
                // pointer when the item arrives.
                if (mResultReceiver != null) {
                    mResultReceiver.itemParsed(mResult);
                }
                mResult = null;
            } else if (args.nameIs("html")) {
                if (mResult != null) {
                    mResult.setHtml(args.content());
                }
            }
        } else if (mState == Parsing.Name) {
            if (args.nameIs("name")) {
                mState = Parsing.Item;
            } else if (args.nameIs("line")) {
                if (mResult != null) {
                    mResult.labelsAdd(args.content());
                }
            }
        } else if (mState == Parsing.Button) {
            if (args.nameIs("button")) {
                // A button is kept only if an inner <action> gave it an executable; a button
                // without one is dropped.
                if (mButton != null && mButton.getExecutable() != null) {
                    if (mResult != null) {
                        mResult.setButton(mButton);
                    }
                }
                mButton = null;
                mState = Parsing.Item;
            }
        }
    }

}
