package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torbedor.iReader.tools.LOG;

import java.util.List;

/**
 * Base of the app's SQLite adapters. A subclass opens its database into mDB in init(); every call
 * here opens it first when it is not open yet.
 */
public abstract class AbsDBAdapter {

    public SQLiteDatabase mDB;

    /**
     * A column of a create statement: its name and SQL type.
     */
    public static class Column {
        public String name;
        public String type;

        public Column(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    public static class TableColumn extends Column {
        public TableColumn(String name, String type) {
            super(name, type);
        }
    }

    public static class ColumnInfo extends Column {
        public ColumnInfo(String name, String type) {
            super(name, type);
        }
    }

    /**
     * Opens the database into mDB.
     */
    public abstract void init();

    public synchronized void open() {
        if (!isOpen()) {
            init();
        }
    }

    public synchronized void close() {
        if (mDB != null) {
            mDB.close();
        }
        mDB = null;
    }

    public boolean isOpen() {
        return mDB != null && mDB.isOpen();
    }

    /**
     * The open database. An open one is handed out without the adapter's lock: a thread inside a
     * transaction would otherwise wait for the lock while a synchronized writer waits for its
     * connection.
     */
    public SQLiteDatabase getDB() {
        if (!isOpen()) {
            open();
        }
        return mDB;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return getDB().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return getDB().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return getDB().rawQuery(sql, selectionArgs);
    }

    /**
     * A query without arguments; null when it fails.
     */
    public Cursor execRawQuery(String sql) {
        try {
            return rawQuery(sql, null);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    public void execSQL(String sql) {
        getDB().execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        getDB().execSQL(sql, bindArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return getDB().insert(table, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return getDB().replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getDB().update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return getDB().delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return getDB().compileStatement(sql);
    }

    public void beginTransaction() {
        getDB().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDB().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDB().endTransaction();
    }

    /**
     * Whether the database holds a table of that name.
     */
    public boolean isTBExist(String table) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("select count(*) from sqlite_master where type='table' and name=?", new String[]{table});
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean tableIsExist(String table) {
        return isTBExist(table);
    }

    /**
     * Runs a create statement; false when it failed.
     */
    public boolean createTB(String sql) {
        try {
            execSQL(sql);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * "create table if not exists" for the columns; names given at the end make up the table's
     * primary key.
     */
    public String generateCreateTableSql(String table, List<? extends Column> columns, String... keyColumns) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(table).append(" (");
        boolean first = true;
        for (Column column : columns) {
            if (column == null) {
                continue;
            }
            if (!first) {
                sql.append(',');
            }
            sql.append(column.name).append(' ').append(column.type);
            first = false;
        }
        if (keyColumns != null && keyColumns.length > 0) {
            sql.append(", primary key (");
            for (int i = 0; i < keyColumns.length; i++) {
                sql.append(i == 0 ? "" : ",").append(keyColumns[i]);
            }
            sql.append(')');
        }
        return sql.append(");").toString();
    }
}
