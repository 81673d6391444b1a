package com.normetia.viewranger.content;

/**
 * The alert a store page may carry ({@code <alert type flag><title/><text/></alert>}), shown once
 * when the page opens.
 */
public class VRStoreAlert {
	private String mType;
	private String mFlag;
	private String mTitle;
	private String mText;

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getFlag() {
		return mFlag;
	}

	public void setFlag(String flag) {
		mFlag = flag;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}
}
