/*
 * Turns a Throwable into a user-facing message through ErrorUtils and shows it as a dialog or a
 * snackbar. An optional Details action opens a second dialog with the detail message. The
 * two-argument show uses a snackbar with duration -1 and shows nothing for a null or non-Activity
 * context.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.utils.ErrorUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class UnknownErrorDetailsDialog {

    /**
     * Builds the message from throwable when none is passed, prints the stack trace to standard
     * error, and shows the detail message with only a Close button.
     */
    public static void showStacktrace(Context context, final Throwable throwable,
                                      ErrorUtils.ErrorMessage message) {

        if (message == null) {
            message = ErrorUtils.getErrorMessage(throwable, context);
        }

        throwable.printStackTrace();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.content(message.getDetailMessage())
                .positiveText(R.string.dialog_button_close);

        builder.show();
    }

    /**
     *
     * @param showAsDialog show details as dialog, otherwise as snackbar
     */
    public static void show(final Activity activity, final Throwable throwable,
                            final short durationToast, final boolean showAsDialog) {
        // Observable.just with observeOn moves the work to the main thread, so show can be called
        // from a background thread. The Activity check runs after that switch, since the Activity
        // may have begun finishing in the meantime.
        Observable.just(throwable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        final ErrorUtils.ErrorMessage message = ErrorUtils.getErrorMessage(throwable, activity);

                        if (showAsDialog) {
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                            builder.content(message.getShortMessage());
                            // Details is offered only when there is a detail message and the error
                            // does not need the network. The detail title follows the same network
                            // rule, and both the dialog and the snackbar branch apply it.
                            if (message.getDetailMessage() != null && !message.getNeedsNetwork()) {
                                builder.positiveText(R.string.error_button_details);
                                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        showStacktrace(activity, throwable, message);
                                    }
                                });
                            }
                            if (message.getDetailTitle() != null && !message.getNeedsNetwork()) {
                                builder.title(message.getDetailTitle());
                            }
                            builder.negativeText(R.string.dialog_button_close);
                            builder.show();
                        } else {
                            SnackBarCompat.Builder builder = new SnackBarCompat.Builder(activity);
                            builder.withMessage(message.getShortMessage());
                            if (message.getDetailMessage() != null && !message.getNeedsNetwork()) {
                                builder.withActionMessageId(R.string.error_button_details);
                                builder.withOnClickListener(new SnackBarCompat.OnMessageClickListener() {
                                    @Override
                                    public void onMessageClick(Parcelable parcelable) {
                                        showStacktrace(activity, throwable, message);
                                    }
                                });
                            }
                            // Zero or a negative value keeps the snackbar's default duration; the
                            // two-argument overload passes -1.
                            if (durationToast > 0) {
                                builder.withDuration(durationToast);
                            }
                            builder.show();
                        }
                    }
                });
    }

    public static void show(final Context context, final Throwable throwable) {
        if (context != null && context instanceof Activity) {
            show((Activity) context, throwable, (short) -1, false);
        }
    }
}
