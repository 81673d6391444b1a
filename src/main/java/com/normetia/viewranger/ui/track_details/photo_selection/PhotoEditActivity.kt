/*
 * Lets the user replace, rotate or re-describe one uploaded track photo, then sends the edit to
 * the server. onCreate reads the photo model and the track time window from the intent, wires the
 * views and records each user change in a PhotoEditChangedUtils object. The save handler reads
 * those flags. With no change it just closes; with a new or rotated image it re-encodes the
 * picture into a temp folder under the app's external files directory and uploads it with the
 * description; with only a text change it sends the description alone. Every save, cancel and
 * up-navigation path empties the temp folder before finishing.
 */
package com.normetia.viewranger.ui.track_details.photo_selection

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.exifinterface.media.ExifInterface

import com.normetia.viewranger.android.R
import com.normetia.viewranger.android.VRApplication
import com.normetia.viewranger.network.api.CacheService
import com.normetia.viewranger.network.api.ImageService
import com.normetia.viewranger.network.api.PhotoService
import com.normetia.viewranger.network.api.UserService
import com.normetia.viewranger.network.api.models.User
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel.UserMedia.UserPhotoApiModel
import com.normetia.viewranger.ui.BaseActivity
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog
import com.normetia.viewranger.ui.utils.ImageUtils
import com.normetia.viewranger.ui.utils.ScreenUtils
import com.normetia.viewranger.ui.views.UrlImageView
import com.google.android.material.textfield.TextInputEditText

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1

class PhotoEditActivity : BaseActivity() {

    private var mPhotoModel: UserPhotoApiModel? = null
    private lateinit var mChangePhoto: TextView
    private lateinit var mPhotoPreview: UrlImageView
    private lateinit var mRotatePhoto: ImageView
    private lateinit var mDescription: TextInputEditText
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button
    private lateinit var mProgressIndicator: ProgressBar
    /**
     * mStartTime and mEndTime stay 0 when their extra is absent, and are passed unchanged to the
     * image picker as its time window.
     */
    private var mStartTime: Long = 0
    private var mEndTime: Long = 0
    /**
     * Each activity instance gets its own tracker, because getInstance builds a new object on
     * every call. It holds the change flags and the chosen image location that the save handler
     * reads.
     */
    private val changedIndicator = PhotoEditChangedUtils.getInstance()

