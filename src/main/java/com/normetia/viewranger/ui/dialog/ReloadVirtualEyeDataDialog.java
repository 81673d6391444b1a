/*
 * Asks the user to confirm reloading label tiles and then runs the reload. show opens a
 * please-wait dialog with the Yes button hidden and fetches the lists of protected and cached
 * tiles in the background. When both lists arrive, it either shows a no-tiles message or shows the
 * total count and reveals Yes. load queues a ReloadLabelTilesTask with those lists and runs it in
 * a TaskRunnerProgressDialog. mAskDialogDismissed is shared by all callbacks so that late results
 * never touch a closed dialog.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.labels.LabelProvider;
import com.normetia.viewranger.tasks.ReloadLabelTilesTask;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

public class ReloadVirtualEyeDataDialog {

  private Activity mActivity;

  private MaterialDialog mAskDialog = null;
  /**
   * Set by the Cancel button and by the dismiss listener. Checked by the Yes handler and by both
   * async callbacks.
   */
  private boolean mAskDialogDismissed = false;

  private List<String> mProtectedTiles = null;
  private List<String> mCachedTiles = null;
  private int mTileCount = 0;

  public ReloadVirtualEyeDataDialog(Activity activity) {
    mActivity = activity;
  }

  public void show() {
    // show dialog while retrieving tile information
    MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
    builder.content(R.string.dialog_message_pleaseWait);
    builder.negativeText(R.string.dialog_button_cancel);
    builder.positiveText(R.string.dialog_button_yes);
    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        if (mAskDialogDismissed) {
          return;
        }
        load();
      }
    });
    builder.onNegative(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        mAskDialogDismissed = true;
        mAskDialog.dismiss();
      }
    });
    builder.dismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        mAskDialogDismissed = true;
      }
    });
    MaterialDialog dialog = builder.build();
    // Yes stays hidden until the tile counts arrive, so load cannot run before the tile lists are
    // stored.
    dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);
    dialog.show();
    mAskDialog = dialog;
    // get tile information
    updateTileInformation()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Action1<Boolean>() {
        @Override
        public void call(Boolean aBoolean) {
          if (mAskDialogDismissed) {
            return;
          }
          // With no tiles, the negative button becomes Close and Yes stays hidden.
          if (mTileCount == 0) {
            mAskDialog.getActionButton(DialogAction.NEGATIVE).setText(R.string.dialog_button_close);
            mAskDialog.setContent(R.string.settings_refresh_vrdt_tiles_no_tiles_message);
          } else {
            // The "%d" placeholder is replaced textually. For example, 12 protected plus 30 cached
            // tiles puts "42" into the message.
            String content = mActivity.getString(R.string.settings_refresh_vrdt_tiles_message).replace("%d", "" + mTileCount);
            mAskDialog.setContent(content);
            mAskDialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.VISIBLE);
          }
        }
      }, new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
          if (mAskDialogDismissed) {
            return;
          }
          // A failure to list the tiles closes the dialog without any message.
          mAskDialog.dismiss();
        }
      });
  }

  /**
   * zipWith emits only after both lists arrive. The map steps store each list as a side effect,
   * and the zip function stores their combined size in mTileCount. The caller ignores the emitted
   * Boolean.
   */
  private Observable<Boolean> updateTileInformation() {
    return LabelProvider.getInstance().getListOfProtectedTiles().map(new Func1<List<String>, Integer>() {
      @Override
      public Integer call(List<String> strings) {
        mProtectedTiles = strings;
        return strings.size();
      }
    }).zipWith(LabelProvider.getInstance().getListOfCachedTiles().map(new Func1<List<String>, Integer>() {
      @Override
      public Integer call(List<String> strings) {
        mCachedTiles = strings;
        return strings.size();
      }
    }), new Func2<Integer, Integer, Boolean>() {
      @Override
      public Boolean call(Integer tileCountProtected, Integer tileCountCached) {
        int tileCount = tileCountProtected + tileCountCached;
        mTileCount = tileCount;
        return true;
      }
    });
  }

  private void load() {
    // Dismissing here also fires the dismiss listener, which marks the ask dialog as dismissed.
    mAskDialog.dismiss();
    TaskQueue queue = new TaskQueue("refreshvirtualeye");
    queue.add(new ReloadLabelTilesTask("reloadvirtualeye", mProtectedTiles, mCachedTiles));
    TaskRunnerProgressDialog dialog = new TaskRunnerProgressDialog(
      mActivity,
      VRApplication.getAppContext().getString(R.string.R_Q_APPSETTINGS_SYNC_VRDT_DATA_TILES)
    );
    // The progress dialog stays open after the queue finishes instead of closing itself.
    dialog.setDismissWhenFinished(false);
    queue.getProgressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<TaskProgress>() {
      @Override
      public void call(TaskProgress taskProgress) {}
    });
    dialog.run(queue);
  }
}
