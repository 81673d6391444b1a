/*
 * Builds and runs the sign-in step of the account wizard. The form has an email-or-username field,
 * a password field, a lost-password link and a Sign In button, and it prefills them from
 * VRWizardAccountFormsCommonState or the map document. On submit it records the inputs in that
 * shared static state and starts an async account validation request, whose result is posted back
 * to the UI thread. A successful result stores the credentials and then either opens a
 * validate-options form, which later calls validateOptionWasSelected, or adds the returned license
 * keys and begins a profile sync. When the sync finishes, the next form is chosen from
 * calledFromNewAccount and whether the username changed.
 */
package com.normetia.viewranger.android.accountwizard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.util.VRDebug;
import com.normetia.util.VRStringUtils;
import com.normetia.viewranger.VRAccountListeners;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VREditText;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.wizard.VRWizardManagerView;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public class VRWizardAccountFormsSignin1 extends
		VRWizardAccountFormsBase {

	/**
	 * Holds either an email address or a legacy username; submitClicked uses
	 * VRStringUtils.emailValid to decide which shared-state field receives it.
	 */
	private LabelAndEditText txtEmailOrUsername;

	private LabelAndEditText txtPassword;

	/**
	 * Document username captured at construction; signedInSuccessfullyStep2 compares it with the
	 * new username to tell a different user from a re-sign-in. It may be null here and is
	 * normalised there.
	 */
	private String lastUsername = "";

	private VRRoundedButton btnSignin;

	/**
	 * One-shot flag, cleared on the first attach so a later re-attach does not submit again.
	 */
	private boolean mAutoSignIn = false;
	
	/**
	 * Makes the 2500 ms delay in validateOptionWasSelected apply to the first selection only.
	 */
	private boolean delayedOnce = false;
	
	/**
	 * Chooses the post-sign-in route and enables the one-time request delay.
	 */
	private boolean calledFromNewAccount;

	/**
	 * @param autoSignIn
	 *            If true then clicking Sign In will happen automatically when
	 *            the form is first attached to the window
	 */
	public VRWizardAccountFormsSignin1(VRWizardManagerView _wizardView, boolean calledFromNewAccount,
			boolean autoSignIn) {
		// The whole build runs inside one try; if any step throws, the exception is logged and the
		// fields assigned after that point stay null.
		super(_wizardView);
		try {
			mAutoSignIn = autoSignIn;
			
			this.calledFromNewAccount = calledFromNewAccount;
			
			VRMapDocument doc = VRMapDocument.getDocument();
			lastUsername = doc.getUsername();

			LinearLayout pnlItems = new LinearLayout(getContext());
			pnlItems.setOrientation(LinearLayout.VERTICAL);
			pnlBack.addView(pnlItems, getUsualPanelItemsWidth(), LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pnlItems
					.getLayoutParams();
			lp.gravity = Gravity.CENTER_HORIZONTAL;

			txtEmailOrUsername = new LabelAndEditText(getContext(),
					getResources().getString(R.string.membership_label_emailaddress));
			txtEmailOrUsername.getEditText().setInputType(
					InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// getEmailAddressAdapter returns null if reading device accounts throws, so the field
			// then has no suggestion list.
			txtEmailOrUsername.getEditText().setAdapter(getEmailAddressAdapter(getContext()));
			pnlItems.addView(txtEmailOrUsername, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp = (LinearLayout.LayoutParams) txtEmailOrUsername.getLayoutParams();
			lp.topMargin = Draw.dp(20);
			lp.bottomMargin = Draw.dp(5);

			txtPassword = new LabelAndEditText(getContext(),
					getResources().getString(R.string.common_password));
			txtPassword.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
			txtPassword.getEditText().setInputType(
					InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			pnlItems.addView(txtPassword, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			// Pressing the keyboard action on the password field hides the keyboard and submits
			// only when both fields are non-empty. Unlike checkIfInputValid, it does not trim, so
			// a space-only entry still reaches submitClicked. Returning true consumes the action.
			txtPassword.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					VREditText.hideKeyboard(VRWizardAccountFormsSignin1.this);
					// btnSignin is assigned further down the constructor; this listener only runs
					// after construction, so it is set by then.
					btnSignin.requestFocus();
					// see if inputs are valid, if so then press submit
					String email = txtEmailOrUsername.getText();
					String passw = txtPassword.getText();
					if(email != null && email.length() > 0 && passw != null && passw.length() > 0) {
						submitClicked();
					}
					return true;
				}
			});

			RelativeLayout panel = new RelativeLayout(getContext());
			pnlItems.addView(panel, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp = (LinearLayout.LayoutParams) panel.getLayoutParams();
			lp.topMargin = Draw.dp(10);
			{
				VRRoundedButton btn = getLinkButton();
				String text = getResources().getString(R.string.membership_lostpasswordquestion);
				SpannableString content = new SpannableString(text);
				// Underlines the whole link text, from 0 to its length.
				content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
				btn.setGeneralLeftPading(0);
				btn.setText(content);
				btn.colorsSetAsLinkButton(0xFF388C31);
				panel.addView(btn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) btn.getLayoutParams();
				rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// The link pushes the reset-password form onto the wizard.
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						getWizardMainView()
								.showNextForm(
										new VRWizardAccountFormsResetPassword(
												getWizardMainView()));
					}
				});
			}
			VRRoundedButton btn;
			
			btn = getFormatedButton(R.drawable.wizard_btn_green);
			btn.setText(getResources().getString(R.string.common_sign_in));
			panel.addView(btn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			btnSignin = btn;
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) btnSignin.getLayoutParams();
			// Sign In sits at the right of the same RelativeLayout, and the lost-password link is
			// pinned top-left.
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp.topMargin =Draw.dp(20);
			btnSignin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					submitClicked();
				}
			});

			// Precedence for the username: common-state email, then document username, then the
			// old account username. For the password: common-state password, then the document
			// password.
			doc = VRMapDocument.getDocument();

			// set default filler from common state OR from last loaded/saved
			// data
			if (VRWizardAccountFormsCommonState.EmailAddress != null)
				txtEmailOrUsername
						.setText(VRWizardAccountFormsCommonState.EmailAddress);
			else if (doc.getUsername() != null)
				txtEmailOrUsername.setText(doc.getUsername());
			else if (VRWizardAccountFormsCommonState.OldAccountUserName != null)
				txtEmailOrUsername
						.setText(VRWizardAccountFormsCommonState.OldAccountUserName);
			if (VRWizardAccountFormsCommonState.Password != null)
				txtPassword
						.setText(VRWizardAccountFormsCommonState.Password);
			else if (doc.getPassword() != null)
				txtPassword.setText(doc.getPassword());
		} catch (Exception e) {
			VRDebug.logException(e);
		}
	}

	public String getTitle() {
		return getResources().getString(R.string.membership_heading_signin);
	}

	public String getMessage() {
		return getResources().getString(R.string.membership_message_signin);
	}

	// Fills the form's inputs, used for simulating user input.
	public void setFormInput(String email, String pass,
			String deviceName) {
		try {
			txtEmailOrUsername.setText(email);
			txtPassword.setText(pass);
		} catch (Exception e) {
		}
	}

	// Clicks the Sign In button, used for simulating user input.
	public void clickSignIn() {
		try {
			btnSignin.performClick();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false after warning and focusing the first blank field (trimmed). If an exception
	 * occurs it is logged and the method returns true.
	 */
	boolean checkIfInputValid() {
		try {
			VREditText.hideKeyboard(this);
			// check username/email field
			if (txtEmailOrUsername.getText().trim().length() == 0) {
				getWizardMainView()
						.getActivity()
						.notifyWarning(
								getResources().getString(R.string.membership_label_emailaddress));
				txtEmailOrUsername.getEditText().requestFocus();
				return false;
			}

			// check password field
			if (txtPassword.getText().trim().length() == 0) {
				getWizardMainView().getActivity().notifyWarning(
						getResources().getString(R.string.common_password_choose));
				txtPassword.getEditText().requestFocus();
				return false;
			}

		} catch (Exception e) {
			VRDebug.logException(e);
		}
		return true;
	}

	/**
	 * If set to sign in automatically then do so on first attach.
	 */
	protected void onAttachedToWindow() {
		if (mAutoSignIn) {
			// Cleared before submitting so this runs once per form instance.
			mAutoSignIn = false;
			pressSubmitIfInfoValid();
		}
		super.onAttachedToWindow();
	}

	private void pressSubmitIfInfoValid() {
		// if fields both have enough text, then click Submit
		if (txtEmailOrUsername.getText().trim().length() == 0)
			return;
		if (txtPassword.getText().trim().length() == 0)
			return;

		submitClicked();
	}

	void submitClicked() {
		try {
			// Special case. If user is already signed in and has Sign In context
			// then they're trying to sign out.
			VRMapDocument doc = VRMapDocument.getDocument();
			// A logged-in user who submits with both fields blank is treated as signing out: the
			// document logs off, shared state is cleared, a new HTTP session is requested and the
			// wizard closes.
			if (doc.getUserLoggedIn() == true
					&& txtEmailOrUsername.getText().trim().length() == 0
					&& txtPassword.getText().trim().length() == 0) {
				// User is logged in and clicked signout, just log off and
				// banish the wizard!
				doc.logOffUser();
				VRWizardAccountFormsCommonState.ClearAll();
				VRHttpInterface.getInstance().requestNewSessionOnNextRequest();
				getWizardMainView().finishWizard();
				return;
			}
			if (checkIfInputValid() == false)
				return;

			final String emailOrUsername = txtEmailOrUsername.getText().toString().trim();
			final String passw = txtPassword.getText().toString().trim();
			
			String cdeviceName = MiscUtils.getDeviceNameDefault();

			if (VRStringUtils.emailValid(emailOrUsername))
				VRWizardAccountFormsCommonState.EmailAddress = emailOrUsername;
			else
				VRWizardAccountFormsCommonState.OldAccountUserName = emailOrUsername;
			VRWizardAccountFormsCommonState.Password = passw;
			// Validation request carrying the document IMEI, VALIDATE_ACTION_NONE and the default
			// device name.
			Future<VRWebServiceResponse> req = VRHttpInterface
					.getInstance()
					.makeValidateAccountRequest(emailOrUsername,
							passw,
							VRMapDocument.getDocument().getIMEI(),
							VRHttpInterface.VALIDATE_ACTION_NONE, null, cdeviceName);
			final VRHttpInterface.AsyncRequest t = new VRHttpInterface.AsyncRequest(req,
					new VRHttpInterface.WebCallResultHandler() {
						public void onResultFromBackThread(final VRWebServiceResponse result) {
							// The handler runs on a background thread, so the dialog and result
							// handling are posted to this view's UI thread.
							post(new Runnable() {
								public void run() {
									getWizardMainView().getActivity()
											.hideProgressDialog();
									// handle result
									handleResponse(result, emailOrUsername, passw);
								}
							});
						}
					});
			// The progress dialog is shown right after start. The hide happens inside a posted
			// runnable that runs later on the UI thread, so it follows the show.
			t.start();
			getWizardMainView().getActivity().showProgressDialog(
					getResources().getString(R.string.common_contacting_server));
		} catch (Exception e) {
			VRDebug.logException(e);
		}
	}
	
	/**
	 * Three outcomes: a transport or server error shows its text, a failed auth shows the
	 * incorrect-details message, and success stores the credentials and continues.
	 */
	private void handleResponse(VRWebServiceResponse result, String emailOrUsername, String passw) {
		if (result.isError()) {
			String error = result.getErrorText();
			getWizardMainView().getActivity().showMessageError(error);
		} else {

			if (result.isAuthOk() == false) {
				// wrong Account Details Entered
				getWizardMainView().getActivity().showMessageError(
						getResources().getString(R.string.login_account_details_entered_are_incorrect));
			} else {
				// Successfully signed in, set the map document credentials
				VRMapDocument
						.getDocument()
						.setUsernameAndPassword(
								emailOrUsername,
								passw, false);

				// if result requires user to pick way to validate license,
				// present them with options dialog.
				if (result.hasAccountValidateOptions()) {
					// Credentials are already saved before the options form is shown; the selected
					// option leads back into handleResponse through validateOptionWasSelected.
					showDialogValidateOptions(result
							.getAccountValidateOptionsList());
				} else {
					
					// Keys are added before signedInSuccessfullyStep1, which starts re-reading and
					// applying licenses. Null or empty key arrays are skipped.
					VRLicenseManager lm = VRMapDocument.getDocument().getLicenseManager();
					if(lm!=null){
						String[] licensesSubmitted = result.getMapLicenseKeys();
						if(licensesSubmitted!=null&&licensesSubmitted.length>0){
							for(int i=0;i<licensesSubmitted.length;i++){
								lm.addLicenseKey(licensesSubmitted[i]);
							}
						}
					}
					
					signedInSuccessfullyStep1();
				}
			}
		}
	}

	private void showDialogValidateOptions(
			List<VRWebServiceResponse.VRAccountValidateOption> validateOptions) {
		try {
			// An empty option list has nothing to offer, so an error is shown and no form is
			// pushed.
			if (validateOptions.isEmpty()) {
				getWizardMainView().getActivity().showMessageError(
						getResources().getString(R.string.err_missing_options_license_check));
				return;
			}

			getWizardMainView().showNextForm(
					new VRWizardAccountFormsSigninOptions(getWizardMainView(),
							validateOptions, VRWizardAccountFormsSignin1.this));
		} catch (Exception e) {
			VRDebug.logException(e);
		}
	}

	/**
	 * Called by the options form. It re-reads the current field values and requests the option's
	 * mCode URL. The response goes through handleResponse, so it can lead to success, another
	 * options form, or an error.
	 */
	public void validateOptionWasSelected(VRWebServiceResponse.VRAccountValidateOption selectedOption) {
		try {
			final String emailOrUsername = txtEmailOrUsername.getText().toString().trim();
			final String passw = txtPassword.getText().toString().trim();
			
			Future<VRWebServiceResponse> req = VRHttpInterface.getInstance()
					.doURLGet(selectedOption.mCode, 26);
			final VRHttpInterface.AsyncRequest t = new VRHttpInterface.AsyncRequest(req,
					new VRHttpInterface.WebCallResultHandler() {
						public void onResultFromBackThread(final VRWebServiceResponse result) {
							post(new Runnable() {
								public void run() {
									getWizardMainView().getActivity()
											.hideProgressDialog();
									// handle result
									handleResponse(result, emailOrUsername, passw);
								}
							});
						}
					});
			getWizardMainView().getActivity().showProgressDialog(
					getResources().getString(R.string.common_contacting_server));
				
			// After a new account, the first selection waits 2500 ms before starting the request,
			// while the progress dialog is already showing. Later selections start at once.
			if(calledFromNewAccount && !delayedOnce) {
				delayedOnce = true;
				postDelayed(new Runnable() {
					public void run() {
						t.start();
					}
				}, 2500);
			}else {
				t.start();
			}
		} catch (Exception e) {
			VRDebug.logException(e);
		}
	}

	/**
	 * Starts license re-application on its own thread and ignores its errors, then runs a
	 * profile-info sync.
	 */
	private void signedInSuccessfullyStep1() {
		final VRSyncManager.SyncOptions so;
		try {
			Thread t = new Thread() {
				public void run() {
					try {
						((VRApplication) getContext()
								.getApplicationContext())
								.getMapController().readAndApplyLicenses();
					} catch (Exception e) {
					}
				}
			};
			t.start();

			so = new VRSyncManager.SyncOptions();
			so.setForProfileInfoSync();

			// The completion runnable is registered before doSyncStart, so step 2 and the account
			// listeners run when this sync completes.
			getWizardMainView()
					.getActivity()
					.setOnSyncTaskCompleteRun(
							new Runnable() {
								public void run() {
									signedInSuccessfullyStep2();
									VRAccountListeners.getInstance().accountInfoUpdated();
								}
							});
			getWizardMainView().getActivity().doSyncStart(so);
		} catch (Exception e) {
			VRDebug.logException(e);
		}
	}

	private void signedInSuccessfullyStep2() {
		// After a new account the wizard moves to the name-and-photo form and then clears its past
		// forms.
		if (calledFromNewAccount) {
			getWizardMainView().showNextForm(new VRWizardAccountFormsNameAndPhoto(getWizardMainView(), true));
			getWizardMainView().clearPastForms();
		} else {
			if (getWizardMainView().isSettingsAccountWizard()) {
				getWizardMainView().getActivity().showMessage(
						getResources().getString(R.string.common_now_signed_in), false);
			}

			// A null lastUsername becomes "", so any non-empty new username counts as a new user.
			if(lastUsername == null) {
				lastUsername = "";
			}
			boolean newUser = true;		
			if (lastUsername.equalsIgnoreCase(VRMapDocument.getDocument().getUsername()))
				newUser = false;
			
			if(newUser) {
				getWizardMainView().showNextForm(new VRWizardAccountFormsSyncAccount(getWizardMainView()));
			} else {
				getWizardMainView().finishWizard();				
			}
		}
	}

	/**
	 * Collects device account names that match EMAIL_PATTERN. The HashSet removes duplicates but
	 * does not keep order. On failure it shows the exception in a toast and returns null.
	 */
	private ArrayAdapter<String> getEmailAddressAdapter(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccounts();
			HashSet<String> emailSet = new HashSet<String>();
			for (int i = 0; i < accounts.length; i++) {
				if (isEmailAddress(accounts[i].name))
					emailSet.add(accounts[i].name);
			}	
			String[] emails = new String[emailSet.size()];
			emails = emailSet.toArray(emails);
			return new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, emails);
		} catch (Exception e) {
			Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}
		return null;
	}
	
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[_A-"
			+ "Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+" + "(\\.[A-Za-z0-9]+)*"
			+ "(\\.[A-Za-z]{2,})$");
	
	private boolean isEmailAddress(String possibleEmail) {
		// matches() requires the whole string to fit the pattern, not just a substring.
		return EMAIL_PATTERN.matcher(possibleEmail).matches();
	}
}
