/*
 * Installs itself as the process-wide default handler for uncaught exceptions and forwards each
 * crash to the handler that was there before. Each crash is stored as a timestamped stack trace in
 * the "vrCrashReports" preferences. sendReports later loads up to five stored reports and posts
 * them one at a time with OkHttp on the IO scheduler. On each response, back on the main thread,
 * it deletes that report and sends the next. activate must run first, because it sets the
 * preferences that every CrashLog method reads.
 */
package com.normetia.viewranger.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.normetia.viewranger.android.VRApplication;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Simple exception handler with primitive crash reporting
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

  /**
   * Set only by activate. CrashLog save, load and delete would fail before that call.
   */
  private static SharedPreferences sSharedPref;
  private static UncaughtExceptionHandler sInstance;
  /**
   * The handler that was installed before this one. It is not kept when it is already an instance
   * of this class, because chaining to it would record the same crash twice.
   */
  private Thread.UncaughtExceptionHandler mSystemExceptionHandler = null;

  public static synchronized void activate(Context context) {
    if (sInstance == null) {
      sSharedPref = context.getApplicationContext().getSharedPreferences("vrCrashReports", 0);
      sInstance = new UncaughtExceptionHandler();
    }
  }

  private UncaughtExceptionHandler() {
    Thread.UncaughtExceptionHandler existed = Thread.getDefaultUncaughtExceptionHandler();
    if (existed != null && !(existed instanceof UncaughtExceptionHandler))
      mSystemExceptionHandler = existed;

    try {
      Thread.setDefaultUncaughtExceptionHandler(this);
    } catch (Exception ex) {
      //should probably do something with this
    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    // The crash is stored before control passes to the previous handler.
    saveCrash(thread, ex);
    if (mSystemExceptionHandler != null)
      mSystemExceptionHandler.uncaughtException(thread, ex);
  }

  private void saveCrash(Thread thread, Throwable ex) {
    // Crashes are recorded only on API level 24 (N) and above.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
      return;
    try {
      if (!AppConfig.getCrashReportingEnabled())
        return;
      CrashLog cr = new CrashLog();
      // Epoch milliseconds, which also become the preference key. A second crash in the same
      // millisecond replaces the first.
      cr.date = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
      // The stack trace is prefixed with the app version string in parentheses.
      cr.trace = "(" + getAppVersion() + ") " + Log.getStackTraceString(ex);
      cr.save();
    } catch (Exception crex) {
      //should also do something here
    }

  }

  /**
   * True from the start of a sending chain until the list runs out or building a request throws.
   * It stops a second chain from starting while one is running.
   */
  private static boolean sendingReports = false;

  private static String getAppVersion() {
    try {
      // Gives "wear-" followed by the package versionName, or "wear-unknown" if the lookup throws.
      return "wear-"+ VRApplication.getAppContext().getPackageManager().getPackageInfo(VRApplication.getAppContext().getPackageName(), 0).versionName;
    } catch (Exception ex) {
      return "wear-unknown";
    }
  }

  //should be called anywhere from activities, services, etc, just don't depend on it!
  public static void sendReports(Context context) {
    boolean crashReportingEnabled = AppConfig.getCrashReportingEnabled();
    if (sendingReports || !crashReportingEnabled)
      return;
    try {
      if (context == null)
        context = VRApplication.getAppContext();
      else
        context = context.getApplicationContext();
      // Holds at most five reports. Extra stored reports are removed inside loadAllFromDisk.
      List<CrashLog> reports = CrashLog.loadAllFromDisk();
      if (reports == null || reports.isEmpty())
        return;
      sendingReports = true;
      sendNextReport(context, reports);
    } catch (Exception ex) {
      //no crash inside crash handler!
    }
  }

  private static void sendNextReport(Context context, final List<CrashLog> reports) {
    if (context == null)
      context = VRApplication.getAppContext();
    try {
      if (reports == null || reports.isEmpty()) {
        sendingReports = false;
        return;
      }

      // Taking from the head shortens the shared list, so the chain of calls ends once it is
      // empty.
      final CrashLog report = reports.remove(0);
      FormBody.Builder formBuilder = new FormBody.Builder();
      formBuilder.add("AppVersion", getAppVersion());

      String user = UserConfig.getIdentityUserName();
      if (user == null)
        user = "unknown wear user";
      formBuilder.add("EmailOrUserName", user);
      // Formatted as date and time in GMT.
      formBuilder.add("CrashDateTime", CrashLog.getDateString(report.date) );
      formBuilder.add("CrashText", report.trace);
      formBuilder.add("HardwareInfo", getDeviceInfoAsString());
      formBuilder.add("Platform", "Android");
      final Request request = new Request.Builder()
          .url("https://crash-reports.example/osi/xmlv2_5/reportCrash.php")
          .post(formBuilder.build())
          .build();
      final Context finalContext = context;
      // The request runs on an IO thread and emits the response body. On error nothing happens, so
      // the report stays stored for a later sendReports.
      Observable.create(new Observable.OnSubscribe<String>() {
                          @Override
                          public void call(Subscriber<? super String> subscriber) {
                            try {
                              Response response = new OkHttpClient().newCall(request).execute();
                              subscriber.onNext(response.body().string());
                              subscriber.onCompleted();
                            } catch (Exception ex) {
                              subscriber.onError(ex);
                            }
                          }
                        }
      ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(String s) {
          // A report is deleted only after some response body has been read. The status code is
          // not checked.
          report.delete();
          sendNextReport(finalContext, reports);
        }
      });


    } catch (Exception ex) {
      sendingReports = false;
    }
  }

  /**
   * Comma-joined OS release, model and manufacturer. Anything read before a failure is kept.
   */
  private static String getDeviceInfoAsString() {
    String result = "";
    try {
      result = Build.VERSION.RELEASE;
      result += ", " + Build.MODEL;
      result += ", " + Build.MANUFACTURER;
    } catch (Exception ex) {

    }
    return result;
  }

  /**
   * One stored crash. It is saved as the JSON array [date, trace] under the key given by the date
   * in milliseconds.
   */
  public static class CrashLog {
    public long date = 0;
    public String trace = null;

    private String filename() {
      return "" + date;
    }

    static String getDateString(long date) {
      // Pattern is year-month-day and 24-hour hours:minutes:seconds, forced to GMT.
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      Date d = new Date(date);
      String result = format.format(d);
      return result;
    }


    public CrashLog() {

    }

    public void save() {
      if (trace == null)
        trace = "";
      JSONArray jsonArray = new JSONArray();
      jsonArray.put(date);
      jsonArray.put(trace);
      // commit writes synchronously, so the entry is stored before the crash handler goes on.
      sSharedPref.edit().putString(filename(), jsonArray.toString()).commit();
    }

    /**
     * Returns null for a missing key, a value that does not parse, or an empty trace.
     */
    private static CrashLog loadForKey(String key) {
      try {
        String fromPrefs = sSharedPref.getString(key, null);
        if (fromPrefs == null)
          return null;
        JSONArray jsonArray = new JSONArray(fromPrefs);
        CrashLog crashLog = new CrashLog();
        crashLog.date = jsonArray.getLong(0);
        crashLog.trace = jsonArray.getString(1);
        if (crashLog.trace.length() > 0)
          return crashLog;
      } catch (Exception ex) {

      }
      return null;
    }

    /**
     * Walks every stored key in the map's iteration order. The first keys that load are collected
     * until there are five, and every key after that is removed in one batched edit. With eight
     * valid reports, five are returned and three are deleted. A key that fails to load while fewer
     * than five are collected is neither returned nor removed.
     */
    public static List<CrashLog> loadAllFromDisk() {
      List<CrashLog> crashLogs = new ArrayList<>();
      SharedPreferences.Editor editor = null;
      Map<?, ?> all = sSharedPref.getAll();
      if (all != null) {
        Set<String> keys = (Set<String>) all.keySet();
        for (String key : keys) {
          if (crashLogs.size() < 5) {
            //send in chunks of 5 reports
            CrashLog cl = loadForKey(key);
            if (cl != null)
              crashLogs.add(cl);
          } else {
            //delete other reports associated with previous crashes
            if (editor == null)
              editor = sSharedPref.edit();
            editor.remove(key);
          }
        }
      }
      if (editor != null)
        editor.apply();
      return crashLogs;
    }

    public void delete() {
      // apply writes asynchronously.
      sSharedPref.edit().remove(filename()).apply();
    }


  }

}
