/*
 * Shows the summary screen for a finished track recording and lets the user save or delete it.
 * onCreate wires the views and calls loadUIData. That method takes the recorded VRTrack from
 * VRRecordTrackControllerKeeper and starts several Rx chains whose results are written into the
 * view fields on the main thread: map preview, statistics, activity category, suggested name,
 * privacy and photos. Saving writes the name, resets the controller, uploads the track now or
 * schedules the upload, and opens the track details. mRouteId is filled in by the category chain
 * and later decides whether the delete dialog offers a review and whether a review screen opens.
 */
package com.normetia.viewranger.ui.track_details.track_completion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.normetia.util.VRDebug
import com.normetia.viewranger.CancelIndicator
import com.normetia.viewranger.analytics.Analytics
import com.normetia.viewranger.android.R
import com.normetia.viewranger.android.VRUserLog
import com.normetia.viewranger.map.InternalMapUtils
import com.normetia.viewranger.map.MapView
import com.normetia.viewranger.map.SimpleOverlayProvider
import com.normetia.viewranger.map_new.overlays.TrackOverlay
import com.normetia.viewranger.map_new.providers.LocalTileProvider
import com.normetia.viewranger.map_new.providers.OnlineTileProvider
import com.normetia.viewranger.map_new.utils.MapSelectUtils
import com.normetia.viewranger.map_new.utils.MapShowObjectsUtils
import com.normetia.viewranger.navigation.NavigatorController
import com.normetia.viewranger.network.UserIdentity
import com.normetia.viewranger.network.api.CacheService
import com.normetia.viewranger.network.api.ImageService
import com.normetia.viewranger.network.api.TrackCategoriesService
import com.normetia.viewranger.network.api.TracksMediaService
import com.normetia.viewranger.network.api.UserService
import com.normetia.viewranger.network.api.models.User
import com.normetia.viewranger.network.api.models.track.TrackCategoryUtils
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel
import com.normetia.viewranger.overlay.VRObjectEditor
import com.normetia.viewranger.overlay.VRRecordTrackController
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper
import com.normetia.viewranger.overlay.VRTrack
import com.normetia.viewranger.settings.UserSettings
import com.normetia.viewranger.ui.BaseActivity
import com.normetia.viewranger.ui.available_route.review.RouteReviewActivity
import com.normetia.viewranger.ui.dialog.DeleteBaseObjectDialog
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog
import com.normetia.viewranger.ui.track_details.photo_selection.ImageSelectionActivity
import com.normetia.viewranger.ui.track_details.photo_selection.PhotoCollectionEditActivity
import com.normetia.viewranger.ui.utils.IntentHelper
import com.normetia.viewranger.ui.utils.ScreenUtils
import com.normetia.viewranger.ui.utils.VRSchedulers
import com.normetia.viewranger.ui.views.UrlImageView
import com.normetia.viewranger.utils.MiscUtils
import com.normetia.viewranger.utils.SyncUtils
import com.normetia.viewranger.utilsandroid.DistanceFormatter
import com.google.android.gms.analytics.ecommerce.Promotion

import java.text.DateFormat
import java.util.Locale

