/*
 * Feeds a profile's track list to a RecyclerView: a banner row, then track rows, an optional
 * load-more spinner row and a fixed bottom spacer. Rows come from one of two sources, server
 * TrackInfo records or local TrackStorage search results. Each setter replaces its own list and
 * empties the other, so binding picks the source by whether the server list is non-empty.
 * getItemViewType maps positions to the numeric view types that onCreateViewHolder builds, and
 * tapping a track row opens its details screen through the held Activity. The compact-row mode is
 * read from and saved to UserSettings.
 */
package com.normetia.viewranger.ui.main.tabs.profile.tracks;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.track.TrackInfo;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.main.views.BannerItemView;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.main.views.TrackView;
import com.normetia.viewranger.ui.misc.GenericHolder;
import com.normetia.viewranger.ui.track_details.TrackDetailsActivity;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class ProfileTracksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity mActivity;

    private boolean mLocalUser;

    /**
     * Compact-row mode, seeded from UserSettings in the constructor and persisted again by
     * setReduced.
     */
    boolean mReduced = false;

    /**
     * When true and server tracks are present, one extra load-more row is counted just above the
     * bottom spacer.
     */
    private boolean canLoadMore = true;

    /**
     * Local search results; setTrackInfos replaces this with an empty list.
     */
    private ArrayList<TrackStorage.TrackDatabaseSearchResult> mTrackResults = new ArrayList<>();

    /**
     * Server tracks; setTrackResults empties this list, and onBindViewHolder reads from it
     * whenever it is non-empty.
     */
    private ArrayList<TrackInfo> mTrackInfos = new ArrayList<>();

    public ProfileTracksAdapter(Activity activity) {
        mActivity = activity;
        mReduced = UserSettings.getInstance().isProfileTracksReduced();
    }

    /**
     * Copies the given list so later changes by the caller don't alter the rows; null becomes an
     * empty list.
     */
    public void setTrackInfos(List<TrackInfo> tracks) {
        mTrackResults = new ArrayList<>();
        if (tracks != null) {
            mTrackInfos = new ArrayList<>(tracks);
        } else {
            mTrackInfos = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    /**
     * Appends a further page of server tracks; null input is ignored and nothing is redrawn.
     */
    public void addTracks(List<TrackInfo> tracks) {
        if (tracks != null && mTrackInfos != null) {
            mTrackInfos.addAll(tracks);
            notifyDataSetChanged();
        }
    }

    public void setTrackResults(List<TrackStorage.TrackDatabaseSearchResult> results) {
        mTrackInfos = new ArrayList<>();
        if (results != null) {
            mTrackResults = new ArrayList<>(results);
        } else {
            mTrackResults = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    /**
     * Not followed by a notify, so only TrackView instances created afterwards in
     * onCreateViewHolder receive the new flag.
     */
    public void setLocalUser(boolean localUser) {
        mLocalUser = localUser;
    }

    // View types: 1 = track, 2 = reduced track, 3 = bottom spacer, 4 = load more, 5 = banner
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 3) {
            // Spacer of a fixed 52dp height at the end of the list.
            return new GenericHolder(EmptyView.withHeight(parent.getContext(), ScreenUtils.dp(52.0f)), viewType);
        } else if (viewType == 1) {
            return new GenericHolder(new TrackView(parent.getContext(), R.layout.listitem_route, 0, 0, false, mLocalUser), viewType);
        } else if (viewType == 2) {
            return new GenericHolder(new TrackView(parent.getContext(), R.layout.listitem_track_reduced, 0, 0, true, mLocalUser), viewType);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_progresswheel, parent, false);
            view.setTag("load_more");
            return new GenericHolder(view, viewType);
        } else if (viewType == 5) {
            BannerItemView bannerItemView = new BannerItemView(parent.getContext());
            bannerItemView.setUserBannerModel(Analytics.Screen.MyAdventureProfile, Analytics.SourceAction.Tracks, null);
            return new GenericHolder(bannerItemView, viewType);
        }

        // Any other view type yields no holder.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder carries the view type it was built for, so binding switches on that rather
        // than deriving the type again from position.
        GenericHolder genericHolder = (GenericHolder) holder;
        int viewType = genericHolder.mType;

        // Only track rows need data; banner, spacer and load-more rows are fully set up when
        // created.
        switch (viewType) {
            case 1:
            case 2:
                // position 0 is the banner
                if (mTrackInfos.size() > 0) {
                    // Adapter position 1 reads list index 0.
                    bindTrackInfo(genericHolder, position - 1);
                } else {
                    bindTrackResult(genericHolder, position - 1);
                }
                break;
        }
    }

    private void bindTrackResult(GenericHolder holder, final int position) {
        ((TrackView) holder.itemView).bindData(mTrackResults.get(position).poiId);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The poiId is read at click time from the captured index, so it comes from
                // whatever list is current when tapped.
                int poiId = mTrackResults.get(position).poiId;
                VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
                // If the tapped track is the one currently being recorded, opens the details of
                // the live record track object instead of loading it by ID.
                if (controller != null &&
                        controller.getRecordTrack() != null &&
                        controller.getRecordTrack().getPOIID() == poiId) {
                    Intent intent = IntentHelper.getDetailsIntentForBaseObject(mActivity, controller.getRecordTrack());
                    mActivity.startActivity(intent);
                } else {
                    Intent intent = TrackDetailsActivity.getIntent(mActivity, poiId);
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    private void bindTrackInfo(GenericHolder holder, final int position) {
        ((TrackView) holder.itemView).bindData(mTrackInfos.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Server tracks are opened by their numeric id turned into a string.
                Intent intent = TrackDetailsActivity.getLoadFromServerTrackIntent(mActivity, "" + mTrackInfos.get(position).id);
                mActivity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return 5;
        }
        // From here position is an index past the banner. With 3 server tracks and canLoadMore,
        // getItemCount is 6: positions 1-3 give indices 0-2 (tracks), position 4 gives index 3 =
        // 6-3 (load more), and position 5 gives index 4 = 6-2 (spacer).
        position -= 1;

        if (position == getItemCount() - 2) {
            return 3;
        } else if (position == getItemCount() - 3 && mTrackInfos.size() > 0 && canLoadMore) {
            return 4;
        } else if (position == 0 && mTrackResults != null && mTrackResults.size() > 0 && mTrackResults.get(0).poiId == 0) {
            return 2;
        } else if (!mReduced) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        // All local results plus all server tracks, one load-more row only when server tracks
        // exist and more can load, then one spacer and one banner; with both lists empty the count
        // is 2.
        return mTrackResults.size()
                + mTrackInfos.size()
                + ((mTrackInfos.size() > 0 && canLoadMore) ? 1 : 0)
                + 1 //bottom spacer
                + 1; //banner
    }

    public boolean canLoadMore() {
        return canLoadMore;
    }

    /**
     * Does not notify, so the load-more row appears or disappears only at the next data-change
     * notification.
     */
    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    /**
     * Redraws every row in the chosen form and stores the choice, so adapters created later start
     * with it.
     */
    public void setReduced(boolean reduced) {
        mReduced = reduced;
        notifyDataSetChanged();
        UserSettings.getInstance().setProfileTracksReduced(reduced);
    }

    public boolean getReduced() {
        return mReduced;
    }
}
