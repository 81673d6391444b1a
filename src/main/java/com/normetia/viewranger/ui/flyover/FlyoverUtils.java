/*
 * Decides whether a route or track can be shown as a 3D flyover and, if so, opens FlyoverActivity
 * for it. showFlyoverNew runs one Rx chain of stages: a WebGL check, a subscription gate, a
 * network-speed prompt, then getFlyoverInfo. Any stage that passes false on makes each later stage
 * pass false too. getFlyoverInfo uploads an object that has no server id before asking the route
 * or track service for its ViewIn3D. The fetched ViewIn3D is held in an AtomicReference shared by
 * the fetch stage, the final check and the subscriber, and both WebGL paths store their answer in
 * AppSettings.
 */
package com.normetia.viewranger.ui.flyover;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.TracksService;
import com.normetia.viewranger.network.api.models.ViewIn3D;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.SyncUtils;
import com.normetia.viewranger.utils.exceptions.ExposedException;
import com.normetia.viewranger.utils.webgldetection.WebGLDetector;
import com.normetia.viewranger.utils.webgldetection.WebGLSupportLevel;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

public class FlyoverUtils
	{
	
	/**
	 * Emits the ViewIn3D for a route or track, or null for any other object type or a null upload
	 * result; an object with no server id is uploaded first so the service can be queried by the
	 * id it then has.
	 */
	public static Observable<ViewIn3D> getFlyoverInfo(Activity activity, VRBaseObject vRObject)
		{
		Observable<VRBaseObject> obs = vRObject.getServerId() == null
				? SyncUtils.upload(activity, vRObject)
				: Observable.just(vRObject);
		return obs.flatMap(new Func1<VRBaseObject, Observable<ViewIn3D>>()
			{
			@Override
			public Observable<ViewIn3D> call(VRBaseObject input)
				{
				if (input == null) return Observable.just(null);
				if (input instanceof VRRoute)
					return RoutesService.getService().getViewIn3D(input.getServerId());
				if (input instanceof VRTrack)
					return TracksService.getService().getViewIn3D(input.getServerId());
					
				return Observable.just(null);
				}
			});
		}
	
	/**
	 * Emits whether the device supports the flyover, running WebGL detection only when AppSettings
	 * holds no stored answer (raw value null). A level of SUPPORTED stores true and any other
	 * level stores false; a detection error emits false without storing anything, so detection
	 * runs again on the next call.
	 */
	public static Observable<Boolean> updateCachedCompatibility(Activity activity, ViewGroup container)
		{
		Boolean cached = AppSettings.getInstance().getDeviceSupportsFlyoverRaw(false);
		if (cached == null)
			return WebGLDetector.detect(activity, container)
					.map(new Func1<WebGLSupportLevel, Boolean>()
						{
						@Override
						public Boolean call(WebGLSupportLevel supportLevel)
							{
							boolean result = supportLevel == WebGLSupportLevel.SUPPORTED;
							AppSettings.getInstance().setDeviceSupportsFlyover(result);
							return result;
							}
						})
					.onErrorReturn(new Func1<Throwable, Boolean>()
						{
						@Override
						public Boolean call(Throwable throwable)
							{
							return false;
							}
						});
		else
			return Observable.just(cached);
		}
	
	public static void showFlyoverNew(final Activity activity, final VRBaseObject vRObject, final ViewGroup container)
		{
		final AtomicReference<ViewIn3D> viewIn3dRef = new AtomicReference<>();
		// The true seed only starts the chain; observeOn moves the WebGL check and its dialog onto
		// the main thread.
		Observable.just(true)
		          .observeOn(AndroidSchedulers.mainThread())
				.flatMap(new Func1<Boolean, Observable<Boolean>>()
					{
					@Override
					public Observable<Boolean> call(Boolean previous)
						{
						if (!previous)
							return Observable.just(false);
						else if (container == null)
							return Observable.just(true);
						else
							return WebGLDetector.detect(activity, container)
									.observeOn(AndroidSchedulers.mainThread())
									.map(new Func1<WebGLSupportLevel, Boolean>()
										{
										@Override
										public Boolean call(final WebGLSupportLevel supportLevel)
											{
											boolean supported = false;
											// Only these three levels fail; every other level,
											// SUPPORTED included, passes.
											switch (supportLevel)
												{
												case NOT_SUPPORTED:
												case OLD_WEBVIEW:
												case SUPPORTED_DISABLED:
													supported = false;
													break;
												default:
													supported = true;
												}
											AppSettings.getInstance().setDeviceSupportsFlyover(supported);
											if (!supported)
												{
												final boolean finalSupported = supported;
												Analytics.logEventWithDimensions(Analytics.Category._3dFlyover,
												                                 Analytics.Action.Error,
												                                 "3dflyover_notCompatible",
												                                 null,
												                                 new Analytics.Dimensions()
													{
													@Override
													public void assign()
														{
														// For example, OLD_WEBVIEW gives the dimension text
														// "OLD_WEBVIEW false".
														general = supportLevel.toString() + " " + finalSupported;
														}
													});
												MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
												
												String baseText = activity.getString(R.string.flyover_device_not_supported);
												baseText = supportLevel == WebGLSupportLevel.OLD_WEBVIEW ? baseText + "\n\n[old webview]" : baseText;
												builder.content(baseText);
												builder.neutralText(R.string.dialog_button_close);
												MaterialDialog d = builder.build();
												d.show();
												}
											return supported;
											}
										});
						}
					})
		          .flatMap(new Func1<Boolean, Observable<Boolean>>()
			          {
			          @Override
			          public Observable<Boolean> call(Boolean baseCheck)
				          {
				          // The value that showOrReturn emits decides whether the chain goes on;
				          // false ends it like the earlier stages.
				          if (!baseCheck)
					          return Observable.just(false);
				          else
					          return FeatureNeedsSubscriptionDialog.showOrReturn(activity,
					                                                             FeatureNeedsSubscriptionDialog.FEATURE_FLYOVER,
					                                                             true,
					                                                             true,
					                                                             null);
				          }
			          })
		          .observeOn(AndroidSchedulers.mainThread())
				.flatMap(new Func1<Boolean, Observable<Boolean>>()
					{
					@Override
					public Observable<Boolean> call(Boolean previous)
						{
						if (!previous)
							return Observable.just(false);
						else
							{
							return testFastNetwork(activity);
							}
						}
					})
				.flatMap(new Func1<Boolean, Observable<Boolean>>()
					{
					@Override
					public Observable<Boolean> call(Boolean previous)
						{
						if (!previous)
							{
							return Observable.just(false);
							}
						else
							return getFlyoverInfo(activity, vRObject)
									.map(new Func1<ViewIn3D, Boolean>()
										{
										@Override
										public Boolean call(ViewIn3D info)
											{
											// The info, possibly null, is stored for the final
											// check and the subscriber; true here only means the
											// fetch finished.
											viewIn3dRef.set(info);
											return true;
											}
										});
						}
					})
				.observeOn(AndroidSchedulers.mainThread())
				.map(new Func1<Boolean, Boolean>()
					{
					@Override
					public Boolean call(Boolean previous)
						{
						if (!previous)
							return false;
						else
							{
							// The flyover opens only when info was fetched and the server reports
							// can3DView; a null info or a false flag ends quietly with no dialog.
							if (viewIn3dRef.get() == null)
								return false;
							else
								{
								if (!viewIn3dRef.get().can3DView)
									return false;
								else
									return true;
								}
							}
						}
					})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Boolean>()
					{
					@Override
					public void call(Boolean result)
						{
						if (result)
							{
							// viewIn3dRef holds a non-null value here because the previous map
							// returns true only after checking it.
							Intent intent = FlyoverActivity.createIntent(activity,
							                                             viewIn3dRef.get().sceneUrl,
							                                             viewIn3dRef.get().shareText);
							activity.startActivity(intent);
							}
						}
					},
					new Action1<Throwable>()
						{
						@Override
						public void call(Throwable throwable)
							{
							Throwable error = throwable;
							// A 403 becomes a user-facing message chosen by object type (route or
							// track) and a 404 a fixed message; any other error is shown as
							// received.
							if (throwable instanceof HttpException && ((HttpException) throwable).code() == 403)
								{
								error = new ExposedException(vRObject instanceof VRRoute ? R.string.flyover_you_dont_own_this_route_error_description : R.string.trackMedia_media_error_wronguser);
								}
							if (throwable instanceof HttpException && ((HttpException) throwable).code() == 404)
								{
								error = new ExposedException("Error: the server doesn't know this route/track");
								}
							UnknownErrorDetailsDialog.show(activity, error);
							}
						});
		}
	
	/**
	 * Emits true at once on a fast connection; otherwise shows a dialog and emits true only if the
	 * user taps the positive button.
	 */
	private static Observable<Boolean> testFastNetwork(Activity activity)
		{
		if (MiscUtils.isFastNetworkConnected(false))
			return Observable.just(true);
		
		final BehaviorSubject<Boolean> s = BehaviorSubject.create();
		
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity);
		dialogBuilder.title(R.string.flyover_networkspeed_alert_title);
		dialogBuilder.content(R.string.flyover_networkspeed_alert_message);
		dialogBuilder.negativeText(R.string.dialog_button_cancel);
		dialogBuilder.positiveText(R.string.flyover_networkspeed_try_anyway);
		dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback()
			{
			@Override
			public void onClick(final MaterialDialog dialog, final DialogAction which)
				{
				s.onNext(true);
				s.onCompleted();
				}
			});
		dialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback()
			{
			@Override
			public void onClick(final MaterialDialog dialog, final DialogAction which)
				{
				// Cancel completes the subject without a value, which firstOrDefault turns into
				// false.
				s.onCompleted();
				}
			});
		dialogBuilder.cancelable(true);
		dialogBuilder.canceledOnTouchOutside(true);
		dialogBuilder.dismissListener(new DialogInterface.OnDismissListener()
			{
			@Override
			public void onDismiss(final DialogInterface dialog)
				{
				// Leaving by back press or an outside touch also completes with no value, so these
				// exits yield false as well.
				s.onCompleted();
				}
			});
		
		MaterialDialog dialog = dialogBuilder.build();
		dialog.show();
		
		// firstOrDefault emits a single value and completes, so the next flatMap receives one
		// Boolean for each dialog.
		return s.firstOrDefault(false);
		}
	
	}
