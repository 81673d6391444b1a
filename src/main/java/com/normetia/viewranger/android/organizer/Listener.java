/*
 * Declares a package-private callback receiving the clicked right-hand image view.
 */
package com.normetia.viewranger.android.organizer;

import android.view.View;

interface Listener {
	void onClickRightImage(View view);
}
