/*
 * Shows the user's feed in a staggered grid, first from a JSON cache file and then from
 * FeedService, paging as the user scrolls. loadNextFeed handles every network load: a null start
 * item reloads from the top and replaces the cards, while a card id appends the following page.
 * Each outcome sets the adapter's load-more, error and connection-error flags. Pull-to-refresh,
 * login, retry, the first tab selection and a visible load-more footer all call it. While the tab
 * is selected, scrolling also feeds a debounced subject that logs which cards are on screen.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.FeedService;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.network.api.models.feed.UserFeedModel;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragmentAdapter;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.FeedErrorView;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards.FeedBaseView;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;
import com.normetia.viewranger.ui.utils.MemorySavingUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class ProfileFeedsFragment extends Fragment implements FeedErrorView.FeedRetryInterface, ProfileTabFragmentAdapter.ProfileFragmentsInterface {

    private View mView;
    private FeedAdapter adapter;
    /**
     * Only the scroll listener checks this flag, so refresh, login and retry can start a load
     * while one is already running.
     */
    private boolean loading = false;
    /**
     * Set once a load has started or a non-empty cache has been read. Until then, selecting the
     * tab starts the first load.
     */
    private boolean firstLoad;
    /**
     * Set when the server's total card count has been reached. It is cleared after the end-of-feed
     * toast or when a new load starts.
     */
    private boolean noMoreFeed;
    private StaggeredGridLayoutManager mLayoutManager;
    private SwipeRefreshLayout refreshLayout;
    private Gson gson;
    public static String CACHE_FILE = "cachedFeed.json";
    private File cache;
    private boolean firstAnalytics = true;
    private boolean isFragmentSelected;
    /**
     * Each tick restarts a 3-second debounce, and the visible-card logging runs only once the
     * ticks stop.
     */
    private PublishSubject<Void> analyticsSubject = PublishSubject.create();

    public static ProfileFeedsFragment newInstance() {
        ProfileFeedsFragment fragment = new ProfileFeedsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The adapter has to exist before the cache load and the scroll listener use it.
     * applyConfiguration runs after the layout manager is attached, so the initial column count is
     * applied.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_profile_feed, container, false);
        MemorySavingUtils.setHierarchyMemorySaving(mView, true);

        cache = new File(getContext().getExternalCacheDir(), CACHE_FILE);

        // The same Gson instance writes and reads the cache, so dates use this one format in both
        // directions.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        gson = gsonBuilder.create();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        final RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.recycler_view);

        int mLeftRightPadding = (int) getResources().getDimension(R.dimen.small_padding_half);
        recyclerView.setPadding(mLeftRightPadding, 0, mLeftRightPadding, 0);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new FeedAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);

        // Cached cards are shown on the main thread. A failed cache read is ignored, leaving the
        // list empty until a network load arrives.
        loadCachedData().subscribe(new Action1<ArrayList<FeedItemModel>>() {
            @Override
            public void call(ArrayList<FeedItemModel> feedItemModels) {
                adapter.setModels(feedItemModels);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
            }
        });

        applyConfiguration();

        analyticsSubject.debounce(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
            @Override
            public void call(Void v) {
                int[] positions = mLayoutManager.findFirstVisibleItemPositions(null);
                int[] positions2 = mLayoutManager.findLastVisibleItemPositions(null);

                if (positions.length > 0 && positions2.length > 0) {
                    // The loop runs from the last column's first visible position to its last
                    // visible one. Positions with no laid-out view return null and fail the
                    // instanceof check.
                    int index = positions[positions.length - 1];
                    int index2 = positions2[positions2.length - 1];

                    for (int i = index; i <= index2; i++) {
                        // positions are adapter positions, not child indices
                        View view = mLayoutManager.findViewByPosition(i);
                        if (view instanceof FeedBaseView) {
                            ((FeedBaseView) view).logShow(null);
                        }
                    }
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int[] positions = mLayoutManager.findLastVisibleItemPositions(null);
                if (positions.length == 0) {
                    return;
                }

                int lastVisibleItemPosition = positions[positions.length - 1];
                // NO_POSITION when the last column shows no row (nothing laid out, or a column left empty).
                if (lastVisibleItemPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                int viewType = adapter.getItemViewType(lastVisibleItemPosition);

                // The sentinel is visible with nothing left to fetch. Short feeds of 10 rows or
                // fewer get no toast; longer ones get it once, until a load ends the feed again.
                if (noMoreFeed && viewType == 6) {
                    if (adapter.getItemCount() > 10) {
                        noMoreFeed = false;
                        Toast.makeText(getContext(), getResources().getString(R.string.social_feed_no_more_items_error), Toast.LENGTH_SHORT).show();
                    }
                } else if (viewType == 1 && !loading) {
                    loadNextFeed(adapter.getLastModelId());
                }

                if (isFragmentSelected) {
                    analyticsSubject.onNext(null);
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_layout);
        refreshLayout.setColorSchemeResources(R.color.accentBlue, R.color.accentBlue, R.color.accentBlue);
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads from the top and replaces the cards instead of appending.
                loadNextFeed(null);
            }
        });


        ((BaseActivity) getActivity()).registerSubscription(UserIdentity.getInstance().getLoginObservable()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Every login emission reloads the feed from the top.
                        loadNextFeed(null);
                    }
                }));
        // A change of the banner flag redraws all rows so banner cards are rebound, either filled
        // or emptied. Errors on this stream are ignored.
        OAIntentHelper.INSTANCE.getOABannerFlagObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean metaDeals) {
                        adapter.notifyDataSetChanged();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });

        return mView;
    }


    @Override
    public void onResume() {
        super.onResume();
        applyConfiguration();
    }

    /**
     * Setting firstLoad here stops onFragmentSelected from starting the first load again.
     */
    private void loadNextFeed(final String startItem) {
        firstLoad = true;
        // When offline, no request is made. The connection-error footer is shown and the spinner
        // is stopped, and a refresh of more than 10 rows also shows a toast.
        if (!MiscUtils.isNetworkConnected()) {
            adapter.setHasConnectionError(true);
            refreshLayout.setRefreshing(false);

            if (adapter.getItemCount() > 10 && startItem == null) {
                if (getContext() == null) {
                    return;
                }
                Toast.makeText(getContext(), R.string.errorcontent_VRDataResponseErrorCode_NotConnected, Toast.LENGTH_LONG).show();
            }
            return;
        } else {
            adapter.setHasConnectionError(false);
        }

        // A count below 2 means there are neither cards nor a footer, so the spinner is cleared.
        if (adapter.getItemCount() < 2) {
            refreshLayout.setRefreshing(false);
        }

        // Before the request, the footer switches to load-more and the end-of-feed state is reset.
        adapter.setHasError(false);
        adapter.setCanLoadMore(true);
        noMoreFeed = false;
        loading = true;

        FeedService.getInstance().getFeed(startItem).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<UserFeedModel>() {
            @Override
            public void call(UserFeedModel feedModel) {

                loading = false;
                refreshLayout.setRefreshing(false);

                // An empty or null page ends paging and removes the footer. The toast appears only
                // while paging and only past 10 rows.
                if (feedModel == null || feedModel.getItems() == null || feedModel.getItems().isEmpty()) {
                    adapter.setCanLoadMore(false);
                    if (startItem != null) {
                        if (adapter.getItemCount() > 10) {
                            Toast.makeText(getContext(), getResources().getString(R.string.social_feed_no_more_items_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {

                    if (startItem == null) {
                        adapter.setModels(feedModel.getItems());
                    } else {
                        adapter.addModels(feedModel.getItems());
                    }

                    // The whole list, not just this page, overwrites the cache.
                    saveToCache(adapter.getModels());

                    // Example: with a total of 25 and 20 cards loaded, paging continues. After the
                    // next 5 arrive, 25 <= 25, so paging stops and noMoreFeed lets the scroll
                    // listener show the toast at the sentinel.
                    if (feedModel.getFeedMetadata().getTotalCards() <= adapter.getModels().size()) {
                        adapter.setCanLoadMore(false);
                        noMoreFeed = true;
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                loading = false;
                refreshLayout.setRefreshing(false);
                throwable.printStackTrace();
                // Replaces the footer with the error row; its retry action calls retry.
                adapter.setHasError(true);
            }
        });
    }

    /**
     * Resumes after the last card. With no cards the id is null, so this reloads from the top.
     */
    @Override
    public void retry() {
        loadNextFeed(adapter.getLastModelId());
    }

    /**
     * Reads the cache on the disk scheduler and delivers the result on the main thread. With
     * caching disabled, or on a read or parse failure, it completes without emitting. A non-empty
     * cache sets firstLoad, so the first tab selection skips the network load; a null result is
     * still emitted, and setModels ignores it.
     */
    private Observable<ArrayList<FeedItemModel>> loadCachedData() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<FeedItemModel>>() {
            @Override
            public void call(Subscriber<? super ArrayList<FeedItemModel>> subscriber) {
                if (DebugSettings.getInstance().isCacheDisabled()) {
                    subscriber.onCompleted();
                    return;
                }
                try {
                    String fileString = FileUtils.readFileToString(cache);
                    ArrayList<FeedItemModel> models = gson.fromJson(fileString, new TypeToken<List<FeedItemModel>>() {
                    }.getType());
                    if (models != null && models.size() > 0) {
                        firstLoad = true;
                    }
                    subscriber.onNext(models);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Overwrites the file with the given cards as JSON and skips a null list. Write failures are
     * only printed.
     */
    private void saveToCache(ArrayList<FeedItemModel> models) {
        if (models == null) return;
        try {
            String json = gson.toJson(models);
            FileUtils.write(cache, json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        applyConfiguration();

        // Applies the column count a second time, 100 ms later, through a Handler on the calling
        // thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applyConfiguration();
            }
        }, 100);
        super.onConfigurationChanged(newConfig);
    }

    private void applyConfiguration() {
        // The null checks cover calls made before onCreateView has created the adapter and the
        // layout manager.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (mLayoutManager != null) {
            mLayoutManager.setSpanCount(numberOfColumns());
            mLayoutManager.requestLayout();
        }


    }

    /**
     * Returns 2 only in landscape, when getLargestSizeDip exceeds 460, and when the app is not in
     * multi-window mode (checked on N and later); otherwise it returns 1. Example: landscape at
     * 640 outside multi-window gives 2.
     */
    private int numberOfColumns() {
        if (!MiscUtils.isInLandScape(getContext()) ||
                ScreenUtils.getLargestSizeDip() <= 460 ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getContext() instanceof Activity && getActivity().isInMultiWindowMode()) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onFragmentSelected(boolean isSelected) {
        // Gates the scroll-driven analytics ticks.
        isFragmentSelected = isSelected;

        // The first call fires one tick whatever the selection.
        if (firstAnalytics) {
            firstAnalytics = false;
            analyticsSubject.onNext(null);
        }

        if (isSelected) {
            MemorySavingUtils.setHierarchyMemorySaving(mView, false);
        } else {
            MemorySavingUtils.setHierarchyMemorySaving(mView, true);
        }

        // Starts the first load unless a load or a non-empty cache has already set firstLoad.
        if (!firstLoad) {
            loadNextFeed(null);
        }
    }
}
