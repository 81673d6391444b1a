package com.normetia.viewranger.android.organizer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.normetia.viewranger.VRRatingPrompt;
import com.normetia.viewranger.android.R;

/**
 * Executed as an action in response to user choices.
 */
public class VRRatingPromptAction
{
	/** The prompt object has just been displayed */
	public void actionDisplayed()
	{
		
	}

	/** User selected YES on prompt */
	public void userSelectedYes(Context con)
	{
		// The choice is recorded before the URL check, so it counts even when nothing is opened.
		VRRatingPrompt.user_clicked_rate_now();
		String sMrktUrl = con.getString(R.string.ratingURL);
		// The view intent is only launched when the URL resource has more than one character.
		if ((sMrktUrl != null) && (sMrktUrl.length() > 1)) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sMrktUrl));
			con.startActivity(browserIntent);
		}
	}

	/** User selected never on prompt */
	public void userSelectedNever()
	{
		VRRatingPrompt.user_clicked_never();
	}

	/** User selected later on prompt */
	public void userSelectedLater()
	{
		VRRatingPrompt.user_clicked_later();
	}
}
