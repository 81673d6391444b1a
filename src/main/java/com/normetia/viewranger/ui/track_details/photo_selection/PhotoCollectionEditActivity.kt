/*
 * Shows a track's photos as a tappable thumbnail grid and lets the user pick photos in an edit
 * mode and then remove them. The photo list comes in from a network call subscribed to on the main
 * thread, and an adapter is built around it. Each thumbnail tap goes from the view holder to the
 * adapter, which records the selection, and then to the activity, which keeps its own deletion
 * list and updates the remove button. The options menu and changeMode switch between browsing and
 * selecting, and both selection records are cleared when selecting ends. Tapping the remove option
 * deletes the chosen entries from TrackPhotosUploadDatabase, sets RESULT_OK and closes the screen.
 */
package com.normetia.viewranger.ui.track_details.photo_selection

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.normetia.viewranger.android.R
import com.normetia.viewranger.network.api.CacheService
import com.normetia.viewranger.network.api.TracksMediaService
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel.UserMedia
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploadDatabase
import com.normetia.viewranger.ui.BaseActivity
import com.normetia.viewranger.ui.utils.ScreenUtils
import com.normetia.viewranger.ui.views.UrlImageView

import java.util.ArrayList

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class PhotoCollectionEditActivity : BaseActivity() {
    /**
     * Stays -1 when the launching intent carries no TRACK_ID extra, and it is then passed as-is to
     * the service, the database and the gallery intent.
     */
    var mTrackPoiId: Int = -1
    /**
     * Read by the adapter callback to decide between toggling a selection and opening the gallery,
     * so it must only change through changeMode, which also updates the menu, adapter and toolbar.
     */
    var mEditMode: Boolean = false
    /**
     * Holds the photo objects picked in edit mode, with no duplicates because onSelected checks
     * contains before adding; it is emptied when a new list loads and whenever edit mode ends.
     */
    var mDeletionList: ArrayList<UserMedia.UserPhotoApiModel> = ArrayList<UserMedia.UserPhotoApiModel>()

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mDivider: View
    lateinit var mRemovePhoto: TextView
    private lateinit var mAdapter: PhotosAdapter
    private lateinit var mLayoutManager: GridLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photocollection_edit)
        mToolbar = this.findViewById<View>(R.id.toolbar) as Toolbar
        mToolbar.setTitle(this.getString(R.string.track_photos_title))
        setSupportActionBar(mToolbar)
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        }

        if (getIntent().hasExtra(TRACK_ID)) {
            mTrackPoiId = getIntent().getIntExtra(TRACK_ID, -1)
        }

        mRecyclerView = findViewById<View>(R.id.collection) as RecyclerView
        mRemovePhoto = findViewById<View>(R.id.remove_option) as TextView
        mProgressBar = this.findViewById<View>(R.id.progressWheel) as ProgressBar
        mDivider = this.findViewById<View>(R.id.divider)
        // The grid stays hidden behind the progress wheel until a non-empty photo list arrives.
        mProgressBar.setVisibility(View.VISIBLE)
        mRecyclerView.setVisibility(View.GONE)

        // Tapping with nothing selected does nothing; otherwise every selected photo is removed
        // and the screen closes, so the caller sees RESULT_OK only after at least one removal.
        mRemovePhoto.setOnClickListener(View.OnClickListener {
            if (mDeletionList.isEmpty()) {
                return@OnClickListener
            }
            for (photo in mDeletionList) {
                // The photo string loses every "file:/" occurrence (case-sensitive) before it is
                // used as the key, e.g. "file:/sdcard/a.jpg" becomes "/sdcard/a.jpg", and it is
                // paired with the track id as a string.
                TrackPhotosUploadDatabase.getInstance().removeFromDatabase(photo.photo.replace("file:/", "", false), mTrackPoiId.toString())
            }
            this.setResult(RESULT_OK)
            finish()
        })

        loadPhotoCollection()
    }

    private fun loadPhotoCollection() {
        // Avoids starting the request for an activity that is already closing.
        if (isFinishing()) {
            return
        }

        // The result is delivered on the main thread, which the view and adapter changes in the
        // callback need.
        TracksMediaService.getService().getTrackMediaAndMergeWithNotYetUploadedPhotos(null, mTrackPoiId, false, CacheService.CacheMode.NETWORK_ONLY)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Action1 { trackMedia: TrackMediaApiModel ->
                if (!trackMedia.UserMedia.UserPhotos.isNullOrEmpty()) {
                    // When the photo list is null or empty this block is skipped, so the progress
                    // wheel stays visible and the grid stays hidden.
                    val list: ArrayList<UserMedia.UserPhotoApiModel> = trackMedia.UserMedia.UserPhotos
                    mDeletionList.clear()
                    // The callback indexes this same list, so a position reported by the grid maps
                    // straight to the photo to delete or to the gallery start index.
                    mAdapter = PhotosAdapter(this, list, object : PhotosAdapter.onSelectedListener {
                        override fun onSelected(position: Int, b: Boolean) {
                            if (mEditMode) {
                                if (b) {
                                    // Both branches add only a photo not already present; the
                                    // empty-list case just skips the contains check.
                                    if (mDeletionList.isEmpty()) {
                                        mDeletionList.add(list.get(position))
                                    } else {
                                        if (mDeletionList.contains(list.get(position))) {
                                            return
                                        }
                                        mDeletionList.add(list.get(position))
                                    }
                                } else {
                                    // Deselecting an unknown or already removed photo leaves the
                                    // list unchanged.
                                    if (mDeletionList.isEmpty()) {
                                        return
                                    }
                                    if (mDeletionList.contains(list.get(position))) {
                                        mDeletionList.remove(list.get(position))
                                    }
                                }
                                if (mDeletionList.size > 0) {
                                    // The "%ld" placeholder in the string is replaced, ignoring
                                    // case, by the current count, e.g. three selected photos put
                                    // "3" in its place.
                                    mRemovePhoto.setText(this@PhotoCollectionEditActivity.getString(R.string.track_remove_n_photos).replace("%ld", mDeletionList.size.toString(), true))
                                    mRemovePhoto.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.listitemSecondaryText))
                                } else {
                                    mRemovePhoto.setText(this@PhotoCollectionEditActivity.getString(R.string.track_remove_photos))
                                    mRemovePhoto.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textSecondary))
                                }
                            } else {
                                // Outside edit mode a tap opens the full gallery for this track,
                                // starting at the tapped photo's position.
                                startActivity(PhotoGalleryActivity.createIntent(this@PhotoCollectionEditActivity, mTrackPoiId, position, null, false))
                            }
                        }
                    })
            // The column count is derived from the thumbnail dimension, so narrower screens get
            // fewer columns.
            val spanCount: Int = ScreenUtils.getSpanCount(this, getResources().getDimension(R.dimen.track_photo_thumbnail_size).toInt(), 0)
            mLayoutManager = GridLayoutManager(this, spanCount)
            mRecyclerView.setLayoutManager(mLayoutManager)
            mRecyclerView.setAdapter(mAdapter)

                    // Starts every freshly loaded grid in browse mode, which hides the remove
                    // option and divider and resets the title.
                    changeMode(false)
            mProgressBar.setVisibility(View.GONE)
            mRecyclerView.setVisibility(View.VISIBLE)
                }
            }, Action1 { e: Throwable ->
                e.printStackTrace()
                // On failure only the wheel is hidden; the grid stays hidden, so the screen shows
                // neither.
                mProgressBar.setVisibility(View.GONE)
            })
        }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change can arrive before the photo request finishes, when neither the
        // adapter nor the layout manager exists yet.
        if (!::mAdapter.isInitialized || !::mLayoutManager.isInitialized) {
            return
        }
        mAdapter.notifyDataSetChanged()
        // Same span calculation as at load time, redone for the new screen width so thumbnails
        // keep their size after rotation.
        val spanCount: Int = ScreenUtils.getSpanCount(this, getResources().getDimension(R.dimen.track_photo_thumbnail_size).toInt(), 0)
        mLayoutManager.setSpanCount(spanCount)
        mLayoutManager.requestLayout()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu == null) {
            return false
        }
        // Ids 332 and 333 are the ones matched in onOptionsItemSelected; only one of the two items
        // is visible at a time, according to mEditMode.
        val editItem: MenuItem = menu.add(Menu.NONE, 332, Menu.NONE, R.string.trackDetails_optionsMenu_edit)
        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val cancelItem: MenuItem = menu.add(Menu.NONE, 333, Menu.NONE, R.string.dialog_button_cancel)
        cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        if (mEditMode) {
            editItem.setVisible(false)
            cancelItem.setVisible(true)
        } else {
            editItem.setVisible(true)
            cancelItem.setVisible(false)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        when (id) {
            // Each menu choice goes through changeMode, which calls invalidateOptionsMenu so this
            // menu is rebuilt with the other item visible.
            332 -> changeMode(true)
            333 -> changeMode(false)
            android.R.id.home -> {
// Respond to the action bar's Up/Home button
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps the mode flag, the menu, the adapter and the toolbar in step; the adapter update is
     * skipped while no photos have loaded yet.
     */
    private fun changeMode(edit: Boolean) {
        mEditMode = edit
        invalidateOptionsMenu()
        if (::mAdapter.isInitialized) {
            // The rebind requested here runs on a later layout pass, after setEditMode below, so
            // rebinding uses the new mode.
            mAdapter.notifyDataSetChanged()
            mAdapter.setEditMode(mEditMode)
        }

        if (mEditMode) {
            mToolbar.setTitle(this.getString(R.string.track_select_photos_title))
            mRemovePhoto.setVisibility(View.VISIBLE)
            mDivider.setVisibility(View.VISIBLE)
        } else {
            mToolbar.setTitle(this.getString(R.string.track_photos_title))
            // Leaving edit mode drops every pending selection, so re-entering it starts empty and
            // the button text matches the zero-count case.
            if (!mDeletionList.isEmpty()) {
                mDeletionList.clear()
            }
            mRemovePhoto.setText(this@PhotoCollectionEditActivity.getString(R.string.track_remove_photos))
            mRemovePhoto.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textSecondary))
            mRemovePhoto.setVisibility(View.GONE)
            mDivider.setVisibility(View.GONE)
        }
    }

    /**
     * Renders the photo list and keeps its own set of selected positions so that recycled views
     * show the right marker on rebind.
     */
    class PhotosAdapter(private var mContext: Context, private var mPhotos: ArrayList<UserMedia.UserPhotoApiModel>, mOnSelectedListener: onSelectedListener) : RecyclerView.Adapter<ImageListViewHolder>() {
        private var mOnSelectedListener: onSelectedListener

        interface onSelectedListener {
            fun onSelected(position: Int, selected: Boolean)
        }

        private var editMode = false

        private val mSelectedPositions = HashSet<Int>()

        /**
         * Every holder gets this wrapper instead of the activity's listener, so positions are
         * recorded here before the activity sees the tap; outside edit mode nothing is recorded.
         */
        private val mTrackingListener = object : onSelectedListener {
            override fun onSelected(position: Int, selected: Boolean) {
                if (editMode) {
                    if (selected) mSelectedPositions.add(position) else mSelectedPositions.remove(position)
                }
                mOnSelectedListener.onSelected(position, selected)
            }
        }

        init {
            this.mOnSelectedListener = mOnSelectedListener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageListViewHolder {
            val listItem: View = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_image, parent, false)
            return ImageListViewHolder(mContext, listItem, mTrackingListener)
        }

        override fun getItemCount(): Int {
            return mPhotos.size
        }

        fun setEditMode(editMode: Boolean) {
            // Turning edit mode off forgets every marked position, matching the activity clearing
            // its deletion list in changeMode.
            this.editMode = editMode
            if (!editMode) {
                mSelectedPositions.clear()
            }
        }

        override fun onBindViewHolder(holder: ImageListViewHolder, position: Int) {
            val p: UserMedia.UserPhotoApiModel = mPhotos.get(position)
            holder.bindView(p, position, editMode)
            // Runs after bindView, so in edit mode the adapter's recorded selection decides the
            // marker, overriding whatever the recycled view last showed.
            holder.itemView.findViewById<View>(R.id.selected).setVisibility(if (editMode && mSelectedPositions.contains(position)) View.VISIBLE else View.INVISIBLE)
        }
    }

    /**
     * Binds one thumbnail and turns taps into selection toggles or plain clicks for the listener
     * it was given.
     */
    class ImageListViewHolder(private var mContext: Context, private var mItemView: View, private var mOnSelectedListener: PhotoCollectionEditActivity.PhotosAdapter.onSelectedListener) : RecyclerView.ViewHolder(mItemView) {
        private val mImage: UrlImageView = mItemView.findViewById<View>(R.id.image) as UrlImageView
        private val mSelected: ImageView = mItemView.findViewById<View>(R.id.selected) as ImageView
        fun bindView(userPhotoApiModel: UserMedia.UserPhotoApiModel, position: Int, editMode: Boolean) {
            var photoUrl: String? = userPhotoApiModel.photo
            if (photoUrl != null) {
                if (photoUrl.startsWith("file://")) {
                    // This is a local file, resize it.
                    val imageWidth: Int = mImage.getResources().getDimension(R.dimen.track_photo_thumbnail_size).toInt()
                    // With a thumbnail dimension of 120 pixels the local URL gains
                    // "?width=120&height=120".
                    photoUrl += "?width=" + imageWidth + "&height=" + imageWidth
                }

                mImage.setImageUrl(photoUrl)
            } else {
                // A photo with no URL shows a fixed drawable instead of loading anything.
                mImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.activity_round))
            }

            // Outside edit mode the marker is always hidden; in edit mode the adapter sets it from
            // its selection after binding.
            if (!editMode) {
                mSelected.setVisibility(View.INVISIBLE)
            }

            // The listener is replaced on every bind and captures that bind's position and
            // editMode, so a view must be rebound after a mode change for taps to follow the new
            // mode.
            mImage.setOnClickListener(View.OnClickListener {
                if (editMode) {
                    // Each tap toggles the marker's visibility and reports the new state.
                    if (mSelected.getVisibility() == View.INVISIBLE) {
                        mSelected.setVisibility(View.VISIBLE)
                        mOnSelectedListener.onSelected(position, true)
                    } else if (mSelected.getVisibility() == View.VISIBLE) {
                        mSelected.setVisibility(View.INVISIBLE)
                        mOnSelectedListener.onSelected(position, false)
                    }
                } else {
                    // Outside edit mode a tap is reported as unselected, which the activity treats
                    // as a request to open the gallery.
                    mOnSelectedListener.onSelected(position, false)
                }
            })
        }
    }

    companion  object  {
        /**
         * The same key is used both to store the track id here and to read it back in onCreate.
         */
        private val TRACK_ID: String = "trackPoiId"

        /**
         * Builds the intent that opens this screen for one track; the id is stored under TRACK_ID
         * and read back with -1 as the fallback.
         */
        fun createIntent(context: Context, integer: Int?): Intent {
            val intent: Intent = Intent(context, PhotoCollectionEditActivity::class.java)
            intent.putExtra(TRACK_ID, integer)
            return intent
        }

    }
}
