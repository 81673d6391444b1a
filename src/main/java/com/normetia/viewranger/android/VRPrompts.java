/*
 * Runs an action once the user is signed in, or first asks with a dialog. Choosing sign in
 * registers a result handler on the host and starts the account-connect activity with request code
 * 15634. When it returns, the action runs only if the user is now signed in.
 */
package com.normetia.viewranger.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.normetia.viewranger.VRMapDocument;

public class VRPrompts {

	@SuppressWarnings("deprecation")
	@Deprecated
	public static void promptToSignIn(final Context context,
			final VRActivityResultClasses.VRHasActivityResultHandlers activityResultListener, final Runnable runWhenSignedIn) {
		if (VRMapDocument.getDocument().getUserLoggedIn()) {
			if (runWhenSignedIn != null) {
				runWhenSignedIn.run();
			}
		} else {
			final Runnable onDialogYes = new Runnable() {
				@Override
				public void run() {
					activityResultListener.setResultHandler(new VRActivityResultClasses.VRActivityResultHandler() {
						@Override
						public boolean handleActivityResult(int requestCode,
								int resultCode, Intent data) {
							boolean succeeded = false;
							if (15634 == requestCode) {
								if (VRMapDocument.getDocument().getUserLoggedIn()) {
									if (runWhenSignedIn != null) {
										runWhenSignedIn.run();
									}
								}
								// Returns true for this request code even when sign-in did not
								// happen, so the result counts as handled; any other code returns
								// false.
								succeeded = true;
							}
							return succeeded;
						}
					});

					Intent i = VRIntentBuilder.getAccountConnectIntent(context);
					activityResultListener.startActivityForResultMy(i, 15634);
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.signInPromptBodyText)
					.setNegativeButton(context.getString(R.string.cancelLabel), null)
					.setPositiveButton(context.getString(R.string.signInConnectButton), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							onDialogYes.run();
						}
					});
			try {
				builder.create().show();
			} catch (Exception e) {
			}
		}
	}

}
