/*
 * Lets the user pick photos for a track within a time range and then either imports them or
 * returns one path to the caller. onCreate reads the start and end time, track id and replace flag
 * from the intent built by createIntent. Unless saved state shows the picker already open, it then
 * launches PickImageActivity through the storage permission check. onActivityResult routes the
 * chosen paths: in replace mode the first path goes back in the "photoFileUrl" extra; otherwise
 * each file is copied into the app's external "images" folder on the disk scheduler and saved as a
 * TrackPhoto for upload.
 */
package com.normetia.viewranger.ui.track_details.photo_selection

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.normetia.viewranger.android.R
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhoto
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploadDatabase
import com.normetia.viewranger.ui.BaseActivity
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog
import com.normetia.viewranger.ui.utils.VRSchedulers
import com.normetia.viewranger.utils.FileUtils
import com.zenrerio.multiphotopicker.photopicker.activity.PickImageActivity
import java.io.File
import java.text.ParseException
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class ImageSelectionActivity : BaseActivity() {


    private var mStartTime: Long = 0
    private var mEndTime: Long = 0
    /**
     * Stays -1 when the intent carries no track id, and that value is then what each imported
     * TrackPhoto stores.
     */
    private var mTrackPoiId: Int = -1
    private var mReplacePhoto = false
    /**
     * Saved in onSaveInstanceState so a recreated activity does not launch a second picker.
     */
    private var mPickerShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_selection)

        if (intent.hasExtra(START_TIME)) {
            mStartTime = intent.getLongExtra(START_TIME, 0)
        }

        if (intent.hasExtra(END_TIME)) {
            mEndTime = intent.getLongExtra(END_TIME, 0)
        }

        if (intent.hasExtra(TRACK_ID)) {
            mTrackPoiId = intent.getIntExtra(TRACK_ID, -1)
        }

        if (intent.hasExtra(REPLACE_PHOTO)) {
            mReplacePhoto = intent.getBooleanExtra(REPLACE_PHOTO, false)
        }

        // A screen recreated while its picker is open waits for the picker's result.
        mPickerShown = savedInstanceState?.getBoolean(PICKER_SHOWN) == true
        if (!mPickerShown) {
            selectImages()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(PICKER_SHOWN, mPickerShown)
    }

    private fun selectImages() {
        // Launches the picker through FeatureNeedsPermissionDialog.showOrRun with
        // WRITE_EXTERNAL_STORAGE as the required permission.
        FeatureNeedsPermissionDialog.showOrRun(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                {
                    val intent = PickImageActivity.createIntent(this@ImageSelectionActivity)

                    // Replace mode allows a single image, matching returnImagePath, which only
                    // sends back the first path; otherwise up to 500 may be chosen.
                    if(mReplacePhoto) {
                        PickImageActivity.IntentBuilder.maximumImages(intent, 1)
                    }else{
                        PickImageActivity.IntentBuilder.maximumImages(intent, 500)
                    }
                    PickImageActivity.IntentBuilder.minimumImages(intent, 0)
                    // The picker is bounded by the track's start and end times, each of which
                    // stays 0 when its extra is missing.
                    PickImageActivity.IntentBuilder.minimumTimeTaken(intent, mStartTime)
                    PickImageActivity.IntentBuilder.maximumTimeTaken(intent, mEndTime)
                    PickImageActivity.IntentBuilder.title(intent, getString(R.string.track_add_photos))
                    PickImageActivity.IntentBuilder.noImagesError(intent,
                            getString(R.string.track_no_photos_title),
                            getString(R.string.track_no_photos_message))
                    // Set before starting, so a state save while the picker is open records it as
                    // shown.
                    mPickerShown = true
                    startActivityForResult(intent, 1001)
                },
                null,
                2, false)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1001 matches the request code used in selectImages; a cancelled pick, missing extras or
        // a missing KEY_DATA_RESULT list each finish without setting a result.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.extras != null) {
                val extras = data.extras
                if (extras != null && extras.containsKey("KEY_DATA_RESULT")) {
                    val result = extras.getStringArrayList("KEY_DATA_RESULT")

                    if(!mReplacePhoto){
                        copyImagesToFolder(resultCode, result)
                    } else {
                        returnImagePath(resultCode, result)
                    }
                } else{
                    finish()
                }
            } else {
                finish()
            }
        } else {
            finish()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A null or empty list finishes without a result, so the caller receives RESULT_CANCELED.
     */
    private fun returnImagePath(resultCode: Int, result: MutableList<String>?) {

        if(result == null || result.isEmpty()) {
            finish()
            return
        }

        val intent = Intent()
        intent.putExtra("photoFileUrl", result[0])
        setResult(resultCode, intent)
        finish()

    }

    private fun copyImagesToFolder(resultCode: Int, result: MutableList<String>?) {
        if(result == null || result.isEmpty()) {
            finish()
            return
        }

        // The folder is created once up front so every copy below can write into it.
        val photoFolder = getPhotoFolder(applicationContext)
        if (!photoFolder.exists()) {
            photoFolder.mkdirs()
        }

        // Emits each path as its own item and moves the copying onto the disk scheduler, off the
        // main thread.
        Observable.just(result)
                .flatMapIterable {it}
                .observeOn(VRSchedulers.disk())
                .map {
                    val result22 = File(it)
                    // The destination keeps the source's file name, so two picks with the same
                    // name map to the same destination file.
                    val orig_file = photoFolder.toString() + File.separator  + result22.name
                    val dest_file = File(orig_file)
                    val trackPhoto = TrackPhoto()
                    trackPhoto.createUuidIfMissing()
                    trackPhoto.trackPoiId = mTrackPoiId
                    trackPhoto.filename = dest_file.absolutePath
                    try {
                        // The TrackPhoto is written to the upload database only when the copy
                        // reports success; a failed copy still lets the stream go on to the next
                        // file.
                        val success = FileUtils.copyFile(result22, dest_file, null)
                        if (success) {
                            TrackPhotosUploadDatabase.getInstance().saveToDatabase(trackPhoto)
                        }
                        true
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        false
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {

                }, {
                    setResult(resultCode)
                    finish()
                })
    }


    companion object {
        private val START_TIME = "startTime"
        private val END_TIME = "endTime"
        private val TRACK_ID = "trackPoiId"
        private val REPLACE_PHOTO = "replacePhoto"
        private val PICKER_SHOWN = "pickerShown"

        /**
         * Public so other code can find the folder that copyImagesToFolder writes into.
         */
        public fun getPhotoFolder(context: Context): File{
            return File(context.getExternalFilesDir(null), "images")
        }

        fun createIntent(context: Context, trackPoiId: Int?, startTime: Long?, endTime: Long?, replacePhoto: Boolean): Intent {

            val intent = Intent(context, ImageSelectionActivity::class.java)

            intent.putExtra(START_TIME, startTime)
            intent.putExtra(END_TIME, endTime)
            intent.putExtra(TRACK_ID, trackPoiId)
            intent.putExtra(REPLACE_PHOTO, replacePhoto)

            return intent
        }
    }
}
