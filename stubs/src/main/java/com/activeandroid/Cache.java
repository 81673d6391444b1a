// Stand-in for ActiveAndroid (com.activeandroid, not served): the one database of the app's models. It is opened
// on first use with the running application's context. Its name and version come from the
// manifest meta-data AA_DB_NAME / AA_DB_VERSION ("Application.db", 1 without them); the tables of
// the model classes listed (comma separated) in AA_MODELS are created when it opens, and a model's
// table is also created before its first save.
package com.activeandroid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Cache {

    private static final String TAG = "ActiveAndroid";

    private static SQLiteOpenHelper sHelper;
    private static final Map<Class<?>, TableInfo> sTables = new HashMap<>();

    private Cache() {
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (sHelper == null) {
            Context context = ActivityThread.currentApplication();
            if (context == null) {
                throw new IllegalStateException("No application is running");
            }
            Bundle metaData = null;
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                metaData = info.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "No application info", e);
            }
            String name = metaData != null && metaData.getString("AA_DB_NAME") != null
                    ? metaData.getString("AA_DB_NAME") : "Application.db";
            int version = metaData != null ? metaData.getInt("AA_DB_VERSION", 1) : 1;
            final String models = metaData != null ? metaData.getString("AA_MODELS") : null;
            sHelper = new SQLiteOpenHelper(context, name, null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }

                @Override
                public void onOpen(SQLiteDatabase db) {
                    if (models == null) {
                        return;
                    }
                    for (String model : models.split(",")) {
                        try {
                            createTable(db, getTableInfo(Class.forName(model.trim())));
                        } catch (ClassNotFoundException e) {
                            Log.e(TAG, "Model class not found: " + model, e);
                        }
                    }
                }
            };
        }
        return sHelper.getWritableDatabase();
    }

    static synchronized TableInfo getTableInfo(Class<?> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sTables.put(type, info);
        }
        return info;
    }

    static void createTable(SQLiteDatabase db, TableInfo info) {
        db.execSQL(info.createTableSql());
        for (String sql : info.createIndexSql()) {
            db.execSQL(sql);
        }
    }
}
