/*
 * Builds a horizontal title bar in code: a back button, a weighted title block holding the title,
 * a hidden subtitle and a hidden spinner image, then a hidden progress bar and left and right
 * button panels filled from menu item lists. Callers switch the title block between a plain mode
 * and a drop-down mode, where it gets a subtitle, a highlight drawable, a click listener and the
 * visible spinner. Button panels are cleared and separators added through the host Activity's UI
 * thread, so the context passed in must be an Activity. Colours come from VRStyle, read once when
 * each view is built.
 */
package com.normetia.viewranger.android.appbase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.controls.VRSeparatorView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.List;

@Deprecated
public class VRScreensTitleBar extends LinearLayout
{
	/**
	 * Kept to reach runOnUiThread; the cast to Activity throws ClassCastException if the bar was
	 * built with any other kind of context.
	 */
	private Context mContext;

	private LinearLayout mButtonsLeft;
	private LinearLayout mButtonsRight;
	private LinearLayout mButtonsTitle;
	/**
	 * Vertical column inside mButtonsTitle stacking mTitle above subTitle; its 10dp right padding
	 * keeps the text clear of the spinner that follows it.
	 */
	LinearLayout leftleft;
	private LinearLayout mPnlBeforeButtons;
	private TextView mTitle;

	/**
	 * The only mode value defined here; setLogoResource resets mode to it and getMode returns it.
	 */
	public static int 		MODE_BACK = 0;
	private int 			mode = MODE_BACK;
	private ButtonBack		backButton;
	/**
	 * Image cache handed to the back button and used to load the spinner drawable.
	 */
	private VRBitmapCache	mBitmapCache;
	private ProgressBar     mProgressBar;

	private TextView subTitle;
	private ImageView backView;

	private VRImageView spinner;

	public VRScreensTitleBar(Context context, VRBitmapCache bitmapCache)
	{
		super(context);
		mContext = context;

		mBitmapCache = bitmapCache;

		// init reads mBitmapCache, so it must run after the field is assigned above.
		init(context);
	}

