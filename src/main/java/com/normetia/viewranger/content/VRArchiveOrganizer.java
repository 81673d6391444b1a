/*
 * Copies an archive stream into the main map download folder under the given name, reporting
 * progress after each 1024-byte block and stopping early when the handler is an AsyncTask that has
 * been cancelled. It returns the written file, or null when the folder or stream is missing or an
 * I/O error occurs.
 */
package com.normetia.viewranger.content;

import android.os.AsyncTask;

import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VRArchiveOrganizer
{
	public static File copyArchive(InputStream in, String archive_name, int total_size, VRProgressHandler progress_handler)
	{
		AsyncTask<?, ?, ?> download_task = null;
		if(progress_handler instanceof AsyncTask<?, ?, ?>)
		{
			download_task = (AsyncTask<?, ?, ?>)progress_handler;
		}
		final VRAppFolder main_map_folder = VRAppFolderManager.getMainMapDownload();
		if(main_map_folder == null || in == null)
		{
			return null;
		}
		try
		{
			final File file_destination = new File(main_map_folder.getPath() + File.separator + archive_name);
			OutputStream out = new FileOutputStream(file_destination);

			byte data[] = new byte[1024];
			int total = 0;
			int count; 
			while ((count = in.read(data)) > 0) 
			{ 
				if(download_task != null && download_task.isCancelled())
				{
					// On cancel the partial file is still closed and returned as if complete.
					break;
				}
				out.write(data, 0, count); 
				total += count;
				progress_handler.reportProgress(total, total_size);
			} 
			in.close();
			out.close();
			System.out.println("File is copied successful!");
			
			return file_destination;
		}catch(IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
