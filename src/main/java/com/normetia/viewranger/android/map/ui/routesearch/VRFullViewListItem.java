/*
 * Builds one horizontal list row for a route search result. The left area holds a title bar, an
 * italic one-line description and a bottom row with the rating and the price, and an info button
 * sits on the right. loadInfo fills the row from a VRRouteSearchItem at once, shows a loading
 * text, then asks the item for extra info. The reply is passed through the Handler made in the
 * constructor and is applied only if the row still shows that same item. Both the info button and
 * a transparent strip over the right end of the left area report the current item to the listener,
 * whose bitmap cache supplies the images.
 */
package com.normetia.viewranger.android.map.ui.routesearch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.utils.MiscUtils;

public class VRFullViewListItem extends LinearLayout {
	private EventListener mListener;
	private VRRouteSearchItem mRouteItem;
	/**
	 * Created in the constructor, so it is bound to the Looper of the thread that built the row;
	 * extra-info replies are routed through it before any view is touched.
	 */
	private Handler mHandler;

	private VRMidViewItem.TitleBar mTitleBar;
	private VRMidViewItem.LblRating mRating;
	private TextView mPriceLbl;
	private TextView mDescription;


	/**
	 * Returns null until loadInfo has run at least once.
	 */
	VRRouteSearchItem getItem() { return mRouteItem; }

