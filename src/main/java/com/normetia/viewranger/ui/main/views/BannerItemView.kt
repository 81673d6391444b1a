/*
 * Shows a promotional banner, filled either from a feed card model or from the current user's
 * premium banner. Both fill paths set the title, button, background, logo and gradient, then wire
 * taps on the whole banner and on its button. A flag on the banner model picks the tap target: a
 * landing dialog built from a deeplink, or a paywall screen fetched through IntentHelper. The user
 * path can first load the user from UserService (cache, then network) and applies the banner on
 * the main thread. Show and press events go to Analytics.
 */
package com.normetia.viewranger.ui.main.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.normetia.viewranger.analytics.Analytics
import com.normetia.viewranger.android.R
import com.normetia.viewranger.network.api.CacheService
import com.normetia.viewranger.network.api.UserService
import com.normetia.viewranger.network.api.models.User
import com.normetia.viewranger.network.api.models.feed.FeedItemModel
import com.normetia.viewranger.ui.BaseActivity
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper
import com.normetia.viewranger.ui.outdooractive.OALandingDialogFragment
import com.normetia.viewranger.ui.utils.IntentHelper
import com.normetia.viewranger.ui.utils.ScreenUtils
import com.normetia.viewranger.ui.views.UrlImageView
import com.google.android.gms.analytics.ecommerce.Promotion

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * The layout is inflated straight into this view, so the child lookups in init run once and every
 * setter reuses the same child views.
 */
