/*
 * Shows account, device and configuration values as selectable text in a scroll view. onCreate
 * renders the text at once with no device id. It then gets or generates the id asynchronously, and
 * when the id arrives it renders the whole text again on the main thread.
 */
package com.normetia.viewranger.ui.settings.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The user debug screen of the troubleshooting settings (shown once user debug is switched on):
 * the signed-in account, the device id and the app's servers, as selectable text to copy into a
 * support request.
 */
public class UserDebugActivity extends AppCompatActivity {

    /**
     * Each showInfo call replaces its whole text rather than appending to it.
     */
    private TextView mText;

    public static Intent createIntent(Context context) {
        return new Intent(context, UserDebugActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        mText = new TextView(this);
        mText.setTextIsSelectable(true);
        int padding = ScreenUtils.dp(16);
        mText.setPadding(padding, padding, padding, padding);
        scrollView.addView(mText);
        setContentView(scrollView);
        // A first pass with null keeps the screen from being blank while the id is fetched;
        // "Device id:" stays empty until then.
        showInfo(null);

        DeviceIdUtils.getOrGenerateDeviceId()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String deviceId) {
                        showInfo(deviceId);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the first text stays up, with the device id empty.
                        throwable.printStackTrace();
                    }
                });
    }

    private void showInfo(String deviceId) {
        UserIdentity user = UserIdentity.getInstance();
        StringBuilder info = new StringBuilder();
        info.append("Logged in: ").append(user.isUserLoggedIn()).append('\n');
        // The account fields are listed only while signed in. When logged out, "Logged in: false"
        // is followed directly by the device id.
        if (user.isUserLoggedIn()) {
            info.append("User id: ").append(user.getUserId()).append('\n');
            info.append("User name: ").append(user.getUsername()).append('\n');
            info.append("Auth provider: ").append(user.getAuthProvider()).append('\n');
            info.append("Handset active: ").append(user.getHandsetActive()).append('\n');
        }
        // A null id becomes an empty string; StringBuilder.append with a null String would write
        // the letters "null".
        info.append("Device id: ").append(deviceId != null ? deviceId : "").append('\n');
        info.append("App version: ").append(VRConfigure.getVersion()).append('\n');
        info.append("Product code: ").append(VRConfigure.getProductCode()).append('\n');
        info.append("App store: ").append(VRConfigure.getAppStoreFlag()).append('\n');
        info.append("API: ").append(VRConfigure.getApiEndpoint()).append('\n');
        info.append("Web service: ").append(VRConfigure.getWebServiceBaseUrl()).append('\n');
        mText.setText(info);
    }
}
