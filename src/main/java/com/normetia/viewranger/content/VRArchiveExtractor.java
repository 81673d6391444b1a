/*
 * Loads a map archive into the app. extractArchive either unpacks the archive into a folder under
 * the map download folder, or, when not copying, treats the given file as the only entry. It then
 * handles each file by extension: VRC maps are registered with the map controller, VRH or VRZH
 * files flag height data, images whose path contains ICONS move into the icon store, and GPX or
 * VRX files are read into overlay objects. VRFileNameOut carries the map and height results back,
 * and a progress handler that is an AsyncTask lets cancellation stop the loop between files.
 */
package com.normetia.viewranger.content;

import android.os.AsyncTask;

import com.normetia.util.VRArchiveUtils;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class VRArchiveExtractor
{
	public static class VRFileNameOut
	{
		public String filename = null;
		public VRMapPart mapPart = null;

		public boolean foundHeightData;
	}
	
	public static boolean isZip(File file)
	{
		String filename = file.getName();
		// With no dot, lastIndexOf gives -1 and the whole name is compared, so only names ending
		// in .zip, in any case, match.
		String extension = filename.substring(filename.lastIndexOf(".") + 1);
		return extension.equalsIgnoreCase("ZIP");
	}
	
	public static Vector<VRBaseObject> extractArchive(File file, VRMapController map_controller, VRProgressHandler progress_handler, VRFileNameOut file_name_out, boolean copying, boolean replace)
	{
		AsyncTask<Object, Object, Object> download_task = null;
		if(progress_handler instanceof AsyncTask<?, ?, ?>)
		{
			download_task = (AsyncTask<Object, Object, Object>)progress_handler;
		}
		String filename = file.getName();
		if(filename.contains("."))
		{
			// Only the last extension is cut, so walks.v1.zip gives the folder walks.v1.
			filename = filename.substring(0, filename.lastIndexOf("."));
		}
		String destination_path = VRAppFolderManager.getMapDownloadFolder();
		if(destination_path == null)
		{
			return null;
		}
		// The folder is made even when copying is false and nothing is written into it.
		File output_dir = new File(destination_path + File.separator + filename);
		if(output_dir.exists() == false)
		{
			output_dir.mkdirs();
		}
		Vector<File> files;
		if(copying)
		{
			files = VRArchiveUtils.expandArchive(file, output_dir, progress_handler);
		}else
		{
			files = new Vector<File>();
			files.add(file);
		}
		if(files == null)
		{
			return null;
		}
		boolean found_elevation_file = false;
		Vector<VRBaseObject> objects = null;

		Enumeration<File> all_files = files.elements();
		while(all_files.hasMoreElements())
		{
			// Checked before each file; on cancel, files already handled stay registered and a
			// height file already found still triggers the reset below.
			if(download_task != null && download_task.isCancelled())
			{
				break;
			}

			File current_file = all_files.nextElement();
			String extracted_file = current_file.getName();
			String extension = extracted_file.substring(extracted_file.lastIndexOf(".") + 1);

			if(extension.equalsIgnoreCase("VRC"))
			{
				String actual_filename = current_file.getAbsolutePath();
				VRMapPart map_part = map_controller.addedMap(actual_filename);
				// Only maps the controller accepted are reported; with several VRC files the last
				// accepted one wins.
				if(file_name_out != null && map_part != null)
				{
					file_name_out.filename = actual_filename;
					file_name_out.mapPart = map_part;
				}
			}else if(extension.equalsIgnoreCase("VRH") || extension.equalsIgnoreCase("VRZH"))
			{
				if(file_name_out != null)
				{
					file_name_out.foundHeightData = true;
				}
				found_elevation_file = true;
			}else if(extension.equalsIgnoreCase("PNG") || extension.equalsIgnoreCase("JPG") || extension.equalsIgnoreCase("BMP"))
			{
				if(current_file.getAbsolutePath().toUpperCase().contains("ICONS"))
				{
					final String icon_filename = current_file.getName();
					File destination = new File(VRAppFolderManager.getIconsFileAbsolutePath(icon_filename));
					current_file.renameTo(destination);
					// The icon is registered under its name without extension: pin.png becomes
					// pin.
					final String icon_name = icon_filename.substring(0, icon_filename.lastIndexOf("."));
					VRIcons.addIconFile(icon_name, destination.getAbsoluteFile());
				}
			}else if(extension.equalsIgnoreCase("GPX") || extension.equalsIgnoreCase("VRX"))
			{
				// Left null when no GPX or VRX file is seen, so callers get null both on failure
				// and when no such file was present.
				if(objects == null)
				{
					objects = new Vector<VRBaseObject>();
				}
				VRGPXConvertor.readGPXFile(current_file, objects, replace);
			}
		}
		if(found_elevation_file)
		{
			// Reset once after the loop rather than once per height file.
			HeightProvider.getInstance().reset(true);
		}

		return objects;
	}
}
