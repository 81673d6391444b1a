/*
 * Fills an inflated track layout from one of three sources: a POI id, a server TrackInfo model or
 * a local VRTrack. A POI id is bound through the recording track when it matches, or else through
 * an asynchronous TrackStorage load that then calls the VRTrack binding. Track stats, route
 * category icons and the media count load off the main thread and are applied on it. mTrackId is
 * set on every bind; the POI load and stats results are dropped when it no longer matches, because
 * a recycled view may have been bound to another track meanwhile. mReduced and the forced sizes,
 * fixed at construction, decide which images are loaded and at what size.
 */
package com.normetia.viewranger.ui.main.views;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.overlay.VRRouteCategoriesMgr;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.TracksMediaService;
import com.normetia.viewranger.network.api.models.track.TrackInfo;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRouteCategory;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackStats;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.ui.views.StarsView;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Represents a single track, shows information related to the track (title, thumbnail, type)
 */

public class TrackView extends LinearLayout {
    private String mTrackId = null;
    private TextView titleText;
    private TextView topRightText;
    private TextView descriptionText;
    private UrlImageView pathImage;
    private UrlImageView trackImage;
    private UrlImageView profileImage;
    private TextView lengthText;
    private TextView difficultyText;
    /**
     * Zero means not forced; a non-zero value overrides the card's layout size and the size of the
     * locally rendered track image.
     */
    int forcedWidth = 0, forcedHeight = 0;
    private CardView cardView;
    private UrlImageView routeCategoryImage;
    private TextView modDate;
    private TextView ratingText;
    /**
     * When true, no track image, path image or media count is loaded, and the media indicator
     * stays hidden.
     */
    private boolean mReduced = false;
    private StarsView starsView;
    private View mediaIndicator;

    /**
     * Any of these views may be absent from the inflated layout, so each later use checks for
     * null. Each card dimension is overridden on its own: forcedWidth 300 with forcedHeight 0 sets
     * width 300 and keeps the layout's height.
     */
    public TrackView(Context context, int layout, int forcedWidth, int forcedHeight, boolean reduced, boolean cardLayout) {
        super(context);
        mReduced = reduced;
        this.forcedWidth = forcedWidth;
        this.forcedHeight = forcedHeight;
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(layout, this, true);
        trackImage = findViewById(R.id.route_image);
        profileImage = findViewById(R.id.profile_image);
        View routeImageContainer = findViewById(R.id.route_image_container);
        pathImage = findViewById(R.id.path_image);
        titleText = findViewById(R.id.title_text);
        descriptionText = findViewById(R.id.description);
        routeCategoryImage = findViewById(R.id.routeinfo_type);
        lengthText = findViewById(R.id.routeinfo_length);
        topRightText = findViewById(R.id.text_topright);
        difficultyText = findViewById(R.id.routeinfo_difficulty);
        cardView = findViewById(R.id.cardview);
        modDate = findViewById(R.id.routeinfo_moddate);
        starsView = findViewById(R.id.stars_view);
        mediaIndicator = findViewById(R.id.hasMediaIndicator);

        if (cardView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // set radius so the image is not go beyond the card
                cardView.setRadius(ScreenUtils.dpF(1));
            }
            ViewGroup.LayoutParams params = cardView.getLayoutParams();
            if (forcedWidth != 0) {
                params.width = forcedWidth;
            }
            if (forcedHeight != 0) {
                params.height = forcedHeight;
            }
            cardView.setLayoutParams(params);
        }

