/*
 * Holds the data for one store list entry: an icon address, labels, optional HTML, a main
 * executable, an optional button and optional info. getTypeId chooses the webview or plain
 * list-item layout from whether HTML is present. setHtml stores an empty string as null, so that
 * check and getHtml always agree.
 */
package com.normetia.viewranger.store;

import com.normetia.viewranger.store.actions.VRStoreExecutable;

import java.util.ArrayList;
import java.util.List;

public class VRStoreFieldGenericItem implements VRStoreField {
	
	/**
	 * Title, caption and executable for a second action on the entry; each stays null until set.
	 */
	public static class Button {
		
		private String mTitle = null;
		private String mCaption = null;
		private VRStoreExecutable mExecutable = null;
		
		public String getTitle() {
			return mTitle;
		}
		public String getCaption() {
			return mCaption;
		}
		public VRStoreExecutable getExecutable() {
			return mExecutable;
		}

		public void setTitle(String title) {
			this.mTitle = title;
		}
		public void setCaption(String caption) {
			this.mCaption = caption;
		}
		public void setExecutable(VRStoreExecutable executable) {
			this.mExecutable = executable;
		}
	}
	
	/**
	 * Only the flag string is kept. isOwned, isGrid and isFree compare it case-insensitively, so
	 * "OWNED" counts as owned, and a null flag makes all three false.
	 */
	public static class Info {
		
		private String mFlag = null;
		
		public void setType(String value) {
		}
		public void setAppstore_id(String value) {
		}
		
		public void setFlag(String value) {
			mFlag = value;
		}
		
		public boolean isOwned() {
			return ((mFlag != null) && (mFlag.equalsIgnoreCase("owned")));
		}
		
		public boolean isGrid() {
			return ((mFlag != null) && (mFlag.equalsIgnoreCase("grid")));
		}
		
		public boolean isFree() {
			return ((mFlag != null) && (mFlag.equalsIgnoreCase("free")));
		}
	}
	
	
	
	private String mIconUrl = null;
	/**
	 * labelsAdd skips nulls, so the list never holds null; getLabels hands out this same list, not
	 * a copy.
	 */
	private List<String> mLabels = new ArrayList<String>();
	
	private String mHtml = null;
	private VRStoreExecutable mMainExecutable = null;
	private Button mButton = null;
	private Info mInfo = null;

	@Override
	public FieldType getTypeId() {
		// Copied to a local so the null check and the length check read the same value.
		final String html = mHtml;
		final boolean hasHtml = ((html != null) && (html.length() != 0));
		return (hasHtml) ? (FieldType.ListItemWebviewYes) : (FieldType.ListItemWebviewNo);
	}
	
	public String getIconUrl() {
		return mIconUrl;
	}
	
	public List<String> getLabels() {
		return mLabels;
	}
	
	public String getHtml() {
		return mHtml;
	}
	
	public VRStoreExecutable getMainExecutable() {
		return mMainExecutable;
	}
	
	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}
	
	public void setHtml(String html) {
		// An empty string becomes null here, so getHtml returns null rather than "" when there is
		// no HTML.
		if ((html != null) && (html.length() == 0))
			html = null;
		mHtml = html;
	}
	
	public void setMainExecutable(VRStoreExecutable mainExecutable) {
		this.mMainExecutable = mainExecutable;
	}
	
	public void labelsAdd(String label) {
		if (label != null)
			mLabels.add(label);
	}

	public Button getButton() {
		return mButton;
	}

	public void setButton(Button button) {
		this.mButton = button;
	}

	public Info getInfo() {
		return mInfo;
	}

	public void setInfo(Info info) {
		this.mInfo = info;
	}

}
