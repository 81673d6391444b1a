/*
 * Shows the logged-in user's credit balance, fetched at most once per view instance. The fetch
 * runs at construction if the view is visible, otherwise the first time setVisibility turns it
 * visible. With no logged-in user, or until the credits observable emits, the text is empty.
 */
package com.normetia.viewranger.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class CreditsTextView extends TextView {

    /**
     * Set before the request is made, so a failed or empty request is not retried by later
     * visibility changes.
     */
    boolean mUpdated = false;
    public CreditsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        update();
    }

    private void update() {
        if (getVisibility() != VISIBLE)
            return;
        mUpdated = true;
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            setText("");
            HttpStoreService.getInstance().getCredits()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Double>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(final Throwable e) {
                        }

                        @Override
                        public void onNext(final Double credits) {
                            if (credits != null) {
                                String str = getContext().getString(R.string.account_options_credits);
                                // The "%@" placeholder in the resource string is replaced by the
                                // Double's string form; 12.5 credits gives "12.5".
                                setText(str.replace("%@", credits + ""));
                            }
                        }
                    }
                    );
        } else {
            setText("");
        }
    }

    private void updateIfNeccessary() {
        if (!mUpdated)
            update();
    }


    @Override
    public void setVisibility(int visibility) {
        // Computed before super.setVisibility, because afterwards getVisibility would already
        // return the new value and the change could not be detected.
        boolean updateNeeeded = visibility == VISIBLE && getVisibility() != VISIBLE;
        super.setVisibility(visibility);
        if (updateNeeeded) {
            updateIfNeccessary();
        }
    }
}
