/*
 * Android logger built on VRDebug. The constructor reads the debuggable flag from the app's
 * package info into a static field. log writes to Logcat under one tag only in debuggable builds
 * and always passes the message on to the base logger.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.normetia.util.VRDebug;

public class VRAndroidDebug extends VRDebug {

	private static boolean mDebuggable = false;
	
	public VRAndroidDebug(Context context) {
		checkDebugBuild();		
	}
	
	private boolean checkDebugBuild() {
		try{
			final boolean debug = (0 != (VRApplication.getAppContext().getPackageManager()
					.getPackageInfo(VRApplication.getAppContext().getPackageName(), 0).applicationInfo.flags &ApplicationInfo.FLAG_DEBUGGABLE));
			mDebuggable = debug;
			return debug;
		} catch (PackageManager.NameNotFoundException nnfe) {
			// If the package lookup fails, mDebuggable keeps its previous value, which is false
			// unless an earlier check set it.
			return false;
		}
	}
	
	public static boolean isDebugBuild() {
		return mDebuggable;
	}

	@Override
	protected boolean log(int level, int channel, String s) {
		boolean eaten = false;
		// A message is written when its level is above 3, its channel is turned on, or its channel
		// is 0. Level 0 maps to debug, 1 to warning, 2 to error and any other level to info.
		if (mDebuggable && (level > 3 || isLogging(channel) || channel == 0)) {
			eaten = true;
			String callerInfo = VRDebug.getCaller();
			// the caller-prefixed message is also what the base logger receives
			s = callerInfo + ": " + s;
			switch (level) {
			case 0:
				Log.d("VRANGER", s);
				break;
			case 1:
				Log.w("VRANGER", s);
				break;
			case 2:
				Log.e("VRANGER", s);
				break;
			default:
				Log.i("VRANGER", s);
				break;
			}
		}
			
		// The result is true when either this logger or the base logger handled the message.
		if (super.log(level, channel, s)) {
			eaten = true;
		}
		return eaten;
	}
	
	protected String extractStackTraceString(Throwable throwable){
		return Log.getStackTraceString(throwable);
	}
	
}
