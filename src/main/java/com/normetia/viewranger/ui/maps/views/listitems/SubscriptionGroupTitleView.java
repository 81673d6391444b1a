/*
 * Binds the header row of a subscription group in the owned-maps list, using the group's
 * representative map for the name, a 40dp icon and one status line. The status line depends on the
 * map's management string and expiry. With no management string and a positive expiry, it shows
 * the expiry date, plus a renew row when the expiry is near. With a known store or lifetime value,
 * it shows who manages the subscription; with neither, both views are hidden. Tapping renew
 * resolves the map's renewal deep link asynchronously, starts the resulting intent for a result,
 * and on return runs the refresh code.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.maps.data.SubscriptionOnlineMapsCollection;
import com.normetia.viewranger.ui.maps.fragments.OwnedMapsFragment;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.Date;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SubscriptionGroupTitleView extends AbstractModelView<SubscriptionOnlineMapsCollection.SubscriptionGroupModel>
{
    public SubscriptionGroupTitleView(Context context, ViewGroup parent)
    {
        super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_maps_subscription_title, parent, false));
    }

    @Override
    protected void update(SubscriptionOnlineMapsCollection.SubscriptionGroupModel model, Object payload)
    {
        // A null model returns before any view is touched, so the row keeps whatever it showed
        // before.
        if(model == null)
            return;
        // Every field below comes from this single map, which stands for the whole group.
        final OnlineMapInfo layer = model.getRepresentativeMap();

        ((TextView)itemView.findViewById(R.id.text)).setText(layer.getSubscriptionName());
        ((UrlImageView)itemView.findViewById(R.id.subscription_icon)).setImageUrl(layer.getIconURL(),
                ScreenUtils.dp(40), ScreenUtils.dp(40));
        // Expiry is a boxed value in seconds, so null is checked first. This branch needs a known,
        // positive expiry and an empty management string, and the management string must be
        // non-null because length() is called on it.
        if(layer.getExpires()!=null && layer.getExpires() > 0 && layer.getSubscriptionManagement().length()==0) {
            // Multiplying by the long 1000L converts seconds to milliseconds in long arithmetic;
            // 2,000,000,000 seconds becomes 2,000,000,000,000 ms, far beyond int range.
            Date date = new Date(layer.getExpires() * 1000L);
            // The date format follows the locale and settings of the view's context, and the "%@"
            // placeholder in the string resource is replaced literally rather than through
            // String.format.
            final java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(itemView.getContext());
            ((TextView)itemView.findViewById(R.id.expiry_text)).setText(getContext().getString(R.string.my_maps_subscription_expires).replace("%@", formatter.format(date)));

            // If expiry is within the warning period (7 days by default), show the renew layout
            if ((layer.getExpires() * 1000L) - System.currentTimeMillis() <
                    ((layer.getExpiryWarnDays() == null) ? 7 : layer.getExpiryWarnDays()) * 24 * 60 * 60 * 1000L) {
                // The row shows when the milliseconds left are fewer than warn days × 86,400,000,
                // and a null warn-days value counts as 7. For example, 7 days gives 604,800,000
                // ms, and an expiry 3 days away leaves 259,200,000, so renew shows; an expiry
                // already past gives a negative gap and also shows it.
                itemView.findViewById(R.id.layout_renew).setVisibility(View.VISIBLE);
                // The listener is replaced on every bind, so a click always uses the map from the
                // latest update.
                itemView.findViewById(R.id.layout_renew).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no renewal deep link, the click does nothing.
                        if (layer.getRenewalDeeplink() != null) {

                            // The intent arrives on a stream and is observed on the main thread,
                            // because starting an activity must happen there.
                            IntentHelper.getDeepLinkIntent(getContext(),layer.getRenewalDeeplink(),true, Analytics.SourceAction.MyMapsRenewal,false).
                                    observeOn(AndroidSchedulers.mainThread()).
                                    subscribe(new Action1<Intent>() {
                                        @Override
                                        public void call(Intent intent) {
                                            // A null intent starts nothing. The view's context is
                                            // cast to BaseActivity, so this row must be hosted in
                                            // one, or the cast throws.
                                            if(intent!=null) {
                                                ((BaseActivity)itemView.getContext()).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                                                    @Override
                                                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                                        // refresh the owned maps list
                                                        OwnedMapsFragment f = OwnedMapsFragment.newInstance();
                                                        // This runs for every request and result code,
                                                        // cancelled ones included, and returns true to
                                                        // report the result as handled.
                                                        f.update();
                                                        return true;
                                                    }
                                                });
                                            }
                                        }
                                    },new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            // Failures are only printed to the stack trace; the
                                            // user sees no message.
                                            throwable.printStackTrace();
                                        }
                                    });

                        }
                    }
                });
            }  else {
                // Hiding the row explicitly stops a reused row from keeping a renew button from an
                // earlier bind.
                itemView.findViewById(R.id.layout_renew).setVisibility(View.GONE);
            }

        }
        else if(layer.getSubscriptionManagement().length()!=0) // subscription management is set
        {
            // Collects one or two lines: an optional renewal date, then the management text.
            StringBuffer sub = new StringBuffer();
            // A value not matched here appends nothing, which leaves the expiry text visible but
            // empty.
            switch(layer.getSubscriptionManagement())
            {
                case  "amazon":
                    // For a store-managed subscription, the renewal-date line comes first,
                    // followed by a newline and the store line.
                    if(layer.getExpires()!=null && layer.getExpires() > 0 ) {
                        Date date = new Date(layer.getExpires() * 1000L);
                        final java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(itemView.getContext());
                        sub.append(VRApplication.getAppContext().getString(R.string.map_subscription_renwal_date).replace("%@", formatter.format(date)));
                        sub.append("\n");
                    }
                    sub.append(VRApplication.getAppContext().getString(R.string.my_maps_subscription_managed_by_amazon));
                    break;
                // Same layout as the Amazon case, with the Play Store text.
                case "playStore":
                    if(layer.getExpires()!=null && layer.getExpires() > 0 ) {
                        Date date = new Date(layer.getExpires() * 1000L);
                        final java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(itemView.getContext());
                        sub.append(VRApplication.getAppContext().getString(R.string.map_subscription_renwal_date).replace("%@", formatter.format(date)));
                        sub.append("\n");
                    }
                    sub.append(VRApplication.getAppContext().getString(R.string.my_maps_subscription_managed_by_play_store));
                    break;
                // A lifetime subscription has no date line.
                case "lifetime":
                    sub.append(VRApplication.getAppContext().getString(R.string.my_maps_subscription_lifetime_subscription));
                    break;
            }
            // Set visible again here because the last branch hides this view on other binds.
            itemView.findViewById(R.id.expiry_text).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.expiry_text)).setText(sub);
            // Renewal for managed or lifetime subscriptions is not offered from this row.
            itemView.findViewById(R.id.layout_renew).setVisibility(View.GONE);
        }
        else {
            // Without an expiry or a management value, the row shows only the name and icon.
            itemView.findViewById(R.id.layout_renew).setVisibility(View.GONE);
            itemView.findViewById(R.id.expiry_text).setVisibility(View.GONE);
        }
    }
}
