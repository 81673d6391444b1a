/*
 * Builds the account wizard's reset-password form: an email field with suggestions from the
 * device's accounts, a username field limited by VRUsernameFilter, and a continue button. The
 * fields start out filled from VRWizardAccountFormsCommonState or the document's stored username.
 * On continue, the email is checked; the first time, a Yes/No dialog asks for confirmation. After
 * that, a resend-password request runs in the background behind a progress dialog. On success the
 * form closes and a success message follows shortly after.
 */
package com.normetia.viewranger.android.accountwizard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.util.VRDebug;
import com.normetia.util.VRStringUtils;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VREditText;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.wizard.VRWizardManagerView;
import com.normetia.viewranger.android.settings.VRUsernameFilter;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;

import java.util.HashSet;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public class VRWizardAccountFormsResetPassword extends VRWizardAccountFormsBase
{
	/**
	 * Same pattern as the new-account form: dot-separated local pieces, '@', domain pieces, and a
	 * final letter-only suffix of at least two characters.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
	         "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
	/**
	 * Set once the user answers Yes. After that, later taps on continue with a valid email submit
	 * straight away without the dialog.
	 */
	private boolean confirmedOnce = false;
	private LabelAndEditText  txtEmail,txtUsername;
	
	public VRWizardAccountFormsResetPassword(VRWizardManagerView _wizardView )
	{
		super(_wizardView );
		try
		{
			LinearLayout pnlItems = new LinearLayout(getContext());
			pnlItems.setOrientation(LinearLayout.VERTICAL);
			pnlBack.addView(pnlItems,getUsualPanelItemsWidth(),LinearLayout.LayoutParams.WRAP_CONTENT);
			
			((LinearLayout.LayoutParams)pnlItems.getLayoutParams()).gravity=Gravity.CENTER_HORIZONTAL;
			
			txtEmail = new LabelAndEditText(getContext(),getResources().getString(R.string.Word_EmailAddress));
			txtEmail.getEditText().setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			txtEmail.getEditText().setAdapter(getEmailAddressAdapter(getContext()));
			pnlItems.addView(txtEmail,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			 ((LinearLayout.LayoutParams)txtEmail.getLayoutParams()).topMargin= Draw.dp(20);
			 ((LinearLayout.LayoutParams)txtEmail.getLayoutParams()).bottomMargin= Draw.dp(5);
			 // The editor action only hides the keyboard; submitting still needs the continue
			 // button.
			 txtEmail.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v,int actionId, KeyEvent event) {
							VREditText.hideKeyboard(VRWizardAccountFormsResetPassword.this);
							return true;
					}}
				);
			
			// The username field is labelled with the sign-in placeholder string; VRUsernameFilter
			// limits which characters can be typed.
			txtUsername = new LabelAndEditText(getContext(),getResources().getString(R.string.Account_IntroMsgSignIn_EditBoxHint_DefaultPlaceholder));
			txtUsername.getEditText().setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			txtUsername.getEditText().setFilters(new InputFilter[] { new VRUsernameFilter() });
			pnlItems.addView(txtUsername,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
			txtUsername.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v,int actionId, KeyEvent event) {
							VREditText.hideKeyboard(VRWizardAccountFormsResetPassword.this);
							return true;
					}}
				);
			
			VRRoundedButton btn = getFormatedButton(R.drawable.btn_left_green_pressed);
			btn.setText(getResources().getString(R.string.Word_Continue));
			
			pnlItems.addView(btn,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			 ((LinearLayout.LayoutParams)btn.getLayoutParams()).gravity=Gravity.RIGHT;
			 ((LinearLayout.LayoutParams)btn.getLayoutParams()).topMargin=Draw.dp(30);
			btn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					confirmReset();	
				}
			});
			// Only one field is prefilled. The order is: the shared email; else the stored
			// username if it is a valid email; else the shared old user name; else the stored
			// username if it has no '@'. For example, with no shared state and a stored username
			// "walker1", only the username field gets "walker1".
			VRMapDocument doc = VRMapDocument.getDocument();
			final String accountName= doc.getUsername();
			if(VRWizardAccountFormsCommonState.EmailAddress!=null)
				txtEmail.setText(VRWizardAccountFormsCommonState.EmailAddress);
			else if(accountName!=null && VRStringUtils.emailValid(accountName))
				txtEmail.setText(accountName);
			else if(VRWizardAccountFormsCommonState.OldAccountUserName!=null)
				txtUsername.setText(VRWizardAccountFormsCommonState.OldAccountUserName);
			else if(accountName!=null && !accountName.contains("@"))
				txtUsername.setText(accountName);
		
		}
		catch(Exception e)
		{
			VRDebug.logException(e);
		}
	}
	
	public String getTitle()
	{
		String str = getResources().getString(R.string.Account_IntroMsg_ResetPassword);
		
		return str;
	}
	
	public String getMessage()
	{
		String str;
		str = getResources().getString(R.string.AccountWizard_InputResetPasswordMsg);
		
		
		return str;
	}
	
	
	/**
	 * The email is checked on every tap, even after confirmation, so clearing the field later
	 * still gives the warning instead of a request.
	 */
	private void confirmReset()
	{
		try{
		VREditText.hideKeyboard(this);
		
		String email = txtEmail.getEditText().getText().toString().trim();
		if (!VRStringUtils.emailValid(email))
		{ 
			getWizardMainView().getActivity().notifyWarning(getResources().getString(R.string.AccountWizard_NotifyMsgPleaseEnterEmail));
			txtEmail.getEditText().requestFocus();
			return;
		}
		if(confirmedOnce)
		{
			doSubmit();
			return;
		}
			String   strMsg="",strYes="",strNo="";
			String [] strPossibleValues= new String[2];
			
			strMsg = getResources().getString(R.string.AccountWizard_ConfirmResetPasswordMsg);
			strNo = getResources().getString(R.string.Word_No);
			strYes = getResources().getString(R.string.Word_Yes);
			strPossibleValues = new String[]{strNo, strYes};
			// The No button has no listener and just closes the dialog. Yes submits first and then
			// sets confirmedOnce.
			AlertDialog dialog = new AlertDialog.Builder(getContext()).setMessage(strMsg).
					setNegativeButton(strNo, null).
					setPositiveButton(strYes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							doSubmit();
							confirmedOnce=true;
						}
					}).create()
					;
			dialog.show();
	 }catch(Exception e)
		{
			VRDebug.logException(e);
		}
		
	}
	
	/**
	 * Stores the trimmed email and username in shared state before the request, so other wizard
	 * forms see them whatever the outcome. The username may be an empty string.
	 */
	private void doSubmit()
	{
		try{
			final String email = txtEmail.getEditText().getText().toString().trim();
			final String username = txtUsername.getEditText().getText().toString().trim();
			VRWizardAccountFormsCommonState.EmailAddress = email;
			VRWizardAccountFormsCommonState.OldAccountUserName = username;
			
			Future<VRWebServiceResponse> req = VRHttpInterface.getInstance().makeResendPasswordRequest(username,email);
			VRHttpInterface.AsyncRequest t = new VRHttpInterface.AsyncRequest(req, new VRHttpInterface.WebCallResultHandler() {
				@Override
				public void onResultFromBackThread(final VRWebServiceResponse result) {
					post(new Runnable() {
						@Override
						public void run() {
							getWizardMainView().getActivity().hideProgressDialog();
							// A transport or server error shows its text; a response that is not
							// auth-ok shows a generic internal-error message. Either way the form
							// stays open.
							if (result.isError()) {
								getWizardMainView().getActivity().showMessageError(result.getErrorText());
								return;
							}
							if (!result.isAuthOk()) {
								getWizardMainView().getActivity().showMessageError(getResources().getString(R.string.ProgressMsg_Error_InternalError));
								return;
							}
							// Closes this form first, then shows the success message after 140 ms;
							// the delay is posted on this view.
							getWizardMainView().closeCurrentForm();
							postDelayed(new Runnable() {
								@Override
								public void run()
								{
									getWizardMainView().getActivity().showMessage(getResources().getString(R.string.AccountWizard_ResetPasswordSuccessfulMsg), false);
								}
							},140);

						}
					});
				}
			});

			t.start();
			getWizardMainView().getActivity().showProgressDialog(getResources().getString(R.string.Dialog_Progress_PleaseWait));
		}catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Lists device account names matching EMAIL_PATTERN, removing duplicates through a HashSet,
	 * which loses order. On any exception it shows a toast and returns null, which the email field
	 * receives as its adapter.
	 */
	private ArrayAdapter<String> getEmailAddressAdapter(Context context) {
		ArrayAdapter<String> adapter;
		try {
			Account[] accounts = AccountManager.get(context).getAccounts();
			HashSet<String> emailSet = new HashSet<String>();
			for (int i = 0; i < accounts.length; i++) {
			 
			   if(isEmailAddress(accounts[i].name))
				   emailSet.add(accounts[i].name);
			}
			String[] emailArray = emailSet.toArray(new String[emailSet.size()]);
		
			adapter = new ArrayAdapter<String>(context,
		              android.R.layout.simple_dropdown_item_1line, emailArray);
		}
		catch(Exception e)
		{
			Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
			adapter = null;
		}
		return adapter;
	}
	/**
	 * Matches only when the entire name fits EMAIL_PATTERN.
	 */
	private boolean isEmailAddress(String possibleEmail)
	{
		        return EMAIL_PATTERN.matcher(possibleEmail).matches();
	}	
}
