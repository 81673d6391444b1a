/*
 * Shows a track's photos full screen in a swipeable pager, with a toolbar below the status bar and
 * a "current/total" counter plus a caption. onCreate reads the extras written by the two
 * createIntent factories, lays the window out edge to edge, then getPhotos picks a media request
 * from the extras present and hands the result, on the main thread, to loadImagesPager. That
 * method builds the adapter, chooses the start page and registers the activity as page listener,
 * so onPageSelected keeps counter and caption in step. adjustNavBar pads views around the
 * navigation bar on create and on each configuration change.
 */
package com.normetia.viewranger.ui.track_details.photo_selection

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.normetia.viewranger.android.R
import com.normetia.viewranger.network.api.CacheService
import com.normetia.viewranger.network.api.TracksMediaService
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel
import com.normetia.viewranger.ui.BaseActivity
import com.normetia.viewranger.ui.utils.ImageUtils
import com.normetia.viewranger.ui.utils.ScreenUtils
import com.normetia.viewranger.ui.views.UrlImageView
import com.normetia.viewranger.utils.MiscUtils

import java.util.ArrayList

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class PhotoGalleryActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    /**
     * Assigned only when media arrives, and the activity is registered as page listener only after
     * that, so onPageSelected never reads it unset.
     */
    private lateinit var mMediaImagesPagerAdapter : ImagesAdapter

    private var mTrackServerId : String? = null

    /**
     * Start page index; stays 0 unless a CURRENT_POS extra or a matching PHOTO_ID sets it.
     */
    private var position = 0

    /**
     * -1 means no local track id was passed.
     */
    private var mTrackPoiId : Int = -1

    /**
     * True switches the fetch from cache-then-network to network only and is also passed through
     * to the media service.
     */
    private var mMediaUpdate : Boolean = false

    private lateinit var mParentView: View

    /**
     * Defaults to true; only the server-id factory writes this extra.
     */
    private var mOtherUsersProfile = true

    private lateinit var mImagePosition: TextView

    private lateinit var mDescription: TextView

    /*instance variable that is used to work with the layout’s visibility*/
    private var mDecor: View? = null

    private lateinit var mMediaImagesPager: ViewPager

    internal fun setPosition(positionIndex: Int) {
        position = positionIndex
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Lets content draw behind the status and navigation bars, which is why the toolbar
            // gets a top margin and adjustNavBar adds padding.
            window.decorView.also { mDecor = it }.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = ContextCompat.getColor(this, android.support.wearable.R.color.black)
            }
        }
        setContentView(R.layout.activity_fullscreen_images);
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.track_photos_title)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        // Each hasExtra guard keeps the field default when the extra is absent.
        if (intent.hasExtra(TRACK_ID)) {
            mTrackPoiId = intent.getIntExtra(TRACK_ID, -1)
        }
        if (intent.hasExtra(TRACK_SERVER_ID)) {
            mTrackServerId = intent.getStringExtra(TRACK_SERVER_ID)
        }
        if (intent.hasExtra(MEDIA_UPDATE)) {
            mMediaUpdate = intent.getBooleanExtra(MEDIA_UPDATE, false)
        }
        if (intent.hasExtra(OTHER_USERS)) {
            mOtherUsersProfile = intent.getBooleanExtra(OTHER_USERS, true)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Falls back to 48dp when the platform has no status_bar_height dimension, since
            // getIdentifier returns 0 then; the margin cast requires the toolbar's parent to be a
            // FrameLayout.
            var statusHeight: Int = ScreenUtils.dp(48f)
            val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                statusHeight = getResources().getDimensionPixelSize(resourceId)
            }

            (toolbar.layoutParams as FrameLayout.LayoutParams).setMargins(0, statusHeight, 0, 0)
        }
        // content layout
        mParentView = findViewById(R.id.parent_view)
        mImagePosition = findViewById(R.id.position)
        mDescription = findViewById(R.id.description)
        mMediaImagesPager = findViewById(R.id.imagePager)
        // Views must be looked up before this and adjustNavBar, which both use them.
        getPhotos()
        // Adjust navbar position for landscape layout
        adjustNavBar(MiscUtils.isInLandScape(this))
    }

    private  fun getPhotos() {
        // With neither id there is nothing to request, and the pager stays empty.
        if (mTrackPoiId == -1 && mTrackServerId == null) {
            return
        }

        var cacheMode: CacheService.CacheMode = CacheService.CacheMode.CACHE_THEN_NETWORK
        if (mMediaUpdate) {
            cacheMode = CacheService.CacheMode.NETWORK_ONLY
        }

        // Default request merges the local track's photos with not-yet-uploaded ones; with a
        // server id, own tracks merge by server id with -1 as local id, while other users' tracks
        // use a plain getTrackMedia; e.g. otherUsers=false and serverId "x" takes the first
        // branch.
        var mediaCall: Observable<TrackMediaApiModel> = TracksMediaService.getService()
            .getTrackMediaAndMergeWithNotYetUploadedPhotos(null, mTrackPoiId, mMediaUpdate, cacheMode)
        if (!mOtherUsersProfile && mTrackServerId != null) {
            mediaCall = TracksMediaService.getService()
                .getTrackMediaAndMergeWithNotYetUploadedPhotos(mTrackServerId!!, -1, mMediaUpdate, cacheMode)
        } else if (mOtherUsersProfile && mTrackServerId != null) {
            mediaCall = TracksMediaService.getService().getTrackMedia(mTrackServerId!!, mMediaUpdate, cacheMode)
        }

        // Observed on the main thread because loadImagesPager touches views; a null model or
        // missing photo list is ignored, errors are only printed, and each emission carrying
        // photos rebuilds the pager.
        mediaCall.observeOn(AndroidSchedulers.mainThread()).subscribe({API -> API?.let {
            if (API.UserMedia != null && API.UserMedia.UserPhotos != null){
                loadImagesPager(API)
            }
        }

        }, { it.printStackTrace() })
    }

    private fun loadImagesPager(model: TrackMediaApiModel) {
        mMediaImagesPagerAdapter = ImagesAdapter(this)
        mMediaImagesPagerAdapter.images = model.UserMedia.UserPhotos
        mMediaImagesPager.adapter = mMediaImagesPagerAdapter
        mMediaImagesPager.addOnPageChangeListener(this)
        // CURRENT_POS takes precedence; otherwise position becomes the index of the photo whose id
        // matches, e.g. ids [a, b, c] with "b" gives position 1 and counter "2/3", and no match
        // leaves it unchanged.
        if (intent.hasExtra(CURRENT_POS)) {
            position = intent.extras?.getInt(CURRENT_POS) ?: 0
        } else if (intent.hasExtra(PHOTO_ID)) {
            val photoId = intent.extras?.getString(PHOTO_ID)
            model.UserMedia.UserPhotos.forEach {
                if (photoId == it.id) {
                    setPosition(model.UserMedia.UserPhotos.indexOf(it))
                }
            }
        }
        mMediaImagesPager.currentItem = position
        mImagePosition.text = "${position+1}/${mMediaImagesPagerAdapter.count}"
        // Reads the photo at position, so position must lie within the list.
        mDescription.text = mMediaImagesPagerAdapter.images[position].description
        // Keeps two pages on each side of the current one alive.
        mMediaImagesPager.offscreenPageLimit = 2
        mMediaImagesPagerAdapter.notifyDataSetChanged()
    }

    /**
     * Each page is a new UrlImageView that also serves as the page key, which isViewFromObject
     * compares by identity.
     */
    private class ImagesAdapter(private val mContext: Context) : PagerAdapter() {
        var images : ArrayList<TrackMediaApiModel.UserMedia.UserPhotoApiModel> = ArrayList()

        override fun getCount(): Int {
            return images.size
        }

        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view === o
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val view = UrlImageView(mContext)

            var url = images[position].photo

            if (url.startsWith("file://")) {
                url = "$url?width=${MiscUtils.getScreenCurrentWidth(mContext)}&height=${MiscUtils.getScreenCurrentHeight(mContext)}"
            } else if (url.startsWith("http")){
                ImageUtils.getImageUrlBuilder2(url).apply {
                    resize(ScreenUtils.getScreenWidthInPx(view.context), 0)
                    fitIn()
                    url = toUrl()
                }
            }
            view.setImageUrl(url)

            collection.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            // Undoes the addView from instantiateItem.
            container.removeView(view as View)
        }
    }

    /*Activity configuration changed event*/
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Recomputes padding for the new orientation before the superclass handles the change.
        adjustNavBar(MiscUtils.isInLandScape(this))
        super.onConfigurationChanged(newConfig)
    }

    /*Adjust paddings for the navigation bar depending on the orientation*/

    private fun adjustNavBar(landscape: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val resourceNav = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            // Height of the platform navigation bar, used as padding wherever that bar would
            // overlap the views.
            val rideBarHeight = resources.getDimension(resourceNav).toInt()

            // Portrait: counter and caption get the bar height as bottom padding and the counter
            // 8dp on the left; landscape: both get 8dp at the bottom and the parent view gets the
            // bar height on its left.
            val imagePositionPadding = if (landscape) 0 else ScreenUtils.dp(8f)

            mImagePosition.setPadding(
                imagePositionPadding,
                0,
                0,
                if (landscape) ScreenUtils.dp(8f) else rideBarHeight
            )
            mDescription.setPadding(
                0,
                0,
                0,
                if (landscape) ScreenUtils.dp(8f) else rideBarHeight
            )
            mParentView.setPadding(
                (if (landscape) rideBarHeight else 0),
                0,
                0,
                0
            )
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Keeps counter and caption on the shown page, e.g. position 2 of 5 shows "3/5".
        mImagePosition.text = "${position+1}/${mMediaImagesPagerAdapter.count}"
        mDescription.text = mMediaImagesPagerAdapter.images[position].description
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun dispatchTouchEvent(ev: MotionEvent) : Boolean {
        // Exceptions thrown while dispatching touch events are swallowed
        return try {
            // Any exception from dispatch is printed and the event counted as consumed.
            super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        private const val TRACK_ID = "trackPoiId"

        private const val TRACK_SERVER_ID = "trackServerId"

        private const val CURRENT_POS = "currentPosition"

        private const val PHOTO_ID = "photoId"

        private const val MEDIA_UPDATE = "mediaUpdate"

        private const val OTHER_USERS = "otherUsers"

        /**
         * A negative currentPosition leaves CURRENT_POS out so PHOTO_ID or 0 picks the page; a
         * null photoId is left out, and OTHER_USERS is never set here.
         */
        fun createIntent(context: Context, poiId: Int, currentPosition: Int, photoId: String?, mediaUpdate: Boolean): Intent {
            return Intent(context, PhotoGalleryActivity::class.java).apply {
                putExtra(TRACK_ID, poiId)
                if (currentPosition >= 0) {
                    putExtra(CURRENT_POS, currentPosition)
                }
                photoId?.also { putExtra(PHOTO_ID, it) }
                putExtra(MEDIA_UPDATE, mediaUpdate)
            }
        }

        /**
         * Always writes PHOTO_ID and no CURRENT_POS, so the start page comes from the photo id
         * match.
         */
        fun createIntent(context: Context, trackServerId: String, photoId: String, mediaUpdate: Boolean, otherUsers: Boolean): Intent {
            return Intent(context, PhotoGalleryActivity::class.java).apply {
                putExtra(TRACK_SERVER_ID, trackServerId)
                putExtra(PHOTO_ID, photoId)
                putExtra(MEDIA_UPDATE, mediaUpdate)
                putExtra(OTHER_USERS, otherUsers)
            }
        }
    }
}
