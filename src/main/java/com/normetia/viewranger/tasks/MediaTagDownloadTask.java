/*
 * Downloads the media file behind a route tag into the map download folder. For image tags it
 * fetches a Thumbor-resized copy of the tag's text URL; for other tags it fetches the tag's link
 * as is. The local name is built from VRIcons.getIconNameForURL of the original URL plus that
 * URL's extension. Progress is counted in bytes, and any exception is printed and reported as
 * error(null), not thrown.
 */
package com.normetia.viewranger.tasks;

import android.os.Build;

import com.normetia.rxrunner.Task;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import rx.Observable;

public class MediaTagDownloadTask extends Task {

    private VRTagField tag;

    public MediaTagDownloadTask(String id, VRTagField tag) {
        super(id, 0);
        progressWeight = 2;
        this.tag = tag;
        title = VRApplication.getAppContext().getResources().getString(R.string.download_progress_media);

    }

    @Override
    public Observable<Boolean> execute() {

        String linkOriginal = null;
        String linkResized = null;

        if (tag.isImage()) {
            linkOriginal = tag.getText();
            ThumborUrlBuilder tb = ImageUtils.getImageUrlBuilder(linkOriginal);
            // Width is the largest screen size. A height of 0 makes Thumbor keep the aspect ratio,
            // and fitIn keeps the whole image within that box.
            tb.resize(ScreenUtils.getLargestSize(), 0);
            tb.smart().fitIn();

            // WebP output is requested only on API level 17 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tb.filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP));
            }

            linkResized = tb.toUrl();
        } else {
            linkOriginal = tag.getLink();
            linkResized = linkOriginal;
        }


        try
        {
            URL url = new URL(linkResized);

            // The extension comes from the original link, even for images fetched resized. For
            // example, "…/a.jpg?w=1" gives "jpg". A link with no dot yields the whole link.
            String fileExtension = linkOriginal.substring(linkOriginal.lastIndexOf(".") + 1);
            if (fileExtension.contains("?")) {
                fileExtension = fileExtension.substring(0, fileExtension.indexOf("?"));
            }

            URLConnection connection = url.openConnection();
            connection.connect();

            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();
            setProgressLimits(0, fileLength);

            // openStream makes a request of its own. The connection above supplies only the
            // length.
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            File toDelete = new File(VRAppFolderManager.getMapDownloadFolder() + File.separator + VRIcons.getIconNameForURL(linkOriginal) + "." + fileExtension);
            OutputStream output = new FileOutputStream(toDelete);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Progress is the running byte total, matching the limits set from the content
                // length.
                updateProgress(this, (float)total, null);
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception e1)
        {
            e1.printStackTrace();
            error(null);
        }

        return null;
    }



}
