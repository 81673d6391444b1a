/*
 * Inflates the account flow's location-permission screen, pads its content below the status bar on
 * Lollipop and later, and greets the user by first name once their profile arrives. The submit and
 * skip buttons both end in the hosting AccountActivity's locationPermissionGiven. Submit first
 * goes through FeatureNeedsPermissionDialog for fine location, passing the same runnable in both
 * callback positions, so whichever one showOrRun invokes moves the flow on. The greeting is filled
 * asynchronously from UserService on the main thread.
 */
package com.normetia.viewranger.ui.account;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class AccountLocationPermissionFragment extends AccountFragment {

    /**
     * Written only from the profile subscription's onNext, so it must be assigned before
     * loadUserFirstName subscribes.
     */
    private TextView mWelcomeMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_account_location_permission, container, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final View contentView = mView.findViewById(R.id.content);
            // Fallback top padding, used when the platform status bar dimension cannot be found.
            int defaultTop = ScreenUtils.dp(48.0f);
            // getIdentifier returns 0 when the resource is missing, which is why the padding line
            // tests for a value above 0.
            int statusBarHeightIdentifier = getResources().getIdentifier("status_bar_height", "dimen", "android");

            contentView.setPadding(0, statusBarHeightIdentifier > 0 ? getResources().getDimensionPixelSize(statusBarHeightIdentifier) : defaultTop, 0, 0);
        }
        Button submitButton = (Button) mView.findViewById(R.id.submit_button);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ((AccountActivity) getActivity()).locationPermissionGiven();
                    }
                };
                // The same runnable is passed twice, so the flow continues whether or not location
                // access is granted.
                FeatureNeedsPermissionDialog.showOrRun(getActivity(),
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, runnable, runnable, 0, true);
            }
        });
        TextView skipButton = (TextView) mView.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AccountActivity) getActivity()).locationPermissionGiven();
            }
        });
        mWelcomeMessage = (TextView) mView.findViewById(R.id.welcome_message);
        loadUserFirstName();
        return mView;
    }

    /**
     * onNext sets the text each time it fires, so a later emission replaces an earlier one. Errors
     * are swallowed, which leaves the layout's own text in place.
     */
    private void loadUserFirstName () {
        UserService.getService()
            .getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<User>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(User user) {
                    if(user.firstName != null) {
                        // The name replaces the "%@" placeholder literally. For example, a
                        // template "Welcome %@" with first name "Ann" gives "Welcome Ann".
                        mWelcomeMessage.setText(getString(R.string.location_permission_title_with_name).replace("%@", user.firstName));
                    }else{
                        mWelcomeMessage.setText(getString(R.string.location_permission_title));
                    }
                }
            });
    }
}
