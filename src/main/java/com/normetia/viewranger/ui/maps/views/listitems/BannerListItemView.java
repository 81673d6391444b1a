/*
 * Provides a My Maps banner item that adds itself to the given collection only once the current
 * user arrives with a premium banner this device can display. The user is requested
 * cache-then-network and handled on the main thread. getView then renders the stored banner with
 * the My Maps analytics screen and source.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.main.views.BannerItemView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class BannerListItemView extends AbstractModelWithView
{
	/**
	 * Stays null unless a usable banner was received, and only a non-null banner causes the item
	 * to be added.
	 */
	private User.PremiumBanner banner = null;

	public BannerListItemView( final SimpleObservableCollection collection ) {
		super();

		UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<User>()
				{
					@Override
					public void call(final User user)
					{
						if (user == null) return;

						if(user.premiumBanner == null)
							banner = null;
						else if(user.premiumBanner.requires3DFlyoverCompatibility() && !AppSettings.getInstance().getDeviceSupportsFlyover())
							banner = null;
						else
						{
							banner = user.premiumBanner;
							collection.add(BannerListItemView.this);
						}
					}
				}, new Action1<Throwable>()
				{
					@Override
					public void call(final Throwable throwable)
					{
						// On failure the stack trace is printed, and the item is not added to the
						// collection.
						throwable.printStackTrace();
					}
				});
	}

	@Override
	protected View getView(Context context, ViewGroup parent)
	{
		BannerItemView view = new BannerItemView(context);
		view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setUserBannerModel(banner, Analytics.Screen.MyMaps, Analytics.SourceAction.MyMapsBanner, null);
		return view;
	}
}
