/*
 * Builds the first account wizard page as a horizontally centred vertical column of rounded
 * buttons. Each button is made by addButton and wired to a Runnable that either shows the next
 * wizard form or finishes the wizard and starts the license activity. The license-region button is
 * added only when some maps are unlicensed or unlimited demo mode is on. Once every button is in
 * the column, VRCorners rounds the first and last ones.
 */
package com.normetia.viewranger.android.accountwizard;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRCorners;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.wizard.VRWizardManagerView;
import com.normetia.viewranger.ui.account.VRLicenseActivity;

/**
 * First page of the account wizard, listing the account options.
 */
public class VRWizardSettingsFirst extends VRWizardAccountFormsBase
{
    private Handler mHandler = new Handler();
    
    public VRWizardSettingsFirst(VRWizardManagerView wizardView)
	{
		super(wizardView);
		// Any exception while building the column is logged and swallowed, so the page still
		// appears, possibly with fewer buttons, instead of failing construction.
		try
		{
			LinearLayout pnlBtns = new LinearLayout(getContext());
			pnlBtns.setOrientation(LinearLayout.VERTICAL);
			// The column gets the base class's usual item width and is centred, instead of
			// stretching across pnlBack.
			pnlBack.addView(pnlBtns, getUsualPanelItemsWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
			((LinearLayout.LayoutParams)pnlBtns.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
			
			// Only the first button gets a top margin, which spaces the whole column away from
			// what sits above it.
			VRRoundedButton btn = addButton(pnlBtns, R.string.VRSignIn, new Runnable() { @Override
            public void run() { goToSignIn(); }}); 
			((LinearLayout.LayoutParams)btn.getLayoutParams()).topMargin = Draw.dp(30);
			
			addButton(pnlBtns, R.string.VRCreateMobileAccount, new Runnable() { @Override
            public void run() { getWizardMainView().showNextForm(new VRWizardAccountFormsNewAccount(getWizardMainView())); }});
			addButton(pnlBtns, R.string.VRChangeMyPassword, new Runnable() { @Override
            public void run() { getWizardMainView().showNextForm(new VRWizardAccountFormsChangePass(getWizardMainView())); }});
			addButton(pnlBtns, R.string.VRResetMyPassword, new Runnable() { @Override
            public void run() { getWizardMainView().showNextForm(new VRWizardAccountFormsResetPassword(getWizardMainView())); }});
			addButton(pnlBtns, R.string.VRRegisterDetails, new Runnable() { @Override
            public void run() 
            { 
                // The wizard is finished before the license screen starts. This path calls the
                // createIntent overload with an extra false argument, while the region button
                // below uses the one-argument form.
                getWizardMainView().finishWizard();
                getContext().startActivity(VRLicenseActivity.createIntent(getContext(), false));
            }});
			
            // Licensing a region is offered only if at least one map is unlicensed or the document
            // is in unlimited demo mode. Otherwise the column ends at the register-details button.
            if (VRApplication.getApp().getMapController().getUnlicensedMapCount() > 0 || 
                VRMapDocument.getDocument().isUnlimitedDemoMode())
            {
                addButton(pnlBtns, R.string.VRLicenseMapRegion, new Runnable() { @Override
                public void run() 
                { 
                    getWizardMainView().finishWizard();
                    getContext().startActivity(VRLicenseActivity.createIntent(getContext()));
    		    }});
            }
   		   
		   	// auto set corners
		    VRCorners.autoSetForFirstAndLast(pnlBtns, this.getButtonsRadius()); 
		} catch (Exception ex) { VRDebug.logException(ex); }
	}

	@Override
	public String getTitle() { return getResources().getString(R.string.VRAccount); }

	@Override
	public String getMessage() { return getResources().getString(R.string.VRBelowAreOptionsForViewRangerAtFirstDescription); }
	
	/**
	 * Gives every option button the same look and layout. autoSetCorners is enabled so the later
	 * VRCorners call can round only the ends of the column. A negative bottom margin makes
	 * neighbouring borders overlap: with a border width of 3, the margin is -2, so each button
	 * starts 2 px up inside the one above.
	 */
	private VRRoundedButton addButton(LinearLayout p, final int strRes, final Runnable onClick)
	{
		VRRoundedButton btn = getFormatedButtonForNextOption();
		btn.bg().autoSetCorners = true;

		btn.setText(getResources().getString(strRes));
		
		p.addView(btn, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btn.getLayoutParams();
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.bottomMargin = -btn.bg().borderWidth + 1;
		
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes the click to the page-specific action supplied by the constructor.
				onClick.run();
			}
		});
		
		return btn;
	}
	
	void goToSignIn()
	{
		// The sign-in form is pushed as the next page, with both of its flags set to false.
		getWizardMainView().showNextForm(new VRWizardAccountFormsSignin1(getWizardMainView(), false, false));
	}


}
