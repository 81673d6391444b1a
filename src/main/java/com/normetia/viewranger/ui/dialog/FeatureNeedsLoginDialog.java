/*
 * Runs a feature callback when the user is signed in, and otherwise offers a sign-in dialog whose
 * outcome is routed back to the same callbacks. showOrRun tests login state and any authentication
 * error reported by AuthenticatedService, which feature type 3 ignores. When signed in it can run
 * a network check first and calls runOnCancel if that check showed its offline message. show
 * builds the prompt. Sign in opens the account login screen and, on return, runs runAfterLoggedIn
 * or runOnCancel depending on the login state then. Cancel and back both run runOnCancel, and the
 * third button hands off to OAIntentHelper.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivityResultClasses;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;

public class FeatureNeedsLoginDialog {
    public static void showOrRun(
            Context context,
            int featureType,
            Runnable runWhenLoggedIn,
            Runnable runOnCancel,
            boolean alsoCheckNetworkFirst
    ) {
        // An authentication error forces the prompt even for a logged-in user, except for feature
        // type 3.
        if (!UserIdentity.getInstance().isUserLoggedIn() ||
            (AuthenticatedService.hasAuthenticationError() && featureType != 3)
        ) {
            show(context, featureType, runWhenLoggedIn, runOnCancel);
        } else {
            // The network check needs an Activity; for other contexts it is skipped and
            // runWhenLoggedIn runs at once.
            if (alsoCheckNetworkFirst && context instanceof Activity
                ) {
                Activity activity = (Activity) context;
                // showIfNecessary returns true when it showed the offline message, so true means
                // the feature must not proceed.
                if (!FeatureNeedsNetworkDialog.showIfNecessary(activity)) {
                    // runWhenLoggedIn is called without a null check on these paths, so callers of
                    // showOrRun must pass one.
                    runWhenLoggedIn.run();
                } else {
                    if (runOnCancel != null) {
                        runOnCancel.run();
                    }
                }
            } else {
                runWhenLoggedIn.run();
            }
        }
    }

    public static void showOrRun(
            Context context,
            int featureType,
            Runnable runWhenLoggedIn,
            Runnable runOnCancel
    ) {
        showOrRun (context, featureType, runWhenLoggedIn, runOnCancel, false);
    }

    public static void showOrRun(
            Context context,
            int featureType,
            Runnable runWhenLoggedIn
    ) {
        showOrRun (context, featureType, runWhenLoggedIn, null, false);
    }

    /**
     * Shows the prompt even when signed in, with no callbacks, so sign-in or cancel has no
     * follow-up.
     */
    public static void showAlways (Context context, int featureType) {
        show (context, featureType, null, null);
    }

    // Shows dialog even if logged in
    private static void show(
            final Context context,
            int featureType,
            final Runnable runAfterLoggedIn,
            final Runnable runOnCancel
    ) {
        String title = context.getString(R.string.MA_accountMessage_VRMAModelDataTypeRoute_SignIn);
        String subtitle;
        // Feature types 1, 2 and 4 get their own subtitles; any other value, 3 included, gets the
        // generic one.
        if (featureType == 1) {
            subtitle = context.getString(R.string.MA_accountMessage_VRMAModelDataTypeRoute_Download) + "\n\n";
        } else if (featureType == 2) {
            subtitle = context.getString(R.string.MA_noaccountTitle_Userprofile) + "\n\n";
        } else if (featureType == 4) {
            subtitle = context.getString(R.string.MA_accountMessage_email_preferences) + "\n\n";
        } else {
            subtitle = context.getString(R.string.MA_noaccountTitle_Other) + "\n\n";
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(title);
        builder.content(subtitle);
        builder.positiveText(R.string.MA_noaccount_Signin);
        builder.neutralText(R.string.dialog_button_cancel);
        // The negative slot holds a third action rather than cancel; cancel sits in the neutral
        // slot.
        builder.negativeText(R.string.account_social_signup_connect_to_oa);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                BaseActivity.VRActivityResultHandler resultHandler = new BaseActivity.VRActivityResultHandler() {
                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        // Request and result codes are ignored; only the login state after the
                        // account screen returns decides which callback runs.
                        if (UserIdentity.getInstance().isUserLoggedIn()) {
                            if (runAfterLoggedIn != null) {
                                runAfterLoggedIn.run();
                            }
                        } else {
                            if (runOnCancel != null) {
                                runOnCancel.run();
                            }
                        }
                        return true;
                    }
                };

                Intent intent = AccountActivity.createIntent(context, AccountActivity.Page.AccountLogin);
                // A BaseActivity takes the handler directly. A host exposing one shared handler
                // slot gets a handler filtered on the request code. A plain Activity only starts
                // the screen, so no callback runs after login.
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).startActivityForResult(intent, resultHandler);
                } else if (context instanceof VRActivityResultClasses.VRHasActivityResultHandlers) {
                    VRActivityResultClasses.VRHasActivityResultHandlers hasResultHandler = (VRActivityResultClasses.VRHasActivityResultHandlers)context;
                    {
                        hasResultHandler.setResultHandler(new VRActivityResultClasses.VRActivityResultHandler() {
                            @Override
                            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                // 43432 must match the request code passed to
                                // startActivityForResult just below, or neither callback will run.
                                if (requestCode == 43432) {
                                    if (UserIdentity.getInstance().isUserLoggedIn()) {
                                        if (runAfterLoggedIn != null) {
                                            runAfterLoggedIn.run();
                                        }
                                    } else {
                                        if (runOnCancel != null) {
                                            runOnCancel.run();
                                        }
                                    }
                                }
                                return true;
                            }
                        });
                        ((Activity) context).startActivityForResult(intent, 43432);
                    }
                } else if (context instanceof Activity) {
                    ((Activity) context).startActivity(intent);
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                // Neither runAfterLoggedIn nor runOnCancel runs on this button.
                OAIntentHelper.INSTANCE.openOutdooractivePlayStore(context);
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                super.onNegative(dialog);
                if (runOnCancel != null) {
                    runOnCancel.run();
                }
            }
        });
        // Back press or an outside touch runs runOnCancel, the same as the neutral button.
        builder.cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (runOnCancel != null) {
                    runOnCancel.run();
                }           }
        });


        builder.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        builder.show();

    }

}
