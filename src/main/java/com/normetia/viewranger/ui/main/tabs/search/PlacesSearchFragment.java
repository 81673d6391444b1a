/*
 * Searches places through VRPOISearchController on an AsyncTask and lists the matches by name;
 * tapping one opens the map tab zoomed to that place's bounds. Before each search, a dialog may
 * offer a gazetteer download for the current map country. That decision uses
 * hasGazetteerForCountry, which checkGazetteer fills from a per-country KeyValueCache entry or,
 * when nothing is cached and WiFi is on, from an online check whose answer is then cached. The
 * results live in mResult, and the inner adapter reads mResult together with the inherited
 * isSearching and hasSearched flags to choose between result rows, a hint row and a no-results
 * row.
 */
package com.normetia.viewranger.ui.main.tabs.search;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.content.VRPOISearchController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.dialog.DownloadGazetteerDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.misc.GenericHolder;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.KeyValueCache;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.Vector;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PlacesSearchFragment extends BaseRecyclerSearchFragment {

    private PlacesListAdapter mAdapter;
    private PlacesSearchTask mSearchTask;
    /**
     * Markers from the latest completed search; the adapter reads this list directly, and click
     * handlers read it again at tap time.
     */
    private ArrayList<VRMarker> mResult = new ArrayList<>();
    private boolean hasGazetteerForCountry;

    public static PlacesSearchFragment newInstance() {
        PlacesSearchFragment f = new PlacesSearchFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (mAdapter == null) {
            mAdapter = new PlacesListAdapter();
            mRecyclerView.setAdapter(mAdapter);
        }
        return mView;
    }

    public void search(String search) {
        isSearching = true;
        mProgress.removeRequest();
        // Gazetteer files are looked up again before hasGazetteerForCountry is asked about this
        // country.
        short country = MapSettings.getInstance().getCountry();
        VRPOISearchController.findGazetteerFilesAndReadCountry();
        // All five conditions must hold: no local gazetteer, prompting still enabled, online map
        // layer 0, WiFi connected, and the flag set by checkGazetteer. The dialog does not stop
        // the search below.
        if (
                !VRPOISearchController.hasGazetteerForCountry(country) &&
                        UserSettings.getInstance().shouldPromptForGazetteerDownload() &&
                        MapSettings.getInstance().getOnlineMapLayer() == 0 &&
                        MiscUtils.isWiFiConnected(getActivity()) &&
                        hasGazetteerForCountry
                ) {

            new DownloadGazetteerDialog(getActivity(), country).askForDownload();
        }

        startSearch(search);
    }

    private void startSearch(String search) {
        // AsyncTask skips onPostExecute for a cancelled task, so an older search cannot overwrite
        // newer results.
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }

        mSearchTask = new PlacesSearchTask();
        mSearchTask.execute(search);
    }

    public String getHint(Context context) {
        return context.getString(R.string.SearchTab_Search_Places);
    }

    public void checkGazetteer() {
        // Once prompting is switched off, including by an online check that finds no gazetteer, no
        // cache or network lookup happens.
        if (!UserSettings.getInstance().shouldPromptForGazetteerDownload()) {
            return;
        }
        final short country = MapSettings.getInstance().getCountry();
        // One cache entry per country; for example, country 7 uses the key "places_gazetteer_7".
        final String key = "places_gazetteer_" + String.valueOf(country);
        final KeyValueCache cache = KeyValueCache.getInstance();
        cache.getString(key, 0L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String str) {
                        // Null means nothing is cached. The online check also needs an attached
                        // activity and WiFi; otherwise the flag keeps its previous value.
                        if (str == null) {
                            if (getActivity() != null && MiscUtils.isWiFiConnected(getActivity())) {
                                checkOnlineGazetteer(cache, key, country);
                            }
                        } else {
                            // Boolean.valueOf gives true only for "true", ignoring case, which
                            // matches how checkOnlineGazetteer stores its answer.
                            hasGazetteerForCountry = Boolean.valueOf(str);
                        }
                    }
                });
    }

    private void checkOnlineGazetteer(final KeyValueCache cache, final String key, final short country) {
        mProgress.addRequest();
        // Emits whether a gazetteer download request for the country returns a map URL. The
        // request is waited on with get() on the network scheduler, and any exception becomes
        // false rather than an error.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    subscriber.onNext((HttpDownloadService.getInstance().makeGazetteerDownloadRequest(country).get()).getMapUrl() != null);
                } catch (Exception e) {
                    subscriber.onNext(false);
                }
            }
        }).subscribeOn(VRSchedulers.network())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean exists) {
                        mProgress.removeRequest();
                        hasGazetteerForCountry = exists;
                        // Caching the answer as "true" or "false" lets later checkGazetteer calls
                        // skip the network.
                        cache.put(key, String.valueOf(exists));
                        if (!exists) {
                            // With no gazetteer online, prompting is turned off, so neither search
                            // nor checkGazetteer asks again.
                            UserSettings.getInstance().setPromptForGazetteerDownload(false);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mProgress.removeRequest();
                        hasGazetteerForCountry = false;
                    }
                });
    }

    /**
     * View type 0 is a result row, 1 the hint row and 2 the no-results row; the type is passed to
     * GenericHolder.
     */
    class PlacesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            int type = 0;
            if (viewType == 1) {
                type = 1;
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_hint, parent, false);
                ((TextView) view.findViewById(R.id.text)).setText(
                        getString(R.string.R_Q_SEARCH_FOR_ROUTES) + "\n" +
                                getString(R.string.R_Q_SEARCH_FOR_PEOPLE) + "\n" +
                                getString(R.string.R_Q_SEARCH_FOR_COORDINATES)
                );
            } else if (viewType == 2) {
                type = 2;
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_no_results, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                // Result rows take the theme's selectableItemBackground for touch feedback; the
                // TypedArray is recycled once the drawable is read.
                int[] attrs = new int[]{R.attr.selectableItemBackground};
                TypedArray ta = getActivity().obtainStyledAttributes(attrs);
                Drawable selectableItemBackground = ta.getDrawable(0);
                ta.recycle();
                view.setBackgroundDrawable(selectableItemBackground);
            }

            return new GenericHolder(view, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder.getItemViewType() == 0) {
                ((TextView) viewHolder.itemView.findViewById(android.R.id.text1)).setText(mResult.get(position).getName());

                // position is fixed at bind time. The intent switches to the Map tab and frames
                // the tapped marker's rectangle at scale 0.3.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MiscUtils.dismissKeyboard(getActivity());
                        if (mResult.size() > 0) {
                            Intent intent = MainActivity.createIntent(PlacesSearchFragment.this.getActivity());
                            MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                            MainMap.IntentBuilder.showBounds(intent, mResult.get(position).getRect());
                            MainMap.IntentBuilder.setScale(intent, 0.3f);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Worked counts: before any search, 0 results and not searching give 1 hint row;
            // during a search with 0 results the list is empty; after a search that found nothing,
            // 1 no-results row; with 5 results, 5 rows.
            if ((mResult != null && mResult.size() != 0) || isSearching) {
                return mResult.size();
            } else {
                return 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // An empty result list while not searching shows the hint before the first search and
            // the no-results row after it; every other case is a result row.
            if (mResult == null || mResult.size() == 0) {
                if (!isSearching) {
                    if (hasSearched) {
                        return 2;
                    }
                    return 1;
                }
            }
            return 0;
        }
    }

    class PlacesSearchTask extends AsyncTask<String, Void, Vector<VRMarker>> {
        VRCoordinate mPosition = null;

        @Override
        protected void onPreExecute() {
            VRMapView mapView = VRMapView.getVRMapView();
            if (mapView != null) {
                mPosition = mapView.getCoordinateToShowInTitleBar();
            }
            mProgress.addRequest();
        }

        @Override
        protected Vector<VRMarker> doInBackground(String... params) {
            VRPOISearchController.doSearch(params[0], 0, mPosition, null,
                    false);
            return VRPOISearchController.getLastSearchResults();
        }

        @Override
        protected void onPostExecute(Vector<VRMarker> result) {
            isSearching = false;
            mProgress.removeRequest();
            mResult.clear();
            hasSearched = true;
            mResult.addAll(result);
            mAdapter.notifyDataSetChanged();
            mRecyclerView.setAdapter(mAdapter);
        }
    }
}
