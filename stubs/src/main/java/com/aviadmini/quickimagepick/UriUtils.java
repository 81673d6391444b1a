// Stand-in for QuickImagePick (com.aviadmini.quickimagepick, not served): helpers for a picked image's content Uri.
package com.aviadmini.quickimagepick;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UriUtils {

    private UriUtils() {
    }

    /** The file extension (without the dot) from the content's MIME type or its path; null if unknown. */
    public static String getFileExtension(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) {
                return extension;
            }
        }
        String path = uri.getLastPathSegment();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && dot < path.length() - 1) {
                return path.substring(dot + 1).toLowerCase();
            }
        }
        return null;
    }

    /** Copies the content behind the Uri into the file, replacing it. */
    public static void saveContentToFile(Context context, Uri uri, File file) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
