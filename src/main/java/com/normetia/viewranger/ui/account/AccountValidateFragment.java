/*
 * Runs the device-validation step of the account flow. It takes validate options from the hosting
 * AccountActivity's account state, or fetches them first when none are stored, and builds one
 * tappable row per "Replace" option, plus a row describing this handset. Tapping a row, or
 * confirming the "DoNotAdd" overflow choice, runs a login observable with that option's code and
 * passes the response to AccountLoginUtils.handleValidateAccountResponse. Finishing calls
 * accountValidated on the activity. Fetching options from the network sets mAccountActivateMode,
 * which auto-completes an "AddNew" option and changes how completion and errors are handled.
 * getActivity() is cast to AccountActivity throughout, so the fragment must be hosted there.
 */
package com.normetia.viewranger.ui.account;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpAccountService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class AccountValidateFragment extends AccountFragment {

    /**
     * Parent that receives one inflated device row for each "Replace" option found by loadCurrent.
     */
    private LinearLayout mContentContainer;
    /**
     * Set to true only by initFromNetwork. When true, an "AddNew" option is completed
     * automatically, a confirmed "DoNotAdd" ends validation even if the handset is not active, and
     * handleError shows a toast instead of deferring to the superclass.
     */
    private boolean mAccountActivateMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_account_validate, container, false);
        mContentContainer = (LinearLayout) mView.findViewById(R.id.container);

        // applyConfiguration does not read its argument, so null is acceptable here.
        applyConfiguration(null);
        // Passing true lets loadCurrent fetch options once when the activity has none stored.
        loadCurrent(true);
        return mView;
    }

    /**
     * initFromNetwork is only reached when initFromNetwork is true and no options are stored. The
     * network callback re-enters with false and only after storing options, so a second request
     * cannot be triggered from here.
     */
    private void loadCurrent(boolean initFromNetwork) {
        VRWebServiceResponse.VRAccountValidateOption[] validateOptions = ((AccountActivity) getActivity()).getAccountState().validateOptions;

        if (validateOptions == null) {
            if (initFromNetwork) {
                initFromNetwork();
            }

            return;
        }
        VRWebServiceResponse.VRAccountValidateOption newOption = null;
        VRWebServiceResponse.VRAccountValidateOption dontAddOption = null;
        // Options are classified by substring of mCode, checked in this order. A code containing
        // both "Action=AddNew" and "Action=Replace" counts only as AddNew. If several AddNew or
        // DoNotAdd options arrive, the last one wins.
        for (final VRWebServiceResponse.VRAccountValidateOption data : validateOptions) {
            if (data.mCode.contains("Action=AddNew")) {
                // Outside activate mode an AddNew option is ignored entirely.
                if (mAccountActivateMode) {
                    newOption = data;
                }
            } else if (data.mCode.contains("Action=DoNotAdd")) {
                dontAddOption = data;
            } else if (data.mCode.contains("Action=Replace")) {
                View view = addRow();
                mContentContainer.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                setRow(view, data.mPrimaryText, data.mSecondaryText, data.mCode);
            }
        }
        final View viewNew = mView.findViewById(R.id.container_new);
        // A null code leaves this row's button without a click listener, so the current-handset
        // row is informational only.
        setRow(viewNew, Build.MODEL, DeviceIdUtils.getDeviceId(), null);
        if (dontAddOption != null) {
            View viewOverflow = mView.findViewById(R.id.overflow_button);
            viewOverflow.setVisibility(View.VISIBLE);
            // Copied into a final local so the anonymous listener can capture it.
            final VRWebServiceResponse.VRAccountValidateOption option = dontAddOption;
            viewOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDoNotAddMenu(v, option);
                }
            });
        }

        // If we had a native mode activate, then complete it here
        if (newOption != null) {
            // cache() makes the progress dialog and the subscriber below share a single login
            // request and its result, rather than each subscription starting its own.
            final Observable<Boolean> observable = AccountLoginUtils.getLoginObservable(newOption.mCode)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<VRWebServiceResponse, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(final VRWebServiceResponse response) {
                            if (response.isError()) {
                                response.getErrorCode();
                            }

                            // On error the user sees the server's error text, and false is emitted
                            // so the subscriber does not call accountValidated.
                            if (response.isError()) {
                                SnackBarCompat.Builder builder = new SnackBarCompat.Builder(getActivity());
                                builder.withMessage(response.getErrorText());
                                builder.show();
                                return Observable.just(false);
                            }

                            // If new handset is logged in, it should also be active
                            UserIdentity.getInstance().setHandsetActive(true);

                            return Observable.just(true);
                        }

                    }).cache();

            // The dialog subscribes to the cached observable and shows progress while the login
            // runs.
            MaterialProgressDialog.runAndShow(getActivity(), observable, null, null);

            observable.subscribe(new Action1<Boolean>() {
                                     @Override
                                     public void call(Boolean success) {
                                         if (success) {
                                             // The result can arrive after the activity has gone
                                             // or begun finishing, so accountValidated is only
                                             // called on a live activity.
                                             if (getActivity() != null && !getActivity().isFinishing()) {
                                                 ((AccountActivity) getActivity()).accountValidated();
                                             }
                                         }
                                     }
                                 },
                    new Action1<Throwable>() {
                        // Errors trigger no action in this subscriber.
                        @Override
                        public void call(Throwable throwable) {
                        }
                    }
            );
        }
    }

    /**
     * Asks the server for validate options for the current identity with VALIDATE_ACTION_NONE. The
     * request runs on the network scheduler, and results are handled on the main thread.
     */
    private void initFromNetwork() {
        mAccountActivateMode = true;
        Observable<VRWebServiceResponse> observable = Observable.from(HttpAccountService.getInstance().makeValidateAccountRequestCurrentIdentity(HttpAccountService.VALIDATE_ACTION_NONE));
        showProgress(getString(R.string.dialog_message_pleaseWait));
        observable.subscribeOn(VRSchedulers.network()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<VRWebServiceResponse>() {
            @Override
            public void call(VRWebServiceResponse response) {
                // Progress is hidden on both success and error paths before anything else is
                // shown.
                hideProgress();
                if (response.isError()) {
                    SnackBarCompat.Builder builder = new SnackBarCompat.Builder(getActivity());
                    builder.withMessage(response.getErrorText());
                    builder.show();
                } else {
                    // When options are returned they are stored on the activity's account state,
                    // and loadCurrent(false) builds the rows from them. Without options the
                    // handset is treated as already active.
                    if (response.hasAccountValidateOptions()) {
                        ((AccountActivity) getActivity()).getAccountState().validateOptions = response.getAccountValidateOptions();
                        loadCurrent(false);
                    } else {
                        // Can just activate immediately
                        Toast.makeText(getActivity(), "Your device is already active. Good!", Toast.LENGTH_SHORT).show();
                        // Clears the device-activation flag so that UI is not shown again.
                        AppSettings.getInstance().setShouldShowDeviceActivationUi(false);
                        UserIdentity.getInstance().setHandsetActive(true);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ((AccountActivity) getActivity()).accountValidated();
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                hideProgress();
                UnknownErrorDetailsDialog.show(getActivity(), throwable);
            }
        });
    }

    /**
     * Popup with a single item. Choosing it asks for confirmation before the DoNotAdd code is
     * sent.
     */
    private void showDoNotAddMenu(View v, final VRWebServiceResponse.VRAccountValidateOption option) {
        PopupMenu menu = new PopupMenu(getActivity(), v);
        menu.getMenu().add(R.string.account_validate_limited_button);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showDoNotAddConfirmation(option.mCode);
                return true;
            }
        });
        menu.show();
    }

    private void showDoNotAddConfirmation(final String code) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(R.string.account_validate_limited_title);
        builder.content(R.string.account_validate_limited_description);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.positiveText(R.string.account_validate_limited_continue);
        builder.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);

                // dontAdd=true marks this as the limited, do-not-add choice for optionSelected's
                // completion logic.
                optionSelected(code, true);
            }

        });

        builder.show();
    }

    private View addRow() {
        LayoutInflater from = LayoutInflater.from(getActivity());
        // The container is passed only so layout params resolve. attachToRoot is false because
        // loadCurrent adds the view itself with explicit params.
        View view = from.inflate(R.layout.account_validate_devicerow, mContentContainer, false);
        return view;
    }

    /**
     * Fills a row's title and description. The button listener is attached only when code is
     * non-null.
     */
    private void setRow(View view, String title, String text, final String code) {
        TextView textTitle = (TextView) view.findViewById(R.id.title);
        TextView textDescription = (TextView) view.findViewById(R.id.description);

        textTitle.setText(title);

        if (code != null) {
            view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionSelected(code, false);
                }
            });
        }

        textDescription.setText(text);
    }

    private void optionSelected(final String code, final boolean dontAdd) {
        // Runs the login for the chosen code, then handleValidateAccountResponse on the CPU
        // scheduler. cache() lets the subscriber below and the progress dialog share one run.
        final Observable<Void> observable = AccountLoginUtils.getLoginObservable(code)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<VRWebServiceResponse, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(VRWebServiceResponse response) {
                        ((AccountActivity) getActivity()).getAccountState();
                        return AccountLoginUtils.handleValidateAccountResponse(
                                        ((AccountActivity) getActivity()), AccountValidateFragment.this,
                                        response, dontAdd, null,
                                        null, null)
                                .subscribeOn(VRSchedulers.cpu());
                    }
                }).cache();

        // Subscribing here starts the work even when the progress dialog is skipped below.
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {
                                                                           @Override
                                                                           public void onCompleted() {
                                                                               // On completion: if the handset is now active, a
                                                                               // confirmation toast is shown, the flag is cleared
                                                                               // and validation ends. A confirmed DoNotAdd in
                                                                               // activate mode ends validation without activation.
                                                                               // Any other outcome leaves the screen open.
                                                                               if (getActivity() != null && !getActivity().isFinishing()) {
                                                                                   if (UserIdentity.getInstance().getHandsetActive()) {
                                                                                       Toast.makeText(getActivity(), R.string.account_activate_device_message, Toast.LENGTH_SHORT).show();
                                                                                       AppSettings.getInstance().setShouldShowDeviceActivationUi(false);
                                                                                       ((AccountActivity) getActivity()).accountValidated();
                                                                                   } else if (dontAdd && mAccountActivateMode) {
                                                                                       AppSettings.getInstance().setShouldShowDeviceActivationUi(false);
                                                                                       ((AccountActivity) getActivity()).accountValidated();
                                                                                   }
                                                                               }
                                                                           }

                                                                           @Override
                                                                           public void onError(Throwable e) {
                                                                               // Passing null means that in activate mode no
                                                                               // message is shown, and otherwise the superclass
                                                                               // decides how to report it.
                                                                               handleError(null);
                                                                           }

                                                                           @Override
                                                                           public void onNext(Void o) {

                                                                           }
                                                                       }
        );
        // Only the dialog depends on a live activity; the request has already been started by the
        // subscription above.
        if (getActivity() != null && !getActivity().isFinishing()) {
            MaterialProgressDialog.runAndShow(getActivity(), observable, null, null);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The view is re-wrapped before the superclass handles the change.
        applyConfiguration(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    private void applyConfiguration(Configuration config) {
        // The config argument is not used; only the content view is passed to the inherited
        // wrapViewBasedOnOrientation.
        wrapViewBasedOnOrientation(mView.findViewById(R.id.content), 0);
    }

    @Override
    public void handleError(VRWebServiceResponse response) {
        // In activate mode only a non-null response's error text is shown as a toast, so
        // optionSelected's null call shows nothing.
        if (mAccountActivateMode) {
            if (response != null) {
                Toast.makeText(getActivity(), response.getErrorText(), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.handleError(response);
        }
    }
}
