/*
 * A white horizontal toolbar for a route schedule, built once by init. In wizard mode the left
 * group holds an emergency-call toggle and a flat-speed button that reopens the speed dialog and
 * recalculates the schedule; otherwise it holds a single settings button. A weighted spacer pushes
 * a show/hide-waypoints toggle to the right edge. Each click changes state through the
 * ScheduleInterface and then asks the ScheduleAdapter to refresh. setStuckOnTop switches on a 3dp
 * dark strip that draw paints over the bottom padding reserved in init.
 */
package com.normetia.viewranger.android.overlay.schedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRCorners;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.overlay.VRRouteCategoriesMgr;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteSchedule;
import com.normetia.viewranger.android.wizard.followroute.VRFlatSpeedDialog;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRRouteCategory;

import org.osito.androidpromise.deferred.Task;

class ButtonBar extends LinearLayout {

	VRRoute mRoute;
	VRRouteSchedule mSchedule;

	/**
	 * When true, draw adds a translucent strip along the bottom edge of the bar.
	 */
	boolean mStuckOntop = false;
	ScheduleAdapter.ScheduleInterface mInterface = null;
	/**
	 * The call to invalidate is needed because draw reads the flag only when the view is redrawn.
	 */
	public void setStuckOnTop(boolean stuckOnTop) {
		mStuckOntop = stuckOnTop;
		invalidate();
	}
	public ButtonBar(Context context) {
		super(context);
		// The context is kept so the flat-speed click handler can pass it to the speed dialog.
		mContext = context;
	}

	Context mContext;

	@SuppressLint("DrawAllocation")
	public void init(final VRBitmapCache bitmapCache, final ScheduleAdapter adapter, VRRoute route, VRRouteSchedule schedule, ScheduleAdapter.ScheduleInterface inter, boolean isWizard) {

		// The interface must be stored first, because the emergency icon colour below reads
		// mInterface.emergencyCalls() straight away.
		mInterface = inter;
		mSchedule = schedule;
		mRoute = route;

		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_VERTICAL);

		// The 3dp of bottom padding is exactly the band that draw covers with the stuck-on-top
		// strip.
		setPadding(0, 0, 0, Draw.dp(3));

		// All buttons for either mode are added to this one container, so they sit together at the
		// start of the bar.
		LinearLayout left = new LinearLayout(getContext());
		left.setOrientation(LinearLayout.HORIZONTAL);
		left.setGravity(Gravity.CENTER_VERTICAL);
		addView(left);
		if (isWizard) {

			LinearLayout sos = new LinearLayout(getContext());

			sos.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); 
			sos.setPadding(Draw.dp(10), 0, Draw.dp(10), 0);
			left.addView(sos,Draw.dp(40), Draw.dp(40));

			final VROneStateDrawable mBgNormal = new VROneStateDrawable();
			mBgNormal.getColors().set(Color.WHITE);

			VROneStateDrawable mBgFocused;

			mBgFocused = new VROneStateDrawable();
			mBgFocused.getColors().set(0xFF2BC44B);

			mBgNormal.setView(sos);
			mBgFocused.setView(sos);

			sos.setBackgroundResource(R.drawable.rounded_transparent_button);

			final VRImageView img = new VRImageView(getContext());
			int id;
			id = R.drawable.ic_phone_white;	
			// The icon is green when emergency calls are on and grey when they are off. The click
			// handler repeats the same choice so the icon keeps following the flag.
			img.setOverlayColorStandard(mInterface.emergencyCalls() ? 0xFF2C961E : 0xFFC6C6C6);
			img.setImage(id, bitmapCache);
			sos.addView(img, Draw.dp(20), Draw.dp(20));

