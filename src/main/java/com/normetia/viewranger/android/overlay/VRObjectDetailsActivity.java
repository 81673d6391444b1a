/*
 * Shows the details of one overlay object full screen, taking its arguments from a static queue
 * instead of intent extras. getDetailsIntent queues an Arguments object and returns a plain
 * intent, and onCreate takes the oldest queued entry; if the queue is empty the activity finishes
 * at once. The options menu is replaced by a context menu built from the main view's own menu
 * methods. After resuming it consumes the edit flag kept by VRObjectEditActivity to refresh the
 * views, and finish reports RESULT_OK when the main view records an edit.
 */
package com.normetia.viewranger.android.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBaseObjectKeeper;

import java.util.ArrayList;
import java.util.List;

public class VRObjectDetailsActivity extends VRActivity {

	// Arguments queued by getDetailsIntent, taken in order by each new activity instance
	private static final List<VRObjectDetailsMainView.Arguments> args = new ArrayList<VRObjectDetailsMainView.Arguments>();
	
	/**
	 * Owned by this activity and handed out through getBitmapCache; its bitmaps are recycled in
	 * onDestroy.
	 */
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	
	private static synchronized void addArgs(VRObjectDetailsMainView.Arguments newItem){
		args.add(newItem);
	}
	
	/**
	 * Returns the oldest queued arguments (first in, first out) or null when none are queued;
	 * synchronized with addArgs so enqueue and dequeue never interleave on the shared list.
	 */
	private static synchronized VRObjectDetailsMainView.Arguments getArgs(){
		if (args.isEmpty()) return null;
		return args.remove(0);
	}

	// Creates intent for this activity, queueing the arguments for the given object
	public static Intent getDetailsIntent(final Context context, final VRBaseObject item, final VRIntegerPoint currentPointOnMap, final boolean showEmptyWaypoints) {

		// Create intent which will be used for showing this fullscreen activity
		Intent result = new Intent(Intent.ACTION_VIEW, null, context, VRObjectDetailsActivity.class);

		// When currentPointOnMap is null the map center is never set and keeps the Arguments
		// default.
		VRObjectDetailsMainView.Arguments arguments = new VRObjectDetailsMainView.Arguments();
		if (currentPointOnMap != null) arguments.setMapCenter(currentPointOnMap);
		arguments.setObject(new VRBaseObjectKeeper(item));
		arguments.setShowEmptyWaypoints(showEmptyWaypoints);

		// The intent carries nothing, so the pairing of arguments and activity depends on each
		// returned intent starting exactly one instance, in the order the intents were created.
		addArgs(arguments);
	
		return result;
	}
	
	private VRObjectDetailsMainView.Arguments mArguments = null;

	private boolean mInflateOnLocationServiceConnect = false;

	private VRObjectDetailsMainView mMainView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mArguments = getArgs();
		// With no queued arguments no view is created and mMainView stays null, which is why the
		// lifecycle methods below check it.
		if (mArguments == null) {
			finish();
		} else {
			mMainView = new VRObjectDetailsMainView(this, mArguments);
			setContentView(mMainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			registerForContextMenu(mMainView);
		}
	}
	
	@Override
	public void finish() {
		// A result is set only after an edit; otherwise the caller gets the default result.
		if (mMainView != null && mMainView.wasEdit) {
			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
		}
		super.finish();
	}
	
	public void onLocationServiceConnected() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		VRApplication.activityPaused();
		if (mMainView != null) mMainView.cancelBuddyTask();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// The static flag is reset as soon as it is read, so one edit triggers one refresh that is
		// told about it.
		boolean objEdited = VRObjectEditActivity.sObjectHasBeenEdited;
		if (objEdited) {
			VRObjectEditActivity.sObjectHasBeenEdited = false;
		}

		if (mMainView != null) {
			mMainView.refreshObjectViews(objEdited);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mMainView != null) mMainView.refreshObjectViews();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		mMainView.onCreateOptionsMenu(menu);
		mMainView.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return mMainView.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the normal options menu from showing; the menu key opens the
		// context menu instead.
		mainContextMenuShow();
		return false;
	}
	public void mainContextMenuShow(){
		openContextMenu(mMainView);
	}
	@Override
	protected void onDestroy() {
		mBitmapCache.clearAndRecycle();
		super.onDestroy();
	}
	public VRBitmapCache getBitmapCache() {
		return mBitmapCache;
	}
}
