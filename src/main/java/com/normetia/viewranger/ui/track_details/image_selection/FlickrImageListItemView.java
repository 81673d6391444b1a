/*
 * Shows one Flickr photo of a track as a list row. update loads the photo's URLs into the image
 * view, a tap on the row opens them full screen, and when editing is allowed an overflow menu
 * offers removal. Removal first reloads the track's media, then uploads a comma-separated list of
 * deleted Flickr ids. The row is hidden and the images tab reloaded only once the server's reply
 * lists the chosen id. mTrackInfo, set by update, is shared by the tap handler and the delete
 * path, and both do nothing while it is null.
 */
package com.normetia.viewranger.ui.track_details.image_selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.TracksMediaService;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;
import com.normetia.viewranger.network.api.models.track.TrackMediaDeleteResponse;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.track_details.MediaCardFullscreenActivity;
import com.normetia.viewranger.ui.track_details.TrackDetailsActivity;
import com.normetia.viewranger.ui.track_details.tabs.images.TrackDetailsImagesFragment;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.ArrayList;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FlickrImageListItemView extends AbstractModelView<TrackMediaApiModel.UserMedia.FlickrMediaInfo> {

    UrlImageView mImageView;
    ViewGroup parentView;
    TrackMediaApiModel.UserMedia.FlickrMediaInfo mTrackInfo = null;
    Context mContext;
    /**
     * Filled by deleteImage with each id it puts into the upload list.
     */
    ArrayList<String> deletedIds = new ArrayList<>();

    public FlickrImageListItemView(Context context, ViewGroup parent, final boolean allowEditing) {

        super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_track_media_flickr, parent, false));

        parentView = parent;
        mContext = context;

        mImageView = (UrlImageView) itemView.findViewById(R.id.image);

        ImageView mediaLogo = (ImageView) itemView.findViewById(R.id.mediaLogo);

        View overflowbutton = itemView.findViewById(R.id.dropdownMenu);
        overflowbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popup = new PopupMenu(mContext, itemView.findViewById(R.id.dropdownMenu));

                // Menu item id; the click listener below tests for this same value, 1.
                int MODEL_DELETE = 1;
                popup.getMenu().add(1, MODEL_DELETE, 1, mContext.getResources().getString(R.string.trackMedia_media_option_removebutton));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == 1) {
                            // The deletion is handed to FeatureNeedsLoginDialog.showOrRun as a
                            // Runnable, using the context of the parent list.
                            FeatureNeedsLoginDialog.showOrRun(parentView.getContext(), 0, new Runnable() {
                                @Override
                                public void run() {
                                    deleteImage();
                                }
                            }, null, true);
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });

        // Read-only rows hide the overflow button but can still be tapped to open the photo.
        if (!allowEditing) {
            overflowbutton.setVisibility(View.GONE);
        }

        itemView.setClickable(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mTrackInfo stays null until update has bound a model, so a tap before that does
                // nothing.
                if (mTrackInfo != null) {
                    showImage(mTrackInfo);
                }
            }
        });
    }

    @Override
    protected void update(TrackMediaApiModel.UserMedia.FlickrMediaInfo modelToView, Object tag) {
        if (modelToView == null) {
            return;
        }

        mTrackInfo = modelToView;

        // Only a model whose Deleted flag is present and false gets its image loaded; a null or
        // true flag leaves the view untouched. The bitmap is cleared before the new URLs are set,
        // and 1.3333334 is a 4:3 width-to-height ratio.
        if (null != mTrackInfo.Deleted && !mTrackInfo.Deleted) {
            mImageView.setImageBitmap(null);
            mImageView.setImageUrl(mTrackInfo.getURLs(mContext));
            mImageView.setAspectRatio(1.3333334f);
        }
    }

    private void showImage(TrackMediaApiModel.UserMedia.FlickrMediaInfo track) {
        itemView.getContext().startActivity(MediaCardFullscreenActivity.createIntent(itemView.getContext(), track.getURLs(mContext)));
    }

    private void deleteImage() {
        if (mTrackInfo != null) {
            deleteImage(mTrackInfo.getTrackID(), mTrackInfo.getId());
        }
    }

    private void deleteImage(String trackId, final String imageId) {
        final String ftrackId = trackId;
        // The current media list is requested in NETWORK_ONLY mode, so the deleted flags come from
        // this fetch.
        TracksMediaService.getService().getTrackMedia(ftrackId, false, CacheService.CacheMode.NETWORK_ONLY)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TrackMediaApiModel>() {
                    @Override
                    public void call(TrackMediaApiModel tracks) {
                        // The server expects the full list of deleted ids, so the already deleted ones are sent again
                        StringBuilder deletedItems = new StringBuilder();
                        for (int i = 0; i < tracks.UserMedia.Flickr.size(); i++) {
                            TrackMediaApiModel.UserMedia.FlickrMediaInfo flickr = tracks.UserMedia.Flickr.get(i);

                            // Example: Flickr ids a (deleted), b, c (deleted) with b chosen gives
                            // "a,c," here and "a,c,b" after the append below; the chosen id is
                            // skipped here even if already flagged, so it appears only once.
                            if (Boolean.TRUE.equals(flickr.Deleted) && !flickr.getId().equalsIgnoreCase(imageId)) {
                                deletedIds.add(flickr.getId());
                                deletedItems.append(flickr.getId()).append(",");
                            }
                        }

                        // The chosen id always goes last, with no trailing comma.
                        deletedIds.add(imageId);
                        deletedItems.append(imageId);

                        if (deletedIds.size() > 0) {
                            // The track id must be numeric, or Integer.parseInt throws
                            // NumberFormatException.
                            int id = Integer.parseInt(ftrackId);
                            TracksMediaService.getService().uploadDeletedIds(id, "flickr", deletedItems.toString())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<TrackMediaDeleteResponse>() {
                                        @Override
                                        public void call(TrackMediaDeleteResponse trackMediaDeleteResponse) {
                                            // The reply's deletedIds is split on commas and each
                                            // entry is compared case-insensitively with the chosen
                                            // id; only a match changes the row.
                                            String[] deletedMedia = trackMediaDeleteResponse.deletedIds.split(",");
                                            for (String item: deletedMedia) {
                                                if (item.equalsIgnoreCase(imageId)) {
                                                    if (mTrackInfo != null) {
                                                        mTrackInfo.Deleted = true;
                                                        // Besides hiding the row, this reloads the images
                                                        // tab, which is tab index 2 of the
                                                        // TrackDetailsActivity fragment; the casts need the
                                                        // parent's context to be that activity.
                                                        itemView.setVisibility(View.GONE);
                                                        ((TrackDetailsImagesFragment) ((TrackDetailsActivity) parentView.getContext()).getFragment().getTabFragment(2)).load(false);
                                                    }
                                                }
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            // A failed upload leaves the row as it was.
                                        }
                                    });
                        }
                }
            }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only HTTP errors from the media fetch show a dialog, with the no-media
                        // title and a cancel button; any other error is dropped.
                        if (throwable instanceof HttpException) {

                            MaterialDialog.Builder builder = new MaterialDialog.Builder(itemView.getContext());
                            builder.title(mContext.getResources().getString(R.string.trackMedia_no_media_dialog_title));
                            builder.negativeText(R.string.dialog_button_cancel);
                                    builder.show();

                        };
                    }
            });
    }
}
