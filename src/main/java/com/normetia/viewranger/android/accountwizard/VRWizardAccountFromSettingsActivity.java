/*
 * Hosts the account wizard when it is opened from settings, with the first form chosen by the
 * launching intent. createIntent stores a form id under the "form" extra. onCreate wraps the
 * wizard in a back-swipe detector view, flags it as the settings variant, and maps the id to the
 * matching form. A missing or unknown id falls back to VRWizardSettingsFirst. The hardware back
 * key and configuration changes are passed on to the wizard.
 */
package com.normetia.viewranger.android.accountwizard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.controls.VRBackSwipeDetectorMgr;
import com.normetia.viewranger.android.controls.wizard.VRWizardManagerView;

public class VRWizardAccountFromSettingsActivity extends VRActivity 
{
	/**
	 * Form ids read back by onCreate; any other value, including the default 0, opens the settings
	 * start form.
	 */
	public static int FORM_SIGN_IN = 1;
	public static int FORM_NAME_AND_PHOTO = 2;
	public static int FORM_CREATE_ACCOUNT = 3;
	public static int FORM_CHANGE_PASSWORD = 4;
	
	public static Intent createIntent(Context context, int form)
	{
		Intent i = new Intent(context, VRWizardAccountFromSettingsActivity.class);
		i.putExtra("form", form);
		return i;
	}
	
	VRWizardManagerView wizard;
	VRBackSwipeDetectorMgr mBackView;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        try{
        	
    		mBackView = new VRBackSwipeDetectorMgr(this);
    		mBackView.setBackSwipeListener(new VRBackSwipeDetectorMgr.VRBackSwipeListener() {});
    		
    		
        	//setup wizard
        	setContentView(mBackView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        	wizard = new VRWizardBackgroundPhotos(this);
        	wizard.setIsSettingsAccountWizard(true);
        	
        	//first form
        	VRWizardAccountFormsBase form = null;
        	// Without the extra, or with an id matching no constant, form stays null and the
        	// fallback below applies.
        	if(getIntent()!=null && getIntent().hasExtra("form"))
        	{
        		int formId = getIntent().getIntExtra("form", 0);
        		
        		// These are separate ifs rather than else-ifs; the ids are distinct, so at most
        		// one branch assigns form.
        		if(formId == FORM_SIGN_IN)
        		{
        			form = new VRWizardAccountFormsSignin1(wizard, false, false);
        		}
        		if(formId == FORM_NAME_AND_PHOTO)
        		{
        			form = new VRWizardAccountFormsNameAndPhoto(wizard, false);
        		}
        		if(formId == FORM_CREATE_ACCOUNT)
        		{
        			form = new VRWizardAccountFormsNewAccount(wizard);
        		}
        		if(formId == FORM_CHANGE_PASSWORD)
        		{
        			form = new VRWizardAccountFormsChangePass(wizard);
        		}
        	}
        	if(form==null)	
        	{
        		form = new VRWizardSettingsFirst(wizard);
        	}
        	
        	wizard.showNextForm(form);
        	
        	
        	
        	//setup view, call last
        	mBackView.setView(wizard);
    	    
    	    
		} catch (Exception e) {
			VRDebug.logException(e);
		}	
    }
	
	public void onLocationServiceConnected() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed and handed to the wizard, so the activity's default back
		// handling never runs for it.
		if ( keyCode == KeyEvent.KEYCODE_BACK ){
			wizard.backClickedByUser();
			return true;
		}
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // The wizard's scroll is updated after the framework reports a configuration change to
	    // this activity.
	    wizard.updateScroll();
	}
}
