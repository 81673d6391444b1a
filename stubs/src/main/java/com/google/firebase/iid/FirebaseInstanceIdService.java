// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (removed from the served
// firebase-iid): a Service told through onTokenRefresh() that the instance id token changed. No
// Firebase backend is here to start it or refresh the token; it offers no binder.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
