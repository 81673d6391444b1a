/*
 * Lets the user name a map before saving it. The map id, byte size and a coordinate come from the
 * launching intent. The screen shows the online map's name and icon, plus the size in megabytes
 * cut to one decimal: 5,500,000 bytes is 5.245 MB, times 10 is 52.45, truncated to 52, shown as
 * 5.2. The name field is prefilled with a place name looked up on a network scheduler, but only
 * while the user has not typed. Save hands the field's text back to the caller.
 */
package com.normetia.viewranger.ui.maps;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class MapRenameActivity extends BaseActivity {

    private EditText name;
    private TextView size;
    private TextView details;
    private UrlImageView icon;
    /**
     * Set by every change to the name field, including the programmatic setText of the address, so
     * a late lookup result never overwrites text the user has already entered.
     */
    private boolean edited;

    /**
     * Packs the three extras that onCreate reads back under the same keys; the caller must pass a
     * positive id and size and a non-null position or the screen reports an error.
     */
    public static Intent createIntent(Context context, int id, long size, VRCoordinate position) {
        Intent intent = new Intent(context, MapRenameActivity.class);
        intent.putExtra("map_id", id);
        intent.putExtra("size", size);
        intent.putExtra("position", position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_rename);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.name = findViewById(R.id.name);
        this.size = findViewById(R.id.size);
        this.details = findViewById(R.id.details);
        this.icon = findViewById(R.id.icon);

        // Missing extras fall back to 0 (or null for the position), so an absent extra fails the
        // check below just like an invalid one.
        int id = getIntent().getIntExtra("map_id", 0);
        long size = getIntent().getLongExtra("size", 0l);
        Object positionExtra = getIntent().getSerializableExtra("position");
        VRCoordinate position = positionExtra instanceof VRCoordinate ? (VRCoordinate) positionExtra : null;
        // Any missing position or non-positive size or id shows a generic error toast and finishes
        // the screen.
        if (position == null || size <= 0 || id <= 0) {
            Toast.makeText(this, R.string.errorcontent_unknownError, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Fills the subtitle and icon once the online map info arrives; a failure is only printed,
        // leaving both views as the layout left them.
        OnlineMaps.getOnlineMap(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OnlineMapInfo>() {
                    @Override
                    public void call(OnlineMapInfo onlineMapInfo) {
                        MapRenameActivity.this.details.setText(onlineMapInfo.getName());
                        MapRenameActivity.this.icon.setImageUrl(onlineMapInfo.getIconURL());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });


        // size in MB, rounded down to one decimal place
        this.size.setText(getString(R.string.maps_tiles_size_mb).replace("%N", String.valueOf(((int) ((float) size / (1024.0f * 1024.0f) * 10) / (float) 10))));

        this.name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edited = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The lookup never reaches the empty error action in practice for geocoder failures,
        // because getAddressForLocation turns errors and timeouts into a date string first.
        getAddressForLocation(this, position)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String address) {
                        if (!edited) {
                            name.setText(address);

                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    /**
     * Builds "City, Country" from the first geocoder match, using the locality and falling back to
     * the sub-admin area when the locality is null. The comma is added only when both parts exist,
     * e.g. no locality, sub-admin "Kent", country "United Kingdom" gives "Kent, United Kingdom"; a
     * match with neither gives an empty string. No match emits nothing, so the field is left
     * alone. Work runs on VRSchedulers.network() with a 5 second timeout.
     */
    private Observable<String> getAddressForLocation(final Context context, final VRCoordinate location) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                try {
                    List<Address> addresses = geocoder.getFromLocation(
                            location.getLatitude(), location.getLongitude(), 1);

                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        String city = address.getLocality();
                        if (city == null) {
                            city = address.getSubAdminArea();
                        }

                        StringBuilder sb = new StringBuilder();
                        if (city != null)
                            sb.append(city);

                        if (address.getCountryName() != null && city != null)
                            sb.append(", ");

                        if (address.getCountryName() != null)
                            sb.append(address.getCountryName());

                        subscriber.onNext(sb.toString());
                    }
                } catch (Exception e) {
                    // The exception goes on to the onErrorReturn stage below, which replaces it
                    // with a date rather than letting it reach the subscriber.
                    subscriber.onError(e);
                }

                subscriber.onCompleted();
            }
        })
                .subscribeOn(VRSchedulers.network())
                .timeout(5, TimeUnit.SECONDS)
                .onErrorReturn(new Func1<Throwable, String>() {
                    @Override
                    public String call(Throwable throwable) {
                        StringBuffer sb = new StringBuffer();
                        // Fallback name is today's date in the device's short date format, so a
                        // failed or slow lookup still yields a usable default.
                        sb.append(DateFormat.getDateFormat(MapRenameActivity.this).format(new Date()));
                        return sb.toString();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_map_rename, menu);
        return true;
    }

    /**
     * Home closes without setting a result; save returns the current name text under "result_name"
     * with RESULT_OK before closing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.save:
                Intent intent = new Intent();
                intent.putExtra("result_name", name.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
