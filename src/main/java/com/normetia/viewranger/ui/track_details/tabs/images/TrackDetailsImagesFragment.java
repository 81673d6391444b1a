/*
 * Shows a track's photos and linked social media as one RecyclerView list built from stacked
 * sections: a top placeholder, upload rows, an add-photos row, a media-accounts row, errors, the
 * images and a bottom spacer. The parent calls trackLoaded, which stores the track and calls load.
 * load fetches the user and then the track media through updateImagesCollection. Each result is
 * merged with the previous model, stored in mCurrentTrackMediaModel and rebuilt into sorted rows.
 * Upload events and picker results edit that stored model and re-render it, and the media total is
 * passed to a parent TrackDetailsFragment. mProgress, shared with the caller, counts pending
 * requests: requests are added before fetches and removed in both their success and error
 * callbacks.
 */
package com.normetia.viewranger.ui.track_details.tabs.images;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.rxrunner.TaskUiHints;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.models.ObservableCollectionCollection;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.TracksMediaService;
import com.normetia.viewranger.network.api.TracksService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.api.models.track.TrackApiModel;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;
import com.normetia.viewranger.notifications.TaskNotificationService;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhoto;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotoUploadTask;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosApiMerger;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploadDatabase;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploader;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog;
import com.normetia.viewranger.ui.dialog.TaskRunnerProgressDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithPlaceholder;
import com.normetia.viewranger.ui.frag_with_header.RecyclerFragmentWithPlaceholder;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.track_details.MediaAccountsActivity;
import com.normetia.viewranger.ui.track_details.TrackDetailsFragment;
import com.normetia.viewranger.ui.track_details.image_selection.ImagesDefaultViewFactory;
import com.normetia.viewranger.ui.track_details.photo_selection.ImageSelectionActivity;
import com.normetia.viewranger.ui.track_details.views.TrackProgressView;
import com.normetia.viewranger.utils.CollectionAdapter;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.SyncUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * The superclass supplies mView, mRecyclerView, setHeaderSize and the scroll-listener plumbing.
 * This class supplies the placeholder row at the top of its list, sized like the header.
 */
