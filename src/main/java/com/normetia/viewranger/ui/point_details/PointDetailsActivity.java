/*
 * Hosts a PointDetailsFragment that shows a POI, route waypoint, buddy or map annotation. Static
 * factories build the launching Intent, with a "type" extra naming the kind plus its id extras.
 * onCreate hands the whole extras bundle to the fragment, so these keys are what it receives. The
 * fragment is added only when the container is empty, so a recreated activity reuses the one the
 * FragmentManager restored.
 */
package com.normetia.viewranger.ui.point_details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.BaseActivity;

public class PointDetailsActivity extends BaseActivity {
	/**
	 * Checks run in order: a marker point without a route opens as a POI; a marker point with a
	 * route opens as its route's id plus the point's index; then buddies; then map annotations.
	 * Anything else, including null, returns null, which callers must handle.
	 */
	public static Intent createIntent(Context context, VRBaseObject routePart) {
		if(routePart instanceof VRUserMarkerPoint && routePart.getRoute() == null) {
			return createIntentForPoi(context, routePart.getPOIID());
		} else if(routePart instanceof VRUserMarkerPoint && ((VRUserMarkerPoint) routePart).getRoute() != null) {
			int index = ((VRUserMarkerPoint) routePart).getRoute().getIndex((VRUserMarkerPoint) routePart);
			return createIntentForRouteWaypoint(context, routePart.getRoute().getPOIID(), index);
		} else if(routePart instanceof VRBuddy) {
			return createIntentForBuddy(context, ((VRBuddy) routePart).getId());
		} else if(routePart instanceof VRMapAnnotation) {
			VRMapAnnotation ann = (VRMapAnnotation) routePart;
			return createIntentForMapAnnotation(context, ann.getServerId(), ann.getTileName());
		}
		return null;
	}
	
	public static Intent createIntentForPoi(Context context, int poiId) {
		Intent intent = new Intent(context, PointDetailsActivity.class);
		intent.putExtra("poiId", poiId);
		intent.putExtra("type", "poi");
		return intent;
	}
	
	public static Intent createIntentForBuddy(Context context, int buddyId) {
		Intent intent = new Intent(context, PointDetailsActivity.class);
		intent.putExtra("buddyId", buddyId);
		intent.putExtra("type", "buddy");
		return intent;
	}
	
	public static Intent createIntentForRouteWaypoint(Context context, int routeId, int wpIndex) {
		Intent intent = new Intent(context, PointDetailsActivity.class);
		intent.putExtra("type", "routewp");
		intent.putExtra("routeId", routeId);
		intent.putExtra("wpIndex", wpIndex);
		return intent;
	}

	public static Intent createIntentForMapAnnotation(Context context, String serverId, String tileName) {
		Intent intent = new Intent(context, PointDetailsActivity.class);
		intent.putExtra("type", "mapannotation");
		intent.putExtra("serverId", serverId);
		intent.putExtra("tileName", tileName);
		return intent;
	}
	
	PointDetailsFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setTheme(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_details_local);
		// After a configuration change the FragmentManager has already restored the fragment;
		// adding another would stack a second copy in the container.
		mFragment = (PointDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.content);
		if(mFragment == null) {
			mFragment = PointDetailsFragment.newInstance(getIntent().getExtras());
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.content, mFragment);
			ft.commit();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button acts like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
