/*
 * Shows the dialog that follows a paywall purchase. It fills the shared subscription layout from
 * the product's afterPurchaseAction.openMapLayerWithPopup data and logs an analytics event when it
 * is shown and when each button is pressed. The product arrives serialized in the fragment
 * arguments and is read in onCreate. onViewCreated then uses the views the base class bound in
 * onCreateView. Pressing the positive button with a nonzero map layer id starts loadNextMap. It
 * downloads the queued overview layers one per call, and each download's success callback calls it
 * again. When the queue is empty it reloads online maps and opens the maps screen.
 */
package com.normetia.viewranger.ui.subscription_prompt.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.ui.dialog.maps.DownloadPremiumMapDialog;
import com.normetia.viewranger.ui.maps.MapsActivity;
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionUiUtils;

import java.util.ArrayList;

public class PaywallActivatedDialog extends SubscriptionBaseDialog {

  /**
   * Stays null when the fragment has no arguments; onViewCreated then skips all setup, so no text
   * or button listeners are set here.
   */
  private PaywallEmbeddedModel.AbstractPurchaseModel mProduct;
  /**
   * Queue of overview layer ids still to download; loadNextMap takes and removes ids from the
   * front.
   */
  private ArrayList<Integer> mMapLayers = new ArrayList<>();
  private Analytics.Dimensions dimensions;
  /**
   * Set only for appstore purchases; for other products, string concatenation puts "null" into the
   * event labels.
   */
  private String analyticsName = null;

  public static PaywallActivatedDialog newInstance(PaywallEmbeddedModel.AbstractPurchaseModel mSub) {

    Bundle args = new Bundle();
    // The key must match the one read back in onCreate.
    args.putSerializable("sub", mSub);

    PaywallActivatedDialog fragment = new PaywallActivatedDialog();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null)
      mProduct = (PaywallEmbeddedModel.AbstractPurchaseModel) getArguments().getSerializable("sub");
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Every step below depends on this popup data; without it the layout keeps its default
    // content.
    if (mProduct != null &&
            mProduct.afterPurchaseAction != null &&
            mProduct.afterPurchaseAction.openMapLayerWithPopup != null) {
      // The popup image url is scaled to the header height dimension; with no image the header
      // gets a null url.
      if (mProduct.afterPurchaseAction.openMapLayerWithPopup.popupImage != null)
        mHeaderImage.setImageUrl(SubscriptionUiUtils.getLargeCountryImageUrlScaled(
                getActivity(), mProduct.afterPurchaseAction.openMapLayerWithPopup.popupImage,
                R.dimen.subscription_dialog_header_image_height));
      else
        mHeaderImage.setImageUrl(null);
      // The supplier logo is applied only when the icon view, the logo and its icon url are all
      // present.
      if (mIconImage != null && mProduct.afterPurchaseAction.openMapLayerWithPopup.popupSupplierLogo != null) {
        if (mProduct.afterPurchaseAction.openMapLayerWithPopup.popupSupplierLogo.icon != null)
          mIconImage.setImageUrl(mProduct.afterPurchaseAction.openMapLayerWithPopup.popupSupplierLogo.icon);
      }

      // Only appstore purchases carry a trial flag; other product types hide the title with
      // INVISIBLE, so its space stays in the layout.
      if (mProduct instanceof PaywallEmbeddedModel.AppstorePurchase) {
        PaywallEmbeddedModel.AppstorePurchase product = (PaywallEmbeddedModel.AppstorePurchase) mProduct;

        if (product.isAppstoreTrial) {
          analyticsName = "Trial Activated";
          mTitleText.setText(getResources().getString(R.string.map_subscription_trial_activated));
        } else {
          analyticsName = "Subscription Activated";
          mTitleText.setText(getResources().getString(R.string.map_subscription_activated));
        }
      } else {
        mTitleText.setVisibility(View.INVISIBLE);
      }

      // assign reads mProduct, so every event from this dialog carries the product id and country
      // id.
      dimensions = new Analytics.Dimensions() {
        @Override
        public void assign() {
          subscriptionId = mProduct.productId;
          countryId = String.valueOf(mProduct.countryId);
        }
      };

      Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Show,
              "Dialog - " + analyticsName, null, dimensions);

      mYesButton.setText(mProduct.afterPurchaseAction.openMapLayerWithPopup.popupButtonText);
      mHeaderText.setText(mProduct.afterPurchaseAction.openMapLayerWithPopup.popupName);
      mDescriptionText.setText(mProduct.afterPurchaseAction.openMapLayerWithPopup.popupText);

      // With overview layers present, they are queued and the negative button declines them; with
      // none, the negative button is removed from the layout.
      if (mProduct.afterPurchaseAction.openMapLayerWithPopup.overviewDownloadLayers != null &&
              mProduct.afterPurchaseAction.openMapLayerWithPopup.overviewDownloadLayers.size() > 0) {
        mMapLayers.addAll(mProduct.afterPurchaseAction.openMapLayerWithPopup.overviewDownloadLayers);
        mNoButton.setText(R.string.map_download_overview_deny_button);
        mNoButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press,
                    "Dialog - " + analyticsName + " - Negative Button", null, dimensions);
            dismiss();
          }
        });
      } else {
        mNoButton.setVisibility(View.GONE);
      }

      mYesButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press,
                  "Dialog - " + analyticsName + " - Positive Button", null, dimensions);
          endDialog();
        }
      });
    }
  }

  private void endDialog() {
    // The download chain starts only for a non-null, nonzero mapLayerId; with mapLayerId 0 the
    // dialog just closes, even if overview layers were queued.
    if (mProduct.afterPurchaseAction.openMapLayerWithPopup.mapLayerId != null &&
            mProduct.afterPurchaseAction.openMapLayerWithPopup.mapLayerId != 0)
      loadNextMap();
    else
      dismissAllowingStateLoss();
  }

  private void loadNextMap() {
    // Logged with the "Back" label on every call, including each repeat call after a finished
    // download.
    Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press,
            "Dialog - " + analyticsName + " - Back", null, dimensions);
    // An empty queue ends the chain: the online map list is refreshed, the maps screen opens, and
    // this dialog closes.
    if (mMapLayers.size() <= 0) {
      OnlineMaps.reloadFromNetwork();
      startActivity(MapsActivity.createIntent(getActivity()));
      dismissAllowingStateLoss();
    } else {
      // Narrowing to short wraps values outside -32768..32767.
      short countryId = (short) mProduct.countryId;
      // Reading and removing the head moves the queue on; for example, [5, 9] downloads layer 5
      // and leaves [9] for the next call.
      int layerId = mMapLayers.get(0);
      mMapLayers.remove(0);
      String url = HttpDownloadService.getInstance().getDownloadStartRequestUrl(countryId, -1, String.valueOf(layerId), null, 2, null, false);
      final DownloadPremiumMapDialog dialog = new DownloadPremiumMapDialog(getActivity(), url, 2);
      dialog.setShowSuccess(false);
      // The chain continues only if the download produced a map with a filename; otherwise nothing
      // further happens and this fragment is not dismissed on that path.
      dialog.setOnSuccessRunnable(new Runnable() {
        @Override
        public void run() {
          VRMapPart map = dialog.getDownloadedMap();
          if (map != null && map.getFilename() != null)
            loadNextMap();
        }
      });
      dialog.showDetailsAndAllowDownloading();
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // A cancel, such as Back or a touch outside, is logged as a "Back" press.
    Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press,
            "Dialog - " + analyticsName + " - Back", null, dimensions);
  }
}
