package com.normetia.util;

import android.os.AsyncTask;

import com.normetia.viewranger.VRProgressHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * VRArchiveUtils.java
 */
public class VRArchiveUtils
{
    // Default constructor
    public VRArchiveUtils()
    { /* EMPTY */ }

    /**
     * Given an archive (Zip) file, the files inside will be extracted into the directory path specified.
     * This gives you the extracted files.
     *
     * @param archiveFile  File containing zip file
     * @param targetDir    Path to place the files
     * @return Vector of extracted files, or null on failure
     */
    public static Vector<File> expandArchive(File archiveFile, File targetDir, VRProgressHandler progressHandler)
    {
        // A missing or directory archive, or a missing or non-directory target, gives null before
        // the zip is opened.
        if ((!archiveFile.exists()) || (archiveFile.isDirectory()) || (!targetDir.exists()) || (targetDir.isFile()))
        {
            return null;
        }

        int bytesRead = 0;
        int bytesWritten = 0;
        int progress = 0;
        // Determine if this is an Asynchronous task
        AsyncTask asyncTask = null;
        if (progressHandler instanceof AsyncTask)
            asyncTask = (AsyncTask) progressHandler;

        Vector<File> filesExtracted = new Vector<>();
        ZipFile zippedFile = null;
        InputStream is = null;
        OutputStream os = null;
        // Buffer size for each read. With the report interval of 100 reads below, the UI is
        // refreshed at most about every 3.2 MB.
        final int BUFFER = 0x8000; // 32K

        try
        {
            zippedFile = new ZipFile(archiveFile);
            byte[] buffer = new byte[BUFFER];
            // Count the bytes to the progress handler can use this information
            Enumeration<? extends ZipEntry> elements = zippedFile.entries();
            // Total uncompressed size, passed to the progress handler as the denominator of each
            // report.
            int byteCount = 0;
            while (elements.hasMoreElements())
            {
                // Allow the user to cancel this task
                if (asyncTask != null)
                {
                    // Cancelling during the size count only shortens the total. Extraction still
                    // runs, and the loop below checks the same flag again.
                    if (asyncTask.isCancelled())
                        break;
                }

                ZipEntry zipEntry = elements.nextElement();
                byteCount += zipEntry.getSize();
            }

            // Now extract the files
            elements = zippedFile.entries();
            while (elements.hasMoreElements())
            {
                // Allow the user to cancel this task
                if (asyncTask != null)
                {
                    // Cancelling stops extraction without an error, and the files extracted so far
                    // are returned.
                    if (asyncTask.isCancelled())
                        break;
                }

                final ZipEntry archiveEntry = (ZipEntry) elements.nextElement();
                String entryName = archiveEntry.getName();

                // An entry whose canonical path falls outside targetDir aborts the whole
                // extraction, and the method then returns null.
                if (!isInsideDir(targetDir, entryName))
                {
                    throw new IOException("Archive entry outside target directory: " + entryName);
                }

                // split drops trailing empty strings, so for "a/b/" the last part is "b" and the
                // entry is treated as a directory below.
                String fileNameParts[] = entryName.split("/");
                final int partsLength = fileNameParts.length;

                String newFileName = targetDir.getAbsolutePath() + "/";

                for (int i = 0; i < partsLength; i++)
                {
                    if (i < partsLength - 1)
                    {
                        // Parents are created one level at a time. Each mkdir can work because the
                        // level above it was made on an earlier pass.
                        newFileName += fileNameParts[i] + "/";
                        File newDir = new File(newFileName);
                        newDir.mkdir();
                        continue;
                    }

                    // Now the file names
                    if (entryName.endsWith("/"))
                    {
                        new File(targetDir + "/" + entryName).mkdir();
                        continue;
                    }

                    // Prepare the destination for the expanded data
                    is = new BufferedInputStream(zippedFile.getInputStream(archiveEntry));
                    File expandedFile = new File(targetDir + "/" + entryName);
                    os = new FileOutputStream(expandedFile);

                    // write out the expanded data
                    while ((bytesRead = is.read(buffer)) > 0)
                    {
                        bytesWritten += bytesRead;
                        // Counts down once per read. It starts at 0, so the first chunk is
                        // reported at once and then every 100th chunk.
                        progress -= 1;
                        os.write(buffer, 0, bytesRead);

                        // Be reluctant to refresh the UI
                        if (progress <= 0)
                        {
                            progressHandler.reportProgress(bytesWritten, byteCount);
                            progress = 100;
                        }
                    }
                    is.close();
                    os.close();

                    // Add the extracted file to the list.
                    filesExtracted.add(expandedFile);
                }
            }
            zippedFile.close();
        }
        catch (IOException e)
        {
            VRDebug.logWarning("Error decompressing Zip file (" + archiveFile + "): " + e.toString());
            filesExtracted = null;
        }
        finally
        {
            // Be a good GC candidate
            try
            {
                // Anything still open after an exception is closed here. Closing resources that
                // were already closed in the try block is repeated here.
                if (zippedFile != null)
                    zippedFile.close();
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            }
            catch (IOException e)
            {
                VRDebug.logWarning("Error cleaning up Zip Expand: " + e.toString());
            }
        }

        return filesExtracted;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator is
     * appended so that "/a/bc" is not accepted as inside "/a/b".
     */
    private static boolean isInsideDir(File dir, String entryName) throws IOException
    {
        String base = dir.getCanonicalPath();
        String target = new File(dir, entryName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

} // end of VRArchiveUtils
