/*
 * Composes a virtual eye screenshot, stores it as a JPEG with EXIF tags, opens
 * VEScreenshotFragment on it, and later copies it to the public Pictures directory. takeScreenshot
 * reads the GL frame at once, then waits for the camera view's snapshot on a shared canvas. On the
 * main thread it then draws the GL frame and logo, writes the temp file, tags it and adds the
 * fragment. The fragment calls saveToGallery, which copies the file, starts a media scan and,
 * while a track is recording, queues the photo for that track. Several methods cast the context to
 * VEMainActivity, so callers must pass that activity.
 */
package com.normetia.viewranger.virtualEye.main.screenshot;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhoto;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploadDatabase;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.TempStorage;
import com.normetia.viewranger.virtualEye.main.VECameraView;
import com.normetia.viewranger.virtualEye.main.VEMainActivity;
import com.normetia.viewranger.virtualEye.orientationProvider.VEAbstractOrientationProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class VEScreenshotManager {

    /**
     * Log tag for the values that writeExifData reports.
     */
    private static final String LOG_STAMP = "DEBUG EXTRACTED";
    /**
     * Logo height over width: 150/270, about 0.556.
     */
    private static final double LOGO_ASPECT_RATIO =150/270d;
    /**
     * Passed to ScreenUtils.dp for both the left and the bottom logo margin.
     */
    private static final int BOTTOM_MARGIN = 16;

    /**
     * Must run while gl's context is current, which is why takeScreenshot calls it before going
     * asynchronous. It allocates two int arrays of w*h each; at 1080x1920 that is 2,073,600 ints,
     * about 8 MB, per array.
     */
    private static Bitmap getGLBitmap(GL10 gl, int w, int h){

        int b[] = new int[w * (h + 0)];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        // GL returns rows bottom-up, four bytes per pixel in R, G, B, A order.
        gl.glReadPixels(0, 0, w, h + 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // Swap red and blue channels and flip the image vertically
        for (int i = 0, k = 0; i < h; i++, k++) {
            for (int j = 0; j < w; j++) {
                // Read as a little-endian int, the bytes R=11, G=22, B=33, A=FF give 0xFF332211.
                // pb takes 0x33, pr moves 0x11 to 0x110000, and the mask keeps 0xFF002200, giving
                // 0xFF112233, the ARGB int that Bitmap expects.
                int pix = b[i * w + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                // k always equals i, so source row i lands on row h-1-i; with h = 4, row 0 goes to
                // row 3.
                bt[(h - k - 1) * w + j] = pix1;
            }
        }

        return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * context must be a VEMainActivity. Because of observeOn, the callback runs on the main
     * thread, so drawing, the JPEG write, EXIF tagging with its blocking height lookup, and the
     * fragment commit all happen there.
     */
    public static void takeScreenshot(final Context context, GL10 gl, final int width, final int height,
                                      final VECameraView cameraView, final VRCoordinate pos, final
                                      VEAbstractOrientationProvider orientationProvider, final Float scaledFov) {

        final Bitmap glBitmap = getGLBitmap(gl, width, height);
        final Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(finalBitmap);
        cameraView.takeSnapshot(canvas, width, height)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap aVoid) {
                        // Drawn only after the snapshot emits, so the GL frame lies over whatever
                        // the snapshot left on canvas, and its alpha decides what shows through.
                        drawOnScreenshot(context, canvas, glBitmap, orientationProvider);

                        File tempFile = saveTempScreenshot(finalBitmap);

                        // Without a file the fragment still opens, with no image, and hides the
                        // loading spinner.
                        if (tempFile != null) {
                            // The heading is passed as given; writeExifData treats it as radians.
                            writeExifData(context, pos, tempFile, orientationProvider
                                    .getMagneticNorthAzimuth(), scaledFov, cameraView.getZoomRatio());
                        }

                        // A finishing activity gets no fragment. commitAllowingStateLoss lets the
                        // add go through even after the activity has saved its state, but the add
                        // may then be lost when that state is restored.
                        if (!((VEMainActivity) context).isFinishing()) {
                            FragmentManager fm = ((VEMainActivity) context).getSupportFragmentManager();
                            VEScreenshotFragment fragment = VEScreenshotFragment.newInstance(tempFile, pos);
                            FragmentTransaction transaction = fm.beginTransaction();
                            // Added with an empty tag and no container, so it appears only as a
                            // dialog.
                            transaction.add(fragment, "");
                            transaction.commitAllowingStateLoss();
                        }
                    }
                });

    }

    /**
     * If ScreenUtils.dp(81.0f) returns 243, the logo is 243 by 135 (243 × 150/270). With margins
     * of 48 on a 1920-high canvas, its bounds are left 48, top 1737, right 291 and bottom 1872.
     */
    private static void drawOnScreenshot(Context context, Canvas canvas, Bitmap render, VEAbstractOrientationProvider orientationProvider) {
        canvas.drawBitmap(render, 0, 0, null);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_vr_logo_with_oa_text);
        if (drawable != null) {
            int width = ScreenUtils.dp(81.0f);
            int height = (int) (width * LOGO_ASPECT_RATIO);
            // b supplies only the width and height for the bounds and is recycled after drawing;
            // the drawable paints straight onto canvas.
            Bitmap b = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);

            int leftMargin = ScreenUtils.dp(BOTTOM_MARGIN);
            int bottomMargin = ScreenUtils.dp(BOTTOM_MARGIN);
            drawable.setBounds(leftMargin, (canvas.getHeight() - b.getHeight()) - bottomMargin, (b.getWidth() + leftMargin), canvas.getHeight() - bottomMargin);
            drawable.draw(canvas);
            b.recycle();
        }
    }

    /**
     * Returns null if the file could not be created or written; a partly written file is deleted.
     * Names have one-second resolution, so two shots in the same second share a name.
     * Locale.US keeps the digits ASCII.
     */
    private static File saveTempScreenshot(final Bitmap renderToCapture) {
        FileOutputStream tempJpegFileOutputStream;
        File tempFile = null;
        try {
            Date today = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyHHmmss", Locale.US);
            TempStorage tempStorage = new TempStorage("images");
            String filename = "Skyline-" + dateFormat.format(today) + ".jpg";

            tempFile = tempStorage.getInstance().newTempFilewithName(filename);
            tempJpegFileOutputStream = new FileOutputStream(tempFile);
            // Quality 100 is the highest JPEG setting; JPEG stores no alpha channel.
            renderToCapture.compress(Bitmap.CompressFormat.JPEG, 100, tempJpegFileOutputStream);
            tempJpegFileOutputStream.flush();
            tempJpegFileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (tempFile != null) {
                tempFile.delete();
            }
            tempFile = null;
        }
        return tempFile;
    }

    /**
     * Copies into a fixed subfolder of the public Pictures directory under the temp file's name.
     * FileOutputStream truncates any file already there, so a shot taken in the same second
     * overwrites the earlier copy.
     */
    private static File copyToGallery(Context context, File source) throws Exception {
        File externalRecord = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "ViewRanger");
        if (!externalRecord.exists()) {
            externalRecord.mkdirs();
        }
        String filePath = externalRecord.toString() + File.separator + source.getName();
        File destination = new File(filePath);
        copyFile(source, destination, context);
        galleryAddPic(destination, context);

        // Runs after the copy and scan requests, so the stored path names the gallery copy, not
        // the temp file.
        addPhotoToTrackPhotoDB(destination);
        return destination;
    }

    /**
     * Records the photo only while the keeper's controller is recording and has a track. The
     * TrackPhoto gets a UUID if it has none, plus the absolute path and the track's POI id.
     */
    private static void addPhotoToTrackPhotoDB(File destination) {
        VRRecordTrackController recordTrackController = VRRecordTrackControllerKeeper.getInstance();
        if (recordTrackController != null && recordTrackController.isRecording()) {
            VRBaseObject recordTrack = recordTrackController.getRecordTrack();
            if (recordTrack != null) {
                if (destination != null) {
                    TrackPhoto trackPhoto = new TrackPhoto();
                    trackPhoto.createUuidIfMissing();
                    trackPhoto.filename = destination.getAbsolutePath();
                    trackPhoto.trackPoiId = recordTrack.getPOIID();
                    TrackPhotosUploadDatabase.getInstance().saveToDatabase(trackPhoto);
                }
            }
        }
    }

    /**
     * Exceptions from the copy pass to the caller; VEScreenshotFragment turns them into an error
     * dialog.
     */
    public static File saveToGallery(final Context context, final File tempFile) throws Exception {
        return copyToGallery(context, tempFile);
    }

    private static void copyFile(File src, File dst, Context context) throws IOException {
        // Returns without copying once the activity is finishing; otherwise transferTo copies from
        // position 0 for the source's full size.
        if (((VEMainActivity) context).isFinishing()) return;
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * Sends two scan requests: a broadcast for the file itself, then
     * MediaScannerConnection.scanFile on its parent directory, whose completion hides the
     * activity's loading spinner unless the activity is finishing.
     */
    private static void galleryAddPic(File f, final Context context) {

        if (((VEMainActivity) context).isFinishing()) return;
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);

        MediaScannerConnection.scanFile(context, new String[]{f.getParentFile().getAbsolutePath
                ()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                if (((VEMainActivity) context).isFinishing()) return;
                ((VEMainActivity) context).hideLoadingSpinner();
            }
        });
    }

    /**
     * A null position returns before any tag is set. Tags are stored only by saveAttributes at the
     * end, so any IOException drops all of them.
     */
    private static void writeExifData(final Context context, VRCoordinate position, File file, double angleFromNorth, Float fov, double zoom) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            if (position == null) {
                return;
            }
            // Zero counts as N or E; getLatLongConverted receives the signed value but drops the
            // sign.
            String latiRef = position.getLatitude() < 0.0 ? "S" : "N";
            String longiRef = position.getLongitude() < 0.0 ? "W" : "E";
            Log.i(LOG_STAMP, " LatiRef " + latiRef);
            Log.i(LOG_STAMP, " LongiRef " + longiRef);
            Log.i(LOG_STAMP, " Lati " + getLatLongConverted(position.getLatitude()));
            Log.i(LOG_STAMP, " Longi " + getLatLongConverted(position.getLongitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, getLatLongConverted(position.getLatitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latiRef);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, getLatLongConverted(position.getLongitude
                    ()));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longiRef);

            double altitude;
            // The height lookup blocks the calling thread, here the main thread. NaN means no
            // height, and the tag is then left out.
            if (!Double.isNaN(altitude = HeightProvider.getInstance().getHeightBlocking(position, true)))
               exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
                       Double.toString(altitude));


            // angleFromNorth is taken as radians: 1.5708 gives "90" and 0.1234 gives "7.07".
            // "#.##" keeps at most two decimals and uses the default locale's separator.
            DecimalFormat df = new DecimalFormat("#.##");
            String degrees = df.format(Math.toDegrees(angleFromNorth));
            try {
                // A missing package name skips only the user comment; the other tags are still
                // written.
                exif.setAttribute(ExifInterface.TAG_USER_COMMENT, context.getString(R.string.virtualeye_screenshot_exif_made_by) + "- Compass Heading : " + degrees + ", Version: " + VRApplication.getAppContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName+ ", Field of View: " + fov + ", Zoom: " + zoom);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
            exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);

            try {
                Date today = new Date();
                // EXIF date layout, with colons in the date part; the device's local time is used.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
                exif.setAttribute(ExifInterface.TAG_DATETIME, formatter.format(today));
            } catch (Exception ignored) {
            }

            exif.saveAttributes();
        }

        catch (IOException e) {
            e.printStackTrace();
        }


    }

    private static String getLatLongConverted(double decimal) {
        // Location.convert gives degrees:minutes:seconds, so 51.5074 gives "51:30:26.64" and the
        // result is "51/1,30/1,26/1". Fractional seconds are dropped, and splitting on "[.,]"
        // handles either decimal separator.
        String rawString = Location.convert(Math.abs(decimal), Location.FORMAT_SECONDS);
        String[] parts = rawString.split(":");
        String[] secondparts = parts[2].split("[.,]");
        String secondsConverted ="";
        // split returns the whole string when there is no '.' or ',', so the else branch also covers
        // whole seconds.
        if (secondparts.length == 0) {
            secondsConverted = parts[2];
        } else {
            secondsConverted = secondparts[0];
        }
        String latlongConverted = parts[0] + "/1," + parts[1] + "/1," + secondsConverted + "/1";
        return latlongConverted;
    }
}
