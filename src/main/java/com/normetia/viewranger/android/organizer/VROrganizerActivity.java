/*
 * Shows one page of the organizer list: the user's markers, the buddy trackers, or the waypoints
 * of a single route, chosen by the ListMode intent extra. Each page that opens is pushed onto a
 * history list held in a State object, which is handed back across configuration changes, and back
 * navigation pops that list. List adapters are built on a worker thread or an AsyncTask and passed
 * through a GetListAdapter callback, which posts them to the main thread through mHandler. Row and
 * title-bar context menus, a popup options menu and a sort task act on the items. GPX export
 * writes the chosen objects either to a typed file name or to a document picked in the system
 * create-document screen, on a worker thread behind a progress dialog.
 */
package com.normetia.viewranger.android.organizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.normetia.util.VRBoolean;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VROrganizerUtils;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRListActivity;
import com.normetia.viewranger.android.VRUncaughtExceptionHandler;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.overlay.VRGPXDialogs;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.dialog.DeleteBaseObjectDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;
import com.normetia.viewranger.ui.main.tabs.search.coordinates.CoordinateEntryFragment;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.utils.BuddyBeaconUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.SyncUtils;
import com.normetia.viewranger.utils.TempStorage;
import com.normetia.viewranger.utilsandroid.VRLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VROrganizerActivity extends VRListActivity {

    /**
     * Marker sort states stored in ROUTE_SORT_STATE. VRSortTask only compares them for equality,
     * so each value just needs to differ from the others. Repeated clicks on the same sort item
     * flip the state between the two values of its pair.
     */
    static int SORT_NAME_UP = 1;
    static int SORT_NAME_DOWN = 0;
    static int SORT_UPDATE_UP = 5;
    static int SORT_UPDATE_DOWN = 4;
    static int SORT_NEARBY_UP = 7;
    static int SORT_NEARBY_DOWN = 6;

    /**
     * Page modes carried in the ListMode extra and switched on throughout. MODE_NONE is the
     * default when the extra is read, so onCreate finishes if no mode was supplied.
     */
    private static final int MODE_NONE = -1;
    private static final int MODE_LIST_TYPE_MARKERS = 4;
    private static final int MODE_LIST_TYPE_ROUTE = 6;
    private static final int MODE_LIST_TYPE_BUDDIES = 12;
    /**
     * Intent extra keys read by onCreate and getPageFromIntent. ROUTE_POI_ID is consulted only
     * when the mode is MODE_LIST_TYPE_ROUTE.
     */
    private static final String PARAM_LIST_MODE = "ListMode";
    private static final String PARAM_ROUTE_POI_ID = "ROUTE_POI_ID";

    /**
     * Page history. onCreate takes it from getLastNonConfigurationInstance when there is one, so
     * the earlier pages survive a recreate. The last entry is the page currently shown.
     */
    private State mState = null;
    /**
     * Localized labels cached in onCreate. mItemClickListener compares list items to these with
     * ==, so a row matches only if its item is this same String instance, not just equal text.
     */
    private String mBuddiesExtraTitlesAddBuddy = null;
    private String mOnlineMapsExtraTitlesSavedMaps = null;
    private String mPoiExtraCreatePOI = null;
    /**
     * Export parameters set by the export menu handlers before the file-name dialog or document
     * picker opens. They are read back once the user has chosen a destination, possibly in
     * onActivityResult.
     */
    private boolean mExportVisibleOnly = false;
    private boolean mExportGroup = false;
    /**
     * Object for a single-object export. showDownloadsFolder bases the suggested file name on it
     * whenever it is non-null.
     */
    private VRBaseObject mExportObject = null;
    /**
     * Map centre captured in onCreate. It is passed to viewObjectDetails and is the reference
     * point for the nearby sorts in VRSortTask.
     */
    private VRIntegerPoint mPosition = null;
    /**
     * List scroll state. saveListState fills it in onPause, and restoreListState applies it in
     * onResume and after each new adapter is set. -1 in mLastSelected means nothing is selected.
     */
    private int mLastTop = 0;
    private int mLastSelected = -1;
    private VROrganizerLayoutView mLayout = null;
    /**
     * Created when the activity is constructed, so it is bound to the main looper.
     * configureListAdapter's callback uses it to move the finished adapter from the worker thread
     * onto the UI thread.
     */
    private Handler mHandler = new Handler();
    private String mErrorText = null;
    /**
     * Adapter position of the row whose context menu was opened, or -1. onContextItemSelected
     * prefers it over the list's selected position and resets it after handling an item.
     */
    private int mLastMenuPosition = -1;
    /**
     * View that opened the latest context menu. Its tag decides whether the menu is a row's object
     * menu (ViewHolder tag) or the marker sort menu ("TitleBar_tag").
     */
    private View mContextMenuOpeningView = null;
    /**
     * Two bitmap caches, one given to the layout and one to the rows and empty view. onDestroy
     * recycles both.
     */
    private VRBitmapCache mBitmapCacheUI = new VRBitmapCache();
    private VRBitmapCache mBitmapCacheList = new VRBitmapCache();
    /**
     * Starts as a page with MODE_NONE until setPage replaces it. createListAdapter and the menu
     * handlers read the mode from here.
     */
    private OrganizerPage mCurrentPage = new OrganizerPage();
    /**
     * Route whose waypoints are listed. setPage loads it for route pages and sets it to null for
     * every other mode.
     */
    private VRRoute mCurrentRoute = null;
    /**
     * At most one of each task is meant to be live: refreshList and poiContextMenuItemClicked
     * cancel the previous task before starting a new one.
     */
    private VRUpdateTask updateTask;
    private VRSortTask sortTask;
    /**
     * Last adapter built. It is written from background threads, and VRSortTask casts it to
     * CategoryListAdapter when swapping in sorted data.
     */
    private BaseAdapter adapter;
    /**
     * Replaced by every configureListAdapter call. VRUpdateTask reuses it, so refreshList relies
     * on a page having been configured first.
     */
    GetListAdapter listener;
    /**
     * Current marker sort. createListAdapter resets it to SORT_UPDATE_DOWN when it loads markers,
     * and VRSortTask toggles it on each sort click.
     */
    private int ROUTE_SORT_STATE;
    /**
     * Tap handler shared by every row's back layout. That layout carries the row's ViewHolder as
     * its tag, which maps the tap to an adapter position.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = null;
            if (v.getTag() != null && v.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) v.getTag();
            }
            if (holder == null) {
                return;
            }
            // The item is read through the list view at tap time, so it reflects the adapter
            // currently set. A stale position gives null through CategoryListAdapter.getItem and
            // is ignored.
            final Object obj = mLayout.getListView().getItemAtPosition(holder.position);
            if (obj == null) {
                return;
            }
            // A String item equal to the localized back label acts as a back button and pops one
            // page.
            if (obj instanceof String) {
                String ok = getString(R.string.dialog_button_back);
                if (((String) obj).equals(ok)) {
                    goToPreviousPageOrFinish();
                    return;
                }
            } else if (obj instanceof VRBaseObject) {
                VRBaseObject baseObj = (VRBaseObject) obj;
                // Opening an object clears its new flag first and saves it at once, so the flag
                // stays cleared even if the details screen is left without saving.
                if (baseObj.isNew()) {
                    baseObj.clearNew();
                    VRObjectPersistenceController.getObjectPersistenceController().saveObject(baseObj);
                }
            }
            // Buddies falls through to the marker and route case, so all three modes share one
            // handling. Other modes ignore the tap.
            switch (mCurrentPage.mode) {
                case MODE_LIST_TYPE_BUDDIES:

                case MODE_LIST_TYPE_MARKERS:
                case MODE_LIST_TYPE_ROUTE: {
                    // Identity comparisons against the cached labels from onCreate. Any other
                    // VRBaseObject opens its details screen, using the map centre captured at
                    // start.
                    if (obj == mBuddiesExtraTitlesAddBuddy) {
                        doAddBuddy();
                    } else if (obj == mPoiExtraCreatePOI) {
                        // the "create POI" entry opens nothing here
                    } else if (obj instanceof VRBaseObject) {
                        VRBaseObject objToOpen = (VRBaseObject) obj;
                        viewObjectDetails(objToOpen, mPosition);
                    }
                }
            }
        }
    };

    /**
     * Makes a page current. It records the page in history, loads the route for route pages,
     * starts the adapter build, and resets the title bar and empty view for the mode. A null page
     * does nothing.
     */
    private void setPage(OrganizerPage page) {
        if (page == null) {
            return;
        }
        // The adapter is built asynchronously by configureListAdapter, so this dialog is hidden at
        // the end of setPage before the list is filled. The title-bar progress bar tracks the
        // actual load.
        showProgressDialog(getString(R.string.maps_working_popup));
        mCurrentPage = page;
        // Every call appends. Callers that go back to a page already in the list remove it first,
        // so it is not stored twice.
        mState.mPastPages.add(page);
        if (page.mode == MODE_LIST_TYPE_ROUTE) {
            mCurrentRoute = VRObjectPersistenceController.getObjectPersistenceController().loadRoute(page.routePoiId);
            // finish only schedules closing, so the rest of setPage still runs with a null route.
            // createListAdapter then returns no adapter for that page.
            if (mCurrentRoute == null) {
                finish();
            }
        } else {
            mCurrentRoute = null;
        }
        configureListAdapter(page);
        if (mLayout != null) {
            // The title comes from the mode, and from the route for route pages. A page flagged
            // showAllSavedMaps uses the saved-maps label instead.
            String title = VROrganizerUtils.getTitle(page.mode, mCurrentRoute);
            if (page.showAllSavedMaps) {
                title = mOnlineMapsExtraTitlesSavedMaps;
            }
            mLayout.getTitleBar().setTitle(title);
            mLayout.getTitleBar().setLogoResource(R.drawable.ic_menu);
            mLayout.getTitleBar().setBackOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPreviousPageOrFinish();
                }
            });
            // Title-bar action buttons depend only on the page mode: whether an edit action is
            // needed and which icons the second and third buttons get.
            mLayout.resetTitleBarActions(VROrganizerUtils.modeNeedsEditAction(page.mode), VROrganizerUtils.modeGetSecondButtonResource(page.mode), VROrganizerUtils.modeGetThirdButtonResource(page.mode));
            // On the markers page, the title bar's button view opens the sort menu as a context
            // menu. onCreateContextMenu recognises it by its "TitleBar_tag" tag.
            if (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS) {
                registerForContextMenu(mLayout.getTitleBar().getButtonsTitle());
                mLayout.getTitleBar().setDropDownMode(getString(R.string.settings_sortUpdated), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });
                // A marker sync starts each time the markers page is set, including on refresh and
                // when returning to it with back.
                syncPOI();
            } else {
                mLayout.getTitleBar().setDefaultMode();
            }
            // The empty view is rebuilt for the new mode on every setPage. Its "empty_view" tag
            // lets onConfigurationChanged find it again.
            RelativeLayout holder = new EmptyView((VRApplication) getApplicationContext(), mBitmapCacheList,
                    page.mode);
            holder.setTag("empty_view");
            mLayout.getEmptyView().removeAllViews();
            mLayout.getEmptyView().addView(holder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        hideProgressDialog();
    }

    /**
     * Pops the current page and the one before it, then re-sets the earlier page, which pushes it
     * back. Example: history [A, B] becomes [] and then [A], showing A. With fewer than two pages
     * the activity finishes.
     */
    private void goToPreviousPageOrFinish() {
        List<OrganizerPage> pages = mState.mPastPages;
        if ((pages == null) || (pages.size() < 2)) {
            finish();
            return;
        }
        // The first removal is the page being left; only the second is shown again.
        OrganizerPage dummy = pages.remove(pages.size() - 1);
        OrganizerPage last = pages.remove(pages.size() - 1);
        setPage(last);
    }

    /**
     * Rebuilds the current page in place. Example: [A, B] becomes [A], then setPage(B) restores
     * [A, B] and reloads B's list. An empty history does nothing.
     */
    private void refreshPage() {
        List<OrganizerPage> pages = mState.mPastPages;
        if ((pages == null) || (pages.isEmpty())) {
            return;
        }
        OrganizerPage last = pages.remove(pages.size() - 1);
        setPage(last);
    }

    /**
     * Handles configuration changes without recreating the list. A non-empty list is re-bound so
     * getView applies padding for the new configuration. An empty list has its empty view padded
     * directly instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter may still be null if the worker thread has not delivered it yet, in which
        // case nothing is redrawn.
        BaseAdapter adapter = (BaseAdapter) mLayout.getListView().getAdapter();
        if (adapter != null) {
            if (adapter.getCount() > 0) {
                adapter.notifyDataSetChanged();
            } else {
                // Found by the tag setPage gives the empty view, and cast to EmptyView to use its
                // padding setter.
                EmptyView holder = (EmptyView) mLayout.getEmptyView().findViewWithTag("empty_view");
                holder.setPadding(VROrganizerUtils.getPadding(this));
                holder.invalidate();
            }
        }
    }

    /**
     * Startup order matters. Retained state comes first, then the labels used by the tap handler,
     * then the mode check, which can finish before any layout is built. Finally the first page is
     * opened through onNewIntent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-null after a configuration change. The page stack then keeps its earlier pages, and
        // the page from the intent is pushed on top.
        mState = (State) getLastNonConfigurationInstance();
        if (mState == null) {
            mState = new State();
        }
        mPosition = VRMapViewState.getMapsLastCenter();
        mBuddiesExtraTitlesAddBuddy = getString(R.string.BuddyBeacon_addBuddyTracker);
        mOnlineMapsExtraTitlesSavedMaps = getString(R.string.mapSave_my_maps);
        mPoiExtraCreatePOI = getString(R.string.POI_create_title);
        mLastTop = 0;
        mLastSelected = -1;
        Intent fromIntent = getIntent();
        // Only the presence of a mode is checked here. getPageFromIntent reads the mode again when
        // building the page.
        int pageToOpen = (fromIntent.hasExtra(PARAM_LIST_MODE)) ? fromIntent.getIntExtra(PARAM_LIST_MODE,
                MODE_NONE) : MODE_NONE;
        if (pageToOpen == MODE_NONE) {
            finish();
            return;
        }
        // Built only once a valid mode is known. onResume and onBackPressed check mLayout for null
        // to cover the early-finish path.
        mLayout = new VROrganizerLayoutView(this, mBitmapCacheUI);
        mLayout.getTitleBar().setProgressBarVisibility(true);
        setContentView(mLayout);
        mLayout.getListView().setTextFilterEnabled(true);
        mLayout.getListView().setCacheColorHint(Color.TRANSPARENT);
        // The launch intent is routed through onNewIntent, so the first page and later intents to
        // a reused instance take the same path into setPage.
        onNewIntent(getIntent());
        // Queued crash reports are sent only while Wi-Fi is connected.
        if (MiscUtils.isWiFiConnected(this)) {
            VRUncaughtExceptionHandler.sendReports(this);
        }
    }

    /**
     * Opens the page described by the intent on top of the current history. setIntent is not
     * called, so getIntent still returns the launch intent afterwards.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        OrganizerPage pageToOpen = getPageFromIntent(intent);
        if (pageToOpen.mode != MODE_LIST_TYPE_MARKERS) {
            int mode = pageToOpen.mode;
        }
        setPage(pageToOpen);
    }

    /**
     * Builds a page from the extras. The mode defaults to MODE_NONE, the country is taken from the
     * current map settings, and the route id stays 0 when the extra is missing.
     */
    private OrganizerPage getPageFromIntent(Intent intent) {
        OrganizerPage page = new OrganizerPage();
        page.mode = intent.getIntExtra(PARAM_LIST_MODE, MODE_NONE);
        page.country = MapSettings.getInstance().getCountry();
        if (page.mode == MODE_LIST_TYPE_ROUTE) {
            if (intent.hasExtra(PARAM_ROUTE_POI_ID)) {
                page.routePoiId = intent.getIntExtra(PARAM_ROUTE_POI_ID, 0);
            }
        }
        return page;
    }

    /**
     * Builds the page's adapter off the main thread and posts it back. The list is updated only
     * after the worker finishes; meanwhile the title-bar progress bar shows. A null page does
     * nothing.
     */
    protected void configureListAdapter(final OrganizerPage page) {
        if (page == null) {
            return;
        }
        mLayout.getTitleBar().setProgressBarVisibility(true);
        // Runs on the worker thread and forwards the result to mHandler, so setAdapter and the
        // progress-bar update happen on the UI thread. When the adapter is null, the bar is hidden
        // only if the enabled flag is true.
        listener = new GetListAdapter() {
            @Override
            public void preparedAdapter(ListAdapter adapter, boolean isEnabled) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After setting a new adapter, the saved scroll position is applied again,
                        // clamped to the new item count.
                        if ((adapter != null) && (mLayout != null)) {
                            mLayout.getListView().setAdapter(adapter);
                            restoreListState();
                            mLayout.getTitleBar().setProgressBarVisibility(false);
                        } else if (isEnabled) {
                            mLayout.getTitleBar().setProgressBarVisibility(false);
                        }
                    }
                });
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                // createListAdapter sets this flag to true before building, and nothing in this
                // class clears it.
                VRBoolean isEnabled = new VRBoolean(true);
                ListAdapter adapter = createListAdapter(isEnabled);
                // Assigned on the worker thread before the post, so the field can point at an
                // adapter that is not yet attached to the list.
                VROrganizerActivity.this.adapter = (BaseAdapter) adapter;
                listener.preparedAdapter(adapter, isEnabled.getValue());
            }
        }).start();
    }

    /**
     * Builds a CategoryListAdapter for the mode of mCurrentPage as it is when this runs, not a
     * page passed in. It is called off the UI thread by configureListAdapter and VRUpdateTask.
     * Modes without a case, and a route page whose route failed to load, give null.
     */
    private ListAdapter createListAdapter(VRBoolean enabled) {
        ListView list = mLayout.getListView();
        OrganizerPage page = mCurrentPage;
        enabled.setValue(true);
        switch (page.mode) {
            // A null buddy result becomes an empty array, so the adapter always holds an array and
            // shows zero rows rather than failing.
            case MODE_LIST_TYPE_BUDDIES:
                // getBuddiesBlocking blocks until the buddies are loaded; this runs off the UI thread
                VRBuddy[] buddies = null;
                buddies = BuddyManager.getInstance().getBuddiesBlocking();
                if (buddies == null) {
                    buddies = new VRBuddy[0];
                }
                // Elements are copied into an Object[] because CategoryListAdapter holds a plain
                // Object array shared by all modes.
                Object[] objBuddies = new Object[buddies.length];
                for (int i = 0; i < objBuddies.length; i++) {
                    objBuddies[i] = buddies[i];
                }
                return new CategoryListAdapter(this, MODE_LIST_TYPE_BUDDIES, objBuddies, list);
            // Arrays.asList is a view backed by the array, so sorting the list reorders
            // markerVRObjects itself. The copy that follows keeps that order.
            case MODE_LIST_TYPE_MARKERS:
                VRMarker[] markerVRObjects = VROrganizerUtils.getUserMarkers();
                if (markerVRObjects == null) {
                    markerVRObjects = new VRMarker[0];
                }
                // Markers start sorted with the ascending update comparator.
                List List = Arrays.asList(markerVRObjects);
                Collections.sort(List, VRMarker.getUpdateComparatorAsc());
                Object[] objObjects = new Object[markerVRObjects.length];
                for (int i = 0; i < objObjects.length; i++) {
                    objObjects[i] = markerVRObjects[i];
                }
                // Matches the initial update-ascending order, so the first "update" sort click
                // uses the descending comparator, as traced in VRSortTask.
                ROUTE_SORT_STATE = SORT_UPDATE_DOWN;
                return new CategoryListAdapter(this, MODE_LIST_TYPE_MARKERS, objObjects, list);
            case MODE_LIST_TYPE_ROUTE:
                // Waypoints are listed only when setPage loaded the route. Otherwise the switch
                // breaks out and null is returned.
                if (mCurrentRoute != null) {
                    Object[] wp = VROrganizerUtils.getWaypoints(mCurrentRoute);
                    return new CategoryListAdapter(this, MODE_LIST_TYPE_ROUTE, wp, list);
                }
                break;
        }
        return null;
    }

    /**
     * On each return to the front, a pending refresh request is consumed once and the page is
     * rebuilt, then the saved scroll position is applied. An early finish in onCreate leaves
     * mLayout null, so nothing is done.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mLayout == null) {
            return;
        }
        // The flag is static and cleared here before refreshing, so one request triggers exactly
        // one rebuild, in the first instance that resumes.
        if (sRefreshOnNextResume) {
            sRefreshOnNextResume = false;
            refreshPage();
        }
        restoreListState();
        mLayout.setContainsTitleBar(mLayout.getTitleBar());
    }

    /**
     * Clamps mLastTop to the last valid index, stopping at 0, then scrolls there and re-selects
     * mLastSelected. Example: mLastTop 7 with 5 items becomes 4. With 0 items the loop stops at 0.
     */
    private void restoreListState() {
        while (mLastTop >= getListView().getCount()) {
            if (mLastTop == 0) {
                break;
            }
            mLastTop--;
        }
        // After the clamp mLastTop is at least 0 for any non-negative start, so the list is
        // normally scrolled. An empty list scrolls to 0.
        if (mLastTop > -1) {
            getListView().setSelectionFromTop(mLastTop, 0);
        }
        // -1 matches the value ListView reports when no item is selected, so nothing is
        // re-selected in that case.
        if (mLastSelected != -1) {
            getListView().setSelection(mLastSelected);
        }
    }

    /**
     * Called from onPause. getSelectedItemPosition returns -1 when nothing is selected, which
     * restoreListState treats as "no selection".
     */
    private void saveListState() {
        mLastTop = getListView().getFirstVisiblePosition();
        mLastSelected = getListView().getSelectedItemPosition();
    }

    /**
     * Hands the page history to the next instance across a configuration change. onCreate reads it
     * back with getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mState;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
    }

    /**
     * Both caches are recycled before the base class finishes teardown, after which no list row
     * should draw from them.
     */
    @Override
    public void onDestroy() {
        mBitmapCacheUI.clearAndRecycle();
        mBitmapCacheList.clearAndRecycle();
        super.onDestroy();
    }

    /**
     * Opens the details screen suited to the object's type. A null object, or a type for which
     * IntentHelper builds no intent, does nothing.
     */
    protected void viewObjectDetails(VRBaseObject obj, VRIntegerPoint pos) {
        if (obj == null) {
            return;
        }
        Intent intent = IntentHelper.getDetailsIntentForBaseObject(this, obj);
        if (intent != null) {
            // Request code 0 equals REQUEST_TO_VIEW_BASE_OBJECT, so a RESULT_OK return refreshes
            // the list in onActivityResult.
            startActivityForResultMy(intent, 0);
        }
    }

    /**
     * Builds one of two menus, depending on the opening view. List rows tagged with a ViewHolder
     * get the object menu, filtered by VRObjectEditor capability checks. The registered title-bar
     * view gets the marker sort menu, only on the markers page.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Kept for onContextItemSelected, which runs later and must tell which of the two menus
        // was shown.
        mContextMenuOpeningView = v;
        // Row views carry their ViewHolder as a tag, set in getMyView. Its position is remembered
        // so the chosen item acts on that row.
        if (v != null && v.getTag() != null && v.getTag() instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) v.getTag();
            mLastMenuPosition = holder.position;
            final Object obj = getListView().getItemAtPosition(holder.position);
            if (obj == null) {
                return;
            }
            VRApplication app = VRApplication.getApp();
            // String rows, such as the back label, get no menu.
            if (obj instanceof String) {
                return;
            } else {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.vr_menu_ctx_organizer_object, menu);
                VRBaseObject baseObj = (VRBaseObject) obj;
                MenuItem subItem = menu.findItem(R.id.vr_menu_ctx_organizer_object_sub_sharing);
                if (subItem != null) {
                    subItem.setVisible(VRObjectEditor.canViewShareOptions(baseObj));
                }
                // Only type values 0 and 7 are cast to VRMarker, and only such markers can show
                // the clear-search item.
                boolean isPOI = (baseObj.getTypeValue() == 0 || baseObj.getTypeValue() == 7) ? true
                        : false;
                // The cast is guarded by isPOI, so other object types never reach it.
                VRMarker marker = (isPOI) ? (VRMarker) baseObj : null;
                boolean isInSearch = (marker != null) && marker.isInSearchSet();
                MenuItem item = menu.findItem(R.id.vr_menu_ctx_organizer_object_clearpoisearch);
                if (item != null) {
                    item.setVisible(isInSearch);
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_navigateto);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canNavigateTo(baseObj));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_locatebuddy);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canLocateNow(baseObj));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_watchbuddyon);
                if (item != null) {
                    // The && evaluates canWatch first, so the VRBuddy cast runs only for objects
                    // that can be watched. Watch-on shows when the buddy is off or periodic
                    // updating is stopped.
                    item.setVisible(VRObjectEditor.canWatch(baseObj) && (!((VRBuddy) baseObj).isOn() || !BuddyManager.getInstance().isPeriodicUpdating()));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_watchbuddyoff);
                if (item != null) {
                    // The exact complement of watch-on: shown only when the buddy is on and
                    // periodic updating is running, so at most one of the two appears.
                    item.setVisible(VRObjectEditor.canWatch(baseObj) && ((VRBuddy) baseObj).isOn() && BuddyManager.getInstance().isPeriodicUpdating());
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_sub_edit);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canEdit(baseObj));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_manuallocation);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canSetPosition(baseObj));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_show);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canShow(baseObj));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_hide);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canHide(baseObj));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_delete);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canDelete(baseObj));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_viewonmap);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canGotoOnMap(baseObj));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_export);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canExportObject(baseObj, false));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_upload);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canUpload(baseObj));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_reupload);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canReUpload(baseObj));
                }
                item = menu.findItem(R.id.vr_menu_ctx_organizer_object_redownload);
                if (item != null) {
                    item.setVisible(VRObjectEditor.canReDownload(baseObj));
                }
                // Called after the items are filtered, so any entries the base class adds are not
                // affected by the visibility rules above.
                super.onCreateContextMenu(menu, v, menuInfo);
            }
        } else if (mContextMenuOpeningView.getTag().equals("TitleBar_tag")) {
            if (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.vr_menu_opt_poi, menu);
            }
        }
    }

    /**
     * Runs the chosen context-menu action. The sort menu goes to poiContextMenuItemClicked.
     * Object-menu items act on the row at mLastMenuPosition, or the list selection if that is -1.
     * Most actions are limited to the three list modes.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The title-bar check comes first, because sort items have no row position and would
        // otherwise stop at the pos < 0 test.
        if (mContextMenuOpeningView.getTag().equals("TitleBar_tag")) {
            if (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS) {
                return poiContextMenuItemClicked(item);
            }
        }
        int pos = getSelectedItemPosition();
        // Example: a row menu opened on row 3 sets mLastMenuPosition to 3, so the action uses row
        // 3 even when the list's selection is -1.
        pos = (mLastMenuPosition >= 0) ? mLastMenuPosition : pos;
        if (pos < 0) {
            return false;
        }
        // Set only by branches that claim the click. Those branches also reset mLastMenuPosition
        // and return true without calling the base class.
        boolean used = false;
        ListView list = getListView();
        if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_showdetails) {
            // Each object action repeats the mode check, so items from a menu created on another
            // page do nothing.
            if (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS
                    || mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES
                    || mCurrentPage.mode == MODE_LIST_TYPE_ROUTE) {
                used = true;
                final VRBaseObject obj = (VRBaseObject) list.getItemAtPosition(pos);
                viewObjectDetails(obj, mPosition);
            }
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_viewonmap) {
            if (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS
                    || mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES
                    || mCurrentPage.mode == MODE_LIST_TYPE_ROUTE) {
                used = true;
                Intent intent = MainActivity.createIntent(this);
                // The map intent both fits the object's bounds and selects the object.
                // MainActivity opens with both instructions.
                MainMap.IntentBuilder.showBounds(intent, ((VRBaseObject) (list.getItemAtPosition(pos))).getBounds());
                MainMap.IntentBuilder.select(intent, (VRBaseObject) (list.getItemAtPosition(pos)));
                startActivity(intent);
            }
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_editdetails) {
            if (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS
                    || mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES
                    || mCurrentPage.mode == MODE_LIST_TYPE_ROUTE) {
                used = true;
                editObjectDetails((VRBaseObject) (list.getItemAtPosition(pos)));
            }
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_manuallocation) {
            if (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS
                    || mCurrentPage.mode == MODE_LIST_TYPE_ROUTE) {
                used = true;
                editObjectPosition((VRBaseObject) (list.getItemAtPosition(pos)));
            }
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_delete) {
            if (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS
                    || mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES
                    || mCurrentPage.mode == MODE_LIST_TYPE_ROUTE) {
                used = true;
                // Deletion is confirmed in a dialog. The page is rebuilt only from its callback,
                // after the user goes through with it.
                DeleteBaseObjectDialog.show(this, ((VRBaseObject) list.getItemAtPosition(pos)), new Runnable() {

                    @Override
                    public void run() {
                        refreshPage();
                    }
                });
            }
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_export) {
            // A single-object export: mExportGroup false tells the file-name dialog and
            // exportGpxIntoDownloads to export only mExportObject.
            used = true;
            mExportObject = (VRBaseObject) (list.getItemAtPosition(pos));
            mExportGroup = false;
            // Before KitKat a file name is typed. From KitKat on, the system create-document
            // screen picks the destination, and the result returns through onActivityResult.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                showDialog(DIALOG_EXPORT_FILENAME);
            } else {
                showDownloadsFolder();
            }
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_navigateto) {
            // On the buddies page, the chosen buddy becomes the only enabled one before it is
            // polled. On other pages the map tab opens with navigation to the object.
            if (mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES) {
                VRBuddy b = (VRBuddy) list.getItemAtPosition(pos);
                BuddyManager.getInstance().setAllDisabledExcept(b);
                BuddyBeaconUtils.pollBuddy(this, b, null, true, true);
            } else {
                Intent intent = MainActivity.createIntent(this);
                MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                MainMap.IntentBuilder.navigateTo(intent, (VRBaseObject) (list.getItemAtPosition(pos)));
                startActivity(intent);
            }
            used = true;
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_show) {
            if (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS
                    || mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES
                    || mCurrentPage.mode == MODE_LIST_TYPE_ROUTE) {
                used = true;
                final VRBaseObject obj = (VRBaseObject) (list.getItemAtPosition(pos));
                // Visibility changes are saved at once. The list is not rebuilt here.
                obj.setHidden(false);
                VRObjectPersistenceController.getObjectPersistenceController().saveObject(obj);
            }
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_hide) {
            if (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS
                    || mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES
                    || mCurrentPage.mode == MODE_LIST_TYPE_ROUTE) {
                used = true;
                final VRBaseObject obj = (VRBaseObject) (list.getItemAtPosition(pos));
                obj.setHidden(true);
                VRObjectPersistenceController.getObjectPersistenceController().saveObject(obj);
            }
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_locatebuddy) {
            // Asks for the buddy's current position once, without enabling periodic watching.
            BuddyBeaconUtils.pollBuddy(this, (VRBuddy) list.getItemAtPosition(pos), null, false, false, true);
            used = true;
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_watchbuddyon) {
            // Watching a buddy first disables every other buddy, then starts polling this one.
            BuddyManager.getInstance().setAllDisabledExcept((VRBuddy) list.getItemAtPosition(pos));
            BuddyBeaconUtils.pollBuddy(this, (VRBuddy) list.getItemAtPosition(pos), null, true, false);
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_redownload) {
            // The activity closes right after asking for a fresh download.
            SyncUtils.downloadAgain(this, (VRBaseObject) list.getItemAtPosition(pos));
            finish();
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_reupload) {
            SyncUtils.upload(this, (VRBaseObject) list.getItemAtPosition(pos));
        } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_upload) {
            SyncUtils.upload(this, (VRBaseObject) list.getItemAtPosition(pos));
        }
        // Unclaimed items, including those whose mode check failed, fall through to the base
        // class.
        if (used) {
            mLastMenuPosition = -1;
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The hardware menu key is handed to the layout. Returning false means no system options menu
     * is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mLayout.menuHardKeyClicked();
        return false;
    }

    /**
     * Sets the visibility of items in the popup options menu for the current page. Buddy items
     * appear only on the buddies page, and marker items only on the markers page. Missing items
     * are skipped.
     */
    private void mainContextMenuPrepare(Menu menu) {
        MenuItem item = menu.findItem(R.id.vr_menu_opt_organizer_addbeacon);
        if (item != null) {
            item.setVisible(mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES);
        }
        final BuddyManager buddyManager = BuddyManager.getInstance();
        item = menu.findItem(R.id.vr_menu_opt_organizer_buddywatchon);
        if (item != null) {
            // Watch-on and watch-off depend on the same isPeriodicRequestingBuddyPositions result
            // with opposite sense, so at most one shows. Neither shows when there are no buddies.
            item.setVisible(mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES
                    && buddyManager.hasBuddies() && !buddyManager.isPeriodicRequestingBuddyPositions());
        }
        item = menu.findItem(R.id.vr_menu_opt_organizer_buddywatchoff);
        if (item != null) {
            item.setVisible(mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES
                    && buddyManager.hasBuddies() && buddyManager.isPeriodicRequestingBuddyPositions());
        }
        item = menu.findItem(R.id.vr_menu_opt_organizer_locate_buddies_now);
        if (item != null) {
            item.setVisible(mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES
                    && buddyManager.hasBuddies());
        }
        item = menu.findItem(R.id.vr_menu_opt_organizer_sub_edit_all);
        if (item != null) {
            item.setVisible(mCurrentPage.mode == MODE_LIST_TYPE_MARKERS);
        }
        item = menu.findItem(R.id.vr_menu_opt_organizer_export);
        if (item != null) {
            item.setVisible(mCurrentPage.mode == MODE_LIST_TYPE_MARKERS);
        }
        item = menu.findItem(R.id.vr_menu_opt_organizer_sync);
        if (item != null) {
            item.setVisible(mCurrentPage.mode == MODE_LIST_TYPE_MARKERS);
        }
    }

    /**
     * Starts a sort of the marker list for the chosen sort item, cancelling any sort still
     * running, so only the latest request updates the list.
     */
    public boolean poiContextMenuItemClicked(MenuItem item) {
        // cancel(true) makes isCancelled true, so the older task's onPostExecute skips swapping
        // its data in.
        if (sortTask != null) {
            sortTask.cancel(true);
        }
        sortTask = new VRSortTask(item.getItemId());
        sortTask.execute(new String[0]);
        return false;
    }

    /**
     * Runs the chosen popup options item for the current page. It returns true for items it
     * handles and false otherwise.
     */
    public boolean mainContextMenuItemClicked(MenuItem item) {
        // Captured before the closures below, so the delete, show and hide jobs use the page mode
        // at click time.
        final boolean isPlaces = (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS);
        if (item.getItemId() == R.id.vr_menu_opt_organizer_addbeacon) {
            doAddBuddy();
            return true;
        } else if (item.getItemId() == R.id.vr_menu_opt_organizer_locate_buddies_now) {
            BuddyBeaconUtils.pollAllBuddies(this);
            return true;
        } else if (item.getItemId() == R.id.vr_menu_opt_organizer_export) {
            showDialog(DIALOG_EXPORT_OPTIONS_GROUP);
            return true;
        } else if (item.getItemId() == R.id.vr_menu_opt_organizer_buddywatchon) {
            watchBuddiesOnMap(true);
            return true;
        } else if (item.getItemId() == R.id.vr_menu_opt_organizer_sync) {
            syncPOI();
            return true;
        } else if (item.getItemId() == R.id.vr_menu_opt_organizer_buddywatchoff) {
            VRApplication application = (VRApplication) getApplicationContext();
            BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(false);
            return true;
        } else if (item.getItemId() == R.id.vr_menu_opt_organizer_delete_all) {
            // Deleting everything first passes a network check, then an OK/Cancel prompt. The
            // delete runs through doAsyncRunnable, with refreshPage as the second runnable.
            FeatureNeedsNetworkDialog.showOrRun(this, new Runnable() {
                @Override
                public void run() {
                    String text = isPlaces ? getString(R.string.POI_delete_all_POI_desc) : null;
                    promptOkCancel(getString(R.string.POI_deletePOI_title), text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doAsyncRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    VRObjectEditor.deleteAllObjectsByType(isPlaces, false, false);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    refreshPage();
                                }
                            });
                        }
                    });
                }
            });
            return true;
        } else if (item.getItemId() == R.id.vr_menu_opt_organizer_show_all) {
            // Show-all and hide-all pass no follow-up runnable, so the list is not rebuilt
            // afterwards.
            doAsyncRunnable(new Runnable() {
                @Override
                public void run() {
                    VRObjectEditor.showOrHideAll(false, isPlaces, false, false);
                }
            }, null);
            return true;
        } else if (item.getItemId() == R.id.vr_menu_opt_organizer_hide_all) {
            doAsyncRunnable(new Runnable() {
                @Override
                public void run() {
                    VRObjectEditor.showOrHideAll(true, isPlaces, false, false);
                }
            }, null);
            return true;
        }
        return false;
    }
    /**
     * Runs a marker sync behind a progress dialog. On both success and error the dialog is
     * dismissed and the list is reloaded, so the list is refreshed whatever the outcome.
     */
    private void syncPOI() {
        final MaterialProgressDialog dialog = MaterialProgressDialog.show(this, null, null, true);
        // observeOn moves both callbacks to the main thread, where dismissing the dialog and
        // starting the AsyncTask in refreshList can run.
        SyncManager.syncModules(2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean b) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The Boolean result is not inspected; a success callback always just
                        // reloads.
                        refreshList();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        boolean isShowing = dialog != null;
                        if (isShowing & dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        refreshList();
                    }
                });
    }

    /**
     * Shows a confirmation with OK running okListener and Cancel only closing the dialog. The
     * message is null for the non-places delete.
     */
    private void promptOkCancel(String title, String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_button_ok, okListener);
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Handoff from the worker thread that builds an adapter to the code that installs it on the UI
     * thread. enabled decides whether the progress bar is hidden when no adapter was built.
     */
    private interface GetListAdapter {
        void preparedAdapter(ListAdapter adapter, boolean enabled);
    }

    public void thirdOptionClicked() {
    }

    /**
     * Opens the options popup anchored on the given view. Item visibility is set before showing,
     * and clicks go to mainContextMenuItemClicked.
     */
    public void moreOptionsClicked(View v) {
        PopupMenu popupMenu = new PopupMenu(VROrganizerActivity.this, v);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vr_menu_opt_organizer, popupMenu.getMenu());
        mainContextMenuPrepare(popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return mainContextMenuItemClicked(item);
            }
        });
    }

    /**
     * Second title-bar button: on the markers page it opens the map tab to create a place, and on
     * the buddies page it adds a buddy. Other modes do nothing.
     */
    public void secondOptionClicked() {
        if (mCurrentPage.mode == MODE_LIST_TYPE_MARKERS) {
            Intent intent = MainActivity.createIntent(this);
            MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
            MapTabFragment.IntentBuilder.createPoi(intent);
            startActivity(intent);
        } else if (mCurrentPage.mode == MODE_LIST_TYPE_BUDDIES) {
            doAddBuddy();
        }
    }

    /**
     * Reloads the list without pushing a page. It cancels a pending update and starts a
     * VRUpdateTask, which reuses the listener from the last configureListAdapter call.
     */
    private void refreshList() {
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        updateTask = new VRUpdateTask();
        updateTask.execute(new String[0]);
    }

    /**
     * A RESULT_OK return with REQUEST_ADD_BUDDY_TRACKER rebuilds the whole page in
     * onActivityResult, which reloads the buddies.
     */
    protected void doAddBuddy() {
        startActivityForResult(VRIntentBuilder.getAddBuddyIntent(this), REQUEST_ADD_BUDDY_TRACKER);
    }

    /**
     * Opens coordinate entry for the object and reloads the list once a point is emitted on the
     * main thread.
     */
    protected void editObjectPosition(VRBaseObject object) {
        CoordinateEntryFragment.newInstance().showAsDialog(this, object)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VRIntegerPoint>() {
                    @Override
                    public void call(VRIntegerPoint point) {
                        refreshList();
                    }
                });
    }

    /**
     * Opens the editor and tells it whether the object is the track now being recorded, found by
     * equals against the controller's record track. With no controller or no record track, the
     * flag stays false.
     */
    protected void editObjectDetails(VRBaseObject object) {
        VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance(this);
        boolean isRecordTrack = false;
        if (controller != null) {
            VRTrack recordTrack = controller.getRecordTrack();
            if (recordTrack != null) {
                // A RESULT_OK return refreshes the list through the REQUEST_TO_VIEW_BASE_OBJECT
                // branch of onActivityResult.
                isRecordTrack = recordTrack.equals(object);
            }
        }
        startActivityForResult(VRIntentBuilder.getEditIntent(this, object, isRecordTrack), REQUEST_TO_VIEW_BASE_OBJECT);
    }

    /**
     * Adapter over a plain Object array shared by all three modes. mListMode tells each row how to
     * display its item. The rows are VROrganizerListItemView instances bound through ViewHolder.
     */
    private class CategoryListAdapter extends BaseAdapter {
        private int mListMode = 0;
        private Object[] mData = null;

        public CategoryListAdapter(Context context, int listMode, Object[] data, ListView view) {
            mListMode = listMode;
            mData = data;
        }

        /**
         * Replaces the whole array, for example with the re-sorted markers from VRSortTask, and
         * redraws through the activity's adapter field.
         */
        public void changeData(Object[] data) {
            this.mData = data;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null array counts as empty, so the list shows its empty view.
            return (mData != null) ? mData.length : 0;
        }

        /**
         * An index outside the array gives null rather than throwing. The click and menu handlers
         * treat null as "nothing there".
         */
        @Override
        public Object getItem(int position) {
            Object obj = null;
            try {
                obj = ((mData != null) ? mData[position] : null);
            } catch (ArrayIndexOutOfBoundsException ale) {
            }
            return obj;
        }

        /**
         * The position doubles as the id, so ids are not stable when the data is re-sorted.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * An inflation failure is caught and null is returned for that row instead of the
         * exception propagating.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                return getMyView(position, convertView, parent);
            } catch (InflateException ie) {
                // ignore
            }
            return null;
        }

        /**
         * Binds one row. Only VROrganizerListItemView instances are recycled; anything else gets a
         * new row. New rows are wired once with the tap handler, context menu and right-image
         * listener. Every call rebinds the data, edge flags and padding.
         */
        private View getMyView(int position, View convertView, ViewGroup parent) {

            VROrganizerListItemView vi = null;
            ViewHolder holder = null;

            // A recycled row's tag is the ViewHolder set when it was created, so the holder comes
            // back with the view.
            if (convertView != null && convertView instanceof VROrganizerListItemView) {
                vi = (VROrganizerListItemView) convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            // One-time wiring for a new row. The holder is stored on both the row and its back
            // layout, because the tap handler reads the back layout's tag and onCreateContextMenu
            // reads the row's.
            if (vi == null) {
                holder = new ViewHolder();
                vi = new VROrganizerListItemView(VROrganizerActivity.this, mBitmapCacheList);
                vi.setHolder(holder);
                vi.back.setOnClickListener(mItemClickListener);
                registerForContextMenu(vi);
                // The right image opens the same context menu as a long press, with the image's
                // view passed as the opener.
                vi.rightListener = new Listener() {
                    @Override
                    public void onClickRightImage(View v) {
                        openContextMenu(v);
                    }
                };
                // The same holder object is tagged on both views, so updating its position below
                // keeps both lookups in step.
                vi.back.setTag(holder);
                vi.setTag(holder);
            }
            // Rewritten on every bind, because a recycled row can move to a different adapter
            // position.
            holder.position = position;
            vi.loadInfo(mListMode, mData[position], holder);
            // Tells the row whether it is the first and/or last one. Example: with one item, both
            // flags are true.
            vi.setPosition(position == 0, position == getCount() - 1);
            vi.setPadding(VROrganizerUtils.getPadding(vi.getContext()));
            return vi;
        }
    }

    /**
     * Per-row view references, plus the row's current adapter position. This class writes only
     * position; getMyView rebinds it each time so tap and menu handlers map a row view back to its
     * item.
     */
    public class ViewHolder {
        TextView mName;
        TextView mSubName;
        FrameLayout buddyCheckPanel;
        LinearLayout back;
        VRImageView imageCategory;
        LinearLayout updatedV;
        TextView updatedText;
        VRImageView mImgLeft;
        VRImageView mImgOverlay;
        VRImageView mImgRight;
        LinearLayout rightImageLayout;
        LinearLayout subInfo;
        TextView filterText;
        int position = 0;
    }

    /**
     * Static, so a request made while no organizer is in front is seen by whichever instance
     * resumes next. onResume clears it.
     */
    private static boolean sRefreshOnNextResume;

    /**
     * The organizer rebuilds its page the next time it comes to the front.
     */
    public static void refreshOnNextResume() {
        sRefreshOnNextResume = true;
    }

    /**
     * Managed-dialog ids for showDialog and onCreateDialog, and request codes for
     * onActivityResult. Each set must hold distinct values, since the handlers dispatch on
     * equality.
     */
    private static final int DIALOG_EXPORT_FILENAME = 3;
    private static final int DIALOG_EXPORT_OPTIONS_GROUP = 2;
    private static final int DIALOG_EXPORT_PROGRESS = 4;
    private static final int DIALOG_IMPORT_PROGRESS = 7;
    private static final int DIALOG_BUDDY_ERROR = 13;
    /**
     * viewObjectDetails passes the literal 0, which matches this constant.
     */
    private static final int REQUEST_TO_VIEW_BASE_OBJECT = 0;
    private static final int REQUEST_ADD_BUDDY_TRACKER = 7;

    private static final int EXPORT_BROWSE_FOLDERS_KITKAT = 4367;

    /**
     * Reacts to returning screens. A new buddy rebuilds the page, an edited or viewed object
     * reloads the list, and a picked export document starts the export. Non-OK results do nothing
     * beyond the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_BUDDY_TRACKER) {
            if (resultCode == RESULT_OK) {
                refreshPage();
            }
        } else if (requestCode == REQUEST_TO_VIEW_BASE_OBJECT) {
            if (resultCode == RESULT_OK) {
                refreshList();
            }
        } else if (requestCode == EXPORT_BROWSE_FOLDERS_KITKAT) {
            // The picker returns the chosen document's Uri. The export kind was already decided by
            // mExportGroup before the picker opened.
            if (resultCode == RESULT_OK && data.getData() != null) {
                VRLogger.logd("Android11", "VROrganizerActivity.onActivityResult - user selected uri " + data.getData().toString());
                Log.d("robin - export gpx ", "- user selected uri " + data.getData().toString());
                exportGpxIntoDownloads(data.getData());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first goes to the layout, which may consume it. Otherwise it steps one page back, or
     * finishes on the first page.
     */
    @Override
    public void onBackPressed() {
        // mLayout is null when onCreate finished early, so the layout is skipped then.
        if (mLayout != null && mLayout.consumeBackButtonClick()) {
            return;
        }
        goToPreviousPageOrFinish();
    }

    /**
     * Builds managed dialogs by id. Unknown ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_EXPORT_OPTIONS_GROUP) {
            return createExportOptionsDialog(id);
        } else if (id == DIALOG_EXPORT_FILENAME) {
            return createExportFilenameDialog(id);
        } else if (id == DIALOG_EXPORT_PROGRESS) {
            return createExportProgressDialog();
        } else if (id == DIALOG_IMPORT_PROGRESS) {
            return createImportProgressDialog();
        } else if (id == DIALOG_BUDDY_ERROR) {
            return buildBuddyErrorDialog(id);
        }
        return super.onCreateDialog(id);
    }

    /**
     * Offers exporting all or only visible objects, labelled for places on the markers page and
     * generically elsewhere. Either choice marks a group export and opens the destination step;
     * Cancel does nothing more.
     */
    private Dialog createExportOptionsDialog(final int thisDialogId) {
        // Index 0 exports everything, 1 exports visible objects only, and 2 is Cancel, which
        // matches no case so success stays false.
        final String[] items = new String[3];
        if (mCurrentPage.mode != MODE_LIST_TYPE_MARKERS) {
            items[0] = getString(R.string.importExport_export);
            items[1] = getString(R.string.importExport_exportVisible);
        } else {
            items[0] = getString(R.string.POI_topBar_export_POIs);
            items[1] = getString(R.string.POI_topBar_export_POIs_visible);
        }
        items[2] = getString(R.string.dialog_button_cancel);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.POI_options_exportGPX).setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean success = false;
                        // Example: which == 1 sets mExportVisibleOnly true, which doGroupExport
                        // passes on as visibleOnly.
                        switch (which) {
                            case 0: {
                                mExportVisibleOnly = false;
                                success = true;
                                break;
                            }
                            case 1: {
                                mExportVisibleOnly = true;
                                success = true;
                                break;
                            }
                        }
                        if (success) {
                            mExportGroup = true;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                showDialog(DIALOG_EXPORT_FILENAME);
                            } else {
                                showDownloadsFolder();
                            }
                        }
                        // The dialog is removed as well as dismissed, so the next showDialog
                        // rebuilds it and picks up the labels for the current page's mode.
                        dismissDialog(thisDialogId);
                        removeDialog(DIALOG_EXPORT_OPTIONS_GROUP);
                    }
                }).create();
        return dialog;
    }

    /**
     * Opens the system create-document screen for a .gpx file. The suggested name is the object's
     * name for single exports, otherwise today's date as digits. The result returns to
     * onActivityResult with EXPORT_BROWSE_FOLDERS_KITKAT.
     */
    public void showDownloadsFolder() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/gpx");
        if (mExportObject != null) {
            // Any non-null mExportObject supplies the name, including one left from an earlier
            // single export.
            intent.putExtra(Intent.EXTRA_TITLE, mExportObject.getName() + ".gpx");

        } else {
            // The name is the four-digit year followed by a two-digit month and day. Calendar
            // months count from 0, hence the +1, and "00" pads so that 3 becomes "03".
            Calendar cDate = Calendar.getInstance();
            cDate.setTimeInMillis(System.currentTimeMillis());
            // UK symbols make the padded numbers use ASCII digits whatever the device locale.
            final DecimalFormat twoPlaces = new DecimalFormat("00", new DecimalFormatSymbols(Locale.UK));
            int year = cDate.get(Calendar.YEAR);
            String month = twoPlaces.format(cDate.get(Calendar.MONTH) + 1);
            String day = twoPlaces.format(cDate.get(Calendar.DATE));
            String date = year + month + day + ".gpx";
            intent.putExtra(Intent.EXTRA_TITLE, date);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, "_display_name");
        }
        startActivityForResultMy(intent, EXPORT_BROWSE_FOLDERS_KITKAT);
    }

    /**
     * Called with the document the user picked. A group export includes single objects only on the
     * markers page, and never the recorded track. A single export writes mExportObject alone.
     */
    private void exportGpxIntoDownloads(Uri uri) {
        if (mExportGroup) {
            doGroupExport(null, uri, mCurrentPage.mode == MODE_LIST_TYPE_MARKERS, false,
                    mExportVisibleOnly);
        } else {
            doSingleExport(null, mExportObject, uri);
        }
    }

    /**
     * Pre-KitKat destination step: a text field pre-filled with a default GPX file name. OK runs
     * the group or single export with that name, and Cancel or back removes the dialog.
     */
    private Dialog createExportFilenameDialog(final int thisDialogId) {
        final EditText input = new EditText(this);
        // The default name comes from VRGPXConvertor, so both export paths use its naming.
        input.setText(VRGPXConvertor.createDefaultFileName());
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.POI_options_exportGPX_title)
                .setView(input).setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            // dialog may already be gone, ignore this
                        }
                        // OK removes the dialog after starting the export, so the next export gets
                        // a fresh default name.
                        if (mExportGroup) {

                            doGroupExport(input.getText().toString(), null,
                                    mCurrentPage.mode == MODE_LIST_TYPE_MARKERS, false,
                                    mExportVisibleOnly);
                        } else {
                            doSingleExport(input.getText().toString(), mExportObject, null);
                        }
                        removeDialog(DIALOG_EXPORT_FILENAME);
                    }
                }).setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(thisDialogId);
                        removeDialog(DIALOG_EXPORT_FILENAME);
                    }
                }).setCancelable(true).create();
        return dialog;
    }

    /**
     * Indeterminate and not cancelable, so it stays up until onExportFinished dismisses it on the
     * UI thread.
     */
    private Dialog createExportProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.POI_options_exportGPX_title));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Same setup as the export progress dialog, with the import label.
     */
    private Dialog createImportProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.importExport_GPXimport_button));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Shows mErrorText, or a generic unavailable message when it is null. Cancel also removes the
     * dialog, so a later showDialog rebuilds it with the current error text.
     */
    private Dialog buildBuddyErrorDialog(final int thisDialogId) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.BuddyBeacon_title)
                .setMessage((mErrorText != null) ? mErrorText : getString(R.string.BuddyBeacon_buddy_unavailable))
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismissDialog(thisDialogId);
                        removeDialog(DIALOG_BUDDY_ERROR);
                    }
                }).create();
        return dialog;
    }

    /**
     * Worker-thread group export. It gathers the matching objects into a set, optionally adds the
     * recording track, and writes GPX to the typed file name or the picked Uri. The outcome is
     * reported through onExportFinished on the UI thread.
     */
    private void doGroupExport(final String toFileName, final Uri toUri, final boolean includeSingleObjects,
            final boolean includeRecordedTrack, final boolean visibleOnly) {
        new Thread() {
            @Override
            public void run() {
                onExportStart();
                boolean ok = false;
                // A set, so an object gathered more than once is written only once.
                HashSet<VRBaseObject> set = new HashSet<VRBaseObject>();
                VRObjectEditor.getObjects(set, false, includeRecordedTrack, includeSingleObjects, visibleOnly);
                // The condition reduces to includeRecordedTrack alone; every caller here passes
                // false, so the recording track is not added on these paths.
                if (includeRecordedTrack || (includeSingleObjects && includeRecordedTrack)) {
                    VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
                    if (controller != null) {
                        VRTrack recordTrack = controller.getRecordTrack();
                        if (recordTrack != null) {
                            set.add(recordTrack);
                        }
                    }
                }
                File file = null;
                // A file name takes precedence over a Uri. With neither, ok stays false and the
                // failure toast is shown.
                if (toFileName != null) {
                    String filename = toFileName;
                    file = new File(filename);
                    ok = VRGPXConvertor.writeGPXFile(file, set, true);
                } else if (toUri != null) {
                    ok = VRGPXConvertor.writeGpxFile(getApplicationContext(), toUri, set, true);
                }
                // When the main GPX folder reports physical location 2, a successfully written
                // file is copied to temporary storage and that copy's path is reported. If the
                // copy fails, its null path leads onExportFinished to show the failure toast.
                if (ok && file != null && VRAppFolderManager.getMainGPX().getPhysicalLocation() == 2) {
                    onExportFinished(true, createTempGpxFile(file), null);
                } else {
                    onExportFinished(ok, toFileName, toUri);
                }
            }
        }.start();
    }

    /**
     * Worker-thread export of one object. The GPX is written only when a Uri is given. The result
     * is reported through onExportFinished with whatever file name and Uri were passed.
     */
    private void doSingleExport(final String toFileName, final VRBaseObject object, final Uri toUri) {
        new Thread() {
            @Override
            public void run() {
                onExportStart();
                boolean ok = false;
                // A set holding just the object, so the same writer used for group exports can be
                // called.
                HashSet<VRBaseObject> obj = new HashSet<VRBaseObject>(2, 1);
                obj.add(object);
                // Without a Uri nothing is written and ok stays false, so onExportFinished shows
                // the failure toast.
                if (toUri != null) {
                    ok = VRGPXConvertor.writeGpxFile(getApplicationContext(), toUri, obj, true);
                }
                if (ok) {
                    VRAppFolderManager.getMainGPX().getPhysicalLocation();
                }
                onExportFinished(ok, toFileName, toUri);
            }
        }.start();
    }

    /**
     * Called from export worker threads. showDialog has to run on the UI thread, hence
     * runOnUiThread.
     */
    private void onExportStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(DIALOG_EXPORT_PROGRESS);
            }
        });
    }

    /**
     * Ends an export on the UI thread. It dismisses the progress dialog, then shows the success
     * dialog or a failure toast. A finishing activity is skipped, so no dialog is touched during
     * teardown.
     */
    private void onExportFinished(final boolean success, final String toFileName, final Uri toUri) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the activity is closing, nothing is dismissed or shown.
                if (isFinishing()) {
                    return;
                }
                dismissDialog(DIALOG_EXPORT_PROGRESS);
                // Success also needs a destination. Example: ok true but a null temp path and no
                // Uri gives the failure toast.
                if (success && (toFileName != null || toUri != null)) {
                    VRGPXDialogs.onSuccessfullExport(VROrganizerActivity.this, toFileName, toUri);
                } else {
                    Toast.makeText(VROrganizerActivity.this, R.string.importExport_failSave, Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * Copies a written GPX file into the "tempGpx" temporary folder under the same name and
     * returns the copy's path. Any exception is printed and gives null, which onExportFinished
     * treats as failure.
     */
    private String createTempGpxFile(File gpxFile) {
        try {
            TempStorage tempFolder = new TempStorage("tempGpx");
            String name = gpxFile.getName();
            File tempFile = tempFolder.getInstance().newTempFilewithName(name);
            FileInputStream inStream = new FileInputStream(gpxFile);
            FileOutputStream outStream = new FileOutputStream(tempFile);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // The copy uses a channel transfer from offset 0 for the source's full size. Both
            // streams are closed only on the success path.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inStream.close();
            outStream.close();
            return tempFile.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * One entry in the page history. mode picks the list, routePoiId names the route for route
     * pages, and showAllSavedMaps switches the title.
     */
    private static class OrganizerPage {

        private int mode = MODE_NONE;
        /**
         * Taken from MapSettings when the page is built from an intent.
         */
        private short country;
        private int routePoiId = 0;
        private boolean showAllSavedMaps = false;

        public OrganizerPage() {
        }
    }

    /**
     * Retained across configuration changes by onRetainNonConfigurationInstance. The last entry is
     * the page on screen.
     */
    private static class State {
        private List<OrganizerPage> mPastPages = new ArrayList<OrganizerPage>();
    }

    /**
     * Reloads the current page's list in the background and hands the new adapter to listener,
     * which posts it to the UI thread. Afterwards, unless cancelled, the progress bar is hidden,
     * the subtitle is reset to the update sort and the list scrolls to the top.
     */
    private class VRUpdateTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            mLayout.getTitleBar().setProgressBarVisibility(true);
        }

        @Override
        protected void onProgressUpdate(Void... params) {

        }

        /**
         * Runs createListAdapter off the UI thread, as configureListAdapter does. For markers this
         * resets the sort to update-ascending, which the subtitle in onPostExecute reflects.
         */
        @Override
        protected String doInBackground(String... params) {
            VRBoolean vb = new VRBoolean(true);
            ListAdapter lAdapter = createListAdapter(vb);
            adapter = (BaseAdapter) lAdapter;
            listener.preparedAdapter(lAdapter, vb.getValue());
            return "";
        }

        /**
         * Skipped after cancel(true), so an update replaced by a newer refreshList does not touch
         * the title bar or the list.
         */
        @Override
        protected void onPostExecute(String string) {
            if (!isCancelled()) {
                mLayout.getTitleBar().setProgressBarVisibility(false);
                mLayout.getTitleBar().setSubTitle(getString(R.string.settings_sortUpdated));
                adapter.notifyDataSetChanged();
                if (mLayout.getListView().getCount() > 0)
                    mLayout.getListView().setSelection(0);
            }
        }
    }

    /**
     * Reloads the markers and sorts them by name, update time or distance from mPosition,
     * depending on the sort item. Each repeat click on an item flips the direction. Once done, and
     * unless cancelled, it swaps the sorted array into the current adapter and sets the subtitle.
     */
    private class VRSortTask extends AsyncTask<String, Void, String> {

        int mItemId;
        Object[] dataToChange;

        public VRSortTask(int id) {
            mItemId = id;
        }

        @Override
        protected void onPreExecute() {
            mLayout.getTitleBar().setProgressBarVisibility(true);
        }

        @Override
        protected void onProgressUpdate(Void... params) {

        }

        @Override
        protected String doInBackground(String... params) {
            // Other item ids skip loading and sorting, leaving dataToChange unset.
            if (mItemId == R.id.vr_menu_opt_poi_name || mItemId == R.id.vr_menu_opt_poi_update
                    || mItemId == R.id.vr_menu_opt_poi_nearby) {
                // Markers are fetched fresh rather than taken from the adapter, so newly added or
                // deleted markers show up in the sorted list.
                VRMarker[] markerVRObjects = VROrganizerUtils.getUserMarkers();
                if (markerVRObjects == null) {
                    markerVRObjects = new VRMarker[0];
                }
                // Sorting the Arrays.asList view reorders markerVRObjects in place. Example for
                // update: after a load the state is SORT_UPDATE_DOWN, so a click sorts descending
                // and sets SORT_UPDATE_UP, and the next click sorts ascending again. For name, any
                // state other than SORT_NAME_DOWN sorts descending first.
                if (mItemId == R.id.vr_menu_opt_poi_name) {
                    if (ROUTE_SORT_STATE == SORT_NAME_DOWN) {
                        List List = Arrays.asList(markerVRObjects);
                        Collections.sort(List, VRMarker.getNameComparatorAsc());
                        ROUTE_SORT_STATE = SORT_NAME_UP;
                    } else {
                        List List = Arrays.asList(markerVRObjects);
                        Collections.sort(List, VRMarker.getNameComparatorDesc());
                        ROUTE_SORT_STATE = SORT_NAME_DOWN;
                    }
                } else if (mItemId == R.id.vr_menu_opt_poi_update) {
                    if (ROUTE_SORT_STATE == SORT_UPDATE_DOWN) {
                        List List = Arrays.asList(markerVRObjects);
                        Collections.sort(List, VRMarker.getUpdateComparatorDesc());
                        ROUTE_SORT_STATE = SORT_UPDATE_UP;
                    } else {
                        List List = Arrays.asList(markerVRObjects);
                        Collections.sort(List, VRMarker.getUpdateComparatorAsc());
                        ROUTE_SORT_STATE = SORT_UPDATE_DOWN;
                    }
                } else if (mItemId == R.id.vr_menu_opt_poi_nearby) {
                    if (ROUTE_SORT_STATE == SORT_NEARBY_DOWN) {
                        List List = Arrays.asList(markerVRObjects);
                        Collections.sort(List, VRMarker.getNearByComparatorDesc(mPosition));
                        ROUTE_SORT_STATE = SORT_NEARBY_UP;
                    } else {
                        List List = Arrays.asList(markerVRObjects);
                        Collections.sort(List, VRMarker.getNearByComparatorAsc(mPosition));
                        ROUTE_SORT_STATE = SORT_NEARBY_DOWN;
                    }
                }
                // The sorted array is handed to onPostExecute through this field, so the adapter
                // is changed only on the UI thread.
                dataToChange = markerVRObjects;
            }
            return "";
        }

        /**
         * Runs on the UI thread. A cancelled sort leaves the list as it is, so only the latest
         * sort request is applied.
         */
        @Override
        protected void onPostExecute(String string) {
            if (!isCancelled()) {
                if (string != null) {
                    // The adapter field is assumed to be a CategoryListAdapter here. The subtitle
                    // names the sort that was just applied.
                    mLayout.getTitleBar().setProgressBarVisibility(false);
                    ((CategoryListAdapter) adapter).changeData(dataToChange);
                    if (mItemId == R.id.vr_menu_opt_poi_nearby) {
                        mLayout.getTitleBar().setSubTitle(getString(R.string.settings_sortNear));
                    } else if (mItemId == R.id.vr_menu_opt_poi_update) {
                        mLayout.getTitleBar().setSubTitle(getString(R.string.settings_sortUpdated));
                    } else if (mItemId == R.id.vr_menu_opt_poi_name) {
                        mLayout.getTitleBar().setSubTitle(getString(R.string.settings_sortName));
                    }
                }
            }
        }
    }
}
