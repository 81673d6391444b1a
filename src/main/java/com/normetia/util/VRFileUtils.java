package com.normetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// static wrapper that calls to a singleton
public abstract class VRFileUtils 
{
	protected static VRFileUtils sInstance = null;
	
	public static void setInstance(VRFileUtils instance)
	{
		sInstance = instance;
	}
	
	protected VRFileUtils()
	{
		// Each constructed subclass registers itself, so the most recently created instance, or a
		// later setInstance, serves every static call.
		setInstance(this);
	}
	
	protected abstract String massStorageRootPath();
	
	public static String getMassStorageRootPath() 
	{ 
		// Without a registered instance, the static accessors return null, or -1 for sizes.
		return (sInstance==null)? null : sInstance.massStorageRootPath(); 
	}
	
	public static FileInputStream  getInternalFileForRead(String name) throws FileNotFoundException 
	{
		return (sInstance==null)? null : sInstance.getFileInputStream(name);
	}
	
	public static FileOutputStream getInternalFileForWrite(String name, boolean append) throws FileNotFoundException 
	{
		return (sInstance==null)? null : sInstance.getFileOutputStream(name,append);
	}
	
	public static int getMassStorageSize() 
	{ 
		return (sInstance==null)? -1 : sInstance.getSize();
	}
	
	public int getMassStorageAvailableSize() 
	{ 
		return (sInstance==null)? -1 : sInstance.getAvailableSize();
	}
	
	protected abstract int getAvailableSize(); 
	protected abstract int getSize(); 
	protected abstract FileOutputStream getFileOutputStream(String name, boolean append) throws FileNotFoundException;
	protected abstract FileInputStream getFileInputStream  (String name) throws FileNotFoundException;

	public static boolean isVideoFile(String filename)
	{
		boolean isVideo = false;
		String extension;
		if (filename!=null)
		{
			// Only the last three characters are compared, so four-letter extensions such as mpeg
			// never match.
			extension = filename.substring(filename.length()-3,filename.length());
			if(extension.equalsIgnoreCase("3gp") ||extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mov"))
			{
				isVideo=true;
			}
		}
		return isVideo;
	}
	
	public static boolean isWebLink(String filename)
	{
		boolean isWebLink = false;
		if (filename!=null)
		{
		 	// The prefix check ignores case, so names starting with https match as well.
		 	if (filename.toUpperCase().startsWith("HTTP"))
		 	{
		 		isWebLink=true;
		 	}
		
		}
		
		return isWebLink;
		
	}
	
	public static boolean isAudioFile(String filename)
	{
		boolean isAudio = false;
		String extension;
		if (filename!=null)
		{
			extension = filename.substring(filename.length()-3,filename.length());
			if(extension.equalsIgnoreCase("mp3"))
			{
				isAudio=true;
			}else if (extension.equalsIgnoreCase("wav"))
			{
				isAudio=true;
			}
		}
		return isAudio;
	}
	
	public static boolean copyFile(File srcFile, File dest, File tempDest ) 
	{
		boolean copied = false;
		
		String parentDirPath = dest.getParent();
		if( parentDirPath != null )
		{
			// FileOutputStream does not create missing directories, so the parent path is made
			// first.
			new File(parentDirPath).mkdirs();
		}
		
		try
		{
			FileInputStream fis  = new FileInputStream(srcFile);
			// Writing to tempDest and renaming afterwards keeps a partly written file from
			// appearing under dest.
			OutputStream fos = new FileOutputStream(tempDest != null ? tempDest : dest );
			byte[] buf = new byte[1024];
			int i = 0;
			while((i = fis.read(buf)) > 0)
			{
				fos.write(buf, 0, i);
			}
			fis.close();
			fos.close();
			
			if( tempDest != null )
			{
				copied = tempDest.renameTo( dest );
				if( !copied )
					tempDest.delete();
			}
			else
			{
				copied = true;
			}
		}
		catch (IOException e) 
		{
			// could not complete the copy, so attempt to delete
			if( dest.exists() )
				dest.delete();
			// On failure dest is deleted even if it existed before the call, and tempDest is
			// removed too, so neither is left behind.
			if( tempDest != null && tempDest.exists() )
				tempDest.delete();
		}
		
		return copied;
	}
	
	/**
	 * Copy directory from to to.
	 * 
	 * @param srcDir
	 *          source directory
	 * @param destDir
	 *          dest directory
	 * @return true if everything is fine, false otherwise
	 */
	public static boolean copyDir(File srcDir, File destDir) 
	{
		boolean allCopied = true;
		
		// if the source doesn't exist, not much we can do
		if( !srcDir.exists() )
		{
			return false;
		}
		
		// if the specified srcDir is really a file, then copy it
		if( srcDir.isFile() )
		{
			return copyFile( srcDir, destDir, null );
		}
		
		// so now we know it's a directory, and that it exists...
		
		// if the directory doesn't exist in the destination,
		// create it
		destDir.mkdirs();

		final File[] fileList = srcDir.listFiles();
		
		// listFiles returns null on an I/O error.
		if( fileList == null )
		{
			return false;
		}
		
		// A failed child does not stop the loop: the remaining entries are still copied and false
		// is returned at the end. Entries that are neither file nor directory are skipped.
		for (File childFile : fileList)
		{
			final String destPath = destDir.getAbsolutePath() + File.separator + childFile.getName();

			final File destFile = new File(destPath);

			if (childFile.isDirectory())
			{
				if( !copyDir(childFile, destFile) )
					allCopied = false;
			}
			else if( childFile.isFile() )
			{
				if( !copyFile(childFile, destFile, null) )
					allCopied = false;
			}
		}
		
		return allCopied;
	}

	
	/**
	 * Checks to see if we can write to the path
	 * @param path
	 * @return true if we can write to the path, else false
	 */
	public static boolean canWriteToPath( String path )
	{
		boolean canWrite = false;
		try{
			
			// The time suffix makes the probe name unlikely to clash with an existing file.
			File testFile = new File( path + File.separator + "vr" + System.currentTimeMillis() );

			testFile.createNewFile();
			testFile.delete(); // don't really need it. 
			canWrite = true;
			
		}catch( Exception e )
		{
			canWrite = false;
		}
		
		return canWrite;
	}
}
