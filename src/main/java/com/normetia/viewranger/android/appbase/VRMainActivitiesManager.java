package com.normetia.viewranger.android.appbase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.normetia.viewranger.android.VRApplication;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the app's living activities, so that a main screen that opens can close the others and
 * stay the only one (killEveryoneExceptMe). The activities are followed from the first getInstance
 * on.
 */
public class VRMainActivitiesManager implements Application.ActivityLifecycleCallbacks
{
	private static VRMainActivitiesManager sInstance = null;

	private final Set<Activity> mActivities = new LinkedHashSet<Activity>();

	public static synchronized VRMainActivitiesManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new VRMainActivitiesManager();
			VRApplication.getApp().registerActivityLifecycleCallbacks(sInstance);
		}
		return sInstance;
	}

	/**
	 * Finishes every other living activity of the app.
	 */
	public synchronized void killEveryoneExceptMe(Activity me)
	{
		mActivities.add(me);
		List<Activity> others = new ArrayList<Activity>(mActivities);
		for (Activity activity : others)
		{
			if (activity != me && !activity.isFinishing())
				activity.finish();
		}
	}

	@Override
	public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
		mActivities.add(activity);
	}

	@Override
	public synchronized void onActivityDestroyed(Activity activity)
	{
		mActivities.remove(activity);
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}
}
