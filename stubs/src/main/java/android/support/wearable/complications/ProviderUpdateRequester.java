// Stand-in for android.support.wearable.complications.ProviderUpdateRequester (wear support library,
// not served): asks the complication host, by broadcast, to refresh a provider's complications. No
// host is installed here, so nothing answers.
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sends each request as an implicit broadcast carrying the provider component, plus the ids for
 * requestUpdate.
 */
public class ProviderUpdateRequester {

    public static final String ACTION_REQUEST_UPDATE = "android.support.wearable.complications.ACTION_REQUEST_UPDATE";
    public static final String ACTION_REQUEST_UPDATE_ALL = "android.support.wearable.complications.ACTION_REQUEST_UPDATE_ALL";
    public static final String EXTRA_PROVIDER_COMPONENT = "android.support.wearable.complications.EXTRA_PROVIDER_COMPONENT";
    public static final String EXTRA_COMPLICATION_IDS = "android.support.wearable.complications.EXTRA_COMPLICATION_IDS";

    private final Context mContext;
    private final ComponentName mProvider;

    public ProviderUpdateRequester(Context context, ComponentName provider) {
        mContext = context;
        mProvider = provider;
    }

    public void requestUpdateAll() {
        Intent intent = new Intent(ACTION_REQUEST_UPDATE_ALL);
        intent.putExtra(EXTRA_PROVIDER_COMPONENT, mProvider);
        mContext.sendBroadcast(intent);
    }

    public void requestUpdate(int... complicationIds) {
        Intent intent = new Intent(ACTION_REQUEST_UPDATE);
        intent.putExtra(EXTRA_PROVIDER_COMPONENT, mProvider);
        intent.putExtra(EXTRA_COMPLICATION_IDS, complicationIds);
        mContext.sendBroadcast(intent);
    }
}