    companion object {
        private const val PHOTO_MODEL = "photoModel"
        private const val TRACK_ID = "trackServerId"
        private const val START_TIME = "startTime"
        private const val END_TIME = "endTime"

        // A null start or end time is still stored under its key, so hasExtra reports it in
        // onCreate and getLongExtra falls back to 0 before the 30 minute margin is applied.
        fun createIntent(context: Context, photoModel: UserPhotoApiModel, trackId: String?
                         , startTime: Long?, endTime: Long?): Intent {
            val intent = Intent(context, PhotoEditActivity::class.java)
            intent.putExtra(PHOTO_MODEL, photoModel)
            intent.putExtra(START_TIME, startTime)
            intent.putExtra(END_TIME, endTime)
            intent.putExtra(TRACK_ID, trackId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_edit)
        mToolbar = findViewById(R.id.toolbar)
        mToolbar.title = getString(R.string.trackDetails_optionsMenu_edit)
        setSupportActionBar(mToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        if (intent.hasExtra(PHOTO_MODEL)) {
            mPhotoModel = intent.getSerializableExtra(PHOTO_MODEL) as UserPhotoApiModel?
        }
        // Photos are searched within 30 minutes before the start and after the end of the track
        if (intent.hasExtra(START_TIME)) {
            // For example, a start of 1,000,000,000 ms becomes 998,200,000 ms, since 1000 * 60 *
            // 30 is 1,800,000 ms.
            mStartTime = intent.getLongExtra(START_TIME, 0) - 1000 * 60 * 30
        }
        if (intent.hasExtra(END_TIME)) {
            mEndTime = intent.getLongExtra(END_TIME, 0) + 1000 * 60 * 30
        }
        // A local copy is needed because mPhotoModel is a mutable property and cannot be
        // smart-cast after the null check.
        val photo = mPhotoModel
        mChangePhoto = findViewById(R.id.choose_photo)
        mPhotoPreview = findViewById(R.id.photo_preview)
        mRotatePhoto = findViewById(R.id.rotate_photo)
        mDescription = findViewById(R.id.description)
        mSaveButton = findViewById(R.id.button_save)
        mCancelButton = findViewById(R.id.button_cancel)
        mProgressIndicator = findViewById(R.id.progressIndicator)
        if (photo != null) {
            // With no photo model, the preview stays empty until the user picks an image.
            if (mPhotoModel != null) loadPhotoPreview(photo.photo, null)
        }
        mChangePhoto.setOnClickListener {
            // The picker gets null, the widened time window and true. A result counts as handled
            // only when it is RESULT_OK and carries photoFileUrl; otherwise the lambda returns
            // false.
            startActivityForResult(ImageSelectionActivity.createIntent(this@PhotoEditActivity, null, mStartTime, mEndTime, true)) { _, resultCode, data ->
                if (resultCode == RESULT_OK && data.hasExtra("photoFileUrl")) {
                    changedIndicator.setPhotoChanged(true)
                    loadPhotoPreview("file:/" + data.getStringExtra("photoFileUrl"), data.getStringExtra("photoFileUrl"))
                    return@startActivityForResult true
                }
                return@startActivityForResult false
            }
        }
        // The text is set before the watcher is attached, so filling in the existing description
        // does not mark the comment as changed.
        mDescription.setText(photo?.description)
        mDescription.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // count is the number of characters inserted by this one edit, not the field's total
                // length, so only a single insertion over 1000 characters shows the toast.
                if (count > 1000) Toast.makeText(this@PhotoEditActivity, "Photo description is more than 1000 characters long", Toast.LENGTH_LONG).show()
            }

            override fun afterTextChanged(editable: Editable) {
                // Any edit marks the comment changed, even one that restores the original text.
                changedIndicator.setCommentChanged(true)
            }
        })
        mRotatePhoto.setOnClickListener { changeOrientation() }
        mSaveButton.setOnClickListener {
            // When nothing was recorded, the screen closes as cancelled and makes no network call.
            if (!changedIndicator.hasAnythingChanged()) {
                clearTempFolder()
                setResult(RESULT_CANCELED)
                finish()
                return@setOnClickListener
            }
            // The upload steps run inside the block handed to FeatureNeedsNetworkDialog.showOrRun.
            FeatureNeedsNetworkDialog.showOrRun(this@PhotoEditActivity)
            {
                showProgress(true)
                // Image changes win. The image path also sends the current description text, so a
                // combined photo and text edit takes a single request and descriptionChanged is
                // not called.
                if (changedIndicator.hasPhotoChanged() || changedIndicator.hasPhotoRotated())
                    saveTempImage(changedIndicator.getPhotoUrl(), changedIndicator.getPhotoFilePath())
                else if (changedIndicator.hasCommentChanged()) descriptionChanged()
            }
        }
        mCancelButton.setOnClickListener {
            clearTempFolder()
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * While a request runs, both buttons are hidden and every input is disabled, so the user
     * cannot start a second save or alter what is being sent.
     */
    private fun showProgress(show: Boolean) {

        if(show) {
            mSaveButton.visibility = View.GONE
            mCancelButton.visibility = View.GONE
            mProgressIndicator.visibility = View.VISIBLE
            mChangePhoto.isEnabled  = false
            mDescription.isEnabled = false
            mRotatePhoto.isEnabled = false
        } else {
            mSaveButton.visibility = View.VISIBLE
            mCancelButton.visibility = View.VISIBLE
            mProgressIndicator.visibility = View.GONE
            mChangePhoto.isEnabled  = true
            mDescription.isEnabled = true
            mRotatePhoto.isEnabled = true
        }
    }

    /**
     * Sends only the id and the text, with null for the file and date arguments of updatePhoto.
     * Success returns RESULT_OK; an error is printed and returns RESULT_CANCELED. Either way the
     * temp folder is emptied and the activity closes.
     */
    private fun descriptionChanged() {
        PhotoService.getService().updatePhoto(
                mPhotoModel?.id, null, mDescription.text?.toString(), null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ photoModel: UserPhotoApiModel? ->
                    clearTempFolder()
                    setResult(RESULT_OK)
                    finish()
                }, { e: Throwable ->
                    e.printStackTrace()
                    clearTempFolder()
                    setResult(RESULT_CANCELED)
                    finish()
                })
    }

