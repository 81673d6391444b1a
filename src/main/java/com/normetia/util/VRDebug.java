/*
 * Sends debug, warning and error messages from static entry points to one shared instance. That
 * instance appends them to per-label files in the log folder of the main app folder. A label logs
 * only if its file exists; the instance caches that check and hands formatted lines to a
 * background thread that writes the files. Label 1 also gets a copy of each message. The static
 * logging methods return false until setDebug has been called.
 */
package com.normetia.util;

import com.normetia.viewranger.android.VRAndroidDebug;
import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class VRDebug
{
	/**
	 * This is the shared instance used by the static entry points, and it stays null until
	 * setDebug is called.
	 */
	private static VRDebug sVRDebug;
	
	/**
	 * This is the single consumer thread. The label and message queues are filled and drained in
	 * the same order under the message queue's lock, so the nth label belongs to the nth message.
	 */
	class VRLogWriterThread extends Thread
	{
		private boolean mRunning = false;
		private LinkedList<Integer> mLogLabelQueue = new LinkedList<Integer>();
 		private LinkedList<String> mLogMessageQueue = new LinkedList<String>();
		
		public VRLogWriterThread()
		{
		}
		
		public boolean addMessage(int debugLabel, String message)
		{
			boolean rv = false;
			synchronized (mLogMessageQueue)
			{
				mLogLabelQueue.add(debugLabel);
				// Each entry starts on a new line with a timestamp, so appended messages do not
				// run together.
				message = "\n" + new Date().toString() + " " + message;
				rv = mLogMessageQueue.add(message);				
				// This wakes the writer if it is waiting; the thread itself is only started by the
				// first message.
				mLogMessageQueue.notify();
			
				if (!mRunning)
				{
					// start is reached only while mRunning is false. start sets it under the queue's
					// lock, which keeps the thread from being started twice.
					this.start();
				}
			}
			return rv;
		}
		
		@Override
		public void start()
		{
			mRunning = true;
			super.start();
		}
		
		@Override
		public void run() 
		{
			while (mRunning)
			{
				synchronized (mLogMessageQueue)
				{
					// Draining and waiting happen under one lock, so a message added between them
					// cannot be missed. Callers of addMessage block while files are being written.
					while (!mLogMessageQueue.isEmpty())
					{
						int label = mLogLabelQueue.poll();
						File logFile = VRDebug.getLogFileForLabel(LOG_FILE_NAMES[label]);
						String message = mLogMessageQueue.poll();
						if (logFile != null)
						{			
							BufferedWriter w = null;
							try 
							{
								// The file is opened in append mode for each message, and a failed
								// write drops that message silently.
								w = new BufferedWriter(new FileWriter(logFile, true));
								w.write(message);								
							} 
							catch (IOException e) 
							{								 
							}
							finally
							{
								if (w != null)
								{
									try 
									{
										w.close();
									} catch (IOException e) 
									{
										 
									}
								}
							}
						}
					}
					
					try 
					{
						mLogMessageQueue.wait();
					} 
					catch (InterruptedException e) 
					{
						 
					}
				}
			}
		}
	};
	
	/**
	 * This caches, per label, whether its log file exists. resetDebug swaps in an empty map so
	 * that each label is checked again.
	 */
	private HashMap<Integer, Boolean> mIsLoggingMap = null;
	
	/**
	 * The array is indexed by label number, 0 to 20, and each name plus .LOG is that label's file.
	 */
	private static final String[] LOG_FILE_NAMES =
	{
		"VRDEBUG_GENERAL",
		"VRDEBUG_ALL",
		"VRDEBUG_GPS",
		"VRDEBUG_BEACON",
		"VRDEBUG_MAPLOAD",
		"VRDEBUG_MAPDRAW",
		"VRDEBUG_LICENSE",
		"VRDEBUG_MAPCACHE",
		"VRDEBUG_MAPHEIGHT",
		"VRDEBUG_GPX",
		"VRDEBUG_WEBSERVICE",
		"VRDEBUG_TRACKRECORD",
		"VRDEBUG_TRACKUPDATE",
		"VRDEBUG_WAKELOCK",
		"VRDEBUG_BILLING",
		"VRDEBUG_OBJECTLOAD",
		"VRDEBUG_TRIPVIEW",
		"VRDEBUG_MAPGESTURE",
		"VRDEBUG_GRAPH",
		"VRDEBUG_SETTINGS",
		"VRDEBUG_POI",
	};
	
	private VRLogWriterThread mLogWriter = null;
	
	public VRDebug()
	{
		mLogWriter = new VRLogWriterThread();
		mIsLoggingMap = new HashMap<Integer, Boolean>();
	}
	
	public static void setDebug(VRDebug pVRDebug) {
		sVRDebug = pVRDebug;
	}

	public static boolean resetDebug() {
		if (sVRDebug != null) {
			sVRDebug.mIsLoggingMap = new HashMap<Integer, Boolean>();
			return true;
		}
		
		return false;
	}
	
	// Levels: 0 = debug, 1 = warning, 2 = error
	public static boolean logDebug(int label, String message) {
		if (sVRDebug != null) {
			return sVRDebug.log(0, label, message);
		}
		else {
			return false;
		}
	}
	
	public static boolean logDebug(String message) {
		if (sVRDebug != null) {
			return sVRDebug.log(0, 0, message);
		}
		else {
			return false;
		}
	}
	
	public static boolean logWarning(int label, String message) {
		if (sVRDebug != null) {
			return sVRDebug.log(1, label, message);
		}
		else {
			return false;
		}
	}
	
	public static boolean logWarning(String message) {
		if (sVRDebug != null) {
			return sVRDebug.log(1, 0, message);
		}
		else {
			return false;
		}
	}
	
	public static boolean logError(int label, String message) {
		if (sVRDebug != null) {
			return sVRDebug.log(2, label, message);
		}
		else {
			return false;
		}
	}
	
	public static boolean logError(String message) {
		if (sVRDebug != null) {
			return sVRDebug.log(2, 0, message);
		}
		else {
			return false;
		}
	}
	
	public boolean isLogging(int label)
	{
		if (mIsLoggingMap == null)
		{
			mIsLoggingMap = new HashMap<Integer, Boolean>();
		}
		
		// When logging is off in settings the result is false and nothing is cached, so turning
		// logging on later takes effect at once.
		if (!UserSettings.getInstance().isLogActive()) {
			return false;
		}
		
		// On a label's first check its file is created if missing, and the label counts as enabled
		// only if the file then exists. The label must be 0 to 20.
		if (!mIsLoggingMap.containsKey(label))
		{
			File logFile = VRDebug.getLogFileForLabel(LOG_FILE_NAMES[label]);
			
			if (UserSettings.getInstance().isLogActive() && logFile != null && !logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (Exception e) {
					// don't really care if this fails
				}
			}
			
			mIsLoggingMap.put(label, logFile != null && logFile.exists());
		}
		
		 Boolean r = mIsLoggingMap.get(label);
		 return (r != null) ? r.booleanValue() : false;
	}
	
	/**
	 * This builds the path <main folder>/log/<label>.LOG and creates the log directory if needed.
	 * It returns null when there is no main folder.
	 */
	private static File getLogFileForLabel(String label)
	{
		VRAppFolder mainFolder = VRAppFolderManager.getMainDefault();
		
		if (mainFolder == null)
			return null;
		
		File dir = new File(mainFolder.getPath () + File.separator + "log");
		dir.mkdir();
		File logFile = new File(dir, label + ".LOG");
		return logFile;
	}
	
	protected String extractStackTraceString(Throwable e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	protected boolean log(int level, int label, String message) 
	{
		// Warnings and errors also go to the user log whenever logging is active, even if their
		// label has no file.
		if (level == 2 || level == 1) {
			if (UserSettings.getInstance().isLogActive()) {
				VRUserLog.msg("Warning", message);
			}
		}
		
        String t = "DEBUG";
        switch (level) {
        case 2:
                   t = "ERROR";
                   break;
        case 1:
               	   t = "WARNING";
               	   break;
        }
		
		boolean r = false;
		
		if (isLogging(label))
		{				
			String fullMessage = getCaller() + "(" + label + ":" + t + "): " + message;
			r = mLogWriter.addMessage(label, fullMessage);	
		}
		else if ( level > 3 )
		{
			String fullMessage = getCaller() + "(" + label + ":" + t + "): " + message;
			for (int i = 0; i < LOG_FILE_NAMES.length; ++i) {
				if (isLogging(i)) {
					r = mLogWriter.addMessage(i, fullMessage);
				}
			}
		}
		
		// Label 1 collects the messages of all labels
		if (isLogging(1))
		{
			String fullMessage = getCaller() + "(" + label + ":" + t + "): " + message;
			r = mLogWriter.addMessage(1, fullMessage);	
		}		
		return r;
	}
	
	protected static String getCaller()
	{
	    // Frame 0 is getCaller, frame 1 is log and frame 2 is the static logging method, so frame
	    // 3 is the code that called it. Only the part of its class name after the last dot is
	    // kept.
	    String caller = new Throwable().fillInStackTrace().getStackTrace()[3].getClassName();
	    return caller.substring(caller.lastIndexOf('.') + 1);
	}
	
    public static String getStackTraceString(Throwable t) {
        return sVRDebug.extractStackTraceString(t);
    }
    
	public static boolean logException(Exception e)
	{
		if (sVRDebug != null) {
			String message = e.getLocalizedMessage() + " \n" + VRDebug.getStackTraceString(e) ;
			// Exceptions always go to label 1 at error level, with the stack trace after the
			// message.
			return sVRDebug.log(2, 1, message);
		}
        return false;
	}
	
	public static InputStream createLoggingInputStream(InputStream pStream, String pFileName)
	{
		// The stream is wrapped only in debug builds with label 0 enabled; otherwise the same
		// stream is returned.
		if (sVRDebug != null && sVRDebug.isLogging(0) && VRAndroidDebug.isDebugBuild())
		{
			return new VRLoggingInputStream(pStream, pFileName);
		}
		else
		{
			return pStream;
		}
	}
	
	public static void clearLogs()
	{
		// Each label's file is deleted but the cached flags are left as they are, so labels
		// already marked enabled keep writing and their files are created again.
		for (int i = 0; i < LOG_FILE_NAMES.length; ++i)
		{
			File f = VRDebug.getLogFileForLabel(LOG_FILE_NAMES[i]);
			if (f != null && f.exists())
			{
				f.delete();
			}
		}
	}
    public static boolean showLastModifiedInSelectionText() {return false;} // do not show files last modified time while selecting

}
