/*
 * Builds the search-nearby row, which shows the device's current locality and, when tapped, opens
 * the main screen on the inspiration tab centred on a stored position. getView fills the row with
 * loading text and, if location permission is already granted, starts retrieveLocation, which
 * fetches one GPS fix, geocodes it off the main thread via getAddressForLocation and writes the
 * place name into the subtitle. The fix is also kept in mLocation, the only state shared between
 * that asynchronous chain and the click handler, so a tap acts on whatever fix an earlier
 * retrieval stored.
 */
package com.normetia.viewranger.ui.search.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.inspiration.InspirationFragment;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.GPSCheckHelper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class NearbyItemView extends AbstractModelWithView
{
    private TextView title;

    private TextView subTitle;

    private ImageView icon;

    /**
     * Set only inside retrieveLocation once a non-null fix arrives; null until then.
     */
    private Location mLocation;
    private View mParent;

    @Override
    protected View getView(Context context, ViewGroup container)
    {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.listitem_search_nearby, container, false);
        mParent = view.findViewById(R.id.parentView);
        title = view.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.discovery_search_nearby_title);

        subTitle = view.findViewById(R.id.sub_title);
        subTitle.setVisibility(View.VISIBLE);
        subTitle.setText(R.string.DI_Loading);

        icon = view.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_nearbysearch);

        // Without permission the subtitle shows the permission prompt instead, and the first
        // location lookup starts from the click handler.
        if (!GPSCheckHelper.checkLocationPermissionStatus(context, false))
        {
            subTitle.setText(R.string.discovery_search_nearby_permission);
        }
        else
        {
            retrieveLocation(context);
        }

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.logEvent(Analytics.Category.Search, Analytics.Action.Press, "Search Nearby");

                // The second runnable only logs a declined-permission analytics event; the first
                // starts a fresh lookup and then searches.
                FeatureNeedsPermissionDialog.showOrRun((Activity) context, Manifest.permission.ACCESS_FINE_LOCATION, new Runnable() {
                    @Override
                    public void run()
                    {
                        // This lookup completes asynchronously, so the check below still sees the
                        // fix stored by an earlier retrieval, not this one; with none yet, the
                        // user gets the locating-you message instead.
                        retrieveLocation(context);

                        if(mLocation != null){
                            // Uses a fixed radius of 1.0, unlike place rows, which derive theirs
                            // from a zoom level.
                            VRCoordinateRect bounds = VRCoordinateRect.fromCenterAndRadius(
                                    new VRLatLonCoordinate(mLocation.getLatitude(), mLocation.getLongitude()),1.0);
                            // The intent asks MainActivity to switch to the inspiration tab,
                            // collapse its sheet, reload it and show these bounds on the map.
                            Intent intent = new Intent(MainActivity.createIntent(context));
                            MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Inspiration);
                            InspirationFragment.IntentBuilder.collapseSheet(intent);
                            InspirationFragment.IntentBuilder.reload(intent);
                            MainMap.IntentBuilder.showBounds(intent, bounds);
                            context.startActivity(intent);
                        }else{
                            final String text = context.getString(R.string.virtualeye_main_locating_you);
                            SnackBarCompat.Builder builder = new SnackBarCompat.Builder((Activity)context);
                            builder.withMessage(text);
                            builder.show();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run()
                    {
                        Analytics.logEvent(Analytics.Category.Search, Analytics.Action.Press, "Search Nearby - Location Permission", "Decline");
                    }
                });
            }
        });

        // Applies the sideways list padding to the parentView child rather than to the inflated
        // root.
        correctMargins(-1);

        return view;
    }

    private void retrieveLocation(final Context context){
        // Requests a single fix with 60_000L passed to getSingleLocation and also cuts the stream
        // off after 60 seconds; a timeout or any other error reaches the empty error handler,
        // leaving the subtitle at its loading text.
        VRLocationProvider.getGpsInstance(context).getSingleLocation(60_000L).timeout(60L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<Location, Boolean>() {
                    @Override
                    public Boolean call(Location location) {
                        // Null fixes are dropped, so neither mLocation nor the geocoder ever
                        // receives one.
                        return location != null;
                    }
                })
                .flatMap(new Func1<Location, Observable<String>>() {
                    @Override
                    public Observable<String> call(Location location) {
                        mLocation = location;
                        return getAddressForLocation(context, location);
                    }
                })
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String address) {
                        // Runs on the main thread because getAddressForLocation observes on it.
                        subTitle.setText(address);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }


    private Observable<String> getAddressForLocation(final Context context, final Location location){
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Geocoder.getFromLocation blocks, which is why this runs on the network scheduler
                // set below.
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                List<Address> addresses;

                try {
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            1);

                    // An empty result emits nothing and simply completes, so the subtitle keeps
                    // its previous text; otherwise only the first address is used, formatted as
                    // locality, a comma, then country name.
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        String s = address.getLocality() + ", " + address.getCountryName();
                        subscriber.onNext(s);
                    }

                } catch (Exception e) {
                    // Geocoder failures, such as an I/O error, are logged and swallowed; the
                    // stream still completes normally below.
                    e.printStackTrace();
                }

                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.network())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void correctMargins(int maxWidth)
    {
        Context context = mParent.getContext();
        int margins = ScreenUtils.getListMargins(context, maxWidth);

        mParent.setPadding(margins, 0, margins, 0);
    }
}
