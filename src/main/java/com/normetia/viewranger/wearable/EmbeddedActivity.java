/*
 * Hosts one fragment in the linear container. "navigating", "gps" and "track" pick their pages,
 * and any other or missing action falls back to the navigation arrow.
 */
package com.normetia.viewranger.wearable;

import android.app.Fragment;
import android.os.Bundle;

import com.normetia.viewranger.android.R;

/**
 * Displays a single fragment, chosen by the action of the starting intent.
 */
public class EmbeddedActivity extends VRAbstractWearableActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.embedded_activity);
		
		// Defaults to an empty string, so the equals checks never meet null and fall through to
		// the arrow.
		String message = "";
        if (getIntent()!=null && getIntent().getAction()!=null) {
        	message = getIntent().getAction();
        }
        
        Fragment f = null;
		if (message.equals("navigating")) {
			f = NavigationArrowFragment.newInstance();
		} else if (message.equals("gps")) {
			f = PositionFragment.newInstance();
		} else if (message.equals("track")) {
			f = TrackFragment.newInstance();
		} else {
			f = NavigationArrowFragment.newInstance();
		}
		getFragmentManager().beginTransaction().add(R.id.linear, f).commit();
		
		

	}

}
