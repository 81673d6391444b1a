/*
 * Records crashes and custom error reports as JSON entries in a private preferences store and
 * posts them one by one to a crash-report web service. activate must run first: it opens the store
 * that every CrashLog method uses and installs the singleton as the default uncaught exception
 * handler, remembering any previous one. A crash is saved synchronously and optionally copied to
 * disk. Then sendReports loads up to five stored entries and sendNextReport posts them in
 * sequence, deleting each only after the server answers. The static sendingReports flag keeps a
 * second sending chain from starting while one runs.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.utils.MiscUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * a global uncaught exception handler that is catching the exception in order to report it back from the client to a server
 * each exception is saved in the shared preferences and kept in a pool
 * until it has been pushed to the server
 */
public class VRUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Set once by activate; until then it is null, and getInstance returns null.
	 */
	private static VRUncaughtExceptionHandler sInstance = null;
	private static SharedPreferences sSharedPref = null;

	private Thread.UncaughtExceptionHandler mSystemExceptionHandler = null;


	/**
	 * One stored report, keyed in the preferences by its date in milliseconds, so a later save
	 * with the same date replaces the earlier entry.
	 */
	public static class CrashLog{
		public long date = 0;
		public String trace =  null;

		private String filename() {
			return ("" + this.date);
		}

		/**
		 * Formats in GMT regardless of the device zone; for example date 0 gives 1970-01-01
		 * 00:00:00, the form sent as CrashDateTime.
		 */
		static String getDateString(long date){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			return sdf.format(new Date(date));

		}

		/**
		 * Stores [date, trace] as a JSON array string; commit writes synchronously, so the entry
		 * is persisted before the crash handler passes the exception on. A null trace is saved as
		 * empty, which loadForKey then treats as no report.
		 */
		public void save(){
			if(this.trace == null) this.trace = "";

			JSONArray arr = new JSONArray();
			arr.put(this.date);
			arr.put(this.trace);


			String data = arr.toString();

			sSharedPref.edit().putString(this.filename(),data).commit();

		}

		/**
		 * Writes the trace as UTF-8 to a .log file in a crashlogs folder under the main app
		 * folder; without a main folder nothing is written, and any failure is only printed.
		 */
		public void saveToDisk(){
			try{
				VRAppFolder folder = VRAppFolderManager.getMainDefault();
				if(folder == null) return;

				File d = new File(folder.getPath() + File.separator + "crashlogs");
				d.mkdir();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyymmdd-HHmmss");		
				FileUtils.writeStringToFile(new File(d, dateFormat.format(new Date()) + ".log"), this.trace, "utf-8");

			}catch (Exception e){
				e.printStackTrace();
			}
		}


		/**
		 * Returns null when the key is missing, the JSON cannot be read as [long, string], or the
		 * trace is empty.
		 */
		private static CrashLog loadForKey(String key){
			try{
				String data = sSharedPref.getString(key,null);
				if(data == null) return null;

				JSONArray arr = new JSONArray(data);

				CrashLog s = new CrashLog();
				s.date = arr.getLong(0);
				s.trace = arr.getString(1);

				if(s.trace.length()>0) return s;
				return null;

			}catch (Exception e){

			}

			return null;
		}


		/**
		 * Returns at most five reports; once five valid ones are collected, every further key is
		 * removed from the store, so which entries survive depends on the order the preferences
		 * map yields its keys. Entries that fail to load before the limit is reached are skipped
		 * but kept.
		 */
		static public List<CrashLog> loadAllFromDisk(){
			final int maxReports = 5;

			List<CrashLog> all = new ArrayList<>();
			Map<String,?> list = sSharedPref.getAll();
			SharedPreferences.Editor editor = null;

			if(list != null){
				for( String key : list.keySet()){

					if(all.size() < maxReports){
						CrashLog s = loadForKey(key);
						if(s != null){
							all.add(s);
						}
					} else {
						// delete old crash reports over the maxReports limit
						if(editor == null){
							editor = sSharedPref.edit();
						}
						editor.remove(key);
					}
				}
			}

			// Removals are batched into one editor and applied asynchronously, only if something
			// was pruned.
			if(editor != null){
				editor.apply();
			}

			return all;
		}


		public void delete(){
			sSharedPref.edit().remove(filename()).apply();
		}

	}


	/**
	 * Uses the application context for the store; calls after the first do nothing.
	 */
	public static synchronized void activate(Context context){
		if(sInstance == null){
			sSharedPref = context.getApplicationContext().getSharedPreferences("vrCrashReports", Context.MODE_PRIVATE);
			sInstance = new VRUncaughtExceptionHandler();
		}
	}


	public static synchronized VRUncaughtExceptionHandler getInstance(){
		return sInstance;
	}



	private VRUncaughtExceptionHandler(){
		//if another exceptionhandler exist 
		Thread.UncaughtExceptionHandler existingHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Not remembering a handler of this same class keeps the instance from delegating to one
		// of its own kind.
		if(existingHandler != null && !(existingHandler instanceof VRUncaughtExceptionHandler)) mSystemExceptionHandler = existingHandler;
		try {
			Thread.setDefaultUncaughtExceptionHandler(this);

		}catch (Exception e){

		}

	}


	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Order matters: save the report, then the optional heap dump, then the crash flag in user
		// settings, and last delegate to the remembered handler; a failure setting the flag is
		// swallowed so delegation still happens.
		saveCrash(ex);
		if (DebugSettings.getInstance().isHeapDumpEnabled()){
			dumpHeap();
		}

		try{
			UserSettings.getInstance().setExceptionCausedCrash(true);
		}catch (Exception e){

		}

		//delegate the crash to the existing ExceptionHandler
		if (mSystemExceptionHandler != null) mSystemExceptionHandler.uncaughtException(thread, ex);
	}


	/**
	 * saves an already caught exception
	 * @param ex the exception to save
	 */
	private void saveCrash(Throwable ex){
		try{

			VRUncaughtExceptionHandler.CrashLog s = new VRUncaughtExceptionHandler.CrashLog();
			s.date = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
			// The trace is the app version in parentheses followed by the stack trace passed
			// through MiscUtils.stringMaxLength with 32768.
			s.trace = "(" + VRConfigure.getVersion() + ") " + MiscUtils.stringMaxLength(Log.getStackTraceString(ex),32768);
			s.save();

			VRDebug.logException((Exception)ex);

			// A plain-text copy goes to disk only on dev builds or when user logging is on.
			if(DebugSettings.getInstance().isDevBuild() || UserSettings.getInstance().isLogActive()){
				s.saveToDisk();
			}

			// try sending the crash-report again
			sendReports(null);

		}catch (Exception e2){

		}
	}

	/**
	 * Like saveCrash, but the message follows the version on its own line, and the stack trace is
	 * appended after a blank line only when e is not null.
	 */
	public void saveCustomCrash(String msg, Throwable e){
		try{

			VRUncaughtExceptionHandler.CrashLog s = new VRUncaughtExceptionHandler.CrashLog();
			s.date = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
			s.trace= "(" + VRConfigure.getVersion() + ")\n" + msg;

			if(e != null)
				s.trace += "\n\n" + MiscUtils.stringMaxLength(Log.getStackTraceString(e),32768);

			s.save();

			// try sending the crash-report again
			sendReports(null);

		}catch (Exception e2){

		}
	}

	public void saveCustomCrash(String msg){
		saveCustomCrash(msg, null);
	}

	/**
	 * dumps java heap into a file in the main app folder
	 */
	private void dumpHeap(){

		try
		{
			VRAppFolder folder = VRAppFolderManager.getMainDefault();
			if(folder == null) return;

			File d = new File(folder.getPath() + File.separator + "heapDumps");
			d.mkdir();

			SimpleDateFormat dateFormat = new SimpleDateFormat("ddmmyyyy-HHmmss");
			// The heap goes to an .hprof file named by the current time in a heapDumps folder; a
			// missing main folder skips the dump.
			android.os.Debug.dumpHprofData(new File(d, dateFormat.format(new Date()) + ".hprof").getAbsolutePath());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}



	/**************************** reporting to webservice *****************************/


	private static boolean sendingReports = false;

	/**
	 * Loading also prunes entries beyond five, so this check can delete stored reports.
	 */
	public static boolean needTosendCrashes(){
		List<CrashLog> list = CrashLog.loadAllFromDisk();
		return (list != null && !list.isEmpty());

	}

	public static void sendReports(Context c){
		final boolean autosend = UserSettings.getInstance().getCrashReportsAutoSend();
		// Nothing is sent when auto-send is off or a chain is already running; the flag is set
		// only when there is something to send.
		if(sendingReports || !autosend) return;

		try{
			Context context = c!= null ? c.getApplicationContext() : VRApplication.getAppContext();

			List<CrashLog> all = CrashLog.loadAllFromDisk();
			if(all != null && !all.isEmpty()){
				sendingReports = true;
				sendNextReport(context, all);
			}

		}catch (Exception e2){

		}

	}

	/**
	 * Sends a one-off report without storing it; force overrides the auto-send setting, and the
	 * null context makes sendNextReport use the application context.
	 */
	public void sendCustomCrashNow(String msg, boolean force){
		final boolean autosend = UserSettings.getInstance().getCrashReportsAutoSend();
		if(!autosend && !force) return;

		CrashLog s = new CrashLog();
		s.date = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
		s.trace= "(" + VRConfigure.getVersion() + ")\n" + msg;

		List<CrashLog> all = new ArrayList<>(1);
		all.add(s);

		sendNextReport(null, all);

	}


	/**
	 * Takes the first report off the list, posts it as a form and, on a successful response,
	 * deletes it from the store and calls itself with the shortened list; an empty list ends the
	 * chain and clears sendingReports. If the request fails, that report stays stored and the rest
	 * of this list is not sent.
	 */
	private static void sendNextReport(final Context context, final List<CrashLog> all){

		Context c = context != null ? context : VRApplication.getAppContext();


		try{
			if(all == null || all.isEmpty()){
				sendingReports = false;
				return;
			}

			final String url = c.getString(R.string.webserviceCrashReportPOSTUrl);
			final VRUncaughtExceptionHandler.CrashLog s = all.remove(0);

			FormBody.Builder formBuilder = new FormBody.Builder();

			formBuilder.add("AppVersion", VRConfigure.getVersion());
			// A missing username is sent as a dash.
			formBuilder.add("EmailOrUserName", (UserIdentity.getInstance().getUsername() == null ? "-" : UserIdentity.getInstance().getUsername()));
			formBuilder.add("CrashDateTime", CrashLog.getDateString(s.date));
			formBuilder.add("CrashText", s.trace);
			formBuilder.add("HardwareInfo", MiscUtils.getDeviceInfoAsString());
			formBuilder.add("Platform", "Android");

			final Request request = new Request.Builder()
					.url(url)
					.post(formBuilder.build())
					.build();


			// The blocking HTTP call runs on a new thread and the result is delivered on the main
			// thread, so each next report is started from the main thread.
			Observable.create(new Observable.OnSubscribe<String>() {
				@Override
				public void call(Subscriber<? super String> subscriber) {

					try{
						Response response;

						response = OkHttpClientProvider.getOkHttpClient().newCall(request).execute();
						String body = response.body().string();

						subscriber.onNext(body);
						subscriber.onCompleted();

					}catch(Exception ex)
					{
						subscriber.onError(ex);
					}

				}
			})
					.subscribeOn(Schedulers.newThread())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Subscriber<String>() {
						@Override
						public void onCompleted() {
						}

						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
						}

						@Override
						public void onNext(String response) {
							// on success, delete it from the storage
							s.delete();
							// proceed with next
							sendNextReport(c, all);
						}
					});

		}catch (Exception e2){
			e2.printStackTrace();
			// Clearing the flag lets a later sendReports start a new chain when building this
			// request threw.
			sendingReports = false;
		}
	}

}
