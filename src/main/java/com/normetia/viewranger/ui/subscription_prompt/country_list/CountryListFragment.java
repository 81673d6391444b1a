/*
 * Lists other countries for map subscriptions. onCreateView requests the list from HttpMapService
 * on the network scheduler. On the main thread it then either shows the server's error in a
 * snackbar or builds a CountryListAdapter and wires the recycler. A tap asks
 * MapPromptOptionsManager for that country's options and, depending on whether it uses
 * subscriptions and which funnel version the first subscription names, replaces the content area
 * with one of three fragments and adds it to the back stack. The current country and the dsa flag
 * travel through the fragment arguments.
 */
package com.normetia.viewranger.ui.subscription_prompt.country_list;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.mapprompt.VRMapPromptCountryList.Country;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpMapService;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.subscription_prompt.MapPromptOptionsManager;
import com.normetia.viewranger.ui.subscription_prompt.OtherCountriesNoSubFragment;
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionPromptFragment;
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionPromptV2Fragment;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class CountryListFragment extends Fragment {

	/**
	 * Stands for a null current country in the Bundle, since putInt cannot store null; a real
	 * country code equal to this value would read back as null.
	 */
	private static int NO_COUNTRY = -3455;

	private List<Country> countryList = null;
	private RecyclerView mRecyclerView;
	/**
	 * Static, so it is shared by all instances and outlives this fragment; setUpRecycler attaches
	 * whichever adapter was built last.
	 */
	private static RecyclerView.Adapter adapter;
	private Integer mCurrentcountry;
    /**
     * Passed on to OtherCountriesNoSubFragment and SubscriptionPromptFragment but not to the
     * version 2 prompt.
     */
    private boolean dsa;

    private View mView;
	private ProgressBarManager mProgress;

	public static CountryListFragment newInstance(Integer currentCountry, boolean dsa) {
		Bundle args = new Bundle();
		if (currentCountry == null) {
			args.putInt("country", NO_COUNTRY);
		} else {
			args.putInt("country", currentCountry);
		}
        args.putBoolean("dsa", dsa);
		CountryListFragment fragment = new CountryListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrentcountry = getArguments().getInt("country");
		if (mCurrentcountry == NO_COUNTRY) {
			mCurrentcountry = null;
		}
        // Defaults to true when the arguments lack the key, as when they were set without
        // newInstance.
        dsa = getArguments().containsKey("dsa") ? getArguments().getBoolean("dsa") : true;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The instance is retained across configuration changes and mView is kept, so the layout
		// is inflated once and reused, while the progress manager and the request are recreated on
		// each call.
		setRetainInstance(true);
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_subscription_othermaps, container, false);
		}



		mProgress = new ProgressBarManager((View) mView.findViewById(R.id.progress_bar));

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.map_subscription_other_countries_short);
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.map_subscription_premium_maps);

		// cache() replays the response to later subscribers of this observable, but every
		// onCreateView builds a new observable and so makes a new request.
		final Observable<VRWebServiceResponse> otherCountriesObservable = Observable.from(HttpMapService.getInstance().mapPromptOtherCountriesList()).subscribeOn(VRSchedulers.network()).cache();
		// Balanced by removeRequest in onCompleted or onError.
		mProgress.addRequest();
		otherCountriesObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<VRWebServiceResponse>() {
			@Override
			public void onCompleted() {
				mProgress.removeRequest();
			}

			@Override
			public void onError(Throwable error) {
				error.printStackTrace();
				mProgress.removeRequest();
				// instanceof is false for a null activity, so nothing is shown once the fragment
				// is detached.
				if (getActivity() instanceof Activity) {
					SnackBarCompat.Builder snackbar = new SnackBarCompat.Builder(getActivity());
					snackbar.withMessage(error.getLocalizedMessage());
					snackbar.show();
				}
			}

			@Override
			public void onNext(VRWebServiceResponse webServiceResponse) {
				if (webServiceResponse.isError()) {
					if (getActivity() instanceof Activity) {
						SnackBarCompat.Builder error = new SnackBarCompat.Builder(getActivity());
						error.withMessage(webServiceResponse.getErrorText());
						error.show();
					}
				} else {
					// The click listener below reads this field at tap time, so it uses whichever
					// list was stored last.
					countryList = webServiceResponse.getMapPromptOtherCountriesList();

					adapter = new CountryListAdapter(countryList, mCurrentcountry, new CountryListAdapter.ItemClickListener() {
						@Override
						public void itemClicked(final int position) {

							MapPromptOptionsManager.getInstance().getMapPromptCountryOptions(countryList.get(position).getCountryCode())
										.flatMap(new Func1<VRWebServiceResponse.MapPromptCountryOptions, Observable<ArrayList<SubscriptionModel>>>() {
											@Override
											public Observable<ArrayList<SubscriptionModel>> call(VRWebServiceResponse.MapPromptCountryOptions mapPromptCountryOptions) {
												if (mapPromptCountryOptions.useSubscripton) {
														return MapPromptOptionsManager.getInstance().getSubscriptions(countryList.get(position).getCountryCode());
												}
												// A null list is the signal for the no-subscription
												// route handled below.
												return Observable.just(null);
											}
										})

										.subscribe(new Action1<ArrayList<SubscriptionModel>>() {
											@Override
											public void call(ArrayList<SubscriptionModel> subscriptionModels) {
												if (subscriptionModels == null) {
													if (getActivity() != null) {
														if (getActivity().getSupportFragmentManager() != null) {
															FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
															transaction.replace(R.id.content, OtherCountriesNoSubFragment.newInstance(countryList.get(position).getCountryCode(), dsa));
															transaction.addToBackStack(null);
															transaction.commit();
														}
													}
												} else {
													int version = 1;
													// Only the first subscription's mapFunnelVersion
													// counts; an empty list or a missing value keeps
													// version 1.
													if (!subscriptionModels.isEmpty() && subscriptionModels.get(0).mapFunnelVersion != null) {
														version = subscriptionModels.get(0).mapFunnelVersion;
													}
													// newer versions fall back to the newest one the app supports
													if (version > 2) {
														version = 2;
													}

													Integer countryCode = countryList.get(position).getCountryCode();
													if (version == 2) {
														FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
														transaction.replace(R.id.content, SubscriptionPromptV2Fragment.newInstance(countryCode, Analytics.SourceAction.SubsOtherCountry));
														transaction.addToBackStack(null);
														transaction.commit();
													} else {
														FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
														transaction.replace(R.id.content, SubscriptionPromptFragment.newInstance(countryCode, dsa));
														transaction.addToBackStack(null);
														transaction.commit();
													}
												}

											}
										}, new Action1<Throwable>() {
											@Override
											public void call(Throwable throwable) {
												throwable.printStackTrace();
											}
										});
						}
					});
					// The recycler is only wired after a successful response; error responses and
					// failures leave it as it was.
					setUpRecycler(mView);
				}
			}

		});


		return mView;
	}

	private void setUpRecycler(View parent) {
		mRecyclerView = (RecyclerView) parent.findViewById(R.id.main_recycler);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setAdapter(adapter);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
	}

}