	@SuppressWarnings("ConstantConditions")
	public VRFullViewListItem(Context context, EventListener listener) {
		super(context);
		mListener = listener;
		mHandler = new Handler();

		int focusColorResource = R.color.main_focus_color;
		// Night mode swaps in the dark variant of the focus colour for the pressed/focused state
		// background.
		if (VRMapDocument.getDocument().isNightMode())
			focusColorResource = R.color.main_focus_color_dark;
		setBackgroundDrawable(MiscUtils.getStateListDrawable(this.getResources().getColor(focusColorResource)));

		// Used both as a text size and as a pixel unit for the paddings and the info strip width
		// below.
		int txt_size = getResources().getInteger(R.integer.text_size);

		setOrientation(LinearLayout.HORIZONTAL);

		FrameLayout backLeftFrame = new FrameLayout(getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(backLeftFrame, lp);
		lp = (LayoutParams)backLeftFrame.getLayoutParams();
		// Width 0 with weight 1 lets the left frame take all the width the wrap-content info
		// button, added last, leaves over.
		lp.width = 0; lp.weight = 1;


		LinearLayout leftV = new LinearLayout(getContext());
		leftV.setOrientation(LinearLayout.VERTICAL);
		int padd = Draw.dp(2);
		// Vertical padding is half the text size, e.g. 7 pixels above and below for a size of 14.
		leftV.setPadding(padd, txt_size / 2, padd, txt_size / 2);
		backLeftFrame.addView(leftV, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mTitleBar = new VRMidViewItem.TitleBar(getContext(), false, mListener.getCache());
		leftV.addView(mTitleBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mDescription = new TextView(getContext());
		mDescription.setSingleLine(true);
		mDescription.setTextColor(getResources().getColor(R.color.brown));
		mDescription.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		mDescription.setTextSize(txt_size);
		mDescription.setGravity(Gravity.LEFT);
		mDescription.setEllipsize(TextUtils.TruncateAt.END);
		leftV.addView(mDescription, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout pnlBtm = new LinearLayout(getContext());
		leftV.addView(pnlBtm, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mRating = new VRMidViewItem.LblRating(getContext(), listener.getCache());
		pnlBtm.addView(mRating, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView spaceLeft = new TextView(getContext());
		pnlBtm.addView(spaceLeft, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)spaceLeft.getLayoutParams();
		// The weighted empty spacer pushes the price label to the right edge while the rating
		// stays on the left.
		lp1.width = 0; lp1.weight = 1;

		int priceTextColor;
		if (VRMapDocument.getDocument().isNightMode())
		    priceTextColor = getResources().getInteger(R.color.vr_sky_gray);
        else
		    priceTextColor = getResources().getInteger(R.color.vr_almost_black);

		mPriceLbl = new TextView(getContext());
		mPriceLbl.setTypeface(Typeface.DEFAULT);
		mPriceLbl.setTextSize(getResources().getInteger(R.integer.text_size));
		mPriceLbl.setTextColor(priceTextColor);
		mPriceLbl.setPadding(0, 0, txt_size / 3, 0);
		pnlBtm.addView(mPriceLbl, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Reads mRouteItem when tapped, not when built, so a recycled row reports the item loaded
		// last (null before any loadInfo).
		OnClickListener infoClicked = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.infoBtnClicked(mRouteItem);
				}
			}
		};

		FrameLayout btnTransp = new FrameLayout(getContext());
		btnTransp.setOnClickListener(infoClicked);
		// Added after leftV, so this transparent frame lies on top of the right end of the left
		// area and takes taps there; for a text size of 14 it is (int)(6.5 * 14) = 91 pixels wide.
		backLeftFrame.addView(btnTransp, new FrameLayout.LayoutParams((int)(6.5 * txt_size), LayoutParams.MATCH_PARENT));
		((FrameLayout.LayoutParams)btnTransp.getLayoutParams()).gravity = Gravity.RIGHT;


		// BtnInfo reads mListener in its constructor, so it has to be created after mListener is
		// assigned.
		BtnInfo btnInfo = new BtnInfo(getContext());
		addView(btnInfo, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		btnInfo.setOnClickListener(infoClicked);
	}



	public void loadInfo(VRRouteSearchItem item, int idx) {
		mRouteItem = item;
		// nonNull turns a missing icon URL into an empty string before it reaches the title bar.
		mTitleBar.setTitleAndImage(mRouteItem.getName(), nonNull(mRouteItem.getCategoryIconURL()));
		String strLength = VRUnits.writeLengthToString(mRouteItem.getLengthMetres(), VRMapDocument.getDocument().getLengthType(), true);
		String difficultyDescr = mRouteItem.getDifficultyDescr();
		// Provisional subtitle of length and difficulty; routesExtraInfoReceived rebuilds it once
		// extra info arrives.
		mTitleBar.setSubtitle(strLength + ", " + difficultyDescr);
		mRating.setRating(mRouteItem.getRatingPercent());
		mPriceLbl.setText(VRRouteSearchUtils.getPriceDescription(getContext(), mRouteItem));
		// The new texts can change widths, so a new layout pass is asked for.
		requestLayout();

		// Placeholder that stays until the extra-info reply is applied.
		mDescription.setText(getResources().getString(R.string.Loading) + "...");
		mRouteItem.getExtraInfo(new VRRouteSearchItem.ExtraInfoRequest() {
			@Override
			public void extraInfoReceived(final VRRouteSearchItem route, final VRRouteSearchItem.ExtraInfo info) {
				// The reply may arrive on any thread, so the view update goes through mHandler
				// instead of running inline.
				MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() { @Override public void run() {
					routesExtraInfoReceived(route, info);
				}});
			}
		});
	}

	private void routesExtraInfoReceived(VRRouteSearchItem route, VRRouteSearchItem.ExtraInfo info) {
		// Reference check drops late replies for an item this row no longer shows after being
		// reused for another route.
		if (route == mRouteItem) {
			mDescription.setText(info.description);

			String strLength = VRUnits.writeLengthToString(mRouteItem.getLengthMetres(), VRMapDocument.getDocument().getLengthType(), true);

			StringBuilder sb = new StringBuilder();
			sb.append(strLength).append(", ");
			sb.append(route.getDifficultyDescr());
			// The publisher is added only when not blank, giving "<length>, <difficulty>.
			// <publisher>"; otherwise the subtitle stays "<length>, <difficulty>".
			if (info.pulishersName != null && info.pulishersName.trim().length() > 0) { sb.append(". ").append(info.pulishersName); }

			mTitleBar.setSubtitle(sb.toString());
		}
	}
	private String nonNull(String text) { return text == null ? "" : text; }


	/**
	 * Supplies the bitmap cache for every image in the row and receives info taps with the current
	 * item.
	 */
	public interface EventListener {
		VRBitmapCache getCache();
		void infoBtnClicked(VRRouteSearchItem route);
	}

	private class BtnInfo extends FrameLayout {
		public BtnInfo(Context context) {
			super(context);

			VRBitmapCache cache = mListener.getCache();
			VRBackground background = new VRBackground(this);
			setBackgroundDrawable(background);

			// A null cache leaves the button without a tiled background image.
			background.backgroundTiledImage = cache == null ? null :
					new BitmapDrawable(getResources(), cache.getBitmapOnSameThread(context, R.drawable.popup_bkg));


			// Touch and focus use a translucent white overlay drawn above the tiled image.
			background.setColorsForTouchFocus(new VRBackground.Colors(Color.argb(30, 255, 255, 255)));
			background.drawColorsAboveBackgroundImg = true;

			int rgb = 200;
			// The normal state is a grey gradient drawn from the left, going from alpha 50 to
			// alpha 10.
			background.colorsNormal().topColor = Color.argb(50, rgb, rgb, rgb);
			background.colorsNormal().btmColor = Color.argb(10, rgb, rgb, rgb);
			background.drawDirection = Draw.GradientDirection.FromLeft;

			// Horizontal padding is 0.7 of the default text size; the icon is a centred 12 dp
			// square.
			int paddinLR = (int)(Draw.getDefaultTextSize(getContext()) * 0.7);
			setPadding(paddinLR, 0, paddinLR, 0);

			int imgWH = Draw.dp(12);
			VRImageView imgView = new VRImageView(getContext());
			imgView.setImage(cache.getBitmapOnSameThread(context, R.drawable.i));
			addView(imgView, imgWH, imgWH);
			((FrameLayout.LayoutParams)imgView.getLayoutParams()).gravity = Gravity.CENTER;
		}
	}
}