class BannerItemView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

	private val parent:ViewGroup
	private val icon: UrlImageView
	private val background: UrlImageView
	private val title: TextView
	private val button: Button
	private val gradient: View

	/**
	 * Replaced on every call to either setter, so the listener from the latest call is the one
	 * kept.
	 */
	private var dismissListener: OnDismissListener? = null

	interface OnDismissListener {
		fun hideBanner(isTapped: Boolean)
	}

	init {
		val view = LayoutInflater.from(context).inflate(R.layout.listitem_maps_banner, this, true)
		// Inflating with attachToRoot returns this view itself, so these params make the banner
		// fill the parent's width and wrap its content's height.
		view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

		parent = view.findViewById(R.id.parent)
		// The banner starts hidden; setUserBannerModel makes it visible once a banner has been
		// applied.
		parent.visibility = View.GONE

		icon = view.findViewById(R.id.icon)
		background = view.findViewById(R.id.background)
		title = view.findViewById(R.id.title)
		button = view.findViewById(R.id.button)
		gradient = view.findViewById(R.id.gradient_overlay)
	}

	fun setFeedBannerModel(bannerModel: FeedItemModel, sourceAction: Analytics.SourceAction, dismissListener: OnDismissListener?) {
		this.dismissListener = dismissListener
		// A missing premiumBanner gives false here, which sends taps down the paywall path.
		val oaBanner = bannerModel.cardBody.premiumBanner?.isBannerRelatedToOA ?: false
		if (oaBanner) {
			Analytics.logEvent(Analytics.Category.PremiumBanner,
					Analytics.Action.Show, "Showed Banner", bannerModel.cardBody.premiumBanner.bannerType)
		}
		// For OA banners the cardAction value itself is passed on as the deeplink.
		if (bannerModel.cardAction != null) {
			parent.setOnClickListener {
				if (oaBanner) {
					handleOABannerAction(bannerModel.cardAction, bannerModel.cardBody.premiumBanner.bannerType);
				} else {
					handleVRPremiumBannerAction(bannerModel.cardBody.premiumBanner.detectedCountry, sourceAction)
				}
			}
		}

		if (bannerModel.cardBody != null) {
			title.text = bannerModel.cardBody.cardTitle
			if (bannerModel.cardBody.premiumBanner.bannerColourScheme?.textColor != null) {
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse,
				// such as a colour name it does not know.
				title.setTextColor(Color.parseColor(bannerModel.cardBody.premiumBanner.bannerColourScheme.textColor))
			}

			if (bannerModel.cardBody.buttonText != null) {
				button.text = bannerModel.cardBody.buttonText
				button.visibility = View.VISIBLE
				if (bannerModel.cardBody.premiumBanner.bannerColourScheme != null) {
					if (bannerModel.cardBody.premiumBanner.bannerColourScheme.buttonTextColor != null) {
						button.setTextColor(Color.parseColor(bannerModel.cardBody.premiumBanner.bannerColourScheme.buttonTextColor))
					}
					if (bannerModel.cardBody.premiumBanner.bannerColourScheme.buttonBackgroundColor != null) {
						button.setBackgroundColor(Color.parseColor(bannerModel.cardBody.premiumBanner.bannerColourScheme.buttonBackgroundColor))
					}
				}
			} else {
				// INVISIBLE rather than GONE keeps the button's space in the layout, so views
				// constrained to it stay where they are.
				button.visibility = View.INVISIBLE
			}

			// Both buttonAction and its urlAction must be present; the button then uses its own
			// URL, not cardAction.
			if (bannerModel.cardBody.buttonAction != null && bannerModel.cardBody.buttonAction.urlAction != null) {
				button.setOnClickListener {
					if (oaBanner) {
						handleOABannerAction(bannerModel.cardBody.buttonAction.urlAction.url, bannerModel.cardBody.premiumBanner.bannerType)
					} else {
						handleVRPremiumBannerAction(bannerModel.cardBody.premiumBanner.detectedCountry, sourceAction)
					}
				}
			}

			if (bannerModel.cardBody.premiumBanner.bannerBackground != null) {
				background.setImageUrl(bannerModel.cardBody.premiumBanner.bannerBackground)
			}

			// The gradient overlay is shown only for non-OA banners.
			if (oaBanner) {
				gradient.visibility = View.GONE
			} else {
				gradient.visibility = View.VISIBLE
			}

			if (bannerModel.cardBody.logo != null) {
				// Clears any image from an earlier fill before the placeholder and the new logo
				// are set.
				icon.setImageUrl(null)
				// Show the placeholder colour first, then load the logo image if there is one
				if (bannerModel.cardBody.logo != null && bannerModel.cardBody.logo.placeHolder != null) {
					val placeHolder = bannerModel.cardBody.logo.placeHolder?.solidColor
					if (placeHolder != null) {
						// The placeholder drawable is 72 dp square, converted to pixels with
						// ScreenUtils.dp, and shows the solid colour until the logo URL loads.
						icon.setImageDrawable(
								bannerModel.cardBody.logo
										.getPlaceholderDrawable(context, ScreenUtils.dp(72f), ScreenUtils.dp(72f), placeHolder))
					}
				}
				if (bannerModel.cardBody.logo?.imageUrl != null) {
					icon.setImageUrl(bannerModel.cardBody.logo?.imageUrl, true)
				}
			}
		}
	}

	/**
	 * Does nothing when the deeplink is null. The suffix is joined with '&', so the deeplink needs
	 * to carry a query already. For example, "x?a=1" becomes "x?a=1&os=android&installed=1" when
	 * the OA app check passes. The context must be a BaseActivity, or the cast throws
	 * ClassCastException.
	 */
	private fun handleOABannerAction(deeplink: String?, bannerType:String) {
		if (deeplink == null)
			return

		Analytics.logEvent(Analytics.Category.PremiumBanner, Analytics.Action.Show, "OA Banner Press", bannerType)

		var deeplink = deeplink

		deeplink += "&os=android"
		if (OAIntentHelper.checkOAinstalled(context)) {
			deeplink += "&installed=1"
		}

		val fragment = OALandingDialogFragment.newInstance(deeplink)
		fragment.show((context as BaseActivity).supportFragmentManager, "oabanner")
	}
	/**
	 * The paywall intent arrives through an Observable. On success the activity is started; on
	 * error an error-details dialog is shown with the throwable.
	 */
	private fun handleVRPremiumBannerAction(detectedCountry:Int, sourceAction: Analytics.SourceAction) {
		IntentHelper.getPaywallIntent(context, detectedCountry, sourceAction, null)
				.subscribe({ intent ->
					context.startActivity(intent) },
						{ throwable -> UnknownErrorDetailsDialog.show(context, throwable) })
	}

	/**
	 * Loads the user and returns early when there is no premium banner, which leaves the banner
	 * hidden. Errors are swallowed by the empty handler. observeOn moves the view updates onto the
	 * main thread.
	 */
	fun setUserBannerModel(analyticsScreen: Analytics.Screen, sourceAction: Analytics.SourceAction, listener: OnDismissListener?) {
		UserService.getService().getMe(CacheService.CacheMode.ANY_CACHE_THEN_NETWORK)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(Action1 { user ->
					if (user?.premiumBanner == null) return@Action1
					val banner = user.premiumBanner
					// Calls the overload below, which applies the banner directly.
					setUserBannerModel(banner, analyticsScreen, sourceAction, listener)
				}, Action1 { throwable ->  })

	}

	/**
	 * Applies a user banner synchronously. It must run on the main thread because it changes
	 * views.
	 */
	fun setUserBannerModel(bannerModel: User.PremiumBanner, analyticsScreen: Analytics.Screen, sourceAction: Analytics.SourceAction, dismissListener: OnDismissListener?) {
		this@BannerItemView.dismissListener = dismissListener
		val oaBanner = bannerModel.isBannerRelatedToOA

		if (oaBanner) {
			Analytics.logEvent(Analytics.Category.PremiumBanner,
					Analytics.Action.Show, "OA Banner Show", bannerModel.bannerType)
		} else {
			// An anonymous Dimensions subclass whose assign() stores the screen name as the
			// general dimension sent with the event.
			val dimensions = object : Analytics.Dimensions() {
				override fun assign() {
					this.general = analyticsScreen.toString()
				}
			}

			// The banner type serves as both the promotion id and its name, and the screen name
			// serves as its position.
			val promotion = Promotion()
			promotion.setId(bannerModel.bannerType)
			promotion.setName(bannerModel.bannerType)
			promotion.setPosition(analyticsScreen.toString())
			Analytics.logEcommPromotionEvent(Analytics.Category.PremiumBanner,
					Analytics.Action.Show, "Showed Banner", null, dimensions, promotion)
		}
		parent.visibility = View.VISIBLE
		parent.setOnClickListener {
			if (oaBanner) {
				handleOABannerAction(bannerModel.bannerDeeplink, bannerModel.bannerType)
			} else {
				handleVRPremiumBannerAction(bannerModel.detectedCountry, sourceAction)
			}
		}

		// The background and logo are only set when present, so an image from an earlier fill
		// stays otherwise.
		bannerModel.bannerBackground?.let {
			background.setImageUrl(it)
		}

		if (oaBanner) {
			gradient.visibility = View.GONE
		} else {
			gradient.visibility = View.VISIBLE
		}

		bannerModel.bannerLogo?.let {
			icon.setImageUrl(it)
		}

		title.text = bannerModel.bannerTitle
		bannerModel.bannerColourScheme?.textColor?.let {
			title.setTextColor(Color.parseColor(it))
		}

		val bannerButton = bannerModel.bannerButton
		if (bannerButton != null) {
			button.text = bannerButton
			button.visibility = View.VISIBLE

			bannerModel.bannerColourScheme?.buttonTextColor?.let {
				button.setTextColor(Color.parseColor(it))
			}
			bannerModel.bannerColourScheme?.buttonBackgroundColor?.let {
				button.setBackgroundColor(Color.parseColor(it))
			}
		} else {
			// Unlike the feed path, this listener is set even when the button is INVISIBLE, and an
			// OA banner with a null deeplink ignores the tap.
			button.visibility = View.INVISIBLE
		}

		button.setOnClickListener {
			if (oaBanner) {
				handleOABannerAction(bannerModel.bannerDeeplink, bannerModel.bannerType)
			} else {
				handleVRPremiumBannerAction(bannerModel.detectedCountry, sourceAction)
			}
		}
	}
}
