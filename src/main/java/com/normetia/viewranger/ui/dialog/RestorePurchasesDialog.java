/*
 * Troubleshooting dialog that restores store purchases and reports progress. The constructor
 * registers the dialog as a billing observer. show locks rotation, opens the dialog, and starts
 * restoreTransactions with a cancel indicator and a text log. The restored inventory lands in
 * mToRestore, and validation callbacks add to the success and failure lists and the log. Every
 * change calls update, which rebuilds the text. Once each inventory item has succeeded or failed,
 * the log is sent as a custom crash report.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRUncaughtExceptionHandler;
import com.normetia.viewranger.android.store.VRBillingPurchaseObserver;
import com.normetia.viewranger.billing.AbstractBilling;
import com.normetia.viewranger.billing.BillingFactory;
import com.normetia.viewranger.billing.VRPurchase;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class RestorePurchasesDialog extends VRBillingPurchaseObserver {

  private Activity mActivity;
  private AbstractBilling mBilling;

  private MaterialDialog mDialog = null;
  private List<VRPurchase> mToRestore = null;
  private ArrayList<VRVerifiedOrder> mSuccess = new ArrayList<>();
  private ArrayList<String> mFail = new ArrayList<>();
  private HashMap<String, Integer> mFailReasons = new HashMap<>();
  /**
   * Null means no answer has come from billing yet. Only an explicit false switches the dialog to
   * the unsupported message.
   */
  private Boolean mBillingSupported = null;
  private StringBuilder mLog = null;

  public RestorePurchasesDialog(Activity activity) {
    mActivity = activity;
    mBilling = BillingFactory.getBilling(activity);
    mBilling.registerObserver(this);
  }

  public void show() {
    MiscUtils.disableRotation(mActivity);
    // The indicator is passed into the restore call and cancelled by the dismiss listener, so
    // closing the dialog stops the restore.
    final CancelIndicator cancel = new CancelIndicator();
    MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
    builder.title(R.string.help_appStore_restore);
    // The positive button acts as Cancel, and update relabels it Close when restoring finishes.
    builder.positiveText(R.string.dialog_button_cancel);
    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        mDialog.dismiss();
      }
    });
    // Runs on every dismissal path, so the restore is cancelled and rotation unlocked however the
    // dialog closes.
    builder.dismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        cancel.cancel();
        MiscUtils.enableRotation(mActivity);
      }
    });
    mDialog = builder.build();
    mDialog.show();
    // begin restoring
    mLog = new StringBuilder();
    mLog.append("=== restore purchases troubleshooting dialog ===").append("\n\n");
    mBilling
      .restoreTransactions(null, cancel, mLog)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Action1<List<VRPurchase>>() {
        @Override
        public void call(List<VRPurchase> vrPurchases) {
          mToRestore = vrPurchases;
          update();
        }
      });
    // The first update runs while mToRestore is still null, so the dialog shows the retrieving
    // message.
    update();
  }

  private void update() {
    if (mToRestore == null) {
      mDialog.setContent(R.string.maps_purchase_retrieving_iap_data);
    } else {
      if (mBillingSupported != null && !mBillingSupported) {
        // A store flag of 3 selects the Google Play wording; any other value gets the generic
        // text.
        if (VRConfigure.getAppStoreFlag() == 3) {
          mDialog.setContent(R.string.stores_billing_unsupported_GooglePlay);
        } else {
          mDialog.setContent(R.string.stores_billing_unsupported_others);
        }
      } else {
        StringBuilder msg = new StringBuilder();
        {
          // Example: 5 inventory items with 3 restored and 2 failed, both for reason "x", give
          // "Inventory: 5", "Restored purchases: 3", "Failures: 2" and "- x (#2)".
          msg.append("Inventory: " + mToRestore.size() + "\n\n");
          msg.append("Restored purchases: " + mSuccess.size());
        }
        if (!mFail.isEmpty()) {
          msg.append("\n");
          msg.append("Failures: " + mFail.size() + "\n");
          if (mFailReasons != null) {
            Iterator iterator = mFailReasons.entrySet().iterator();
            while(iterator.hasNext()) {
              Map.Entry entry = (Map.Entry) iterator.next();
              msg.append("- " + entry.getKey() + " (#" + entry.getValue() + ")\n");
            }
          }
        }
        // Finished when every item is either restored or failed, as with 5 == 3 + 2. The log is
        // sent at that point, and any error while sending is ignored.
        if (mToRestore != null && mToRestore.size() == mSuccess.size() + mFail.size()) {
          msg.append("\n\n").append("Finished");
          mDialog.getActionButton(DialogAction.POSITIVE).setText(R.string.dialog_button_close);
          try {
            VRUncaughtExceptionHandler.getInstance().sendCustomCrashNow(mLog.toString(), true);
          } catch (Exception e) {}
        }
        mDialog.setContent(msg.toString());
      }
    }
  }

  @Override
  public void onBillingSupported(boolean supported) {
    mBillingSupported = supported;
    // The billing answer may arrive off the main thread, so update is posted there, while the
    // validation callbacks call update directly.
    Observable.just(null)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Action1<Object>() {
        @Override
        public void call(Object o) {
          update();
        }
      });
  }

  @Override
  public void onPurchaseValidated(VRVerifiedOrder order) {
    mSuccess.add(order);
    mLog.append("validated purchase successful: " + order.getProductId() + "\n");
    update();
  }

  @Override
  public void onPurchaseValidationFailed(
    String origin,
    VRVerifiedOrder order,
    long purchaseId,
    String debugReason,
    HttpStoreService.BillingServerResponse serverResponse)
  {
    // Each failure is counted by origin, but the reason tally grows only for non-null reasons, so
    // a first reason is stored as 1 and each repeat increments it.
    mFail.add(origin);
    if (debugReason != null) {
      if (!mFailReasons.containsKey(debugReason)) {
        mFailReasons.put(debugReason, 1);
      } else {
        mFailReasons.put(debugReason, mFailReasons.get(debugReason) + 1);
      }
    }
    mLog.append("failed to validate purchase: " + origin + "; error: " + debugReason + "\n");
    update();
  }

  @Override
  public void onPurchaseFailed(String origin, String debugReason) {}
}
