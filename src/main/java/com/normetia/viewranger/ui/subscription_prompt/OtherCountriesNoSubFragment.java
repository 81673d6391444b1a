/*
 * Shows a map subscription prompt for one country, or for none, and builds its screen from options
 * fetched over the network. onCreate reads the optional country and the "dsa" flag from the
 * arguments. onViewCreated subscribes to the country options, fills the header, icon, marketing
 * text and action bar, and adds one row per option of the first group. Each row's click goes one
 * of three ways: open a store intent, load top-up options behind a progress dialog, or replace the
 * content with a country list on the back stack. The pending request is held in
 * mOptionsSubscription and cancelled in onDestroyView.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.mapprompt.VRMapPromptViewMgr;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpMapService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.subscription_prompt.country_list.CountryListFragment;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.ui.views.UrlImageView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class OtherCountriesNoSubFragment extends Fragment {

	/**
	 * Bundle keys written by newInstance and read back in onCreate.
	 */
	private static final String ARGUMENT_NAME__COUNTRY                  = "country";
	private static final String ARGUMENT_NAME__DSA                      = "dsa";
	/**
	 * Sentinel stored in place of a null country, because a Bundle int cannot hold null; onCreate
	 * turns it back into null.
	 */
	private static int NO_COUNTRY = -3455;
	/**
	 * Null means no country was given; it is passed on as is to getMapPromptCountryOptions and
	 * CountryListFragment.newInstance.
	 */
	private Integer mCountry;
	/**
	 * Whether the "don't show again" control may appear; it defaults to true when the argument is
	 * absent.
	 */
	private boolean dsa;

	private View mView;
	private UrlImageView mHeaderImage;
	private UrlImageView mIconImage;
	private LinearLayout mSubsLayout;
	private TextView mHeaderMarketingText;
	private View mDontShowAgain;
	private View mHeader;

	private String analyticsCountryName;

	/**
	 * Held so that onDestroyView can unsubscribe, which keeps onNext from touching views or the
	 * activity once the view is gone.
	 */
	private Subscription mOptionsSubscription;

	/**
	 * A null country is encoded as NO_COUNTRY: newInstance(null, false) stores -3455 and false,
	 * and onCreate later restores mCountry to null.
	 */
	public static OtherCountriesNoSubFragment newInstance(Integer country, boolean dsa) {
		Bundle bundle = new Bundle();

		if (country == null) {
			bundle.putInt(ARGUMENT_NAME__COUNTRY, NO_COUNTRY);
		} else {
			bundle.putInt(ARGUMENT_NAME__COUNTRY, country);
		}

		bundle.putBoolean(ARGUMENT_NAME__DSA, dsa);

		OtherCountriesNoSubFragment fragment = new OtherCountriesNoSubFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getInt gives an int that is boxed into mCountry; the == test against the int sentinel
		// unboxes, so it compares numbers, not references.
		mCountry = getArguments().getInt(ARGUMENT_NAME__COUNTRY);
		if ( mCountry == NO_COUNTRY )
		{
			// Not set
			mCountry = null;
		}

		// newInstance always writes this key, so the default of true applies only to instances
		// whose arguments were built some other way.
		if (getArguments().containsKey(ARGUMENT_NAME__DSA)) {
			dsa = getArguments().getBoolean(ARGUMENT_NAME__DSA);
		} else {
			dsa = true;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		mView = inflater.inflate(R.layout.fragment_other_country_no_subscription, container, false);
		mSubsLayout = mView.findViewById(R.id.subs_container);
		mHeaderImage = mView.findViewById(R.id.sub_header);
		mHeader = mView.findViewById(R.id.header);
		mView.findViewById(R.id.gradient_overlay);
		mIconImage = mView.findViewById(R.id.sub_icon);
		mHeaderMarketingText = mView.findViewById(R.id.sub_country_marketing_text);
		mDontShowAgain = mView.findViewById(R.id.dont_show_again);
		// Runs after the lookups because tweakHeaderLayout is given mHeader and mIconImage.
		layoutChanges();
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The control is shown only once the app has run at least 3 times and dsa is true;
		// otherwise it keeps the visibility set in the layout.
		if ((AppSettings.getInstance().getTimesAppRun() >= 3L) && dsa) {
			mDontShowAgain.setVisibility(View.VISIBLE);
			mDontShowAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Logs the press, persists the opt-out and closes the host activity, so the
					// prompt is left at once.
					Analytics.logEvent(Analytics.Category.MapPrompt, Analytics.Action.Press, "MapPrompt - Later");
					UserSettings.getInstance().setMapPromptDontShowAgain(true);
					getActivity().finish();
				}
			});
		}

		// The fetch runs on the network scheduler, and results come back on the main thread
		// because onNext updates views and the action bar.
		mOptionsSubscription = MapPromptOptionsManager.getInstance()
				.getMapPromptCountryOptions(mCountry)
				.subscribeOn(VRSchedulers.network())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<VRWebServiceResponse.MapPromptCountryOptions>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onNext(VRWebServiceResponse.MapPromptCountryOptions options) {
						// A null or not-ok response leaves the screen as inflated, with no title,
						// images or rows.
						if (options != null && options.isOk()) {
							Analytics.logShowScreenWithDimension(Analytics.Screen.MapPrompt, new Analytics.Dimensions() {
								@Override
								public void assign() {
									countryId = String.valueOf(options.countryCode);
								}
							});

							// The casts assume the host is an AppCompatActivity that has a support
							// action bar.
							analyticsCountryName = options.title;
							((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(options.title);
							((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(getResources().getString(R.string.map_subscription_premium_maps));

							String headerImageUrl = options.countryImageUrl;
							// The country image is scaled to the header height dimension; when its
							// URL is null or empty the premium image is used instead.
							if (headerImageUrl != null && !headerImageUrl.isEmpty()) {
								mHeaderImage.setImageUrl(SubscriptionUiUtils.getLargeCountryImageUrlScaled(getActivity(), options.countryImageUrl, R.dimen.subscription_prompt_header_image_height));
							} else {
								mHeaderImage.setImageUrl(options.getPremiumImageUrl());
							}
							mIconImage.setImageUrl(options.logoImageUrl);
							mHeaderMarketingText.setText(options.countryDescription);
							// Only the first group is rendered, and null options are skipped; each
							// remaining option becomes one row, appended in list order.
							if (options.getGroups().get(0) != null) {
								for (VRWebServiceResponse.MapPromptCountryOptions.OneOption result : ((VRWebServiceResponse.MapPromptCountryOptions.OneGroup) options.getGroups().get(0)).getOptions()) {
									if (result != null) {
										showOptions(result, options);
									}
								}
							}
						}
					}
				});
	}

	/**
	 * Inflates a row with no parent, fills its title and price, wires its click and appends it to
	 * mSubsLayout; rows accumulate with each call.
	 */
	private void showOptions(final VRWebServiceResponse.MapPromptCountryOptions.OneOption result, final VRWebServiceResponse.MapPromptCountryOptions options) {
		View item = getActivity().getLayoutInflater().inflate(R.layout.listitem_other_maps_no_sub, null);

		TextView nameSubsObject = item.findViewById(R.id.sub_name);
		TextView priceSubsObject = item.findViewById(R.id.sub_price_text);

		String subsName = result.title;
		if (subsName != null) {
			nameSubsObject.setText(subsName);
		}

		String priceText = result.price;

		// The price shows only when it is non-empty and the option is not the other-countries one;
		// otherwise the view is hidden and its text cleared.
		if (priceText != null && !priceText.isEmpty() && !result.isOtherCountriesOption()) {
			priceSubsObject.setVisibility(View.VISIBLE);
			priceSubsObject.setText(result.price);
		} else {
			priceSubsObject.setVisibility(View.GONE);
			priceSubsObject.setText(null);
		}
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The branches are tested in order, so an option with a valid store URL always
				// opens the store even if it is also a tiles or other-countries option; an option
				// matching none does nothing on click.
				if (result.isValidStoreUrl()) {
					Analytics.logEventWithDimensions(Analytics.Category.MapPrompt, Analytics.Action.Press, "MapPrompt - " + result.title, null, new Analytics.Dimensions() {
						@Override
						public void assign() {
							countryId = String.valueOf(options.countryCode);
						}
					});

					// The store intent combines the current MapSettings country, an empty
					// VRIntegerPoint and the option's actionUrl.
					Intent storeIntent = VRIntentBuilder.getInAppStoreUrlIntent(getContext(), MapSettings.getInstance().getCountry(), new VRIntegerPoint(), result.actionUrl, false);
					getContext().startActivity(storeIntent);

				} else if (result.isTilesOption()) {
					Analytics.logEventWithDimensions(Analytics.Category.MapPrompt, Analytics.Action.Press, "MapPrompt - Custom areas", null, new Analytics.Dimensions() {
						@Override
						public void assign() {
							countryId = String.valueOf(options.countryCode);
						}
					});
					showTilesScreen(options);
				} else if (result.isOtherCountriesOption()) {
					Analytics.logEventWithDimensions(Analytics.Category.MapPrompt, Analytics.Action.Press, "MapPrompt - Other Countries", null, new Analytics.Dimensions() {
						@Override
						public void assign() {
							countryId = String.valueOf(options.countryCode);
						}
					});
					// Replacing the content and adding the transaction to the back stack means
					// Back returns to this prompt.
					FragmentTransaction transaction = OtherCountriesNoSubFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.content, CountryListFragment.newInstance(mCountry, dsa));
					transaction.addToBackStack(null);
					transaction.commit();
				}
			}
		});

		mSubsLayout.addView(item);
	}

	/**
	 * Requests top-up options for the country code. cache() lets the progress dialog and the
	 * result subscriber share one request instead of each starting its own.
	 */
	public void showTilesScreen(VRWebServiceResponse.MapPromptCountryOptions countryOptions) {
		final Context context = getContext();
		Observable<VRWebServiceResponse> threadStarter = Observable
				.from(HttpMapService.getInstance().mapPromptTopupOptions(countryOptions.countryCode))
				.subscribeOn(VRSchedulers.network())
				.cache();
		// Without a context no dialog is shown, but the request below is still subscribed.
		if (context != null) {
			MaterialProgressDialog.runAndShow(
					getActivity(),
					threadStarter,
					null,
					null);
		}
		threadStarter
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<VRWebServiceResponse>() {

			@Override public void onCompleted() {}

			@Override
			public void onError(Throwable e) {
				// The context is captured before the request, so the error dialog appears only
				// when it was an Activity.
				if (context instanceof Activity) {
					UnknownErrorDetailsDialog.show(((Activity) context), e);
				}
			}

			@Override
			public void onNext(VRWebServiceResponse response) {
				// An error response shows its text in a snackbar; any other response hands the
				// top-up options to VRMapPromptViewMgr.
				if (response.isError()) {
					if (context instanceof Activity) {
						SnackBarCompat.Builder snackBar = new SnackBarCompat.Builder((Activity) context);
						snackBar.withMessage(response.getErrorText());
						snackBar.show();
					}
				}
				else {
					VRWebServiceResponse.MapPromptTopupOptionsResponse topupOptionsResponse = response.getMapPromptTopupOptionsResponse();
					VRMapPromptViewMgr.showTopupOptions(context, countryOptions, topupOptionsResponse, true);
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Nulling the field after unsubscribing makes a second call skip the unsubscribe.
		if (mOptionsSubscription != null) {
			mOptionsSubscription.unsubscribe();
			mOptionsSubscription = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the header tweaks so the header fits the new configuration.
		layoutChanges();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sizes the header and icon against the header image height dimension; it needs the views
	 * found in onCreateView.
	 */
	private void layoutChanges() {
		SubscriptionUiUtils.tweakHeaderLayout(getActivity(), R.dimen.subscription_prompt_header_image_height, mHeader, mIconImage, null);
	}
}
