/*
 * Builds the premium-map prompt for one country from two chained requests: the user's current
 * subscriptions first, then the plans on offer. The first request decides needsUpgrade and
 * mActiveSubscription, and the second uses them to fill the header, add one row per eligible plan
 * and set up the trial button. The trial button runs initiatePurchaseFlow, which signs the user in
 * if needed, then calls checkIsTrialOwned, then activateServerManagedTrialOrSubscription.
 * mProgress counts open requests through paired addRequest and removeRequest calls.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.htmltextview.HtmlTextView;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.SimpleSubscriber;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.settings.AbTestingSettings;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.maps.MapsActivity;
import com.normetia.viewranger.ui.subscription_prompt.country_list.CountryListFragment;
import com.normetia.viewranger.ui.subscription_prompt.dialogs.SubscriptionOwnedDialog;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class SubscriptionPromptFragment extends AbstractSubscriptionFragment {

	/**
	 * Bundle keys written by newInstance and read in onCreate.
	 */
	private static final String ARG_COUNTRY = "country";
	private static final String ARG_DISPLAY_DSA = "dsa";

	private View mView;
	private LinearLayout mSubsLayout;
	private TextView mUpgradeText;
	private View mHeader;
	private UrlImageView mHeaderImage;
	private UrlImageView mIconImage;
	private HtmlTextView mTrialBot;
	private TextView mHeaderMarketingText;
	private TextView mHeaderMarketingTextTwo;
	/**
	 * Set once the list of offered plans arrives, even if it is empty; onCompleted finishes the
	 * activity when it was never set.
	 */
	private boolean mDataReceived;
	/**
	 * Country id from the arguments, passed to each MapPromptOptionsManager request and on to
	 * CountryListFragment.
	 */
	private Integer mCountry;
	private View mContentLayout;
	private ProgressBarManager mProgress;
	/**
	 * Stays null until setupTrialBotUI sees an unowned trial plan; the purchase flow and its
	 * analytics dimensions read it.
	 */
	private SubscriptionModel mTrial;
	private View mDontShowAgain;

	private View mCurrentSubLayout;
	private TextView mCurrentSubText;
	/**
	 * Filled by setCurrentSubUI; a plan row is only offered when its length exceeds this
	 * subscription's length.
	 */
	private MySubscriptionModel mActiveSubscription;

	/**
	 * Gates the "don't show again" control and is handed on to the country list.
	 */
	private boolean mDsa;

	private boolean needsUpgrade; //true if the user is subscribed to any map.

	/**
	 * The Integer is unboxed by putInt, so a null country throws NullPointerException here.
	 */
	public static SubscriptionPromptFragment newInstance(Integer country, boolean displayDsa) {
		Bundle args = new Bundle();
		args.putInt(ARG_COUNTRY, country);
		args.putBoolean(ARG_DISPLAY_DSA, displayDsa);
		SubscriptionPromptFragment fragment = new SubscriptionPromptFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCountry = getArguments().getInt(ARG_COUNTRY);
		// A missing DSA key falls back to true.
		mDsa = getArguments().containsKey(ARG_DISPLAY_DSA) ? getArguments().getBoolean(ARG_DISPLAY_DSA) : true;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Every view reference is cached here, because onViewCreated and the request callbacks use
		// them.
		mView = inflater.inflate(R.layout.fragment_subscription_prompt, container, false);
		mSubsLayout = (LinearLayout) mView.findViewById(R.id.subs_container);
		mHeader = mView.findViewById(R.id.header);
		mHeaderImage = (UrlImageView) mView.findViewById(R.id.sub_header);
		mIconImage = (UrlImageView) mView.findViewById(R.id.sub_icon);
		mTrialBot = (HtmlTextView) mView.findViewById(R.id.sub_trial_start);
		mHeaderMarketingText = (TextView) mView.findViewById(R.id.sub_country_marketing_text);
		mHeaderMarketingTextTwo = (TextView) mView.findViewById(R.id.sub_country_marketing_text_two);
		mDontShowAgain = mView.findViewById(R.id.dont_show_again);
		mContentLayout = mView.findViewById(R.id.content);
		mCurrentSubLayout = mView.findViewById(R.id.current_subs);
		mCurrentSubText = (TextView) mView.findViewById(R.id.current_subs_text);
		mUpgradeText = (TextView) mView.findViewById(R.id.upgrade_options_text);

		mProgress = new ProgressBarManager((View) mView.findViewById(R.id.progress_bar));
		// Sizes the header for the current orientation; onConfigurationChanged repeats this on
		// rotation.
		layoutChanges();
		return mView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The button disables itself before the purchase so repeated taps do nothing; it is
		// re-enabled only when sign-in is abandoned or the trial turns out to be owned already.
		mTrialBot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTrialBot.setEnabled(false);

				initiatePurchaseFlow();
			}
		});


		// The opt-out is offered only from the third app run onward, and only when mDsa is set;
		// tapping it stores the preference and closes the activity.
		if (AppSettings.getInstance().getTimesAppRun() >= 3 && mDsa) {
			mDontShowAgain.setVisibility(View.VISIBLE);
			mDontShowAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.logEvent(Analytics.Category.Subscriptions, Analytics.Action.Press, "Not show it again");
					UserSettings.getInstance().setMapPromptDontShowAgain(true);
					if (getActivity() != null && !getActivity().isFinishing()) {
						getActivity().finish();
					}
				}
			});
		}

		// Content stays hidden, and one progress request stays open, until onCompleted runs.
		mContentLayout.setVisibility(View.GONE);
		mProgress.addRequest();
		((BaseActivity) getActivity()).registerSubscription(MapPromptOptionsManager.getInstance().getMySubscriptions(mCountry)
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(new Func1<ArrayList<MySubscriptionModel>, Observable<ArrayList<SubscriptionModel>>>() {
					@Override
					public Observable<ArrayList<SubscriptionModel>> call(ArrayList<MySubscriptionModel> mySubscriptionModels) {

						// Only the first entry is checked: for [unexpired A, expired B],
						// needsUpgrade becomes true and A is shown as current; an empty list or an
						// expired first entry leaves the flag false.
						if (mySubscriptionModels.size() > 0 && !mySubscriptionModels.get(0).expired) {
							needsUpgrade = true;
							setCurrentSubUI(mySubscriptionModels.get(0));
						}

						// The plans request starts only after the user's list is handled, so
						// needsUpgrade and mActiveSubscription are already set when rows are
						// built.
						return MapPromptOptionsManager.getInstance().getSubscriptions(mCountry)
								.observeOn(AndroidSchedulers.mainThread());
					}
				})
				.flatMap(new Func1<ArrayList<SubscriptionModel>, Observable<SubscriptionModel>>() {
					@Override
					public Observable<SubscriptionModel> call(ArrayList<SubscriptionModel> subscriptionModels) {

						// Set before the empty check, so an empty list still counts as received;
						// the single null that is then emitted is skipped by map.
						mDataReceived = true;

						if (subscriptionModels.size() > 0) {
							setHeaderUI(subscriptionModels.get(0));
						} else {
							return Observable.just(null);
						}

						for (SubscriptionModel subscription : subscriptionModels) {
							// With an active 12-month plan and unowned non-trial plans of lengths
							// 1, 12 and 24, only the 24-month row is added; with no active plan,
							// every unowned non-trial plan gets a row.
							if (!subscription.isTrial && !subscription.owned && (mActiveSubscription == null || subscription.length > mActiveSubscription.getSubscription().length)) {
								addSubscriptionUI(subscription, getNumberOfSubscriptions(subscriptionModels));
							}
						}

						for (SubscriptionModel subscription : subscriptionModels) {
							// The trial is offered only to users with no active subscription.
							if (subscription.isTrial && !subscription.owned && (!needsUpgrade)) {
								setupTrialBotUI(subscription);
							}
						}


						// Each plan is re-emitted on its own so that map can pass it to
						// setupTrialBotUI, which ignores anything other than an unowned trial.
						return Observable.from(subscriptionModels);
					}
				}).map(new Func1<SubscriptionModel, SubscriptionModel>() {
					@Override
					public SubscriptionModel call(SubscriptionModel subscriptionModel) {
						if (!needsUpgrade && subscriptionModel != null) {
							setupTrialBotUI(subscriptionModel);
						}
						return subscriptionModel;
					}
				}).subscribe(new SimpleSubscriber<Object>(getActivity()) {
					@Override
					public void onCompleted() {
						// If the trial button is still GONE here (no eligible trial), it is reused
						// as a link to the user's maps.
						if (!mDataReceived) {
							if (getActivity() != null && !getActivity().isFinishing()) {
								getActivity().finish();
							}
						} else {
							mProgress.removeRequest();
							mContentLayout.setVisibility(View.VISIBLE);
							if (mTrialBot.getVisibility() == View.GONE) {
								showTrialBotUI();
							}
						}
					}

					@Override
					public void onError(Throwable e) {
						// A failure in either request closes the prompt.
						e.printStackTrace();

						if (getActivity() != null && !getActivity().isFinishing()) {
							getActivity().finish();
						}
					}
				}));
	}

	/**
	 * Replaces the purchase click listener, so the button now opens MapsActivity.
	 */
	private void showTrialBotUI() {
		mTrialBot.setVisibility(View.VISIBLE);
		mTrialBot.setText(R.string.map_subscription_view_my_maps);
		mTrialBot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					getActivity().startActivity(new Intent(getActivity(), MapsActivity.class));
				}
			}
		});
	}

	/**
	 * Shows listName unless it is empty, and name otherwise; it also stores the model for the row
	 * filter.
	 */
	private void setCurrentSubUI(MySubscriptionModel model) {
		mCurrentSubLayout.setVisibility(View.VISIBLE);
		if (model.getSubscription().listName.length() > 0) {
			mCurrentSubText.setText(model.getSubscription().listName);
		} else {
			mCurrentSubText.setText(model.getSubscription().name);
		}

		mActiveSubscription = model;
	}

	/**
	 * Uses the first offered plan for the screen analytics, the action bar title and subtitle, and
	 * the marketing texts and images. It returns early when the fragment has no activity.
	 */
	private void setHeaderUI(final SubscriptionModel sub) {
		if (getActivity() == null) {
			return;
		}

		Analytics.Dimensions dims = new Analytics.Dimensions() {
			@Override
			public void assign() {
				countryId = String.valueOf(sub.country.countryId);
			}
		};

		Analytics.logShowScreenWithDimension(Analytics.Screen.MapPrompt, dims);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(sub.country.countryName);
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(getResources().getString(R.string.map_subscription_premium_maps));

		mHeaderMarketingText.setText(sub.country.marketingText);
		mHeaderMarketingTextTwo.setText(sub.marketingText);

		// Prefers the scaled country image and falls back to the plan's previewUrl.
		if (sub.country.countryImage != null) {
			mHeaderImage.setImageUrl(SubscriptionUiUtils.getLargeCountryImageUrlScaled(getActivity(), sub.country.countryImage, R.dimen.subscription_prompt_header_image_height));
		} else {
			mHeaderImage.setImageUrl(sub.previewUrl);
		}
		mIconImage.setImageUrl(sub.country.supplier.getImage().getImage());
	}

	/**
	 * Only an unowned trial qualifies. The button appears when the plan can be purchased, or when
	 * the user is signed out, since sign-in happens later in initiatePurchaseFlow. mTrial is
	 * stored even when the button stays hidden.
	 */
	private void setupTrialBotUI(SubscriptionModel sub) {
		boolean hasCorrectPermissions = false;

		if (sub.isTrial && !sub.owned) {
			mTrial = sub;
			if (sub.canPurchase || !UserIdentity.getInstance().isUserLoggedIn()) {
				hasCorrectPermissions = true;
			}
		}

		if (hasCorrectPermissions) {
			mTrialBot.setVisibility(View.VISIBLE);
			// HTML with the buy text in bold and the trial message on a second line.
			String buttonText = "<strong>" + sub.buyButtonText + "</strong>" + "<br>" + getResources().getString(R.string.map_subscription_button_trial_message);
			mTrialBot.setHtmlFromString(buttonText, null);


			// With the auto-free-trial setting on, the purchase starts without a tap.
			if (AbTestingSettings.getInstance().getAutoFreeTrial()) {
				mTrialBot.setEnabled(false);
				initiatePurchaseFlow();
			}
		}
	}

	/**
	 * Counts non-trial plans whether owned or not: [trial, 1-month, 12-month] gives 2, and only a
	 * count of 1 shows the marketing filler.
	 */
	public int getNumberOfSubscriptions(ArrayList<SubscriptionModel> subscriptionModels) {
		int result = 0;
		for (SubscriptionModel subscriptionModel : subscriptionModels) {
			if (!subscriptionModel.isTrial) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Signed-out users go to account start, with a progress request held until the result arrives.
	 * After that result, a signed-in user goes through checkIsTrialOwned, and otherwise the button
	 * is re-enabled. Signed-in users activate mTrial directly.
	 */
	private void initiatePurchaseFlow() {
		if (!UserIdentity.getInstance().isUserLoggedIn()) {
			Intent signUpIntent = AccountActivity.createIntent(getContext(), AccountActivity.Page.AccountStart);
			mProgress.addRequest();
			((BaseActivity) getActivity()).startActivityForResult(signUpIntent, new BaseActivity.VRActivityResultHandler() {
				@Override
				public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
					mProgress.removeRequest();
					if (UserIdentity.getInstance().isUserLoggedIn()) {
						checkIsTrialOwned();
					} else { //user did not log in
						mTrialBot.setEnabled(true);
					}
					return false;
				}
			});

		} else {
			activateServerManagedTrialOrSubscription(mTrial);
		}
	}

	/**
	 * Refreshes the user's subscriptions. If one has mTrial's id, the owned dialog is shown and
	 * the button re-enabled instead of activating; otherwise activation proceeds.
	 */
	private void checkIsTrialOwned() {
		mProgress.addRequest();
		MapPromptOptionsManager.getInstance().updateMySubscriptions().subscribe(new SimpleSubscriber<ArrayList<MySubscriptionModel>>(getActivity()) {
			@Override
			public void onCompleted() {
				mProgress.removeRequest();
			}

			@Override
			public void onNext(ArrayList<MySubscriptionModel> mySubscriptionModels) {
				for (MySubscriptionModel mySubscriptionModel : mySubscriptionModels) {
					SubscriptionModel subscriptionModel = mySubscriptionModel.getSubscription();
					if (subscriptionModel != null && subscriptionModel.id != null && subscriptionModel.id.equals(mTrial.id)) {
						mTrialBot.setEnabled(true);
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						SubscriptionOwnedDialog.newInstance(mySubscriptionModel).show(transaction, "ownedSubDialog");
						return;
					}
				}
				activateServerManagedTrialOrSubscription(mTrial);
			}
		});
	}

	/**
	 * Analytics dimensions are taken from mTrial rather than from the argument; each call in this
	 * class passes mTrial. A progress request is added before handing over to the superclass.
	 */
	@Override
	public void activateServerManagedTrialOrSubscription(SubscriptionModel sub) {
		Analytics.Dimensions dims = new Analytics.Dimensions() {
			@Override
			public void assign() {
				countryId = String.valueOf(mTrial.country.countryId);
				subscriptionId = mTrial.id;
			}
		};
		Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Start a trial", null, dims);
		mProgress.addRequest();
		super.activateServerManagedTrialOrSubscription(sub);
	}

	/**
	 * Inflates one row per eligible plan. Empty labels become INVISIBLE so the row keeps its
	 * shape, while an empty subtitle becomes GONE. A null price leaves the layout's default text.
	 */
	private void addSubscriptionUI(final SubscriptionModel sub, int numberOfSubscriptions) {

		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// When the user already holds a plan, a heading marks the rows as upgrade options.
		if (needsUpgrade) {
			mUpgradeText.setVisibility(View.VISIBLE);
		}

		View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_subscription_prompt, null);

		TextView name = (TextView) view.findViewById(R.id.sub_name);
		TextView bestValue = (TextView) view.findViewById(R.id.best_value_text);
		TextView subTitle = (TextView) view.findViewById(R.id.subTitle_text);
		TextView price = (TextView) view.findViewById(R.id.sub_price_text);
		TextView save = (TextView) view.findViewById(R.id.sub_save_text);
		TextView pricePerMonth = (TextView) view.findViewById(R.id.sub_price_per_month);
		TextView mapFiller = (TextView) view.findViewById(R.id.marketingFiller);

		name.setText(sub.listName);
		if (sub.bestValueLabel != null && !sub.bestValueLabel.isEmpty()) {
			bestValue.setText(sub.bestValueLabel);
			bestValue.setVisibility(View.VISIBLE);
		} else {
			bestValue.setVisibility(View.INVISIBLE);
			bestValue.setText(null);
		}
		if (sub.subTitle != null && !sub.subTitle.isEmpty()) {
			subTitle.setVisibility(View.VISIBLE);
			subTitle.setText(sub.subTitle);
		} else {
			subTitle.setVisibility(View.GONE);
			subTitle.setText(null);
		}
		if (sub.price != null) {
			price.setText(sub.price.formatted);
		}

		if (sub.savingTextTitle != null) {
			save.setVisibility(View.VISIBLE);
			save.setText(sub.savingTextTitle);
		} else {
			save.setVisibility(View.INVISIBLE);
			save.setText(null);
		}

		// The per-month price needs a non-empty savingText and a length that
		// shouldDisplayPerMonthPrice accepts.
		if (sub.savingText != null && !sub.savingText.isEmpty()) {
			if (sub.shouldDisplayPerMonthPrice(sub.lengthString)) {
				pricePerMonth.setText(sub.getPerMonthPrice(sub.savingText));
				pricePerMonth.setVisibility(View.VISIBLE);
			} else {
				pricePerMonth.setText(null);
				pricePerMonth.setVisibility(View.INVISIBLE);
			}
		} else {
			pricePerMonth.setText(null);
			pricePerMonth.setVisibility(View.INVISIBLE);
		}

		// A row tap opens the plan's details in place of the content and adds the change to the
		// back stack, so Back returns to the prompt. On API 21 and above, the header image and
		// icon are also animated as shared elements.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Analytics.Dimensions dims = new Analytics.Dimensions() {
					@Override
					public void assign() {
						subscriptionId = sub.id;
						countryId = String.valueOf(sub.country.countryId);
					}
				};

				Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Details for sub. Row: " + sub.name, null, dims);


				Fragment fragment = SubscriptionDetailsFragment.newInstance(sub);

				//Animations (transitions as per new api classes!)
				if (Build.VERSION.SDK_INT >= 21) {
					fragment.setSharedElementEnterTransition(new DetailsTransition());
					fragment.setEnterTransition(new Fade());
					setExitTransition(new Fade());
					fragment.setSharedElementReturnTransition(new DetailsTransition());

					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.content, fragment, "Subscriptiondetails");
					transaction.addToBackStack("Subscriptiondetails");
					transaction.addSharedElement(mHeaderImage, "sharedHeader");
					transaction.addSharedElement(mIconImage, "sharedIcon");
					transaction.commit();

				} else { //no animation for old api.

					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.content, fragment);
					transaction.addToBackStack("Subscriptiondetails");
					transaction.commit();
				}
			}
		});

		// Filler text appears only when exactly one non-trial plan is on offer.
		if (sub.marketingFiller != null && !sub.marketingFiller.isEmpty() && numberOfSubscriptions == 1) {
			mapFiller.setVisibility(View.VISIBLE);
			mapFiller.setText(sub.marketingFiller);

		} else {
			mapFiller.setVisibility(View.GONE);
		}

		mSubsLayout.addView(view);

		// The listener is attached again for each row, so it is set only once at least one row
		// exists; it opens the country list with the same country and DSA flag.
		View otherMaps = mView.findViewById(R.id.other_maps);
		otherMaps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent(Analytics.Category.Subscriptions, Analytics.Action.Press, "MapPrompt - Other Countries");
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				Fragment prompt = CountryListFragment.newInstance(mCountry, mDsa);
				transaction.replace(R.id.content, prompt);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The header is resized for the new orientation before the superclass handles the change.
		layoutChanges();
		super.onConfigurationChanged(newConfig);
	}

	private void layoutChanges() {
		SubscriptionUiUtils.tweakHeaderLayout(getActivity(), R.dimen.subscription_prompt_header_image_height, mHeader, mIconImage, null);
	}

	/**
	 * Animates bounds, transform and image matrix together for the shared header and icon.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	class DetailsTransition extends TransitionSet {
		public DetailsTransition() {
			setOrdering(ORDERING_TOGETHER);
			addTransition(new ChangeBounds()).
					addTransition(new ChangeTransform()).
					addTransition(new ChangeImageTransform());
		}
	}
}
