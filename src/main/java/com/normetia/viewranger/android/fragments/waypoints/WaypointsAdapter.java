/*
 * Builds a watch-sized scrolling list for route navigation. Adapter position 0 is a
 * navigation-arrow header, positions 1 to n are the shown map objects, and position n+1 is a
 * trailing spacer. Each header and waypoint holder starts Rx subscriptions when attached and
 * releases them when detached. Track-recorder status changes and location updates refresh the
 * arrow area or the distance text. Each waypoint row shows its distance along the route from the
 * current navigation target, or an arrived or skipped label.
 */
package com.normetia.viewranger.android.fragments.waypoints;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.navigator.IWearNavigator;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderInterface;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderProvider;
import com.normetia.viewranger.android.trackrecorder.WearUntetheredTrackRecorder;
import com.normetia.viewranger.android.utils.CompassProvider;
import com.normetia.viewranger.android.utils.ScreenUtils;
import com.normetia.viewranger.android.utils.TranslateUtils;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.android.views.WearUrlImageView;
import com.normetia.viewranger.android.views.naviarrow.CompassNaviArrowView;
import com.normetia.viewranger.android.views.naviarrow.INaviArrowView;
import com.normetia.viewranger.location.LocationProvider;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.normetia.viewranger.utilsandroid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * View types in use are 0 for the header, 1 for a waypoint with a header image, 2 for a plain row
 * and 4 for the spacer; holders forward attach and detach callbacks through MyViewHolder.
 */
