/*
 * Shows the details of one map object inside VRObjectDetailsMainView. Callers must get the launch
 * Intent from getDetailsIntent, which puts the object and display options on a static first-in,
 * first-out queue instead of the Intent. Each onCreate takes the oldest queued entry, and it
 * finishes at once if the queue is empty. The menu key opens a context menu whose items come from
 * the main view's options-menu methods. When the main view reports an edit, finishing sets
 * RESULT_OK.
 */
package com.normetia.viewranger.android.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.overlay.VRObjectDetailsMainView.Arguments;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBaseObjectKeeper;

import java.util.ArrayList;
import java.util.List;

public class VRObjectDetailsActivity2 extends VRActivity {

    /**
     * Static queue shared by all instances; intents and activity creations pair up only by order.
     * If two calls queue A and then B, the first onCreate gets A and the second gets B. A
     * recreated activity also runs onCreate, so it takes the next entry or finishes.
     */
    private static final List<VRObjectDetailsMainView.Arguments> args = new ArrayList<>();
    private static synchronized void addArgs(Arguments arguments){
        args.add(arguments);
    }
    private static synchronized Arguments getArgs(){
       // Removes and returns the head of the queue, or null when nothing is queued.
       return args.isEmpty()?null:args.remove(0);
    }

    private VRBitmapCache mBitmapCache = new VRBitmapCache();

    public static final String EXTRA_OBJECT_ROUTE_POIID = "com.normetia.viewranger.OBJECT_ROUTE_POID";
    public static final String EXTRA_OBJECT_POIID = "com.normetia.viewranger.OBJECT_POID";
    public static final String EXTRA_OBJECT_TYPE = "com.normetia.viewranger.OBJECT_TYPE";
    public static final String EXTRA_BUDDY_NAME = "com.normetia.viewranger.BUDDY_NAME";
    public static final String EXTRA_DISPLAY_RECORD_TRACK = "com.normetia.viewranger.DISPLAY_RECORD_TRACK";
    public static final String DETAILS_MAPCENTER_X = "LocationX";
    public static final String DETAILS_MAPCENTER_Y = "LocationY";
    public static final String DETAILS_SHOWEMPTYWAYPOINTS = "ShowEmptyWaypoints";

    private VRObjectDetailsMainView.Arguments mArguments = null;

    private boolean mInflateOnLocationServiceConnect = false;

    private VRObjectDetailsMainView mMainView = null;

    /**
     * The returned Intent carries no object data. Each call queues exactly one Arguments entry, so
     * each returned Intent should be started exactly once. Otherwise later activities get the
     * wrong object.
     */
    public static Intent getDetailsIntent(Context ctx, VRBaseObject record, VRIntegerPoint intentLocation, boolean showemptyr) {
        Intent detailsIntent = new Intent(Intent.ACTION_VIEW, null,
                ctx, VRObjectDetailsActivity2.class);

        // The arguments are queued statically and picked up by the next created activity
        Arguments arguments = new VRObjectDetailsMainView.Arguments();
        // A null location leaves the map centre unset in the arguments.
        if (intentLocation != null) {
            arguments.setMapCenter(intentLocation);
        }
        arguments.setObject(new VRBaseObjectKeeper(record));
        arguments.setShowEmptyWaypoints(showemptyr);
        addArgs(arguments);

        return detailsIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The slide-in here pairs with the slide-right-out in finish().
        overridePendingTransition(R.anim.slide_left_in, 0);
        mArguments = getArgs();
        // A null here means the activity was started without a matching getDetailsIntent call, so
        // there is nothing to show.
        if(mArguments==null){
            finish();
            return;
        }
        mMainView = new VRObjectDetailsMainView(this, mArguments);
        setContentView(mMainView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // Registering the view is what lets mainContextMenuShow open a context menu on it.
        registerForContextMenu(mMainView);
    }

    @Override
    public void finish() {
        // The null check covers finish() being called from onCreate before the view exists. The
        // empty result Intent only signals that something changed.
        if (mMainView!=null && mMainView.wasEdit ) {
                Intent resultIntent = new Intent();
            setResult(Activity.RESULT_OK, resultIntent);
        }

        super.finish();
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VRApplication.activityPaused();
        if (mMainView!=null){
            // Stops the main view's buddy task so it does not keep running while the activity is
            // paused.
            mMainView.cancelBuddyTask();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A static flag set by the edit activity is read once and cleared here, so the edit
        // triggers only one refresh.
        boolean objectEdited = VRObjectEditActivity.sObjectHasBeenEdited;
        if (objectEdited) {
            VRObjectEditActivity.sObjectHasBeenEdited = false;
        }
        if (mMainView != null) {
            mMainView.refreshObjectViews(objectEdited);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mMainView != null) {
            mMainView.refreshObjectViews();
        }
    }

    public void onLocationServiceConnected() {
    }

    public void onLocationServiceDisconnected() {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        // Fills the context menu through the main view's options-menu methods, so both menus show
        // the same items.
        mMainView.onCreateOptionsMenu(menu);
        mMainView.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        return mMainView.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false suppresses the normal options menu. The menu key opens the context menu
        // instead.
        mainContextMenuShow();
        return false;
    }

    public void mainContextMenuShow() {
        openContextMenu(mMainView);
    }

    @Override
    protected void onDestroy() {
    	// Recycles every bitmap handed out through getBitmapCache, so views must not keep using
    	// them after destruction.
    	mBitmapCache.clearAndRecycle();
        super.onDestroy();
    }

	public VRBitmapCache getBitmapCache() {
		return mBitmapCache;
	}
}
