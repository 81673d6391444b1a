/*
 * Launches the device camera to capture one photo into a timestamped file under the public
 * Pictures directory. If the capture succeeds, it adds the photo to the media gallery and, while a
 * track is recording, queues it in the track photo upload database. onCreate starts the capture
 * only once. The target path is saved across activity recreation so that onActivityResult can
 * still find the file. The activity finishes after any result it receives.
 */
package com.normetia.viewranger.ui.main.tabs.map.ActivityControlBottomSheet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.normetia.viewranger.android.R
import com.normetia.viewranger.android.VRUserLog
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper
import com.normetia.viewranger.settings.UserSettings
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhoto
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploadDatabase
import com.normetia.viewranger.ui.BaseActivity

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TakePhotoActivity : BaseActivity() {

    /**
     * Request code that onActivityResult checks to recognise the camera's reply.
     */
    private val REQUEST_IMAGE_CAPTURE = 12312

    /**
     * Capture target: set by takePhoto, restored in onCreate after recreation and read by
     * onActivityResult; it stays null if building the file failed.
     */
    private var photoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_takephoto)

        // This runs only on the first creation; a recreated activity restores the saved photo
        // path and keeps waiting for the camera's result.
        if (savedInstanceState == null) {
            this.takePhoto()
        } else {
            savedInstanceState.getString("photoFile")?.let { this.photoFile = File(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the same "photoFile" key that onCreate reads, so the path survives the
        // activity being recreated while the camera app is in front.
        photoFile?.let { outState.putString("photoFile", it.absolutePath) }
    }

    /**
     * Does nothing if no app can handle ACTION_IMAGE_CAPTURE; in that case no camera is started
     * and the activity stays open.
     */
    fun takePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            try {
                this.photoFile = this.createImageFile()
            } catch (ex: IOException) {
                if (UserSettings.getInstance().isLogActive)
                    VRUserLog.msg("TRACKPHOTO", "takePhoto exception " + ex.message)
                ex.printStackTrace()
            }

            if (UserSettings.getInstance().isLogActive)
                VRUserLog.msg("TRACKPHOTO", "is takePhoto null " + (photoFile == null))

            // Continue only if the File was successfully created
            if (photoFile != null) {
                val photoFile = photoFile
                if (photoFile != null) {
                    // The authority is packageName plus ".provider", which FileProvider requires
                    // to match a provider declared with that authority.
                    var photoURI = FileProvider.getUriForFile(this,
                            packageName + ".provider",
                            photoFile)
                    // On KitKat and older, a plain file URI replaces the content URI.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        photoURI = android.net.Uri.fromFile(photoFile)
                    }
                    if (UserSettings.getInstance().isLogActive)
                        VRUserLog.msg("TRACKPHOTO", "takePhoto uri " + photoURI)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    // The read grant lets the camera app resolve the content URI it was handed.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                }
            }
        }
    }

    /**
     * Creates the directory if it is missing and returns only a path; the camera app writes the
     * image to it through EXTRA_OUTPUT.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {

        val pictureDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ViewRanger")
        if (!pictureDir.exists()) pictureDir.mkdirs()

        if (UserSettings.getInstance().isLogActive)
            VRUserLog.msg("TRACKPHOTO", "createImageFile dir path " + pictureDir.path)

        // get date
        val date = Date()
        // Pattern is month, day, two-digit year, then 24-hour hours, minutes and seconds, so two
        // photos taken in the same second get the same name.
        val dateFormat = SimpleDateFormat("MMddyyHHmmss", Locale.US)
        val dateStr = dateFormat.format(date)

        val timeStamp = "TrackPhoto-" + dateStr + ".jpg"
        val imageFileName = "$pictureDir" + File.separator + timeStamp
        val image = File(imageFileName)

        return image
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (UserSettings.getInstance().isLogActive)
            VRUserLog.msg("TRACKPHOTO", "onActivityResult " + requestCode + " , " + resultCode)

        // Only a successful capture for this request code reaches the gallery and database steps;
        // every other outcome just finishes.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            galleryAddPic(this.photoFile, this)

            // store photo in the track photo upload database
            this.addPhotoToTrackPhotoDB(this.photoFile)
            finish()
        } else {
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Stores the photo only while the keeper has a controller that reports isRecording; a paused
     * track fails that check, so its photos are not queued.
     */
    private fun addPhotoToTrackPhotoDB(photoFile: File?) {
        val track = VRRecordTrackControllerKeeper.getInstance()
        if (track != null && track.isRecording) {
            val recordTrack = track.recordTrack
            if (UserSettings.getInstance().isLogActive)
                VRUserLog.msg("TRACKPHOTO", "addPhotoToTrackPhotoDB track and file not null " + (recordTrack == null) + " , " + (photoFile == null))
            if (recordTrack != null && photoFile != null) {
                val photo = TrackPhoto()
                photo.createUuidIfMissing()
                photo.filename = photoFile!!.getAbsolutePath()
                if (UserSettings.getInstance().isLogActive)
                    VRUserLog.msg("TRACKPHOTO", "addPhotoToTrackPhotoDB photo filename " + photoFile!!.getAbsolutePath())
                // Links the photo to the recording track through the track's poiid.
                photo.trackPoiId = recordTrack.poiid
                TrackPhotosUploadDatabase.getInstance().saveToDatabase(photo)
            }
        } else {
            if (UserSettings.getInstance().isLogActive)
                VRUserLog.msg("TRACKPHOTO", "addPhotoToTrackPhotoDB recorder is null or not recording " + (track == null) + " , " + (track != null && track.isRecording))
        }// TODO: handle no recording track

    }

    /**
     * Announces the file in two ways: a MEDIA_SCANNER_SCAN_FILE broadcast for the file itself and
     * a MediaScannerConnection scan of its parent directory.
     */
    private fun galleryAddPic(fileToUpload: File?, context: Context) {
        if (isFinishing) return
        val imageFile = fileToUpload ?: return

        val ACTION_SCAN_FILE = "android.intent.action.MEDIA_SCANNER_SCAN_FILE"
        val intent = Intent(ACTION_SCAN_FILE)
        val uri = Uri.fromFile(imageFile)
        intent.data = uri
        context.sendBroadcast(intent)

        val files = arrayOfNulls<String>(1)
        files[0] = imageFile.parentFile.absolutePath

        MediaScannerConnection.scanFile(context, files, null) { path, uri ->
            if (isFinishing) return@scanFile
        }
    }

    companion object {

        /**
         * Intent that callers start to open this activity; it needs no extras.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, TakePhotoActivity::class.java)
        }
    }
}
