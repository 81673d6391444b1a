/*
 * Builds file locations for route files and per-session working folders, and writes objects to
 * files as JSON. Route files live under the app's files directory in "routes". Session folders
 * live under the cache directory in "untether/<sessionId>" and have their own "routes" subfolder.
 */
package com.normetia.viewranger.android.utils;

import com.normetia.viewranger.JsonSerialization;
import com.normetia.viewranger.android.VRApplication;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class UntetherUtils {

  public static File getRouteFolder(String routeFilename) {
    File storageDir = VRApplication.getAppContext().getFilesDir();
    return new File(new File(storageDir, "routes"), routeFilename);
  }

  public static File getSessionRouteFolder(int sessionId, String routeFilename) {
    return new File(new File(UntetherUtils.getSessionFolder(sessionId, false), "routes"), routeFilename);
  }

  /**
   * Returns null if there is no cache directory. The folder is created if missing, and mkdirs
   * failing or finding it already there is ignored.
   */
  public static File getSessionFolder(int sessionId, boolean clean) {
    File storageDir = VRApplication.getAppContext().getCacheDir();
    if (storageDir == null) {
      return null;
    }
    File tempFolder = new File(storageDir, "untether");

    // Cleaning empties all of "untether", including folders of other sessions, before this
    // session's folder is created.
    if (clean && tempFolder.exists()) {
      try {
        FileUtils.cleanDirectory(tempFolder);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    File sessionFolder = new File(tempFolder, String.valueOf(sessionId));
    sessionFolder.mkdirs();
    return sessionFolder;
  }

  /**
   * Serializes with the shared Gson instance. It returns true whenever it completes, and write
   * failures propagate as IOException.
   */
  public static boolean saveObjectToFile(File file, Object object) throws IOException {
    String json = JsonSerialization.getGson().toJson(object);
    FileUtils.write(file, json);
    return true;
  }
}
