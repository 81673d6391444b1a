/*
 * Shares a recorded track by making sure it is public, uploading it when needed and building a
 * message with the track's activity hashtag, distance and server link. share is the entry point:
 * after a login check, makeTrackSharable works out whether the track, or for an unsent track the
 * user's default privacy, is public and asks for consent otherwise. A provider is then handed to
 * ShareSheet. Built with uploadTrack true, getGenericContent runs the upload first and emits null
 * if it fails, which ShareSheet treats as nothing to send.
 */
package com.normetia.viewranger.ui.share;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.Task;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.overlay.VRRouteCategoriesMgr;
import com.normetia.viewranger.android.sharing.VRLinkFactory;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.TracksService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.api.models.track.TrackApiModel;
import com.normetia.viewranger.overlay.VRRouteCategory;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.tasks.TrackUploadTask;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.dialog.TaskRunnerProgressDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.utils.SnackBarCompat;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class TrackShareContentProvider extends ShareContentProvider {
    VRTrack mTrack;
    Activity mActivity;
    /**
     * When true, every getGenericContent call goes through uploadTrack before the message is
     * built.
     */
    boolean mUploadTrack = false;

    public TrackShareContentProvider(Activity activity, VRTrack track, boolean uploadTrack){
        mTrack = track;
        mActivity = activity;
        mUploadTrack = uploadTrack;
    }

    @Override
    public Observable<ShareContent> getGenericContent() {

        if(mUploadTrack){
            return uploadTrack(mTrack).observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<Boolean, Observable<ShareContent>>() {
                @Override
                public Observable<ShareContent> call(Boolean aBoolean) {
                    if(aBoolean){
                        return getOldShareMessage();
                    }

                    // A false upload result becomes a single null emission, which doShare and the
                    // fallback URL mapping both skip.
                    return Observable.just(null);
                }
            });
        }

        return getOldShareMessage();
    }

    private Observable<ShareContentProvider.ShareContent> getOldShareMessage(){
        // The message is built once the category lookup emits, one ShareContent per category
        // emission.
        int categoryId = mTrack.getRouteCategory();
        Observable<VRRouteCategory> routeCategoryObservable = VRRouteCategoriesMgr.getInstance().getCategoryForId(categoryId);
        return routeCategoryObservable.map(new Func1<VRRouteCategory, ShareContentProvider.ShareContent>() {
            @Override
            public ShareContentProvider.ShareContent call(VRRouteCategory x) {
                String activityTag = getActivityTag(mActivity, x, VRRouteCategory.Texts.Adjective);
                // A track without a server id gets an empty url; since any text contains "",
                // doShare then appends no link.
                String url = "";
                if(mTrack.getServerId() != null){
                    url = VRLinkFactory.getTrackLink(mTrack.getServerId());
                }
                String message = String.format(mActivity.getResources().getString(R.string.share_past_track),
                        activityTag,
                        VRUnits.writeLengthToString(mTrack.getStats().getDistanceBlocking(true, null),
                                UserSettings.getInstance().getLengthType(), true), url + " ");

                if(message != null){
                    // Each pair of adjacent spaces becomes one, so an empty url followed by its
                    // added trailing space leaves a single gap.
                    message = message.replace("  ", " ");
                }

                ShareContent shareContent = new ShareContent();
                shareContent.text = message;
                shareContent.subject = mActivity.getString(R.string.share_message_subject);
                shareContent.url = url;
                return shareContent;
            }
        });
    }

    /**
     * Emits one Boolean then completes: true when the track or default setting is public or the
     * user agrees to publish, false on decline or cancel. Errors from the privacy lookup are
     * passed on as errors.
     */
    public static Observable<Boolean> makeTrackSharable(final Activity activity, final VRTrack track){
        Observable<Boolean> shouldBePublicObservable = track.getServerId() == null? isDefaultUserSettingPublic() : isTrackPublic(track);
        // cache shares one underlying subscription and replays its result to each subscriber, here
        // the progress dialog and the subscriber below.
        Observable<Boolean> cachedObservable = shouldBePublicObservable.cache();
        MaterialProgressDialog.runAndShow(activity, cachedObservable, null, null);
        // A subject is returned so that the answer can come later from a dialog button, not only
        // straight from the lookup.
        final PublishSubject<Boolean> publishSubject = PublishSubject.create();


        cachedObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                publishSubject.onError(e);
                publishSubject.onCompleted();
            }

            @Override
            public void onNext(Boolean o) {
                if (o) {
                    publishSubject.onNext(true);
                    publishSubject.onCompleted();
                } else {
                    // A private track or setting needs explicit agreement; cancelling the dialog
                    // counts the same as pressing cancel.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                    builder.content(R.string.track_publishWarning_text);

                    builder.negativeText(R.string.dialog_button_cancel);
                    builder.positiveText(R.string.track_publishWarning_agree);

                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            publishSubject.onNext(true);
                            publishSubject.onCompleted();
                        }
                    });
                    builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            publishSubject.onNext(false);
                            publishSubject.onCompleted();
                        }
                    });
                    builder.cancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            publishSubject.onNext(false);
                            publishSubject.onCompleted();
                        }
                    });

                    builder.show();
                }
            }
        });

        return publishSubject;
    }

    private static Observable<Boolean> isTrackPublic(VRTrack track){
        // A missing isPublic flag or any fetch error counts as not public, which leads to the
        // consent dialog instead of an error.
        return TracksService.getService().getTrack(track.getServerId(), false).map(new Func1<TrackApiModel, Boolean>() {
            @Override
            public Boolean call(TrackApiModel trackApiModel) {
                return trackApiModel.isPublic == null? false : trackApiModel.isPublic;
            }
        }).onErrorReturn(new Func1<Throwable, Boolean>() {
            @Override
            public Boolean call(Throwable throwable) {
                return false;
            }
        });
    }

    private static Observable<Boolean> isDefaultUserSettingPublic(){
        // Reads the account's default track privacy from the network only; a null setting or
        // "PRIVATE" means not public and any other value means public. The result is delayed by
        // one second.
        return UserService.getService().getMe(CacheService.CacheMode.NETWORK_ONLY).map(new Func1<User, Boolean>() {
            @Override
            public Boolean call(User user) {
                if(user.getTracksPrivacy() == null || user.getTracksPrivacy().equals("PRIVATE")){
                    return false;
                }
                return true;
            }
        }).delay(1, TimeUnit.SECONDS);
    }

    /**
     * Forces the upload to be public, shows an indeterminate progress dialog with no cancel
     * button, and maps the finished task to true only when it succeeded and the track then holds a
     * server id.
     */
    private Observable<Boolean> uploadTrack(final VRTrack track){
        TrackUploadTask task = new TrackUploadTask("track_upload", track);
        task.setEnforcePublic(true);
        TaskRunnerProgressDialog dialog = new TaskRunnerProgressDialog(mActivity, null);
        dialog.setMessage(VRApplication.getAppContext().getString(R.string.track_share_sending));

        dialog.setIndeterminate(true);
        dialog.setShowCancelButton(false);

        return dialog.run(task).observeOn(AndroidSchedulers.mainThread()).map(new Func1<Task, Boolean>() {
            @Override
            public Boolean call(Task task) {
                if(task.isError()){
                    // The snackbar is skipped when the activity is null or finishing, but false is
                    // still returned.
                    if (mActivity != null
                            && !mActivity.isFinishing()) {
                        SnackBarCompat.Builder builder = new SnackBarCompat.Builder(mActivity);
                        builder.withMessage(task.getErrorMessage());
                        builder.show();
                    }
                    return false;
                } else if(task.isCancelled()) {
                    return false;
                } else {
                    // A successful task that left no server id still counts as failure, since the
                    // share link is built from that id.
                    if (track.getServerId() == null) {
                        SnackBarCompat.Builder builder = new SnackBarCompat.Builder(mActivity);
                        builder.withMessage("Error: No track id received");
                        builder.show();
                        return false;
                    }
                }

                return true;
            }
        });
    }


    public static void share(final FragmentActivity activity, final VRTrack track){
        share(activity, track, null, -1, null, null);
    }

    /**
     * A negative quickShareTarget turns off type-based quick share. A non-negative one wins over
     * the preferred package and activity, and with neither set the full sheet opens. A null track
     * does nothing.
     */
    public static void share(final FragmentActivity activity, final VRTrack track, final String trackServerId, final int quickShareTarget, final String preferredPackageName, final String preferredActivityName){
        if(track == null)
            return;

        // An explicit server id takes precedence over the one stored on the track.
        String finalTrackServerId = trackServerId;
        if(finalTrackServerId == null && track.getServerId() != null){
            finalTrackServerId = track.getServerId();
        }

        final String finalTrackServerId1 = finalTrackServerId;

        FeatureNeedsLoginDialog.showOrRun(activity, 0, new Runnable() {
            @Override
            public void run() {
                makeTrackSharable(activity, track).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if(activity != null && !activity.isFinishing()) {
                            UnknownErrorDetailsDialog.show(activity, throwable);
                        }
                    }

                    @Override
                    public void onNext(Boolean shouldShare) {
                        if(shouldShare) {
                            // Upload is needed when there is no server id or the track is not
                            // marked public; for example a synced but private track is uploaded
                            // again with public enforced.
                            boolean requiresUpload = finalTrackServerId1 == null || !track.isPublic();
                            TrackShareContentProvider contentProvider = new TrackShareContentProvider(activity, track, requiresUpload);
                            if(quickShareTarget >= 0){
                                ShareSheet.quickShare(activity, quickShareTarget, contentProvider);
                            }else if(preferredPackageName != null && preferredActivityName != null){
                                ShareSheet.quickShare(activity, preferredPackageName, preferredActivityName, contentProvider);
                            } else {
                                ShareSheet.show(activity, contentProvider);
                            }
                        }
                    }
                });
            }
        }, null, true);
    }
}
