// Stand-in for android.support.wearable.complications.ComplicationProviderService (wear support
// library, not served): a Service. The watch face host that binds it and asks for updates is not
// here; it offers no binder.
package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ComplicationProviderService extends Service {

    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);

    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
    }

    public void onComplicationDeactivated(int complicationId) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
