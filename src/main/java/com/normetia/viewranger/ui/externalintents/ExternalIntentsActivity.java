/*
 * Routes URIs handed in by other apps to the right part of the app, and closes itself once the
 * screen it started returns. onCreate passes the launching intent to onNewIntent, which checks
 * several cases in order. A token request is answered through setResult. A geo URI opens the map
 * framed on the parsed point. A file or content view starts a GPX import. A landing-page link is
 * rebuilt as a web address. Any other URI is resolved as a deep link. The geo, import and
 * deep-link paths are gated by AllowAccessSettings, and an intent without data finishes at once.
 */
package com.normetia.viewranger.ui.externalintents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.AllowAccessSettings;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.OASessionToken;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.misc.MiscTabFragment;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;
import com.normetia.viewranger.ui.utils.IntentHelper;

import java.net.URI;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ExternalIntentsActivity extends BaseActivity {

    /**
     * Builds an explicit intent whose data is the URI to route. onNewIntent also reads the action,
     * so an intent left without one skips every specific branch and goes straight to the deep-link
     * path.
     */
    public static Intent createIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, ExternalIntentsActivity.class);
        intent.setData(uri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_externalintents);
        // The launching intent takes the same path as later intents delivered to a running
        // instance.
        onNewIntent(getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without data there is nothing to route, so the activity finishes. A null action or the
        // literal action "invalid" skips the specific branches below and reaches the deep-link
        // catch-all.
        if (intent != null && intent.getData() != null) {
            if (intent != null && intent.getAction() != null && !intent.getAction().equals("invalid") &&
                    intent.getData() != null) {

                Uri uri = intent.getData();

                // A token request needs this action, the viewrangeroa scheme and a host containing
                // "token". Such a request always returns from this block, so it never reaches the
                // deep-link path.
                if (intent.getAction().equals("com.normetia.viewranger.android.OA_TOKEN_REQUEST_INTENT_ACTION") && intent.getScheme() != null &&
                        intent.getScheme().equals("viewrangeroa") && uri.getHost() != null && uri.getHost().contains("token")){
                    // The token goes back only to the partner app that asks for it
                    if (UserIdentity.getInstance().isUserLoggedIn() && "com.outdooractive.Outdooractive".equals(getCallingPackage())) {

                        Observable<OASessionToken> observable = UserService.getService().getOAToken(CacheService.CacheMode.CACHE_THEN_NETWORK_THEN_CACHE);
                        // The progress dialog is dismissed in both the success and the error
                        // callback before the activity finishes.
                        final MaterialProgressDialog dialog = MaterialProgressDialog.show(this,null,null,true);

                        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<OASessionToken>() {
                            @Override
                            public void call(OASessionToken token) {
                                if (dialog != null && dialog.isShowing()){
                                    dialog.dismiss();
                                }

                                // A token is put in the "token" extra of the same intent and
                                // returned with RESULT_OK. A null token returns result code 3531
                                // instead.
                                if (token != null){
                                    intent.putExtra("token",token.token);
                                    setResult(Activity.RESULT_OK,intent);
                                } else {
                                    setResult(3531,intent);
                                }
                                finish();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (dialog != null && dialog.isShowing()){
                                    dialog.dismiss();
                                }
                                // A failed fetch returns result code 3532.
                                setResult(3532,intent);
                                finish();
                            }
                        });

                    } else {
                        // Reached when no user is logged in or the caller is any other package;
                        // the caller gets result code 3533.
                        setResult(3533,intent);
                        finish();
                    }
                    return;
                }

                // Geo URIs are parsed only when access is allowed. Otherwise the else-if below is
                // tried, and if that fails the catch-all finishes because access is off.
                if (intent.getScheme() != null && intent.getScheme().equals("geo") && AllowAccessSettings.getInstance()
                        .getAllowAccess()) {

                    // i can't get the standard parsing of scheme or authority to work...
                    try {
                        // ... so I inefficiently join two URIs to make one
                        Uri uri2 = Uri.parse("http://host/" + URI.create(intent.getDataString()).getRawSchemeSpecificPart());

                        double latitude = Double.NaN;
                        double longitude = Double.NaN;

                        List<String> pathSegments = uri2.getPathSegments();
                        if (pathSegments.size() > 0) {
                            String[] parts = pathSegments.get(0).split(",");
                            if (parts.length > 1) {
                                try {
                                    latitude = Double.parseDouble(parts[0]);
                                    longitude = Double.parseDouble(parts[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // A q parameter overrides the path coordinates. Any label in parentheses
                        // is cut off first, so q=47.1,8.5(Summit) yields 47.1 and 8.5.
                        String coordsString = uri2.getQueryParameter("q");
                        if (coordsString != null) {

                            int parensIndex = coordsString.indexOf('(');
                            if (parensIndex >= 0) {
                                coordsString = coordsString.substring(0, parensIndex);
                            }

                            String[] parts = coordsString.split(",");
                            if (parts.length > 1) {
                                try {
                                    latitude = Double.parseDouble(parts[0]);
                                    longitude = Double.parseDouble(parts[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // -1 means no zoom was given; a z value that is not an integer also leaves
                        // it at -1.
                        int zoomLevel = -1;
                        String zoomLevelString = uri2.getQueryParameter("z");
                        if (zoomLevelString != null) {
                            try {
                                zoomLevel = Integer.parseInt(zoomLevelString);
                            } catch (Exception ignored) {
                            }
                        }

                        // 0,0 counts as unparsed, so "geo:0,0" whose q is missing or unreadable is
                        // rejected rather than shown.
                        if (Double.isNaN(latitude)
                                || Double.isNaN(longitude)
                                || latitude == 0 && longitude == 0) {
                            Toast.makeText(this, "Error: couldn't parse coordinates", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        VRLatLonCoordinate coordinate = new VRLatLonCoordinate(latitude, longitude);

                        VRCoordinateRect bounds;
                        // Without a zoom the map frames a radius of 10000 around the point. A zoom
                        // below 13 is raised to 13, so z=5 and z=13 give the same bounds, while
                        // z=15 is kept.
                        if (zoomLevel < 0) {
                            // Default to something
                            bounds = VRCoordinateRect.fromCenterAndRadius(coordinate, 10000);
                        } else {
                            // Set the zoom level to at minimum our lowest threshold to give decent detail and spread
                            if (zoomLevel < 13)
                                zoomLevel = 13;

                            bounds = VRCoordinateRect.fromCenterAndZoom(coordinate, zoomLevel);
                        }

                        // MainActivity opens on the map tab with the bounds attached to its
                        // intent. Because it is started for a result, onActivityResult finishes
                        // this activity when it returns.
                        Intent showOnMapIntent = MainActivity.createIntent(this);
                        MainActivity.IntentBuilder.switchTab(showOnMapIntent, MainActivity.Tab.Map);
                        MainMap.IntentBuilder.showBounds(showOnMapIntent, bounds);

                        startActivityForResult(showOnMapIntent, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else if (uri != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
                    if (intent.getData() != null && intent.getData().getScheme() != null && (intent.getData().getScheme().equals("file") || intent.getData().getScheme().equals("content"))
                            && AllowAccessSettings.getInstance().getAllowAccess()) {
                        // File and content URIs are treated as GPX files to import. The URI string
                        // is attached to the MainActivity intent.
                        Intent showOnMapIntent = MainActivity.createIntent(this);
                        MiscTabFragment.IntentBuilder.importGpx(showOnMapIntent, intent.getData().toString());

                        startActivityForResult(showOnMapIntent, 0);
                        return;
                    } else if (uri.getScheme() != null && uri.getScheme().equals("viewrangeroa") && uri.getHost() != null && uri.getHost().equals("landingpage")){
                        // Rebuild the landing page link as a web address
                        Uri.Builder uriBuilder = new Uri.Builder();
                        uriBuilder.scheme("https").authority("my.viewranger.com");
                        for (String pathSegment : uri.getPathSegments()){
                            if (!pathSegment.equals("landingpage")){
                                uriBuilder.appendPath(pathSegment);
                            }
                        }
                        uriBuilder.encodedQuery(uri.getEncodedQuery());
                        uri = uriBuilder.build();
                        OAIntentHelper.INSTANCE.handleOABannerLandingPage(this,uri.toString());
                        return;
                    }
                }
            }

            // Catch-all. If intent is not handled above, treat it as a deep link
            if (AllowAccessSettings.getInstance().getAllowAccess()) {
                IntentHelper.getDeepLinkIntent(this, intent.getData()
                        .toString(), false, Analytics.SourceAction.External, true)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Intent>() {
                            @Override
                            public void call(Intent intent) {
                                if (intent == null) {
                                    finish();
                                } else {
                                    intent.putExtra("fromDeepLink", true);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivityForResult(intent, 0);
                                }
                            }
                        });

                // Runs right after subscribing, before the deep link has resolved.
                super.onNewIntent(intent);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing left to do once the started activity returns
        finish();
    }

    @Override
    public void onBackPressed() {
        // While a fragment tagged "oabanner" is present, back closes this whole activity instead
        // of going through the base class.
        if (getSupportFragmentManager().findFragmentByTag("oabanner") != null) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