			sos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// The flag is toggled before the icon is recoloured, so the colour is read
					// from the new value. The adapter is then notified so the list rows pick up
					// the change.
					mInterface.setEmergencyCalls(!mInterface.emergencyCalls());
					img.setOverlayColorStandard(mInterface.emergencyCalls() ? 0xFF2C961E : 0xFFC6C6C6);
					adapter.notifyDataSetChanged();
				}
			});

			LinearLayout flat = new LinearLayout(getContext());
			flat.setPadding(Draw.dp(2), 0, Draw.dp(2), 0);
			flat.setOrientation(LinearLayout.HORIZONTAL);
			flat.setGravity(Gravity.CENTER_VERTICAL);

			flat.setBackgroundResource(R.drawable.rounded_transparent_button);

			final VRImageView image = new VRImageView(getContext());
			
			// The category icon arrives asynchronously, and the callback runs on the main thread
			// because it touches a view. A null category leaves the image blank but still tinted
			// black.
			VRRouteCategoriesMgr.getInstance().getCategoryForIdAsPromise(mInterface.getRouteCategoryId()).thenOnMainThread(new Task<VRRouteCategory>() {
				@Override
				public void run(VRRouteCategory category) {
					if(category != null) {
						image.setImageWithUrl(category.getIconUrl(), bitmapCache);
					}
				}
			});
			image.setOverlayColorStandard(Color.BLACK);
			
			flat.addView(image, Draw.dp(20), Draw.dp(20));

			final TextView txtSpeed = new TextView(getContext());
			txtSpeed.setTextSize(15);
			txtSpeed.setTextColor(Color.BLACK);

			// The text is only filled in when the interface has a flat speed. Otherwise the label
			// stays empty, and the speed is formatted in the document's length units.
			if (mInterface.flatSpeedInMps() != null) {
				txtSpeed.setText(VRUnits.writeSpeedMetresPerSecondToString(mInterface.flatSpeedInMps(), VRMapDocument.getDocument().getLengthType(), true, 1));
			}
			flat.addView(txtSpeed);

			// The layout params only exist once the view has been added to flat, which is why the
			// margin is set after addView.
			LinearLayout.LayoutParams params = (LayoutParams) txtSpeed.getLayoutParams();
			params.setMargins(Draw.dp(2), 0, 0, 0);
			// One dialog instance is created per init and reused for every click.
			final VRFlatSpeedDialog speedDialog = new VRFlatSpeedDialog(mInterface);
			flat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The schedule is recalculated on every dismissal, whether or not the speed
					// was changed.
					speedDialog.show(mContext, mSchedule).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							// Recalculate the schedule points with the new speed.
							mSchedule.reCalculateSchedule(mRoute).thenOnMainThread(new Task<VRRouteSchedule>() {
								@Override
								public void run(VRRouteSchedule newSchedule) {
									// The new points are copied into the existing mSchedule rather
									// than replacing the reference, so the object this bar and the
									// dialog hold stays current.
									mSchedule.setSchedulePoints(newSchedule.getCopyOfPointsList());
									adapter.notifyDataSetChanged();
								}
							});
						}
					});
				}
			});

			left.addView(flat, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}

		// In non-wizard mode only the settings button goes in the left group.
		if (!isWizard) {
			LinearLayout settings = new LinearLayout(getContext());
			settings.setPadding(Draw.dp(2), 0, Draw.dp(2), 0);
			settings.setOrientation(LinearLayout.HORIZONTAL);
			settings.setGravity(Gravity.CENTER_VERTICAL);

			settings.setBackgroundResource(R.drawable.rounded_transparent_button);

			ImageView image = new ImageView(getContext());
			image.setImageResource(R.drawable.settings);
			image.setColorFilter(Color.BLACK);
			settings.addView(image, Draw.dp(20), Draw.dp(20));

			TextView txtSettings = new TextView(getContext());
			txtSettings.setTextSize(15);
			txtSettings.setPadding(Draw.dp(5), 0, 0, 0);
			txtSettings.setTextColor(Color.BLACK);
			txtSettings.setText(getResources().getString(R.string.settingsDOTS));

			settings.addView(txtSettings);

			settings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// If the interface is null, the click does nothing.
					if (mInterface != null) {
						mInterface.actionSettingsClicked();
					}
				}
			});

			left.addView(settings, LayoutParams.WRAP_CONTENT, Draw.dp(40));
		}

		// With weight 1 this empty view takes all leftover width, which pushes the show group to
		// the right edge.
		View view = new View(getContext());
		LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		vp.weight = 1.0f;
		view.setLayoutParams(vp);

		addView(view);

		LinearLayout show = new LinearLayout(getContext());
		show.setOrientation(LinearLayout.HORIZONTAL);
		show.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		show.setPadding(Draw.dp(10), 0, Draw.dp(10), 0);
		addView(show, LayoutParams.WRAP_CONTENT, Draw.dp(40));

		final VRImageView image = new VRImageView(getContext());
		int id = R.drawable.ic_expand_more_white;
		image.setOverlayColorStandard(Color.BLACK);
		image.setImage(id, bitmapCache);
		show.addView(image, Draw.dp(20), Draw.dp(20));

		final TextView txtshow = new TextView(getContext());
		txtshow.setTextSize(15);
		txtshow.setTextColor(Color.BLACK);
		// The label is chosen from showAll() once, at build time. The click handler below flips
		// the flag and calls refreshList(false) instead of changing this text.
		txtshow.setText(inter.showAll() ? getResources().getString(R.string.hintWaypointsShown) : getResources().getString(R.string.hintWaypointsHidden));
		show.addView(txtshow, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		show.setBackgroundResource(R.drawable.rounded_transparent_button);

		LinearLayout.LayoutParams viewParams = (LayoutParams) txtshow.getLayoutParams();
		viewParams.setMargins(Draw.dp(5), 0, 0, 0);
		show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInterface.setShowAll(!mInterface.showAll());
				adapter.refreshList(false);
			}
		});
	}

	/**
	 * A single reused rect avoids allocating during each draw.
	 */
	private Rect mRect = new Rect();

	/**
	 * draw only checks whether either of these is non-zero. The strip itself always uses a fixed
	 * colour, so with the defaults the strip is drawn.
	 */
	public int topColor = Color.RED;
	public int bottomColor = Color.GREEN;

	public Draw.GradientDirection gradDirection = Draw.GradientDirection.FromTop;

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);		
		if (mStuckOntop) {
			// For example, with dp(3) equal to 6 px and a height of 100, the rect spans the full
			// width from y 94 to 100.
			mRect.set(0, getHeight() - Draw.dp(3), getWidth(), getHeight());
			if (topColor != 0 || bottomColor != 0) {
				// The fill is translucent black (alpha 0x66) with zero corners.
				Draw.fillRectWith(canvas, mRect, VRCorners.allZero(), 0x66000000, 0, gradDirection, 0, 0, false, false, null, null);
			}
		}
	}

}
