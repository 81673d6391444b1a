package com.normetia.viewranger.android.organizer;

/**
 * Adds nothing of its own, so it behaves exactly as VROrganizerActivity.
 */
public class VRSearchResultsActivity extends VROrganizerActivity
{
	//just a slightly different class we can customise
}
