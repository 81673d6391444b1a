/*
 * Turns a Throwable into a user-facing ErrorMessage holding a short text, optional detail text and
 * title, and a flag saying whether the failure needed the network. getErrorMessage first tries the
 * exception's own wording, then unwraps a RuntimeException around one. It then maps network and
 * database failures to fixed strings, and otherwise falls back to the unknown-error text with the
 * raw message as detail. ErrorMessage checks connectivity again each time its short message is
 * read.
 */
package com.normetia.viewranger.utils;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;

public class ErrorUtils {

    /**
     * Resource strings come from the application context; the context argument is only handed to
     * ExposedException. A null error yields the unknown-error text with no detail and no network
     * flag.
     */
    public static ErrorMessage getErrorMessage(Throwable error, Context context) {
        if (error == null) {
            return new ErrorMessage(VRApplication.getAppContext().getString(R.string.errorcontent_unknownError), null, false);
        }

        error.printStackTrace();

        // An ExposedException whose message is null falls through to the checks below instead of
        // returning here.
        if (error instanceof ExposedException) {
            ExposedException exposedException = (ExposedException)error;
            String message = exposedException.getErrorMessage(context);
            if (message != null) {
                ErrorMessage errorMessage = new ErrorMessage(message, null, exposedException.neededNetwork());
                String errorTitle = exposedException.getErrorTitle(context);
                if (errorTitle != null) {
                    errorMessage.setErrorTitle(errorTitle);
                }
                return errorMessage;
            }
        }

        // Recursing on the cause reruns the whole sequence, so the wrapped exception's own message
        // and title are used.
        if (error instanceof  RuntimeException && error.getCause() instanceof ExposedException) {
            return getErrorMessage(error.getCause(), context);
        }

        if (error instanceof HttpException || error instanceof SocketTimeoutException || error instanceof UnknownHostException) {
            // A timeout always counts as a server error, even while offline. An HTTP error or
            // unknown host is reported as missing internet when no network is connected. In every
            // branch the exception message is appended after a colon and needsNetwork is set to
            // true.
            boolean isServerError = error instanceof  HttpException || error instanceof UnknownHostException;
            if (isServerError && !MiscUtils.isNetworkConnected()) {
                return new ErrorMessage(VRApplication.getAppContext().getString(R.string.dialog_message_internetRequired) + ": " + error.getMessage(), null, true);
            } else {

                return new ErrorMessage(VRApplication.getAppContext().getString(R.string.errortitle_VRDataResponseErrorCode_ServerError) + ": " + error.getMessage(), null, true);
            }
        } else if (error instanceof  SQLiteException) {
            return new ErrorMessage("Database error", null, false);
        }
        return new ErrorMessage(VRApplication.getAppContext().getString(R.string.errorcontent_unknownError), error.getMessage(), false);
    }

    /**
     * Plain holder filled by getErrorMessage; the resolve button text and observable are only set
     * by callers through the setters.
     */
    public static class ErrorMessage {
        String shortMessage;
        String detailMessage;
        String detailTitle;
        boolean needsNetwork;
        String resolveButtonText;
        Observable resolveButtonObservable;

        public ErrorMessage(String shortMessage, String detailMessage, boolean needsNetwork) {
            this.shortMessage = shortMessage;
            this.detailMessage = detailMessage;
            this.needsNetwork = needsNetwork;
        }

        public void setErrorTitle(String errorTitle) {
            this.detailTitle = errorTitle;
        }

        /**
         * Connectivity is read at call time, so a message built while online reads as
         * internet-required if needsNetwork is set and the device is offline when this is called.
         */
        public String getShortMessage() {
            // Check network and change message if no network
            if (needsNetwork && !MiscUtils.isNetworkConnected()) {
                return VRApplication.getApp().getString(R.string.dialog_message_internetRequired);
            }
            return shortMessage;
        }

        public String getDetailTitle() {
            return detailTitle;
        }

        public String getDetailMessage() {
            return detailMessage;
        }

        public boolean getNeedsNetwork() {
            return needsNetwork;
        }

        public void setResolveButtonText(String text) {
            resolveButtonText = text;
        }

        public String getResolveButtonText() {
            return resolveButtonText;
        }

        public void setResolveButtonObservable(Observable observable) {
            resolveButtonObservable = observable;
        }

        public Observable getResolveObservable() {
            return resolveButtonObservable;
        }
    }
}
