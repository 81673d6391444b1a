/*
 * Runs work passed in by an intent on an AsyncTask background thread while a process-wide partial
 * wake lock is held. sendWakefulWork acquires the shared, reference-counted lock before starting
 * the service, so the device stays awake until a task picks the intent up. handleCommand handles
 * each start: it cancels the running task when a newer start id arrives, or gives back one hold
 * otherwise, then starts a new task. Each task releases at most one hold, when it finishes or is
 * cancelled, and a finished task then calls onWakeLockedWorkComplete. The lock and its counter are
 * static, so they are shared by every instance.
 */
package com.normetia.viewranger.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

public abstract class VRWakeLockedIntentService extends Service {
	/**
	 * Created lazily by getLock. Because it is reference counted, each acquire needs its own
	 * release before the lock is actually let go.
	 */
	private static PowerManager.WakeLock sLockStatic = null;
	/**
	 * Incremented on each acquire done by this class and decremented on each release.
	 */
	private static int sWakeLockCount = 0;

	protected boolean mInForeground = false;
	/**
	 * Task for the latest accepted start, or null; handleCommand compares its start id with new
	 * ones.
	 */
	private VRWakeLockedTask mTask = null;

	private static void acquireStaticLock(Context inCtx) {
		getLock(inCtx).acquire();
		++sWakeLockCount;
	}

	/**
	 * Synchronized on the class so two threads can't each create a lock and lose one of the holds.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context inCtx) {
		if (sLockStatic == null) {
			PowerManager mgr = (PowerManager) inCtx
					.getSystemService(Context.POWER_SERVICE);
			sLockStatic = mgr
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"com.normetia.viewranger.android.VRWakeLockedIntentService");
			sLockStatic.setReferenceCounted(true);
		}
		return (sLockStatic);
	}

	/**
	 * Called on the AsyncTask background thread with the intent that started the service.
	 */
	abstract public void doWakeLockedWork(Intent intent);

	/**
	 * Called on the main thread after doWakeLockedWork returns; a cancelled task reaches
	 * onCancelled instead and never calls this.
	 */
	abstract public void onWakeLockedWorkComplete(int inStartId);

	public static void sendWakefulWork(Context inCtx, Intent inIntent) {
		acquireStaticLock(inCtx);
		// From API 26 a service started from the background must be started as a foreground
		// service.
		if (Build.VERSION.SDK_INT >= 26) {
			inCtx.startForegroundService(inIntent);
		} else {
			inCtx.startService(inIntent);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		// START_STICKY lets the system recreate a killed service and redeliver a null intent,
		// which handleCommand skips.
		return (START_STICKY);
	}

	/**
	 * Start ids grow with each start. Example: task 3 is running and start 4 arrives, so task 3 is
	 * cancelled and releases its hold in onCancelled. If start 2 arrived instead, one hold would
	 * be released here.
	 */
	private void handleCommand(Intent intent, int inStartId) {
		if (mTask != null) {
			if (inStartId > mTask.getStartId()) {
				mTask.cancel(true);
			} else {
				PowerManager.WakeLock mgr = getLock(this);
				if (mgr.isHeld()) {
					mgr.release();
					--sWakeLockCount;
				}
			}
		}
		if (intent != null) {
			PowerManager.WakeLock mgr = getLock(this);
			// Acquires only when no hold remains, so a hold taken in sendWakefulWork is reused
			// rather than stacked.
			if (!mgr.isHeld()) {
				mgr.acquire();
			}
			mTask = new VRWakeLockedTask(inStartId);
			mTask.execute(intent);
		}
	}

	private class VRWakeLockedTask extends AsyncTask<Intent, Void, Void> {
		private int mStartId = -1;
		/**
		 * Ensures this task releases at most one hold, whichever callback runs.
		 */
		private boolean mReleasedLock = false;

		public VRWakeLockedTask(int inStartId) {
			super();
			mStartId = inStartId;
		}

		public int getStartId() {
			return mStartId;
		}

		@Override
		protected Void doInBackground(Intent... params) {
			doWakeLockedWork(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void inVal) {
			PowerManager.WakeLock mgr = getLock(VRWakeLockedIntentService.this);
			if (mgr.isHeld() && !mReleasedLock) {
				mgr.release();
				--sWakeLockCount;
				mReleasedLock = true;
			}
			// Cleared before the callback, so a start issued from onWakeLockedWorkComplete finds
			// no running task.
			mTask = null;
			onWakeLockedWorkComplete(mStartId);

		}

		@Override
		protected void onCancelled() {
			PowerManager.WakeLock mgr = getLock(VRWakeLockedIntentService.this);
			if (mgr.isHeld() && !mReleasedLock) {
				mgr.release();
				--sWakeLockCount;
				mReleasedLock = true;
			}
			super.onCancelled();
		}
	}

}
