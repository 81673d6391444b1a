/*
 * Asks the user for a point interval and builds a route from an object at that spacing. The dialog
 * holds a message and a numeric field prefilled with 10 m in the user's length unit. On OK the
 * text is parsed with the locale number format, converted to metres and passed to the object
 * editor, whose route observable is cached so the result subscriber and the progress dialog share
 * one run. A built route leads to a second dialog that offers to open its details, a null route
 * shows a toast, and an error opens the error details dialog.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.route_details_local.RouteDetailsLocalActivity;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.text.DecimalFormat;
import java.text.ParseException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class BuildRouteFromTrackDialog {
    public static MaterialDialog show(final Context context, final VRBaseObject object) {

        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView messageText = new TextView(context);
        messageText.setText(R.string.trackDetails_route_from_track_alert_message);
        linear.addView(messageText, params);

        LinearLayout lineLayout = new LinearLayout(context);
        lineLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lineLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final AppCompatEditText intervalEditText = new AppCompatEditText(context);
        // Adding the two constants combines the number class with the decimal flag, so fractional
        // intervals such as 2.5 can be typed.
        intervalEditText.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The unit the user's length setting shows 10 m in (metres, or feet for miles and
        // nautical miles). The field holds the interval in that unit.
        final int lengthType = VRUnits.getTypeForLength(10, UserSettings.getInstance().getLengthType());
        // The field is prefilled with 10 m as a formatted length in that unit. Its text has to be
        // parseable by the locale DecimalFormat used on OK.
        intervalEditText.setText(DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), 10, lengthType, false));
        lineLayout.addView(intervalEditText, lineLayoutParam);

        linear.addView(lineLayout, params);

        String title = context.getString(R.string.trackDetails_route_from_track_alert_title);

        MaterialDialog.Builder b = new MaterialDialog.Builder(context);
        b.title(title);
        b.positiveText(R.string.dialog_button_ok);
        b.negativeText(R.string.dialog_button_cancel);
        // The true argument wraps the custom layout in a scroll view.
        b.customView(linear, true);
        b.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {

                double interval;
                try {
                    // Parsing uses the default locale, so where commas are decimal separators
                    // "2,5" parses as 2.5. Text that does not start with a number throws
                    // ParseException and reaches the toast below.
                    Number parsedInterval = DecimalFormat.getInstance().parse(intervalEditText.getText().toString());
                    // Converts from the field's unit back to metres, so a value typed in feet is
                    // scaled before the route is built.
                    interval = VRUnits.convertLengthToMeters(parsedInterval.doubleValue(), lengthType);
                    // cache makes the editor work run once, even though both this subscriber and
                    // the progress dialog subscribe to it.
                    Observable<VRRoute> observableRoute = VRObjectEditor.createRouteFromTrack(object, interval).cache();
                    observableRoute
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<VRRoute>() {
                                @Override
                                public void call(VRRoute route) {
                                    // A null route means no route came out of the object, and the
                                    // toast reuses the no-waypoints hint.
                                    if (route != null){
                                        MaterialDialog.Builder b = new MaterialDialog.Builder(context);
                                        b.content(R.string.trackDetails_route_from_track_successful_message);
                                        // Not cancelable, so the user has to choose either open or
                                        // cancel.
                                        b.cancelable(false);
                                        b.negativeText(R.string.dialog_button_cancel);
                                        b.positiveText(R.string.trackDetails_route_from_track_successful_openRoute);
                                        b.onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                if (route != null) {
                                                    final Intent intent = RouteDetailsLocalActivity.createIntent(context, route);
                                                    context.startActivity(intent);
                                                }
                                            }
                                        });
                                        b.show();
                                    } else {
                                        Toast.makeText(context, R.string.routes_hint_noWaypoints, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    UnknownErrorDetailsDialog.show(context, throwable);
                                }
                            });
                    // The progress dialog needs an Activity. With any other context the route is
                    // still built, but no progress is shown.
                    if (context instanceof Activity) {
                        MaterialProgressDialog.runAndShow((Activity) context, observableRoute, null, null);
                    }
                } catch (ParseException e) {
                    Toast.makeText(context, R.string.errorcontent_unknownError, Toast.LENGTH_SHORT).show();
                }
                // The base handler is called on both the success path and the parse-failure path.
                super.onPositive(dialog);
            }

        });
        // Returns the shown input dialog so the caller can keep or dismiss it.
        return b.show();
    }
}
