/*
 * Builds the account wizard's create-account form: an email field that suggests addresses from the
 * device's accounts, a password field, links to the terms, privacy and legal pages, a link to
 * analytics settings, and a continue button. On continue, the input is checked and a create-user
 * request runs in the background behind a progress dialog. Its result is posted back to the UI
 * thread. On success the credentials go into VRWizardAccountFormsCommonState and the map document,
 * and a prefilled sign-in form is shown and signed in automatically.
 * VRWizardAccountFormsCommonState also supplies the starting email and the old account user name
 * sent with the request.
 */
package com.normetia.viewranger.android.accountwizard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;
import com.normetia.viewranger.ui.settings.AnalyticsSettingActivity;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.HashSet;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public class VRWizardAccountFormsNewAccount extends VRWizardAccountFormsBase
{
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
		         "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
	private LabelAndEditText  txtEmail,
		                      txtPassword;
	private VRRoundedButton   btnSubmit;
	
	public VRWizardAccountFormsNewAccount(VRWizardManagerView _wizardView)
	{
		super(_wizardView);
		// The whole layout is built inside this try, so an exception is logged and the constructor
		// still returns.
		try
		{
			LinearLayout pnlItems = new LinearLayout(getContext());
			pnlItems.setOrientation(LinearLayout.VERTICAL);
			// pnlBack comes from VRWizardAccountFormsBase; this vertical panel holds every control
			// on the form.
			pnlBack.addView(pnlItems,getUsualPanelItemsWidth(),LinearLayout.LayoutParams.WRAP_CONTENT);
			((LinearLayout.LayoutParams)pnlItems.getLayoutParams()).gravity=Gravity.CENTER_HORIZONTAL;
			
			
			txtEmail = new LabelAndEditText(getContext(),getResources().getString(R.string.Word_EmailAddress));
			txtEmail.getEditText().setInputType(InputType.TYPE_CLASS_TEXT
												| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// The adapter is null if listing the device accounts failed; getEmailAddressAdapter
			// shows a toast in that case.
			txtEmail.getEditText().setAdapter(getEmailAddressAdapter(getContext()));
			pnlItems.addView(txtEmail,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			((LinearLayout.LayoutParams)txtEmail.getLayoutParams()).topMargin= Draw.dp(5);
			 ((LinearLayout.LayoutParams)txtEmail.getLayoutParams()).bottomMargin= Draw.dp(5);
			
			txtPassword = new LabelAndEditText(getContext(),getResources().getString(R.string.Word_Password));
			txtPassword.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
			txtPassword.getEditText().setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			pnlItems.addView(txtPassword,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
			// Any editor action (Done, Enter) only hides the keyboard and moves focus to the
			// continue button; it does not submit. Returning true consumes the event.
			txtPassword.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v,int actionId, KeyEvent event) {
							VREditText.hideKeyboard(VRWizardAccountFormsNewAccount.this);
							btnSubmit.requestFocus();
							return true;
					}}
				);
		
			// The HTML label holds three anchors whose targets come from VRMapDocument's URL
			// lookups; the LinkMovementMethod set next is what makes taps on the anchors open
			// them.
			TextView textTerms = getNewTitleLabelHTML(getContext(), "<a href='"
                    + VRMapDocument.getDocument().getUrlConditions(VRMapDocument.ID_URL_TYPE_TERMS_FOR_SERVICE)
                    + "'><u><b><i>" + _wizardView.getContext().getString(R.string.Word_Terms)
                    + "</i></b></u></a>, <a href='"
                    + VRMapDocument.getDocument().getUrlConditions(VRMapDocument.ID_URL_TYPE_PRIVACY)
                    + "'><u><b><i>" + _wizardView.getContext().getString(R.string.Word_Privacy)
                    + "</i></b></u></a> " + _wizardView.getContext().getString(R.string.Word_And)
                    + " <a href='"
                    + VRMapDocument.getDocument().getUrlConditions(VRMapDocument.ID_URL_TYPE_LEGAL) + "'><u><b><i>"
                    + _wizardView.getContext().getString(R.string.Word_Legal)
                    + "</i></b></u></a>", Typeface.DEFAULT);
			textTerms.setMovementMethod(LinkMovementMethod.getInstance());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			 lp.topMargin=Draw.dp(10);
			 lp. gravity= Gravity.LEFT;
			lp.leftMargin=Draw.dp(4);
			textTerms.setLayoutParams(lp);
			pnlItems.addView(textTerms);


            // The '#' anchor only gives the text link styling, with no movement method set; the
            // click listener on the whole label opens the analytics settings screen.
            TextView analyticsText = getNewTitleLabelHTML(getContext(), "<a href='#'><u><b><i>"
                    + getContext().getString(R.string.Settings_Analytics_Info) + "</i></b></u></a>", Typeface.DEFAULT);
            analyticsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getContext().startActivity(AnalyticsSettingActivity.createIntent(getContext()));
                }
            });


            // Uses the same layout as the terms label, with a smaller top margin so the two links
            // sit close together.
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.topMargin=Draw.dp(2);
            lp. gravity= Gravity.LEFT;
            lp.leftMargin=Draw.dp(4);
            analyticsText.setLayoutParams(lp);
            pnlItems.addView(analyticsText);


			btnSubmit = getFormatedButton(R.drawable.btn_left_green_pressed);
			btnSubmit.setText(getResources().getString(R.string.Word_Continue));
			
			pnlItems.addView(btnSubmit,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			 ((LinearLayout.LayoutParams)btnSubmit.getLayoutParams()).gravity=Gravity.RIGHT;
			 ((LinearLayout.LayoutParams)btnSubmit.getLayoutParams()).topMargin=Draw.dp(10);
			btnSubmit.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					submitClicked();
				}
			});

			// set input info
			if (VRStringUtils.emailValid(VRWizardAccountFormsCommonState.EmailAddress))
			{
				// The shared email prefills the field only if it passes VRStringUtils.emailValid,
				// so a null or malformed value leaves the field empty.
				txtEmail.setText(VRWizardAccountFormsCommonState.EmailAddress);
			}
		}
		catch(Exception e)
		{
			VRDebug.logException(e);
		}
	}
	public String getTitle()
	{
		return getResources().getString(R.string.Word_CreateAnAccount);
	}
	
	/**
	 * For one specific theme value, an extra instruction sentence is appended after a space; every
	 * other theme gets the standard text only.
	 */
	public String getMessage()
	{
		String stdMsg = getResources().getString(R.string.AccountWizard_CreateAccountInstructions);
		VRMapDocument.Theme theme = VRMapDocument.getDocument().getTheme();
		if(theme==VRMapDocument.Theme.Lafuma)
		{
			String addition = getResources().getString(R.string.AccountWizard_CreateAccountInstructions_LafumaAdditionalInfo);
			stdMsg = stdMsg+" "+addition;
		}
		return stdMsg;
	}
	
	/**
	 * Hides the keyboard and checks the trimmed fields in order: email first, then a password of
	 * at least 4 characters. "abc" fails, while " abcd " passes once trimmed. On the first failure
	 * it shows a warning, focuses that field and returns false.
	 */
	boolean checkIfInputValid()
	{
		try{
			VREditText.hideKeyboard(this);
			
			String email = txtEmail.getText().trim();
			if (!VRStringUtils.emailValid(email))
			{ 
				getWizardMainView().getActivity().notifyWarning(getResources().getString(R.string.AccountWizard_NotifyMsgPleaseEnterEmail));
				txtEmail.getEditText().requestFocus();
				return false;
			}
			String passw = txtPassword.getText().trim();
			if(passw.length()<4)
			{
				getWizardMainView().getActivity().notifyWarning(getResources().getString(R.string.Settings_Account_NotifyMsgPleaseEnterPassword));
				txtPassword.getEditText().requestFocus();
				return false;
			}
		
			return true;
		}
		catch(Exception e)
		{
			VRDebug.logException(e);
		}
		return true;
	}
	/**
	 * The request is started before the progress dialog is shown; the result handler hides the
	 * dialog before handling the response.
	 */
	void submitClicked()
	{
		try{
			if(!checkIfInputValid())
				return;
		
			final String email = txtEmail.getText().toString().trim();
			final String passw = txtPassword.getText().toString().trim();
			
			String deviceName = MiscUtils.getDeviceNameDefault();
			// Sends the old account user name from shared state and the default device name along
			// with the new credentials.
			Future<VRWebServiceResponse> req = VRHttpInterface.getInstance().makeCreateNewUserRequest(email,passw,VRWizardAccountFormsCommonState.OldAccountUserName,deviceName);
			VRHttpInterface.AsyncRequest t = new VRHttpInterface.AsyncRequest(req, new VRHttpInterface.WebCallResultHandler() {
					@Override
					public void onResultFromBackThread(final VRWebServiceResponse result) {
						// The callback runs on a background thread, so the UI work is posted onto
						// this view's thread.
						post(new Runnable() {
							@Override
							public void run() {
								getWizardMainView().getActivity().hideProgressDialog();
								handleResponse(result,email,passw);
							}
						});
					}
				});
		
			t.start();
			getWizardMainView().getActivity() . showProgressDialog(getResources().getString(R.string.Dialog_Progress_PleaseWait));
		}catch(Exception e)
		{
			VRDebug.logException(e);
		}
		
	}



	/**
	 * Checks the response in two steps: a transport or server error shows the server's error text;
	 * a response that is not auth-ok shows a generic internal-error message. Only when both checks
	 * pass are the credentials stored and sign-in started.
	 */
	private void handleResponse(VRWebServiceResponse result,final String email,final String passw  )
	{
		if (result.isError())
		{
			getWizardMainView().getActivity().showMessageError(result.getErrorText());
			return;
		}
		if (!result.isAuthOk())
		{
			getWizardMainView().getActivity().showMessageError(getResources().getString(R.string.ProgressMsg_Error_InternalError));
			return;
		}

			VRMapDocument doc = VRMapDocument.getDocument();
			
			VRWizardAccountFormsCommonState.EmailAddress = email;
			VRWizardAccountFormsCommonState.Password = passw;
			// Clears the old user name once the new account exists, so later forms no longer send
			// it.
			VRWizardAccountFormsCommonState.OldAccountUserName=null;
			
			doc.setUsernameAndPassword(email, passw, false);
			
			post(new Runnable()
			{
				@Override
				public void run()
				{
					// The sign-in form gets the same email and password, with an empty third
					// input. About 500 ms after it is shown, its sign-in is clicked for the user;
					// any exception from that click is swallowed.
					final VRWizardAccountFormsSignin1 signInForm = new VRWizardAccountFormsSignin1(getWizardMainView() ,true,false);
					signInForm.setFormInput(email, passw, "");
					getWizardMainView().showNextForm(signInForm);
					signInForm.postDelayed(new Runnable() {
						@Override
						public void run() {

							try {
								signInForm.clickSignIn();
							}catch (Exception ignored) {}
						}
					}, 500);

					
				}
			});
	}
	
	public boolean shouldBeAddedToHistory() { return false; }
	/**
	 * Collects device account names that match EMAIL_PATTERN. The HashSet removes duplicates, so
	 * suggestion order is not kept. On any exception it shows the exception text in a toast and
	 * returns null.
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
	 * Requires the whole string to match, not just a substring.
	 */
	private boolean isEmailAddress(String possibleEmail)
	{
		        return EMAIL_PATTERN.matcher(possibleEmail).matches();
	}	
	
}
