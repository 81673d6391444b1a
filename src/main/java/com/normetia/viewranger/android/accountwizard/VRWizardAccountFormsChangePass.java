/*
 * Change-password form. The constructor adds account, old-password and new-password inputs plus a
 * submit button below the base message box, and pre-fills the account from the current map
 * document. Submitting validates the inputs, sends a change-password request through
 * VRHttpInterface and shows a progress dialog. The result arrives on a background thread and is
 * posted to this view's thread for handleResponse. On success it updates the shared wizard state
 * and the document's password, then closes the form.
 */
package com.normetia.viewranger.android.accountwizard;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRDebug;
import com.normetia.util.VRStringUtils;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VREditText;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.wizard.VRWizardManagerView;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;

import java.util.concurrent.Future;

public class VRWizardAccountFormsChangePass extends VRWizardAccountFormsBase
{
	private LabelAndEditText txtEmailOrUsername;
	private LabelAndEditText txtPasswordOld;
	private LabelAndEditText txtPasswordNew;
	private VRRoundedButton btnSubmit;
	
	public VRWizardAccountFormsChangePass(VRWizardManagerView _wizardView)
	{
		super(_wizardView);
		
		// Any exception is logged and the form is left built only up to the failing step.
		try {
				LinearLayout pnlItems = new LinearLayout(getContext());
				pnlItems.setOrientation(LinearLayout.VERTICAL);
				// Width comes from the base class, so all inputs and the button share one width.
				pnlBack.addView(pnlItems, getUsualPanelItemsWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pnlItems.getLayoutParams();
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				lp.topMargin = Draw.dp(20);
				
				// Email textbox
				txtEmailOrUsername = new LabelAndEditText(getContext(), 
						getResources().getString(R.string.wizard_your_email_address_or_username));
				txtEmailOrUsername.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				pnlItems.addView(txtEmailOrUsername, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp = (LinearLayout.LayoutParams)txtEmailOrUsername.getLayoutParams();
				lp.topMargin = Draw.dp(20);
				lp.bottomMargin = Draw.dp(5);
				
				// Password old textbox
				txtPasswordOld = new LabelAndEditText(getContext(), 
						getResources().getString(R.string.wizard_password_old));
				txtPasswordOld.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
				txtPasswordOld.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				pnlItems.addView(txtPasswordOld, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp = (LinearLayout.LayoutParams)txtPasswordOld.getLayoutParams();
				lp.bottomMargin = Draw.dp(5);
				
				// Password NEW textbox
				txtPasswordNew = new LabelAndEditText(getContext(), 
						getResources().getString(R.string.wizard_password_new));
				txtPasswordNew.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
				txtPasswordNew.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				pnlItems.addView(txtPasswordNew, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The action key on the last input hides the keyboard and moves focus to submit
				// rather than submitting; returning true consumes the event.
				txtPasswordNew.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener(){
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
					{
						VREditText.hideKeyboard(VRWizardAccountFormsChangePass.this);
						btnSubmit.requestFocus();
						return true;
					}});
				
				// submit button
				btnSubmit = getFormatedButton(R.drawable.icon_good);
				btnSubmit.setText(getResources().getString(R.string.wizard_change_password));
				pnlItems.addView(btnSubmit, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp = (LinearLayout.LayoutParams)btnSubmit.getLayoutParams();
				lp.gravity = Gravity.RIGHT;
				lp.topMargin = Draw.dp(30);
				btnSubmit.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						submitClicked();
					}});
				
				{// Set session account name
					// The account is pre-filled only when the document has a username.
					VRMapDocument doc = VRMapDocument.getDocument();
					if (doc.getUsername() != null)
						txtEmailOrUsername.setText(doc.getUsername());
				}
			} catch (Exception e) { VRDebug.logException(e); }
	}

	@Override
	public String getTitle() 
	{
		return getResources().getString(R.string.wizard_title_change_password);
	}

	@Override
	public String getMessage() 
	{
		return getResources().getString(R.string.wizard_message_change_password);
	}
	
	/**
	 * Checks in order: account not blank, old password not blank, then new password at least 4
	 * characters after trimming (e.g. "abc " trims to 3 and is rejected). The first failure shows
	 * the field's label as a warning, focuses that field and returns false.
	 */
	boolean
	checkIfInputValid()
	{
		try {
				VREditText.hideKeyboard(VRWizardAccountFormsChangePass.this);
				if (txtEmailOrUsername.getText().trim().length() == 0){
					getWizardMainView().getActivity().notifyWarning(getResources().getString(R.string.wizard_your_email_address_or_username));
					txtEmailOrUsername.getEditText().requestFocus();
					return false;
				}
				
				if (txtPasswordOld.getText().trim().length() == 0){
					getWizardMainView().getActivity().notifyWarning(getResources().getString(R.string.wizard_password_old));
					txtPasswordOld.getEditText().requestFocus();
					return false;
				}
				
				if (txtPasswordNew.getText().trim().length() < 4){
					getWizardMainView().getActivity().notifyWarning(getResources().getString(R.string.wizard_password_new));
					txtPasswordNew.getEditText().requestFocus();
					return false;
				}
				
				return true;
			} 
		catch (Exception e) { VRDebug.logException(e); }
		return true;
	}
	
	void
	submitClicked()
	{
		try {
				if (!checkIfInputValid())
					return;
				
				// The values are trimmed just as they were validated.
				String emailOrUsername = txtEmailOrUsername.getText().toString().trim();
				String passwOld = txtPasswordOld.getText().toString().trim();
				String passwNew = txtPasswordNew.getText().toString().trim();
				
				Future<VRWebServiceResponse> req = VRHttpInterface.getInstance().makeChangePasswordRequest(
						emailOrUsername, passwOld, passwNew);
				
				VRHttpInterface.AsyncRequest asyncRequest = new VRHttpInterface.AsyncRequest(
						req, new VRHttpInterface.WebCallResultHandler(){
							@Override
							public void onResultFromBackThread(final VRWebServiceResponse result) {
								// The handler runs on a background thread, so the dialog and the
								// result are handled through this view's post.
								post(new Runnable(){
									@Override
									public void run() {
										getWizardMainView().getActivity().hideProgressDialog();
										handleResponse(result);
									}});
							}});
				// The request starts before the dialog is shown; the posted runnable hides the
				// dialog again.
				asyncRequest.start();
				getWizardMainView().getActivity().showProgressDialog(
							getResources().getString(R.string.wizard_dialog_logging_in));
			} 
		catch (Exception e) { VRDebug.logException(e); }
	}
	
	/**
	 * Three outcomes: a transport or service error shows its text, a failed authentication shows
	 * the wrong user/password message, and anything else counts as success.
	 */
	private void
	handleResponse(VRWebServiceResponse result)
	{
		if (result.isError())
			getWizardMainView().getActivity().showMessageError(result.getErrorText());
		else if (!result.isAuthOk())
			// Backend communication was OK but auth failed - it means username/passw invalid
			getWizardMainView().getActivity().showMessageError(getResources().getString(
			   R.string.wizard_message_WrongUserPassCombination_AccountFormSignIn));
		else {
			{// STORE
				String emailOrUsername = txtEmailOrUsername.getText().toString().trim();
				String passwNew = txtPasswordNew.getText().toString().trim();
				
				// An email-shaped account sets EmailAddress; anything else sets
				// OldAccountUserName, and the other field keeps its earlier value.
				if (VRStringUtils.emailValid(emailOrUsername))
					VRWizardAccountFormsCommonState.EmailAddress = emailOrUsername;
				else
					VRWizardAccountFormsCommonState.OldAccountUserName = emailOrUsername;
				VRWizardAccountFormsCommonState.Password = passwNew;
				
				// Set session account name
				VRMapDocument doc = VRMapDocument.getDocument();
				// Only the password changes; the document keeps its current username.
				doc.setUsernameAndPassword(doc.getUsername(), passwNew, false);
			}
			
			// close the form and report the success
			getWizardMainView().closeCurrentForm();
			// The confirmation is shown 140 ms after the form closes, posted through this view.
			postDelayed(new Runnable()
	                    {
	                        @Override
	                        public void run()
	                        {
	                        	getWizardMainView().getActivity().showMessage(
	            					getResources().getString(R.string.wizard_password_changed_ok), false);
	                        }
	                    }, 140); 
		}
	}
}
