/*
 * Base for list screens: it reports resume and pause to VRApplication, lets one registered handler
 * take an activity result before the built-in cases, and runs background work behind progress
 * dialogs. Request 3 is the watch-buddy prompt and request 8 the beacon prompt; their OK results
 * open the map on the buddies or start position reporting and GPS. doAsyncRunnable runs one
 * runnable off the UI thread and a second on it afterwards.
 */
package com.normetia.viewranger.android;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRActivityResultClasses.VRActivityResultHandler;
import com.normetia.viewranger.android.VRActivityResultClasses.VRHasActivityResultHandlers;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.ui.misc.SyncAsyncTask;

public abstract class VRListActivity extends ListActivity implements VRHasActivityResultHandlers {

  private VRActivityResultHandler mActivityResultHandler = null;

  /**
   * Only the most recent doAsyncRunnable task is kept, so onDestroy cancels just that one.
   */
  private VRRunnableTask mRunnableTask = null;

  /**
   * The dialog from showProgressDialog, separate from the one each VRRunnableTask shows.
   */
  private ProgressDialog pdCurrent = null;

  @Override
  protected void onResume() {
    super.onResume();
    VRApplication.activityResumed(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    VRApplication.activityPaused();
  }


  @Override
  protected void onDestroy() {
    // A canceled AsyncTask does not run onPostExecute, so the finish runnable is not run on a
    // destroyed activity.
    if (mRunnableTask != null) {
      mRunnableTask.cancel(true);
    }
    super.onDestroy();
  }

  protected void watchBuddiesOnMap(boolean iShowPrompts) {
    BuddyManager manager = BuddyManager.getInstance();
    // Without prompts, or when buddies are already updated periodically, the map opens at once;
    // otherwise the watch prompt runs first and its OK result calls back here with prompts off.
    if (!iShowPrompts || manager.isPeriodicUpdating()) {
      BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(true);
      VRRectangle r = BuddyManager.getInstance().getBoundsOfEnabledAndValid();
      // A zero rectangle means no usable buddy bounds, so the map intent gets no bounds to fit.
      if ((r) != null && r.isRectZero())
        r = null;
      Intent intent = VRIntentBuilder.getMapIntent(this, r, true, false, false, true, false);
      startActivity(intent);
      finish();
    } else {
      startActivityForResult(VRIntentBuilder.getBuddyWatchIntent(this), 3);
    }

  }

  @Override
  public void setResultHandler(VRActivityResultHandler handler) {
    this.mActivityResultHandler = handler;
  }

  @Override
  public void startActivityForResultMy(Intent intent, int resultCode) {
    startActivityForResult(intent, resultCode);
  }

  @Override
  protected void onActivityResult(int iRequestCode, int iResultCode, final Intent iData) {
    if (mActivityResultHandler != null) {
      // The handler is cleared only when it takes a result; one that returns false stays set and
      // the default cases below still run.
      if (mActivityResultHandler.handleActivityResult(iRequestCode, iResultCode, iData)) {
        mActivityResultHandler = null;
        return;
      }
    }
    switch (iRequestCode) {
      case 8:
        if (iResultCode == RESULT_OK) {
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              // The user has accepted the buddy beacon - now we start sending locations...
              BuddyManager.getInstance().setPeriodicPositionReporting(true);
              VRLocationProvider.getGpsInstance().doAutoStart();
            }
          });
        }
        break;
      case 3:
        // Watch buddy prompt finished
        if (iResultCode == RESULT_OK) {
          watchBuddiesOnMap(false);
        }
        break;
    }
    super.onActivityResult(iRequestCode, iResultCode, iData);
  }


  private ProgressDialog createProgressDialog(String message) {
    ProgressDialog main = new ProgressDialog(this);
    main.setMessage(message);
    main.setIndeterminate(true);
    main.setCancelable(false);
    return main;
  }

  public void doAsyncRunnable(Runnable backgroundTask, Runnable onFinish) {
    mRunnableTask = new VRRunnableTask();
    mRunnableTask.execute(backgroundTask, onFinish);
  }

  /**
   * Starts a full sync behind a progress dialog; its result is shown in a dialog.
   */
  public void doSyncStart() {
    new SyncAsyncTask(this, 0).execute();
  }

  /**
   * Shows modal progress dialog.
   *
   * @param iMessage Message in dialog
   */
  public synchronized void showProgressDialog(String iMessage) {
    try {
      // Any dialog still shown is dismissed first, so only one is tracked in pdCurrent.
      hideProgressDialog();
    } catch (Exception ignored) {
    }
    try {
      ProgressDialog dialog =
          new ProgressDialog(VRListActivity.this);
      dialog.setMessage(iMessage);
      dialog.setIndeterminate(true);
      dialog.setCancelable(false);
      pdCurrent = dialog;
      dialog.show();
    } catch (Exception ignored) {
    }
  }

  /**
   * Hides progress dialog shown by showProgressDialog().
   */
  public void hideProgressDialog() {
    try {
      if (pdCurrent != null) {
        pdCurrent.dismiss();
        pdCurrent = null;
      }
    } catch (Exception ignored) {
    }
  }



  private class VRRunnableTask extends AsyncTask<Runnable, Integer, Runnable> {

    private ProgressDialog mDialog = null;

    @Override
    protected void onPreExecute() {
      String message = getString(R.string.maps_working_popup);
      mDialog = createProgressDialog(message);
      mDialog.setIndeterminate(true);
      mDialog.show();
    }

    @Override
    protected Runnable doInBackground(Runnable... iValues) {
      Runnable backgroundTask = null;
      Runnable finishTask = null;

      // The first runnable runs here on the worker thread; the second is passed on unrun to
      // onPostExecute on the UI thread.
      if (iValues != null) {
        if (iValues.length > 0) {
          backgroundTask = iValues[0];
          backgroundTask.run();
        }
        if (iValues.length > 1) {
          finishTask = iValues[1];
        }
      }

      return finishTask;
    }

    @Override
    protected void onPostExecute(Runnable iTaskToRun) {
      // The working dialog closes before the finish runnable runs on the UI thread.
      if (mDialog != null) {
        if (mDialog.isShowing()) {
          try {
            mDialog.dismiss();
          } catch (IllegalArgumentException e) {
          }
        }
      }
      if (iTaskToRun != null) {
        iTaskToRun.run();
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }

  }

}