public class WaypointsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
	/**
	 * Receives the map object id of the tapped waypoint row.
	 */
	interface ItemClickListener {
		void itemClicked(String mapObjectId);
	}

	/**
	 * Private copy of the objects to list, never null; its size fixes the spacer position and the
	 * item count.
	 */
	private ArrayList<MapObject> mWaypointsToShow = new ArrayList<>();
	private boolean mIsRound = false;
	/**
	 * Route the shown waypoints belong to; holders use it for indexes, names, first and last
	 * checks and lengths between waypoints, so it must be set before any waypoint row is bound.
	 */
	private RouteWaypoints mWaypoints = null;
	private ItemClickListener mClickListener;
	private WeakReference<INaviArrowView> mNaviArrowReference = null;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		switch (viewType) {
			case 0: {
				final View navArrowView = inflater.inflate(R.layout.item_nav_arrow, parent, false);
				NavArrowHeaderViewHolder navArrowHolder = new NavArrowHeaderViewHolder(navArrowView);
				return navArrowHolder;
			}
			case 1: {
				final View eventView = inflater.inflate(R.layout.item_waypoint_image, parent, false);
				WaypointViewHolder eventViewHolder = new WaypointViewHolder(eventView);
				return eventViewHolder;
			}
			case 2: {
				final View eventView = inflater.inflate(R.layout.item_waypoint_simple, parent, false);
				WaypointViewHolder eventViewHolder = new WaypointViewHolder(eventView);
				return eventViewHolder;
			}
			case 4: {
				final View spacer = inflater.inflate(R.layout.item_spacer, parent, false);
				SpacerHolder spacerHolder = new SpacerHolder(spacer);
				return spacerHolder;
			}
		}
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		final int wpStartIndex = getWpStartIndex();
		if (position == 0) {
			return 0; //navigation arrow
		}

		// With 3 objects shown, position 4 gives waypointIndex 3, which equals the list size and
		// selects the spacer.
		final int waypointIndex = position - wpStartIndex;
		if (waypointIndex == mWaypointsToShow.size()) {
			return 4; //spacer
		}

		final MapObject wp = mWaypointsToShow.get(waypointIndex);
		final boolean isWaypoint = wp instanceof RouteWaypoint;
		if (!isWaypoint) {
			return 2; // some other item
		}

		// Only route waypoints with a header image get the image layout (type 1); everything else
		// uses the simple layout.
		if (wp.getHeaderImage() != null) {
			return 1;
		}

		return 2;
	}

	@Override
	public int getItemCount() {
		//1 extra item for nav arrow
		//plus one spacer item at the end
		return mWaypointsToShow.size() + getWpStartIndex() + 1;
	}

	public void setIsRound(boolean isRound) {
		mIsRound = isRound;
		notifyDataSetChanged();
	}

	/**
	 * A null list is treated as empty; the list is copied so later changes to the caller's list do
	 * not affect the rows until this is called again.
	 */
	public void setWaypoints(RouteWaypoints waypoints, List<MapObject> waypointsToShow) {
		if (waypointsToShow == null) {
			mWaypointsToShow = new ArrayList<>();
		} else {
			mWaypointsToShow = new ArrayList<>(waypointsToShow);
		}
		mWaypoints = waypoints;
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		// Switches on the holder's view type rather than the position, so the cast matches the
		// holder that onCreateViewHolder built for that type.
		switch (holder.getItemViewType()) {
			case 0:
				final NavArrowHeaderViewHolder navArrowHolder = (NavArrowHeaderViewHolder) holder;
				break;
			case 1:
			case 2:
				final WaypointViewHolder eventViewHolder = (WaypointViewHolder) holder;
				// Position is mapped back to the list through getItemAtPosition; both types 1 and
				// 2 are cast to RouteWaypoint here.
				final RouteWaypoint eventWaypoint = (RouteWaypoint) getItemAtPosition(position);
				eventViewHolder.setWaypoint(eventWaypoint);

				// A fresh listener is set on every bind so that a recycled view reports the id of
				// the waypoint it now shows, read from the holder at click time.
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mClickListener.itemClicked(((WaypointViewHolder) holder).getWaypointId());
					}
				});
				break;
			case 4:
				break;
		}
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		if (holder instanceof MyViewHolder) {
			((MyViewHolder) holder).onDetach();
		}
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		if (holder instanceof MyViewHolder) {
			((MyViewHolder) holder).onAttach();
		}
	}

	/**
	 * Returns null for the header position and the spacer position; otherwise it subtracts the
	 * start offset of 1 from the position.
	 */
	private MapObject getItemAtPosition(int position) {
		final int wpStartIndex = getWpStartIndex();
		if (position < wpStartIndex) {
			return null;
		}

		if (position == mWaypointsToShow.size() + wpStartIndex) {
			return null;
		}

		return mWaypointsToShow.get(position - wpStartIndex);
	}

	@Override
	public void onClick(final View view) {
	}

	public void setClickListener(ItemClickListener clickListener) {
		mClickListener = clickListener;
	}

	/**
	 * Fixed offset of 1 for the single header row ahead of the first waypoint; getItemCount,
	 * getItemViewType and getItemAtPosition all depend on it.
	 */
	private int getWpStartIndex() {
		return 1;
	}

	/**
	 * The arrow is held through a weak reference and null-checked, so this call does nothing when
	 * no arrow is referenced or it has been collected.
	 */
	public void startNaviArrow() {
		if(mNaviArrowReference != null) {
			final INaviArrowView arrow = mNaviArrowReference.get();
			if(arrow != null) {
				arrow.start();
			}
		}
	}

	public void stopNaviArrow() {
		if(mNaviArrowReference != null) {
			final INaviArrowView arrow = mNaviArrowReference.get();
			if(arrow != null) {
				arrow.stop();
			}
		}
	}


	/**
	 * Base for holders that own live resources; the adapter calls onAttach and onDetach from the
	 * window attach and detach callbacks.
	 */
	abstract class MyViewHolder extends RecyclerView.ViewHolder {
		public MyViewHolder(View itemView) {
			super(itemView);
		}

		public abstract void onAttach();
		public abstract void onDetach();
	}

	/**
	 * Shows the compass navigation arrow, a waiting-for-GPS label and a paused-recording status
	 * line, refreshed on status changes, on a timer and on location updates.
	 */
	class NavArrowHeaderViewHolder extends MyViewHolder {
		private View mItemView;
		private INaviArrowView mNaviArrowView = null;
		private ViewGroup mNaviArrowContainer = null;
		private ViewGroup mNaviArrowContainerOuter = null;
		private ViewGroup mWaitingForGps = null;
		private Subscription mLocationSubscription = null;
		private Subscription mStatusSubscription = null;
		private TextView mStatusText;
		private boolean hasCompass = false;
		private boolean mAttached = false;

		public NavArrowHeaderViewHolder(View view) {
			super(view);
			mItemView = view;
			// Compass availability is read once per holder; without a compass no arrow view is
			// created and the outer container collapses to wrap its content.
			hasCompass = CompassProvider.getInstance().hasCompass();

			mWaitingForGps = view.findViewById(R.id.waiting_for_gps);
			mNaviArrowContainer = view.findViewById(R.id.nav_arrow_container);
			mNaviArrowContainerOuter = view.findViewById(R.id.nav_arrow_container_outer);
			if (hasCompass) {
				if (mNaviArrowContainer != null) {
					if (mNaviArrowView == null) {
						stopNaviArrow();
						mNaviArrowView = new CompassNaviArrowView(view.getContext());
					}

					// Detaches the arrow from any previous parent before adding it, since a view
					// can have only one parent.
					if (mNaviArrowView.getParent() != null) {
						((ViewGroup) mNaviArrowView.getParent()).removeView(mNaviArrowView);
					}
					mNaviArrowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					mNaviArrowContainer.removeAllViews();
					mNaviArrowContainer.addView(mNaviArrowView);
				}
			} else {
				if (mNaviArrowContainerOuter != null) {
					ViewGroup.LayoutParams params = mNaviArrowContainerOuter.getLayoutParams();
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					mNaviArrowContainerOuter.setLayoutParams(params);
				}
			}

			mStatusText = view.findViewById(R.id.nav_arrow_status);
		}

		@Override
		public void onAttach() {
			// The flag is set before updateLocationSubscription runs, because that method only
			// subscribes while attached.
			mAttached = true;
			if(mNaviArrowView != null) {
				mNaviArrowView.start();
			}

			if (mStatusSubscription != null) {
				mStatusSubscription.unsubscribe();
			}
			// Status events are cast to Object so they can be merged with a 10-second interval;
			// each tick re-evaluates the location subscription and the layout even when no status
			// event arrives. Excess events are dropped under backpressure, and handling runs on
			// the main thread.
			mStatusSubscription = WearTrackRecorderProvider.getInstance().getStatusChangedObservable()
					.cast(Object.class)
					.mergeWith(Observable.interval(10, 10, TimeUnit.SECONDS))
					.onBackpressureDrop()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Object>() {
						@Override
						public void call(Object o) {
							updateLocationSubscription();
							update();
						}
					});

			updateLocationSubscription();
			update();
		}

		@Override
		public void onDetach() {
			// Clearing the flag first makes the following updateLocationSubscription call
			// unsubscribe from location updates.
			mAttached = false;
			if(mNaviArrowView != null) {
				mNaviArrowView.stop();
			}
			if (mStatusSubscription != null) {
				mStatusSubscription.unsubscribe();
			}
			updateLocationSubscription();
		}

		/**
		 * Location is wanted only while attached and navigating; when untethered, it is also
		 * required that the recorder be a WearUntetheredTrackRecorder that is recording and not
		 * paused. A new subscription is made only when none is active, so repeated calls do not
		 * stack subscriptions.
		 */
		private void updateLocationSubscription() {
			boolean shouldHaveLocation = false;

			if (mAttached && WearNavigatorProvider.getInstance().isNavigating()) {
				shouldHaveLocation = true;

				if (!WearNavigatorProvider.getInstance().isTethered()) {
					WearTrackRecorderInterface trackRecorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();
					if(trackRecorder instanceof WearUntetheredTrackRecorder && !trackRecorder.isPaused() && trackRecorder.isRecording()) {
						//wear recorder is used and recording, allow location
					} else {
						shouldHaveLocation = false;
					}
				}
			}

			if (shouldHaveLocation && (mLocationSubscription == null || mLocationSubscription.isUnsubscribed())) {
				mLocationSubscription = LocationProvider.getInstance(mItemView.getContext())
						.getLocationObservable(5001)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Action1<Location>() {
							@Override
							public void call(Location location) {
								update();
							}
						});
			}
			if (!shouldHaveLocation && mLocationSubscription != null) {
				mLocationSubscription.unsubscribe();
			}
		}

		/**
		 * The arrow container gets 80% of the smallest screen size only when a compass exists and
		 * a location newer than the 20000 limit is available; otherwise it is hidden and its outer
		 * container shrinks to its content.
		 */
		private void update() {

			WearTrackRecorderInterface trackRecorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();

			if (mStatusText != null) {
				// The status line shows only when the untethered watch recorder is paused; other
				// recorders or a null recorder hide it.
				if (trackRecorder != null && trackRecorder.isPaused() && trackRecorder instanceof WearUntetheredTrackRecorder) {
					mStatusText.setVisibility(View.VISIBLE);
				} else {
					mStatusText.setVisibility(View.GONE);
				}
			}

			final boolean hasRecentLocation = LocationProvider.getInstance(mItemView.getContext()).getRecentLocation(20000) != null;
			final boolean shouldShowCompass = hasRecentLocation && hasCompass;
			if (shouldShowCompass) {
				if (mNaviArrowContainerOuter != null) {
					ViewGroup.LayoutParams params = mNaviArrowContainerOuter.getLayoutParams();
					// For example, a smallest screen size of 400 px gives an arrow area 320 px
					// high.
					params.height = (int) (0.8 * ScreenUtils.getSmallestSize());
					mNaviArrowContainerOuter.setLayoutParams(params);
				}
				if (mNaviArrowContainer != null) {
					mNaviArrowContainer.setVisibility(View.VISIBLE);
				}
			} else {
				if (mNaviArrowContainerOuter != null) {
					ViewGroup.LayoutParams params = mNaviArrowContainerOuter.getLayoutParams();
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					mNaviArrowContainerOuter.setLayoutParams(params);
				}
				if (mNaviArrowContainer != null) {
					mNaviArrowContainer.setVisibility(View.GONE);
				}
			}

			if (hasRecentLocation) {
				//hide waiting for GPS label
				if (mWaitingForGps != null) {
					mWaitingForGps.setVisibility(View.GONE);
				}
			} else {
				// show waiting for gps message. It's fine to show "wait for gps" message even if we show compass
				if (mWaitingForGps != null) {
					mWaitingForGps.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Shows one waypoint's name, cleaned description, optional header image and distance or
	 * arrival state, updated from location fixes while attached.
	 */
	class WaypointViewHolder extends MyViewHolder {
		private View mItemView;
		private TextView mWaypointName;
		private TextView waypointDistance;
		private TextView waypointDistanceUnit;
		private WearUrlImageView waypointImage;
		private String mWaypointId;
		private TextView waypointDesc;
		/**
		 * Index of this waypoint inside mWaypoints, set from getIndex on each bind and compared
		 * against the navigator's target index.
		 */
		private int mWaypointIndex = -1;
		private VRCoordinate mWaypointCoordinate = null;
		private String mImageUrl = null;
		private Subscription mUpdateSubscription = null;
		private Subscription mLocationSubscription = null;
		/**
		 * Latest user position used for distance; it is cleared when location updates stop, which
		 * makes the distance read "--".
		 */
		private VRCoordinate mUserPos = null;
		private boolean mAttached = false;

		public WaypointViewHolder(View itemView) {
			super(itemView);
			mItemView = itemView;

			mWaypointName = itemView.findViewById(R.id.waypoint_name);
			waypointDesc = itemView.findViewById(R.id.waypoint_desc);
			waypointImage = itemView.findViewById(R.id.waypoint_image);
			waypointDistance = itemView.findViewById(R.id.waypoint_distance);
			waypointDistanceUnit = itemView.findViewById(R.id.waypoint_distance_unit);

			// The image takes the full screen width with a 3:2 aspect ratio; for example, a 390 px
			// wide screen gives a 260 px high image.
			if (waypointImage != null) {
				ViewGroup.LayoutParams params = waypointImage.getLayoutParams();
				final int screenWidth = ScreenUtils.getScreenWidthInPx(mItemView.getContext());
				params.width = screenWidth;

				params.height = (int) (params.width / 1.5);
				waypointImage.setLayoutParams(params);
			}
		}

		/**
		 * Requires mWaypoints to be set. The old bitmap is cleared first so a recycled row never
		 * shows the previous waypoint's image while the new one loads.
		 */
		public void setWaypoint(RouteWaypoint wp) {
			mWaypointId = wp.getMapObjectId();
			mWaypointCoordinate = wp.getCoordinate();
			mWaypointIndex = mWaypoints.getIndex(wp);
			if (waypointImage != null) {
				waypointImage.setImageBitmap(null);
				if (wp.getHeaderImage() != null) {
					waypointImage.setImageUrl(wp.getHeaderImage());
					waypointImage.setVisibility(View.VISIBLE);
					// Remembered so onAttach can reload the image after onDetach has cleared the
					// bitmap.
					mImageUrl = wp.getHeaderImage();
				} else {
					waypointImage.setVisibility(View.GONE);
				}
			}

			final String name = TranslateUtils.getWaypointName(mWaypointName.getContext(), mWaypoints, wp, false);
			// An unnamed waypoint still gets a label when it is the first or last of the route,
			// provided TranslateUtils returns non-empty text.
			final boolean shouldShowName = (wp.getName() != null && !wp.getName().isEmpty()) || mWaypoints.isFirst(wp) || mWaypoints.isLast(wp);
			if (shouldShowName && name != null && !name.isEmpty()) {
				mWaypointName.setVisibility(View.VISIBLE);
				mWaypointName.setText(name);
			} else {
				mWaypointName.setVisibility(View.GONE);
				mWaypointName.setText("");
			}

			waypointDesc.setVisibility(View.VISIBLE);
			String description = wp.getDescription();
			if (description != null) {
                Html.ImageGetter imgGetter = new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
                        return drawable;
                    }
                };

                // Line-break and paragraph tags become newlines before parsing. Images are
                // replaced by transparent drawables, and the object-replacement characters that
                // Html.fromHtml leaves for them become spaces, so the plain-text result carries no
                // image placeholders.
                description = new SpannedString(
                        Html.fromHtml(description.replace("<br>", "\n").replace("<p>", "\n").trim(), imgGetter, null)
                ).toString().replace('\uFFFC', ' ').trim();
            }
            if (description != null && !description.isEmpty()) {
				waypointDesc.setVisibility(View.VISIBLE);
				waypointDesc.setText(description);
			} else {
				waypointDesc.setVisibility(View.GONE);
				waypointDesc.setText("");
			}

			// Seeds the position from a fix within the 20000 limit, so a freshly bound row can
			// show a distance before any new update arrives.
			Location recentLocation = LocationProvider.getInstance(mItemView.getContext()).getRecentLocation(20000);
			if (recentLocation != null) {
				mUserPos = new VRGpsCoordinate(recentLocation);
			}

			updateDistance();
		}

		public String getWaypointId() {
			return mWaypointId;
		}


		/**
		 * Returns without changing the text when the route, the distance views, the navigator or
		 * its target are missing, or navigation has stopped. It shows "--" only when the position,
		 * coordinate or indexed waypoint is missing.
		 */
		private void updateDistance() {
			if (mWaypoints == null) {
				return;
			}
			if (waypointDistance == null || waypointDistanceUnit == null) {
				return;
			}
			// Looked up by index so a waypoint no longer in the route at that index leads to the
			// "--" placeholder.
			final RouteWaypoint currentlyDisplayedWaypoint = mWaypoints.getWaypoint(mWaypointIndex);
			if (mUserPos == null || mWaypointCoordinate == null || currentlyDisplayedWaypoint == null) {
				waypointDistanceUnit.setText("");
				waypointDistance.setText("--");
				return;
			}

			final IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
			if (navigator == null || !navigator.isNavigating()) {
				return;
			}

			final RouteWaypoint currentNavTarget = navigator.getTarget();
			if (currentNavTarget == null) {
				return;
			}

			final int targetIndex = navigator.getTargetIndex();

			// Straight-line distance from the user to the current navigation target, not to this
			// waypoint.
			final double length = mUserPos.distanceTo(currentNavTarget);

			final long arrivalTimestamp = WearNavigatorProvider.getInstance().getWaypointAlarmController().getArrivalTimestamp(currentlyDisplayedWaypoint);

			// A positive arrival timestamp takes priority over the skipped and distance cases.
			if (arrivalTimestamp > 0) {
				final long arrivedAgo = System.currentTimeMillis() - arrivalTimestamp;
				// Within 60000 ms of arrival the row reads "just arrived"; after that the string's
				// %@ is filled with the elapsed time, for example 5 minutes for 300000 ms.
				if (arrivedAgo <= 60000L) {
					waypointDistance.setText(waypointDistance.getContext().getString(R.string.android_wear_waypoints_just_arrived));
				} else {
					waypointDistance.setText(waypointDistance.getContext().getString(R.string.android_wear_waypoints_arrived_past).replace("%@", DistanceFormatter.timeToText(waypointDistance.getContext(), arrivedAgo, true)));
				}
				waypointDistanceUnit.setText("");
			} else if (mWaypointIndex < targetIndex) {
				//rider already skipped this wp
				waypointDistance.setText(R.string.android_wear_waypoints_skipped);
				waypointDistanceUnit.setText("");
			} else /*mWaypointIndex >= targetIndex*/ {
				// Distance is the user-to-target leg plus the route length from the target to this
				// waypoint. For example, 200 m to target index 2 plus 1500 m between indexes 2 and
				// 4 gives 1700 m for waypoint 4.
				final double totalLength = length + mWaypoints.getLengthBetween(targetIndex, mWaypointIndex);

				final Pair distLabels = DistanceFormatter.writeLengthToValueUnitPair(waypointDistance.getContext(), totalLength, UserConfig.getLengthUnit(), false);
				waypointDistance.setText((CharSequence) distLabels.first);
				waypointDistanceUnit.setText((CharSequence) distLabels.second);
				waypointDistanceUnit.setAllCaps(UserConfig.getLengthUnit() == 1);
			}
		}

		@Override
		public void onAttach() {
			mAttached = true;

			if (mUpdateSubscription != null) {
				mUpdateSubscription.unsubscribe();
			}
			// Only re-evaluates whether location updates are needed when the recorder status
			// changes; distance is refreshed by the location subscription itself.
			mUpdateSubscription = WearTrackRecorderProvider.getInstance().getStatusChangedObservable()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Boolean>() {
						@Override
						public void call(final Boolean event) {
							updateLocationSubscription();
						}
					});

			//start with recent location, if any
			{
				// Shows any known position at once so the distance appears without waiting for a
				// fresh fix.
				Location recentLocation = LocationProvider.getInstance(mItemView.getContext()).getRecentLocation(-1);
				if (recentLocation != null) {
					mUserPos = new VRLatLonCoordinate(recentLocation.getLatitude(), recentLocation.getLongitude());
				}
			}

			updateDistance();

			// Restores the image that onDetach cleared.
			if (mImageUrl != null && waypointImage != null) {
				waypointImage.setImageUrl(mImageUrl);
			}

			updateLocationSubscription();
		}

		@Override
		public void onDetach() {
			// Clearing the flag first makes updateLocationSubscription unsubscribe, reset the
			// position and show the placeholder.
			mAttached = false;
			if (mUpdateSubscription != null) {
				mUpdateSubscription.unsubscribe();
			}
			// Releases the bitmap while off screen; onAttach reloads it from mImageUrl.
			if (waypointImage != null) {
				waypointImage.setImageBitmap(null);
			}

			updateLocationSubscription();
		}

		/**
		 * Uses the same rule as the header: attached, navigating, and when untethered an active,
		 * unpaused watch recorder. Stopping also clears mUserPos so the row falls back to "--".
		 */
		private void updateLocationSubscription() {
			boolean shouldHaveLocation = false;

			if (mAttached && WearNavigatorProvider.getInstance().isNavigating()) {
				shouldHaveLocation = true;

				if (!WearNavigatorProvider.getInstance().isTethered()) {
					WearTrackRecorderInterface trackRecorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();
					if(trackRecorder instanceof WearUntetheredTrackRecorder && !trackRecorder.isPaused() && trackRecorder.isRecording()) {
						//wear recorder is used and recording, allow location
					} else {
						shouldHaveLocation = false;
					}
				}
			}

			if (shouldHaveLocation && (mLocationSubscription == null || mLocationSubscription.isUnsubscribed())) {
				// Fixes are delayed by one second and null fixes are ignored; each fix replaces
				// mUserPos and recomputes the distance on the main thread.
				mLocationSubscription = LocationProvider.getInstance(mItemView.getContext())
						.getLocationObservable(5001)
						.delay(1000, TimeUnit.MILLISECONDS)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Action1<Location>() {
							@Override
							public void call(Location location) {
								if (location == null) {
									return;
								}
								VRLatLonCoordinate userPos = new VRLatLonCoordinate(location.getLatitude(), location.getLongitude());
								mUserPos = userPos;
								updateDistance();
							}
						});

				//show recent (slightly old) position so distance is shown quickly
				{
					Location recentLocation = LocationProvider.getInstance(mItemView.getContext()).getRecentLocation(8000);
					if (recentLocation != null) {
						mUserPos = new VRGpsCoordinate(recentLocation);
						updateDistance();
					}
				}
			}
			if (!shouldHaveLocation && mLocationSubscription != null) {
				mLocationSubscription.unsubscribe();
				mUserPos = null;
				updateDistance();
			}
		}
	}

	class SpacerHolder extends RecyclerView.ViewHolder {
		public SpacerHolder(View itemView) {
			super(itemView);
		}
	}
}
