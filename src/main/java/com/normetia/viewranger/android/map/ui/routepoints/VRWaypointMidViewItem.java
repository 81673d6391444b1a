/*
 * Builds a waypoint card for a route: the point's name, its distance along the route from the
 * start, and one row of option buttons whose taps are handed to an EventsHandler supplied by the
 * owner. loadInfo must run before the card is useful, because it stores the point and its
 * position, fills the texts, relabels the follow button from the navigator's state and applies the
 * button mode. The More button flips a single flag between two button sets. showHideBtns then
 * shows one set and hides the other with GONE. Each click handler rereads the stored point and
 * position at tap time, so one card can be reloaded with another point.
 */
package com.normetia.viewranger.android.map.ui.routepoints;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon.OptionsButton;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.dialog.RouteFollowDialog;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VRWaypointMidViewItem extends LinearLayout {
	
	
	/**
	 * Callbacks the card uses for each action it cannot do itself; they receive the point stored
	 * by the last loadInfo, and several also receive its position.
	 */
	public static interface EventsHandler{

		void centerMapOnPoint(VRUserMarkerPoint loadedPoint);

		void navigateTo(VRUserMarkerPoint loadedPoint, int loadedPointPosition);

		void showDetails(VRUserMarkerPoint loadedPoint, int loadedPointPosition);

		void selectRoute(VRRoute route);

		/**
		 * root is the view a menu is anchored to, and the card passes its Edit button here;
		 * onClosed is to be run when the options close so the card can reapply its button mode.
		 */
		void showEditOptions(VRUserMarkerPoint loadedPoint, int loadedPointPosition, View root, Runnable onClosed);

		VRBitmapCache getCache();
	}
	
	/**
	 * A caption and a value laid side by side in a horizontal row, used here for the distance;
	 * both text sizes scale by textScale.
	 */
	public static class DescripAndText extends LinearLayout{

		TextView mDescription;
		TextView mValue;
		
		public DescripAndText(Context context){
			// A scale of 1 keeps both texts at the resource text size.
			this(context,1f);
		}
		public DescripAndText(Context context, float textScale) {
			super(context);
			// The resource integer serves as a text size and, divided, as a margin; e.g. with 12
			// and textScale 1.25 both texts get size 15 and the gap after the caption is 12/4 = 3
			// pixels.
			int textSize = getResources().getInteger(R.integer.vr_selected_obj_text_size);
			mDescription = new TextView(getContext());
			mDescription.setTypeface(Typeface.DEFAULT);
			mDescription.setTextSize(textSize*textScale);
			mDescription.setTextColor(getResources().getColor(R.color.vr_selected_obj_subtitle_color));
			this.addView(mDescription, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// addView has already created LinearLayout params, so they can be fetched and changed
			// in place; centering vertically lines the two texts up when their heights differ.
			LinearLayout.LayoutParams lpTmp = (LinearLayout.LayoutParams)mDescription.getLayoutParams();
			lpTmp.gravity = Gravity.CENTER_VERTICAL;
			lpTmp.rightMargin = textSize/4;
			
			int textColorid = R.color.vr_selected_obj_text_color;
			
			// Only the value switches to the night text color; the caption keeps the subtitle
			// color in both modes.
			if(UserSettings.getInstance().isNightMode())
				textColorid = R.color.vr_night_mode_text;
			
			mValue = new TextView(getContext());
			mValue.setTypeface(Typeface.DEFAULT);
			mValue.setTextSize(textSize*textScale);
			mValue.setTextColor(getResources().getColor(textColorid));
			this.addView(mValue, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpTmp = (LinearLayout.LayoutParams)mValue.getLayoutParams();
			lpTmp.gravity = Gravity.CENTER_VERTICAL;
		}
		
		/**
		 * requestLayout makes the row remeasure, since both texts wrap their content and change
		 * width with the text.
		 */
		public void setDescription(String desc){
			mDescription.setText(desc);
			requestLayout();
		}
		
		public void setValue(String value){
			mValue.setText(value);
			requestLayout();
		}
		
	}
	
	private TextView mName;
	private DescripAndText mDistance;
	private OptionsButton mBtnFollowRoute;
	private OptionsButton mBtnEdit;
	private OptionsButton mBtnDetails;
	private OptionsButton mBtnRoute;
	private OptionsButton mBtnEmpty1;
	private OptionsButton mBtnEmpty2;
	private OptionsButton mBtnRouteNavigateToPoint;
	private OptionsButton mBtnCenter;
	private OptionsButton mBtnMore;

	/**
	 * Set together with mLoadedPointPosition by loadInfo; -1 means no point yet, and the Edit,
	 * Details and Navigate handlers do nothing until a position of 0 or more is stored.
	 */
	private VRUserMarkerPoint mLoadedPoint = null;
	private int mLoadedPointPosition = -1;
	private EventsHandler mEventsHandler;
	
	/**
	 * Builds the whole view tree once; the name and distance stay empty until loadInfo fills them.
	 */
	public VRWaypointMidViewItem(Context c, EventsHandler eventsHandler){
		super(c);
		mEventsHandler = eventsHandler;
		int textSize = getResources().getInteger(R.integer.vr_selected_obj_text_size);
		int textColorid = R.color.vr_selected_obj_text_color;
		
		// Night mode is read only here and in DescripAndText's constructor, so a mode change shows
		// only on a newly built card.
		if(UserSettings.getInstance().isNightMode())
			textColorid = R.color.vr_night_mode_text;
		this.setOrientation(VERTICAL);
		
		// Horizontal padding equals the text-size integer, in pixels.
		this.setPadding(textSize, 0, textSize, 0);
		
		{
			LinearLayout layoutTop = new LinearLayout(c);
			layoutTop.setOrientation(HORIZONTAL);
			// The top row spans the full width.
			this.addView(layoutTop,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			{
				LinearLayout.LayoutParams lpTmp = (LinearLayout.LayoutParams)	layoutTop.getLayoutParams();
			}
			

			{
				mName = new TextView(getContext());
				mName.setTextColor(c.getResources().getColor(textColorid));
				mName.setTextSize(textSize*1.25f);
				mName.setTypeface(Typeface.DEFAULT);
				mName.setGravity(Gravity.LEFT);
				mName.setSingleLine();
				mName.setEllipsize(TextUtils.TruncateAt.END);
				mName.setPadding(0, 0, textSize*2, 0);
				layoutTop.addView(mName,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
				{
					LinearLayout.LayoutParams lprName = (LinearLayout.LayoutParams)mName.getLayoutParams();
					// Width 0 with weight 1 gives the name all the width left after the distance
					// box, so a long name is cut with an ellipsis instead of pushing the distance
					// off the row.
					lprName.width = 0;
					lprName.weight = 1;
				}
			}
	
			{
				LinearLayout layout = new LinearLayout(c);
				layoutTop.addView(layout, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				

				((LinearLayout.LayoutParams)layout.getLayoutParams()).gravity =  Gravity.BOTTOM;
				((LinearLayout.LayoutParams)layout.getLayoutParams()).rightMargin = textSize/2;
						
				mDistance = new DescripAndText(getContext());
				layout.addView(mDistance, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			}

			// buttons layout

			{
				LinearLayout layout = new LinearLayout(c);
				layout.setOrientation(VERTICAL);
				this.addView(layout, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

	
				{
					LinearLayout layoutBtns = new LinearLayout(getContext());
					layout.addView(layoutBtns, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					((LinearLayout.LayoutParams)layoutBtns.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
					
					// This first label depends on whether any navigation is running;
					// updateStartStopButtonUI, run from loadInfo, replaces it with one for this
					// route and adds the click listener.
					String text = getResources().getString(
							NavigatorController.getInstance().isNavigating() ?
									R.string.navigation_route_stop_title :
										R.string.RD_routeoption_startRoute);
					mBtnFollowRoute = new OptionsButton(getContext(),text);
					layoutBtns.addView(mBtnFollowRoute);
					
	
					text = getResources().getString(R.string.dialog_button_edit);
					mBtnEdit = new OptionsButton(getContext(),text);
					mBtnEdit.setImage(R.drawable.ic_dropdown_edit);
					layoutBtns.addView(mBtnEdit);
					
					mBtnEdit.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// All three guards must pass, and editOrUnlockClicked also requires
							// the point to have a route.
							if(mLoadedPoint == null)
								return;
							if(mLoadedPointPosition<0)
								return;
							if(mEventsHandler==null)
								return;
							editOrUnlockClicked();
						}
					});

					text = getResources().getString(R.string.generic_map_details_button);
					mBtnDetails = new OptionsButton(getContext(),text);
					mBtnDetails.setImage(R.drawable.ic_dropdown_details);
					layoutBtns.addView(mBtnDetails);
	
					mBtnDetails.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(mLoadedPoint == null)
								return;
							if(mLoadedPointPosition<0)
								return;
							if(mEventsHandler==null)
								return;
							mEventsHandler.showDetails(mLoadedPoint, mLoadedPointPosition);
						}
					});

					text = getResources().getString(R.string.plot_route_placeholder);
					mBtnRoute = new OptionsButton(getContext(),text);
					mBtnRoute.setImage(R.drawable.ic_dropdown_route);
					layoutBtns.addView(mBtnRoute);
					
					mBtnRoute.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Unlike Edit and Details, Route needs no valid position, only a point
							// with a route.
							if(mLoadedPoint == null)
								return;
							if(mLoadedPoint.getRoute() == null)
								return;
							if(mEventsHandler==null)
								return;
							mEventsHandler.selectRoute(mLoadedPoint.getRoute());
						}
					});	

					// blank placeholder buttons with a transparent image
					mBtnEmpty1 = new OptionsButton(c, "");
					// The transparent image and cleared focus colors let each placeholder hold a
					// slot without showing anything; with both of them the More mode also shows
					// five buttons (two blanks, Navigate to, Center, Back), matching the four main
					// buttons plus More.
					mBtnEmpty1.setImage(BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_transparent, null));
					mBtnEmpty1.bg(). clearFocusColors();
					layoutBtns.addView(mBtnEmpty1);
					
					// Setting a listener makes the placeholder clickable, so a tap on it is
					// consumed and does nothing.
					mBtnEmpty1.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});	
					
					mBtnEmpty2 = new OptionsButton(c, "");
					mBtnEmpty2.setImage(BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_transparent, null));
					mBtnEmpty2.bg(). clearFocusColors();
					layoutBtns.addView(mBtnEmpty2);
					
					mBtnEmpty2.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});	

					text = getResources().getString(R.string.POI_details_navigate_to);
					mBtnRouteNavigateToPoint = new OptionsButton(getContext(),text);
					mBtnRouteNavigateToPoint.setImage(R.drawable.ic_dropdown_waypoint_navigate);
					layoutBtns.addView(mBtnRouteNavigateToPoint);
					
					mBtnRouteNavigateToPoint.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(mLoadedPoint == null)
								return;
							if(mLoadedPointPosition<0)
								return;
							if(mEventsHandler==null)
								return;
							mEventsHandler.navigateTo(mLoadedPoint, mLoadedPointPosition);
						}
					});	
					
					text = getResources().getString(R.string.generic_map_center);
					mBtnCenter = new OptionsButton(getContext(),text);
					mBtnCenter.setImage(R.drawable.ic_dropdown_center_map);
					layoutBtns.addView(mBtnCenter);
					

					mBtnCenter.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Center needs only a point, not a position.
							if(mLoadedPoint == null)
								return;
							if(mEventsHandler==null)
								return;
							mEventsHandler.centerMapOnPoint(mLoadedPoint);
						}
					});	
					
					text = getResources().getString(R.string.dialog_button_more);
					mBtnMore = new OptionsButton(getContext(),text);
					mBtnMore.setImage(R.drawable.ic_more_horiz_white);
					layoutBtns.addView(mBtnMore);
					

					// More works even without a loaded point: the flag still flips, but
					// refreshButtons leaves the label unchanged until a point is loaded.
					mBtnMore.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							btnMoreClicked();
						}
					});	
					
				}				
			}
		
			
		}


	}

	
	/**
	 * A null point is ignored and the previous point stays. A point without a route is stored, so
	 * the buttons that need no route act on it, but the name, distance, follow button and button
	 * mode keep their old state.
	 */
	public void loadInfo(VRUserMarkerPoint point, int position){
		if(point == null)
			return;
		
		mLoadedPoint = point;
		mLoadedPointPosition = position;
		
		VRRoute route = point.getRoute();
		if(route == null)
			return;
		
		mName.setText(VRPopupSelectedObjectCommon.getWaypointDesciption(getContext(),point, position));
		

		// Position 0 is the route start, so the value shows the start label and the caption is
		// cleared instead of asking for a length.
		if(mLoadedPointPosition == 0){
			mDistance.setDescription("");
			String text = getResources().getString(R.string.dialog_button_start);
			mDistance.setValue(text);
		}else{
			// Other positions ask the route's stats for the length from the start; the result
			// arrives later, so observeOn moves it to the main thread before the TextView is
			// touched, and the old distance text stays until then.
			route.getStats().getLengthFromStart(position)
					.observeOn(AndroidSchedulers.mainThread()).subscribe(
					new Action1<Double>() {
	
						@Override
						public void call(Double d) {
							mDistance.setValue(DistanceFormatter.writeLengthToString(
									getContext(), d.doubleValue(),
									UserSettings.getInstance().getLengthType(), true));
						}
					});			
		}
		
		// Both refreshes run only when a route is present, because the early return above skips
		// them otherwise.
		updateStartStopButtonUI();

        showHideBtns();

    }

    /**
     * The label reflects navigatingThisRoute when it is built; the listener reads the navigation
     * state again at tap time. A route matches when its POI id equals
     * the id of the object being navigated.
     */
    private void updateStartStopButtonUI(){
        if (mBtnFollowRoute != null) {
            // isNavigating reads the route's POI id once a navigation with a current object is
            // running, so the route must be non-null here; each caller shown checks it first.
            boolean navigatingThisRoute = mLoadedPoint != null && isNavigating(mLoadedPoint.getRoute());
            String text = getResources().getString(
                    navigatingThisRoute ?
                            R.string.navigation_route_stop_title :
                            R.string.RD_routeoption_startRoute);
            mBtnFollowRoute.setText(text);
            mBtnFollowRoute.setImage(navigatingThisRoute ? R.drawable.ic_dropdown_navigation_stop : R.drawable.ic_dropdown_navigation_start);
            // A new listener replaces the previous one on each call, and it rereads the point at
            // tap time.
            mBtnFollowRoute.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mLoadedPoint == null)
                        return;
                    VRRoute route = mLoadedPoint.getRoute();
                    if (route != null) {
                        if (isNavigating(route)) {
                            // Stopping goes through the shared dialog logic; the status listener
                            // does nothing here, and the Runnable is what relabels this button
                            // afterwards.
                            RouteFollowDialog.stopNavigating(getContext(), new VRTrackAndBuddyActionBarLogicListener() {
                                @Override
                                public void statusChanged() {
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    updateStartStopButtonUI();
                                }
                            }, false);
                        } else {
                            // Starting may only open a dialog, so this immediate refresh can still
                            // see no navigation; onWindowFocusChanged refreshes again when focus
                            // comes back.
                            RouteFollowDialog.showStartRouteOptions(getContext(), route);
                            updateStartStopButtonUI();
                        }
                    }
                }
            });
        }
	}
	
	/**
	 * True only when navigation is running, has a current object, and that object's POI id equals
	 * the route's; navigating any object with another id gives false.
	 */
	private static boolean isNavigating(VRRoute route) {
		return NavigatorController.getInstance().isNavigating()
				&& NavigatorController.getInstance().getCurrentNaviObject() != null
				&& NavigatorController.getInstance().getCurrentNaviObject().getPOIID() == route.getPOIID();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus && mLoadedPoint != null && mLoadedPoint.getRoute() != null)
			updateStartStopButtonUI();
	}

	/**
	 * Beyond the click guards, editing also requires a route; mBtnEdit is the anchor for the
	 * options, and the closing callback reapplies the button mode.
	 */
	private void editOrUnlockClicked(){
		if(mLoadedPoint == null)
			return;
		
		if(mLoadedPoint.getRoute() == null)
			return;
		if(mEventsHandler==null)
			return;
		mEventsHandler.showEditOptions(mLoadedPoint, mLoadedPointPosition, mBtnEdit, new Runnable() {
			
			@Override
			public void run() {
				showHideBtns();
			}
		});
	}

    /**
     * false shows the main buttons and true shows the More set; loadInfo does not reset it, so a
     * reloaded card stays in the mode last chosen.
     */
    private boolean mBtnsMoreShown = false;
	private boolean showingMoreBtns(){
		return mBtnsMoreShown;
	}
	
	private void btnMoreClicked(){
        mBtnsMoreShown = !showingMoreBtns();
        showHideBtns();
	}

	/**
	 * refreshButtons runs first so the More button's label and icon match the mode about to be
	 * shown; hidden buttons use GONE rather than INVISIBLE, so they give up their slot in the row.
	 */
	private void showHideBtns(){
		boolean showMore = showingMoreBtns();
		refreshButtons();
		int showVal = showMore ? GONE : VISIBLE;
		mBtnFollowRoute.setVisibility(showVal);
		mBtnEdit.setVisibility(showVal);
		mBtnDetails.setVisibility(showVal);
		mBtnRoute.setVisibility(showVal);
		
		showVal = showMore ? VISIBLE : GONE;
		mBtnEmpty1.setVisibility(showVal);
		mBtnEmpty2.setVisibility(showVal);
		mBtnCenter.setVisibility(showVal);
		
		showVal = showMore ? VISIBLE : GONE;
		mBtnRouteNavigateToPoint.setVisibility(showVal);
		
		
	}
	
	/**
	 * Turns More into Back while the More set is shown, and back again otherwise; it is skipped
	 * while no point is loaded.
	 */
	void refreshButtons(){
		if(mLoadedPoint == null)
			return;

		mBtnMore.setText(getResources().getString(showingMoreBtns() ? R.string.dialog_button_back : R.string.dialog_button_more));
		mBtnMore.setImage(showingMoreBtns() ? R.drawable.ic_dropdown_back : R.drawable.ic_more_horiz_white);
		
	}

}
