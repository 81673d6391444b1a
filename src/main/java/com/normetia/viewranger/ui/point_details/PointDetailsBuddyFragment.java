/*
 * Shows one buddy's details in a full scrolling layout or a compact popup layout, chosen by the
 * "popup" argument. onCreateView inflates the layout and keeps its views. onStart loads the buddy
 * named by "buddyId" from BuddyManager, delivered on the main thread; onObjectUpdated reloads the
 * same id. When a buddy with the latest requested id arrives, onBuddyLoaded fills either the
 * description and stats table (full) or the name, GPS distance and relative last-update time
 * (popup). On resume, a parent fragment that listens for scrolling is registered.
 */
package com.normetia.viewranger.ui.point_details;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithPlaceholder;
import com.normetia.viewranger.ui.frag_with_header.ScrollFragmentWithPlaceholder;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.ObservableScrollView;
import com.normetia.viewranger.ui.views.StatsTable;
import com.normetia.viewranger.ui.views.VRDescriptionHtmlTextView;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.text.DateFormat;
import java.util.Date;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PointDetailsBuddyFragment extends ScrollFragmentWithPlaceholder {

	/**
	 * Set in onCreateView; it decides the header size and which fields onBuddyLoaded fills.
	 */
	private boolean mPopupLayout = false;

	public static PointDetailsBuddyFragment newInstance(Bundle args) {
		PointDetailsBuddyFragment frag = new PointDetailsBuddyFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getArguments must be non-null; newInstance sets them.
		mPopupLayout = getArguments().getBoolean("popup", false);
		if(mPopupLayout) {
			mView = inflater.inflate(R.layout.fragment_pointdetails_buddy_popup, container, false);
		} else {
			mView = inflater.inflate(R.layout.fragment_pointdetails_buddy, container, false);
		}

		// The popup layout has no header placeholder, so its size is zero.
		if(!mPopupLayout) setHeaderSizeResources(R.dimen.localroute_header_placeholder_height,
				R.dimen.localroute_header_placeholder_height);
		else setHeaderSize(0,0);

		mScrollView = (ObservableScrollView) mView.findViewById(R.id.scroll_view);
		mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mScrollView.setScrollViewListener(this);

		mView.findViewById(R.id.progress_bar);

		mBuddyName = (TextView) mView.findViewById(R.id.name);
		mDistance = (TextView) mView.findViewById(R.id.distance);
		mLastUpdated = (TextView) mView.findViewById(R.id.lastUpdated);

		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loading in onStart means each restart fetches the buddy again.
		loadBuddy(getArguments().getInt("buddyId"));
	}

	@Override
	public void onResume() {
		super.onResume();
		if(getParentFragment()!=null && getParentFragment() instanceof FragmentWithPlaceholder.OnScrollListener){
			setScrollListener((FragmentWithPlaceholder.OnScrollListener)getParentFragment());
		}
	}

	/**
	 * Uses the id from the last load; before onStart has run it is still 0.
	 */
	public void onObjectUpdated() {
		loadBuddy(mBuddyId);
	}

	/**
	 * Holds the latest requested id, so a late result from an earlier request cannot overwrite a
	 * newer buddy.
	 */
	private int mBuddyId;

	private void loadBuddy(int id) {
		mBuddyId = id;
		// Results are observed on the main thread because the callback updates views.
		BuddyManager.getInstance().getBuddyById(id).observeOn(AndroidSchedulers.mainThread()).subscribe(
				new Action1<VRBuddy>() {
					@Override
					public void call(VRBuddy buddy) {
						if(buddy != null && mBuddyId == buddy.getId()) {
							mBuddy = buddy;
							onBuddyLoaded();
						}
					}
				});
	}

	private VRBuddy mBuddy;

	TextView mBuddyName;
	TextView mDistance;
	TextView mLastUpdated;

	private void onBuddyLoaded() {
		// A result can arrive after the fragment is detached, when resources and getString are no
		// longer usable.
		if(!isAdded()) return;

		if(!mPopupLayout) {
			showDescription();
			showStats();
		} else {
			mBuddyName.setText(mBuddy!=null?mBuddy.getName():"");
			VRGPSPosition gpsPos = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
			// Stays "?" when there is no valid fix or the computed distance is negative.
			String distanceString = "?";
			if(gpsPos != null && gpsPos.isValid()) {
				double distance = gpsPos.getCoordinate().distanceTo(mBuddy.getCoordinate());
				if(distance >= 0) {
					distanceString = DistanceFormatter.
							writeLengthToString(VRApplication.getAppContext(), distance, UserSettings.getInstance().getLengthType(), true);
				}
			}

			mDistance.setText(distanceString);
			showLastUpdated();
		}
	}

	private void showLastUpdated() {
		Date now = new Date();

		String lastUpdatedString;

		// A last time of 0 means no update is known, which is shown as "-".
		if(mBuddy.getLastTime(0) != 0){

			// Starts at day granularity and refines: "Today" is redone by hours, "0 hours ago" by
			// minutes, and "0 minutes ago" becomes "Just now". The checks compare English text, so
			// they match only when the framework returns those exact strings.
			lastUpdatedString = DateUtils.getRelativeTimeSpanString(mBuddy.getLastTime(0), now.getTime(),DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();

			if(lastUpdatedString.equals("Today"))
				lastUpdatedString = DateUtils.getRelativeTimeSpanString(mBuddy.getLastTime(0), now.getTime(),DateUtils.HOUR_IN_MILLIS,DateUtils.FORMAT_ABBREV_TIME).toString();
			if(lastUpdatedString.equals("0 hours ago"))
				lastUpdatedString = DateUtils.getRelativeTimeSpanString(mBuddy.getLastTime(0), now.getTime(),DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_TIME).toString();
			if(lastUpdatedString.equals("0 minutes ago"))
				lastUpdatedString = "Just now";

		}else
			lastUpdatedString = "-";

		// The resource text holds a "%@" placeholder that receives the time text.
		mLastUpdated.setText(getString(R.string.virtualeye_buddy_beacon_overlay_last_updated).replace("%@", lastUpdatedString));
	}

	private void showDescription() {
		VRDescriptionHtmlTextView descriptionView = (VRDescriptionHtmlTextView) mView.findViewById(R.id.description);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The width is the screen width minus 16dp. The progress view is handed over only while
		// the description is still empty, which is on the first fill.
		descriptionView.showBaseObject(mBuddy, dm.widthPixels- ScreenUtils.dp(16), true, descriptionView.getText().length()==0?mView.findViewById(R.id.progress):null);
	}

	private void showStats() {
		final Context context = mView.getContext();
		StatsTable statstable = (StatsTable) mView.findViewById(R.id.statstable);
		// Clearing first stops a reload from adding the rows a second time; update() at the end
		// shows them.
		statstable.clear();
		statstable.setColumns(1);

		VRIntegerPoint ip = mBuddy.getCenterPoint();
		String positionString = ip!=null?VRUnits.writeCoordinatesToString(ip.x, ip.y, UserSettings.getInstance().getUnitType(), true):"?";
		statstable.add(context.getString(R.string.pointStats_position), positionString);

		// Speed is stored in km/h and divided by 3.6 for metres per second, e.g. 36 km/h gives 10
		// m/s; a negative value shows "?".
		String speedString = mBuddy.getLastSpeedKmh()>=0?VRUnits.writeSpeedMetresPerSecondToString(mBuddy.getLastSpeedKmh()/3.6, UserSettings.getInstance().getLengthType(),true):"?";
		statstable.add(context.getString(R.string.pointStats_speed), speedString);

		final double altitude = mBuddy.getLastAltitude();

		statstable.add(context.getString(R.string.pointStats_altitude),
				DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), altitude,
						UserSettings.getInstance().getLengthType(),true));

		String distanceString = "?";

		VRCoordinate centerCoord = null;
		// With no map view or no coordinates, the map-centre row shows "?".
		VRMapView mapView = VRMapView.getVRMapView();
		if(mapView != null){ 
			centerCoord = mapView.getCenterCoordinate();
		}
		if(centerCoord != null && mBuddy.getCoordinate() != null){

			double distance = centerCoord.distanceTo(mBuddy.getCoordinate());
			if(distance >= 0)
				distanceString = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), distance,
						UserSettings.getInstance().getLengthType(),true);

		}

		statstable.add(context.getString(R.string.pointStats_mapCenterDistance), distanceString);

		{
			// Unlike the map-centre row, the GPS row is left out entirely when there is no recent
			// coordinate or the distance is negative.
			VRCoordinate gpsCoord = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinate(-1);

			if(gpsCoord != null) {
				double distance = gpsCoord.distanceTo(mBuddy.getCoordinate());
				if(distance >= 0) {
					distanceString = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), distance,
							UserSettings.getInstance().getLengthType(),true);
					statstable.add(context.getString(R.string.pointStats_gpsDistance), distanceString);
				}
			}

		}

		long updateTime = mBuddy.getLastTime(0);
		// Shown as an absolute date and time in the default locale's format, or "-" when the time
		// is 0.
		statstable.add(context.getString(R.string.pointStats_buddyUpdateTime), 
				updateTime==0?"-":(DateFormat.getDateTimeInstance().format(new Date(updateTime))));

		statstable.update();
	}
}
