/*
 * Asks the user for a message about a photo and reports it. showDialog builds a dialog with a text
 * field, and its positive button hides the keyboard and calls reportPhoto, which sends the photo
 * id and message through PhotoService. The DismissListener hears true only after the report
 * succeeded and the user confirmed the thank-you dialog; cancel, no network and failure all report
 * false.
 */
package com.normetia.viewranger.ui.track_details.image_selection;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.PhotoService;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ReportContentDialog {

    private Context mContext;
    private String mPhotoId;
    /**
     * Set by showDialog; reportPhoto reads its text, so showDialog must run first.
     */
    private EditText mReportMessage;
    private DismissListener mListener;

    public ReportContentDialog(Context context, String photoId, DismissListener listener) {
        this.mContext = context;
        this.mPhotoId = photoId;
        this.mListener = listener;
    }

    public void showDialog() {
        View customView = LayoutInflater.from(mContext).inflate(R.layout.dialog_report_content, null);
        mReportMessage = (EditText) customView.findViewById(R.id.report_message);
        mReportMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        MaterialDialog.Builder innerMessageDialog = new MaterialDialog.Builder(mContext);
        innerMessageDialog.customView(customView, false);
        // autoDismiss(false) keeps the dialog open after a button press, so each handler below
        // closes it itself when done.
        innerMessageDialog.autoDismiss(false);
        innerMessageDialog.positiveText(R.string.photo_report_content_title);
        innerMessageDialog.negativeText(R.string.dialog_button_cancel);
        innerMessageDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden using the message field's window token before the report
                // starts.
                imm.hideSoftInputFromWindow(mReportMessage.getWindowToken(),0);
                reportPhoto(materialDialog);
            }
            });
        innerMessageDialog.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                // The listener is told false before the dialog closes.
                mListener.onDismiss(false);
                materialDialog.dismiss();
            }
        });
        innerMessageDialog.show();
    }

    private void reportPhoto(final MaterialDialog materialDialog) {
        // When offline, reportPhoto reports false and returns without any network call, leaving
        // the report dialog open.
        if (!MiscUtils.isNetworkConnected()) {
            mListener.onDismiss(false);
            return;
        }

        // The request is subscribed on the network scheduler and its result is observed on the
        // main thread, where the dialogs below are built.
        PhotoService.getService().reportPhoto(mPhotoId, mReportMessage.getText().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(VRSchedulers.network())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        final MaterialDialog.Builder confirmMessageDialog = new MaterialDialog.Builder(mContext);
                        confirmMessageDialog.title(R.string.photo_report_content_thankyou_title);
                        confirmMessageDialog.content(R.string.photo_report_content_thankyou_description);
                        confirmMessageDialog.positiveText(R.string.dialog_button_ok);
                        confirmMessageDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog confirmDialog, @NonNull DialogAction dialogAction) {
                                // On OK the listener gets true, then both the report dialog and
                                // the thank-you dialog are closed.
                                mListener.onDismiss(true);
                                materialDialog.dismiss();
                                confirmDialog.dismiss();
                            }
                        });
                        confirmMessageDialog.show();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure is only logged at debug level; the listener gets false and the
                        // report dialog closes.
                        VRDebug.logDebug(throwable.getMessage());
                        mListener.onDismiss(false);
                        materialDialog.dismiss();
                    }
                });
    }

    public interface DismissListener {
        /**
         * doDelete is true only on the confirmed-report path in reportPhoto.
         */
        void onDismiss (boolean doDelete);
    }
}
