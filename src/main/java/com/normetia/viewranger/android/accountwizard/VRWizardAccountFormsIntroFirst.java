/*
 * Builds the first screen of the account wizard, a centred vertical column of three choices. The
 * top button opens the new-account form. The second button opens the sign-in form with the
 * automatic attempt off, and the underlined link finishes the wizard at once. tryAutoSignIn opens
 * the same sign-in form with the automatic attempt on. A back press is taken over by a yes/no
 * dialog: both answers finish the wizard, but "no" first stores false for the account reminder on
 * the shared map document.
 */
package com.normetia.viewranger.android.accountwizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.wizard.VRWizardManagerView;

public class VRWizardAccountFormsIntroFirst extends VRWizardAccountFormsBase {



    @Override
    public String getTitle() {
        return getResources().getString(R.string.wizard_intro_title);
    }

    @Override
    public String getMessage() {
        return getResources().getString(R.string.wizard_intro_message);
    }
    

    
    /**
     * All views are built inside one try block, so any exception is logged and the form keeps
     * whatever views had been added before the failure.
     */
    public VRWizardAccountFormsIntroFirst(VRWizardManagerView oWizardMainView)
    {
        super(oWizardMainView);
        try
        {
            LinearLayout pnlBtns = new LinearLayout(getContext());
            pnlBtns.setOrientation(LinearLayout.VERTICAL);
            // The column uses the base class's usual item width and wraps its height. Its layout
            // params exist only after addView, so the centring gravity on the next line has to
            // come after this call.
            pnlBack.addView(pnlBtns, getUsualPanelItemsWidth(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            //center pnlBtns
            ((android.widget.LinearLayout.LayoutParams)pnlBtns.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                        
            VRRoundedButton btn = getFormatedButtonForNextOption();
            // The first button's bottom corners and the second button's top corners are made
            // square. The two buttons stack as one block, split only by this button's 1dp bottom
            // margin.
            btn.bg().getCorners().setBtmLR(0);//flat bottom
            btn.setText(getResources().getString(R.string.wizard_intro_continue_button));
            pnlBtns.addView(btn, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams btnLp=(LinearLayout.LayoutParams)btn.getLayoutParams(); 
            btnLp.gravity = Gravity.CENTER_HORIZONTAL;
            btnLp.topMargin = Draw.dp(30);
            btnLp.bottomMargin = Draw.dp(1);
            btn.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // Pushes a new-account form onto the wizard; this form stays beneath it rather
                    // than being closed.
                    getWizardMainView().showNextForm(new VRWizardAccountFormsNewAccount(getWizardMainView()));
                }
            });
            
            
            btn = getFormatedButtonForNextOption();
            btn.setText(getResources().getString(R.string.wizard_sign_in_later));
            pnlBtns.addView(btn, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            btn.bg().getCorners().setTopLR(0);//flat top
            LinearLayout.LayoutParams btnLp2=(LinearLayout.LayoutParams)btn.getLayoutParams(); 
            btnLp2.gravity = Gravity.CENTER_HORIZONTAL;
            btnLp2.bottomMargin = Draw.dp(1);    
            btnLp2.bottomMargin = Draw.dp(10);  
            btn.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {                    
                	// Passes false so the sign-in form opens without trying to sign in
                	// automatically; tryAutoSignIn is the path that passes true.
                	signin(false);
                }
            });
            
            btn = getLinkButton();
            String text = getResources().getString(R.string.wizard_remind_later);
            SpannableString content = new SpannableString(text);
            // The underline span covers the whole string, from index 0 to its length, so the link
            // reads as underlined text rather than a button.
            content.setSpan(new UnderlineSpan(), 0, text.length(), 0);                  
            // Removing the right padding together with RIGHT gravity below lets the link text sit
            // flush with the column's right edge.
            btn.setGeneralRightPading(0);
            btn.setText(content);            
            pnlBtns.addView(btn, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams btnLp3=(LinearLayout.LayoutParams)btn.getLayoutParams(); 
            btnLp3.gravity = Gravity.RIGHT;
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Ends the wizard without touching the account reminder setting, unlike the
                    // "no" answer in the back dialog.
                    getWizardMainView().finishWizard();
                }
            });
            
        }
        catch (Exception e)
        {
        	VRDebug.logException(e);            
        }
    }        
    
    /**
     * Every call passes false as the sign-in form's second argument; only the automatic flag
     * varies between the two callers.
     */
    private void signin(boolean tryAutomatical)
    {
        getWizardMainView().showNextForm(new VRWizardAccountFormsSignin1(getWizardMainView(), false, tryAutomatical));
    }
    
    /**
     * Entry point for callers that want to skip this screen's buttons and go straight to the
     * sign-in form with the automatic attempt switched on.
     */
    public void tryAutoSignIn()
    {
    	signin(true);
    }
    
    /**
     * Replaces the normal back behaviour with a confirmation dialog. The wizard closes only from
     * one of the dialog's two buttons.
     */
    @Override
    public boolean onUserBackClicked()
    {
        try
        {
            android.app.Dialog dlg = new AlertDialogWrapper.Builder(getContext()).setMessage(R.string.wizard_remind_later).setTitle(R.string.wizard_sign_in_later)
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            // The reminder flag is written before finishWizard, so the stored
                            // setting is already false once the wizard has closed.
                            VRMapDocument.getDocument().setShowAccountReminder(false);
                            getWizardMainView().finishWizard();
                        }
                    })
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            getWizardMainView().finishWizard();
                        }
                    })
                    .create();
            
            dlg.show();            
        }
        catch (Exception e)
        {
            VRDebug.logException(e);
        }        
        // Returns true even when building or showing the dialog throws, so a back press never
        // closes this form directly.
        return true;//keeps the form open
    } 

}
