package com.normetia.viewranger.android;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.normetia.viewranger.android.location.VRLocationDrivenServiceListeners;

/**
 * This class implements the VRLocationDrivenServiceListener interface and
 * automatically adds/removes itself to the VRLocationDrivenServiceListeners 
 * class when the fragment is created/destroyed.
 */
public abstract class VRFragment extends Fragment implements VRLocationDrivenServiceListeners.VRLocationDrivenServiceListener {

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Registered here so the fragment receives location callbacks from creation until
		// destruction.
		VRLocationDrivenServiceListeners.getInstance().addListener(this);
	}
	
    @Override
    public void onDestroy() 
	{
    	// Removed before super.onDestroy() so the listener list never keeps a destroyed fragment.
    	VRLocationDrivenServiceListeners.getInstance().removeListener(this);
    	super.onDestroy();
	}
}