        // The description is limited to one visible line and its whitening layer is hidden.
        if (descriptionText != null) {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setLines(1);
            View desc_whitening = findViewById(R.id.description_whitening_layer);
            if (desc_whitening != null) {
                desc_whitening.setVisibility(View.GONE);
            }
        }
        if (profileImage != null) {
            profileImage.setVisibility(GONE);
        }
        if (this.starsView != null) {
            this.starsView.setVisibility(GONE);
        }

    }

    /**
     * Only when no height is forced does the track image get a fixed aspect ratio; with a forced
     * height, the card's layout params decide its size.
     */
    private void updateImageSize() {
        if (trackImage == null) {
            return;
        }

        if (forcedHeight == 0) {
            trackImage.setAspectRatio(1.8947369f);
        }

    }

    /**
     * The POI id is turned into a base object id and stored before anything loads, so a late
     * result for an earlier binding can be recognised and dropped. If the id belongs to the
     * current recording track, binding runs at once from the controller; otherwise the track loads
     * from TrackStorage and is bound on the main thread.
     */
    public void bindData(int poiId) {
        updateImageSize();

        mTrackId = VRTrack.getBaseObjectIdFromPoiId(poiId);
        clearData();

        if (VRRecordTrackControllerKeeper.getRecordTrack() != null &&
                VRRecordTrackControllerKeeper.getRecordTrack().getPOIID() == poiId) {
            com.normetia.viewranger.overlay.VRRecordTrackController rec_ctrl = VRRecordTrackControllerKeeper.getInstance(getContext());
            bindData(rec_ctrl.getRecordTrack());
        } else {
            TrackStorage.getInstance().loadTrack(poiId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<VRTrack>() {
                        @Override
                        public void call(VRTrack vrTrack) {
                            // A missing track replaces the title and description with the
                            // not-found messages and binds nothing else.
                            if (vrTrack == null) {
                                if (titleText != null) {
                                    titleText.setText(R.string.errortitle_FailedtofindTrack);
                                }
                                if (descriptionText != null) {
                                    descriptionText.setText(R.string.errorcontent_FailedtofindTrack);
                                }
                                return;
                            }
                            // Example: bound to A, then rebound to B before A's load finishes; A's
                            // result then meets mTrackId B and is ignored.
                            if (mTrackId != null && vrTrack.getBaseObjectId().equals(mTrackId)) {
                                bindData(vrTrack);
                            }
                        }
                    });
        }
    }

    /**
     * Binds a server track model. track.id, turned into a string, becomes mTrackId, and the fields
     * are cleared before they are filled.
     */
    public void bindData(TrackInfo track) {
        updateImageSize();

        mTrackId = String.valueOf(track.id);
        clearData();
        if (titleText != null) {
            titleText.setText(track.name);
        }


        if(pathImage != null)
            pathImage.setVisibility(GONE);
        if (lengthText != null) {
            // The distance is multiplied by 1000 before formatting, so 2.5 is passed as 2500, and
            // it is written in the user's chosen length unit.
            String text = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), track.distance*1000f, UserSettings.getInstance().getLengthType(), true);
            lengthText.setText(text);
        }

        if (modDate != null) {
            modDate.setVisibility(GONE);
        }

        if (trackImage != null && !mReduced) {
            trackImage.setImageResource(R.drawable.route_placeholder);
            trackImage.setColorFilter(null);
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // The smaller screen side is requested as the image width, so the request is the same
            // in portrait and landscape.
            int smallestSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            trackImage.setImageUrl(track.overviewImage,smallestSize,0);
        }
        if (profileImage != null) {
            // The author's picture is shown only when the author has an id; otherwise it stays
            // hidden.
            if (track.getAuthor().id!=null) {
                profileImage.setImageUrl(track.getAuthor().id,true);
                profileImage.setVisibility(VISIBLE);
            } else {
                profileImage.setVisibility(GONE);
            }
        }

        if (topRightText != null)
            topRightText.setVisibility(GONE);

        if(mediaIndicator != null) {
            // The indicator follows the model's media count: visible only if the count is above
            // zero and the view is not reduced.
            if(mReduced || track.media.TotalCount <= 0)
                mediaIndicator.setVisibility(GONE);
            else
                mediaIndicator.setVisibility(VISIBLE);
        }
    }

    /**
     * Binds a local track. Title, status label and image URLs are set right away; stats, the
     * category icon and the media indicator are filled in asynchronously.
     */
    public void bindData(VRTrack track) {
        updateImageSize();

        mTrackId = track.getBaseObjectId();
        if (titleText != null) {
            titleText.setText(track.getName());
        }

        if (topRightText != null) {
            // Label priority: the recording track first (recording or paused text), then a track
            // needing sync; any other track hides the label and empties its text.
            if (VRRecordTrackControllerKeeper.isRecordTrack(track)) {
                topRightText.setVisibility(VISIBLE);
                topRightText.setBackgroundColor(0xFFFF6666);
                topRightText.setTextColor(0xFF000000);
                if (VRRecordTrackControllerKeeper.isRecording()) {
                    topRightText.setText(R.string.MA_RecordingTrack_label_recording);
                } else {
                    topRightText.setText(R.string.MA_RecordingTrack_label_paused);
                }
            } else if (track.needsSync()) {
                topRightText.setVisibility(VISIBLE);
                topRightText.setBackgroundColor(0xFFFFD966);
                topRightText.setTextColor(0xFF000000);
                topRightText.setText(R.string.MA_Sync_label);
            } else {
                topRightText.setVisibility(View.GONE);
                topRightText.setText("");
            }
        }
        if (!mReduced) {
            if (pathImage != null) {
                pathImage.setVisibility(VISIBLE);
                pathImage.setImageDrawable(null);
                // The URL holds a 20dp square size, the base object id and the last-modified time,
                // so an edited track gives a different URL.
                pathImage.setImageUrl("localrender://objectwithoutmap/" + ScreenUtils.dp(20) + "/" + ScreenUtils.dp(20) + "/" + track.getBaseObjectId() + "?moddate=6.2.30-" + track.getLastModifiedTime());
            }
        }
        if (ratingText != null) {
            ratingText.setVisibility(GONE);
        }
        if (trackImage != null && !mReduced) {
            trackImage.setImageResource(R.drawable.route_placeholder);
            trackImage.setColorFilter(null);
            renderTrackLocally(track);
        }

        showTrackStats(track);
        setRouteCategoryImage(track.getRouteCategory());

        if(!mReduced) {
            // The server id and POI id are both passed so that media not yet uploaded can be
            // merged in.
            setPhotoIndicator(track.mTrackServerId, track.getPOIID());
        }

    }

    /**
     * Returns without a request when there is neither a server id nor a non-negative POI id, e.g.
     * null and -1. Results come from cache then network. Unlike the stats path, no check is made
     * that the view still shows the same track.
     */
    private void setPhotoIndicator(String trackServerId, int poidId) {
        if(trackServerId == null && poidId < 0)
            return;

        TracksMediaService.getService()
                .getTrackMediaAndMergeWithNotYetUploadedPhotos(trackServerId, poidId, false, CacheService.CacheMode.CACHE_THEN_NETWORK)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TrackMediaApiModel>() {
                    @Override
                    public void call(TrackMediaApiModel trackMediaApiModel) {
                        // A null model leaves the indicator as it was.
                        if(trackMediaApiModel == null || mediaIndicator == null)
                            return;

                        if(trackMediaApiModel.TotalCount >0 )
                            mediaIndicator.setVisibility(View.VISIBLE);
                        else
                            mediaIndicator.setVisibility(View.GONE);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any error hides the indicator.
                        if (mediaIndicator != null)
                            mediaIndicator.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Applies computed stats on the main thread. Length and duration are skipped for the recording
     * track, and the date goes to both the description and the modification-date field. A key
     * missing from the map leaves its field as cleared.
     */
    private void showTrackStats(final VRTrack track) {
        getTrackStats(track)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<HashMap<String, String>>() {
                    @Override
                    public void call(HashMap<String, String> stats) {
                        if(track.getBaseObjectId().equals(mTrackId)== false)
                            return; //view has meanwhile been bound to another track

                        boolean isRecordTrack = VRRecordTrackControllerKeeper.isRecordTrack(track);
                        if (!isRecordTrack) {
                            if (lengthText != null && stats.containsKey("length")) {
                                lengthText.setText(stats.get("length"));
                            }
                            if (difficultyText != null && stats.containsKey("duration")) {
                                difficultyText.setVisibility(VISIBLE);
                                difficultyText.setText(stats.get("duration"));
                            }
                        }
                        if (descriptionText != null && stats.containsKey("date")) {
                            descriptionText.setVisibility(VISIBLE);
                            descriptionText.setText(stats.get("date"));
                        }
                        if (modDate != null && stats.containsKey("date")) {
                            modDate.setText(stats.get("date"));
                        }
                    }
                });
    }

    /**
     * The stat calls block, so the work runs on the disk scheduler. It emits exactly one map and
     * completes. A key is added only when its value is valid, and the subscriber relies on that.
     */
    private Observable<HashMap<String, String>> getTrackStats(final VRTrack track) {
        return Observable.create(new Observable.OnSubscribe<HashMap<String, String>>() {
            @Override
            public void call(Subscriber<? super HashMap<String, String>> subscriber) {
                HashMap<String, String> stats = new HashMap<String, String>();
                double distance = track.getStats().getDistanceBlocking(false, null);
                long duration = track.getStats().getDurationBlocking(false, null);
                // Cached stats are recalculated only when the distance is NaN or the duration is
                // negative, and only for tracks with fewer than 2000 points or flagged as
                // recording. A 5000-point track with a NaN distance is not recalculated, so it
                // gets no length key.
                if ((Double.isNaN(distance) || duration < 0) && (track.getCount() < 2000 || track.isRecordingTrackFlag())) {
                    VRTrackStats.SpeedDistanceDurationHeightStats updated = track.getStats().getUpdatedDistanceStatsBlocking(null);
                    distance = updated.getLength();
                    duration = updated.getTotalDuration();
                }
                // Zero, negative or NaN distances add no length entry.
                if (distance > 0) {
                    String distance_rounded = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), distance, UserSettings.getInstance().getLengthType(), true);
                    stats.put("length", distance_rounded);
                }
                if (duration >= 0) {
                    String duration_hms = DistanceFormatter.writeHoursMinutesSecondsFromMillis(duration);
                    // A null formatting result adds no duration entry.
                    if (duration_hms != null) {
                        stats.put("duration", duration_hms);
                    }
                }
                long date = track.getStats().getFirstTimeBlocking();
                // The first timestamp is written as a date with the device's default date format;
                // zero or negative adds no date entry.
                if (date > 0) {
                    String datetext = DateFormat.getDateInstance().format(new Date(date));
                    stats.put("date", datetext);
                }

                subscriber.onNext(stats);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    /**
     * A category id of -1 means no category and hides the icon. Otherwise the icon is cleared and
     * shown while the category is looked up, and a null result hides it.
     */
    private void setRouteCategoryImage(int categoryId) {
        if (routeCategoryImage == null) {
            return;
        }
        if (categoryId == -1) {
            routeCategoryImage.setImageDrawable(null);
            routeCategoryImage.setVisibility(View.GONE);
            return;
        }

        routeCategoryImage.setVisibility(VISIBLE);
        routeCategoryImage.setImageDrawable(null);
        VRRouteCategoriesMgr.getInstance()
                .getCategoryForId(categoryId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VRRouteCategory>() {
                    @Override
                    public void call(VRRouteCategory category) {
                        // The icon URL comes from the category found; it is not cached here.
                        if(category != null) {
                            routeCategoryImage.setVisibility(VISIBLE);
                            routeCategoryImage.setImageUrl(category.getIconUrl(), true);
                        }
                        else {
                            routeCategoryImage.setVisibility(GONE);
                            routeCategoryImage.setImageDrawable(null);
                        }
                    }
                });
    }

    /**
     * With a forced width, both forced values are used as they are, so a forced width with
     * forcedHeight 0 requests a height of 0. Without one, the width is the smaller screen side and
     * the height uses the same ratio as updateImageSize, e.g. width 1000 gives 1000 / 1.8947369 ≈
     * 527.8, truncated to 527.
     */
    private void renderTrackLocally(final VRTrack track) {
        int width, height;
        if (forcedWidth != 0) {
            width = forcedWidth;
            height = forcedHeight;
        } else {
            width = ScreenUtils.getSmallestSize();
            height = (int) (width / 1.8947369f);
        }

        // As with the path image, the last-modified time is part of the URL, so an edited track is
        // rendered again under a new URL.
        trackImage.
                setImageUrl("localrender://objectonmap/" + width + "/" + height + "/" + track.getBaseObjectId() + "?moddate=6.2.30-" + track.getLastModifiedTime());
    }

    /**
     * The description, length, difficulty and title fields are emptied but keep their
     * visibility. The date field is emptied and shown again. The path image, top-right label
     * and rating are hidden.
     */
    private void clearData() {
        if (pathImage != null) {
            pathImage.setVisibility(GONE);
        }
        if (descriptionText != null) {
            descriptionText.setText("");
        }
        if (lengthText != null) {
            lengthText.setText("");
        }
        if (difficultyText != null) {
            difficultyText.setText("");
        }
        // The track image goes back to the placeholder with no colour filter, so a recycled view
        // does not show the previous track's image.
        if (trackImage != null) {
            trackImage.setImageResource(R.drawable.route_placeholder);
            trackImage.setColorFilter(null);
        }
        if (routeCategoryImage != null) {
            // The category icon is emptied but keeps its visibility; setRouteCategoryImage decides
            // later whether it shows.
            routeCategoryImage.setImageBitmap(null);
        }

        if (topRightText != null)
            topRightText.setVisibility(GONE);

        if (ratingText != null)
            ratingText.setVisibility(GONE);

        if (titleText != null) {
            titleText.setText("");
        }
        if (modDate != null) {
            modDate.setText("");
            modDate.setVisibility(VISIBLE);
        }
    }
}
