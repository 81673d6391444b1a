/*
 * Carries an error whose message and title are held either as literal text or as Android string
 * resource ids, and are resolved to text only when a Context is passed in. Literal text wins over
 * a resource id.
 */
package com.normetia.viewranger.utils.exceptions;

import android.content.Context;

import com.normetia.viewranger.utilsandroid.R;

public class ExposedException extends Exception
{
	public ExposedException()
	{
		// With no arguments, the message falls back to the generic unknown-error string resource.
		mMessageResource = R.string.errorcontent_unknownError;
	}
	public ExposedException(String message)
	{
		mMessage = message;
	}
	public ExposedException(int messageResource)
	{
		mMessageResource = messageResource;
	}

	private String mMessage = null;
	/**
	 * -1 marks that no resource id was given.
	 */
	private int mMessageResource = -1;
	private String mTitle = null;
	private int mTitleResource = -1;
	private boolean mNeededNetwork = false;
	
	public String getErrorMessage(Context context)
	{
		if (mMessage != null)
			return mMessage;
		// Without a Context, a resource message cannot be resolved, so null is returned.
		if (mMessageResource > -1 && context != null)
			return context.getString(mMessageResource);
		
		return null;
	}
	
	public String getErrorTitle(Context context)
	{
		if (mTitle != null)
			return mTitle;
		if (mTitleResource > -1)
			return context.getString(mTitleResource);
		return null;
		
	}
	
	public void setErrorTitle(int errorTitleResource)
	{
		mTitleResource = errorTitleResource;
		// Clears any literal title, since a literal would otherwise take priority over the new
		// resource.
		mTitle = null;		
	}

	public boolean neededNetwork()
	{
		return mNeededNetwork;
	}

	
	
	
}
