/*
 * Shows a Material dialog with a message, an optional title, an optional Cancel button and an
 * optional promo panel. The dialog holds either a spinning wheel (indeterminate) or a horizontal
 * bar (determinate). The static show factories all go through the private constructor, which
 * inflates the layout and shows the dialog at once. setMax and setProgress store their values and,
 * for determinate dialogs, push them to the bar on the main thread. The runAndShow helpers keep an
 * indeterminate dialog open while a Runnable runs on a background executor or an Observable
 * finishes, then dismiss it.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.promo_panel.PromoPanelView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.VRExecutorProvider;
import com.pnikosis.materialishprogress.ProgressWheel;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MaterialProgressDialog {

  private Context mContext;
  private boolean mIndeterminate;
  private int mMaxProgress = 100;
  private int mProgress = 0;

  private TextView mMessageText;
  private ProgressWheel mProgressWheel;
  private ProgressBar mProgressBar;
  private PromoPanelView mPromoView;
  private MaterialDialog mDialog;

  /**
   * With a null context only mContext and mIndeterminate are set; the views and mDialog stay null,
   * so isShowing returns false and dismiss returns early.
   */
  private MaterialProgressDialog(
    final Context context,
    String title, String message,
    boolean indeterminate,
    boolean cancelable,
    boolean showCancel,
    String promoName)
  {
    mContext = context;
    mIndeterminate = indeterminate;
    if (context == null) {
      return;
    }
    // inflate dialog
    View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null, false);
    // setup
    mMessageText = (TextView) dialogView.findViewById(R.id.text);
    if (message != null) {
      mMessageText.setText(message);
    }
    mProgressWheel = (ProgressWheel) dialogView.findViewById(R.id.progress_round);
    // Exactly one indicator is visible: the wheel when indeterminate, the bar otherwise.
    mProgressWheel.setVisibility(indeterminate ? View.VISIBLE : View.GONE);
    mProgressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
    mProgressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progressbar_default_style));
    mProgressBar.setVisibility(indeterminate ? View.GONE : View.VISIBLE);
    // The wheel spins only in indeterminate mode; otherwise it is explicitly stopped so a hidden
    // wheel does not keep animating.
    if (indeterminate) {
      mProgressWheel.spin();
    } else {
      mProgressWheel.stopSpinning();
    }

    mPromoView = (PromoPanelView) dialogView.findViewById(R.id.promoview);

    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
    builder.customView(dialogView, false);
    builder.cancelable(cancelable);
    if (title != null) {
      builder.title(title);
    }

    if (showCancel) {
      builder.negativeText(R.string.dialog_button_cancel);
      builder.callback(new MaterialDialog.ButtonCallback() {
        @Override
        public void onNegative(MaterialDialog dialog) {
          super.onNegative(dialog);
          dialog.cancel();
        }
      });
    }

    // The dialog is shown only for a non-Activity context or an Activity that is not finishing.
    // Any exception from show is swallowed and leaves mDialog null. The promo panel is set up only
    // in this branch.
    if (!(context instanceof Activity) || !((Activity)context).isFinishing()) {
      // show
      try {
        mDialog = builder.show();
      } catch(Exception e) {}
      if (promoName != null) {
        mPromoView.init(promoName);
        mPromoView.setPadding(0, ScreenUtils.dp(16), 0, 0);
      }
    }
  }

  public MaterialDialog getDialog() {
    return mDialog;
  }

  public void setMessage(String s) {
    mMessageText.setText(s);
  }

  public void setMax(int maxProgress) {
    // An unchanged maximum returns early, so no redundant bar update is posted.
    if (maxProgress == mMaxProgress) {
      return;
    }
    mMaxProgress = maxProgress;
    if (!mIndeterminate) {
      updateProgress();
    }
  }

  /**
   * Negative values are clamped to 0, and progress only moves forward. For example, at 40 a call
   * with 30 is ignored, while a call with 55 stores 55 and updates the bar. Indeterminate dialogs
   * store the value but never touch the bar.
   */
  public void setProgress(int progress) {
    boolean changed = false;
    progress = Math.max(0, progress);
    if (progress > mProgress) {
      mProgress = progress;
      changed = true;
    }
    if (!mIndeterminate && changed) {
      updateProgress();
    }
  }

  public boolean isShowing() {
    if (mDialog == null) {
      return false;
    }
    return mDialog.isShowing();
  }

  /**
   * Does nothing when the dialog was never shown, is already hidden, or belongs to a finishing
   * Activity.
   */
  public void dismiss() {
    if (mDialog == null || !mDialog.isShowing()) {
      return;
    }
    if (mContext != null && mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
      return;
    }
    mDialog.dismiss();
  }

  /**
   * Posting to the main thread lets setMax and setProgress be called from any thread. The fields
   * are read when the callback runs, so the bar gets the latest values.
   */
  private void updateProgress() {
    Observable.just(null).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
      @Override
      public void call(Object o) {
        mProgressBar.setMax(mMaxProgress);
        mProgressBar.setProgress(mProgress);
      }
    });
  }

  public static MaterialProgressDialog show(final Context context, String title, String message, boolean indeterminate) {
    return new MaterialProgressDialog(context, title, message, indeterminate, false, false, null);
  }

  public static MaterialProgressDialog show(
    final Context context,
    String title, String message,
    boolean indeterminate,
    boolean cancelable,
    boolean showCancel,
    String promoName)
  {
    return new MaterialProgressDialog(context, title, message, indeterminate, cancelable, showCancel, promoName);
  }

  public static MaterialProgressDialog show(
    final Context context,
    String title, String message,
    boolean indeterminate,
    boolean cancelable,
    boolean showCancel)
  {
    return new MaterialProgressDialog(context, title, message, indeterminate, cancelable, showCancel, null);
  }

  /**
   * A resource id of 0 means no title or no message, and the string is passed as null.
   */
  public static MaterialProgressDialog show(final Context context, int title, int message, boolean indeterminate) {
    String sTitle = title == 0 ? null : context.getString(title);
    String sMessage = message == 0 ? null : context.getString(message);
    return MaterialProgressDialog.show(context, sTitle, sMessage, indeterminate);
  }

  /**
   * The Runnable runs on the medium-priority executor. When it returns, the dismiss is marshalled
   * back to the UI thread via the Activity.
   */
  public static MaterialProgressDialog runAndShow(final Activity activity, final Runnable pleaseRunMe, String title, String message) {
    final MaterialProgressDialog dialog = MaterialProgressDialog.show(activity, title, message, true);
    VRExecutorProvider.getMediumPriorityExecutor().execute(new Runnable() {
      @Override
      public void run() {
        pleaseRunMe.run();
        // dismiss dialog
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            dialog.dismiss();
          }
        });
      }
    });
    return dialog;
  }

  /**
   * Emitted items are ignored. Completion dismisses the dialog. An error first shows the
   * error-details dialog and then dismisses. Both paths do nothing once the Activity is finishing.
   */
  public static MaterialProgressDialog runAndShow(final Activity activity, Observable observable, String title, String message) {
    final MaterialProgressDialog dialog = MaterialProgressDialog.show(activity, title, message, true);
    observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
      @Override
      public void onCompleted() {
        if (activity != null && !activity.isFinishing()) {
          dialog.dismiss();
        }
      }

      @Override
      public void onError(Throwable e) {
        if (activity != null && !activity.isFinishing()) {
          UnknownErrorDetailsDialog.show(activity, e);
          dialog.dismiss();
        }
      }

      @Override
      public void onNext(Object o) {}
    });
    return dialog;
  }
}
