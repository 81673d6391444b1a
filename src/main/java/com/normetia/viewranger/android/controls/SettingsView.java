/*
 * A vertical settings row built from an inflated layout that has a title, an optional icon and a
 * summary. The constructor calls the overridable init, so a subclass can supply its own layout,
 * but that layout must still contain the title and summary ids because their setters do not check
 * for null. Setters return the row so calls can be chained, and showSeperatorBottom appends a grey
 * line under the content.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.R;
import com.normetia.viewranger.android.VRBitmapCache;

public class SettingsView extends LinearLayout {
	protected TextView mTitle;
	protected TextView mSummary;
	protected View mView;
	protected VRImageView mTitleIcon;

	public SettingsView(Context context){
		super(context);
		// This runs before any subclass constructor body or field initializers, so overrides must
		// not depend on subclass fields being set.
		init();
	}

	protected void init(int layoutResource) {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is passed as parent only to resolve layout params; the view is attached by the
		// explicit addView with match-parent width below.
		mView = inflater.inflate(layoutResource, this, false);
		addView(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// title, title icon and summary views of the inflated layout
		mTitle = (TextView) findViewById(R.id.settings_title);
		// This is null when the layout has no icon view; the icon setters check for that and then
		// do nothing.
		mTitleIcon = (VRImageView) findViewById(R.id.settings_title_icon);
		mSummary = (TextView) findViewById(R.id.settings_summary);
	}
	
	protected void init() {
		// default settings row layout
		init(R.layout.settings_view);
	}

	public SettingsView setTitle(String title){
		mTitle.setText(title);
		return this;
	}
	
	public SettingsView setTitle(int titleRes){
		setTitle(getContext().getString(titleRes));
		return this;
	}
	
	public void setTitleIconTintColor(int tint) {
		if (mTitleIcon != null) {
			mTitleIcon.setOverlayColorStandard(tint);
		}
	}
	
	public SettingsView setTitleIconResource(int titleIconRes,VRBitmapCache bitmapCache,float paddingDp){
		if(mTitleIcon != null){
			mTitleIcon.setVisibility(View.VISIBLE);
			mTitleIcon.setImage(titleIconRes, bitmapCache);
			// Padding is applied only when positive, so the overload that passes 0 leaves the
			// icon's existing padding unchanged.
			if (paddingDp > 0) {
				int padding = Draw.dp(paddingDp);
				mTitleIcon.setPadding(padding,padding,padding,padding);
			}
		}
		return this;
	}
	
	public SettingsView setTitleIconResourceWithUrl(String url,VRBitmapCache bitmapCache,int paddingDp){
		if(mTitleIcon != null){
			mTitleIcon.setVisibility(View.VISIBLE);
			mTitleIcon.setImageWithUrl(url, bitmapCache);
			if (paddingDp > 0) {
				int padding = Draw.dp(paddingDp);
				mTitleIcon.setPadding(padding,padding,padding,padding);
			}
		}
		return this;
	}

	public SettingsView setTitleIconResource(int titleIconRes,VRBitmapCache bitmapCache){
		return this.setTitleIconResource(titleIconRes, bitmapCache, 0);
	}
	
	public SettingsView setSummary(Spanned summary){
		// Null hides the summary with GONE, so it takes no space; any other value makes it visible
		// again.
		if(summary == null){
			mSummary.setVisibility(View.GONE);
		}else{
			mSummary.setVisibility(View.VISIBLE);
			mSummary.setText(summary);
		}
		return this;
	}
	
	public SettingsView setSummary(int res){
		// The resource is resolved to a String, which goes through the String overload and is
		// wrapped as a SpannedString.
		setSummary(getContext().getString(res));
		return this;
	}

	public SettingsView setSummary(String summary){
		setSummary(new SpannedString(summary));
		return this;
	}
	
	/**
	 * Each call appends another 2 dp line at the end of the row, so calling it twice adds two
	 * lines.
	 */
	public SettingsView showSeperatorBottom(){
		View seperator = new View(getContext());
		seperator.setBackgroundColor(0xFFDDDDDD);
		addView(seperator, ViewGroup.LayoutParams.MATCH_PARENT, Draw.dp(2));
		return this;
	}
	
}
