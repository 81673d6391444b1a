/*
 * Returns the wall-clock time of device boot, the same across calls until reboot or a clock
 * change.
 */
package com.normetia.viewranger.android;

import android.os.SystemClock;

public class VRSystemSession
{
	public static long getCurrentSessionId()
	{
		// For example, 1,000,000 ms now minus 400,000 ms since boot gives 600,000.
		return System.currentTimeMillis() - SystemClock.elapsedRealtime();
	}
	
}
