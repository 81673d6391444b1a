/*
 * A manual test harness for balloons. launchTestActivity shows a translucent TestView in a
 * VRTransparentActivity. Each touch-down moves a red marker under the finger and replaces the
 * previous balloon with a new one anchored at the raw screen point. showBalloon uses
 * getTestBalloon2, a VRTitledBalloonCntrl with a title and four caption buttons. getTestBalloon
 * builds a plain BalloonParent with text, a divider and two buttons. Every button loads its icon
 * through the global bitmap cache and shows a toast with its caption when clicked.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRBitmapCache.BitmapPromise;
import com.normetia.viewranger.android.VRBitmapGlobalCache;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage.VRInitAndGetView;
import com.normetia.viewranger.android.controls.TooltipPositioner.AnchorRect;

public class BalloonTest {

	public static void launchTestActivity(VRActivity act) {
		// The factory builds the view later with whatever activity VRTransparentActivity supplies.
		VRInitAndGetView igv = new VRInitAndGetView() {
			public View getView(VRActivity activity) {
				TestView view = new TestView(activity);
				return view;
			}
		};
		VRTransparentActivity.showView(act, igv);
	}

	public static class TestView extends FrameLayout {
		/**
		 * Kept so the next touch can remove the balloon before adding a new one.
		 */
		BalloonParent lastShown = null;
		/**
		 * A 20 px red square that marks where the user last touched.
		 */
		View touchedPoint;

		public TestView(Context c) {
			super(c);
			// Alpha 80 of 255 dims whatever lies behind the transparent activity.
			setBackgroundColor(Color.argb(80, 0, 0, 0));
			(touchedPoint = new View(getContext())).setBackgroundColor(Color.RED);
			addView(touchedPoint, 20, 20);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean proc = false;
			// Only ACTION_DOWN is consumed here. Returning true keeps the rest of the gesture
			// coming to this view, where it goes to the superclass handler.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				proc = true;
				// Raw coordinates are passed because the balloon anchor is in screen space, and
				// BalloonParent subtracts its own screen location.
				showBalloon(new Point((int)event.getRawX(), (int)event.getRawY()));
				LayoutParams lp = (LayoutParams) touchedPoint.getLayoutParams();
				// Local coordinates centre the marker on the touch. Example: x = 100 with a 20 px
				// marker gives leftMargin 90.
				lp.leftMargin = (int) (event.getX() - touchedPoint.getWidth()/2);
				lp.topMargin = (int) (event.getY() - touchedPoint.getHeight()/2);
			} else proc = super.onTouchEvent(event);
			return proc;
		}

		void showBalloon(Point p) {
			if (lastShown != null)
				removeView(lastShown);
			lastShown = getTestBalloon2(p);
			// MATCH_PARENT makes the overlay cover this view, and that area is the region the
			// balloon is positioned within.
			addView(lastShown, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		public BalloonParent getTestBalloon(Point anchor) {
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			// A 6 dp unit; text padding is three units horizontally and one vertically.
			final int padd = Draw.dpToPixel(getResources(), 6);
			
			TextView txt = new TextView(getContext());
			txt.setText("I'm testing a simple popup with a button");
			txt.setTextColor(Color.WHITE);
			txt.setTextSize(15);
			txt.setTypeface(Typeface.DEFAULT_BOLD);
			txt.setPadding(padd*3, padd, padd*3, padd);
			// The text is fixed at 280 dp wide, so the balloon width is known regardless of text
			// length.
			layout.addView(txt, Draw.dpToPixel(getResources(), 280), LayoutParams.WRAP_CONTENT);
			View v = new View(getContext());
			v.setBackgroundColor(0xfff4f4f4);
			// A 3 dp light strip that separates the text from the button row.
			layout.addView(v, LayoutParams.MATCH_PARENT, Draw.dpToPixel(getResources(), 3));

			LinearLayout pnlBtns = new LinearLayout(getContext());
			pnlBtns.setPadding(padd, padd*3, padd, padd);
			layout.addView(pnlBtns, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			final VRButtonWithCaption b = new VRButtonWithCaption(getContext());
			format_captionBtn(b);
			// The icon arrives through the promise callback, so the button first appears without
			// it.
			VRBitmapGlobalCache.getCache().getBitmap(getContext(), R.drawable.ic_btn_search, new BitmapPromise() {
				@Override public void gotBitmapInBackground(Bitmap bitmap) {
					b.setImage(bitmap);
				}
			});
			b.setText("Search");
			pnlBtns.addView(b);
			// The cast works only after addView, because pnlBtns then supplies
			// LinearLayout.LayoutParams.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
			lp.gravity = Gravity.CENTER_VERTICAL;
			// These margins are raw pixels, unlike the dp-based padding.
			lp.rightMargin = 6;
			lp.leftMargin = 6;
			b.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					Toast.makeText(getContext(), b.getText(), Toast.LENGTH_SHORT).show();
				}
			});

			final VRButtonWithCaption b1 = new VRButtonWithCaption(getContext());
			format_captionBtn(b1);
			VRBitmapGlobalCache.getCache().getBitmap(getContext(), R.drawable.ic_btn_map, new BitmapPromise() {
				@Override public void gotBitmapInBackground(Bitmap bitmap) {
					b1.setImage(bitmap);
				}
			});
			b1.setText("View on Map");
			pnlBtns.addView(b1);
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) b1.getLayoutParams();
			lp1.gravity = Gravity.CENTER_VERTICAL;
			lp1.rightMargin = 6;
			lp1.leftMargin = 6;
			b1.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					Toast.makeText(getContext(), b1.getText(), Toast.LENGTH_SHORT).show();
				}
			});

			// A 1 x 1 anchor at the touch point, so the anchor is not empty and the balloon is
			// placed against that point.
			AnchorRect cnr = new AnchorRect(anchor.x, anchor.y, 1, 1);
			BalloonWrapper bw = new BalloonWrapper(layout, cnr);
			
			BalloonParent p = new BalloonParent(getContext());
			p.setBalloon(bw);
			return p;
		}

		void format_captionBtn (VRButtonWithCaption b) {
			// The image padding is 65% of the default text size. Example: 20 px text gives (int)
			// 13.0 = 13 px.
			int imgPadd = (int)(Draw.getDefaultTextSize(getContext())*0.65);
			b.setColors(
					getResources().getInteger(R.integer.vr_route_search_filter_btns_radius),
					true, 
					getResources().getColor(R.color.vr_route_search_filter_btns_top), 
					getResources().getColor(R.color.vr_route_search_filter_btns_btm), 
					Color.BLACK, 
					imgPadd);
		}
		
		/**
		 * The title and content views are handed to the balloon control with their own gravities
		 * instead of being stacked in one layout.
		 */
		BalloonParent getTestBalloon2(Point anchor) {
			final int padd = Draw.dpToPixel(getResources(), 6);
			
			TextView txt = new TextView(getContext());
			txt.setText("I'm testing a simple popup with a button");
			txt.setTextColor(Color.WHITE);
			txt.setTextSize(17);
			txt.setTypeface(Typeface.DEFAULT_BOLD);
			txt.setPadding(padd*3, padd, padd*3, padd);
			
			LinearLayout pnlBtns = new LinearLayout(getContext());
			
			final VRButtonWithCaption b = new VRButtonWithCaption(getContext());
			format_captionBtn(b);
			VRBitmapGlobalCache.getCache().getBitmap(getContext(), R.drawable.ic_btn_search, new BitmapPromise() {
				@Override public void gotBitmapInBackground(Bitmap bitmap) {
					b.setImage(bitmap);
				}
			});
			b.setText("Search");
			pnlBtns.addView(b);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
			lp.gravity = Gravity.CENTER_VERTICAL;
			// The first button gets only a right margin, so the row starts flush while later
			// buttons are spaced 6 px on both sides.
			lp.rightMargin = 6;
			b.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					Toast.makeText(getContext(), b.getText(), Toast.LENGTH_SHORT).show();
				}
			});

			final VRButtonWithCaption b1 = new VRButtonWithCaption(getContext());
			format_captionBtn(b1);
			VRBitmapGlobalCache.getCache().getBitmap(getContext(), R.drawable.ic_btn_map, new BitmapPromise() {
				@Override public void gotBitmapInBackground(Bitmap bitmap) {
					b1.setImage(bitmap);
				}
			});
			b1.setText("View on Map");
			pnlBtns.addView(b1);
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) b1.getLayoutParams();
			lp1.gravity = Gravity.CENTER_VERTICAL;
			lp1.rightMargin = 6;
			lp1.leftMargin = 6;
			b1.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					Toast.makeText(getContext(), b1.getText(), Toast.LENGTH_SHORT).show();
				}
			});

			final VRButtonWithCaption b2 = new VRButtonWithCaption(getContext());
			format_captionBtn(b2);
			VRBitmapGlobalCache.getCache().getBitmap(getContext(), R.drawable.ic_btn_edit, new BitmapPromise() {
				@Override public void gotBitmapInBackground(Bitmap bitmap) {
					b2.setImage(bitmap);
				}
			});
			b2.setText("Edit");
			pnlBtns.addView(b2);
			LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) b2.getLayoutParams();
			lp2.gravity = Gravity.CENTER_VERTICAL;
			lp2.rightMargin = 6;
			lp2.leftMargin = 6;
			b2.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					Toast.makeText(getContext(), b2.getText(), Toast.LENGTH_SHORT).show();
				}
			});

			final VRButtonWithCaption b3 = new VRButtonWithCaption(getContext());
			format_captionBtn(b3);
			VRBitmapGlobalCache.getCache().getBitmap(getContext(), R.drawable.ic_btn_organizer, new BitmapPromise() {
				@Override public void gotBitmapInBackground(Bitmap bitmap) {
					b3.setImage(bitmap);
				}
			});
			b3.setText("Open the orginizer to view more");
			pnlBtns.addView(b3);
			LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) b3.getLayoutParams();
			lp3.gravity = Gravity.CENTER_VERTICAL;
			lp3.rightMargin = 6;
			lp3.leftMargin = 6;
			b3.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					Toast.makeText(getContext(), b3.getText(), Toast.LENGTH_SHORT).show();
				}
			});

			// The control is returned as a BalloonParent, so it is a subclass of it and goes
			// through the same attach-time positioning.
			VRTitledBalloonCntrl p = new VRTitledBalloonCntrl(getContext(), new AnchorRect(anchor.x, anchor.y, 1, 1));
			p.setTitleView(txt, Gravity.LEFT);
			p.setContentView(pnlBtns, Gravity.CENTER);
			
			return p;
		}

	}

	
}
