/*
 * A list row on the maps screen that shows a banner taken from the map options. The constructor
 * fetches the options and adds this item to the given collection only when a banner comes back;
 * getView later builds the row from that banner and sends button taps to the paywall screen for
 * the banner's country.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map_new.data.MapsModel;
import com.normetia.viewranger.map_new.mapinfo.MapOptions;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.views.UrlImageView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class BannerItemView extends AbstractModelWithView {

    /**
     * Set from the map options callback on the main thread and read when the row is built; null
     * means no row content.
     */
    MapsModel.MyMapsBanner mBanner = null;

    public BannerItemView(final SimpleObservableCollection collection) {
        // The result is observed on the main thread, so the field update and the collection add
        // happen there.
        MapOptions.getMapOptions(false, false).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MapsModel>() {
                    @Override
                    public void call(MapsModel mapsModel) {
                        MapsModel.MyMapsBanner banner = mapsModel.getBanner();
                        if (banner != null) {
                            mBanner = banner;
                            // The item joins the collection only once a banner arrives; with no
                            // banner or an error it is never added.
                            collection.add(BannerItemView.this);
                        } else {
                            mBanner = null;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // On failure the error is printed and the item simply stays out of the
                        // list.
                        mBanner = null;
                    }
                });
    }

    @Override
    protected View getView(final Context context, ViewGroup parent) {
        View wrapper = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_maps_banner, parent, false);
        // The row starts GONE and becomes visible only if a banner was already loaded when the
        // view is built.
        wrapper.setVisibility(View.GONE);
        UrlImageView logo = (UrlImageView) wrapper.findViewById(R.id.icon);
        UrlImageView background = (UrlImageView) wrapper.findViewById(R.id.background);
        TextView text = (TextView) wrapper.findViewById(R.id.title);
        Button button = (Button) wrapper.findViewById(R.id.button);
        if (mBanner != null) {
            wrapper.setVisibility(View.VISIBLE);
            // The background image is optional and skipped when absent; logo, title and button
            // text are always set from the banner.
            if (mBanner.getBackground() != null) {
                background.setImageUrl(mBanner.getBackground());
            }
            logo.setImageUrl(mBanner.getLogo());
            text.setText(mBanner.getTitle());
            button.setText(mBanner.getButton());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the paywall intent for the banner's country, tagged with the
                    // MyMapsBanner analytics source; success starts that activity, failure shows
                    // the error details dialog.
                    IntentHelper.getPaywallIntent(context, mBanner.getCountryId().intValue(), Analytics.SourceAction.MyMapsBanner, null).subscribe(new Action1<Intent>() {
                        @Override
                        public void call(Intent intent) {
                            context.startActivity(intent);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            UnknownErrorDetailsDialog.show(context, e);
                        }
                    });

                }
            });
        }
        return wrapper;
    }
}
