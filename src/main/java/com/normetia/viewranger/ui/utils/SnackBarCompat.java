/*
 * Builds Material Snackbars whose message text is forced to white by a foreground colour span. The
 * static make overloads do the styling. The Builder collects the message, duration, optional
 * action text and a click listener, then calls the static make, and adds an action only when
 * action text was set.
 */
package com.normetia.viewranger.ui.utils;

import android.app.Activity;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

public class SnackBarCompat {

    public static Snackbar make(View view, String message, int duration) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(view.getContext(), android.R.color.white));
        SpannableStringBuilder spannable = new SpannableStringBuilder(message);
        // The span runs from 0 to the full length and is inclusive on both ends, so text later
        // inserted at either edge also turns white.
        spannable.setSpan(fcs, 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        Snackbar snackbar = Snackbar.make(view, spannable, duration);
        return snackbar;
    }

    public static Snackbar make(View view, int message, int duration) {
        // Resolves the string resource with the view's context, then goes through the same white
        // styling.
        return make(view, view.getContext().getString(message), duration);
    }

    public interface OnMessageClickListener {
        void onMessageClick(Parcelable appLinkData);
    }

    public static class Builder {
        private View mView;
        private String mMessage;
        private String mActionMessage = null;
        /**
         * Used when withDuration is never called.
         */
        private int mDuration = Snackbar.LENGTH_LONG;
        OnMessageClickListener mOnMessageClickListener = null;

        public Builder(Activity activity) {
            // Anchors every snackbar to the activity's content view, which also supplies the
            // context for resolving string ids.
            mView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }

        public Builder withMessageId(@StringRes int message) {
            // The id is resolved at once; a later withMessage overwrites it, so whichever message
            // call comes last wins.
            mMessage = mView.getContext().getString(message);
            return this;
        }

        public Builder withMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder withOnClickListener(OnMessageClickListener onMessageClickListener) {
            mOnMessageClickListener = onMessageClickListener;
            return this;
        }

        public Builder withDuration(int duration) {
            mDuration = duration;
            return this;
        }

        public Builder withActionMessageId(@StringRes int actionMessage) {
            mActionMessage = mView.getContext().getString(actionMessage);
            return this;
        }

        public Snackbar make() {
            Snackbar bar = SnackBarCompat.make(mView, mMessage, mDuration);
            if (null != mActionMessage) {
                bar.setAction(mActionMessage, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener always receives null as the link data; with no listener
                        // set, this handler does nothing.
                        if (null != mOnMessageClickListener)
                            mOnMessageClickListener.onMessageClick(null);

                    }
                });
            }
            return bar;
        }

        public Snackbar show() {
            // Each call builds a fresh Snackbar from the builder's current state.
            Snackbar snackbar = make();
            snackbar.show();
            return snackbar;
        }
    }


}