public class TrackDetailsImagesFragment
        extends RecyclerFragmentWithPlaceholder
        implements TrackProgressView.OnHandleMove {
    // Models.
    private VRTrack track;

    // Adapter.
    ObservableCollectionCollection groups;
    /**
     * Stays null until load first calls initAdapter, so onDestroy checks it before destroying it.
     */
    CollectionAdapter adapter;
    /**
     * The media model currently on screen. It is null before the first fetch and after a failed
     * fetch. Upload events and deletions edit it in place. hasPhotos and updateCountInTab read it.
     */
    TrackMediaApiModel mCurrentTrackMediaModel = null;
    /**
     * Holds at most the single media-accounts row, because updateMediaAccountsCollection swaps its
     * content with replace.
     */
    SimpleObservableCollection updateMediaAccountsCollecton = new SimpleObservableCollection();
    /**
     * Holds the upload indicator and, when one is returned, the upload-track button.
     * updateTopCollection replaces both together.
     */
    SimpleObservableCollection uploadPhotosCollection = new SimpleObservableCollection();
    /**
     * Filled asynchronously with one add-photos row once the user is known. It is cleared if that
     * user request fails.
     */
    SimpleObservableCollection addPhotosCollection = new SimpleObservableCollection();
    /**
     * User-fetch HTTP failures append rows here. A failed media fetch clears it first and then
     * adds one row.
     */
    SimpleObservableCollection errorCollection = new SimpleObservableCollection();
    /**
     * Final because groups holds this same instance. Only its contents are swapped, by
     * updateImagesCollection(TrackMediaApiModel), or cleared on a fetch error.
     */
    final ObservableCollectionCollection imagesCollection = new ObservableCollectionCollection();

    /**
     * Assigned in trackLoaded. load and the fetch callbacks call it without a null check, so
     * trackLoaded has to run before any of them.
     */
    ProgressBarManager mProgress;
    /**
     * Copied from the user in load. It decides whether the media-accounts row is created, and
     * whether an existing row hides itself when its view is built.
     */
    private boolean linkedMediaAccounts;
    /**
     * Only ever set to true, in trackLoaded. When true, the user fetch, the upload rows and the
     * uploader subscription are all skipped, and media is fetched without merging local pending
     * photos.
     */
    boolean isOtherUsersTrack = false;

    /**
     * Set to true when an upload event changes the photo list. Callers read and reset it through
     * isHasAnythingChanged and setHasAnythingChanged.
     */
    boolean anythingChanged = false;

    /**
     * Kept so that a second trackLoaded call can unsubscribe the earlier upload listener before it
     * subscribes again.
     */
    Subscription mPhotoUploaderSubscription = null;

    /**
     * Puts the id into the arguments under "trackId". The track object itself is handed over later
     * through trackLoaded.
     */
    public static TrackDetailsImagesFragment newInstance(int id) {
        Bundle arguments = new Bundle();
        arguments.putInt("trackId", id);
        TrackDetailsImagesFragment fragment = new TrackDetailsImagesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The full header height is the map height plus the progress-bar height. It is passed to
        // setHeaderSize together with the placeholder height.
        int height = getResources().getDimensionPixelSize(R.dimen.track_header_map_height)
                + getResources().getDimensionPixelSize(R.dimen.track_header_progress_height);
        setHeaderSize(getResources().getDimensionPixelSize(R.dimen.track_header_placeholder_height), height);

        mView = inflater.inflate(R.layout.fragment_track_images, container, false);
        ProgressWheel mProgressWheel = mView.findViewById(R.id.progress);
        mRecyclerView = mView.findViewById(R.id.imageCollection);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration());

        // Refresh the item decorations whenever the layout changes, e.g. after a rotation.
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view,
                    int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mRecyclerView.invalidateItemDecorations();
            }
        });

        return mView;
    }

    /**
     * Entry point from the parent once the track is available. It must run after onCreateView,
     * because load builds the adapter on mRecyclerView.
     */
    public void trackLoaded(VRTrack aTrack, ProgressBarManager aProgress) {
        track = aTrack;
        boolean isTrackRecording = getActivity().getIntent().getBooleanExtra("recordingTrack", false);
        // A track without a local id that isn't being recorded belongs to another user.
        if (track != null && track.getPOIID() == 0 && !track.isRecordingTrackFlag()) {
            // For example, a track with POIID 0 that is not flagged as recording is shown
            // read-only as someone else's track. A null track leaves the flag false.
            isOtherUsersTrack = true;
        }

        mProgress = aProgress;
        // This request is released by load, on whichever of its paths runs: the user callback, the
        // user error callback, or the immediate branches.
        mProgress.addRequest();
        load(false);

        // Listen for photos uploading so we can update UI.
        if (!isOtherUsersTrack) {
            // Without this step, calling trackLoaded again would leave two listeners, and each
            // upload would then be applied twice.
            if (mPhotoUploaderSubscription != null) {
                mPhotoUploaderSubscription.unsubscribe();
            }
            // Each event pairs the local queued TrackPhoto (first) with the server photo model it
            // became (second). Events without a server photo are ignored below.
            mPhotoUploaderSubscription = TrackPhotosUploader.getInstance()
                    .getUploadObservableForTrack(track.getPOIID())
                    .subscribe(new Action1<Pair<TrackPhoto, TrackMediaApiModel.UserMedia.UserPhotoApiModel>>() {
                        @Override
                        public void call(Pair<TrackPhoto, TrackMediaApiModel.UserMedia.UserPhotoApiModel> p) {
                            // Go on only if there is an uploaded photo.
                            if (p == null || p.second == null)return;

                            // The stored model is edited in place. If none is loaded yet, a fresh
                            // one is built, and its UserMedia and UserPhotos are created when
                            // missing so the loop can index them.
                            TrackMediaApiModel t = mCurrentTrackMediaModel;
                            if (t == null)t = new TrackMediaApiModel();
                            if (t.UserMedia == null)t.UserMedia = new TrackMediaApiModel.UserMedia();
                            if (t.UserMedia.UserPhotos == null)t.UserMedia.UserPhotos = new ArrayList<>();
                            boolean found = false;
                            // Replace the local photo with the uploaded one.
                            boolean changed = false;
                            // Every entry is checked. A matching server id only marks the photo as
                            // found. A placeholder whose id is "local:" plus the queue _id is
                            // swapped in place. For example, queued photo _id 7 appears as
                            // "local:7"; once it uploads as "abc", that slot holds the "abc"
                            // model.
                            for (int i = 0; i < t.UserMedia.UserPhotos.size(); i++) {
                                TrackMediaApiModel.UserMedia.UserPhotoApiModel photo = t.UserMedia.UserPhotos.get(i);
                                if (photo.id.equals(p.second.id)) {
                                    found = true; // Photo has been uploaded and already was in the list.
                                } else if (p.first != null && photo.id.equals("local:" + p.first._id)) {
                                    // Photo has been uploaded, and is in the list but local.
                                    t.UserMedia.UserPhotos.set(i, p.second); // Replace it.
                                    found = true;
                                    changed = true;
                                }
                            }

                            if (!found) { // Photo has been uploaded but not in the list, add it.
                                t.UserMedia.UserPhotos.add(p.second);
                                changed = true;
                            }
                            if (changed) {
                                t.fixCounts(); // Update counts.
                                // changed is always true inside this block, so this records that
                                // the tab's photos differ from what was first loaded.
                                anythingChanged = changed;
                                // Both checks read the same field. When no model was loaded, the
                                // freshly built t becomes current; otherwise t already is the
                                // current model and was edited in place.
                                if (mCurrentTrackMediaModel == null && TrackDetailsImagesFragment.this.mCurrentTrackMediaModel == null) {
                                    TrackDetailsImagesFragment.this.mCurrentTrackMediaModel = t;
                                }
                                // The upload queue is merged in again and the list is redrawn
                                // asynchronously, so photos still waiting keep their local rows.
                                updateExistingImagesCollectionWithLocalData();
                            }
                        }
                    });
            // The subscription is registered only when the host is a BaseActivity. Other hosts
            // don't register it, and this fragment doesn't unsubscribe it in onDestroy.
            if (getActivity() != null && getActivity() instanceof BaseActivity)
                ((BaseActivity)getActivity()).registerSubscription(mPhotoUploaderSubscription);
        }
    }

    /**
     * The order of the groups.add calls below sets the vertical order of the sections in the list.
     * Called once, from load, when adapter is still null.
     */
    private void initAdapter() {
        adapter = new CollectionAdapter();

        // The first argument is the inverse of the other-user test in trackLoaded: it is true for
        // a track with a local id or one that is recording. The other two arguments are the
        // track's first and last times, or 0 when there is no track.
        ImagesDefaultViewFactory factory = new ImagesDefaultViewFactory(
                (track != null && (track.getPOIID() != 0 || track.isRecordingTrackFlag())),
                track != null ? track.getStats().getFirstTimeBlocking() : 0,
                track != null ? track.getStats().getLastTimeBlocking() : 0) {
            @Override
            public AbstractModelView getModelView(Class aClass, Context aContext, ViewGroup aViewGroup) {
                return super.getModelView(aClass, aContext, aViewGroup);
            }
        };
        adapter.setViewFactory(factory);

        groups = new ObservableCollectionCollection();
        groups.add(getPlaceholder());
        groups.add(uploadPhotosCollection);
        groups.add(addPhotosCollection);
        groups.add(updateMediaAccountsCollecton);
        groups.add(errorCollection);
        groups.add(imagesCollection);
        // A spacer row whose height is the bottom margin, so the last image can scroll clear of
        // the screen edge.
        groups.add(getEmptyView());
        adapter.setCollection(groups);
        mRecyclerView.setAdapter(adapter);

        // The fragment itself, through its superclass, receives the scroll callbacks.
        mRecyclerView.setOnScrollListener(this);
    }

    /**
     * Has three paths. Another user's track goes straight to the media fetch. A logged-in user
     * without an auth error is fetched first, then the media and the accounts row follow. Anyone
     * else gets the media fetch and a spacer. Every path ends in updateTopCollection. refresh is
     * passed through to the media fetch.
     */
    public void load(final boolean refresh) {
        if (adapter == null)initAdapter();

        if (isOtherUsersTrack) {
            mProgress.removeRequest();
            updateImagesCollection(refresh);
        } else if (UserIdentity.getInstance().isUserLoggedIn() && !AuthenticatedService.hasAuthenticationError()) {
            UserService.getService()
                    .getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<User>() {
                        @Override
                        public void call(User user) {
                            mProgress.removeRequest();
                            linkedMediaAccounts = user.hasLinkedMediaAccount();
                            // Login is checked again because it can change while the user request
                            // is in flight. If it lapsed, the images are not fetched.
                            if (UserIdentity.getInstance().isUserLoggedIn() &&
                                    !AuthenticatedService.hasAuthenticationError()) {
                                updateImagesCollection(refresh);
                            }
                            // If the flag is false, no accounts row is added here. A row added by
                            // an earlier load stays, and hides itself when its view is next built.
                            if (linkedMediaAccounts) {
                                updateMediaAccountsCollection();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(final Throwable throwable) {
                            mProgress.removeRequest();

                            // Only HTTP errors produce a message row; other failures only release
                            // the progress request. Each failure appends another row, because
                            // errorCollection is not cleared here.
                            if (throwable instanceof HttpException) {
                                SimpleObservableCollection collection = new SimpleObservableCollection();
                                collection.add(new AbstractModelWithView() {
                                    @Override
                                    protected View getView(Context context, ViewGroup parent) {
                                        View view = LayoutInflater.from(context).inflate(R.layout.listitem_tracks_media_message, parent, false);
                                        TextView textView = view.findViewById(R.id.message);
                                        textView.setVisibility(View.GONE);

                                        view.findViewById(R.id.submessage).setVisibility(View.VISIBLE);
                                        TextView _subMessage = view.findViewById(R.id.submessage);
                                        _subMessage.setText(throwable.getLocalizedMessage());
                                        return view;
                                    }
                                });

                                errorCollection.add(collection);
                            }
                        }
                    });
        } else {
            // Not logged in, or an auth error: the media fetch starts, but this request is
            // released at once instead of waiting for the user.
            updateImagesCollection(refresh);
            mProgress.removeRequest();
            groups.add(getEmptyView());
        }

        // Runs on every path. For another user's track it empties the upload section.
        updateTopCollection();
    }

    /**
     * Rebuilds the upload section for the user's own track. The add-photos row is requested
     * asynchronously, and only when the track has a valid time range; otherwise that row keeps
     * whatever it held before. It dereferences track, so the track must be non-null here.
     */
    private void updateTopCollection() {
        ArrayList<ObservableModel> collection = new ArrayList<>();

        if (!isOtherUsersTrack) {
            collection.add(getUploadIndicator());

            ObservableModel trackUploadButton = getUploadTrackButton();
            if (trackUploadButton != null) {
                collection.add(trackUploadButton);
            }

            long lastTime = track.getStats().getLastTimeBlocking();
            long firstTime = track.getStats().getFirstTimeBlocking();
            // Requires two positive times in order. For example, first 1000 and last 5000 pass. A
            // track with a zero time, or with first after last, gets no add-photos row.
            if (firstTime >= 1 && lastTime >= 1 && firstTime <= lastTime) {
                UserService.getService()
                        .getMe(CacheService.CacheMode.ANY_CACHE_THEN_NETWORK)
                        .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<User>() {
                        @Override
                        public void call(User user) {
                            // canAddPhoto comes from the user's subscription features. The paywall
                            // deeplink is read only when the upgrade banner is present, and is
                            // null otherwise.
                            AbstractModelWithView view = addPhotosView(
                                    user.subscriptionFeatures.canUploadTrackWithPhotos(),
                                    (user.upgradeForMoreTracksWithPhotosBanner != null) ?
                                            user.upgradeForMoreTracksWithPhotosBanner.bannerDeeplink : null);
                            // replace keeps exactly one add-photos row, even if this callback
                            // fires again.
                            addPhotosCollection.replace(view);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A failed user fetch removes the row, so no add-photos button is
                            // shown without known permissions.
                            addPhotosCollection.clear();
                            throwable.printStackTrace();
                        }
                    });
            }
        }

        // Upload indicator view.
        uploadPhotosCollection.replace(collection);
    }

    /**
     * Builds the add-photos row lazily. The premium icon is visible only when the user cannot add
     * photos.
     */
    private AbstractModelWithView addPhotosView(final boolean canAddPhoto, final String paywallDeeplink) {
        return new AbstractModelWithView() {
            @Override
            protected View getView(final Context context, ViewGroup parent) {
                View view = LayoutInflater.from(context)
                        .inflate(R.layout.listitem_tracks_add_photos, parent, false);

                int visibility = canAddPhoto ? View.GONE : View.VISIBLE;
                view.findViewById(R.id.premium_icon).setVisibility(visibility);

                View.OnClickListener addPhotoListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        // The picker opens if the user may add photos, or if the track already has
                        // media. For example, with canAddPhoto false and TotalCount 3, the picker
                        // still opens. Otherwise the subscription dialog is used when a deeplink
                        // exists, and with no deeplink the click does nothing.
                        if (canAddPhoto || hasPhotos(canAddPhoto)) {
                            callImagePicker(context);
                        } else if (paywallDeeplink != null) {
                            FeatureNeedsSubscriptionDialog.showOrRun(
                                    getActivity(),
                                    FeatureNeedsSubscriptionDialog.FEATURE_TRACK_PHOTOS,
                                    paywallDeeplink,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            callImagePicker(context);
                                        }
                                    }, false, false);
                        }
                    }
                };

                View addPhotosView = view.findViewById(R.id.add_photos_view);
                addPhotosView.setOnClickListener(addPhotoListener);
                return view;
            }
        };
    }

    /**
     * With no model loaded, the result equals canAddPhoto. Otherwise it is TotalCount > 0 or
     * canAddPhoto, so hasPhotos(false) asks only whether any media exists.
     */
    private boolean hasPhotos(boolean canAddPhoto) {
        return ((mCurrentTrackMediaModel == null) ? canAddPhoto : mCurrentTrackMediaModel.TotalCount > 0 || canAddPhoto);
    }

    /**
     * Does nothing when detached or finishing. The host must be a BaseActivity for the cast below.
     */
    private void callImagePicker(final Context context) {
        if (getActivity() == null) return;
        if (getActivity().isFinishing()) return;

        // The picker's time window is widened by 30 minutes (1,800,000 ms) on each side. For
        // example, a track from 10:00 to 11:00 offers photos taken from 09:30 to 11:30.
        Intent intent = ImageSelectionActivity.Companion.createIntent(
                getActivity(),
                track.getPOIID(),
                track.getStats().getFirstTimeBlocking() - DateUtils.MINUTE_IN_MILLIS * 30,
                track.getStats().getLastTimeBlocking() + DateUtils.MINUTE_IN_MILLIS * 30,
                false);
        ((BaseActivity) getActivity()).startActivityForResult(
                intent, new BaseActivity.VRActivityResultHandler() {
                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        // Only RESULT_OK redraws the list and schedules uploads. Any other result
                        // returns false with no change.
                        if (resultCode == Activity.RESULT_OK) {
                            // Show the newly selected photos.
                            updateExistingImagesCollectionWithLocalData();

                            // Schedule the upload of the selected photos.
                            if (track != null && !track.isRecordingTrackFlag()) {
                                TrackPhotosUploader.getInstance().scheduleJob(context);
                            }

                            return true;
                        } else {
                            return false;
                        }
                    }
                }
        );
    }

    /**
     * Builds the linked-accounts row with two buttons. Manage opens MediaAccountsActivity behind
     * the network check and reloads on any result. Update optionally uploads the track and then
     * reloads with refresh. The row replaces any earlier one.
     */
    private void updateMediaAccountsCollection() {
        AbstractModelWithView mediaAccountsModel = new AbstractModelWithView() {
            @Override
            protected View getView(Context context, ViewGroup parent) {
                View view = LayoutInflater.from(context).inflate(R.layout.listitem_tracks_update_media, parent, false);
                view.findViewById(R.id.manage_media_accounts_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeatureNeedsNetworkDialog.showOrRun(
                                (Activity) v.getContext(),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(getActivity(), MediaAccountsActivity.class);
                                        ((BaseActivity) getActivity()).startActivityForResult(
                                                intent, new BaseActivity.VRActivityResultHandler() {
                                                    @Override
                                                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                                        // Since we have no way of knowing whether
                                                        // anything was changed, just reload
                                                        // everything
                                                        load(false /* dont force refresh */);
                                                        return true;
                                                    }
                                                });
                                    }
                                });

                    }
                });

                view.findViewById(R.id.update_media_button).setClickable(true);
                view.findViewById(R.id.update_media_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View aView) {
                        FeatureNeedsLoginDialog.showOrRun(aView.getContext(), 0, new Runnable() {
                            @Override
                            public void run() {
                                // This extra request is released by load(true) below, which
                                // removes one request on each of its paths.
                                mProgress.addRequest();
                                if (track != null) {
                                    // Upload the track first if it isn't on the server yet.
                                    if (track.getServerId() == null) {
                                        // uploadTrack only starts the work; load(true) below runs
                                        // without waiting for it, so the refreshed media may still
                                        // be for a track the server doesn't have.
                                        uploadTrack(track);
                                    }
                                }
                                load(true);
                            }
                        }, null, true);
                    }
                });

                // The view is built lazily, so the flag may have changed since this row was
                // queued; it is read when the view is built.
                if (!linkedMediaAccounts) {
                    view.setVisibility(View.GONE);
                }
                return view;
            }
        };
        updateMediaAccountsCollecton.replace(mediaAccountsModel);
    }

    /**
     * Picks a privacy flag first: the user's default setting when the track is not on the server,
     * or the server copy's flag otherwise. Then, behind the login dialog, it uploads the track if
     * it still has no server id, and sets that privacy once a server id exists.
     */
    private void uploadTrack(final VRTrack track) {
        Observable<Boolean> isPublic = (track.getServerId() == null)
                ? isDefaultUserSettingPublic()
                : isTrackPublic(track);
        isPublic
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        UnknownErrorDetailsDialog.show(getActivity(), e);
                    }

                    @Override
                    public void onNext(final Boolean isPublic) {
                        FeatureNeedsLoginDialog.showOrRun(getActivity(), 0, new Runnable() {
                            @Override
                            public void run() {
                                (track.getServerId() != null
                                        ? Observable.just(null) // No-op.
                                        : SyncUtils.upload(getActivity(), track).cast(Object.class))
                                        .flatMap(new Func1<Object, Observable<TrackApiModel>>() {
                                            @Override
                                            public Observable<TrackApiModel> call(Object o) {
                                                // The server id is read again after the upload. If
                                                // it is now present, privacy is sent as 0 for public
                                                // or 1 for private; if not, a single null is emitted
                                                // and nothing more is requested.
                                                return (track.getServerId() != null)
                                                        ? TracksService.getService().trackPrivacy(track.getServerId(), (isPublic ? 0 : 1))
                                                        : Observable.just(null);
                                            }
                                        })
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Subscriber<TrackApiModel>() {
                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                UnknownErrorDetailsDialog.show(getActivity(), e);
                                            }

                                            @Override
                                            public void onNext(TrackApiModel a) {
                                            }
                                        });
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, true);
                    }
                });
    }

    /**
     * Fetches media for the current track. Because || binds before ?:, a refresh or a live
     * connection selects NETWORK_ONLY; for example, offline without refresh gives
     * CACHE_THEN_NETWORK. Each call adds one progress request and releases it in whichever
     * callback runs, or at once when there is no track.
     */
    public void updateImagesCollection(boolean refresh) {
        mProgress.addRequest();
        if (track != null) {
            CacheService.CacheMode mode = refresh || MiscUtils.isNetworkConnected() ? CacheService.CacheMode.NETWORK_ONLY : CacheService.CacheMode.CACHE_THEN_NETWORK;
            // Another user's track gets server media only. The user's own track also merges in the
            // photos still queued under its local POIID.
            Observable<TrackMediaApiModel> task = (isOtherUsersTrack) ?
                    TracksMediaService.getService().getTrackMedia(track.getServerId(), refresh, mode) :
                    // Get whatever is on server and merge in whatever is in 'pending uploads' queue.
                    TracksMediaService.getService().getTrackMediaAndMergeWithNotYetUploadedPhotos(track.getServerId(), track.getPOIID(), refresh, mode);

            task.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<TrackMediaApiModel>() {
                        @Override
                        public void call(TrackMediaApiModel trackMedia) {
                            mProgress.removeRequest();
                            System.out.println("samtest: mergetest: got new api data, lets merge it with old, and apply it to ui...");
                            // The merge must come before the assignment, because it reads the
                            // previous model. Server photos known before but missing from this
                            // response are carried over.
                            mergeImagesCollection(trackMedia, mCurrentTrackMediaModel);
                            mCurrentTrackMediaModel = trackMedia;
                            updateImagesCollection(trackMedia);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(final Throwable throwable) {
                            System.out.println("samtest: mergetest: some error happened: " + throwable);
                            // A failed fetch empties both the images and the error sections and
                            // forgets the model, then shows exactly one row with the error's
                            // localized message.
                            mProgress.removeRequest();
                            imagesCollection.clear();
                            errorCollection.clear();
                            mCurrentTrackMediaModel = null;

                            errorCollection.add(new AbstractModelWithView() {
                                @Override
                                protected View getView(Context context, ViewGroup parent) {
                                    View view = LayoutInflater.from(context).inflate(R.layout.listitem_tracks_media_message, parent, false);
                                    TextView textView = view.findViewById(R.id.message);
                                    textView.setVisibility(View.GONE);

                                    view.findViewById(R.id.submessage).setVisibility(View.VISIBLE);
                                    TextView _subMessage = view.findViewById(R.id.submessage);
                                    if (throwable instanceof HttpException) {
                                        _subMessage.setText(throwable.getLocalizedMessage());
                                    } else {
                                        _subMessage.setText(throwable.getLocalizedMessage());
                                    }
                                    return view;
                                }
                            });
                        }
                    });
        } else {
            mProgress.removeRequest();
        }
    }

    /**
     * Adds the uploaded photos of the old data that the new data lacks.
     */
    private void mergeImagesCollection(TrackMediaApiModel newData, TrackMediaApiModel old) {
        // Photos with a "local:" id are never carried over, and ids already present in the new
        // data are skipped. For example, if old holds "a", "local:5" and "b", and new holds "a",
        // then new gains "b" only.
        if (old != null && old.UserMedia != null && old.UserMedia.UserPhotos != null && !old.UserMedia.UserPhotos.isEmpty()) {
            for (TrackMediaApiModel.UserMedia.UserPhotoApiModel aPhoto : old.UserMedia.UserPhotos) {
                if (aPhoto.id.startsWith("local:")) continue;
                if (newData.UserMedia != null && newData.UserMedia.getUserPhotoById(aPhoto.id) != null) {
                    System.out.println("samtest: mergetest: no need to merge in photo, it already exists: " + aPhoto.id);
                    continue;
                }
                if (newData.UserMedia == null) newData.UserMedia = new TrackMediaApiModel.UserMedia();
                if (newData.UserMedia.UserPhotos == null) newData.UserMedia.UserPhotos = new ArrayList<>();
                newData.UserMedia.UserPhotos.add(aPhoto);
                System.out.println("samtest: mergetest: added old photo back in: " + aPhoto.id);
            }
        } else {
            System.out.println("samtest: mergetest: not merging, old data is null or empty or such");
        }
    }

    /**
     * Rebuilds the image section from one model. fixCounts runs first, because the empty test
     * reads TotalCount. An empty or null model gives one message row. Otherwise the list is error
     * rows for Flickr or Twitter, followed by one time-sorted list of every visible item. The tab
     * count is updated afterwards.
     */
    private void updateImagesCollection(TrackMediaApiModel trackMedia) {
        ArrayList collectionOfCollections = new ArrayList<>();
        if (trackMedia != null)trackMedia.fixCounts();

        if (trackMedia == null || trackMedia.TotalCount == 0) {
            // Placeholder
            SimpleObservableCollection c = new SimpleObservableCollection();
            c.add(new AbstractModelWithView() {
                @Override
                protected View getView(Context context, ViewGroup parent) {
                    View view = LayoutInflater.from(context).inflate(R.layout.listitem_tracks_media_message, parent, false);
                    TextView textView = view.findViewById(R.id.message);
                    // Connectivity is checked when the row's view is built, not when the data
                    // arrived, so the message shown reflects that later moment.
                    if (!MiscUtils.isNetworkConnected()) {
                        textView.setText(getString(R.string.trackMedia_network_error_title));
                    } else {
                        textView.setText(getString(R.string.trackMedia_no_media_message));
                    }
                    return view;
                }
            });

            collectionOfCollections.add(c);
        } else {
            // Flickr's error is shown only when Flickr contributed nothing; if some Flickr items
            // arrived, the error is not displayed.
            if ((trackMedia.FlickrCount == 0 && trackMedia.FlickrError != null)) {
                SimpleObservableCollection c = new SimpleObservableCollection();
                c.add(new AbstractModelWithView() {
                    @Override
                    protected View getView(Context context, ViewGroup parent) {
                        View view = LayoutInflater.from(context).inflate(R.layout.listitem_tracks_media_message, parent, false);
                        TextView textView = view.findViewById(R.id.message);
                        textView.setText(trackMedia.FlickrError);
                        return view;
                    }
                });
                collectionOfCollections.add(c);
            }
            if ((trackMedia.TwitterCount == 0 && trackMedia.TwitterError != null)) {
                SimpleObservableCollection c = new SimpleObservableCollection();
                c.add(new AbstractModelWithView() {
                    @Override
                    protected View getView(Context context, ViewGroup parent) {
                        View view = LayoutInflater.from(context).inflate(R.layout.listitem_tracks_media_message, parent, false);
                        TextView textView = view.findViewById(R.id.message);
                        textView.setText(trackMedia.TwitterError);
                        return view;
                    }
                });
                collectionOfCollections.add(c);
            }

            SimpleObservableCollection c = new SimpleObservableCollection();

            // Every user photo, local or uploaded, is listed and stamped with the track's server
            // id.
            if (trackMedia.UserMedia != null && trackMedia.UserMedia.UserPhotos != null && trackMedia.UserMedia.UserPhotos.size() > 0) {
                for (TrackMediaApiModel.UserMedia.UserPhotoApiModel m : trackMedia.UserMedia.UserPhotos) {
                    m.setTrackServerId(track.getServerId());
                    c.add(m);
                    System.out.print(m.id + " ");
                }
                System.out.println("");
            }

            // Flickr and Twitter items are listed only when their count is non-zero and Deleted is
            // explicitly false. An item whose Deleted is null is left out.
            if (trackMedia.FlickrCount != 0 && trackMedia.UserMedia != null && trackMedia.UserMedia.Flickr != null && trackMedia.UserMedia.Flickr.size() > 0)
                for (TrackMediaApiModel.UserMedia.FlickrMediaInfo m : trackMedia.UserMedia.Flickr) {
                    if (m.Deleted != null && !m.Deleted) {
                        m.setTrackID(track.getServerId());
                        c.add(m);
                    }
                }
            if (trackMedia.TwitterCount != 0 && trackMedia.UserMedia != null && trackMedia.UserMedia.Twitter != null && trackMedia.UserMedia.Twitter.size() > 0)
                for (TrackMediaApiModel.UserMedia.TwitterMediaInfo m : trackMedia.UserMedia.Twitter)
                    if (m.Deleted != null && !m.Deleted) {
                        m.setTrackID(track.getServerId());
                        c.add(m);
                }

            // Sort all media by the time it was taken; media without a time go last.
            c.sort(new Comparator<ObservableModel>() {
                @Override
                public int compare(ObservableModel a, ObservableModel b) {
                    // Items are ordered with String.compareTo, which matches time order only when
                    // the strings share one fixed-width format. A null time becomes "zzz", which
                    // sorts after any string starting with a digit or an uppercase letter.
                    String aString = getTimeTaken(a);
                    String bString = getTimeTaken(b);
                    aString = aString == null ? "zzz" : aString;
                    bString = bString == null ? "zzz" : bString;
                    return aString.compareTo(bString);
                }

                // Any list item that is not an AbstractMediaApiModel makes the sort throw
                // IllegalArgumentException.
                private String getTimeTaken(Object o) {
                    String timeTaken;
                    if (o instanceof TrackMediaApiModel.UserMedia.AbstractMediaApiModel)
                        timeTaken = ((TrackMediaApiModel.UserMedia.AbstractMediaApiModel) o).getTimeTaken();
                    else
                        throw new IllegalArgumentException("Object type unknown");
                    return timeTaken;
                }
            });

            collectionOfCollections.add(c);
        }

        // The section's content is swapped in a single replace, so the old rows and the new ones
        // are never shown together.
        imagesCollection.replace(collectionOfCollections);
        updateCountInTab();
    }

    /**
     * Counts from mCurrentTrackMediaModel, not from the model just drawn: Twitter and Flickr items
     * whose Deleted is false, plus every user photo, including local ones. For example, 2 user
     * photos and 3 Flickr items with one deleted give 4. Unlike the list, it ignores FlickrCount
     * and TwitterCount.
     */
    private void updateCountInTab() {
        int totalCount = 0;
        if (mCurrentTrackMediaModel != null && mCurrentTrackMediaModel.UserMedia != null) {
            if (mCurrentTrackMediaModel.UserMedia.Twitter != null) {
                for (TrackMediaApiModel.UserMedia.TwitterMediaInfo a : mCurrentTrackMediaModel.UserMedia.Twitter) {
                    if (a.Deleted != null && !a.Deleted) totalCount++;
                }
            }
            if (mCurrentTrackMediaModel.UserMedia.Flickr != null) {
                for (TrackMediaApiModel.UserMedia.FlickrMediaInfo a : mCurrentTrackMediaModel.UserMedia.Flickr) {
                    if (a.Deleted != null && !a.Deleted) totalCount++;
                }
            }
            if (mCurrentTrackMediaModel.UserMedia.UserPhotos != null) {
                totalCount += mCurrentTrackMediaModel.UserMedia.UserPhotos.size();
            }
        }

        // The count is passed on only when the parent is a TrackDetailsFragment.
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof TrackDetailsFragment) {
            ((TrackDetailsFragment) parent).onTrackPhotosLoaded(totalCount);
        }
    }

    /**
     * Asks TrackPhotosApiMerger to combine the queued photos for this track's POIID with the
     * current model, which may be null. A null result leaves the model and the list unchanged.
     * Requires a non-null track.
     */
    private void updateExistingImagesCollectionWithLocalData() {
        System.out.println("samtest: mergetest: updateExistingImagesCollectionWithLocalData()");
        // Merge the photos that are still waiting for upload into the current data.
        TrackMediaApiModel last = mCurrentTrackMediaModel;
        TrackPhotosApiMerger.merge(track.getPOIID(), last)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TrackMediaApiModel>() {
                    @Override
                    public void call(TrackMediaApiModel updatedTrackMediaModel) {
                        System.out.println("samtest: mergetest: updateExistingImagesCollectionWithLocalData(): got: " + updatedTrackMediaModel);
                        if (updatedTrackMediaModel != null) {
                            mCurrentTrackMediaModel = updatedTrackMediaModel;
                            updateImagesCollection(updatedTrackMediaModel);
                        }
                    }
                });
    }

    public boolean isHasAnythingChanged() {
        return anythingChanged;
    }

    public void setHasAnythingChanged(boolean value) {
        anythingChanged = value;
    }

    /**
     * Builds the row showing how many photos are waiting to upload. Each time its view is built, a
     * new subscription to upload events and database additions is registered, and each event
     * recounts. The view and textView fields always point at the most recently built view.
     */
    private ObservableModel getUploadIndicator() {
        return new AbstractModelWithView() {
            private View view = null;
            private TextView textView = null;

            @Override
            protected View getView(final Context context, ViewGroup parent) {
                view = LayoutInflater.from(context).inflate(R.layout.listitem_tracks_upload_queue, parent, false);
                textView = view.findViewById(R.id.text);

                // Both streams are cast to Object so that one handler can serve upload completions
                // and newly queued photos alike.
                Subscription sub = TrackPhotosUploader.getInstance()
                        .getUploadObservableForTrack(track.getPOIID())
                        .cast(Object.class)
                        .mergeWith(TrackPhotosUploadDatabase.getInstance()
                                .getPhotoAddedObservable()
                                .cast(Object.class))
                        .cast(Object.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object object) {
                                update();
                            }
                        });
                ((BaseActivity) (getActivity())).registerSubscription(sub);
                
                // Tapping the row runs uploadTrackAndOrImages through this Runnable, behind the
                // login check.
                ModifyClickListenerDialog clickListener = new ModifyClickListenerDialog();

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        FeatureNeedsLoginDialog.showOrRun(view.getContext(), 0, clickListener, null, true);
                    }
                });

                update();
                return view;
            }

            class ModifyClickListenerDialog implements Runnable {
                public ModifyClickListenerDialog() {
                }

                @Override
                public void run() {
                    uploadTrackAndOrImages();
                }
            }

            // Counts the queued photos for this track asynchronously. A positive count shows the
            // text with "%ld" replaced by the number, for example "3" for three photos; zero hides
            // the text.
            private void update() {
                TrackPhotosUploadDatabase.getInstance()
                        .count(track.getPOIID())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer n) {
                        if (n > 0) {
                            if (view != null) {
                                textView.setVisibility(View.VISIBLE);
                                String text = getActivity().getString(R.string.track_n_photos_are_waiting_uploading).replace("%ld", "" + n);
                                textView.setText(text);
                            }
                        } else {
                            if (view != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * A track not yet on the server is uploaded through SyncUtils.uploadTrack. Otherwise a
     * "photos_upload" queue with one TrackPhotoUploadTask is built. The notification and the
     * progress dialog are attached to the queue before TaskRunner starts it.
     */
    private void uploadTrackAndOrImages() {
        if (track.getServerId() == null) {
            // Track not on server, so lets upload track + the images.
            SyncUtils.uploadTrack(getActivity(), track, true);
        } else {
            // Track is already on server, lets just upload the images.
            TaskQueue queue = new TaskQueue("photos_upload");
            TaskUiHints hints = new TaskUiHints();
            // The queue's hints suppress error messages and allow cancelling.
            hints.showErrorMessages = false;
            hints.showCancelButton = true;
            queue.setUiHints(hints);
            queue.add(
                    new TrackPhotoUploadTask(track.getPOIID(), false));

            TaskNotificationService.showForTask(getActivity(), queue);

            // The dialog gets its own default hints, separate from the queue's, and its cancel
            // button is switched on explicitly.
            TaskUiHints uiHints = new TaskUiHints();
            TaskRunnerProgressDialog dialog = new TaskRunnerProgressDialog(getActivity(), getString(R.string.notification_uploading));
            dialog.setUiHints(uiHints);
            dialog.setShowCancelButton(true);
            dialog.show(queue);
            TaskRunner.getInstance().run(queue);
        }
    }

    /**
     * Removes the photo whose preview URL matches from the stored model and redraws the list. It
     * does nothing when no model is loaded yet.
     */
    public void onPhotoDeletedByUser(String previewUrl) {
        if (mCurrentTrackMediaModel != null) {
            mCurrentTrackMediaModel.deletePhoto(previewUrl);
            updateImagesCollection(mCurrentTrackMediaModel);
        }
    }

    /**
     * Returns null when there is no track, the track is already on the server, or it is recording;
     * updateTopCollection then leaves the button out. Otherwise it returns a row whose label
     * depends on the number of queued photos.
     */
    public ObservableModel getUploadTrackButton() {
        if (track == null || track.getServerId() != null || track.isRecordingTrackFlag()) {
            return null;
        } else {
            return new AbstractModelWithView() {
                @Override
                protected View getView(final Context context, ViewGroup viewGroup) {

                    final View v = LayoutInflater.from(context).inflate(R.layout.listitem_tracks_upload_track, viewGroup, false);
                    TrackPhotosUploadDatabase.getInstance()
                            .count(track.getPOIID())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer n) {
                            // For example, with two queued photos the label offers to upload the
                            // track so its photos can follow; with none, it shows the plain upload
                            // label.
                            if (n > 0) {
                                ((TextView) v.findViewById(R.id.upload_track)).setText(R.string.track_upload_to_upload_photos_menu_item);
                            } else {
                                ((TextView) v.findViewById(R.id.upload_track)).setText(R.string.trackDetails_optionsMenu_upload);
                            }
                        }
                    });

                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The activity is checked both before the login dialog and again when
                            // its runnable runs, because the dialog may run it later.
                            if (getActivity() == null || getActivity().isFinishing())
                                return;
                            FeatureNeedsLoginDialog.showOrRun(view.getContext(), 0, new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null || getActivity().isFinishing())
                                        return;
                                    uploadTrackAndOrImages();
                                }
                            }, null, true);
                        }
                    };

                    v.findViewById(R.id.upload_track_view).setOnClickListener(listener);

                    return v;
                }
            };
        }
    }

    /**
     * Returns a new one-row collection: an EmptyView with the header placeholder height, tagged
     * with FragmentWithPlaceholder.TAG_PLACEHOLDER so that it is marked as the placeholder.
     */
    public SimpleObservableCollection getPlaceholder() {
        SimpleObservableCollection collection = new SimpleObservableCollection();
        collection.add(new AbstractModelWithView() {
            @Override
            protected View getView(Context context, ViewGroup parent) {
                View view = EmptyView.withDimens(parent.getContext(), R.dimen.track_header_placeholder_height);
                view.setTag(FragmentWithPlaceholder.TAG_PLACEHOLDER);
                return view;
            }
        });
        return collection;
    }

    /**
     * Returns a new spacer collection. Each call produces a separate instance, so every groups.add
     * adds another spacer.
     */
    public SimpleObservableCollection getEmptyView() {
        SimpleObservableCollection collection = new SimpleObservableCollection();
        collection.add(new AbstractModelWithView() {
            @Override
            protected View getView(Context context, ViewGroup parent) {
                return EmptyView.withDimens(parent.getContext(), R.dimen.track_media_view_margin_bottom);
            }
        });
        return collection;
    }

    /**
     * Moves of the cursor on the track progress view do not change this tab.
     */
    @Override
    public void onCursorMove(long time, boolean ignored) {

    }

    /**
     * Moves of the range limits on the track progress view do not change this tab.
     */
    @Override
    public void onLimitMove(long start, long end) {

    }

    /**
     * Reads the server track's isPublic. A null value counts as private, while a failed fetch
     * counts as public.
     */
    private static Observable<Boolean> isTrackPublic(VRTrack track) {
        return TracksService.getService().getTrack(track.getServerId(), false)
                .map(new Func1<TrackApiModel, Boolean>() {
                    @Override
                    public Boolean call(TrackApiModel trackApiModel) {
                        Boolean b = trackApiModel.isPublic;
                        return (b == null) ? Boolean.FALSE : b;
                    }})
                // Treat the track as public if it can't be fetched.
                .onErrorReturn(new Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable throwable) {
                        return Boolean.TRUE;
                    }});
    }

    /**
     * Public unless the user's track privacy is null or exactly "PRIVATE"; for example, "PUBLIC"
     * gives true and null gives false. The result is emitted one second after the user arrives.
     */
    private static Observable<Boolean> isDefaultUserSettingPublic() {
        return UserService.getService()
                .getMe(CacheService.CacheMode.NETWORK_ONLY)
                .map(new Func1<User, Boolean>() {
                    @Override
                    public Boolean call(User user) {
                       return (user.getTracksPrivacy() != null && !user.getTracksPrivacy().equals("PRIVATE"));
                    }})
                .delay(1, TimeUnit.SECONDS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parent receives the scroll callbacks only if it implements
        // FragmentWithPlaceholder.OnScrollListener.
        if (getParentFragment() != null && getParentFragment() instanceof FragmentWithPlaceholder.OnScrollListener) {
            setScrollListener((FragmentWithPlaceholder.OnScrollListener) getParentFragment());
        }
        mRecyclerView.requestLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only after load has run, hence the null check.
        if (adapter != null) {
            adapter.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // new Handler() binds to the current thread's looper, so the decorations are invalidated
        // on that thread 500 ms after the change.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.invalidateItemDecorations();
            }
        }, 500);
    }
}
