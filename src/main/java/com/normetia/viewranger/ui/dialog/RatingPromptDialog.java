/*
 * Runs a three-step app rating prompt. show counts the display and offers positive, negative and
 * remind-later buttons. The positive button leads to showPositive, which can open the rating URL.
 * The negative button records a "never" choice and leads to showNegative, which offers an email to
 * support. Each dialog casts the context to Activity to inflate its layout, is non-cancelable, and
 * records "later" if it is cancelled.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRRatingPrompt;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.VREmailPrompt;

import java.util.ArrayList;
import java.util.List;

public class RatingPromptDialog {

  public static void show(final Context context) {
    View view = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_rate_app, null);
    // The shown counter is incremented on every call, before the dialog is even built.
    AppSettings.getInstance().setRatingPromptTimesShown(AppSettings.getInstance().getRatingPromptTimesShown() + 1);
    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
    builder.customView(view, false);
    // Because the dialog is non-cancelable, back press and outside touches do not cancel it. The
    // cancel listener fires only on an explicit cancel.
    builder.cancelable(false);
    builder.cancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        VRRatingPrompt.user_clicked_later();
      }
    });
    // The dialog is shown before the buttons are wired so the click listeners can capture the live
    // instance and dismiss it.
    final Dialog dialog = builder.show();
    // setup buttons
    view.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The prompt is dismissed before the follow-up dialog opens, so the two never stack.
        dialog.dismiss();
        showPositive(context);
      }
    });
    view.findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        // The "never" choice is recorded before the feedback dialog appears, so it stands even if
        // the user skips the email.
        VRRatingPrompt.user_clicked_never();
        showNegative(context);
      }
    });
    view.findViewById(R.id.btn_remind).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VRRatingPrompt.user_clicked_later();
        dialog.dismiss();
      }
    });
  }

  public static void showPositive(final Context context) {
    View view = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_rate_app_positive, null);

    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
    builder.customView(view, false);
    builder.cancelable(false);
    builder.cancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        VRRatingPrompt.user_clicked_later();
      }
    });
    final Dialog dialog = builder.show();
    // setup buttons
    view.findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        // Rate-now is recorded even when no URL follows. The browser intent starts only for a URL
        // longer than one character.
        VRRatingPrompt.user_clicked_rate_now();
        String url = context.getString(R.string.ratingURL);
        if (url != null && url.length() > 1) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          context.startActivity(intent);
        }
      }
    });
    view.findViewById(R.id.btn_remind).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VRRatingPrompt.user_clicked_later();
        dialog.dismiss();
      }
    });
  }

  public static void showNegative(final Context context) {
    View view = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_rate_app_negative, null);

    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
    builder.customView(view, false);
    builder.cancelable(false);
    builder.cancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        VRRatingPrompt.user_clicked_later();
      }
    });
    final Dialog dialog = builder.show();
    // setup buttons
    view.findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        // send email to the customer support
        List<String> to = new ArrayList<String>();
        to.add(context.getResources().getString(R.string.supportEmailAddress));
        String subject = context.getResources().getString(R.string.RNR_Feedback_Subject);
        // The body starts with the app version and device details, then the localized feedback
        // text, separated by HTML line breaks.
        String content = "Android " + VRConfigure.getVersion() + ", device: " + MiscUtils.getDeviceInfoAsString() + "<br /><br />" + context.getResources().getString(R.string.RNR_Feedback_Body);
        VREmailPrompt.createEmail(context, to, subject, content, null);
      }
    });
    view.findViewById(R.id.btn_remind).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VRRatingPrompt.user_clicked_later();
        dialog.dismiss();
      }
    });
  }

}
