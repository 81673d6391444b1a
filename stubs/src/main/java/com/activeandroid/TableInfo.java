// Stand-in for ActiveAndroid (com.activeandroid, not served): the table of a Model class: its name (@Table, else the
// class's simple name), its id column and a column per @Column field.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

final class TableInfo {

    final String tableName;
    final String idName;
    final Map<Field, String> columns = new LinkedHashMap<>();
    private final Map<Field, Boolean> indexed = new LinkedHashMap<>();

    TableInfo(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        idName = table != null ? table.id() : "Id";
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.put(field, column.name().isEmpty() ? field.getName() : column.name());
                    indexed.put(field, column.index());
                }
            }
        }
    }

    String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName))
                .append(" (").append(quote(idName)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<Field, String> column : columns.entrySet()) {
            sql.append(", ").append(quote(column.getValue())).append(' ').append(sqlType(column.getKey().getType()));
        }
        return sql.append(')').toString();
    }

    String[] createIndexSql() {
        java.util.List<String> sql = new java.util.ArrayList<>();
        for (Map.Entry<Field, String> column : columns.entrySet()) {
            if (indexed.get(column.getKey())) {
                sql.add("CREATE INDEX IF NOT EXISTS " + quote("index_" + tableName + "_" + column.getValue())
                        + " ON " + quote(tableName) + " (" + quote(column.getValue()) + ")");
            }
        }
        return sql.toArray(new String[0]);
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * A field of a Model type gets TEXT here, unlike ActiveAndroid, which declares it INTEGER to
     * hold the referenced row's id. java.util.Date likewise gets TEXT here but INTEGER there.
     */
    private static String sqlType(Class<?> type) {
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }
}
