/*
 * Shows one Picasa image of a track as a list row, loading its URLs into a URL image view and
 * opening a fullscreen viewer on tap. A popup menu on the row offers removal, which goes through
 * the login dialog and then fetches the track's current media from the network. It builds a
 * comma-separated list of ids already flagged deleted plus this image's id, and uploads it. When
 * the server's reply names this image, the bound info is marked deleted, the row is hidden and the
 * images tab of the hosting track details screen reloads. mTrackInfo, set by update(), is the
 * state shared by the tap, menu and delete paths.
 */
package com.normetia.viewranger.ui.track_details.image_selection;

import android.content.Context;
import androidx.appcompat.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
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
import com.normetia.viewranger.android.R;

import java.util.ArrayList;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PicasaImageListItemView extends AbstractModelView<TrackMediaApiModel.UserMedia.PicasaMediaInfo> {

    UrlImageView mIconView;
    ImageView mediaLogo;
    TrackMediaApiModel.UserMedia.PicasaMediaInfo mTrackInfo = null;
    ViewGroup parentView;
    Context mContext;

    /**
     * Accumulates ids across calls; the string actually uploaded is built fresh in each call.
     */
    ArrayList<String> deletedIds = new ArrayList<>();

    public PicasaImageListItemView(final Context context, ViewGroup parent) {
        super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_picasa_image, parent, false));
        parentView = parent;
        mContext = context;
        mIconView = (UrlImageView) itemView.findViewById(R.id.image);
        mediaLogo = (ImageView) itemView.findViewById(R.id.mediaLogo);
        itemView.findViewById(R.id.menu_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new androidx.appcompat.widget.PopupMenu(mContext, itemView.findViewById(R.id.menu_container));
                // A single entry whose group, id and order are all 1; the click handler below
                // matches on item id 1.
                menu.getMenu().add(1, 1, 1, mContext.getResources().getString(com.normetia.viewranger.utilsandroid.R.string.trackMedia_media_option_removebutton));
                menu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == 1) {
                            // The delete is handed over as a Runnable, so it runs only through the
                            // login dialog's showOrRun path.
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
                menu.show();
            }
        });
        itemView.setClickable(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the first bind do nothing, since no image info is set yet.
                if (mTrackInfo != null) {
                    showImage(mTrackInfo);
                }
            }
        });
    }

    @Override
    protected void update(TrackMediaApiModel.UserMedia.PicasaMediaInfo trackMedia, Object dataset) {
        // A null item leaves the previous binding and picture in place.
        if (trackMedia == null) {
            return;
        }
        mTrackInfo = trackMedia;

        // Only items explicitly flagged as not deleted get an image; with a null or true flag the
        // view is not cleared and keeps whatever it showed before.
        if (mTrackInfo != null && mTrackInfo.Deleted != null && (!mTrackInfo.Deleted)) {
            mIconView.setImageUrl(mTrackInfo.getURLs(mContext));
            mIconView.setAspectRatio(4.f / 3.f);
        }
    }


    private void showImage(TrackMediaApiModel.UserMedia.PicasaMediaInfo trackInfo) {
        // Opens the fullscreen viewer with the same URLs the thumbnail was loaded from.
        itemView.getContext().startActivity(MediaCardFullscreenActivity.createIntent(itemView.getContext(), trackInfo.getURLs(mContext)));

    }

    private void deleteImage() {
        // Uses whatever info is bound when the menu choice is made, so nothing happens before
        // update() has bound an item.
        if (mTrackInfo != null) {
            getDeletedIDs(mTrackInfo.getTrackID(), mTrackInfo.getId());
        }
    }

    public void getDeletedIDs(final String trackid, final String imageId) {
        // NETWORK_ONLY reads the server's current media state, and the callbacks are moved to the
        // main thread because they touch views and show dialogs.
        TracksMediaService.getService().getTrackMedia(trackid, false, CacheService.CacheMode.NETWORK_ONLY).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<TrackMediaApiModel>() {
            @Override
            public void call(TrackMediaApiModel trackMediaApiModel) {
                // Collect the ids already marked deleted, plus the one being removed now
                StringBuilder deletedIdsstring = new StringBuilder();
                for (TrackMediaApiModel.UserMedia.PicasaMediaInfo d : trackMediaApiModel.UserMedia.Picasa) {
                    // Collects images already flagged deleted, skipping this image's id
                    // (case-insensitively) so it is not listed twice. Example: with ids a
                    // (deleted), b and c (deleted), removing b gives "a,c,b".
                    if (Boolean.TRUE.equals(d.Deleted) && !d.getId().equalsIgnoreCase(imageId)) {
                        deletedIds.add(d.getId());
                        deletedIdsstring.append(d.getId());
                        deletedIdsstring.append(",");
                    }
                }

                // This id goes last with no trailing comma, which is why each earlier id carries
                // its own comma.
                deletedIds.add(imageId);
                deletedIdsstring.append(imageId);
                if (deletedIds.size() > 0) {
                    // The track id arrives as a string but the upload takes an int; a non-numeric
                    // id throws NumberFormatException inside this callback.
                    final int id = Integer.parseInt(trackid);
                    TracksMediaService.getService().uploadDeletedIds(id, "picasa", deletedIdsstring.toString())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<TrackMediaDeleteResponse>() {
                                @Override
                                public void call(TrackMediaDeleteResponse o) {
                                    // The reply is itself a comma-separated id list, and the row
                                    // is removed only if it names this image, compared
                                    // case-insensitively.
                                    String[] deletedids = o.deletedIds.split(",");
                                    for (String deletedid : deletedids) {
                                        if (deletedid.equalsIgnoreCase(imageId)) {
                                            if (mTrackInfo != null) {
                                                mTrackInfo.Deleted = true;
                                                itemView.setVisibility(View.GONE);
                                                // Casts the parent's context to TrackDetailsActivity
                                                // and takes its tab 0 as the images fragment, then
                                                // reloads that list so it reflects the removal.
                                                TrackDetailsImagesFragment mediaCardImages = (TrackDetailsImagesFragment) ((TrackDetailsActivity) parentView.getContext()).getFragment().getTabFragment(0);
                                                mediaCardImages.load(false);
                                            }
                                        }
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable e) {
                                    // The row stays visible when the removal cannot be sent.
                                }
                            });
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                // Only HTTP errors from the media fetch show the no-media dialog; other failures
                // are ignored and nothing is uploaded.
                if (e instanceof HttpException) {
                    //nothing to delete
                    MaterialDialog.Builder errorMessage = new MaterialDialog.Builder(itemView.getContext())
                            .title(mContext.getResources().getString(com.normetia.viewranger.utilsandroid.R.string.trackMedia_no_media_dialog_title))
                            .negativeText(com.normetia.viewranger.utilsandroid.R.string.dialog_button_cancel);
                    errorMessage.show();
                }
            }
        });
    }


}
