/*
 * Base class for the account screens, holding the root view that subclasses inflate. It forwards
 * progress display to the host AccountActivity. It turns a failed web-service response into a
 * snackbar, which in some cases lets the user skip by closing the host. It also sets the
 * horizontal padding of a view from device type and orientation.
 */
package com.normetia.viewranger.ui.account;

import android.app.Activity;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.utils.MiscUtils;

public abstract class AccountFragment extends Fragment {

    /**
     * Set by each subclass in onCreateView; subclasses look up their child views through it.
     */
    protected View mView;

    /**
     * Does nothing while detached; otherwise the host must be an AccountActivity.
     */
    protected void hideProgress() {
        if (getActivity() == null){
            return;
        }
        ((AccountActivity) getActivity()).hideProgress();
    }

    protected void showProgress(String title) {
        if (getActivity() == null){
            return;
        }
        ((AccountActivity) getActivity()).showProgress(title);
    }

    /**
     * A null response or one without an error code shows an offline or connection message with a
     * Skip action. A response that has an error code shows the server's text with no action.
     */
    public void handleError(VRWebServiceResponse response) {
        // The fragment may no longer be attached to an activity
        final Activity baseActivity = getActivity();
        if (baseActivity == null || baseActivity.isFinishing()) {
            return;
        }

        boolean needSkipAction = false;
        SnackBarCompat.Builder builder = null;
        if (response == null) {
            // possible internet connection problem
            if (!MiscUtils.isNetworkConnected()) {
                builder = new SnackBarCompat.Builder(baseActivity);
                builder.withMessageId(R.string.dialog_message_internetRequired);
            } else {
                builder = new SnackBarCompat.Builder(baseActivity);
                builder.withMessageId(R.string.errorcontent_unknownError);
            }
            needSkipAction = true;

        } else if (response.getErrorCode() != -1L) {
            // service returned an error
            builder = new SnackBarCompat.Builder(baseActivity);
            builder.withMessage(response.getErrorText());

        } else {
            // some other service error
            if (!MiscUtils.isNetworkConnected()) {
                builder = new SnackBarCompat.Builder(baseActivity);
                builder.withMessageId(R.string.dialog_message_internetRequired);
            } else {
                builder = new SnackBarCompat.Builder(baseActivity);
                builder.withMessageId(R.string.errorcontent_VRDataResponseErrorCode_NotConnected);
            }
            needSkipAction = true;
        }

        // Skip is offered only when the cause looks like connectivity; pressing it closes the host
        // activity.
        if (needSkipAction) {
            builder.withActionMessageId(R.string.account_create_skip_button);
            builder.withOnClickListener(new SnackBarCompat.OnMessageClickListener() {
                @Override
                public void onMessageClick(Parcelable token) {
                    //close activity as user wants skip account creation step
                    // But first check if activity is still there
                    if (baseActivity == null || baseActivity.isFinishing()) {
                        return;
                    }

                    baseActivity.finish();
                }
            });
        }
        builder.show();
    }

    /**
     * Horizontal padding is large_padding times 4 on a landscape tablet, times 3 on a landscape
     * phone, and times 1 in portrait. The int cast happens before the multiply, so a 16.5px
     * dimension on a landscape phone gives 16*3 = 48 plus padding on each side.
     */
    public void wrapViewBasedOnOrientation(View viewToWrap, int padding) {
        int horizontalPadding;
        if (ScreenUtils.isTablet()) { // If tablet
            if (MiscUtils.isInLandScape(getContext())) {
                // If in Landscape
                horizontalPadding = (int) getResources().getDimension(R.dimen.large_padding) * 4;
            } else {
                // If not In Landscape
                horizontalPadding = (int) getResources().getDimension(R.dimen.large_padding);
            }
        } else { // If not Tablet
            if (MiscUtils.isInLandScape(getContext())) {
                // If in Landscape
                horizontalPadding = (int) getResources().getDimension(R.dimen.large_padding) * 3;
            } else {
                // If not In Landscape
                horizontalPadding = (int) getResources().getDimension(R.dimen.large_padding);
            }
        }
        // Only left and right change; the view's existing top and bottom padding is kept.
        viewToWrap.setPadding(horizontalPadding + padding, viewToWrap.getPaddingTop(), horizontalPadding + padding, viewToWrap.getPaddingBottom());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Adds no handling of its own and passes every menu item to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
