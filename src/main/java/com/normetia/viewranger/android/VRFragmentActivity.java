package com.normetia.viewranger.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.normetia.viewranger.android.VRActivityResultClasses.VRActivityResultHandler;
import com.normetia.viewranger.android.VRActivityResultClasses.VRHasActivityResultHandlers;

/**
 * Lets one registered handler take the next activity result before the default handling.
 */
@Deprecated
public abstract class VRFragmentActivity extends AppCompatActivity implements VRHasActivityResultHandlers {

    private VRActivityResultHandler mActivityResultHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setResultHandler(VRActivityResultHandler handler) {
        this.mActivityResultHandler = handler;

    }

    @Override
    public void startActivityForResultMy(Intent intent, int resultCode) {
        // The int is passed as the request code that later arrives in onActivityResult.
        startActivityForResult(intent, resultCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (mActivityResultHandler != null) {
            // A handler that consumes the result is cleared and super is skipped. One that returns
            // false stays registered.
            if (mActivityResultHandler.handleActivityResult(requestCode, resultCode, data)) {
                mActivityResultHandler = null;
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }
}
