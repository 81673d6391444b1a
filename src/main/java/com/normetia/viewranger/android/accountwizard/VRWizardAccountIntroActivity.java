/*
 * Hosts the introductory account wizard, showing a single intro form on the photo-background
 * wizard. If the launching intent carries TRY_AUTO_SIGN_IN set to true and the document has both a
 * stored username and a stored password, the form is asked to sign in automatically right after it
 * is shown. The back key and configuration changes are passed on to the wizard as in the settings
 * variant.
 */
package com.normetia.viewranger.android.accountwizard;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRActivity;

public class VRWizardAccountIntroActivity extends VRActivity {
	
	VRWizardBackgroundPhotos wizard;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Stays false when the intent is null or lacks the extra, so auto sign-in is then never
        // attempted.
        boolean tryAutoSignin = false;
        try{
	        Intent i = getIntent();
	        if(i!=null && i.hasExtra("TRY_AUTO_SIGN_IN"))
	        	tryAutoSignin = i.getBooleanExtra("TRY_AUTO_SIGN_IN", false);
        	
        	
        	//setup wizard
        	wizard = new VRWizardBackgroundPhotos(this);
        	setContentView(wizard, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  
        	
        	//show first and only form intro to wizard 
        	VRWizardAccountFormsIntroFirst form = new VRWizardAccountFormsIntroFirst(wizard);
        	wizard.showNextForm(form);
        	
        	//try to auto login user, if we have credentials stored
        	if(tryAutoSignin && VRMapDocument.getDocument().getUsername()!=null && VRMapDocument.getDocument().getPassword()!=null)
        	{
				form.tryAutoSignIn();
        	}
    	    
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
	    wizard.updateScroll();
	}
	
	
}
