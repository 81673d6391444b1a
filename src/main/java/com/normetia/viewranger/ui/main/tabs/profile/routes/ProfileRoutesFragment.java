/*
 * Shows a user's routes as a two-column grid, choosing a ProfileRoutesLocalAdapter for the local
 * user or a ProfileRoutesRemoteAdapter for another user, based on the arguments set by
 * newInstance. For the local user, update() queries the routes database in the chosen sort order,
 * toggles the has-routes, no-routes, loading and not-logged-in panels, can re-sort by distance
 * from the map cursor, and scrolls to a route whose download has just finished. For a remote user
 * the adapter loads its own data and a data observer toggles the panels instead. Login changes and
 * routes-list changes call update() again for the local user; onCreateView must run first, since
 * update() returns early while mView is null.
 */
package com.normetia.viewranger.ui.main.tabs.profile.routes;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.tasks.RouteDownloadTaskQueue;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragmentAdapter;
import com.normetia.viewranger.ui.main.views.BannerItemView;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;
import com.normetia.viewranger.ui.utils.MemorySavingUtils;
import com.normetia.viewranger.ui.utils.RecyclerViewSpacesDecoration;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.ObservableRecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ProfileRoutesFragment extends Fragment implements ProfileTabFragmentAdapter.ProfileFragmentsInterface {
    // The GridLayoutManager and adapter
    private GridLayoutManager mLayoutManager;
    /**
     * Holds either a ProfileRoutesLocalAdapter or a ProfileRoutesRemoteAdapter; the casts
     * throughout the class pick the type from mUserIsLocal.
     */
    private RecyclerView.Adapter mAdapter;
    private ObservableRecyclerView mRecyclerView;
    private View mView;

    private String mUserId;
    /**
     * Defaults to true and is overwritten from the "userIsLocal" argument in onCreateView.
     */
    private boolean mUserIsLocal = true;

    /**
     * Parallel to mSortItemSql: the label at index i names the ordering at index i, so the
     * dialog's selected index maps straight into mSortItemSql.
     */
    private int[] mSortItemNames = {
            R.string.MA_Sort_AZ,
            R.string.MA_Sort_ZA,
            R.string.MA_Sort_Newest,
            R.string.MA_Sort_Oldest,
            R.string.MA_Sort_Nearest,
    };
    /**
     * The first four entries are ORDER BY clauses for the routes query; "_nearest" is never sent
     * as is and is swapped for "POI_ID" in update().
     */
    private String[] mSortItemSql = {
            "NAME COLLATE NOCASE ASC",
            "NAME COLLATE NOCASE DESC",
            "LAST_MODIFIED_TIME DESC",
            "LAST_MODIFIED_TIME ASC",
            "_nearest", // this is a special value, which is used to indicate sort by nearest
    };
    private String mSortOrder = mSortItemSql[2]; // sort by "Newest" initially

    /**
     * Server id of a route whose download has finished; update() scrolls to the matching row once
     * and then clears it, and an empty string means nothing is waiting.
     */
    private String scrollTo = "";

    /**
     * Values go into the arguments Bundle so they survive the fragment being recreated;
     * onCreateView reads them back.
     */
    public static ProfileRoutesFragment newInstance(String userId, boolean userIsLocal) {
        ProfileRoutesFragment fragment = new ProfileRoutesFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putBoolean("userIsLocal", userIsLocal);
        fragment.setArguments(args);
        return fragment;
    }

    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_profile_routes, container, false);
        // Starts in memory-saving mode; onFragmentSelected turns this off when the tab is
        // selected.
        MemorySavingUtils.setHierarchyMemorySaving(mView, true);

        mUserId = getArguments().getString("userId");
        mUserIsLocal = getArguments().getBoolean("userIsLocal", true);

        if (mUserIsLocal) {
            mAdapter = new ProfileRoutesLocalAdapter(getActivity());
        } else {
            mAdapter = new ProfileRoutesRemoteAdapter(getActivity(), mUserId);

            // On each full data-set change this observer reads the remote adapter's route count
            // and loading flag to choose which panel to show.
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    // With zero routes the loading flag picks the panel: a count of 0 with
                    // isLoading() true shows state_loading, and a count of 0 with isLoading()
                    // false shows state_no_routes. The discover button stays hidden for another
                    // user's empty list.
                    if (((ProfileRoutesRemoteAdapter) mAdapter).getRouteCount() == 0) {
                        mView.findViewById(R.id.state_has_routes).setVisibility(View.GONE);
                        if (((ProfileRoutesRemoteAdapter) mAdapter).isLoading() == true) {
                            mView.findViewById(R.id.state_no_routes).setVisibility(View.GONE);
                            mView.findViewById(R.id.state_loading).setVisibility(View.VISIBLE);
                        } else {
                            mView.findViewById(R.id.state_no_routes).setVisibility(View.VISIBLE);
                            mView.findViewById(R.id.state_loading).setVisibility(View.GONE);
                        }
                        mView.findViewById(R.id.button_discover_routes).setVisibility(View.GONE);
                        TextView noRoutesStatusText = mView.findViewById(R.id.no_routes_text);
                        noRoutesStatusText.setText(R.string.MA_noresultsMessage_VRMAModelDataTypeRoute_VRMAUserSourceTypeUser);
                    } else {
                        mView.findViewById(R.id.state_has_routes).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.state_no_routes).setVisibility(View.GONE);
                        mView.findViewById(R.id.state_loading).setVisibility(View.GONE);
                    }

                    super.onChanged();
                }
            });
        }

        mRecyclerView = mView.findViewById(R.id.recycler_view);

        mLayoutManager = new GridLayoutManager(getActivity(), 2);

        int verticalSpacing = (int) getResources().getDimension(R.dimen.small_padding);
        int horizontalSpacing = (int) getResources().getDimension(R.dimen.small_padding);
        // Tablets get large_padding at the outer edges, while the gaps between items stay
        // small_padding on every device.
        int edgeSpcing = (int) getResources().getDimension(ScreenUtils.isTablet() ? R.dimen.large_padding : R.dimen.small_padding);
        int extraSpanSpacing = 0;
        RecyclerViewSpacesDecoration itemDecoration = new RecyclerViewSpacesDecoration(getActivity(), verticalSpacing, horizontalSpacing, edgeSpcing, extraSpanSpacing);
        // The same decoration instance supplies the span size lookup and is added as item
        // decoration below, so both spacing and the number of the two columns each item spans come
        // from one object.
        mLayoutManager.setSpanSizeLookup(itemDecoration.getSpaceSizeLookup());

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(itemDecoration);

        mView.findViewById(R.id.button_discover_routes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MainActivity.createIntent(getActivity());
                MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Inspiration);
                startActivity(intent);
            }
        });

        mView.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AccountActivity.createIntent(getActivity(), AccountActivity.Page.AccountLogin);
                getActivity().startActivity(intent);
            }
        });

        mView.findViewById(R.id.button_outdooractive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OAIntentHelper.INSTANCE.openOutdooractivePlayStore(requireContext());
            }
        });

        // Each emission of the login observable refreshes the local list, because update() shows a
        // different empty panel to logged-in and logged-out users.
        if (mUserIsLocal) {
            Subscription sub = UserIdentity.getInstance().getLoginObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            update();
                        }
                    });
            ((BaseActivity) getActivity()).registerSubscription(sub);
        }

        BannerItemView bannerView = mView.findViewById(R.id.oabanner);
        bannerView.setUserBannerModel(Analytics.Screen.MyAdventureRoutes, Analytics.SourceAction.Routes, null);

        return mView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The null checks cover a configuration change that arrives before onCreateView; rebinding
        // and a new layout pass let items pick up the new configuration's sizes.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        if (mLayoutManager != null) {
            mLayoutManager.requestLayout();
        }
    }

    /**
     * Only the nearest ordering depends on the map cursor, which can move without any database
     * change, so only that ordering is refreshed here; the other orders are refreshed through the
     * routes-list observable.
     */
    public void updateIfNecessary() {
        if (mSortOrder.equals("_nearest")) {
            update();
        }
    }

    public void update() {
        // update() is public and also runs from the login observable, so it does nothing until
        // onCreateView has set mView.
        if (mView == null)
            return;

        if (mUserIsLocal) {
            // "_nearest" is not SQL, so the query orders by POI_ID and the distance sort happens
            // in memory further down.
            String sortOrder = mSortOrder.equals("_nearest") ? "POI_ID" : mSortOrder;
            RoutesPersistenceController.searchRoutes(sortOrder)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<RoutesPersistenceController.RouteDatabaseSearchResult>>() {
                        @Override
                        public void call(List<RoutesPersistenceController.RouteDatabaseSearchResult> list) {
                            boolean containsPendingRoutes = false;
                            // Any queued RouteDownloadTaskQueue counts as a pending route, which
                            // keeps the grid visible even when the query returns nothing. Each
                            // such task also gets a progress subscription that stores its route id
                            // in scrollTo once it reports finished.
                            List<Task> taskList = TaskRunner.getInstance().getTasks();
                            for (final Task task : taskList) {
                                if (task instanceof RouteDownloadTaskQueue) {
                                    containsPendingRoutes = true;
                                    task.getProgressObservable().observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<TaskProgress>() {
                                        @Override
                                        public void call(TaskProgress taskProgress) {
                                            if (taskProgress.finished) {
                                                scrollTo = ((RouteDownloadTaskQueue) task).route.getId();
                                            }
                                        }
                                    });
                                }
                            }
                            // The empty state is used only when the list is null or empty and no
                            // download is queued; logged-in users then see the no-routes panel and
                            // everyone else sees the login prompt.
                            if ((list == null || list.size() <= 0) && !containsPendingRoutes) {
                                mView.findViewById(R.id.state_has_routes).setVisibility(View.GONE);

                                if (UserIdentity.getInstance().isUserLoggedIn()) {
                                    mView.findViewById(R.id.state_no_routes).setVisibility(View.VISIBLE);
                                    mView.findViewById(R.id.state_loading).setVisibility(View.GONE);
                                    mView.findViewById(R.id.state_not_logged_in).setVisibility(View.GONE);
                                } else {
                                    mView.findViewById(R.id.state_no_routes).setVisibility(View.GONE);
                                    mView.findViewById(R.id.state_loading).setVisibility(View.GONE);
                                    mView.findViewById(R.id.state_not_logged_in).setVisibility(View.VISIBLE);
                                }

                            } else {
                                mView.findViewById(R.id.state_has_routes).setVisibility(View.VISIBLE);
                                mView.findViewById(R.id.state_no_routes).setVisibility(View.GONE);
                                mView.findViewById(R.id.state_loading).setVisibility(View.GONE);
                                mView.findViewById(R.id.state_not_logged_in).setVisibility(View.GONE);

                                // Sort the list by nearest if required
                                if (mSortOrder.equals("_nearest")) {
                                    final VRMapView mapView = VRMapView.getVRMapView();
                                    if (mapView != null) {
                                        // The map cursor is in eastings and northings of the
                                        // coordinate system for the current map country;
                                        // converting it gives the latitude/longitude centre that
                                        // each route is measured from. With no map view the list
                                        // keeps its POI_ID order.
                                        final VRDoublePoint centerPos = VRCoordConvertor.getConvertor().convertENtoLatLong(
                                                mapView.getCursorPoint().x,
                                                mapView.getCursorPoint().y,
                                                VRCoordConvertor.getConvertor().getCoordSystem(MapSettings.getInstance().getCountry()));


                                        Collections.sort(list, new Comparator<RoutesPersistenceController.RouteDatabaseSearchResult>() {
                                            @Override
                                            public int compare(RoutesPersistenceController.RouteDatabaseSearchResult lhs, RoutesPersistenceController.RouteDatabaseSearchResult rhs) {
                                                double da = dist(lhs);
                                                double db = dist(rhs);
                                                // Distances are compared directly, so 120.4 m
                                                // against 120.9 m returns -1 and equal distances
                                                // return 0.
                                                return (da < db) ? -1 : (da > db) ? 1 : 0;
                                            }

                                            // Gives the distance in metres between the cursor and
                                            // the route's stored posLatLon, with both converted
                                            // from degrees to radians; it is recomputed on every
                                            // comparison rather than cached.
                                            private double dist(RoutesPersistenceController.RouteDatabaseSearchResult a) {
                                                VRCoordConvertor.getConvertor();
                                                double dist = CoordConvertor.distanceBetweenLatLonRadianPointsInMetres(
                                                        VRMath.degreesToRadians(centerPos.x),
                                                        VRMath.degreesToRadians(centerPos.y),
                                                        VRMath.degreesToRadians(a.posLatLon.x),
                                                        VRMath.degreesToRadians(a.posLatLon.y));
                                                return dist;
                                            }
                                        });
                                    }
                                }
                                ((ProfileRoutesLocalAdapter) mAdapter).setRouteSearchResults(list);
                                // Checks scrollTo against each result's serverId; on a match
                                // scrollTo is cleared so the jump happens only once, and with no
                                // match it is kept for a later update.
                                if (scrollTo.length() > 0) {
                                    int i;
                                    boolean hasScrolled = false;
                                    for (i = 0; i < list.size(); ++i) {
                                        String value = list.get(i).serverId;
                                        if (value != null && value.equals(scrollTo)) {
                                            scrollTo = "";
                                            hasScrolled = true;
                                            break;
                                        }
                                    }
                                    if (hasScrolled) {
                                        // The target is one past the list index, so a match at
                                        // index 3 scrolls to adapter position 4.
                                        mRecyclerView.scrollToPosition(i + 1);
                                    }
                                }
                            }
                        }
                    });
        } else {
            // For a remote user the grid panel is shown at once and the adapter fetches its data;
            // the observer added in onCreateView then swaps in the loading or empty panel.
            mView.findViewById(R.id.state_has_routes).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.state_no_routes).setVisibility(View.GONE);
            mView.findViewById(R.id.state_loading).setVisibility(View.GONE);
            mView.findViewById(R.id.state_not_logged_in).setVisibility(View.GONE);

            ((ProfileRoutesRemoteAdapter) mAdapter).update();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The first load runs here, after onCreateView has set mView and the adapter.
        update();

        if (mUserIsLocal) {
            // Passes 1000L to the routes-list-changed observable and casts each event to Object so
            // that a single Action1<Object> handles it; every event reloads the list.
            Subscription sub = VRObjectPersistenceController.getObjectPersistenceController().getRoutesListChangedObservable(1000L)
                    .cast(Object.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            update();
                        }
                    });
            ((BaseActivity) getActivity()).registerSubscription(sub);
        }
    }

    public boolean isShowingLocalData() {
        if (mUserIsLocal) {
            return true;
        }
        return false;
    }

    public void onSortButtonClicked() {
        // Build a dialog showing the sort selection
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(R.string.MA_Sort_Title);

        String[] items = new String[mSortItemNames.length];
        for (int i = 0; i < mSortItemNames.length; i++) {
            items[i] = getString(mSortItemNames[i]);
        }

        builder.items(items);
        builder.negativeText(R.string.dialog_button_close);

        int currentIndex = -1;
        // Finds the row to preselect by matching the current ORDER BY string; since mSortOrder is
        // only ever assigned from mSortItemSql, one entry matches, and otherwise the index would
        // stay -1.
        for (int i = 0; i < mSortItemSql.length; ++i) {
            if (mSortItemSql[i].equals(mSortOrder)) {
                currentIndex = i;
            }
        }
        builder.itemsCallbackSingleChoice(currentIndex, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                String newSortValue = mSortItemSql[which];
                // Choosing the current order again does nothing; any other choice clears the
                // results and scrolls to the top before update() reloads in the new order. The
                // cast means this path needs the local adapter.
                if (newSortValue != null && newSortValue.equals(mSortOrder) == false) {
                    // we've selected a new sort order
                    mSortOrder = newSortValue;
                    mRecyclerView.scrollToPosition(0);
                    ((ProfileRoutesLocalAdapter) mAdapter).setRouteSearchResults(null); // update() will repopulate this
                    update();
                }
                return true;
            }
        });

        builder.show();
    }

    public void onFilterButtonClicked() {
        // nothing to do here
    }

    /**
     * Flips the reduced flag on whichever adapter is in use, from true to false and back on each
     * press.
     */
    public void onReduceButtonClicked() {
        if (mUserIsLocal) {
            ((ProfileRoutesLocalAdapter) mAdapter).setReduced(!((ProfileRoutesLocalAdapter) mAdapter).getReduced());
        } else {
            ((ProfileRoutesRemoteAdapter) mAdapter).setReduced(!((ProfileRoutesRemoteAdapter) mAdapter).getReduced());
        }
    }

    public boolean isReduced() {
        // Before onCreateView there is no adapter, so the reduced state reads as false.
        if (mAdapter == null) {
            return false;
        }

        if (mUserIsLocal) {
            return ((ProfileRoutesLocalAdapter) mAdapter).getReduced();
        } else {
            return ((ProfileRoutesRemoteAdapter) mAdapter).getReduced();
        }
    }

    /*
     * * * Menu options
     * * * * * * * * * * * * * * * * * *
     */

    public void showNewestRoute() {
        if (mRecyclerView != null)
            mRecyclerView.scrollToPosition(0);

        // ensure that we are sorting in descending order on date
        mSortOrder = mSortItemSql[2];
        // Unlike a choice from the sort dialog, the current results are not cleared first, so the
        // old rows stay until the new query returns.
        update();
    }

    public void scrollToTop() {
        if (mRecyclerView != null)
            mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onFragmentSelected(boolean selected) {
        // Memory saving is off only while this tab is selected and is switched back on when the
        // tab is deselected.
        if(selected) {
            MemorySavingUtils.setHierarchyMemorySaving(mView,false);
        }else{
            MemorySavingUtils.setHierarchyMemorySaving(mView,true);
        }
    }
}
