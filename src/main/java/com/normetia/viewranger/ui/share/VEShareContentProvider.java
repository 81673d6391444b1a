/*
 * Supplies a screenshot image for sharing, with a fixed subject and per-target text, and an image
 * MIME type so that only apps accepting images are offered. Each getter records an analytics event
 * when it is called, so building content counts as a share, and the generic path also logs a
 * recent location. Twitter and Facebook content are built directly and skip the generic event,
 * while email and messenger use the inherited getters and so go through getGenericContent.
 */
package com.normetia.viewranger.ui.share;

import android.app.Activity;
import android.net.Uri;

import com.normetia.viewranger.analytics.veanalytics.VEAnalytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.VRLocationProvider;

import rx.Observable;

public class VEShareContentProvider extends ShareContentProvider{
    Activity mActivity;
    Uri mImageUri;

    public VEShareContentProvider(Activity activity, Uri imageUri, int shareType){
        mActivity = activity;
        mImageUri = imageUri;
    }

    public VEShareContentProvider(Activity activity, Uri imageUri){
        mActivity = activity;
        mImageUri = imageUri;
    }

    @Override
    public Observable<ShareContent> getGenericContent() {
        VEAnalytics.getInstance().onSharedToOthers();
        return getContent();
    }

    private Observable<ShareContent> getContent(){
        VEAnalytics.getInstance().addLocation(
                VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinate(-1L),
                "userSharedPhotoInSkyline");
        ShareContent content = new ShareContent();
        content.text = mActivity.getString(R.string.virtualeye_screenshot_facebook_share_text);
        content.subject = mActivity.getString(R.string.virtualeye_screenshot_title);
        // The url is the image's encoded path, so doShare appends that path to the text unless the
        // text already contains it.
        content.url = mImageUri.getEncodedPath();
        content.imageUri = mImageUri;
        return Observable.just(content);
    }

    @Override
    public Observable<ShareContent> getFacebookContent() {
        VEAnalytics.getInstance().onSharedToFacebook();
        ShareContent content = new ShareContent();
        // The text is left null, so only the image, its path and the subject are sent.
        content.text = null;
        content.subject = mActivity.getString(R.string.virtualeye_screenshot_title);
        content.url = mImageUri.getEncodedPath();
        content.imageUri = mImageUri;

        return Observable.just(content);
    }

    @Override
    public Observable<ShareContent> getTwitterContent() {
        VEAnalytics.getInstance().onSharedToTwitter();
        ShareContent content = new ShareContent();
        // Uses its own text string, so Twitter gets wording that differs from the generic path.
        content.text = mActivity.getString(R.string.virtualeye_screenshot_twitter_share_text);
        content.subject = mActivity.getString(R.string.virtualeye_screenshot_title);
        content.url = mImageUri.getEncodedPath();
        content.imageUri = mImageUri;

        return Observable.just(content);
    }

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }
}
