package com.normetia.util;

import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes a stream through unchanged while appending every byte read to a debug log file,
 * log/&lt;name&gt;.LOG in the app folder (next to the VRDebug logs). A log that cannot be written is
 * skipped; reading goes on.
 */
public class VRLoggingInputStream extends FilterInputStream
{
	private OutputStream mLog;

	public VRLoggingInputStream( InputStream in, String name )
	{
		super( in );
		try
		{
			VRAppFolder mainFolder = VRAppFolderManager.getMainDefault();
			if ( mainFolder != null )
			{
				File dir = new File( mainFolder.getPath() + File.separator + "log" );
				dir.mkdirs();
				mLog = new FileOutputStream( new File( dir, name + ".LOG" ), true );
				mLog.write( ( "\n---- " + new java.util.Date() + "\n" ).getBytes( "UTF-8" ) );
			}
		}
		catch ( IOException e )
		{
			mLog = null;
		}
	}

	@Override
	public int read() throws IOException
	{
		int b = super.read();
		if ( b >= 0 )
		{
			logBytes( new byte[] { (byte) b }, 0, 1 );
		}
		return b;
	}

	@Override
	public int read( byte[] buffer, int offset, int length ) throws IOException
	{
		int count = super.read( buffer, offset, length );
		if ( count > 0 )
		{
			logBytes( buffer, offset, count );
		}
		return count;
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			if ( mLog != null )
			{
				try
				{
					mLog.close();
				}
				catch ( IOException e )
				{
					// the log only
				}
				mLog = null;
			}
		}
	}

	private void logBytes( byte[] buffer, int offset, int count )
	{
		if ( mLog == null )
			return;
		try
		{
			mLog.write( buffer, offset, count );
		}
		catch ( IOException e )
		{
			mLog = null;
		}
	}
}
