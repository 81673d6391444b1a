/*
 * Shows a non-cancelable message dialog as an activity, using the title, message and optional
 * details from the intent extras. Close finishes the activity. When details are present, a second
 * button swaps to a details dialog, and dismissing that dialog finishes the activity. Colours are
 * fixed as black text on white.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;

public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read directly from the starting intent, so the activity must be started with
        // them.
        final Bundle args = getIntent().getExtras();

        String title = null;
        if (args.containsKey( "dialog_extra_title" ))
            title = args.getString( "dialog_extra_title" );

        // A title resource id, when present, replaces a string title passed in the same intent.
        if(args.containsKey("dialog_extra_title_id")){
            title = getResources().getString(args.getInt("dialog_extra_title_id"));
        }

        String message = null;
        if (args.containsKey( "dialog_extra_message" ))
            message = args.getString( "dialog_extra_message" );

        String details = null;
        if (args.containsKey( "dialog_extra_details" ))
            details = args.getString( "dialog_extra_details" );

        MaterialDialog.Builder b = new MaterialDialog.Builder(this);
        b.title(title);
        b.content(message);
        // Not cancelable, so the dialog closes only through its buttons.
        b.cancelable(false);
        b.positiveText(R.string.dialog_button_close);
        b.contentColor(Color.BLACK);
        b.backgroundColor(Color.WHITE);
        b.titleColor(Color.BLACK);

        // Copied to a final local so the anonymous callback can read it.
        final String finalDetails = details;

        // The details button and its callback exist only when details were passed. Close
        // finishes the activity either way, and Details swaps to the details dialog.
        if (details != null) {



            b.negativeText(R.string.error_button_details);

            b.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    finish();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    String details2Send = ( finalDetails != null ? finalDetails : "" );
                    super.onNegative(dialog);
                    dialog.dismiss();
                    // The first dialog is dismissed before the details dialog opens, and the
                    // activity is finished only when the details dialog is dismissed.
                    showDetails(details2Send);
                }
            });
        } else {
            b.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    finish();
                }
            });
        }
        b.show();
    }

    /**
     * Shows the details text with a close button. Its dismiss listener finishes the activity
     * however the dialog is dismissed.
     */
    private void showDetails(String details)
    {
        MaterialDialog.Builder b = new MaterialDialog.Builder(this);
        b.title(R.string.error_button_details);
        b.content(details);
        b.positiveText(R.string.dialog_button_close);
        b.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        b.titleColor(Color.BLACK);
        b.backgroundColor(Color.WHITE);
        b.contentColor(Color.BLACK);
        b.show();

    }

}
