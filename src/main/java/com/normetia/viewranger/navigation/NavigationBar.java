/*
 * Shows a bar over the map during navigation that switches between two panes. The stats pane shows
 * the bearing, the distance to the next interesting target and the distance to the finish. The
 * waypoint pane shows the icon, title and description of a nearby or currently playing waypoint.
 * update() picks the pane from the navigator state, the audio guide's current object and the
 * arrival alarm distance. While the view is attached, a debounced subscription to navigator,
 * full-screen and route changes calls update() on the main thread, and detaching drops it.
 */
package com.normetia.viewranger.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.map.VRNaviArrowView;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.tabs.map.dialogs.NavigatorDialog;
import com.normetia.viewranger.ui.route_details_local.waypointstab.WaypointsListActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.rx.AppVisibleFilter;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class NavigationBar extends FrameLayout {

	private TextView mNext;
	private TextView mEnd;
	private TextView mBearing;
    private VRNaviArrowView mNaviArrow;
	private View mNaviStatsWrapper;
	private View mNaviWpInfoWrapper;
	private UrlImageView mWpIcon;
	private TextView mWpTitle;
	private TextView mWpDescription;

	/**
	 * Holds the waypoint shown in the info pane, or null while stats are shown. update() compares
	 * it by reference to avoid rebinding, and the bar click uses it to open that waypoint within
	 * its route.
	 */
	private VRBaseObject mCurrentlyDisplayedTarget = null;

	private PublishSubject<Void> mSizeChangedSubject = PublishSubject.create();

	private Subscription mUpdateSubscription = null;
	/**
	 * When false, the bar stays hidden whatever the navigation state.
	 */
	private boolean mAllowedToShow = true;

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		View rootView = LayoutInflater.from(getContext())
				.inflate(R.layout.navigation_bar, this, true);

		mNaviStatsWrapper = rootView.findViewById(R.id.navibar_stats_wrapper);
		mNaviWpInfoWrapper = rootView.findViewById(R.id.navibar_wp_info_wrapper);

		mNext = (TextView)rootView.findViewById(R.id.navibar_next);
		mEnd = (TextView)rootView.findViewById(R.id.navibar_end);
		mBearing = (TextView)rootView.findViewById(R.id.navibar_bearing);
		mNaviArrow = (VRNaviArrowView)rootView.findViewById(R.id.navibar_arrow);
        mNaviArrow.setDrawMode(VRNaviArrowView.NaviArrowDrawMode.NaviBar);
		mWpIcon = (UrlImageView)rootView.findViewById(R.id.navibar_wp_icon);
		mWpTitle = (TextView)rootView.findViewById(R.id.navibar_wp_title);
		mWpDescription = (TextView)rootView.findViewById(R.id.navibar_wp_description);
		mNaviArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new NavigatorDialog((BaseActivity)mNaviArrow.getContext())
						.show();
			}
		});

		// Tapping the stats opens the waypoint list only when a route is being navigated; other
		// targets are ignored.
		mNaviStatsWrapper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VRBaseObject naviObject = NavigatorController.getInstance().getCurrentNaviObject();
				if (naviObject == null || !(naviObject instanceof VRRoute)) {
					return;
				}

				getContext().startActivity(WaypointsListActivity.createIntent(getContext(), naviObject.getPOIID(), naviObject.getName()));
			}
		});

		// Tapping the bar itself only acts for a displayed user marker point that belongs to a
		// route, and opens the list focused on that waypoint.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VRBaseObject targetObject = mCurrentlyDisplayedTarget;
				if (targetObject == null) {
					return;
				}

				if (!(targetObject instanceof VRUserMarkerPoint)) {
					return;
				}

				VRBaseObject route = targetObject.getRoute();
				if (route == null) {
					return;
				}

				getContext().startActivity(WaypointsListActivity.createIntentForRouteWaypoint(getContext(), route.getPOIID(), targetObject.getPOIID(), route.getName()));
			}
		});
	}

	public void setAllowedToShow(boolean allowedToShow) {
		mAllowedToShow = allowedToShow;
		update();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Any existing subscription is dropped first, so repeated attaches never leave two live
		// subscriptions.
		if (mUpdateSubscription != null) {
			mUpdateSubscription.unsubscribe();
		}
		// Navigator status and update events pass through the app-visibility filter, while
		// full-screen and route changes are merged in after it. The 300 ms debounce collapses
		// bursts into one update, delivered on the main thread because update() touches views.
		mUpdateSubscription = NavigatorController.getInstance().getStatusChangedObservable().cast(Object.class)
				.mergeWith(NavigatorController.getInstance().getUpdateObservable().cast(Object.class))
				.compose(new AppVisibleFilter<Object>())
				.mergeWith(MapLockState.getInstance().getFullScreenObservable(false).cast(Object.class))
				.mergeWith(VRObjectPersistenceController.getObjectPersistenceController().getRouteChangedObservable().cast(Object.class))
				.debounce(300, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Object>() {
					@Override
					public void call(Object o) {
						update();
					}
				});

		// if we are in a base activity, register the subscription with it
		if (getContext() instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) getContext();
			activity.registerSubscription(mUpdateSubscription);
		}

		// An immediate update shows the right state before any event arrives.
		update();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mUpdateSubscription != null) {
			mUpdateSubscription.unsubscribe();
		}
	}

	/**
	 * Rebuilds the bar from the current state. The bar is visible only while allowed, navigating
	 * and holding a target, and it is hidden in full-screen map mode. The displayed waypoint comes
	 * from the audio guide if it is playing one, otherwise from proximity; when there is neither,
	 * the stats pane is filled.
	 */
	public void update() {
		NavigatorController controller = NavigatorController.getInstance();
		INavigator<INavigableWaypoints<VRBaseObject>,VRBaseObject> navigator = controller.getCurrentNavigator();
		VRBaseObject naviTarget = controller.getCurrentNaviObject();

		VRNavigationStats stats = VRNavigationStats.Companion.getInstance();
		if (mAllowedToShow && navigator != null && navigator.isNavigating() && naviTarget != null) {
			if (!MapLockState.getInstance().isFullScreen()) {
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.GONE);
			}

			boolean isRoute = (naviTarget instanceof VRRoute);
			VRRoute route = isRoute ? (VRRoute)naviTarget : null;

			VRBaseObject displayTarget = AudioGuidePlayer.Companion.getInstance()
					.getMapObject();


			if (displayTarget == null) {
				// check whether we are close enough to the next or previous
				// interesting waypoint to be displaying it

				VRBaseObject nextWaypoint = navigator.getNextInterestingTarget();

				VRCoordinate myCoordinate = controller.getUserPos();

				// For routes, the previous interesting waypoint is searched from the index just
				// before the next interesting target; targets that are not routes have none.
				VRBaseObject previousWaypoint = (route != null)
						? route.getWaypoint(route.getPreviousInteresting(navigator.getNextInterestingTargetIndex() - 1))
						: null;

				double alarmDistance = UserSettings.getInstance().getArrivalAlarmDistance();

				// NaN marks a missing waypoint or user position, so the comparison below skips
				// that side.
				double distanceToNextWaypoint = (nextWaypoint != null && myCoordinate != null)
						? myCoordinate.distanceTo(nextWaypoint)
						: Double.NaN;

				double distanceToPreviousWaypoint = (previousWaypoint != null && myCoordinate != null)
						? myCoordinate.distanceTo(previousWaypoint)
						: Double.NaN;

				// The next waypoint wins when it is within the alarm distance and nearer than the
				// previous one; otherwise the previous one is shown if it is still in range.
				// Example: with an alarm distance of 50 m, next at 40 m and previous at 30 m, the
				// next is not nearer, so the previous is shown; with the previous at 60 m, the
				// next is shown.
				if (!Double.isNaN(distanceToNextWaypoint) && distanceToNextWaypoint <= alarmDistance
						&& (Double.isNaN(distanceToPreviousWaypoint) || distanceToNextWaypoint < distanceToPreviousWaypoint)) {
					displayTarget = nextWaypoint;
				} else if (!Double.isNaN(distanceToPreviousWaypoint) && distanceToPreviousWaypoint <= alarmDistance) {
					displayTarget = previousWaypoint;
				}
			}

			if (displayTarget != null) {
				// For the same object as last time the method returns early, so the icon load and
				// description subscription run once per displayed target.
				if (mCurrentlyDisplayedTarget != null && mCurrentlyDisplayedTarget == displayTarget) {
					// already showing this
					return;
				}
				mCurrentlyDisplayedTarget = displayTarget;

				mNaviStatsWrapper.setVisibility(View.GONE);
				mNaviWpInfoWrapper.setVisibility(View.VISIBLE);

				String title = displayTarget.getNameWithFallback();
				mWpTitle.setText(title);

				String vrIcon = displayTarget.getIconName();
				if (vrIcon == null) {
					vrIcon = displayTarget.getFallbackIconName();
				}
				// The icon name falls back to the object's fallback name. A failed load clears the
				// image rather than keeping the previous waypoint's icon.
				Bitmap bitmap = new VRBitmapCache().getVRIconAndCache(getContext(), vrIcon, ScreenUtils.dpF(16), true, false, false);
				if (bitmap != null) {
					mWpIcon.setImageBitmap(bitmap);
				} else {
					mWpIcon.setImageBitmap(null);
				}

				mCurrentlyDisplayedTarget = displayTarget;

				// The description arrives asynchronously and is applied on the main thread. The
				// play-audio prompt is stripped as in the arrival notification, and a null or
				// empty result hides the description view.
				Observable<String> textDescription = displayTarget.getTextDescription();

				textDescription.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<String>() {
						@Override
						public void call(String s) {
							if (s != null) {
								s = s.replace("Click here to play", "");
								s = s.replace("click here to play", "");
								s = s.trim();
							}

							if (s == null || s.isEmpty()) {
								mWpDescription.setVisibility(View.GONE);
							} else {
								mWpDescription.setVisibility(View.VISIBLE);
								mWpDescription.setText(s);
							}
						}
					});
			} else {
				// Clearing the target lets the same waypoint be shown again when it next comes
				// into range.
				mCurrentlyDisplayedTarget = null;

				mNaviStatsWrapper.setVisibility(View.VISIBLE);
				mNaviWpInfoWrapper.setVisibility(View.GONE);


				int lengthType = UserSettings.getInstance().getLengthType();

				double nextBearing = navigator.getBearingAngle();
				if (Double.isNaN(nextBearing)) {
					mBearing.setText("-");
				} else {
					// The bearing is in radians and is shown rounded to whole degrees; for
					// example, 1.0 rad gives 57°.
					mBearing.setText(Math.round(Math.toDegrees(nextBearing)) + "\u00B0");
				}

				// Only routes have an intermediate target, so routes show the next column and its
				// spacer, and other targets show the end spacer instead.
				if (isRoute) {
					findViewById(R.id.navibar_next_column).setVisibility(View.VISIBLE);

					findViewById(R.id.navibar_next_spacer).setVisibility(View.VISIBLE);
					findViewById(R.id.navibar_end_spacer).setVisibility(View.GONE);

					double distanceToInterestingTarget = stats.getDistanceToInterestingTarget(navigator);
					if (Double.isNaN(distanceToInterestingTarget)) {
						mNext.setText("-");
					} else {
						String text = DistanceFormatter.writeLengthToString(getContext(), distanceToInterestingTarget, lengthType, false);
						// the unit part starts right after the value
						int valueLength = text.length();
						text += " " + DistanceFormatter.writeLengthUnitToString(getContext(), distanceToInterestingTarget, lengthType);
						Spannable sbtext = new SpannableString(text);
						// The spans start at valueLength, so only the space and unit are shrunk to
						// 80%, greyed and set to normal style. For a three-character value text,
						// the styling begins at index 3.
						sbtext.setSpan(new RelativeSizeSpan(0.8f), valueLength, sbtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						sbtext.setSpan(new ForegroundColorSpan(mNext.getResources().getColor(R.color.textSecondary)), valueLength, sbtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						sbtext.setSpan(new StyleSpan(Typeface.NORMAL), valueLength, sbtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mNext.setText(sbtext);
					}
				} else {
					findViewById(R.id.navibar_next_column).setVisibility(View.GONE);

					findViewById(R.id.navibar_next_spacer).setVisibility(View.GONE);
					findViewById(R.id.navibar_end_spacer).setVisibility(View.VISIBLE);
				}

				// The distance to the finish is shown for every target kind, with the same
				// value-and-unit styling.
				double distanceToFinish = stats.getDistanceToFinish(navigator);
				if (Double.isNaN(distanceToFinish)) {
					mEnd.setText("-");
				} else {
					String text = DistanceFormatter.writeLengthToString(getContext(), distanceToFinish, lengthType, false);
					// the unit part starts right after the value
					int valueLength = text.length();
					text += " " + DistanceFormatter.writeLengthUnitToString(getContext(), distanceToFinish, lengthType);
					Spannable sbtext = new SpannableString(text);
					sbtext.setSpan(new RelativeSizeSpan(0.8f), valueLength, sbtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sbtext.setSpan(new ForegroundColorSpan(mEnd.getResources().getColor(R.color.textSecondary)), valueLength, sbtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sbtext.setSpan(new StyleSpan(Typeface.NORMAL), valueLength, sbtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mEnd.setText(sbtext);

				}
			}
		} else {
			setVisibility(View.GONE);
		}
	}

	/**
	 * Emits once per real size change, carrying no value.
	 */
	public Observable<Void> getSizeChangedObservable() {
		return mSizeChangedSubject.asObservable();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only an actual change in width or height emits, so layouts that keep the same size do
		// not notify listeners.
		if (oldw != w || oldh != h) {
			mSizeChangedSubject.onNext(null);
		}
	}
}