    /**
     * Returns at once when neither a URL nor a file path is known. Otherwise it fetches the user
     * (cache first) for upload size limits, loads the bitmap, writes a rotated JPEG copy, restores
     * date and GPS EXIF tags from the original, compresses the copy to the limits and uploads the
     * result.
     */
    private fun saveTempImage(photoUrl: String?, filePath: String?) {
        if (photoUrl.isNullOrEmpty() && filePath.isNullOrEmpty()) return
        UserService.getService().getMe(CacheService.CacheMode.ANY_CACHE_THEN_NETWORK)
                .flatMap { user: User? ->
                    var maxWidth = 1024
                    // 1024 by 1024 applies when the user or its size limit is missing. When the
                    // limit object exists, both of its dimensions are asserted non-null.
                    var maxHeight = 1024
                    if (user?.maxImageUploadSizePx != null) {
                        maxWidth = user.maxImageUploadSizePx!!.maxWidth!!
                        maxHeight = user.maxImageUploadSizePx!!.maxHeight!!
                    }
                    val finalMaxWidth = maxWidth
                    val finalMaxHeight = maxHeight
                    // The bitmap comes from the URL recorded in the tracker: either the file URL
                    // of a picked image or the screen-sized server URL of the current photo.
                    ImageService.getService().loadBitmap(photoUrl).flatMap(
                            Func1 flatMap@{ bitmap: Bitmap? ->
                                if (bitmap == null) return@flatMap Observable.just(null)
                                try {
                                    val tempFolder = File(VRApplication.getAppContext()
                                            .getExternalFilesDir(null), FOLDER_NAME)
                                    // The folder is emptied before writing, so it holds only the
                                    // files of this save.
                                    if (!tempFolder.exists()) tempFolder.mkdirs() else {
                                        for (file in tempFolder.listFiles()) file.delete()
                                    }
                                    val tempImageCopy = tempFolder.toString() + File.separator + "copy-" + FILE_NAME
                                    val file = File(tempImageCopy)
                                    val out = FileOutputStream(file)
                                    val matrix = Matrix()
                                    // Rotation is applied only when the rotate button was used.
                                    // The angle is the preview view's accumulated rotation, so
                                    // four taps give 360 and the image keeps its orientation.
                                    if (changedIndicator.hasPhotoRotated()) matrix.postRotate(getCorrectedAngle())
                                    val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                                    // The bitmap is written as a quality-90 JPEG named
                                    // copy-tempFile. Bitmap.compress carries no EXIF from the
                                    // source, which is why the tags are restored onto this
                                    // intermediate file next.
                                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                                    out.flush()
                                    out.close()
                                    rotatedBitmap.recycle()
                                    // Carry the date and location over from the original file
                                    if (filePath != null) {
                                        val copy: ExifInterface = ExifInterface(tempImageCopy)
                                        val restore = ExifInterface(filePath)
                                        val EXIF_TAGS = arrayOf(
                                                ExifInterface.TAG_DATETIME,
                                                ExifInterface.TAG_GPS_ALTITUDE,
                                                ExifInterface.TAG_GPS_ALTITUDE_REF,
                                                ExifInterface.TAG_GPS_LATITUDE,
                                                ExifInterface.TAG_GPS_LONGITUDE,
                                                ExifInterface.TAG_GPS_LATITUDE_REF,
                                                ExifInterface.TAG_GPS_LONGITUDE_REF
                                        )
                                        for (tag in EXIF_TAGS) {
                                            val attributeValue = restore.getAttribute(tag)
                                            if (attributeValue != null) {
                                                copy.setAttribute(tag, attributeValue)
                                            }
                                        }
                                        copy.saveAttributes()
                                    }
                                    val finalImage = tempFolder.toString() + File.separator + FILE_NAME
                                    val file1 = File(finalImage)
                                    // compressImageFile writes tempFile from the copy within the
                                    // width and height limits. A false result becomes an error,
                                    // which the subscriber turns into RESULT_CANCELED.
                                    val success = ImageUtils.compressImageFile(file, file1, finalMaxWidth, finalMaxHeight, 500 * 1000, 80)
                                    if (!success) return@flatMap Observable.error<UserPhotoApiModel>(Exception("Image compression failed"))
                                    val exifInterface = ExifInterface(file1.absolutePath)
                                    var formattedDateTime: String? = null
                                    // The date is read back from the compressed output, not the
                                    // original. EXIF holds it as colon-separated local time; it is
                                    // parsed in the device time zone and rewritten in ISO style
                                    // with a numeric offset such as +0000.
                                    val dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME)
                                    if (dateTime != null) {
                                        val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH)
                                        val date = sdf.parse(dateTime)
                                        formattedDateTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format(Date(date.time))
                                    }
                                    return@flatMap PhotoService.getService()
                                            .updatePhoto(mPhotoModel?.id, file1, mDescription.text?.toString(), formattedDateTime)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    return@flatMap Observable.error<UserPhotoApiModel>(e)
                                }
                                null
                            })
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ photoModel: UserPhotoApiModel? ->
                    clearTempFolder()
                    setResult(RESULT_OK)
                    finish()
                }, { e: Throwable ->
                    e.printStackTrace()
                    clearTempFolder()
                    setResult(RESULT_CANCELED)
                    finish()
                })
    }

    /**
     * Cleanup is best effort. A missing folder is skipped, and any exception, such as a null
     * directory listing, is swallowed so the calling path can go on to finish.
     */
    private fun clearTempFolder() {
        try {
            val tempFolder = File(VRApplication.getAppContext().getExternalFilesDir(null), FOLDER_NAME)
            if (tempFolder.exists()) {
                if (tempFolder.listFiles().isNotEmpty()) {
                    for (file in tempFolder.listFiles()) file.delete()
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Subtracts whole turns while the view's rotation is above 360, so 450 becomes 90. Exactly 360
     * is returned as 360, which postRotate treats as a full turn.
     */
    private fun getCorrectedAngle(): Float {
        var rotationAngle = mPhotoPreview.rotation
        while (rotationAngle > 360) rotationAngle -= 360f
        return rotationAngle
    }

    private fun changeOrientation() {
        // Each tap animates the preview from its current rotation to 90 degrees more over 10 ms.
        // Only the view turns here; the bitmap is rotated at save time from the view's final
        // rotation.
        val rotate = ObjectAnimator.ofFloat(mPhotoPreview, "rotation", mPhotoPreview.rotation, mPhotoPreview.rotation + 90f)
        rotate.duration = 10
        rotate.interpolator = LinearInterpolator()
        rotate.start()
        changedIndicator.setPhotoRotated(true)
    }

    private fun loadPhotoPreview(url: String, filePath: String?) {
        if (!filePath.isNullOrEmpty()) changedIndicator.setPhotoFilePath(filePath)
        // Local file URLs are shown as given. Any other URL is treated as a server image and
        // rebuilt sized to the screen width, with 0 as height and fitIn. That sized URL is what
        // gets re-uploaded after a rotation.
        if (url.startsWith("file://")) {
            changedIndicator.setPhotoUrl(url)
            mPhotoPreview.setImageUrl(url)
        } else {
            val imageUrlBuilder = ImageUtils.getImageUrlBuilder2(url)
            imageUrlBuilder.resize(ScreenUtils.getScreenWidthInPx(this), 0)
                    .fitIn()
            val finalUrl = imageUrlBuilder.toUrl()
            changedIndicator.setPhotoUrl(finalUrl)
            mPhotoPreview.setImageUrl(finalUrl)
        }
    }

    /**
     * Up navigation empties the temp folder and finishes without calling setResult, so the caller
     * gets the default cancelled result. The event is still passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when(id) {
            android.R.id.home -> {
                clearTempFolder()
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A plain mutable holder for the edit flags and the chosen image location. The activity only
     * ever sets the flags to true, so once any change is made, hasAnythingChanged stays true for
     * the rest of the activity's life.
     */
    class PhotoEditChangedUtils {
        companion object {

            /**
             * Builds a new object on each call; there is no shared instance.
             */
            fun getInstance(): PhotoEditChangedUtils {
                return PhotoEditChangedUtils()
            }
        }

        private var photoUrl: String? = null
        private var photoFilePath: String? = null
        private var photoRotated = false
        private var photoChanged = false
        private var commentChanged = false

        fun getPhotoUrl() : String? {
            return photoUrl
        }

        fun getPhotoFilePath(): String?{
            return photoFilePath
        }

        fun setPhotoUrl(photoUrl: String) {
            this.photoUrl = photoUrl
        }

        fun setPhotoFilePath(photoFilePath: String) {
            this.photoFilePath = photoFilePath
        }

        fun setPhotoRotated(photoRotated: Boolean) {
            this.photoRotated = photoRotated
        }

        fun setPhotoChanged(photoChanged: Boolean) {
            this.photoChanged = photoChanged
        }

        fun setCommentChanged(commentChanged: Boolean) {
            this.commentChanged = commentChanged
        }

        fun hasPhotoChanged(): Boolean {
            return photoChanged
        }

        fun hasCommentChanged(): Boolean {
            return commentChanged
        }

        fun hasPhotoRotated(): Boolean {
            return photoRotated
        }

        fun hasAnythingChanged(): Boolean {
            return photoChanged || commentChanged || photoRotated
        }
    }

    /**
     * Folder name under getExternalFilesDir(null) and the base file name. The rotated intermediate
     * is prefixed copy-, and the uploaded file uses the bare name.
     */
    private val FOLDER_NAME = "tempImages"
    private val FILE_NAME = "tempFile"
}
