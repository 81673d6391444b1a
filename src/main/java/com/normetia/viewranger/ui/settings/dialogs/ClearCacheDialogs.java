/*
 * Asks the user for an age in days, then asks for confirmation, and only on "yes" tells the map
 * controller to clear the map cache with that age. showDialog builds the first dialog. Its OK
 * handler parses the typed text into mCacheDays and opens showConfirmDialog, whose yes handler
 * reads that field, so the two dialogs pass the value through shared state. If the text does not
 * parse, the confirm dialog is never shown and nothing is cleared.
 */
package com.normetia.viewranger.ui.settings.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;

import java.text.NumberFormat;
import java.text.ParseException;

public class ClearCacheDialogs {

    /**
     * Context for every view, dialog and toast built here; both dialogs are created against it.
     */
    private Context mContext;
    /**
     * Day count handed from the first dialog's OK handler to the confirm dialog's yes handler; it
     * stays 0 until a parse succeeds.
     */
    private int mCacheDays = 0;

    public ClearCacheDialogs(Context context) {
        mContext = context;
    }

    /**
     * Places a caption and a number field in a vertical layout, wraps that in a ScrollView and
     * shows it as the first dialog.
     */
    public void showDialog() {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView caption = new TextView(mContext);
        caption.setText(R.string.prefs_maps_clearCacheOlderThan);
        linearLayout.addView(caption, layoutParams);

        final EditText days = new EditText(mContext);
        // Pre-filled with "0", so pressing OK without typing parses to 0 days.
        days.setText("0");
        // A plain number input type without signed or decimal flags, so the keyboard offers digits
        // only.
        days.setInputType(InputType.TYPE_CLASS_NUMBER);
        linearLayout.addView(days, layoutParams);
        ScrollView scrollView = new ScrollView(mContext);
        scrollView.addView(linearLayout);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.prefs_maps_clearCachePopup)
                .setView(scrollView)
                .setPositiveButton(R.string.dialog_button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // The default-locale integer NumberFormat parses the leading
                                    // number in the text, for example "30" gives 30. An empty
                                    // field throws ParseException, which is caught below.
                                    mCacheDays = NumberFormat
                                            .getIntegerInstance()
                                            .parse(days
                                                    .getText()
                                                    .toString())
                                            .intValue();
                                    // Reached only when parsing succeeded; on ParseException the
                                    // confirm step is skipped and the first dialog just closes.
                                    showConfirmDialog();

                                } catch (ParseException pe) {
                                }
                                // Runs whether or not the parse succeeded; any exception from
                                // dismiss is swallowed.
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        })
                .setNegativeButton(R.string.dialog_button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Second step is a yes/no dialog. Yes passes mCacheDays to clearMapCache, dismisses the dialog
     * and shows a short toast; no only cancels.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.prefs_maps_clearCachePopup)
                .setMessage(R.string.prefs_maps_clearCache_confirm)
                .setPositiveButton(R.string.dialog_button_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Uses the value stored when OK was pressed in the first dialog.
                                VRApplication.getApp().getMapController().clearMapCache(mCacheDays);
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                                // The toast text is the OK button label, shown after clearMapCache
                                // returns.
                                Toast.makeText(mContext, R.string.dialog_button_ok, Toast.LENGTH_SHORT).show();
                            }
                        })
                .setNegativeButton(R.string.dialog_button_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
