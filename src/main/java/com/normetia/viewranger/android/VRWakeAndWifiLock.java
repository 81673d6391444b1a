/*
 * Pairs a CPU wake lock and a Wi-Fi lock under one tag and set of modes, so they are taken and
 * released together. Both locks are created on the first lock call and reused afterwards, and both
 * methods synchronize on the instance.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class VRWakeAndWifiLock
{
	public VRWakeAndWifiLock(String tag, int wakeLockMode, int wifiLockMode)
    {
        if(tag == null)
        {
            throw new NullPointerException("Tag can't be null");
        }
        mTag = tag;
        mWakeMode = wakeLockMode;
        mWifiMode = wifiLockMode;
    }

    public synchronized void lock(Context context)
    {
        if(context == null)
        {
            throw new NullPointerException("Context can't be null");
        }
        // If a system service is missing, its lock stays null. That lock is then skipped without
        // error and retried on the next call.
        if(mWakeLock == null)
        {
            PowerManager pmgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if(pmgr != null)
            {
                mWakeLock = pmgr.newWakeLock(mWakeMode, mTag);
            }
        }
        if(mWifiLcok == null)
        {
            WifiManager wmgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if(wmgr != null)
            {
                mWifiLcok = wmgr.createWifiLock(mWifiMode, mTag);
            }
        }
        // Each call acquires again. Both lock types count references by default, so two lock calls
        // need two unlock calls before they are freed.
        if(mWakeLock != null)
        {
            mWakeLock.acquire();
        }
        if(mWifiLcok != null)
        {
            mWifiLcok.acquire();
        }
    }

    public synchronized void unlock()
    {
        // Checking isHeld first makes an extra unlock do nothing instead of throwing on an
        // unbalanced release.
        if(mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
        if(mWifiLcok != null && mWifiLcok.isHeld())
        {
            mWifiLcok.release();
        }
    }

    private PowerManager.WakeLock mWakeLock = null;
    private WifiManager.WifiLock mWifiLcok = null;
    private String mTag = null;
    private int mWakeMode = 1;
    private int mWifiMode = 1;
}
