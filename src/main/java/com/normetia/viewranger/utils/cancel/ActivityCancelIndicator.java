package com.normetia.viewranger.utils.cancel;

import android.app.Activity;
import android.content.Context;

import com.normetia.viewranger.CancelIndicator;

/**
 * A cancel indicator which will report true if the activity has finished() too.
 *
 */
public class ActivityCancelIndicator extends CancelIndicator
{
	Context mContext;
	public ActivityCancelIndicator(Context context)
	{
		mContext = context;
	}
	@Override
	public boolean isCancelled()
	{
		if (super.isCancelled())
			return true;
		// Only an Activity can finish, so any other context cancels only through the base
		// indicator.
		return (mContext instanceof Activity && ((Activity)mContext).isFinishing()); 	
	}
	
}
