/*
 * Wraps a MaterialDialog around a custom BytesProgressView that shows either a spinning circle or
 * a horizontal bar with a size text, plus an optional status line. setButton sets a button's text
 * on the built dialog and stores its OnClickListener in a map keyed by the DialogAction ordinal.
 * The builder's ButtonCallback looks up that key when a button is pressed and forwards the click,
 * passing the wrapped dialog as the DialogInterface. Progress and mode calls pass straight through
 * to the view, and the remaining setters and show/dismiss act on the built dialog.
 */
package com.normetia.viewranger.android.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utilsandroid.R;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Progress dialog with support for progress measured in bytes.
 */
public class VRDownloadActivityProgressDialog {
    private MaterialDialog mDialog;
    private BytesProgressView mBytesProgressView;
    /**
     * A later setButton for the same action replaces the earlier listener.
     */
    HashMap<Integer, DialogInterface.OnClickListener> buttonListeners = new HashMap<>();
    public VRDownloadActivityProgressDialog (Activity inContext) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder (inContext);
        mBytesProgressView = new BytesProgressView (inContext);
        builder.customView(mBytesProgressView, false);
        builder.title(R.string.dialog_message_pleaseWait);
        // Each override runs the base handling first, then calls a listener only if one was
        // registered for that action. The which value listeners receive is the DialogAction
        // ordinal, not the framework's BUTTON_ constants.
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(final MaterialDialog dialog) {
                super.onPositive(dialog);
                if (buttonListeners.containsKey(DialogAction.POSITIVE.ordinal())) {
                    DialogInterface.OnClickListener listener = buttonListeners.get(DialogAction.POSITIVE.ordinal());
                    // mDialog is assigned at the end of the constructor, before the dialog can be
                    // shown, so it is set by the time any button is pressed.
                    listener.onClick(mDialog, DialogAction.POSITIVE.ordinal());
                }
            }
            @Override
            public void onNegative(final MaterialDialog dialog) {
                super.onNegative(dialog);
                if (buttonListeners.containsKey(DialogAction.NEGATIVE.ordinal())) {
                    DialogInterface.OnClickListener listener = buttonListeners.get(DialogAction.NEGATIVE.ordinal());
                    listener.onClick(mDialog, DialogAction.NEGATIVE.ordinal());
                }
            }
            @Override
            public void onNeutral(final MaterialDialog dialog) {
                super.onNeutral(dialog);
                if (buttonListeners.containsKey(DialogAction.NEUTRAL.ordinal())) {
                    DialogInterface.OnClickListener listener = buttonListeners.get(DialogAction.NEUTRAL.ordinal());
                    listener.onClick(mDialog, DialogAction.NEUTRAL.ordinal());
                }
            }
        });
        // Every other method uses mDialog, so none of them may run before this assignment.
        mDialog = builder.build();
    }
    public void setIndeterminate (boolean inValue) {
        mBytesProgressView.setIndeterminate(inValue);
    }
    /**
     * Argument order is total first, then progress, matching the view's (max, progress)
     * parameters.
     */
    public void setProgressAndMax (int total, int progress, boolean inIsBytes,
                                   String inStatus) { mBytesProgressView.setProgressAndMax(total, progress, inIsBytes, inStatus); }
    public void setContent (String inContent) {
        mDialog.setTitle(inContent);
    }
    public void setTitle (String inTitle) {
        mDialog.setTitle(inTitle);
    }
    public void setOnCancelListener (DialogInterface.OnCancelListener inListener) {
        mDialog.setOnCancelListener (inListener);
    }
    public void setButton (DialogAction inWhich, String inText, DialogInterface.OnClickListener inListener){
        mDialog.setActionButton (inWhich, inText);
        buttonListeners.put (inWhich.ordinal(), inListener);
    }
    public void show () {
        mDialog.show();
    }
    public void dismiss () {
        mDialog.dismiss ();
    }
    public void setCanceledOnTouchOutside (boolean inCanceledOnTouchOutside) {
        mDialog.setCanceledOnTouchOutside(inCanceledOnTouchOutside);
    }
    /**
     * Vertical layout, top to bottom: a padding spacer, the status message, the spinning circle,
     * the horizontal bar, and a row holding the percentage text, a weighted spacer and the size
     * text.
     */
    private static class BytesProgressView extends LinearLayout
    {
        private ProgressBar mProgressBarHorizontal;
        private ProgressBar mProgressBarCircle;
        private TextView mSize;
        private TextView mPercentage;
        private TextView message;
        private DecimalFormat mDecimalFormat;
        private LinearLayout mTextsPanel;
        public BytesProgressView (Context inContext) {
            super (inContext);
            View viewForPadding = new View(inContext);
            this.setPadding(ScreenUtils.dp(8), 0, ScreenUtils.dp (8), 0);
            // A 1-pixel-wide, 8dp-high empty view adds space above the message.
            this.addView(viewForPadding, 1, ScreenUtils.dp (8));
            mDecimalFormat= new DecimalFormat("0.0");
            // Minimum width is half of what MiscUtils.getScreenMinWidth returns for this context.
            int defaultWidth = (int) (MiscUtils.getScreenMinWidth (inContext) * 0.5);
            this.setMinimumWidth(defaultWidth);
            setOrientation (VERTICAL);
            setGravity (Gravity.CENTER_HORIZONTAL);
            message = new TextView (inContext);
            message.setVisibility (GONE);
            addView (message, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // addView(child, width, height) attaches LinearLayout.LayoutParams, which is what
            // makes this cast and the later ones valid; margins are set on them afterwards.
            LayoutParams lp = (LayoutParams) message.getLayoutParams ();
            lp.bottomMargin = ScreenUtils.dp(10);
            mProgressBarCircle = new ProgressBar(inContext);
            mProgressBarCircle.setIndeterminate(true);
            addView (mProgressBarCircle, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp = (LayoutParams) mProgressBarCircle.getLayoutParams ();
            lp.bottomMargin = ScreenUtils.dp(10);
            // Uses the framework's horizontal progress style, and stays hidden until
            // setIndeterminate(false).
            mProgressBarHorizontal = new ProgressBar(inContext, null, android.R.attr.progressBarStyleHorizontal);
            mProgressBarHorizontal.setVisibility (GONE);
            addView (mProgressBarHorizontal, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp(15));
            lp = (LayoutParams) mProgressBarHorizontal.getLayoutParams ();
            lp.leftMargin = lp.rightMargin = ScreenUtils.dp(8);
            lp.bottomMargin = ScreenUtils.dp(16);
            mTextsPanel = new LinearLayout (inContext);
            mTextsPanel.setPadding (
                    ScreenUtils.dp(10), ScreenUtils.dp(5),
                    ScreenUtils.dp(10), ScreenUtils.dp(5));
            addView (mTextsPanel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPercentage = new TextView (inContext);
            mTextsPanel.addView (mPercentage, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPercentage.setVisibility (GONE);
            View spacer1 = new View (inContext);
            mTextsPanel.addView (spacer1, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp = (LayoutParams) spacer1.getLayoutParams ();
            // The weight-1 spacer takes the spare width, pushing mSize to the right end of the
            // row.
            lp.weight = 1.0f;
            mSize = new TextView (inContext);
            mTextsPanel.addView (mSize, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        public void setIndeterminate (boolean inValue) {
            // True shows only the circle; false hides it and shows the bar and the text row.
            mProgressBarCircle.setVisibility (inValue ? VISIBLE : GONE);
            mProgressBarHorizontal.setVisibility (inValue ? GONE : VISIBLE);
            mTextsPanel.setVisibility (inValue ? GONE : VISIBLE);
        }

        public void setProgressAndMax (int inMax, int inProgress,
                                       boolean inIsBytes,
                                       String inStatusString) {
            // Progress is capped at the maximum so the text never shows more done than total; e.g.
            // 120 of 100 shows as 100 / 100.
            inProgress = Math.min (inProgress, inMax);
            mProgressBarHorizontal.setMax (inMax);
            mProgressBarHorizontal.setProgress (inProgress);
            StringBuilder sb = new StringBuilder ();
            // With a maximum of 0 or less, only the bar is updated and the size text keeps its
            // previous value.
            if (inMax > 0) {
                if (inIsBytes) {
                    // E.g. 5242880 of 10485760 bytes shows "5.0 / 10.0MB" with the "0.0" pattern.
                    String formattedDownloaded = mDecimalFormat.format (bytesToMB (inProgress));
                    String formattedTotal = mDecimalFormat.format (bytesToMB (inMax));
                    mSize.setText (formattedDownloaded + " / " + formattedTotal + "MB");
                }
                else
                {
                    // Non-byte progress shows raw counts, e.g. "3 / 12".
                    mSize.setText (inProgress + " / " + inMax);
                }
            }

            // Any non-null string, even an empty one, shows the message line; null hides it.
            if (inStatusString != null)
            {
                message.setVisibility (VISIBLE);
                message.setText (inStatusString);
            }
            else
            {
                message.setVisibility (GONE);
            }

        }


        private float bytesToMB (int inBytes) {
            // Divides by 1048576 (1024 × 1024) in float, so fractions survive, e.g. 1572864 bytes
            // gives 1.5.
            return inBytes /1048576f;
        }
    }
}
