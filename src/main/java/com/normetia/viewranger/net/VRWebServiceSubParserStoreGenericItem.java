package com.normetia.viewranger.net;

import com.normetia.viewranger.net.subparser.VRWebServiceSubParser;
import com.normetia.viewranger.store.VRStoreFieldGenericItem;
import com.normetia.viewranger.store.actions.VRStoreExecutable;

/**
 * Turns one item element into a VRStoreFieldGenericItem and hands it to the receiver at the
 * closing item tag.
 */
public class VRWebServiceSubParserStoreGenericItem extends VRWebServiceSubParser {
	private enum Parsing {
		None,
		Item,
		Name,
		Button,
	}

	public static interface VRStoreGenericItemParsedListener {
	    public void itemParsed(VRStoreFieldGenericItem item);
	}

	
	private VRStoreGenericItemParsedListener mResultReceiver = null;
	
	/*Tags and atributes are here*/
	
	final private String ITEM_TAG = "item";

	final private String ICON_TAG = "icon";
	final private String ICON_PATH_ATTR = "path";


	final private String HTML_TAG = "html";

	final private String NAME_TAG = "name";
	final private String NAME_LINE_TAG = "line";

	final private String ACTION_TAG = "action";
	
	final private String BUTTON_TAG = "button";
	final private String BUTTON_TITLE_ATTR = "title";
	final private String BUTTON_SUBTITLE_ATTR = "subtitle";
	final private String BUTTON_ACTION_TAG = "action";
	
	private VRStoreFieldGenericItem mResult = null;
	private VRStoreFieldGenericItem.Button mButton = null;
	
	/**
	 * Starts in Item so child tags are handled without first seeing an opening item tag.
	 */
	private Parsing mState = Parsing.Item;
	
	
	public VRWebServiceSubParserStoreGenericItem(VRWebServiceSubParserListener listener, VRStoreGenericItemParsedListener resultReceiver) {
		super(listener);
		mResultReceiver = resultReceiver;
	}


	@Override
	public void doStartElement(StartElementArgs el) {
		if(mState == Parsing.None) {//Searching for item tag
			if(el.nameIs(ITEM_TAG)) {
				mState = Parsing.Item;
			}
		} else if(mState == Parsing.Item) {//Found item tag
			if(mResult == null) {//Creating result if needed
				mResult = new VRStoreFieldGenericItem();
			}
			/*adding head variables to the structure: icon, action, name*/
			if(el.nameIs(NAME_TAG)) {
				mState = Parsing.Name;
			} else if(el.nameIs(ICON_TAG)) {
				if(mResult != null) {
					mResult.setIconUrl(el.getAtt(ICON_PATH_ATTR));
				}
			} else if(el.nameIs(ACTION_TAG)) {
				//The action is read by its own subparser, as if it were a standalone xml; the receiver stores the result when it ends.
				setSubParser(new VRWebServiceSubParserStoreAction(this, new VRStoreExecutable.VRStoreExecutableReceiver() {

					@Override
					public void useExecutable(VRStoreExecutable executable) {
						// mResult is checked again here, at callback time, because it is set to
						// null after each item ends.
						if(executable != null && VRWebServiceSubParserStoreGenericItem.this.mResult != null) {
							mResult.setMainExecutable(executable);
						}
					}
					
				}));
			} else if(el.nameIs(BUTTON_TAG)) {
				// Button title and subtitle come from attributes. Its action is read in Button
				// state until the closing button tag.
				mButton = new VRStoreFieldGenericItem.Button();
				mButton.setTitle(el.getAtt(BUTTON_TITLE_ATTR));
				mButton.setCaption(el.getAtt(BUTTON_SUBTITLE_ATTR));
				mState = Parsing.Button;
			}
		} else if(mState == Parsing.Button) {
			// This tag has the same name as the item's own action. Only the current state decides
			// which one is filled.
			if(el.nameIs(BUTTON_ACTION_TAG)) {
				setSubParser(new VRWebServiceSubParserStoreAction(this, new VRStoreExecutable.VRStoreExecutableReceiver() {

					@Override
					public void useExecutable(VRStoreExecutable executable) {
						// mButton is checked again here because it is cleared at the closing
						// button tag.
						if(executable != null && VRWebServiceSubParserStoreGenericItem.this.mButton != null) {
							mButton.setExecutable(executable);
						}
					}
					
				}));
			}
		}

	}

	@Override
	public void doEndElement(EndElementArgs el) {
		if(mState == Parsing.Item) {
			if(el.nameIs(ITEM_TAG)) {//Declares that item is found, copies result to receiver receiver if it exists.
				mState = Parsing.None;
				//We curently finished our slave parse tree, time to tell! We sending object to listener to save as needed
				getListener().subParserFinished(this);
				if(this.mResultReceiver != null) {
					// mResult is created only on the first child start tag, so an item with no
					// children hands null to the receiver.
					this.mResultReceiver.itemParsed(mResult);
				}
				// Cleared so the next item builds a fresh result.
				mResult = null; 
			} else if(el.nameIs(HTML_TAG)) {
				if(mResult != null) {
					mResult.setHtml(el.content());
				}
			}
		} else if(mState == Parsing.Name) {
			if(el.nameIs(NAME_TAG)) {//exit name
				mState = Parsing.Item;
			} else if(el.nameIs(NAME_LINE_TAG)) {//add new line to result
				if(mResult != null) {
					mResult.labelsAdd(el.content());
				}
			}
		} else if(mState == Parsing.Button) {
			if(el.nameIs(BUTTON_TAG)) {
				if(mButton != null) {
					// A button is kept only if its action produced an executable. Otherwise it is
					// discarded.
					if(mButton.getExecutable() != null) {
						if(mResult != null) {
							mResult.setButton(mButton);
						}
					}
				}
				mButton = null;
				mState = Parsing.Item;
			}
			
		}
	}
	
/*Example of structure of the content:
 * <item>
		<icon path=""/>
		<name>
			<line></line>
			<line></line>
			...
		</name>
		<action></action>
		<html><![CDATA[]]></html>
	</item>
 */
}
