/*
 * Confirms deletion of a map object with a message that matches its kind, then deletes it through
 * the object editor and runs an optional follow-up. The two-argument overload passes no follow-up.
 */
package com.normetia.viewranger.ui.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

public class DeleteBaseObjectDialog {
    public static void show(final Context context, final VRBaseObject object){
        DeleteBaseObjectDialog.show(context, object, null);
    }

    public static void show(final Context context, final VRBaseObject object, final Runnable runOnDeletion ){
        // Default text for any object not matched below. The checks run in order, and a later
        // match overwrites an earlier one.
        String message = context.getString(R.string.deletedialog_confirmation_other);

        if( object instanceof VRRoute)
            message = context.getString(R.string.deletedialog_confirmation_route);
        if( object instanceof VRTrack)
            message = context.getString(R.string.deletedialog_confirmation_track);
        if( object instanceof VRUserMarkerPoint) {
            // A marker point that belongs to a route is treated as a waypoint, and one without a
            // route as a point of interest.
            if (object.getRoute() != null){
                message = context.getString(R.string.deletedialog_confirmation_waypoint);
            } else{
                message = context.getString(R.string.deletedialog_confirmation_POI);
            }
        }
        if (object instanceof VRBuddy){
            message = context.getString(R.string.deletedialog_confirmation_BuddyBeacon);
        }

        MaterialDialog.Builder b = new MaterialDialog.Builder( context );
        b.content(message);
        b.positiveText(R.string.deletedialog_button_delete);
        b.negativeText(R.string.dialog_button_cancel);
        b.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                // A null object gets the generic message, and on confirm both deletion and the
                // follow-up are skipped.
                if( object != null){
                    VRObjectEditor.delete(object);
                    // The follow-up runs only after delete has been called, and only when one was
                    // given.
                    if( runOnDeletion != null)
                        runOnDeletion.run();
                }
            }
        });
        b.show();
    }

}
