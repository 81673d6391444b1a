/*
 * Shows one purchasable credit pack and runs its in-app purchase. The first tap builds one
 * purchase observer for the view. The Runnable passed to FeatureNeedsLoginDialog.showOrRun
 * registers that observer with the fragment's billing, shows progress and requests the purchase.
 * The observer reacts only to events whose product id matches the pack. On success it unregisters,
 * logs purchase analytics and reloads the shop. On failure it hides progress and toasts the
 * reason. UI changes are posted with runOnUiThread so they run on the main thread, whichever
 * thread billing calls back on. Each tap also logs a press event.
 */
package com.normetia.viewranger.ui.shop.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.store.VRBillingPurchaseObserver;
import com.normetia.viewranger.billing.AbstractBilling;
import com.normetia.viewranger.billing.PriceInformation;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.network.api.models.shop.ShopApiCreditPackModel;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.ui.dialog.BillingNotSupportedDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.shop.AbstractShopFragment;
import com.normetia.viewranger.ui.shop.ShopActivity;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.UUID;

public class ShopCreditPackView extends AbstractModelView<ShopApiCreditPackModel> {
    /**
     * The owning shop fragment. It supplies the billing instance and the progress indicator used
     * across a purchase.
     */
    AbstractShopFragment mFragment = null;

    UrlImageView mImage;
    TextView mTitle;
    TextView mSubTitle;
    TextView mPrice;

    /**
     * Built on the first tap and kept for later taps. It is registered with billing each time a
     * purchase is requested.
     */
    VRBillingPurchaseObserver mPurchaseObserver;