	private void init(Context context) {
		setBackgroundColor(context.getResources().getColor(R.color.toolbar));
		LinearLayout mPnlTitleAndButtons1 = new LinearLayout(context);
		mPnlTitleAndButtons1.setGravity(Gravity.CENTER_VERTICAL);
		// The 56dp minimum matches the back button's own minimum height, so both fill the same
		// row.
		mPnlTitleAndButtons1.setMinimumHeight(ScreenUtils.dp(56));
		mPnlTitleAndButtons1.setPadding(0, 0, 0, 0);
		addView(mPnlTitleAndButtons1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout mPnlTitleAndButtons2 = new LinearLayout(context);
		mPnlTitleAndButtons2.setOrientation(HORIZONTAL);
		mPnlTitleAndButtons2.setTag("");
		backButton = new ButtonBack(context, mBitmapCache);
		// Child order fixes the left-to-right placement: back button, title block, progress bar,
		// before-buttons panel, left buttons, right buttons.
		mPnlTitleAndButtons1.addView(backButton, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Width 0 with weight 1, set below, makes the title block take only the width left over by
		// the other children, so a long title is ellipsized instead of pushing the buttons off the
		// bar.
		mPnlTitleAndButtons1.addView(mPnlTitleAndButtons2, 0, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPnlTitleAndButtons2.getLayoutParams();
		lp.weight = 1;
		lp.width = 0;


		mProgressBar = new ProgressBar(context);
		mProgressBar.setVisibility(View.GONE);
		// A fixed 30dp square with 3dp margins on each side; it starts GONE, so it takes no space
		// until setProgressBarVisibility(true).
		mPnlTitleAndButtons1.addView(mProgressBar, ScreenUtils.dp(30), ScreenUtils.dp(30));
		LayoutParams pgLayout = (LayoutParams)mProgressBar.getLayoutParams();
		pgLayout.rightMargin = pgLayout.leftMargin = ScreenUtils.dp(3);

		mPnlBeforeButtons = new LinearLayout(context);
		mPnlBeforeButtons.setOrientation(VERTICAL);
		mPnlBeforeButtons.setGravity(Gravity.CENTER_VERTICAL);
		mPnlTitleAndButtons1.addView(mPnlBeforeButtons, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		mButtonsLeft = new LinearLayout(context);
		mButtonsLeft.setOrientation(HORIZONTAL);
		mButtonsLeft.setGravity(Gravity.CENTER_VERTICAL);
		mPnlTitleAndButtons1.addView(mButtonsLeft, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		mButtonsRight = new LinearLayout(context);
		mButtonsRight.setOrientation(HORIZONTAL);
		mButtonsRight.setGravity(Gravity.CENTER_VERTICAL);
		mPnlTitleAndButtons1.addView(mButtonsRight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		mButtonsTitle = new LinearLayout(context);
		mButtonsTitle.setTag("TitleBar_tag");
		mButtonsTitle.setOrientation(HORIZONTAL);
		mButtonsTitle.setGravity(Gravity.BOTTOM);
		mPnlTitleAndButtons2.addView(  mButtonsTitle, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		leftleft = new LinearLayout(context);
		leftleft.setOrientation(VERTICAL);
		leftleft.setPadding(ScreenUtils.dp(2), ScreenUtils.dp(4), ScreenUtils.dp(10), ScreenUtils.dp(4));
		mButtonsTitle.addView(leftleft, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mTitle = new TextView(context);
		mTitle.setTextSize(17);
		mTitle.setTextColor(VRStyle.topBarColorText(context));
		mTitle.setGravity(Gravity.LEFT);
		mTitle.setSingleLine();
		mTitle.setEllipsize(TextUtils.TruncateAt.END);
		leftleft.addView(mTitle, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

		subTitle = new TextView(context);
		subTitle.setTextSize(13);
		subTitle.setTextColor(VRStyle.topBarColorText(context));
		subTitle.setGravity(Gravity.LEFT);
		// Text shown only once the view is made visible; setSubTitle replaces it and
		// defaultSubTitle clears it, and the view stays GONE until setSubTitle gets a non-empty
		// string.
		subTitle.setText("Sort by time");
		subTitle.setSingleLine();
		subTitle.setEllipsize(TextUtils.TruncateAt.END);
		leftleft.addView(subTitle, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		subTitle.setVisibility(View.GONE);

		spinner = new VRImageView(context);
		int spinnerSize = ScreenUtils.dp(25);
		spinner.setImage(R.drawable.spinner, mBitmapCache);
		// The tint is taken from VRStyle once, at construction, so it matches the top bar buttons
		// in the mode that was active then.
		spinner.setOverlayColorStandard(VRStyle.topBarColorImages(getContext()));
		spinner.setVisibility(View.GONE);
		mButtonsTitle.addView(spinner, spinnerSize, spinnerSize);

		// Prevent touches from passing to views behind this control.
		setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
            	/* Does Nothing */
			}
		});

		// setElevation exists only from API 21, so on older devices the bar is drawn without a
		// shadow.
		if (Build.VERSION.SDK_INT >= 21) {
			setElevation(ScreenUtils.dp(4));
		}
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * The single-argument form always fills the right-hand panel.
	 */
	public void setButtons(List<VRMenu.MenuItem> items)
	{
		setButtons(items, ButtonsGroup.Right);
	}

	/**
	 * Resets mode and passes the icon on, substituting the mountain icon for any id of zero or
	 * below.
	 */
	public void setLogoResource(int iconRes) {
		mode = MODE_BACK;
		if(iconRes <= 0)
			backButton.setLogoResource(R.drawable.ic_vr_mountain);
		else
			backButton.setLogoResource(iconRes);
	}

	public int getMode() {
		return mode;
	}

	public void setBackOnclickListener(OnClickListener onClickListener) {
		backButton.setBackOnclickListener(onClickListener);
	}

	/**
	 * Pressable area holding the back arrow; it is an inner class because it assigns the outer
	 * backView field.
	 */
	private class ButtonBack extends LinearLayout {

		public ButtonBack(Context context, VRBitmapCache bitmapCache) {
			super(context);
			setMinimumHeight(ScreenUtils.dp(56));
			final VROneStateDrawable vrOneStateDrawable = new VROneStateDrawable();
			vrOneStateDrawable.setView(this);
			vrOneStateDrawable.getColors().set(0x33000000);
			// The background is a state list built from a transparent drawable and a one-state
			// drawable of translucent black (0x33 alpha, about 20%).
			setBackgroundDrawable(MiscUtils.getStateListDrawable(new ColorDrawable(Color.TRANSPARENT), vrOneStateDrawable));
			backView = new ImageView(context);

			// The arrow box is 48dp wide by 32dp high and centred; CENTER_INSIDE only scales the
			// icon down when it is larger than the box.
			int h = ScreenUtils.dp(32), wm = ScreenUtils
					.dp(48);
			addView(backView, wm, h);
			LayoutParams layoutParams = (LayoutParams) backView.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER;

			backView.setImageResource(R.drawable.ic_back);
			backView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		}

		public void setLogoResource(int logoResource) {
		}

		/**
		 * The listener goes on the whole 56dp-high layout rather than on the arrow image, so the
		 * entire padded area responds.
		 */
		public void setBackOnclickListener(OnClickListener onClickListener) {
			setOnClickListener(onClickListener);
		}
	}

	public enum ButtonsGroup
	{
		Right,
		Left
	}

	/**
	 * Rebuilds one panel from the items in order. It first clears the panel, then adds a separator
	 * for each item that is the VRMenu.SPLITTER instance (compared by identity) and a button for
	 * each other item, storing that button, or null, back on the item.
	 */
	public void setButtons(List<VRMenu.MenuItem> items, ButtonsGroup buttonsGroup)
	{
		// Any value other than Left, including null, selects the right panel.
		LinearLayout parent = null;
		if(buttonsGroup == ButtonsGroup.Left)
			parent = mButtonsLeft;
		else
			parent = mButtonsRight;
		clearButtons(parent);
		for (VRMenu.MenuItem item : items)
		{
			if (item == VRMenu.SPLITTER)
			{
				addSeparator(parent);
			}
			else
				item.setView(addButton(item, parent));
		}
	}

	/**
	 * runOnUiThread removes the views at once when called on the UI thread; from any other thread
	 * it posts the removal to run later.
	 */
	private void clearButtons(final ViewGroup panel)
	{
		// This may be called from a thread.
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				panel.removeAllViews();
			}
		});
	}

	/**
	 * Builds a separator with fixed colours and 6dp spacing; it needs only a context, not a title
	 * bar instance.
	 */
	public static View getSplitter(Context context)
	{
		VRSeparatorView separator = new VRSeparatorView(context);
		separator.firstClr = 0x55AAAAAA;
		separator.secondClr = 0x99000000;
		separator.drawSpace = ScreenUtils.dp(6);
		return separator;
	}

	/**
	 * The separator is created on the calling thread; only adding it to the panel, 2dp wide and
	 * full height, goes through the UI thread.
	 */
	private void addSeparator(final LinearLayout panel)
	{
		final View separator = getSplitter(getContext());
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				panel.addView(separator, ScreenUtils.dp(2), LayoutParams.MATCH_PARENT);
			}
		});
	}

	/**
	 * An item whose left image resource is 0 gets no button and returns null, which setButtons
	 * stores on the item. For example, an item with image id 0 and a click action shows nothing in
	 * the panel.
	 */
	private View addButton(VRMenu.MenuItem item, LinearLayout panel)
	{
		if(item.getImageLeftResource() == 0)
			return null;
		VRTopbarButton btn = new VRTopbarButton(getContext(), item.getImageLeftResource(), item.getOnClick());
		panel.addView(btn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		return btn;
	}

	/**
	 * The right panel is hidden with INVISIBLE, so it keeps its width and the title block does not
	 * grow. The left panel is hidden with GONE and gives up its space.
	 */
	public void setButtonsVisibility(ButtonsGroup buttonsGroup, boolean visible)
	{
		LinearLayout parent = null;
		if(buttonsGroup == ButtonsGroup.Left)
			parent = mButtonsLeft;
		else
			parent = mButtonsRight;
		if( buttonsGroup == ButtonsGroup.Right){
			parent.setVisibility(visible ? VISIBLE : INVISIBLE);
		}else{
			parent.setVisibility(visible ? VISIBLE : GONE);
		}
	}

	public void setProgressBarVisibility(boolean visible) {
		mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		invalidate();
	}

	/**
	 * Null or empty text falls back to defaultSubTitle and hides the line; any other text is shown
	 * under the title.
	 */
	public void setSubTitle(String sort) {
		if(sort == null || sort.equals("")) {
			defaultSubTitle();
			return;
		}
		subTitle.setText(sort);
		subTitle.setVisibility(View.VISIBLE);

	}

	public void defaultSubTitle() {
		subTitle.setText("");
		subTitle.setVisibility(View.GONE);
	}

	/**
	 * Gives the title block the same translucent black state drawable as the back button and
	 * attaches the listener; setTitleUnclickable removes both.
	 */
	public void setTitleClickable(OnClickListener onClickListener) {
		VROneStateDrawable vrOneStateDrawable = new VROneStateDrawable(this);
		vrOneStateDrawable.getColors().set(0x33000000);
		mButtonsTitle.setBackgroundDrawable(MiscUtils.getStateListDrawable(new ColorDrawable(Color.TRANSPARENT),vrOneStateDrawable));
		mButtonsTitle.setOnClickListener(onClickListener);
	}
	public void setTitleUnclickable() {
		mButtonsTitle.setBackgroundDrawable(null);
		mButtonsTitle.setOnClickListener(null);
	}

	public void showSpinner() {
		spinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Undoes setDropDownMode step by step: no listener or highlight, no subtitle, no spinner.
	 */
	public void setDefaultMode() {
		setTitleUnclickable();
		defaultSubTitle();
		spinner.setVisibility(View.GONE);
	}

	/**
	 * A null or empty sort hides the subtitle, but the block still becomes clickable and the
	 * spinner is still shown.
	 */
	public void setDropDownMode(String sort, OnClickListener onClickListener) {
		setSubTitle(sort);
		setTitleClickable(onClickListener);
		showSpinner();
	}

	public LinearLayout getButtonsTitle() {
		return mButtonsTitle;
	}

	/**
	 * Returns the empty string, which setSubTitle treats as a request to hide the subtitle.
	 */
	public String defaultStringMenu() {
		return "";
	}
}
