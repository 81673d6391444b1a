package com.normetia.viewranger.ui.settings.items.network;

import android.content.Context;

import androidx.preference.Preference;

import com.normetia.viewranger.android.R;

/**
 * Shown in place of settings that could not be loaded from the server: tells that there is no
 * connection, and a tap tries again (retry).
 */
public abstract class ErrorNoConnectionPreference extends Preference {

    public ErrorNoConnectionPreference(Context context) {
        super(context);
        setPersistent(false);
        setTitle(R.string.error_noInternet);
        setSummary(R.string.dialog_button_retry);
        setSingleLineTitle(false);
    }

    @Override
    protected void onClick() {
        retry();
    }

    /**
     * Loads the settings again.
     */
    protected abstract void retry();
}
