/*
 * Shows the dialog that follows activation of a map subscription. It uses the same flow as the
 * paywall variant, but all content comes directly from a SubscriptionModel. The model is passed
 * serialized in the arguments and read in onCreate, and onViewCreated fills the base class's bound
 * views and sets analytics dimensions. Pressing the positive button with a nonzero map layer id
 * downloads queued overview layers one at a time through repeated loadNextMap calls. After the
 * last layer it refreshes online maps and opens the maps screen.
 */
package com.normetia.viewranger.ui.subscription_prompt.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.ui.dialog.maps.DownloadPremiumMapDialog;
import com.normetia.viewranger.ui.maps.MapsActivity;
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionUiUtils;

import java.util.ArrayList;

public class SubscriptionActivatedDialog extends SubscriptionBaseDialog {

  private SubscriptionModel mSub;
  /**
   * Queue of overview layer ids; loadNextMap removes one id from the front on each call.
   */
  private ArrayList<Integer> mMapLayers = new ArrayList<>();
  private Analytics.Dimensions dimensions;
  /**
   * Set in onViewCreated to "Trial Activated" or "Subscription Activated" and used in every event
   * label.
   */
  private String analyticsName = null;

  public static SubscriptionActivatedDialog newInstance(SubscriptionModel mSub) {

    Bundle args = new Bundle();
    args.putSerializable("sub", mSub);

    SubscriptionActivatedDialog fragment = new SubscriptionActivatedDialog();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // There is no null check, so creating the fragment without arguments throws here; newInstance
    // supplies them.
    mSub = (SubscriptionModel) getArguments().getSerializable("sub");
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Uses the scaled country image when there is one, otherwise the subscription's preview url.
    if (mSub.country.countryImage != null)
      mHeaderImage.setImageUrl(SubscriptionUiUtils.getLargeCountryImageUrlScaled(
              getActivity(), mSub.country.countryImage, R.dimen.subscription_dialog_header_image_height));
    else
      mHeaderImage.setImageUrl(mSub.previewUrl);
    // Requires the country, its supplier and the supplier image to be non-null.
    mIconImage.setImageUrl(mSub.country.supplier.getImage().getImage());

    if (mSub.isTrial) {
      analyticsName = "Trial Activated";
      mTitleText.setText(getResources().getString(R.string.map_subscription_trial_activated));
    } else {
      analyticsName = "Subscription Activated";
      mTitleText.setText(getResources().getString(R.string.map_subscription_activated));
    }

    // assign reads mSub, tagging each event with the subscription id and the country id.
    dimensions = new Analytics.Dimensions() {
      @Override
      public void assign() {
        subscriptionId = mSub.id;
        countryId = String.valueOf(mSub.country.countryId);
      }
    };

    Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Show,
            "Dialog - " + analyticsName, null, dimensions);

    mYesButton.setText(mSub.signupSuccessButtonText);
    mHeaderText.setText(mSub.popupName);
    mDescriptionText.setText(mSub.signupSuccessText);

    // Overview layers are queued only here; without them the negative button is removed from the
    // layout.
    if (mSub.overviewDownloadLayer != null && mSub.overviewDownloadLayer.size() > 0) {
      mMapLayers.addAll(mSub.overviewDownloadLayer);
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

  private void endDialog() {
    // The download chain starts only for a non-null, nonzero mapLayerId; otherwise the dialog just
    // closes.
    if (mSub.mapLayerId != null && mSub.mapLayerId != 0)
      loadNextMap();
    else
      dismissAllowingStateLoss();
  }

  private void loadNextMap() {
    // Logged with the "Back" label on every call, including each repeat call after a download.
    Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press,
            "Dialog - " + analyticsName + " - Back", null, dimensions);
    // When no layers remain, the map list is refreshed from the network, the maps screen opens,
    // and the dialog closes.
    if (mMapLayers.size() <= 0) {
      OnlineMaps.reloadFromNetwork();
      startActivity(MapsActivity.createIntent(getActivity()));
      dismissAllowingStateLoss();
    } else {
      // Unboxes the Integer country id, which must not be null, and narrows it to short, wrapping
      // values above 32767.
      short countryId = (short) mSub.country.countryId.intValue();
      int layerId = mMapLayers.get(0);
      // Removing the head before the download lets the success callback move on to the next layer.
      mMapLayers.remove(0);
      String url = HttpDownloadService.getInstance().getDownloadStartRequestUrl(countryId, -1, String.valueOf(layerId), null, 2, null, false);
      final DownloadPremiumMapDialog dialog = new DownloadPremiumMapDialog(getActivity(), url, 2);
      dialog.setShowSuccess(false);
      // The chain continues only when the downloaded map has a filename; a failed or empty result
      // stops it without dismissing this fragment.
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
    // Cancelling the dialog, for example with Back, is logged as a "Back" press.
    Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press,
            "Dialog - " + analyticsName + " - Back", null, dimensions);
  }
}