    public ShopCreditPackView(Context context, ViewGroup parent, final AbstractShopFragment fragment) {
        super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_shop_creditpack, parent, false));

        mFragment = fragment;

        mImage = (UrlImageView) itemView.findViewById(R.id.image);
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mSubTitle = (TextView) itemView.findViewById(R.id.subtitle);
        UrlImageView mSupplierImage = (UrlImageView) itemView.findViewById(R.id.supplier_image);
        mPrice = (TextView) itemView.findViewById(R.id.price);
    }

    @Override
    protected void update(final ShopApiCreditPackModel model, Object extraData) {
        if (model != null) {
            // Title, subtitle and button label each pass through the model's
            // replacePricePlaceholder before display.
            mTitle.setText(model.replacePricePlaceholder(model.title));
            mSubTitle.setText(model.replacePricePlaceholder(model.subtitle));
            mImage.setImageUrl(model.image);
            mPrice.setText(model.replacePricePlaceholder(model.buttonText));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The observer is created only once per view, so repeated taps reuse the same
                    // instance.
                    if (mPurchaseObserver == null) {
                        mPurchaseObserver = new VRBillingPurchaseObserver() {
                            @Override
                            public void onBillingSupported(boolean supported) {
                                // When billing is unsupported, the observer unregisters itself,
                                // then hides progress and shows the not-supported dialog on the UI
                                // thread. If the context is not a ShopActivity, it does nothing at
                                // all, including not unregistering.
                                if (!supported && getContext() instanceof ShopActivity) {
                                    mFragment.getBilling().unregisterObserver(this);
                                    ((ShopActivity) getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mFragment.hideProgress();
                                            new BillingNotSupportedDialog(getContext()).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onPurchaseValidated(VRVerifiedOrder order) {
                                // Orders for any other product id are ignored, and the observer
                                // stays registered waiting for its own pack.
                                if (order.getProductId().equals(model.appstoreProductId)) {
                                    mFragment.getBilling().unregisterObserver(this);
                                    // Analytics is logged for a matching order even when the
                                    // context is not a ShopActivity. Only the UI follow-up depends
                                    // on that.
                                    logPurchaseAnalytics(model);
                                    if (getContext() instanceof ShopActivity) {
                                        ((ShopActivity) getContext()).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ShopActivity activity = (ShopActivity) getContext();
                                                Toast.makeText(activity,
                                                               R.string.notification_token_purchased,
                                                               Toast.LENGTH_SHORT).show();
                                                // reload(false) refreshes the shop contents. The
                                                // calling activity then receives result code 42.
                                                activity.reload(false);
                                                activity.setResult(42);
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onPurchaseFailed(String productId, String reason) {
                                // Failures for other products are ignored. A matching failure
                                // reports the reason but leaves the observer registered.
                                if (productId.equals(model.appstoreProductId)) {
                                    error(reason);
                                }
                            }

                            @Override
                            public void onPurchaseValidationFailed(String productID,
                                                                   VRVerifiedOrder order,
                                                                   long responseCode,
                                                                   String reason,
                                                                   HttpStoreService.BillingServerResponse response) {
                                if (productID.equals(model.appstoreProductId)) {
                                    error(reason);
                                }
                            }

                            // Shared by both failure callbacks. It hides progress and toasts the
                            // reason supplied by billing, on the UI thread, and only when the
                            // context is a ShopActivity.
                            private void error(final String message) {
                                if (getContext() instanceof ShopActivity) {
                                    ((ShopActivity) getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mFragment.hideProgress();
                                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };
                    }

                    // Registration, progress and the purchase request all happen only inside this
                    // Runnable. The press event below is logged on every tap, whether or not the
                    // Runnable runs.
                    FeatureNeedsLoginDialog.showOrRun(getContext(), 0, new Runnable() {
                        @Override
                        public void run() {
                            AbstractBilling billing = mFragment.getBilling();
                            // The observer is registered before the request, so callbacks raised
                            // by requestPurchase reach it.
                            billing.registerObserver(mPurchaseObserver);
                            mFragment.showProgress();
                            billing.requestPurchase(model.appstoreProductId, "item_type_normal", null);
                        }
                    });
                    logPressEventAnalytics(model);
                }
            });
        }
    }

    /**
     * Logs a purchase-button press with product info filled in by assign(). A store flag of 11
     * gives the Amazon label, and any other value gives the Play Store label. Price and currency
     * are set only when getPrice() is non-null and isComplete() is true. Otherwise they keep
     * ProductInfo's defaults.
     */
    private void logPressEventAnalytics(final ShopApiCreditPackModel model) {
        Analytics.ProductInfo productInfo = new Analytics.ProductInfo() {
            @Override
            public void assign() {
                this.id = model.appstoreProductId;
                storeName = VRConfigure.getAppStoreFlag() == 11
                        ? "Amazon App Store"
                        : "Play Store";
                // The country id is always sent as an empty string.
                countryId = "";

                PriceInformation priceInformation = model.getPrice();
                if (priceInformation != null && priceInformation.isComplete()) {
                    this.price = priceInformation.value;
                    this.currencyCode = priceInformation.currency;
                }
            }
        };

        Analytics.logEcommPressEvent(Analytics.Category.Credits,
                                     Analytics.Action.Press,
                                     "Purchase Button - Credits",
                                     productInfo,
                                     Analytics.Screen.MapShop);
    }

    /**
     * Builds the same product info as the press event and logs it as a successful purchase. Each
     * call attaches a fresh random UUID string, so every logged purchase carries a distinct id.
     */
    private void logPurchaseAnalytics(final ShopApiCreditPackModel model) {

        Analytics.ProductInfo productInfo = new Analytics.ProductInfo() {
            @Override
            public void assign() {
                this.id = model.appstoreProductId;
                storeName = VRConfigure.getAppStoreFlag() == 11
                        ? "Amazon App Store"
                        : "Play Store";
                countryId = "";

                PriceInformation priceInformation = model.getPrice();
                if (priceInformation != null && priceInformation.isComplete()) {
                    this.price = priceInformation.value;
                    this.currencyCode = priceInformation.currency;
                }
            }
        };

        Analytics.logEcommPurchaseEvent(Analytics.Category.Credits,
                                        Analytics.Action.Purchase,
                                        "Purchase Succeeded",
                                        productInfo,
                                        Analytics.Screen.MapShop,
                                        UUID.randomUUID().toString());
    }
}
