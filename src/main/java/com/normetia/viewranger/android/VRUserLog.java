/*
 * Buffers user log lines in memory and writes them to the app's object persistence store on a
 * single background thread; it can also export every stored line to a zipped text file and hand it
 * to an email prompt. msg adds a line only while user logging is on, queuing it under a fair lock
 * and scheduling a write job. Each job swaps out the whole pending queue and inserts its messages.
 * Export reads all stored records through a callback, appends a device info line, writes Log.txt,
 * zips it to Log.zip and deletes the text file.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.os.AsyncTask;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.overlay.VRAndroidObjectPersistenceController;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.VREmailPrompt;
import com.normetia.viewranger.utils.VRZipFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VRUserLog {

    private static VRUserLog sInstance = null;

    /**
     * A single worker thread, so write jobs run one at a time in submission order.
     */
    private ExecutorService mExecutorService = null;
    /**
     * A fair lock guarding the messages reference; it must exist before resetQueue runs, since
     * resetQueue takes it too.
     */
    private Lock lock = null;
    private Queue<VRUserLog.Message> messages = null;


    /**
     * Double-checked creation: the lock-free check serves the common case, and the synchronized
     * block creates the instance only if it is still missing.
     */
    public static VRUserLog getInstance() {

        // unsynchronized check
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (VRUserLog.class) {
            if (sInstance == null) {
                sInstance = new VRUserLog();
            }
        }

        return sInstance;
    }

    private VRUserLog() {
        lock = new ReentrantLock(true);
        resetQueue();
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Hands back the whole pending queue and installs a fresh empty one under the lock, so callers
     * can iterate it without holding the lock; returns null when nothing is pending. resetQueue
     * takes the same reentrant lock again.
     */
    private Queue<Message> popAvailableMessages() {
        lock.lock();
        try {
            Queue<VRUserLog.Message> lastQueue;
            if (messages.isEmpty()) {
                lastQueue = null;
            } else {
                lastQueue = messages;
                resetQueue();
            }
            return lastQueue;
        } finally {
            lock.unlock();
        }
    }

    private void resetQueue() {
        lock.lock();
        try {
            messages = new LinkedList<Message>();
        } finally {
            lock.unlock();
        }
    }


    /**
     * One job is scheduled per message, but each drains everything pending, so later jobs often
     * find the queue empty and return. If no Android persistence controller is available, the
     * popped messages are dropped.
     */
    private Runnable writeJob() {

        Runnable ret = new Runnable() {
            @Override
            public void run() {

                Queue<VRUserLog.Message> queue = popAvailableMessages();

                if (queue == null || queue.isEmpty()) {
                    return;
                }
                VRAndroidObjectPersistenceController controller = getPersistenceController();

                if (controller == null) {
                    return;
                }

                for (VRUserLog.Message message : queue) {
                    controller.insertLog(message);
                }
            }
        };

        return ret;
    }

    private VRAndroidObjectPersistenceController getPersistenceController() {

        VRObjectPersistenceController itf = VRObjectPersistenceController.getObjectPersistenceController();
        if (itf == null) return null;
        if (!(itf instanceof VRAndroidObjectPersistenceController))
            return null;
        VRAndroidObjectPersistenceController controller = (VRAndroidObjectPersistenceController) itf;
        return controller;
    }

    /**
     * Static entry point; creates the singleton on first use.
     */
    public static void msg(String tag, String logLine) {
        getInstance().addMessage(tag, logLine);
    }



    //-------------------------------------------------------------------------	
    private void addMessage(String tag, String logLine) {
        lock.lock();
        try {
            // Adding the message and scheduling its job inside the lock puts the message in the
            // queue before that job can pop it; exceptions, including from the settings lookup,
            // are swallowed so logging never throws to the caller.
            if (UserSettings.getInstance().isLogActive()) {
                messages.add(new Message(tag, logLine));
                mExecutorService.execute(writeJob());
            }
        } catch (Exception ex) {

        } finally {
            lock.unlock();
        }
    }

    /**
     * Clears the debug logs, discards pending unwritten messages and empties the persisted log;
     * returns false if any step throws.
     */
    public boolean clearLog() {

        try {

            VRDebug.clearLogs();

            resetQueue();
            VRAndroidObjectPersistenceController controller = getPersistenceController();
            if (controller != null) {
                controller.clearLogs();
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * One log line with its timestamp in milliseconds; text fields are cleaned on construction so
     * they cannot break the exported line format.
     */
    public static class Message {

        private String tag;
        private String msgDescription;
        private long date;


        public Message(long when, String tag, String msgDescription) {
            this.tag = null;
            this.msgDescription = null;
            this.date = 0;

            this.date = when;
            this.tag = removeInvalidChars(tag);
            this.msgDescription = removeInvalidChars(msgDescription);
        }

        public String getTag() {
            return tag;
        }

        public String getDescription() {
            return msgDescription;
        }

        public long getDate() {
            return date;
        }

        public Message(String tag, String logLine) {
            this(System.currentTimeMillis(), tag, logLine);
        }



        /**
         * Appends one line: GMT time, padded tag and description separated by " ^ " and ended with
         * CRLF; for example the tag GPS becomes GPS followed by seven spaces, ten characters in
         * all.
         */
        public void addToBuilder(StringBuilder bld) {

            if (bld == null) return;

            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            bld.append(sdf.format(new Date(this.date)));
            bld.append(" ^ ");
            bld.append(forceMinLength(this.tag, 10));
            bld.append(" ^ ");
            bld.append(this.msgDescription);
            bld.append("\r\n");
        }

        /**
         * Null becomes empty; each CRLF pair and each " ^ " separator becomes a single space, for
         * example "a ^ b" gives "a b". A lone LF or CR is left as it is.
         */
        private String removeInvalidChars(String text) {
            if (text == null)
                return "";

            text = text.replace("\r\n", " ");
            //prevent msg to have ^
            text = text.replace(" ^ ", " ");
            return text;
        }




        /**
         * Pads with trailing spaces up to minLength; longer text is returned unchanged.
         */
        private String forceMinLength(String txt, int minLength) {
            if (txt == null)
                txt = "";
            for (; txt.length() < minLength;)
                txt = txt + " ";
            return txt;
        }
    }





    /**
     * Returns the zip file, or null if there is no main app folder, the text could not be written
     * or closing the zip failed. Old Log.txt and Log.zip are deleted first because the text file
     * is opened in append mode.
     */
    public File writeLogToZipFile(){
        String tempFileName = this.getTempFileName();
        if(tempFileName == null) return null;


        String zipFilename = getZipFileName();
        if(zipFilename == null) return null;


        File tempFile = new File(tempFileName);
        if(tempFile.exists()){
            tempFile.delete();
        }
        File zipFile = new File(zipFilename);
        zipFile.delete();

        if(!writeAllLogsToTxtFile(tempFile)){
            return null;
        }

        //zip to file
        VRZipFile zip = new VRZipFile(zipFile.getPath());
        zip.addZipFile(tempFile);
        boolean zipped = zip.closeZip();

        // delete temp file (no longer needed now as compressed in Log.zip)
        tempFile.delete();

        return zipped ? zipFile : null;

    }

    /**
     * Collects every stored record through the controller callback, then adds an INFO line with
     * version and device info at the end; returns false when there is no controller or the write
     * fails.
     */
    private boolean writeAllLogsToTxtFile(File file){
        if(file == null) return false;

        VRAndroidObjectPersistenceController controller = getPersistenceController();
        if (controller == null) {
            return false;
        }
        final StringBuilder outStrings = new StringBuilder();

        //collect all log records
        VRAndroidObjectPersistenceController.OneLogRecordRead logRecordReadCB=new VRAndroidObjectPersistenceController.OneLogRecordRead()
        {
            public void gotNextMessage(VRUserLog.Message message)
            {
                if(outStrings!=null)
                    message.addToBuilder(outStrings);
            }
        };
        controller.getAllLogs(logRecordReadCB);

        //System information
        Message info = new Message("INFO","Android. "+VRConfigure.getVersion()+" Device:"+MiscUtils.getDeviceInfoAsString());
        logRecordReadCB.gotNextMessage(info);

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file,true));
            String text=outStrings.toString();
            writer.write(text);
        } catch (IOException e) {

            return false;
        } finally {
            if(writer != null) try {
                writer.close();
            } catch (IOException e){};
        }
        return true;
    }

    private String getTempFileName(){
        VRAppFolder folder = VRAppFolderManager.getMainDefault();
        if(folder == null) return null;
        return folder.getPath()+File.separator+"Log.txt";

    }

    private String getZipFileName(){
        VRAppFolder folder = VRAppFolderManager.getMainDefault();
        if(folder == null) return null;
        return folder.getPath()+File.separator+"Log.zip";

    }

    /**
     * onStart runs on the UI thread before the work, the zip is built in the background, then
     * onFinish runs whether or not a file was made; an email to the support address is prepared
     * only when it was.
     */
    public void uploadLog(Context context,Runnable onStart,Runnable onFinish){
        new UploadLogTask(context,onStart,onFinish).execute(new Object());
    }

    //-----------------------------------------------------------------------------------
    private class UploadLogTask extends AsyncTask<Object,Integer,File>{
        private Context context;
        private Runnable onStart;
        private Runnable onEnd;
        public UploadLogTask(Context context,Runnable onStart,Runnable onEnd){
            this.context=context;
            this.onStart=onStart;
            this.onEnd=onEnd;
        }

        @Override
        protected void onPreExecute(){
            if(onStart!=null) onStart.run();
        }

        @Override
        protected File doInBackground(Object... params) {
            File zipFile=writeLogToZipFile();
            return zipFile;
        }

        @Override
        protected void onPostExecute(File result) {
            if(onEnd!=null) onEnd.run();
            if(result==null) return;

            List<String> to=new ArrayList<String>();
            to.add(context.getResources().getString(R.string.supportEmailAddress));
            String deviceInfo="Android "+VRConfigure.getVersion()+", device: "+MiscUtils.getDeviceInfoAsString();
            VREmailPrompt.createEmail(context, to, "ViewRanger log file", deviceInfo, result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
