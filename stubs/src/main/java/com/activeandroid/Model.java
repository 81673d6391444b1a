// Stand-in for ActiveAndroid (com.activeandroid, not served): a row of its class's table. save() writes the
// @Column fields (insert, or update once the row has an id), delete() removes the row.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Map;

public abstract class Model {

    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        SQLiteDatabase db = Cache.openDatabase();
        Cache.createTable(db, info);
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<Field, String> column : info.columns.entrySet()) {
                put(values, column.getValue(), column.getKey().get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = db.insert(TableInfo.quote(info.tableName), null, values);
        } else {
            db.update(TableInfo.quote(info.tableName), values, TableInfo.quote(info.idName) + "=?",
                    new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(TableInfo.quote(info.tableName), TableInfo.quote(info.idName) + "=?",
                new String[]{mId.toString()});
        mId = null;
    }

    /**
     * A Model-typed field is written as its toString() text in this stub, unlike ActiveAndroid,
     * which stores the referenced row's id. Dates also go in as text here, where ActiveAndroid's
     * default serializers store numbers.
     */
    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(key, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else {
            values.put(key, value.toString());
        }
    }
}
