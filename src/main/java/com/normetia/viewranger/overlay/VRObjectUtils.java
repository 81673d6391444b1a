/*
 * Picks a path for a new track file that neither exists on disk nor is already in use by track
 * storage.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.File;
import java.util.Set;

public class VRObjectUtils {
    /**
     * A static counter that only grows, so each call resumes after the last id it tried.
     */
    private static int my_greatest_file_id;

    public static String getOrCreateNextTrackFileName() {
        String filename;
        boolean exists;
        File file;
        Set<String> file_names = TrackStorage.getInstance().getUsedTrackFileNames();
        String track_folder = VRAppFolderManager.getTracksFolder();
        // Creates the track folder before probing; the result of mkdirs is ignored.
        new File(track_folder).mkdirs();
        do {
            my_greatest_file_id++;
            filename = VRAppFolderManager.getTrackFileAbsolutePath(my_greatest_file_id);
            if (filename != null) {
                file = new File(filename);
                exists = file.exists() || file_names.contains(filename);
            } else {
                exists = false;
            }
        } while (exists);
        return filename;
    }
}
