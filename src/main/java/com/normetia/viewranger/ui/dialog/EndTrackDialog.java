/*
 * Shows the dialog for ending a track recording, where the user names the track, may rate the
 * route it followed, and picks save, discard or keep recording. Save and discard both stop
 * navigation first. Save renames and stores the track, sends a rating when allowed, then calls
 * onFinish(false). Discard hands the track to DeleteBaseObjectDialog, whose callback calls
 * onFinish(true). Screen rotation is locked while the dialog is open and released when it is
 * dismissed.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.network.api.models.route.CreatedRouteReview;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.StarsView;
import com.normetia.viewranger.utils.MiscUtils;

import rx.functions.Action1;

public class EndTrackDialog {

    /**
     * Must be an Activity for show, which casts it without a check to inflate its layout; the
     * rotation code checks instanceof first.
     */
    private Context mContext;

    public EndTrackDialog(Context context){
        mContext = context;
    }

    public void show(final VRTrack track, final String routeId) {
        View editTextHolder = ((Activity) mContext).getLayoutInflater().inflate(R.layout.view_end_track, null);
        final EditText nameText = (EditText) editTextHolder.findViewById(R.id.etName);
        final StarsView starsView = (StarsView) editTextHolder.findViewById(R.id.starsView);

        // A track without a name keeps the field's layout default instead of getting a null text.
        if (track.getName() != null) {
            nameText.setText(track.getName());
        }

        // Hides the rating title under the same three conditions that save checks again before
        // sending a rating.
        if (routeId == null || !MiscUtils.isNetworkConnected() || !VRMapDocument.getDocument().getUserLoggedIn()) {
            editTextHolder.findViewById(R.id.ratingTitle).setVisibility(View.GONE);
        }

        // Locks rotation for the dialog's lifetime; the dismiss listener below sets the
        // orientation back to unspecified.
        if (mContext instanceof Activity) {
            MiscUtils.disableRotation((Activity) mContext);
        }
        // The negative button has no handler, so keep recording only dismisses the dialog and
        // leaves navigation and the recording running.
        new MaterialDialog.Builder(mContext)
                .title(R.string.end_track_q)
                .customView(editTextHolder, false)
                .positiveText(R.string.save_track)
                .neutralText(R.string.discard)
                .negativeText(R.string.keep_recording_track)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        stopNavigating();

                        // Name and rating are read when the button is tapped, so edits made up to
                        // that moment are kept.
                        save(track, routeId, nameText.getText().toString(), starsView.getRating());
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        stopNavigating();

                        delete(track);
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mContext instanceof Activity) {
                            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }
                })
                .show();
    }

    /**
     * Rate is unboxed in the check below, and only ratings above zero are sent.
     */
    private void save(VRTrack track, final String routeId, String name, Float rate) {
        track.setName(name);
        // Flags the track's points before saveObject so that they are written along with the new
        // name.
        track.setPointsNeedResave();
        VRObjectEditor.saveObject(track);

        // Network and login are checked again here because they may have changed while the dialog
        // was open. intValue truncates, so a rating of 3.5 is sent as 3.
        if (routeId != null && MiscUtils.isNetworkConnected() && VRMapDocument.getDocument().getUserLoggedIn() && rate > 0) {
            RoutesService.getService().rate(routeId, rate.intValue())
                    .subscribe(new Action1<CreatedRouteReview>() {
                        @Override
                        public void call(CreatedRouteReview review) {
                            // reload the route from the network after rating it
                            RoutesService.getService()
                                    .getMyRoute(routeId, CacheService.CacheMode.NETWORK_ONLY)
                                    .subscribe(new Action1<RouteInfo>() {
                                        @Override
                                        public void call(RouteInfo routeInfo) {

                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {

                                        }
                                    });
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }

        // Runs once the local save is done and does not depend on the result of the rating
        // request.
        onFinish(false);
    }

    /**
     * onFinish(true) is reached only through the Runnable given to DeleteBaseObjectDialog, never
     * directly.
     */
    private void delete(VRTrack track) {
        DeleteBaseObjectDialog.show(mContext, track, new Runnable() {
            @Override
            public void run() {
                onFinish(true);
            }
        });
    }

    /**
     * Does nothing here; callers override it to react after a save (false) or a deletion (true).
     */
    public void onFinish(boolean deleted) {}

    /**
     * Both the save and the discard paths stop navigation before any other work.
     */
    private void stopNavigating(){
        VRNavigator.getInstance().stopNavigating();
    }
}