import org.apmem.tools.layouts.FlowLayout

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class TrackCompletionActivity : BaseActivity() {

    private var mActivityView: View? = null
    private var mActivityName: TextView? = null
    private var mActivityIcon: UrlImageView? = null

    /**
     * Set only when the track's server pair says the second value is true and carries a first
     * value; stays null otherwise, which picks the plain delete dialog and makes
     * openReviewActivity just finish.
     */
    private var mRouteId: String? = null

    private var mPhotoCollectionView: LinearLayout? = null

    private var mTrackNameView: EditText? = null
    private var mMapView: MapView? = null
    private var mTrackDistance: TextView? = null
    private var mTrackDuration: TextView? = null
    private var mTrackAvgSpeed: TextView? = null
    private var mTrackAscent: TextView? = null
    private var mPrivacyPrivateView: View? = null
    private var mPrivacyPublicView: View? = null
    private var mAddPhotosView: LinearLayout? = null
    private var mPrivateSwitch: ImageView? = null
    private var mPublicSwitch: ImageView? = null
    private var mPhotosCollection: FlowLayout? = null
    private var mPhotosEditOption: ImageView? = null
    private var mSaveButton: Button? = null
    private var mTrackOverlay: TrackOverlay? = null
    private var mTrack: VRTrack? = null
    private var mPremiumIcon: ImageView? = null
    private var mBanner: LinearLayout? = null
    /**
     * Deeplink passed to the subscription dialog when photos are locked; stays null unless
     * updatePremiumFeatureRelatedUI found a banner.
     */
    private var mTrackPhotosPaywallDeeplink: String? = null
    /**
     * Starts true, so until the user data arrives the add-photos button opens the picker directly;
     * updatePremiumFeatureRelatedUI may set it to false.
     */
    private var mTrackPhotosAllowed = true
    private var mTrackPhotosAllowanceMessage: TextView? = null
    private var mScrollView: NestedScrollView? = null
    /**
     * Tracks the single checkbox in the route-delete dialog; read by its positive button to decide
     * whether the review screen follows the deletion.
     */
    private var showReviewWhileDeletion = false


    /**
     * Margin in milliseconds (30 × 60 × 1000 = 1,800,000, half an hour) added on both sides of the
     * track's time span when offering photos.
     */
    private val mTimeBuffer = 30 * 60 * 1000

    /**
     * All view lookups must come before loadUIData, because its asynchronous callbacks write into
     * these fields with non-null assertions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_completion)
        mToolbar = findViewById(R.id.toolbar)
        mToolbar.title = getString(R.string.Trip_Save_Title)
        setSupportActionBar(mToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        mTrackNameView = findViewById(R.id.track_name)
        mMapView = findViewById(R.id.map)
        mTrackDistance = findViewById(R.id.distance)
        mTrackDuration = findViewById(R.id.duration)
        mTrackAvgSpeed = findViewById(R.id.speed)
        mTrackAscent = findViewById(R.id.ascent)
        mActivityView = findViewById(R.id.activity_view)
        mActivityName = findViewById(R.id.activityType_value)
        mActivityIcon = findViewById(R.id.activityType_icon)
        mPrivacyPrivateView = findViewById(R.id.privacy_private_option_view)
        mPrivateSwitch = findViewById(R.id.privacy_private)
        mPrivacyPublicView = findViewById(R.id.privacy_public_option_view)
        mPublicSwitch = findViewById<ImageView>(R.id.privacy_public)
        mPhotoCollectionView = findViewById<LinearLayout>(R.id.photosList)
        mAddPhotosView = findViewById(R.id.add_photos_view)
        mPhotosCollection = findViewById<FlowLayout>(R.id.photos_collection)
        mPhotosEditOption = findViewById(R.id.edit_photo_collection)
        mSaveButton = findViewById<Button>(R.id.button_save)
        mPremiumIcon = findViewById<ImageView>(R.id.premium_icon)
        mBanner = findViewById<LinearLayout>(R.id.bannerView)
        mTrackPhotosAllowanceMessage = findViewById(R.id.trackPhotosAllowanceMessage)
        mScrollView = findViewById<NestedScrollView>(R.id.scrollView)
        loadUIData()


        // A blank name only shows a toast; otherwise the privacy value is resolved and handed to
        // the save flow.
        mSaveButton!!.setOnClickListener {
            if (mTrackNameView!!.text == null || mTrackNameView!!.getText().length == 0) {
                Toast.makeText(this, "Track name empty", Toast.LENGTH_LONG).show()
            } else {
                // Privacy picked on this screen, if any, takes priority over the track's stored
                // flag.
                val tp: Boolean? = mTrack?.getUnuploadedTrackPrivacy()
                // Falls back to the track's own privacy, or public when there is no track
                val privacy: Boolean = if (tp == null) mTrack?.isPublic() ?: true else tp
                onSaveButtonPress(privacy)

            }
        }

        // With no recorded track there is nothing to delete, so the button just closes the screen.
        findViewById<View>(R.id.button_delete).setOnClickListener {
            if (mTrack != null) deleteTrack(mTrack!!) else finish()
        }

        mTrackNameView!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
        // The cancel icon sits in the right compound drawable slot; onRightDrawableClicked turns a
        // tap on it into clearing the field.
        addRightCancelDrawable(mTrackNameView!!)
        mTrackNameView!!.onRightDrawableClicked { it.text.clear() }

        mActivityView!!.setOnClickListener { activityCategoryPicker() }

        // The two rows act as a radio pair; setTrackPublic records the choice on the track and
        // swaps which check mark is visible.
        mPrivacyPrivateView!!.setOnClickListener {
            setTrackPublic(false)
        }

        mPrivacyPublicView!!.setOnClickListener {
            setTrackPublic(true)
        }

        mAddPhotosView!!.setOnClickListener {
            Analytics.logEvent(
                Analytics.Category.MyAdventure,
                Analytics.Action.Press,
                "Save Track Add Photo Button"
            )
            // When photos are locked the subscription dialog is shown, and addPhotos is passed to
            // it as the action to run.
            if (mTrackPhotosAllowed) {
                addPhotos()
            } else {
                FeatureNeedsSubscriptionDialog.showOrRun(this,
                    FeatureNeedsSubscriptionDialog.FEATURE_TRACK_PHOTOS,
                    mTrackPhotosPaywallDeeplink,
                    { addPhotos() },
                    false,
                    false)
            }
        }

        mPhotosCollection!!.setOnClickListener { openPhotoCollectionEditScreen() }

        mPhotosEditOption!!.setOnClickListener { openPhotoCollectionEditScreen() }

        // Without disallowing interception the enclosing NestedScrollView would take vertical
        // drags, so the map could not be panned inside the scrolling page.
        mMapView!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Disallow the touch request for parent scroll on touch of child view
                mScrollView!!.requestDisallowInterceptTouchEvent(true)
                return mMapView!!.onTouchEvent(event)
            }
        })
    }


    /**
     * Opens the category picker and handles its result in the callback; returning true marks the
     * result as handled, false leaves it unhandled.
     */
    private fun activityCategoryPicker() {
        startActivityForResult(TrackCategorySelectionActivity.createIntent(this)) { requestCode, resultCode, data ->
            if (resultCode == 43211) {
                // Only the result code 43211 counts as a pick; -1 is stored when the intent
                // carries no activityCode extra.
                val activityCode = data.getIntExtra("activityCode", -1)
                mTrack?.routeCategory = activityCode
                // The pick is also saved in the user settings, and loadUIData runs again so the
                // label, icon and generated name reflect the new category.
                UserSettings.getInstance().trackRecordingCategoryId = activityCode
                loadUIData()
                return@startActivityForResult true
            }
            return@startActivityForResult false
        }
    }

    /**
     * Shows photos for the track's POI id; when the editor returns RESULT_OK the thumbnails are
     * rebuilt with showPhotos.
     */
    private fun openPhotoCollectionEditScreen() {
        val trackId = mTrack?.getPOIID()
        startActivityForResult(
            PhotoCollectionEditActivity.createIntent(
                this, trackId
            )
        ) { requestCode, resultCode, data ->
            if (resultCode == Activity.RESULT_OK) {
                showPhotos()
                return@startActivityForResult true
            }
            return@startActivityForResult false
        }
    }

    /**
     * Keeps the choice on the track as its not-yet-uploaded privacy, which the save button reads
     * back first, and shows the check mark on the matching row only.
     */
    private fun setTrackPublic(public: Boolean) {
        mTrack?.setUnuploadedTrackPrivacy(public)

        if (public) {
            mPublicSwitch!!.visibility = View.VISIBLE
            mPrivateSwitch!!.visibility = View.INVISIBLE
        } else {
            mPrivateSwitch!!.visibility = View.VISIBLE
            mPublicSwitch!!.visibility = View.INVISIBLE
        }

    }

    /**
     * Builds the clear icon from a vector resource and places it at the right end of the field.
     */
    private fun addRightCancelDrawable(editText: EditText) {
        val cancelDrawable = VectorDrawableCompat.create(
            this.resources,
            R.drawable.ic_cancel_white,
            null
        )
        // setCompoundDrawables draws using the drawable's own bounds, so they are set to the
        // intrinsic size here; without them the icon would have zero size.
        cancelDrawable?.setBounds(0, 0, cancelDrawable.intrinsicWidth, cancelDrawable.intrinsicHeight)
        // The hex literal does not fit in an Int, so Kotlin types it as Long; toInt keeps the same
        // 32 bits as an ARGB colour.
        cancelDrawable?.setTint(0xFF696D67.toInt())

        editText.setCompoundDrawables(null, null, cancelDrawable, null)
    }

    /**
     * Fills every section of the screen from the current recording; it is called from onCreate and
     * again after a category pick.
     */
    private fun loadUIData() {
        val controller: VRRecordTrackController =
            VRRecordTrackControllerKeeper.getInstance(this) ?: return
        val record = controller.recordTrack
        // mTrack is assigned before the checks below, so an empty or garbage recording still
        // leaves the delete button with a track to act on.
        mTrack = record
        // Empty or garbage recordings stop here, leaving map, statistics, category, privacy and
        // photos unfilled.
        if (record == null || record.isEmpty || record.isGarbage) return
        getMapPreview()

        val selectedCategoryId = mTrack?.routeCategory
        getActivityCategory(
            selectedCategoryId,
            mTrack?.firstPointHavingPosition?.latitude,
            mTrack?.firstPointHavingPosition?.longitude,
            mTrack?.name,
            mTrack?.stats?.firstTimeBlocking
        )

        // Starts the premium lookup; its callback decides whether adding photos needs a
        // subscription.
        isUserAllowedToAddPhotos()

        // Fills distance, duration, ascent and average speed one after the other
        val stats = mTrack!!.stats
        stats.getDistance(true, CancelIndicator()).observeOn(AndroidSchedulers.mainThread())
            .flatMap { distance ->
                val pair = DistanceFormatter.writeLengthToValueUnitPair(
                    this, distance, UserSettings.getInstance().lengthType, false
                )
                mTrackDistance!!.setText(pair.first!! + DistanceFormatter.UNIT_SPACE + pair.second)

                // Each statistic is requested only after the previous one has been written, so the
                // four labels fill in a fixed order on the main thread.
                mTrack!!.stats.getDuration(CancelIndicator()).observeOn(AndroidSchedulers.mainThread())
                    .flatMap { duration ->
                        mTrackDuration!!.setText(DistanceFormatter.writeTimeFromMillis(this, duration!!))

                        mTrack!!.stats.getHeightGain(CancelIndicator()).observeOn(AndroidSchedulers.mainThread())
                            .flatMap { heightGain ->
                                val pairHeight = DistanceFormatter.writeHeightToValueUnitPair(
                                    this, heightGain, UserSettings.getInstance().lengthType, false
                                )
                                mTrackAscent!!.setText(pairHeight.first!! + DistanceFormatter.UNIT_SPACE + pairHeight.second)

                                mTrack!!.stats.getAverageSpeed(CancelIndicator()).observeOn(AndroidSchedulers.mainThread())
                                    .flatMap {
                                        // The emitted value is ignored; the speed is read again
                                        // through the blocking getter and formatted with one
                                        // decimal place argument.
                                        val pairSpeed = DistanceFormatter.writeSpeedToValueUnitPair(
                                            this, mTrack!!.stats.getAverageSpeedBlocking(CancelIndicator()), UserSettings.getInstance().lengthType, 1
                                        )
                                        mTrackAvgSpeed!!.setText(pairSpeed.first!! + DistanceFormatter.UNIT_SPACE + pairSpeed.second)
                                        Observable.just(null)
                                    }
                            }
                    }
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { it.printStackTrace() })


        // The account's default track privacy is applied only for logged-in users; otherwise the
        // check marks stay as the layout defines them.
        if (UserIdentity.getInstance().isUserLoggedIn) {

            UserService.getService()
                .getMe(CacheService.CacheMode.ANY_CACHE_THEN_NETWORK)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ me ->
                    if (me.tracksPrivacy != null && me.tracksPrivacy != "PRIVATE") {
                        // Any privacy value other than null or "PRIVATE" selects public, and
                        // setTrackPublic also stores that choice on the track.
                        mPrivateSwitch!!.visibility = View.INVISIBLE
                        mPublicSwitch!!.visibility = View.VISIBLE

                        setTrackPublic(true)

                    } else {
                        mPrivateSwitch!!.visibility = View.VISIBLE
                        mPublicSwitch!!.visibility = View.INVISIBLE

                        setTrackPublic(false)
                    }
                }, { it.printStackTrace() })

        }

        showPhotos()

    }

    /**
     * Fetches the current user, from cache first and then network, and passes it to
     * updatePremiumFeatureRelatedUI; errors are only printed.
     */
    private fun isUserAllowedToAddPhotos() {
        UserService.getService()
            .getMe(CacheService.CacheMode.ANY_CACHE_THEN_NETWORK)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { updatePremiumFeatureRelatedUI(it) }
            ) { it.printStackTrace() }

    }

    /**
     * Configures the photo paywall from the user's subscription features, showing either an upsell
     * message or a premium icon with an optional banner.
     */
    private fun updatePremiumFeatureRelatedUI(user: User) {
        if (user.subscriptionFeatures.canUploadTrackWithPhotos()) {
            mPremiumIcon!!.visibility = View.GONE
            mTrackPhotosAllowanceMessage!!.visibility = View.GONE
            mBanner!!.visibility = View.GONE
            mTrackPhotosAllowed = true
            val msg = user.upgradeForMoreTracksWithPhotosMessage
            // Even allowed users may see a message about getting more tracks with photos, unless
            // subscription purchase is disabled for them.
            if (msg != null && !user.disableSubscriptionPurchase) {
                mTrackPhotosAllowanceMessage!!.text = msg
                mTrackPhotosAllowanceMessage!!.visibility = View.VISIBLE
            }
        } else {
            // Locking the feature makes the add-photos button go through
            // FeatureNeedsSubscriptionDialog instead of opening the picker directly.
            mTrackPhotosAllowed = false
            mPremiumIcon!!.visibility = View.VISIBLE
            val banner = user.upgradeForMoreTracksWithPhotosBanner
            if (banner != null && !user.disableSubscriptionPurchase) {
                // The banner's deeplink is kept so the subscription dialog opened from the
                // add-photos button can link to the same offer.
                mTrackPhotosPaywallDeeplink = banner.bannerDeeplink
                mBanner!!.visibility = View.VISIBLE
                updateBannerView(user.upgradeForMoreTracksWithPhotosBanner)
                mTrackPhotosAllowanceMessage!!.visibility = View.GONE
            }
        }
    }

    /**
     * Rebuilds the premium banner inside mBanner from the user's banner data and logs a promotion
     * impression for analytics.
     */
    private fun updateBannerView(bannerInfo: User.TracksWithPhotosBanner?) {
        if (isFinishing) {
            return
        }
        // Old banner views are removed first, so the early return below leaves the container empty
        // rather than showing a stale banner.
        mBanner!!.removeAllViews()
        val inflater = this.layoutInflater
        val shareBanner =
            inflater.inflate(R.layout.listitem_maps_banner, mBanner, false)
        val params =
            shareBanner.layoutParams as LinearLayout.LayoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        shareBanner.layoutParams = params
        val icon = shareBanner
            .findViewById<UrlImageView>(R.id.icon)
        val background = shareBanner
            .findViewById<UrlImageView>(R.id.background)
        val backgroundParams = background.layoutParams
        backgroundParams.width = shareBanner.width
        backgroundParams.height = shareBanner.height
        background.layoutParams = backgroundParams
        val title = shareBanner.findViewById<TextView>(R.id.title)
        val button =
            shareBanner.findViewById<Button>(R.id.button)
        // No banner on phones in landscape
        if ((bannerInfo == null)
            || (ScreenUtils.isPhone() &&
                    MiscUtils.isInLandScape(this))
        ) {
            // Nothing is added when there is no banner data, or on a phone held in landscape.
            return
        }
        // The same dimensions and promotion objects are used for both the show event and the press
        // event, so the two can be matched.
        val dimen = TrackCompletionBannerDimensions()

        val promotion = Promotion()
        promotion.setId(bannerInfo.bannerType)
        promotion.setName(bannerInfo.bannerType)
        promotion.setPosition("Save Track")

        Analytics.logEcommPromotionEvent(
            Analytics.Category.PremiumBanner,
            Analytics.Action.Show,
            "More Track Photos Upgrade",
            null,
            dimen,
            promotion
        )

        val backgroundUrl = bannerInfo.bannerBackground
        // Without a background URL the bundled general premium artwork is used; the logo is only
        // set when a URL is present.
        if (backgroundUrl != null) {
            background.setImageUrl(backgroundUrl)
        } else {
            background.setImageResource(
                R.drawable.ic_premium_banner_general
            )
        }

        val iconURL = bannerInfo.bannerLogo
        if (iconURL != null) {
            icon.setImageUrl(iconURL)
        }
        title.text = bannerInfo.bannerTitle
        button.text = bannerInfo.bannerButton
        // The deeplink is resolved asynchronously; the press is logged and the activity started
        // only if an intent comes back while the screen is still open, and errors are ignored.
        button.setOnClickListener {
            IntentHelper.getDeepLinkIntent(
                this,
                bannerInfo.bannerDeeplink,
                true,
                Analytics.SourceAction.TrackPhotos,
                false
            ).subscribe({ intent ->
                if (!isFinishing && intent != null) {
                    Analytics.logEcommPromotionPressEvent(
                        Analytics.Category.PremiumBanner,
                        Analytics.Action.Press,
                        "Pressed Button",
                        null,
                        dimen,
                        promotion
                    )
                    startActivity(intent)
                }
            }, { })
        }
        // Index 0 places the banner first in the container.
        mBanner!!.addView(shareBanner, 0)
    }

    /**
     * Rebuilds the photo strip from the track's uploaded media merged with photos not yet
     * uploaded, always asking the network.
     */
    private fun showPhotos() {
        if (isFinishing) {
            return
        }
        // A track without a POI id has no media to look up, so the section stays as it is.
        val trackId = mTrack?.getPOIID() ?: return

        TracksMediaService.getService()
            .getTrackMediaAndMergeWithNotYetUploadedPhotos(
                null,
                trackId,
                false, CacheService.CacheMode.NETWORK_ONLY
            ).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ collection ->
                val photoCollection = collection?.UserMedia?.UserPhotos
                // No photos, or a missing media structure, hides the whole photo section; a failed
                // request below does the same.
                if (photoCollection == null || photoCollection.isEmpty()) {
                    if (UserSettings.getInstance().isLogActive)
                        VRUserLog.msg("TRACKPHOTO", "trackCompletion.showPhotos() photoCollection null or empty")
                    mPhotoCollectionView!!.visibility = View.GONE
                } else {
                    val collectionSize = photoCollection.size

                    // count is the number of thumbnails that fit in one row, computed from the
                    // thumbnail dimension and a 36 dp value; with zero nothing is drawn.
                    val count = ScreenUtils.getSpanCount(
                        this,
                        this.resources.getDimension(R.dimen.track_photo_thumbnail_size).toInt(),
                        ScreenUtils.dp(36f)
                    )
                    if (count > 0) {
                        mPhotosCollection!!.removeAllViews()
                        mPhotoCollectionView!!.visibility = View.VISIBLE

                        // At most two rows; the last cell shows the number of remaining photos
                        var startIndex = 0
                        for (photo in photoCollection) {
                            // The grid shows at most two rows. With count 4 and 10 photos, 10 − 8
                            // = 2 > 0, so photos 0 to 6 are shown and the eighth cell reads "3+"
                            // (10 − 7); with 8 or fewer photos every one is shown.
                            if (collectionSize - 2 * count <= 0) {
                                showImageCollection(photo, 0)
                            } else if (startIndex < 2 * count - 1) {
                                showImageCollection(photo, 0)
                            } else {
                                // A null photo makes showImageCollection draw the counter cell,
                                // and the loop stops because the grid is full.
                                showImageCollection(null, collectionSize - startIndex)
                                break
                            }
                            startIndex++
                        }


                    }
                }
            }, {
                if (UserSettings.getInstance().isLogActive)
                    VRUserLog.msg("TRACKPHOTO", "trackCompletion.showPhotos() exception ${it.message}")
                mPhotoCollectionView?.visibility = View.GONE
            })

    }

    /**
     * Adds one cell to the flow layout: a thumbnail for a photo, or a "N+" counter when the photo
     * is null.
     */
    private fun showImageCollection(
        userPhoto: TrackMediaApiModel.UserMedia.UserPhotoApiModel?, extraCount: Int
    ) {
        if (userPhoto != null) {
            val vi = LayoutInflater.from(this)
            val v =
                vi.inflate(R.layout.listitem_image, mPhotosCollection, false) ?: return
            val imageView = v.findViewById<UrlImageView>(R.id.image)
            var url = userPhoto.photo
            if (url != null) {
                if (UserSettings.getInstance().isLogActive)
                    VRUserLog.msg("TRACKPHOTO", "trackCompletion.showImageCollection() url $url")
                // Local file URLs get the thumbnail size appended as width and height query
                // parameters, e.g. "?width=96&height=96" for a 96 px size; remote URLs are used
                // unchanged.
                if (url.startsWith("file://")) {
                    val sz: Int =
                        imageView.resources.getDimension(R.dimen.track_photo_thumbnail_size)
                            .toInt()
                    url = "$url?width=$sz&height=$sz"
                }
                imageView.setImageUrl(url)
            } else {
                if (UserSettings.getInstance().isLogActive)
                    VRUserLog.msg("TRACKPHOTO", "trackCompletion.showImageCollection() url null")
                imageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        this, R.drawable.activity_round
                    )
                )
            }
            imageView.setOnClickListener { openPhotoCollectionEditScreen() }
            mPhotosCollection!!.addView(v)
        } else {
            // The counter cell is not clickable; only photo thumbnails open the collection editor.
            if (UserSettings.getInstance().isLogActive)
                VRUserLog.msg("TRACKPHOTO", "trackCompletion.showImageCollection() photoModel null ")
            val vi = LayoutInflater.from(this)
            val v = vi.inflate(
                R.layout.listitem_more_images, mPhotosCollection, false
            ) ?: return
            val imageView =
                v.findViewById<TextView>(R.id.moreCount)
            imageView.text = "$extraCount+"
            mPhotosCollection!!.addView(v)
        }
    }


    /**
     * Draws the track on the embedded map using the tile provider MapSelectUtils picks for the
     * track's important points and its enlarged bounds.
     */
    private fun getMapPreview() {
        mTrackOverlay = TrackOverlay()
        mTrackOverlay!!.setTrack(mTrack)

        val bounds = mTrack?.reCalculateBounds()
        val points = mTrack?.importantCoordinates
        // Bounds are enlarged by the factors 1.1 and 1.3 so the track does not touch the map
        // edges.
        val scaledBounds = bounds?.multiply(1.1, 1.3)
        // local refers to the same bounds; the callback scales it again with the same factors for
        // the initial view.
        val local = bounds


        MapSelectUtils.getBestTileProvider(
            points,
            scaledBounds,
            ScreenUtils.getSmallestSize(), ScreenUtils.getSmallestSize(),
            false, true, true
        ).observeOn(AndroidSchedulers.mainThread()).subscribe({ provider ->
            MapShowObjectsUtils.showMapWithBounds(
                mMapView!!, provider, local?.multiply(1.1, 1.3), false
            )
            (mMapView!!.mapDrawer.overlayProvider as SimpleOverlayProvider).addOverlay(
                mTrackOverlay
            )

            // For local providers with at least six step entries whose sixth entry is false,
            // zooming out is capped at the zoom for step 5.
            if (provider is LocalTileProvider) {
                val steps = provider.steps
                if (steps != null && steps.size >= 6 && !steps[5]) {
                    mMapView!!.setMaxOuterZoom(provider.getZoomForStep(5))
                }
            }
            // Runs only after the provider and overlay are in place, since mapLoaded reads the
            // drawer's tile provider and the overlay bounds.
            mapLoaded()
        }, { it.printStackTrace() })
    }

    /**
     * Finishes map setup: shows the legend for online tiles, limits zoom-in to the level that fits
     * the track on the largest screen side, and enables the map.
     */
    private fun mapLoaded() {
        if (mMapView!!.mapDrawer == null) return
        if (mMapView!!.mapDrawer.tileProvider != null) {
            mMapView!!.setLegendEnabled(mMapView!!.mapDrawer.tileProvider is OnlineTileProvider)
            mMapView!!.invalidate()
        }
        val tileProvider = mMapView!!.mapDrawer.tileProvider
        val maxWidth = ScreenUtils.getLargestSize()
        val maxHeight = ScreenUtils.getLargestSize()
        // Scale defaults to 1 when there is no tile provider; online providers also multiply in
        // the deblur extension scale.
        var scale = tileProvider?.dipScale ?: 1f

        if (tileProvider is OnlineTileProvider) {
            scale = tileProvider.dipScale
            scale *= MapShowObjectsUtils.getDeblurExtentionScale()
        }
        // The zoom fitting the track overlay bounds into a square of the screen's largest
        // dimension becomes the maximum inner zoom.
        val zoom = InternalMapUtils.getZoomForBounds(
            mMapView!!.mapDrawer, mTrackOverlay?.bounds, maxWidth, maxHeight,
            scale
        )
        mMapView!!.setMaxInnerZoom(zoom)
        mMapView!!.setEnabled(true)
    }

    /**
     * Resolves the route link, fills the category label and icon, and suggests a track name, all
     * in one Rx chain whose final result is the name to show.
     */
    private fun getActivityCategory(category: Int?, lat: Double?, lon: Double?, name: String?, time: Long?) {
        val track = mTrack ?: return

        // Written inside the chain and read in its later geocoding step, so it must be set before
        // that step runs; it stays null when the track follows no route.
        var routeIdStr: String? = null
        track.routeServerNameAndPrivacy
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { serverNameAndPrivacyPair ->
                if (serverNameAndPrivacyPair != null) {
                    // Only the route id is kept for reviews, and only when the pair's second value
                    // is true.
                    mRouteId =
                        if (serverNameAndPrivacyPair.second as Boolean && serverNameAndPrivacyPair.first != null) serverNameAndPrivacyPair.first else null
                    routeIdStr = serverNameAndPrivacyPair.first
                    mTrackNameView!!.setText(name)
                } else if (track.routePoiId != 0) {
                    // Without a server pair, a nonzero routePoiId still marks the track as
                    // following a route, which turns off the generated name.
                    routeIdStr = track.routePoiId.toString()
                    mTrackNameView!!.setText(name)
                }


                // Categories come from cache first, then network, then cache again; the matching
                // child sets both label and icon.
                TrackCategoriesService.getService()
                    .getCategories(CacheService.CacheMode.CACHE_THEN_NETWORK_THEN_CACHE)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { categoryResponse ->
                        var categoryName: String? = null
                        if (categoryResponse?.trackCategories != null) {
                            val categoryList = categoryResponse.trackCategories
                            for (trackCategory in categoryList) {
                                for (child in trackCategory.children) {
                                    // The loop does not stop at a match, so if several children
                                    // carry the same id the last one wins.
                                    if (Integer.valueOf(child.id) == category) {
                                        categoryName = child.name
                                        mActivityName!!.text = child.name
                                        loadActivityIcon(child.icon)
                                    }
                                }
                            }
                        } else if (category != null && category > 0 && TrackCategoryUtils()
                                .getActivityName(this, category) != null
                        ) {
                            // Without a server category list, names and icons for positive ids
                            // come from TrackCategoryUtils.
                            categoryName = TrackCategoryUtils()
                                .getActivityName(this, category)
                            mActivityName!!.text = categoryName
                            if (TrackCategoryUtils().getResourceIdForCategory(category) > 0) {
                                loadActivityDrawable(
                                    TrackCategoryUtils()
                                        .getResourceIdForCategory(category)
                                )
                            }
                        } else {
                            // The default walking category is shown, and its name is returned for
                            // use in the generated track name.
                            categoryName = setDefaultActivity()
                        }
                        // The category name travels down the chain so the geocoding step can put
                        // it in the suggested name.
                        categoryName
                    }
                    // The geocoder looks the place up over the network, so not on the main thread
                    .observeOn(VRSchedulers.network())
                    .map { categoryName ->
                        // Only tracks that don't follow a route get a generated name
                        if (routeIdStr.isNullOrEmpty())
                            return@map geolocationLookup(lat, lon, name, categoryName, time)
                        else
                            return@map null
                    }
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // A null or empty result keeps the track's own name, e.g. when the track
                    // follows a route or the lookup gave nothing.
                    if (it.isNullOrEmpty()) {
                        mTrackNameView!!.setText(name)
                    } else {
                        mTrackNameView!!.setText(it)
                    }
                }, { e ->
                    try {
                        // On any error the name falls back to the track's name and the category to
                        // the local lookup or walking; a failure in this fallback is only printed.
                        VRDebug.logDebug(e.message)
                        mTrackNameView!!.setText(name)
                        if (category != null && category > 0 && TrackCategoryUtils().getActivityName(
                                this,
                                category
                            ) != null
                        ) {
                            mActivityName!!.text =
                                TrackCategoryUtils().getActivityName(this, category)
                            if (TrackCategoryUtils().getResourceIdForCategory(category) > 0) {
                                loadActivityDrawable(
                                    TrackCategoryUtils()
                                        .getResourceIdForCategory(category)
                                )
                            }
                        } else {
                            setDefaultActivity()
                        }
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            )
    }

    /**
     * Loads a remote category icon; the view stays hidden until a bitmap arrives, and a null
     * result or an error keeps it hidden.
     */
    private fun loadActivityIcon(icon: String?) {
        if (icon == null) return

        // Clearing and hiding first prevents the previous category's icon from showing while the
        // new one loads.
        mActivityIcon!!.setImageBitmap(null)
        mActivityIcon!!.visibility = View.GONE

        ImageService.getService().loadBitmap(icon)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap ->
                if (bitmap == null) {
                    mActivityIcon!!.visibility = View.GONE
                } else {
                    mActivityIcon!!.setImageBitmap(bitmap)
                    mActivityIcon!!.visibility = View.VISIBLE
                }
            }, {
                if (mActivityIcon != null) {
                    mActivityIcon!!.visibility = View.GONE
                }
            }
            )

    }

    /**
     * Shows a bundled category icon; ids of zero or less are ignored, leaving the current icon
     * unchanged.
     */
    private fun loadActivityDrawable(icon: Int) {
        if (icon <= 0) return

        mActivityIcon!!.setImageDrawable(null)
        mActivityIcon!!.visibility = View.VISIBLE
        mActivityIcon!!.setImageDrawable(ContextCompat.getDrawable(this, icon))
    }

    /**
     * Sets the walking label and icon and returns the label so callers can use it as the category
     * name.
     */
    private fun setDefaultActivity(): String {
        val defActivity = getString(R.string.route_category_walking)
        mActivityName!!.text = defActivity
        mActivityIcon!!.setImageDrawable(
            ContextCompat.getDrawable(
                this, R.drawable.ic_walk
            )
        )
        return defActivity
    }

    /**
     * Builds a suggested name from the place, category and start time; it runs on the network
     * scheduler because Geocoder may block on I/O.
     */
    private fun geolocationLookup(lat: Double?, lon: Double?, name: String?, mapBasedName: String?, time: Long?): String? {
        var nameFinal: String? = name
        if (lat == null
            || java.lang.Double.isNaN(lat)
            || lon == null
            || java.lang.Double.isNaN(lon)
        ) {
            // Missing or NaN coordinates return the given name unchanged, as do an empty address
            // list and any exception below.
            return nameFinal
        }

        val geocoder =
            Geocoder(this, Locale.getDefault())
        try {
            val addresses: List<Address>
            // Only the first match is requested; the non-null assertion means a null list throws
            // and the catch returns the original name.
            addresses = geocoder.getFromLocation(lat, lon, 1)!!
            if (addresses.size > 0) {
                val address = addresses[0]
                // The place name falls back from locality to sub-admin area, thoroughfare, admin
                // area and country, and is left out when all are null.
                var locality = address.locality
                if (locality == null) {
                    locality = address.subAdminArea
                }
                if (locality == null) {
                    locality = address.thoroughfare
                }
                if (locality == null) {
                    locality = address.adminArea
                }
                if (locality == null) {
                    locality = address.countryName
                }
                // For example, a locality "X", category "Walking" and a start time give "X Walking
                // <date> <separator> <short time>".
                val builder = StringBuilder()
                if (locality != null) {
                    builder.append(locality).append(" ")
                }
                if (mapBasedName != null) {
                    builder.append(mapBasedName).append(" ")
                }
                // A null time makes DateFormat.format throw, so the catch returns the unchanged
                // name.
                builder.append(DateFormat.getDateInstance().format(time)).append(" ")
                    .append(getString(R.string.date_time_separator))
                    .append(" ").append(
                        DateFormat.getTimeInstance(
                            DateFormat.SHORT,
                            Locale.getDefault()
                        ).format(
                            time
                        )
                    )
                nameFinal = builder.toString()
            }
        } catch (e: Exception) {
            return nameFinal
        }
        return nameFinal
    }


    /**
     * Saves the recording: names the track, resets the controller, and on success uploads it and
     * opens its details; the review step follows only when every reset result is true.
     */
    private fun onSaveButtonPress(privacy: Boolean) {

        val controller: VRRecordTrackController? =
            VRRecordTrackControllerKeeper.getInstance(this)
        val observable: Observable<Boolean>
        if (controller != null) {
            val track: VRTrack? = controller.recordTrack
            if (track != null) {
                // The name is trimmed before saving; the click handler has already rejected an
                // empty field.
                track.name = mTrackNameView!!.text.toString().trim()
                // Upload and details navigation happen only after a successful reset, so the track
                // is not sent while it is still recording.
                observable = controller.reset()
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { resetOkay ->
                        if (resetOkay != null && resetOkay) {
                            uploadTrackInBackground(track, privacy)
                            val intent = IntentHelper.getDetailsIntentForBaseObject(
                                this, track
                            )
                            if (intent != null) {
                                startActivity(intent)
                            }
                        }
                        return@map resetOkay
                    }
            } else {
                observable = Observable.just(false)
            }
            // Navigation is stopped whenever a controller exists, even when there is no track to
            // save.
            NavigatorController.getInstance().stop()
        } else {
            observable = Observable.just(false)
        }

        // all emits true only if every value is true; with no controller or no track it sees
        // false, so the screen stays open.
        observable
            .all { it }
            .subscribe({
                if (it != null && it)
                    openReviewActivity()
            }) { it.printStackTrace() }
    }

    /**
     * Opens the route review when the track belongs to a route, and closes this screen in both
     * cases.
     */
    private fun openReviewActivity() {
        if (mRouteId.isNullOrEmpty()) {
            finish()
        } else {
            startActivity(RouteReviewActivity.createIntent(this, mRouteId, -1))
            finish()
        }
    }

    /**
     * Uploads right away on a fast connection, or on any connection before Lollipop; otherwise it
     * schedules a background upload job.
     */
    private fun uploadTrackInBackground(track: VRTrack, tp: Boolean) {
        if (MiscUtils.isFastNetworkConnected()
            || (MiscUtils.isNetworkConnected() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        ) {
            SyncUtils.uploadTrack(this, track, false)
        } else {
            // The scheduled job receives 1 only when the unuploaded privacy is exactly TRUE; null
            // or false give 0.
            val privacy = if (java.lang.Boolean.TRUE == track.getUnuploadedTrackPrivacy()) 1 else 0
            SyncUtils.scheduleUploadTrackJob(this, track.getPOIID(), privacy)
        }
    }

    /**
     * Confirms and deletes the track, offering a route review only when a route id was found for
     * it.
     */
    protected fun deleteTrack(track: VRTrack) {
        // Without a route the shared delete dialog is used, and its callback stops navigation and
        // closes the screen once.
        if (mRouteId == null) {
            DeleteBaseObjectDialog.show(this, track) {
                NavigatorController.getInstance().stop()
                if (!this.isFinishing) {
                    finish()
                }
            }
        } else {
            // The route dialog has one checkbox item; its state is kept in showReviewWhileDeletion
            // until the positive button is pressed.
            val builder = MaterialDialog.Builder(this)
            builder.title(getString(R.string.track_delete_dialog_with_review_title))
                .content(getString(R.string.track_delete_dialog_with_review_description))
                .cancelable(true).positiveText(getString(R.string.track_save_delete_track))
            builder.negativeText(getString(R.string.dialog_button_cancel))
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        // Both branches delete the track, stop navigation, dismiss and finish;
                        // only the checked branch then opens the review screen.
                        if (showReviewWhileDeletion) {
                            if (track != null) {
                                VRObjectEditor.delete(track)
                                NavigatorController.getInstance().stop()
                            }
                            dialog.dismiss()
                            finish()
                            openReviewActivity()
                        } else {
                            if (track != null) {
                                VRObjectEditor.delete(track)
                                NavigatorController.getInstance().stop()
                            }
                            dialog.dismiss()
                            finish()
                        }
                    }
                }).items(getString(R.string.track_delete_dialog_with_review_option))
                .itemsCallbackMultiChoice(
                    null,
                    object : MaterialDialog.ListCallbackMultiChoice {
                        // alwaysCallMultiChoiceCallback makes this run on each toggle, so the flag
                        // always matches the checkbox state.
                        override fun onSelection(
                            dialog: MaterialDialog,
                            which: Array<Int>,
                            text: Array<CharSequence>
                        ): Boolean {
                            // Index 0 is the only item, so it being first in the selection means
                            // the review option is checked.
                            if (which.size > 0 && which[0] != null && which[0] == 0) {
                                showReviewWhileDeletion = true
                                return true
                            }
                            showReviewWhileDeletion = false
                            return false
                        }
                    })
                .alwaysCallMultiChoiceCallback().show()
        }
    }

    // Calls onClicked when the drawable at the right end of the field is tapped
    fun EditText.onRightDrawableClicked(onClicked: (view: EditText) -> Unit) {
        // Tapping the drawable area is consumed so the field does not take focus or move its
        // cursor; other touches return false and reach the EditText's own handling.
        this.setOnTouchListener { v, event ->
            var hasConsumed = false
            if (v is EditText) {
                // totalPaddingRight includes the right drawable, e.g. with width 600 and total
                // right padding 80 any x of 520 or more counts as the icon.
                if (event.x >= v.width - v.totalPaddingRight) {
                    // The action fires once on ACTION_UP, while the down and move events in the
                    // same area are still consumed.
                    if (event.action == MotionEvent.ACTION_UP) {
                        onClicked(this)
                    }
                    hasConsumed = true
                }
            }
            hasConsumed
        }
    }


    /**
     * The screen is finished explicitly before the default back handling runs.
     */
    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    /**
     * The toolbar's up arrow closes this screen instead of navigating to a parent.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the photo picker for the track, limited to photos taken during the recording plus the
     * margin on each side.
     */
    private fun addPhotos() {
        val trackId = mTrack?.getPOIID()
        // For example, a track from 10:00 to 12:00 gives a window from 09:30 to 12:30; both ends
        // are null when the track or its stats are missing.
        val firstTimeMillis = mTrack?.stats?.firstTimeBlocking?.minus(mTimeBuffer)
        val lastTimeMillis = mTrack?.stats?.lastTimeBlocking?.plus(mTimeBuffer)
        // A RESULT_OK return means photos were added, so the thumbnails are rebuilt.
        startActivityForResult(
            ImageSelectionActivity.createIntent(
                this,
                trackId,
                firstTimeMillis,
                lastTimeMillis,
                false
            )
        ) { requestCode: Int, resultCode: Int, data: Intent? ->
            if (resultCode == Activity.RESULT_OK) {
                showPhotos()
                return@startActivityForResult true
            }
            return@startActivityForResult false
        }
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    companion object {
        /**
         * The intent carries no extras; the screen reads the recording from
         * VRRecordTrackControllerKeeper itself.
         */
        fun createIntentForEndTrack(context: Context): Intent {
            val intent =
                Intent(context, TrackCompletionActivity::class.java)
            return intent
        }
    }
}
