/*
 * Creates the list row view for a track media model by its exact class: Flickr, Twitter and
 * user-photo models each get their own view, all given the editing flag from the constructor.
 */
package com.normetia.viewranger.ui.track_details.image_selection;

import android.content.Context;
import android.view.ViewGroup;

import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.utils.CollectionAdapter;

public class ImagesDefaultViewFactory implements CollectionAdapter.ViewFactory {

    private boolean mAllowEditing;
    private long mTrackStartTime;
    private long mTrackEndTime;

    public ImagesDefaultViewFactory(boolean allowEditing, long trackStartTime, long trackEndTime) {
        mAllowEditing = allowEditing;
        mTrackStartTime = trackStartTime;
        mTrackEndTime =  trackEndTime;
    }

    @Override
    public AbstractModelView getModelView(Class modelClass, Context context, ViewGroup parent) {
        if (modelClass == TrackMediaApiModel.UserMedia.FlickrMediaInfo.class) {
            return new FlickrImageListItemView(context, parent, mAllowEditing);
        } else  if (modelClass == TrackMediaApiModel.UserMedia.TwitterMediaInfo.class) {
            return new TwitterListItemView(context, parent, mAllowEditing);
        } else if (modelClass == TrackMediaApiModel.UserMedia.UserPhotoApiModel.class) {
            // Only user-photo rows also receive the track start and end times.
            return new UserPhotoListItemView(context, parent, mAllowEditing, mTrackStartTime, mTrackEndTime);
        }
        // Any other class, including a subclass of these three, yields null because the checks
        // compare classes with ==.
        return null;
    }
}
