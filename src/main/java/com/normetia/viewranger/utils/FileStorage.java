package com.normetia.viewranger.utils;

import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.android.VRApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A class for storing files in the cache. Grabs the cache directory and sets up
 * its (the cache's) directory structure.
 *
 */
public class FileStorage {

    /** The directory everything will be stored under. */
    protected String mRoot;

    /**
     * Creates a new FileStorage object.
     *
     * @param cacheDir
     */
    public FileStorage(String cacheDir) {
        mRoot = cacheDir;
    }

    /**
     * Creates an instance of a file cache under
     * given subPathOnExternalCacheDir path
     * @param subPathOnExternalCacheDir
     * @return
     */
    public static FileStorage createCache(String subPathOnExternalCacheDir)
    {
        // The external cache directory can be unavailable, in which case no storage is created and
        // null is returned.
        File externalCacheDir = VRApplication.getAppContext().getExternalCacheDir();
        if (externalCacheDir == null) return null;
        String cacheDirPath = externalCacheDir.getAbsolutePath() + "/" + subPathOnExternalCacheDir;
        return new FileStorage(cacheDirPath);
    }

    /**
     * Returns the folder of a cache file, derived from the MD5 of the file name.
     *
     * @param filename
     * @return
     */
    protected String getFolder( String filename ){
        // Files are spread over two folder levels taken from the digest of the name. A digest
        // starting "ab12" stores a file at root/ab/12/name. If hashing throws, the file goes
        // directly under the root.
        try {
            String md5 = VRMD5.getMD5(filename);
            return mRoot + "/" + md5.substring( 0, 2 ) + "/" + md5.substring( 2, 4 );
        } catch( Exception e ){
            return mRoot;
        }
    }

    /**
     * Returns the path and name for a file.
     *
     * @return String containing the two.
     */
    public String getPathAndName( String filename ){
        // Only builds the path; no folders are created here.
        return getFolder( filename ) + "/" + filename;
    }

    /**
     * Returns the File for the path and name of a file.
     *
     * @return File at that path.
     */
    public File getFile( String filename ){
        String pathAndName = getPathAndName(filename);
        return new File( pathAndName );
    }

    /**
     * Returns the path and name for a temporary file. (File will be filename + ".temp"
     *
     * @param filename
     * @param allowCreate
     * @return
     */
    private File getTempFile( String filename, boolean allowCreate ){
        // The temp file sits beside the final file, so the later renameTo stays within one
        // directory.
        String folder = getFolder( filename );

        //If we're allowed to create files, and necessary folders, then create them.
        if( allowCreate ){
            new File( folder ).mkdirs();
        }
        return new File( folder + "/" + filename + ".temp" );
    }

    /**
     * Gets the File object of a file.
     *
     * @param filename
     * @param allowCreate
     * @return
     */
    protected File getFile( String filename, boolean allowCreate ){
        String folder = getFolder( filename );

        //If we're allowed to create files, and necessary folders, then create them.
        if( allowCreate ){
            new File( folder ).mkdirs();
        }
        return new File( folder + "/" + filename );
    }

    /**
     * Stores an InputStream and returns success.
     * @param filename
     * @param stream
     * @return Success of operation
     */
    public boolean save( String filename, InputStream stream ){
        //Establish some references.
        File tempFile = getTempFile( filename, true );
        OutputStream out = null;
        try {

            // Writing to a temp name and renaming afterwards means the final name never points at
            // a half-written file.
            out = new FileOutputStream( tempFile );

            //Copy, rename file and return results.
            byte[] buf = new byte[1024];
            int len;
            // The loop stops at the first read returning 0 or -1.
            while( (len = stream.read(buf)) > 0 ){
                out.write(buf, 0, len);
            }
            stream.close();
            out.close();
            //Rename the file and return success.
            return tempFile.renameTo(new File(getPathAndName(filename)));
        } catch( FileNotFoundException e ){
            e.printStackTrace();
        } catch( IOException e ){
            e.printStackTrace();
        } finally {
            // Runs on every path. After a successful rename the temp path no longer exists; on
            // failure this removes the partial file.
            tempFile.delete();
        }

        return false;
    }

    /**
     * Tries to load a file and return it as an InputStream
     * @param filename
     * @return InputStream of the file; null on error.
     */
    public InputStream loadStream(String filename) {
        // Reading never creates folders.
        File file = getFile(filename, false);

        //No file exists, return null.
        if (file == null || !file.exists())
            return null;

        //Try to create and return a fileStream.
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
        }

        //If all else fails, return null.
        return null;
    }

    /**
     * Synchronous call.
     * Saves the file from a byte[] and returns success.
     * @param filename
     * @param data
     * @return Success or failure.
     */
    public boolean save(String filename, byte[] data){
        // Same path as saving a stream, so the same temp-then-rename rules apply.
        return save(filename, new ByteArrayInputStream(data));
    }

    public boolean exists(String filename){
        return getFile(filename, false).exists();
    }

    /**
     * Trims the files in the directory with {@link FileHelper}.
     * Please note, this method runs the trim on an executor, and is therefore asynchronous.
     * Results cannot be expected immediately after the call returns.
     * @param maxSize
     */
    public void trimToSize( final long maxSize ){
        // Runs later on the medium priority executor, so saves made meanwhile may interleave with
        // the trim.
        VRExecutorProvider.getMediumPriorityExecutor().execute( new Runnable() {
            @Override
            public void run() {
                if( mRoot != null )
                    FileHelper.trimDirectoryToSize(new File(mRoot), maxSize);
            }
        } );
    }

    public List<String> getListOfAllFiles(String ext)
    {
        return getListOfAllFiles(new File(mRoot), ext);
    }

    /**
     * Extension matching is a case-insensitive suffix test, and a null ext returns every file.
     * Subdirectories are searched recursively. Temp files are included unless ext filters them
     * out.
     */
    private List<String> getListOfAllFiles(File f, String ext)
    {
        List<String> result = new ArrayList<>();
        File[] files = f.listFiles();
        if (files == null) return result;
        for (File file : files) {
            if (file.isDirectory()) result.addAll(getListOfAllFiles(file, ext));
            else if (ext == null || file.getName().toLowerCase().endsWith(ext.toLowerCase()))
                result.add(file.getAbsolutePath());
        }
        return result;
    }
}
