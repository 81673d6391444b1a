/*
 * Builds a full-screen details view for one map object: a white vertical layout holding a title
 * bar, a tab strip over a swipeable pager, and a bottom bar of optional buttons. The constructor
 * builds the widget tree and title-bar buttons, then loadDataAndConfigure fills the tabs: a
 * details tab always, graph tabs for routes and tracks, and one tab per route waypoint. Each tab
 * and its pager page share one position through the inner adapter, which keeps the two in step
 * both ways. getTargetObject turns the current tab into the object that the overflow menu, share
 * button, upload and coordinate entry act on. Some actions restart the screen through
 * reloadActivity, and buddy polling runs in an AsyncTask that locks the screen orientation while
 * it works.
 */
package com.normetia.viewranger.android.overlay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRActivityResultClasses;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRViewPager;
import com.normetia.viewranger.android.appbase.VRScreensTitleBar;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.Shadows;
import com.normetia.viewranger.android.controls.VRBackSwipeDetectorMgr;
import com.normetia.viewranger.android.controls.VRLinearLayout;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.android.sharing.VRSharingActivity;
import com.normetia.viewranger.android.sharing.VRSharingArgs;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.map.VRHeightMapController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBaseObjectKeeper;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRObjectDetailUtils;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.dialog.BuildRouteFromTrackDialog;
import com.normetia.viewranger.ui.dialog.DeleteBaseObjectDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.misc.GpxImportExportDialogs;
import com.normetia.viewranger.ui.main.tabs.search.coordinates.CoordinateEntryFragment;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.SyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VRObjectDetailsMainView extends VRBackSwipeDetectorMgr implements VRBackSwipeDetectorMgr.VRBackSwipeListener {
    /**
     * Mutable bundle of what the screen shows; the outer class reads and writes its private fields
     * directly as well as through the accessors.
     */
    public static class Arguments {
        private VRBaseObjectKeeper mObject = null;
        private VRIntegerPoint mMapCenter = null;
        private boolean mShowEmptyWaypoints = false;
        /**
         * Route point index the screen should open on; the default -1 makes isWaypoint false, so
         * the whole object is shown with no waypoint tab preselected.
         */
        private int mWaypoint_index = -1;

        public boolean isWaypoint() { return mWaypoint_index >= 0; }
        public boolean getShowEmptyWaypoints() { return mShowEmptyWaypoints; }
        public void setShowEmptyWaypoints(boolean showEmptyWaypoints) { mShowEmptyWaypoints = showEmptyWaypoints; }

        public VRIntegerPoint getMapCenter() { return mMapCenter; }

        public void setObject(VRBaseObjectKeeper object){
            mObject = object;
        }
        public void setMapCenter(VRIntegerPoint mapCenter) {
            mMapCenter = mapCenter;
        }

        public VRBaseObjectKeeper getObjectKeeper() {
            return mObject;
        }
        /**
         * Dereferences the keeper without a check, so callers must first make sure mObject is set,
         * as loadDataAndConfigure and configureTabs do.
         */
        public VRBaseObject getObject(){
            return mObject.getObject();
        }
    }

    // define the TabHost widget, pager and tab names

    private final VRActivity mActivity;

    /**
     * Replaced by a fresh adapter every time configureTabs runs; its constructor reattaches the
     * tab host and pager listeners to the new instance.
     */
    private VRObjectDetailTabsAdapter mTabsAdapter;
    private boolean mNavigateToAfterServiceConnect = false;
    private boolean mNavigateAlongAfterServiceConnect = false;
    /**
     * Holds the last poll task started by updateBuddyNow so that cancelBuddyTask can cancel it; it
     * stays set after the task ends.
     */
    private VRPollForBuddyTask mBuddyTask = null;
    private final Arguments mMyArguments;

    /**
     * Kept as a field because its own click runnable needs the button's view to anchor the popup
     * menu.
     */
    private VRMenu.MenuItem mOverflowMenu = null;
    /**
     * Created on the thread that builds the view, and used by refreshObjectViews to post work from
     * its loader thread back to that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set to true on every call to onOptionsItemSelected, whatever item was chosen.
     */
    public boolean wasEdit = false;

    private VRScreensTitleBar mUI_title;
    private TabHost mUI_tabhost;
    private HorizontalScrollView mUI_horizScroll_tabs;
    private TabWidget mUI_tabsWidget;
    private View mUI_tabsDivider;
    private FrameLayout mUI_tabContent;
    private VRViewPager mUI_viewPager;

    private LinearLayout mUI_details_bar_buttons;
    private Button mUI_details_btn_action;
    private Button mUI_details_btn_back;

    /**
     * Builds the widgets in a fixed order: root layout, title bar, tab host, then the bottom
     * button bar. Only after all fields exist does it add the title buttons and call
     * loadDataAndConfigure, which reads every one of these widgets.
     */
    public VRObjectDetailsMainView(VRActivity activity, Arguments arguments) {
        super(activity);

        mActivity = activity;
        mMyArguments = arguments;

        // The view registers itself with its back-swipe base class as the listener for its own
        // swipe events.
        setBackSwipeListener(this);

        final VRLinearLayout mBack;

        {
            // Opaque white, with the alpha byte set to full.
            int backColor = 0xffffffff;
            mBack = new VRLinearLayout(getContext());
            mBack.setBackgroundColor(backColor);
            mBack.setOrientation(LinearLayout.VERTICAL);
            setView(mBack);
        }

        // title
        {
            mUI_title = new VRScreensTitleBar(getContext(), activity.getBitmapCache());
            mBack.addView(mUI_title, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        {
            mUI_tabhost = new TabHost(getContext());
            mBack.addView(mUI_tabhost, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Zero height with weight 1 makes the tab host take all vertical space left between
            // the title bar and the bottom button bar.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mUI_tabhost.getLayoutParams();
            lp.height = 0;
            lp.weight = 1.0f;

            // create pnl_v
            LinearLayout pnlV = new LinearLayout(getContext());
            pnlV.setOrientation(LinearLayout.VERTICAL);
            mUI_tabhost.addView(pnlV, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

            {
                // create HorizontalScrollView
                mUI_horizScroll_tabs = new HorizontalScrollView(getContext());
                // Fill-viewport stretches the tab widget across the full width when the tabs are
                // narrower than the screen; scroll bars are hidden so the strip scrolls without
                // visible bars.
                mUI_horizScroll_tabs.setFillViewport(true);
                mUI_horizScroll_tabs.setHorizontalScrollBarEnabled(false);
                mUI_horizScroll_tabs.setVerticalScrollBarEnabled(false);
                pnlV.addView(mUI_horizScroll_tabs, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            {
                // create TabWidget
                mUI_tabsWidget = new TabWidget(getContext());
                // TabHost.setup looks its parts up by the framework ids tabs and tabcontent, so
                // widgets built in code must carry exactly these ids.
                mUI_tabsWidget.setId(android.R.id.tabs);
                mUI_tabsWidget.setOrientation(LinearLayout.HORIZONTAL);
                mUI_horizScroll_tabs.addView(mUI_tabsWidget, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // A 3 dp shadow strip under the tabs; configureTabs hides it together with the strip
            // when there is only one tab.
            mUI_tabsDivider = Shadows.getShadowView(140, getContext());
            pnlV.addView(mUI_tabsDivider, ViewGroup.LayoutParams.FILL_PARENT, Draw.dp(3));

            {
                // create where content to be
                mUI_tabContent = new FrameLayout(getContext());
                // TabHost requires a content frame, but the real pages live in the pager below, so
                // this frame is collapsed to zero size and weight and only ever receives the empty
                // views from DummyTabFactory.
                mUI_tabContent.setId(android.R.id.tabcontent);
                pnlV.addView(mUI_tabContent);
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) mUI_tabContent.getLayoutParams();
                lp2.width = 0;
                lp2.height = 0;
                lp2.weight = 0;
            }

            // create pager
            mUI_viewPager = new VRViewPager(getContext());
            pnlV.addView(mUI_viewPager);
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) mUI_viewPager.getLayoutParams();
            lp2.width = LinearLayout.LayoutParams.FILL_PARENT;
            lp2.height = 0;
            lp2.weight = 1.0f;
        }

        // action buttons. Places at the bottom when available
        {
            // Both buttons start hidden; configureActionButton and configureBackButton show them
            // only when they apply, and each has weight 1 so they share the bar evenly.
            mUI_details_bar_buttons = new LinearLayout(getContext());
            mUI_details_bar_buttons.setOrientation(LinearLayout.HORIZONTAL);
            mUI_details_bar_buttons.setMinimumWidth(Draw.dp(100));
            mUI_details_bar_buttons.setGravity(Gravity.CENTER);

            mBack.addView(mUI_details_bar_buttons, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lpBB = (LinearLayout.LayoutParams) mUI_details_bar_buttons.getLayoutParams();
            lpBB.gravity = Gravity.CENTER_HORIZONTAL;

            mUI_details_btn_action = new Button(getContext());
            mUI_details_btn_action.setVisibility(View.GONE);
            mUI_details_bar_buttons.addView(mUI_details_btn_action, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) mUI_details_btn_action.getLayoutParams();
            lp1.weight = 1;

            mUI_details_btn_back = new Button(getContext());
            mUI_details_btn_back.setVisibility(View.GONE);
            mUI_details_btn_back.setText(getResources().getString(R.string.aa_back));
            mUI_details_bar_buttons.addView(mUI_details_btn_back, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) mUI_details_btn_back.getLayoutParams();
            lp2.weight = 1;
        }

        // Hands the pager to the back-swipe base class.
        setContainsPager(mUI_viewPager);

        List<VRMenu.MenuItem> btns = new ArrayList<VRMenu.MenuItem>();

        // No tabs exist yet at this point, so getTargetObject returns the whole object and the
        // share button is added only when that object is a track.
        if (getTargetObject() instanceof VRTrack) {
            VRMenu.MenuItem shareMenu = new VRMenu.MenuItem(
                    getResources().getString(R.string.share_object),
                    R.drawable.ic_menu_share_white,
                    new Runnable() {
                        @Override
                        public void run() {
                            VRSharingArgs args = new VRSharingArgs(2);
                            // The track id is read when the button is tapped, not when the button
                            // is built.
                            args.trackId = getTargetObject().getPOIID();
                            VRSharingActivity.startIntent(mActivity, args);
                        }
                    }
            );
            btns.add(shareMenu);
        }

        mOverflowMenu = new VRMenu.MenuItem(
                getResources().getString(R.string.aa_more),
                R.drawable.ic_menu_moreoverflow_white,
                new Runnable() {
                    @Override
                    public void run() {
                        // The popup is built fresh on each tap, from the same menu resource as
                        // onCreateOptionsMenu. onPrepareOptionsMenu then sets item visibility for
                        // the target of the current tab, and a chosen item goes to
                        // onOptionsItemSelected.
                        PopupMenu popupMenu = new PopupMenu(getContext(), mOverflowMenu.getView());

                        MenuInflater inflater = mActivity.getMenuInflater();
                        inflater.inflate(R.menu.vr_object_details_menu, popupMenu.getMenu());

                        onPrepareOptionsMenu(popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return onOptionsItemSelected(item);
                            }
                        });

                        popupMenu.show();
                    }
                }
        );
        btns.add(mOverflowMenu);

        mUI_title.setBackOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title's back arrow just finishes the hosting activity.
                mActivity.finish();
            }
        });

        mUI_title.setButtons(btns);

        // Must stay last: it fills tabs and buttons that the code above creates.
        loadDataAndConfigure();
    }

    /**
     * Binds the TabHost and the ViewPager by position: a tab change moves the pager, and a page
     * change selects the tab and scrolls the strip. mTabs holds one argument object per tab in the
     * same order as the host's tabs, and pages are built from these arguments on demand.
     */
    private class VRObjectDetailTabsAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
        class TabInfo {
            private final Object tabArgs;

            TabInfo(Object _tabArgs) {
                tabArgs = _tabArgs;
            }
        }

        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        public VRObjectDetailTabsAdapter() {
            mUI_tabhost.setOnTabChangedListener(this);
            mUI_viewPager.setAdapter(this);
            mUI_viewPager.setOnPageChangeListener(this);
        }

        /**
         * The tab gets an empty dummy content view because its visible page comes from the pager.
         * The TabInfo is appended in the same order as the host tab, keeping the two lists
         * index-aligned, and the pager is told to rebuild after each addition.
         */
        public void addTab(TabHost.TabSpec tabSpec, Object tabArgs) {
            tabSpec.setContent(new DummyTabFactory(getContext()));

            TabInfo info = new TabInfo(tabArgs);
            mTabs.add(info);
            mUI_tabhost.addTab(tabSpec);
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        /**
         * Older View-based overload kept next to the ViewGroup one; both rely on the page object
         * being the page view itself, as isViewFromObject checks by identity.
         */
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onTabChanged(String tabId) {
            // The pager is moved only while the activity is not finishing; any exception from
            // moving it is ignored.
            int position = mUI_tabhost.getCurrentTab();
            try {
                if (!mActivity.isFinishing()) {
                    mUI_viewPager.setCurrentItem(position);
                }
            } catch (Exception e) {
            }
        }

        /*
         * --- ViewPager.OnPageChangeListener Implementation ---
         */

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Called after a swipe: selects the matching tab, then scrolls the strip so that tab is on
         * screen.
         */
        public void onPageSelected(int position) {
            mUI_tabhost.setCurrentTab(position);
            scrollToTabPosition(position);
        }

        public void onPageScrollStateChanged(int state) {
        }

        public int getItemPosition(Object object) {
            // Makes the pager recreate all its pages whenever the data set changes
            return POSITION_NONE;
        }

        /**
         * Scrolls the tab buttons to make the given position most visible.
         */
        public void scrollToTabPosition(int position) {
            // Scroll the tab into view
            View tab = mUI_tabsWidget.getChildTabViewAt(position);
            // Example: a tab spanning 300 to 420 px with scroll at 0 and a 360 px wide strip ends
            // past 360, so the strip scrolls until the tab's left edge sits one fading-edge length
            // from the strip's left edge. A tab already fully in view causes no scroll.
            int tabLeft = tab.getLeft();
            int tabRight = tab.getRight();

            if (tabLeft < mUI_horizScroll_tabs.getScrollX()
                    || tabRight > (mUI_horizScroll_tabs.getScrollX() + mUI_horizScroll_tabs.getWidth())) {
                mUI_horizScroll_tabs.smoothScrollTo(tabLeft - mUI_horizScroll_tabs.getHorizontalFadingEdgeLength(), 0);
            }
        }

        /**
         * Supplies zero-size placeholder views for the collapsed tabcontent frame.
         */
        class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        /**
         * Picks the page class from the type of the stored arguments: graph arguments give a graph
         * view, info arguments give an info view, and anything else gives an empty View. A new
         * view is built on every call, so pages rebuilt after notifyDataSetChanged show current
         * data.
         */
        private View getViewForPosition(int position) {
            TabInfo ti = mTabs.get(position);
            View v;

            if( ti.tabArgs instanceof VRObjectDetailsGraphView.Arguments ){
                v = new VRObjectDetailsGraphView(mActivity, (VRObjectDetailsGraphView.Arguments) ti.tabArgs);
            }
            else if( ti.tabArgs instanceof VRObjectDetailsInfoView.Arguments ){
                v = new VRObjectDetailsInfoView(mActivity, (VRObjectDetailsInfoView.Arguments) ti.tabArgs);
            }
            else {
                v = new View(getContext());
            }

            return v;
        }

        /**
         * Older overload: the page is added only when the container is a ViewPager, but it is
         * returned either way.
         */
        public Object instantiateItem(View container, int position) {
            View v = getViewForPosition(position);

            if( container instanceof ViewPager) {
                ((ViewPager) container).addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            return v;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = getViewForPosition(position);

            container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return v;
        }
    }

    /**
     * Configures nothing when no object keeper was given, leaving the screen empty. The order is
     * title, tabs, action and back buttons, then a synchronous refresh, since refreshObjectViews()
     * without reload runs its job at once.
     */
    private void loadDataAndConfigure() {
        if (mMyArguments.mObject != null) {
            configureTitle();
            configureTabs();
            configureActionButton(mMyArguments.getObject());
            configureBackButton(mMyArguments.getObject());

            refreshObjectViews();
        }
    }

    /**
     * Finishes the activity when there is no object to show.
     */
    private void configureTabs() {
        if (mMyArguments.mObject == null || mMyArguments.getObject() == null) {
            mActivity.finish();
            return;
        }

        try {
            // On the first call the host has not been set up, so clearAllTabs throws
            // NullPointerException and setup() runs instead; setup finds the tabs and tabcontent
            // ids assigned in the constructor. Later calls just empty the existing tabs and pages.
            mUI_tabhost.clearAllTabs();
            mUI_viewPager.removeAllViews();
        }
        catch (NullPointerException e) {
            mUI_tabhost.setup();
        }

        // The new adapter registers itself as the pager's adapter and listener, replacing any
        // earlier one.
        mTabsAdapter = new VRObjectDetailTabsAdapter();

        // The details tab is always added first, so it is at position 0.
        mTabsAdapter.addTab(mUI_tabhost.newTabSpec("details").setIndicator(createTabIndicatorView(getContext(), getResources().getString(R.string.vr_details))),
                new VRObjectDetailsInfoView.Arguments(mMyArguments.mObject, mMyArguments.mMapCenter));

        // route
        if (mMyArguments.getObject().getTypeValue() == 8) {

            // The route graph tab is added only when height data covers the rectangle of the
            // route's bounds for the map document's country.
            VRHeightMapController heightMapController = VRHeightMapController.getHeightMapController();
            if (heightMapController.isHeightDataAvailable(VRMapDocument.getDocument().getCountry(), new com.normetia.util.VRRectangle(mMyArguments.getObject().getBounds().getTopLeft(), mMyArguments.getObject().getBounds().getBottomRight()))) {
				mTabsAdapter.addTab(mUI_tabhost.newTabSpec("routegraph").setIndicator(createTabIndicatorView(getContext(), getResources().getString(R.string.vr_route))),
						new VRObjectDetailsGraphView.Arguments(mMyArguments.mObject, 6));
			}
		}

        // track
        if (mMyArguments.getObject().getTypeValue() == 9) {
            // Tracks get speed and height tabs, a heart-rate tab when the track holds heart-rate
            // data, and a final combined tab.
            mTabsAdapter.addTab(mUI_tabhost.newTabSpec("speed").setIndicator(createTabIndicatorView(getContext(), getResources().getString(R.string.vr_speed))),
                    new VRObjectDetailsGraphView.Arguments(mMyArguments.mObject, 1));

            mTabsAdapter.addTab(mUI_tabhost.newTabSpec("height").setIndicator(createTabIndicatorView(getContext(), getResources().getString(R.string.vr_height))),
                    new VRObjectDetailsGraphView.Arguments(mMyArguments.mObject, 7));

            VRTrack track = (VRTrack) mMyArguments.getObject();
            // Point data is loaded before containsHRData is asked, so the check runs against the
            // track's points.
            track.loadPointDataIfNecessary();
            if (track.containsHRData()) {
                mTabsAdapter.addTab(mUI_tabhost.newTabSpec("hr").setIndicator(createTabIndicatorView(getContext(), getResources().getString(R.string.vr_hr))),
                        new VRObjectDetailsGraphView.Arguments(mMyArguments.mObject, 8));
            }

            mTabsAdapter.addTab(mUI_tabhost.newTabSpec("all").setIndicator(createTabIndicatorView(getContext(), getResources().getString(R.string.vr_all))),
                    new VRObjectDetailsGraphView.Arguments(mMyArguments.mObject, 5));
        }

        if (mMyArguments.getObject().getTypeValue() == 8) {

            // Waypoints are fetched with the blocking call on the current thread. Each waypoint
            // with a description gets its own tab, or every waypoint does when empty waypoints are
            // shown, and each is wrapped in its own new keeper.
            VRRoute route = (VRRoute) mMyArguments.getObject();
            Vector<VRUserMarkerPoint> waypoints = route.getRouteArrayBlocking();

            for (int i = 0; i < waypoints.size(); i++) {
                VRUserMarkerPoint currentPoint = waypoints.elementAt(i);
                if (!currentPoint.isDescriptionEmpty() || mMyArguments.getShowEmptyWaypoints()) {
                    // The tag uses the route point index i, not the tab position, so skipped
                    // waypoints leave gaps. Example: with waypoint 1 empty, tags waypoint0,
                    // waypoint2 and waypoint3 are added, and getTargetObject still maps waypoint2
                    // to route point 2.
                    mTabsAdapter.addTab(mUI_tabhost.newTabSpec("waypoint" + Integer.toString(i)).setIndicator(createTabIndicatorView(getContext(), currentPoint.getName())),
                            new VRObjectDetailsInfoView.Arguments(new VRBaseObjectKeeper(currentPoint), mMyArguments.getMapCenter()));
                }
            }

            // Set the current waypoint tab if this is a waypoint and it has a description
            if (mMyArguments.isWaypoint() && (!waypoints.elementAt(mMyArguments.mWaypoint_index).isDescriptionEmpty() || mMyArguments.mShowEmptyWaypoints)) {
                mUI_tabhost.setCurrentTabByTag("waypoint" + Integer.toString(mMyArguments.mWaypoint_index));
                // The strip scroll is posted to run later on the UI thread, after the tab views
                // have had a chance to lay out and report their edges.
                mUI_tabhost.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTabsAdapter != null && mUI_tabhost != null) {
                            mTabsAdapter.scrollToTabPosition(mUI_tabhost.getCurrentTab());
                        }
                    }
                });
            }
        }

        // With only the details tab the strip and its shadow are hidden, leaving the pager
        // directly under the title.
        if (mTabsAdapter.getCount() <= 1) {
            mUI_horizScroll_tabs.setVisibility(View.GONE);
            mUI_tabsDivider.setVisibility(View.GONE);
        }
    }


    /**
     * Inflates the tab_heading layout with no parent and puts the text into its tab_title view.
     */
    private static View createTabIndicatorView(final Context context, final String text){
        View view = LayoutInflater.from(context).inflate(R.layout.tab_heading, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_title);
        tv.setText(text);
        return view;
    }

    /**
     * The title comes from VRObjectDetailUtils for the whole object, even when a waypoint tab is
     * selected.
     */
    private void configureTitle(){
        if( mMyArguments.mObject != null ) {
            String name = VRObjectDetailUtils.getDetailsTitleForObject(mMyArguments.getObject());
            mUI_title.setTitle(name);
        }
    }

    void refreshObjectViews(){
        this.refreshObjectViews(false);
    }

    /**
     * The job updates the title and tells the adapter to rebuild; because getItemPosition returns
     * POSITION_NONE, every page is recreated from its arguments. With reloadObject set, a new
     * thread loads a fresh copy by POI id and type and swaps it into the shared keeper when found.
     * It then posts the job through mHandler, so the views are rebuilt even when the load finds
     * nothing.
     */
    void refreshObjectViews(boolean reloadObject){
        final Runnable job = new Runnable() {
            @Override
            public void run() {
                configureTitle();

                if (mUI_viewPager != null && mUI_viewPager.getAdapter() != null) {
                    mUI_viewPager.getAdapter().notifyDataSetChanged();
                }
            }
        };

        final VRBaseObject obj = mMyArguments.getObject();
        if (reloadObject && obj != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    VRObjectPersistenceController ctrl = VRObjectPersistenceController.getObjectPersistenceController();
                    VRBaseObject res = ctrl.loadObject(obj.getPOIID(),obj.getTypeValue());
                    if( res instanceof VRTrack ){
                        ((VRTrack)res).getDuration();
                    }
                    if( res != null ) {
                        // The details and graph tabs were given this same keeper, so their rebuilt
                        // pages read the reloaded object. Waypoint tabs hold their own keepers and
                        // keep the old points.
                        mMyArguments.getObjectKeeper().setObject(res);
                    }
                    mHandler.post(job);
                }
            });
            thread.start();
        }
        else {
            job.run();
        }
    }

    /**
     * Restarts the screen: opens a fresh details intent for the same object and map center with
     * the given empty-waypoint flag, then finishes this activity. Any exception from
     * checkIfRecordTrack is ignored here.
     */
    private void reloadActivity(boolean showEmptyWaypoints) {

        boolean isRecordTrack = false;

        try {
            isRecordTrack = checkIfRecordTrack(mMyArguments.getObject());
        } catch (Exception e) {
        }

        Intent intent = VRObjectDetailsActivity.getDetailsIntent(mActivity.getApplicationContext(), mMyArguments.getObject(), mMyArguments.mMapCenter, showEmptyWaypoints);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    /**
     * Only route search items show the download button. On tap it first installs a result handler,
     * then starts the download with request code 3142, the same code the handler checks.
     */
    private void configureActionButton(VRBaseObject selected){
        Button bButton = mUI_details_btn_action;
        // route search item
        if (selected != null && (selected.getTypeValue() == 10)) {
            bButton.setVisibility(View.VISIBLE);
            bButton.setText(R.string.vr_download);
            bButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.setResultHandler(new VRActivityResultClasses.VRActivityResultHandler() {
                        @Override
                        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                            boolean handled = false;
                            if (requestCode == 3142) {
                                // On success, and only if the item now has a route, this screen
                                // closes and reopens on the downloaded route. Every result for
                                // code 3142 is reported as handled, whatever the result code.
                                if (resultCode == Activity.RESULT_OK && mMyArguments.mObject != null && mMyArguments.getObject().getRoute() != null) {
                                    // Reopen the details for the downloaded route
                                    mActivity.finish();
                                    Intent details = VRObjectDetailsActivity.getDetailsIntent(mActivity, mMyArguments.getObject().getRoute(), mMyArguments.mMapCenter, false);
                                    mActivity.startActivity(details);
                                }
                                handled = true;
                            }
                            return handled;
                        }
                    });
                    mActivity.startActivityForResult(VRIntentBuilder.getRouteDownloadIntent(getContext(), ((VRRouteSearchItem) mMyArguments.getObject()).getId()), 3142);
                }
            });
        }
        else {
            bButton.setVisibility(View.GONE);
        }
    }

    /**
     * The back button is shown only when the application enables its very-small-screen features;
     * there it duplicates the title bar's back arrow.
     */
    private void configureBackButton(VRBaseObject selected){

        Button bButton = mUI_details_btn_back;

        boolean verySmallScreen = ((VRApplication) getContext().getApplicationContext()).useVerySmallScreenFeatures();

        if (verySmallScreen) {
            bButton.setVisibility(View.VISIBLE);
            bButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.finish();
                }
            });
        } else {
            bButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every menu action, the share button, upload and coordinate entry use this method, so on a
     * waypoint tab they act on that route point rather than on the whole route.
     */
    private VRBaseObject getTargetObject() {
        VRBaseObject targetObject = mMyArguments.getObject();

        try {
            if (VRObjectEditor.isRouteWithWaypoints(mMyArguments.getObject()) && mUI_tabhost.getCurrentTabTag().startsWith("waypoint")) {
                if (mMyArguments.getObject() instanceof VRRoute) {
                    // The route point index is read from the tab tag, so the tag waypoint2 maps to
                    // route point 2. Any exception
                    // here, such as a null tab tag before tabs exist or an index out of range,
                    // leaves the whole object as the target.
                    int index = Integer.parseInt(mUI_tabhost.getCurrentTabTag().substring("waypoint".length()));
                    targetObject = ((VRRoute) mMyArguments.getObject()).getRoutePoint(index);
                }
            }
        }
        catch (Exception e) {}

        return targetObject;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the drawables of this view tree before the normal detach runs.
        MiscUtils.nullViewDrawablesRecursive(this);
        super.onDetachedFromWindow();
    }

    //Menu Handling
    /**
     * Adds the object's menu items; onPrepareOptionsMenu then shows those that apply.
     */
    public void onCreateOptionsMenu(Menu menu) {
        mActivity.getMenuInflater().inflate(R.menu.vr_object_details_menu, menu);
    }

    /**
     * Returns false for a null menu. When there is no object or target, the menu is cleared and
     * true is still returned. Otherwise each item found in the menu is shown or hidden from the
     * target of the current tab, and items missing from the inflated menu are skipped by the null
     * checks.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean refreshUI = false;

        if (menu == null) {
            return refreshUI;
        }

        VRBaseObject targetObject = getTargetObject();

        if (mMyArguments.mObject == null || targetObject == null) {
            menu.clear();
        } else {

            // Taken from the whole object rather than the target, so the empty-waypoint toggles
            // still show on a waypoint tab of a route.
            final boolean isRoute = mMyArguments.getObject().getTypeValue() == 8;

            // Download
            MenuItem download = menu.findItem(R.id.item_routesearch_download);
            if (download != null) {
                download.setVisible(targetObject.getTypeValue() == 10);
            }

            // Context menu items
            MenuItem editMenu = menu.findItem(R.id.item_editbaseobject_menu);
            if (editMenu != null) {
                // Editing is offered only when the target is not a route search item and
                // VRObjectEditor allows it; the submenu and the edit item follow the same rule.
                if (targetObject.getTypeValue() != 10) {
                    if (VRObjectEditor.canEdit(targetObject)) {
                        editMenu.setVisible(true);
                    } else {
                        editMenu.setVisible(false);
                    }
                } else {
                    editMenu.setVisible(false);
                }
            }

            MenuItem edit = menu.findItem(R.id.item_editbaseobject_edit);
            if (edit != null) {
                if (targetObject.getTypeValue() != 10) {
                    if (VRObjectEditor.canEdit(targetObject)) {
                        edit.setVisible(true);
                    } else {
                        edit.setVisible(false);
                    }
                } else {
                    edit.setVisible(false);
                }
            }

            MenuItem hide = menu.findItem(R.id.item_editbaseobject_hide);
            if (hide != null) {
                hide.setVisible(VRObjectEditor.canHide(targetObject));
            }

            MenuItem show = menu.findItem(R.id.item_editbaseobject_show);
            if (show != null) {
                show.setVisible(VRObjectEditor.canShow(targetObject));
            }

            MenuItem navigateTo = menu.findItem(R.id.item_editbaseobject_navigateto);
            if (navigateTo != null) {
                navigateTo.setVisible(VRObjectEditor.canNavigateTo(targetObject));
            }

            MenuItem navigateAlong = menu.findItem(R.id.item_editbaseobject_navigateAlong);
            if (navigateAlong != null) {
                navigateAlong.setVisible(VRObjectEditor.canNavigateAlong(targetObject));
            }

            MenuItem showWaypoints = menu.findItem(R.id.item_editbaseobject_showEmptyWaypoints);
            if (showWaypoints != null) {
                // Only one of the show and hide empty-waypoint items is visible for a route,
                // chosen by the current flag; neither is visible for other objects.
                showWaypoints.setVisible(isRoute && !mMyArguments.mShowEmptyWaypoints);
            }

            MenuItem hideWaypoints = menu.findItem(R.id.item_editbaseobject_hideEmptyWaypoints);
            if (hideWaypoints != null) {
                hideWaypoints.setVisible(isRoute && mMyArguments.mShowEmptyWaypoints);
            }

            MenuItem delete = menu.findItem(R.id.item_editbaseobject_delete);
            if (delete != null) {
                delete.setVisible(VRObjectEditor.canDelete(targetObject));
            }

            MenuItem locateNow = menu.findItem(R.id.item_editbaseobject_pollForBuddyNow);
            if (locateNow != null) {
                // Shown only for type 11 targets, which onOptionsItemSelected later casts to
                // VRBuddy.
                locateNow.setVisible(targetObject.getTypeValue() == 11);
            }

            MenuItem movePoint = menu.findItem(R.id.item_editbaseobject_move);
            if (movePoint != null) {
                movePoint.setVisible(VRObjectEditor.canMoveWithCursor(targetObject));
            }

            MenuItem manualLoc = menu.findItem(R.id.item_editbaseobject_setCoordinates);
            if (manualLoc != null) {
                manualLoc.setVisible(VRObjectEditor.canSetPosition(targetObject));
            }

            MenuItem reverseRoute = menu.findItem(R.id.item_editbaseobject_reverseRoute);
            if (reverseRoute != null) {
                reverseRoute.setVisible(VRObjectEditor.canReverseRoute(targetObject));
            }

            MenuItem routeFromTrack = menu.findItem(R.id.item_editbaseobject_routeFromTrack);
            if (routeFromTrack != null) {
                routeFromTrack.setVisible(VRObjectEditor.canCreateRouteFromTrack(targetObject));
            }

            MenuItem removeSpikes = menu.findItem(R.id.item_editbaseobject_removeVelocitySpikes);
            if (removeSpikes != null) {
                removeSpikes.setVisible(VRObjectEditor.canRemoveVelocitySpikes(targetObject));
            }

            MenuItem export = menu.findItem(R.id.item_editbaseobject_exportGpx);
            if (export != null) {
                export.setVisible(VRObjectEditor.canExportObject(targetObject, false));
            }

            MenuItem upload = menu.findItem(R.id.item_editbaseobject_upload);
            if (upload != null) {
                upload.setVisible(VRObjectEditor.canUpload(targetObject));
            }

            MenuItem reupload = menu.findItem(R.id.item_editbaseobject_reupload);
            if (reupload != null) {
                reupload.setVisible(VRObjectEditor.canReUpload(targetObject));
            }

            MenuItem redownload = menu.findItem(R.id.item_editbaseobject_redownload);
            if (redownload != null) {
                redownload.setVisible(VRObjectEditor.canReDownload(targetObject));
            }

            MenuItem trackShowAll = menu.findItem(R.id.item_routesearch_menu_show_all);
            if (trackShowAll != null) {
                // Show-all and hide-all are offered only when the target is a track.
                trackShowAll.setVisible(targetObject instanceof VRTrack);
            }

            MenuItem trackHideAll = menu.findItem(R.id.item_routesearch_menu_hide_all);
            if (trackHideAll != null) {
                trackHideAll.setVisible(targetObject instanceof VRTrack);
            }

            refreshUI = true;
        }

        return refreshUI;
    }

    /**
     * Dispatches on the item id, using a target resolved once at the start. Returns true for the
     * handled branches; the upload, reupload, redownload, show-all and hide-all branches leave the
     * result false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        wasEdit = true;

        final VRBaseObject targetObject = getTargetObject();

        if (item.getItemId() == R.id.item_routesearch_download) {
            // The download item checks the whole object's type and casts it to VRRouteSearchItem
            // for the route id.
            if (mMyArguments.getObject().getTypeValue() == 10) {
                mActivity.startActivityForResult(VRIntentBuilder.getRouteDownloadIntent(getContext(), ((VRRouteSearchItem) mMyArguments.getObject()).getId()), 3142);
                handled = true;
            }
        } else if (item.getItemId() == R.id.item_editbaseobject_edit) {
            if (VRObjectEditor.canEdit(targetObject)) {
                // The edit intent is told whether this track is the one being recorded.
                boolean isRecordTrack = checkIfRecordTrack(targetObject);
                mActivity.startActivityForResult(VRIntentBuilder.getEditIntent(mActivity, targetObject, isRecordTrack), 3144);
            }
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_show) {
            if (VRObjectEditor.canShow(targetObject)) {
                // Show and hide update the flag, save the object and rebuild the pages, with no
                // restart.
                targetObject.setHidden(false);
                VRObjectPersistenceController.getObjectPersistenceController().saveObject(targetObject);
                refreshObjectViews();
            }
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_hide) {
            if (VRObjectEditor.canHide(targetObject)) {
                targetObject.setHidden(true);
                VRObjectPersistenceController.getObjectPersistenceController().saveObject(targetObject);
                refreshObjectViews();
            }
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_hideEmptyWaypoints) {
            // Toggling empty waypoints restarts the screen so configureTabs builds the tab list
            // again with the new flag.
            mMyArguments.mShowEmptyWaypoints = false;
            reloadActivity(mMyArguments.mShowEmptyWaypoints);
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_showEmptyWaypoints) {
            mMyArguments.mShowEmptyWaypoints = true;
            reloadActivity(mMyArguments.mShowEmptyWaypoints);
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_delete) {
            // The runnable handed to the delete dialog finishes this screen.
            DeleteBaseObjectDialog.show(getContext(), targetObject, new Runnable() {
                @Override
                public void run() {
                    mActivity.finish();
                }
            });
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_viewOnMap) {
            // Opens the main activity on its map tab with the target selected, and keeps this
            // screen open.
            Intent i = MainActivity.createIntent(getContext());
            MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Map);
            MainMap.IntentBuilder.select(i, targetObject);
            mActivity.startActivity(i);
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_navigateAlong) {
            // The location service is started if it is not running. The navigation itself runs on
            // the map screen, which is opened either way.
            if (!VRLocationDrivenService.isRunning()) {
                VRLocationDrivenService.startIfNot();
            }
            mActivity.navigateAlongRoute(VRObjectEditor.getRoute(targetObject));
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_navigateto) {
            // Opens the main activity on its map tab with navigation to the target requested.
            Intent i = MainActivity.createIntent(getContext());
            MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Map);
            MainMap.IntentBuilder.navigateTo(i, targetObject);
            mActivity.startActivity(i);
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_pollForBuddyNow) {
            // The cast relies on onPrepareOptionsMenu showing this item only for type 11 targets.
            final VRBuddy buddy = (VRBuddy) targetObject;

            updateBuddyNow(buddy);

            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_move) {
            // Hands the target to the activity's map view in mode 5, then closes this screen.
            mActivity.viewObjectOnMap(targetObject, 5);
            mActivity.finish();
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_setCoordinates) {
            showManualLocation();
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_reverseRoute) {
            // The toast appears only when reversal reports success, but the screen restarts either
            // way.
            if (VRObjectEditor.reverseRoute(targetObject)) {
                Toast.makeText(mActivity, R.string.vr_done, Toast.LENGTH_SHORT).show();
            }

            reloadActivity(mMyArguments.mShowEmptyWaypoints);

            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_routeFromTrack) {
            BuildRouteFromTrackDialog.show(mActivity, targetObject);
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_removeVelocitySpikes) {
            // The success toast is shown whatever removeVelocitySpikes does.
            VRObjectEditor.removeVelocitySpikes(targetObject);
            Toast.makeText(mActivity, R.string.vr_done, Toast.LENGTH_SHORT).show();
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_exportGpx) {
            GpxImportExportDialogs d = new GpxImportExportDialogs(mActivity);
            d.showExportFilenameDialog(targetObject);
            handled = true;
        } else if (item.getItemId() == R.id.item_editbaseobject_upload ||
                item.getItemId() == R.id.item_editbaseobject_reupload) {

            // getTargetObject is called again when the runnable runs, so the upload uses the tab
            // that is current at that moment.
            FeatureNeedsLoginDialog.showOrRun(mActivity, 0, new Runnable() {
                @Override
                public void run() {
                    SyncUtils.upload(mActivity, getTargetObject());
                }
            });
        } else if (item.getItemId() == R.id.item_editbaseobject_redownload) {
            SyncUtils.downloadAgain(mActivity, targetObject);
        } else if (item.getItemId() == R.id.item_routesearch_menu_show_all) {
            // Both runnables call showOrHideAll with the same flags except the first, and run
            // behind a progress dialog that shows the wait prompt.
            MaterialProgressDialog.runAndShow(mActivity, new Runnable(){
                public void run() {
                    VRObjectEditor.showOrHideAll(false, false, false, true);
                }
            }, null, mActivity.getString(R.string.aa_wait_prompt));
        } else if (item.getItemId() == R.id.item_routesearch_menu_hide_all) {
            MaterialProgressDialog.runAndShow(mActivity, new Runnable(){
                public void run() {
                    VRObjectEditor.showOrHideAll(true, false, false, true);
                }
            }, null, mActivity.getString(R.string.aa_wait_prompt));
        } else {
            // This means didn't handle
            handled = false;
        }

        return handled;
    }

    /**
     * A new task is made on each request, since an AsyncTask can be executed only once; the field
     * keeps the newest one for cancelBuddyTask.
     */
    private void updateBuddyNow(VRBuddy buddy) {
        mBuddyTask = new VRPollForBuddyTask();
        mBuddyTask.execute(buddy);
    }

    /**
     * Cancels with interruption; the task's onCancelled then runs its cleanup.
     */
    void cancelBuddyTask() {
        if (mBuddyTask != null) {
            mBuddyTask.cancel(true);
        }
    }

    /**
     * Opens a coordinate entry dialog seeded with the target's centre and handles the chosen point
     * on the main thread. Only a user marker point that may be repositioned is changed, and it is
     * moved by the offset between the entered point and its current centre rather than placed
     * directly.
     */
    private void showManualLocation() {
        final VRBaseObject trgt = getTargetObject();

        if (trgt != null) {

            CoordinateEntryFragment.newInstance()
                    .showAsDialog(mActivity, trgt.getCenterPoint())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<VRIntegerPoint>() {
                        @Override
                        public void call(VRIntegerPoint newEN) {
                            VRIntegerPoint current = trgt.getCenterPoint();

                            // user marker point
                            if (trgt.getTypeValue() == 7) {
                                VRUserMarkerPoint mp = (VRUserMarkerPoint) trgt;
                                if (VRObjectEditor.canSetPosition(mp)) {
                                    VRObjectEditor.moveObjectBy(mp, VRIntegerPoint.subtract(newEN, current), true);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * True only for a track, and only while the location service has a record track, when the
     * track flags itself as recording or is that exact track instance. Any exception while
     * fetching the running service's record track leaves the result false.
     */
    private boolean checkIfRecordTrack(VRBaseObject obj) {
        boolean isRecording = false;
        if (obj != null && (obj instanceof VRTrack)) {

            VRTrack recordingTrack = null;
            try {
                recordingTrack = VRLocationDrivenService.getRunning().getRecordTrack();
            } catch (Exception e) {
            }
            if (recordingTrack != null) {
                if (((VRTrack) obj).isRecordingTrackFlag() || obj == recordingTrack) {
                    isRecording = true;
                } else {
                    isRecording = false;
                }
            }
        }
        return isRecording;
    }

    /**
     * Locks the orientation and shows a cancelable progress dialog, then polls the beacon manager
     * off the UI thread. Afterwards it restores the orientation and either shows an error toast or
     * opens the map on the object.
     */
    private class VRPollForBuddyTask extends AsyncTask<VRBuddy, Integer, String> {
        private ProgressDialog pDialog = null;
        private int oldScreenOrientation = -1;

        protected void onPreExecute() {
            // The previous requested orientation is saved so onPostExecute can restore it once the
            // poll ends.
            oldScreenOrientation = mActivity.getRequestedOrientation();
            // Locks to the current orientation: portrait stays portrait, square turns the sensor
            // off, and any other value is treated as landscape.
            int orientation = getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case Configuration.ORIENTATION_SQUARE:
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    break;

                default:
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }

            try {
                // Indeterminate and cancelable; cancelling the dialog cancels the task with
                // interruption. Any exception while showing it is ignored and leaves pDialog null.
                pDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.vr_buddy), mActivity.getString(R.string.vr_polling), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                VRPollForBuddyTask.this.cancel(true);
                            }
                        });
            } catch (Exception e) {
            }
        }

        protected String doInBackground(VRBuddy... buddy) {
            // Only the first buddy passed to execute is polled. The returned string is treated as
            // an error message, and null means success.
            return ((VRApplication) mActivity.getApplicationContext()).getBeaconManager().updateBuddyNow(buddy[0]);
        }

        @Override
        protected void onCancelled() {
            // Sends cancellation through onPostExecute with no error string, so the dialog is
            // dismissed and the orientation restored on this path too.
            onPostExecute(null);
        }

        protected void onPostExecute(String error) {
            if (pDialog != null) {
                try {
                    pDialog.dismiss();
                    pDialog = null;
                } catch (Exception e) {
                }
            }

            mActivity.setRequestedOrientation(oldScreenOrientation);

            // Example: an error string is shown as is; a cancelled poll with no error shows the
            // cancel message; a null result from an uncancelled task counts as success.
            if (error != null || isCancelled()) {
                String s = error;
                if (s == null && isCancelled()) {
                    s = mActivity.getString(R.string.vr_error_polling_cancel);
                }
                Toast.makeText(mActivity, s, Toast.LENGTH_LONG).show();
            } else {
                if (mMyArguments.mObject != null) {
                    // Show the object on the map
                    mActivity.startActivity(VRIntentBuilder.getMapIntent(mActivity, VRObjectEditor.makeVisibleAndGetMapMoveToBounds(mMyArguments.getObject()), true, false, false, false, false));
                    mActivity.finish(); // Bring the map to the fore
                }
            }
        }
    }
}
